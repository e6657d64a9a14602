package com.syvonix.lib.applet.component

/** The part of the running applet its host drives: the container. */
interface AppletComponent
