package com.syvonix.lib.applet.main;

/** Gives the running applet's context to what the activity hands around. */
public interface FinAppContextProvider {

    FinAppContext getAppContext();
}
