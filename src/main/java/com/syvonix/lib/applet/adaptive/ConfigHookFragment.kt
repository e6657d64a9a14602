/*
 * Keeps an ordered, duplicate-free list of listeners and passes each configuration change to them
 * in the order they were added. getOrAttach returns the fragment already tagged on the activity or
 * adds a new one, so callers on the same activity share one instance.
 */
package com.syvonix.lib.applet.adaptive

import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.feature.display.forEachItem
import java.util.LinkedList

/**
 * Headless fragment that relays configuration changes of its activity to registered listeners.
 */
class ConfigHookFragment : Fragment() {
    private val configListeners = LinkedList<ConfigChangeListener>()

    fun addConfigListener(callback: ConfigChangeListener) {
        // Duplicates are judged by equals, so adding the same listener twice leaves one entry that
        // is notified once.
        if (configListeners.contains(callback)) {
            return
        }
        configListeners.add(callback)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configListeners.forEachItem {
            it.onConfigurationChanged(newConfig)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners do not survive destruction; they must be added again to whichever instance
        // getOrAttach returns next.
        configListeners.clear()
    }

    interface ConfigChangeListener {
        fun onConfigurationChanged(newConfig: Configuration)
    }

    companion object ConfigHookCompanion {
        private const val TAG_HOOKER = "com.syvonix.lib.applet.TAG_HOOKER"
        fun getOrAttach(activity: FragmentActivity): ConfigHookFragment {
            val fm = activity.supportFragmentManager
            val fragment = fm.findFragmentByTag(TAG_HOOKER)
            return if (fragment is ConfigHookFragment) {
                fragment
            } else {
                val frag = ConfigHookFragment()
                // commitNow makes the fragment findable by tag before returning, so an immediate
                // second getOrAttach finds it instead of adding another.
                fm.beginTransaction().add(frag, TAG_HOOKER).commitNow()
                frag
            }
        }
    }
}
