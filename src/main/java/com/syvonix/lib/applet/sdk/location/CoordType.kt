package com.syvonix.lib.applet.sdk.location

/** The coordinate system a location is given in: GPS (WGS84) or China's GCJ02. */
enum class CoordType {
    WGS84, GCJ02
}
