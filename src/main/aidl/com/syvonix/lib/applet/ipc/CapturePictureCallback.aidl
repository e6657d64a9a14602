package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;

// The applet's screenshot, sent back to the host.
interface CapturePictureCallback {
    void onResult(in Bitmap bitmap);
}
