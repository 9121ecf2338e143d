// Stand-in for the AMap location SDK, which can't be had here: a fix as the app reads it
// (getLatitude, getLongitude), copied from the one Android's LocationManager delivered.
package com.amap.api.location;

import android.location.Location;

/**
 * Carries only Location's fields; AMap's own class also has address data such as city and
 * province.
 */
public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
