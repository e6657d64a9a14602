/*
 * Holds a static int table of two slots, filled once when the class loads: slot 0 is set to 1 and
 * slot 1 stays 0, for switches over PageInputEditText.EditorType values.
 */
package com.syvonix.lib.applet.page.components.input;

// Switch lookup table for PageInputEditText.EditorType (once InputComponent.Kind).
public final class SwitchMapHolder {
    public static final int[] $SwitchMap$com$syvonix$lib$applet$page$components$input$InputComponent$Kind;

    static {
        PageInputEditText.EditorType.values();
        $SwitchMap$com$syvonix$lib$applet$page$components$input$InputComponent$Kind = new int[2];
        PageInputEditText.EditorType kind = PageInputEditText.EditorType.INPUT;
        $SwitchMap$com$syvonix$lib$applet$page$components$input$InputComponent$Kind[0] = 1;
    }
}
