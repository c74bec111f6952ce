package com.belnovia.common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * The parts of the address where the device is, for ad targeting and the home region: the last
 * fused location, turned into an address by the Geocoder. Keys: "cntry" country code, "admarea"
 * state or province, "subaa" county, "lclaa" city, "prog2" postal code.
 */
public class LocationHelper {
	private static final String TAG = LocationHelper.class.getSimpleName();

	private static LocationHelper sInstance = null;

	private final Context mCtx;
	private final GoogleApiClient mClient;

	private LocationHelper(Context ctx) {
		mCtx = ctx.getApplicationContext();
		mClient = new GoogleApiClient.Builder(mCtx).addApi(LocationServices.API).build();
		mClient.connect();
	}

	public static synchronized LocationHelper getInstance(Context ctx) {
		if (sInstance == null)
			sInstance = new LocationHelper(ctx);
		return sInstance;
	}

	/**
	 * The asked-for keys that have a value, in a new map the caller may change. Empty while there
	 * is no location (or no connection yet) or the Geocoder finds no address.
	 */
	public Map<String, String> getMap(Vector<String> keys) {
		Map<String, String> map = new HashMap<String, String>();
		Address address = getAddress();
		if (address == null || keys == null)
			return map;
		for (String key : keys) {
			String value = null;
			if (key.equals("cntry"))
				value = address.getCountryCode();
			else if (key.equals("admarea"))
				value = address.getAdminArea();
			else if (key.equals("subaa"))
				value = address.getSubAdminArea();
			else if (key.equals("lclaa"))
				value = address.getLocality();
			else if (key.equals("prog2"))
				value = address.getPostalCode();
			if (value != null)
				map.put(key, value);
		}
		return map;
	}

	private Address getAddress() {
		if (!mClient.hasConnectedApi(LocationServices.API))
			return null;
		Location location = LocationServices.FusedLocationApi.getLastLocation(mClient);
		if (location == null || !Geocoder.isPresent())
			return null;
		try {
			List<Address> found = new Geocoder(mCtx, Locale.getDefault())
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (found != null && found.size() > 0)
				return found.get(0);
		} catch (Exception e) {
			Log.e(TAG, "Geocoder failed", e);
		}
		return null;
	}
}
