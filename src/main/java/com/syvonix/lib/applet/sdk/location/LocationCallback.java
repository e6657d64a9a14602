/*
 * A client signals once when it starts, then once for each position fix, and reports failures with
 * a message.
 */
package com.syvonix.lib.applet.sdk.location;

import com.syvonix.lib.applet.sdk.location.model.Location;

/** What a location client reports. */
public interface LocationCallback {

    void onStartLocation();

    void onLocationResult(Location location);

    void onFailure(String msg);
}
