package com.syvonix.lib.applet.api;

import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.ipc.IFinAppAidlServer;
import com.syvonix.lib.applet.main.FinAppContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** What an API class may ask of the running applet: its context, its config and the host. */
public interface ApiListener {

    FinAppContext getAppContext();

    AppConfig getAppConfig();

    /** Runs the block on the host's server once the applet is bound to it. */
    void invokeIpc(String name, Function1<IFinAppAidlServer, Unit> block);

    void callIpc(String name, Function1<IFinAppAidlServer, Unit> block);
}
