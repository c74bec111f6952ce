/*
 * Checks the airport map on the Directions page of SingleAirport and the navigation it starts.
 * map() gets the GoogleMap from the fragment tagged "directions". The first test checks the marker
 * and the camera, and that the navigate menu item sends a google.navigation intent. The second
 * sets a known location and grants the permission the screen asks for; because no app takes
 * google.navigation, the marker tap must open the web directions in a browser. Each test ends by
 * clearing the set location.
 */
package com.belnovia.fragments;

import static com.belnovia.fragments.AirportsTabTest.await;
import static com.belnovia.fragments.AirportsTabTest.findAirport;
import static com.belnovia.fragments.AirportsTabTest.show;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;

import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleAirport;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The airport on the map, and navigation to it handed to the navigation app or the browser. */
@RunWith(RobolectricTestRunner.class)
public class AirportMapTest {

	private static GoogleMap map(SingleAirport a) throws Exception {
		// The callback cannot assign a local variable, so it writes into a one-element array, and
		// await returns once that slot is filled.
		final GoogleMap[] map = new GoogleMap[1];
		((DirectionsFragment) a.getSupportFragmentManager().findFragmentByTag("directions")).getMapAsync(m -> map[0] = m);
		return await(() -> map[0]);
	}

	@After
	public void noLocation() {
		// The location is cleared so that the next test starts without one.
		LocationServices.setLocation(null);
	}

	@Test
	public void mapHoldsTheAirportAndNavigateHandsItOn() throws Exception {
		SingleAirport bos = findAirport("Logan").get();
		show(bos, "Directions");
		GoogleMap map = map(bos);

		Marker marker = map.getMarkers().get(0);
		assertEquals("Boston Logan International Airport", marker.getTitle());
		assertEquals(42.3656, marker.getPosition().latitude, 0.01);
		assertEquals(-71.0096, marker.getPosition().longitude, 0.01);
		assertEquals(marker.getPosition(), map.getCameraPosition().target);
		// The camera is centred on the marker at zoom 11.
		assertEquals(11f, map.getCameraPosition().zoom, 0f);

		shadowOf(bos).clickMenuItem(R.id.menu_navigate);
		Intent nav = shadowOf(bos).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		assertEquals("google.navigation:q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude, nav.getDataString());
	}

	@Test
	public void withoutNavigationAppTheBrowserGetsDirectionsFromHere() throws Exception {
		Location here = new Location("fused");
		here.setLatitude(42.5);
		here.setLongitude(-71.5);
		LocationServices.setLocation(here);
		SingleAirport bos = findAirport("Logan").get();
		show(bos, "Directions");
		// the user grants the location permission the screen asks for
		ShadowActivity.PermissionsRequest asked = shadowOf(bos).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// Robolectric does not answer permission requests, so the grant is applied and the result
		// is delivered to the activity by hand.
		bos.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

		// no app takes google.navigation; a browser takes the web directions
		String url = "http://maps.google.com/maps?f=d&saddr=42.5%20-71.5&daddr=42.3656%20-71.0096&hl=en";
		// With checks on, starting an intent that nothing resolves throws
		// ActivityNotFoundException, so only the registered web URL can open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
		GoogleMap map = map(bos);
		// Earlier starts are cleared so that the next started activity is the one the marker tap
		// causes.
		shadowOf(bos).clearNextStartedActivities();
		map.clickMarker(map.getMarkers().get(0));
		Intent web = shadowOf(bos).getNextStartedActivity();
		assertEquals(url, web.getDataString());
	}
}
