// Stand-in for the EasyPhotos camera screen (repackaged name kept). There is no camera here: the
// screen has nothing to capture and closes at once, cancelled. What a capture returns is read by
// CaptureResult.
package com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui

import android.app.Activity
import android.os.Bundle

class EasyCameraActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
