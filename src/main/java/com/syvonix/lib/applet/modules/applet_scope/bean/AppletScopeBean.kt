package com.syvonix.lib.applet.modules.applet_scope.bean

import com.syvonix.lib.applet.R

/** One scope an applet may ask the user for, and the user's answer (none yet, allowed or refused). */
class AppletScopeBean(val scope: String, var status: Int = STATUS_UNSET) {

    val isAllow: Boolean
        get() = status == STATUS_ALLOW

    val isLocationScope: Boolean
        get() = scope == SCOPE_USER_LOCATION

    val isLocationBackgroundScope: Boolean
        get() = scope == SCOPE_USER_LOCATION_BACKGROUND

    /** What the user is asked to allow. */
    val descriptionRes: Int
        get() = SCOPES.getValue(scope)

    /** Location use as both location scopes give it: background use includes use while in the applet. */
    enum class LocationScopeStatus {
        DENY, ALLOW_WHEN_USING, ALLOW_ALWAYS;

        val isAtLeastAllowWhenUsing: Boolean
            get() = this != DENY
    }

    companion object {
        const val STATUS_UNSET = 0
        const val STATUS_ALLOW = 1
        const val STATUS_DENY = 2

        const val SCOPE_USER_LOCATION = "scope.userLocation"
        const val SCOPE_USER_LOCATION_BACKGROUND = "scope.userLocationBackground"

        /** The scopes the SDK knows, with what each asks of the user. */
        val SCOPES = linkedMapOf(
            SCOPE_USER_LOCATION to R.string.fin_applet_scope_user_location,
            SCOPE_USER_LOCATION_BACKGROUND to R.string.fin_applet_scope_user_location_background,
            "scope.record" to R.string.fin_applet_scope_record,
            "scope.camera" to R.string.fin_applet_scope_camera,
            "scope.writePhotosAlbum" to R.string.fin_applet_scope_write_photos_album,
            "scope.getPhoneNumber" to R.string.fin_applet_scope_get_phone_number
        )

        fun getBean(scope: String): AppletScopeBean? = if (scope in SCOPES) AppletScopeBean(scope) else null

        fun getCombineLocationScopeStatus(list: List<AppletScopeBean>): LocationScopeStatus = when {
            list.any { it.isLocationBackgroundScope && it.isAllow } -> LocationScopeStatus.ALLOW_ALWAYS
            list.any { it.isLocationScope && it.isAllow } -> LocationScopeStatus.ALLOW_WHEN_USING
            else -> LocationScopeStatus.DENY
        }
    }
}
