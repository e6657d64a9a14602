/*
 * Keeps one adaptive controller per supported activity and drives it from the application's
 * activity lifecycle callbacks. registerCallbacks installs LifecycleCallbacks on the Application.
 * Each callback routes the activity through dispatchToAdaptive, which picks a controller family by
 * activity type and, through getOrCreate, builds the controller on first use and caches it in
 * adaptiveMap. Later events reuse that controller until onActivityDestroyed removes it and calls
 * onDestroyed. Only FinAppHomeActivity, AboutAppletActivity and AppletScopeSettingActivity get
 * controllers, and other activities are ignored.
 */
package com.syvonix.lib.applet.adaptive

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.syvonix.lib.applet.adaptive.rotatable.AboutAppletLandscapeController
import com.syvonix.lib.applet.adaptive.rotatable.AppletScopeLandscapeController
import com.syvonix.lib.applet.adaptive.rotatable.HomeLandscapeController
import com.syvonix.lib.applet.adaptive.portrait.AboutAppletPortraitController
import com.syvonix.lib.applet.adaptive.portrait.AppletScopePortraitController
import com.syvonix.lib.applet.adaptive.portrait.HomePortraitController
import com.syvonix.lib.applet.adaptive.aspectratio.AboutAppletStartupController
import com.syvonix.lib.applet.adaptive.aspectratio.AppletScopeSettingPortraitController
import com.syvonix.lib.applet.adaptive.aspectratio.AspectRatioHomeController
import com.syvonix.lib.applet.adaptive.fixedportrait.AboutAppletPortraitResumeController
import com.syvonix.lib.applet.adaptive.fixedportrait.AppletScopePortraitResumeController
import com.syvonix.lib.applet.adaptive.fixedportrait.HomePortraitResumeController
import com.syvonix.lib.applet.display.isCar
import com.syvonix.lib.applet.display.isTablet
import com.syvonix.lib.applet.display.isTelevision
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import java.util.WeakHashMap

object AdaptiveRegistry {
    /**
     * Keys are held weakly, so the map alone does not keep an activity reachable; entries are
     * still removed explicitly on destroy so that onDestroyed runs.
     */
    private val adaptiveMap = WeakHashMap<Activity, BaseAdaptive>()

    /**
     * The application context must be an Application or the cast throws; each call registers
     * another LifecycleCallbacks, so calling twice delivers every event to the same cached
     * controller twice.
     */
    fun registerCallbacks(context: Context) {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(
            LifecycleCallbacks()
        )
    }

    /**
     * Any dispatch, even one whose action is empty, creates the controller if none exists yet,
     * because the getters go through getOrCreate; unsupported activities map to null and the
     * action is skipped.
     */
    private fun dispatchToAdaptive(activity: Activity, action: (BaseAdaptive) -> Unit) {
        val adaptive = when (activity) {
            is FinAppHomeActivity -> {
                getHomeAdaptive(activity)
            }
            is AboutAppletActivity -> {
                getAboutAdaptive(activity)
            }
            is AppletScopeSettingActivity -> {
                getScopeSettingAdaptive(activity)
            }
            else -> {
                null
            }
        }
        adaptive?.apply(action)
    }

    /**
     * The entry is removed before onDestroyed runs, so a later lookup for that activity builds a
     * fresh controller; other activity types were never stored, so nothing happens for them.
     */
    private fun removeAdaptive(activity: Activity) {
        when (activity) {
            is FinAppHomeActivity -> {
                adaptiveMap.remove(activity)?.onDestroyed()
            }
            is AboutAppletActivity -> {
                adaptiveMap.remove(activity)?.onDestroyed()
            }
            is AppletScopeSettingActivity -> {
                adaptiveMap.remove(activity)?.onDestroyed()
            }
        }
    }

    /**
     * getOrPut runs the factory only when the activity has no entry, so the device checks run once
     * per activity instance.
     */
    private fun getOrCreate(
        activity: Activity,
        factory: (Activity) -> BaseAdaptive
    ): BaseAdaptive {
        return adaptiveMap.getOrPut(activity, { factory.invoke(activity) })
    }

    /**
     * Checks run in order and the first match wins, so a device reporting both isCar and isTablet
     * gets HomeLandscapeController; every home controller must extend MainAdaptive or the cast
     * throws ClassCastException.
     */
    fun getHomeAdaptive(activity: FinAppHomeActivity): MainAdaptive {
        return getOrCreate(activity) {
            when {
                activity.isTelevision -> {
                    HomePortraitResumeController(activity)
                }
                activity.isCar -> {
                    HomeLandscapeController(activity)
                }
                activity.isTablet -> {
                    AspectRatioHomeController(activity)
                }
                else -> {
                    HomePortraitController(activity)
                }
            }
        } as MainAdaptive
    }

    /**
     * Same precedence as getHomeAdaptive (television, car, tablet, then default), but the result
     * stays a BaseAdaptive.
     */
    private fun getAboutAdaptive(activity: AboutAppletActivity): BaseAdaptive {
        return getOrCreate(activity) {
            when {
                activity.isTelevision -> {
                    AboutAppletPortraitResumeController(activity)
                }
                activity.isCar -> {
                    AboutAppletLandscapeController(activity)
                }
                activity.isTablet -> {
                    AboutAppletStartupController(activity)
                }
                else -> {
                    AboutAppletPortraitController(activity)
                }
            }
        }
    }

    /**
     * Same precedence, e.g. a television that also reports isTablet gets
     * AppletScopePortraitResumeController.
     */
    private fun getScopeSettingAdaptive(activity: AppletScopeSettingActivity): BaseAdaptive {
        return getOrCreate(activity) {
            when {
                activity.isTelevision -> {
                    AppletScopePortraitResumeController(activity)
                }
                activity.isCar -> {
                    AppletScopeLandscapeController(activity)
                }
                activity.isTablet -> {
                    AppletScopeSettingPortraitController(activity)
                }
                else -> {
                    AppletScopePortraitController(activity)
                }
            }
        }
    }

    class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        /**
         * Paused, save-state, stopped and resumed pass empty actions; they only make sure a
         * controller exists for the activity.
         */
        override fun onActivityPaused(activity: Activity) {
            dispatchToAdaptive(activity) {

            }
        }

        override fun onActivityStarted(activity: Activity) {
            dispatchToAdaptive(activity) {
                it.onStarted()
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            removeAdaptive(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            dispatchToAdaptive(activity) {

            }
        }

        override fun onActivityStopped(activity: Activity) {
            dispatchToAdaptive(activity) {

            }
        }

        /**
         * The controller gets savedInstanceState, which is null on a fresh start and non-null on
         * recreation.
         */
        override fun onActivityCreated(
            activity: Activity,
            savedInstanceState: Bundle?
        ) {
            dispatchToAdaptive(activity) {
                it.onCreated(savedInstanceState)
            }
        }

        override fun onActivityResumed(activity: Activity) {
            dispatchToAdaptive(activity) {

            }
        }
    }
}
