package com.syvonix.lib.applet.utils

/** Where the SDK keeps its files under the app's files folder. */
object AppletDirs {

    private const val BASE_DIR_NAME = "applet"

    fun getBaseDirName() = BASE_DIR_NAME
}
