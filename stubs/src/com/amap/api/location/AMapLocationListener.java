// Stand-in for the AMap location SDK, which can't be had here: Android's LocationListener plus
// the AMap callback that LocationManagerProxy calls with each fix.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
