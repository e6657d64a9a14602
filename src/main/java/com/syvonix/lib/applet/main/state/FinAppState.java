package com.syvonix.lib.applet.main.state;

/** One state of a running applet, told of its container's life. */
public interface FinAppState {

    String getName();

    void onContainerCreate();

    void onContainerStart();

    void onContainerResume();

    void onContainerPause();

    void onContainerStop();

    void onContainerDestroy();
}
