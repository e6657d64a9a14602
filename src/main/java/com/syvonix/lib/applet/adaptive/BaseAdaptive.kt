/*
 * Holds the state shared by every adaptive controller: the owning activity, its
 * ConfigHookFragment, and the last orientation and uiMode seen. Subclasses override the empty
 * hooks; AdaptiveRegistry drives onCreated, onStarted and onDestroyed, and onConfigurationChanged
 * turns a new Configuration into the orientation and uiMode hooks.
 */
package com.syvonix.lib.applet.adaptive

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.main.FinAppBaseActivity

open class BaseAdaptive(val activity: Activity) :
    ConfigHookFragment.ConfigChangeListener {
    /**
     * Runs during construction, so the activity must be a FragmentActivity or the cast throws;
     * controllers on the same activity get the same fragment.
     */
    val hookFragment = ConfigHookFragment.getOrAttach(activity as FragmentActivity)

    var orientation: Int = activity.resources.configuration.orientation
        private set

    var uiMode: Int = activity.resources.configuration.uiMode
        private set

    val decorView: View
        get() = activity.window.decorView

    open fun onStarted() {

    }

    open fun onOrientationChanged(newOrientation: Int, oldOrientation: Int) {

    }

    open fun onUiModeChanged(newUiMode: Int, oldUiMode: Int) {

    }

    open fun onDestroyed() {

    }

    open fun onCreated(savedInstanceState: Bundle?) {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val newOrientation = newConfig.orientation
        // Hooks get the new and old values before the field updates, e.g. a rotation reports
        // (ORIENTATION_LANDSCAPE, ORIENTATION_PORTRAIT) while orientation still reads portrait.
        if (newOrientation != orientation) {
            onOrientationChanged(newOrientation, orientation)
            orientation = newOrientation
        }

        val newUiMode = newConfig.uiMode
        if (newUiMode != uiMode) {
            onUiModeChanged(newUiMode, uiMode)
            uiMode = newUiMode
        }
    }

    /**
     * 是否是FloatWindow模式
     * @return true 是 FloatWindow模式
     */
    val isFloatWindowMode: Boolean get() {
        if (activity is FinAppBaseActivity) {
            val finAppContext = activity.appContext
            val floatMode =
                finAppContext.finAppConfig.isFloatModel
            if (floatMode) {
                return true
            }
        }
        return false
    }

    companion object BaseAdaptiveCompanion
}
