// Stand-in for the AMap location SDK, which can't be had here: hands the work on to Android's
// LocationManager. The AMap provider "lbs" is the network provider; with GPS enabled the GPS
// provider is used as well.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {

	private final LocationManager locationManager;
	private boolean gpsEnable;
	private AMapLocationListener listener;

	private final LocationListener forwarder = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			listener.onLocationChanged(new AMapLocation(location));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			listener.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			listener.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			listener.onProviderDisabled(provider);
		}
	};

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	/** Registers on the calling thread's looper with every mapped provider the device has. */
	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		this.listener = listener;
		for (String p : providers(provider)) {
			locationManager.requestLocationUpdates(p, minTime, minDistance, forwarder);
		}
	}

	/** The newest last known fix of the mapped providers, or null when there is none. */
	public AMapLocation getLastKnownLocation(String provider) {
		Location newest = null;
		for (String p : providers(provider)) {
			Location location = locationManager.getLastKnownLocation(p);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest == null ? null : new AMapLocation(newest);
	}

	public void destroy() {
		locationManager.removeUpdates(forwarder);
	}

	private List<String> providers(String provider) {
		List<String> wanted = new ArrayList<String>();
		wanted.add("lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider);
		if (gpsEnable && !wanted.contains(LocationManager.GPS_PROVIDER)) {
			wanted.add(LocationManager.GPS_PROVIDER);
		}
		wanted.retainAll(locationManager.getAllProviders());
		return wanted;
	}
}
