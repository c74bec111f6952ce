/*
 * Shows one airport on a Google map and launches driving directions to it when its marker or info
 * window is tapped. onCreateView reads the airport code from the host activity's intent, and
 * onMapReady, reached through getMapAsync, looks up the airport's name and "lat,long" text in the
 * local airport database, then centers the camera and adds the marker. In parallel, a
 * location-services client is connected in onStart and disconnected in onStop. Once connected, the
 * inner callback checks coarse-location permission and updateLocation keeps mLastLocation current.
 * handleNavigation depends on mLatLongString having been set by onMapReady, and uses mLastLocation
 * only for its browser fallback.
 */
package com.belnovia.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.belnovia.analytics.AnalyticsUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.flightview.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class DirectionsFragment extends SupportMapFragment implements RecordableScreen, OnMapReadyCallback {

    private static final String TAG = "DirectionsFragment";

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    /**
     * Latest device fix, written by updateLocation and onLocationChanged and read only by the
     * browser fallback in handleNavigation; it stays null until permission is granted and a fix
     * exists.
     */
    private Location mLastLocation;

    /**
     * Passed to LocationRequest.setInterval, which takes milliseconds, so 10000 asks for an update
     * about every 10 seconds.
     */
    protected static final int INTERVAL = 10000;

    protected Activity mCtx = null;
    protected String mAirportCode = null;
    /**
     * Airport coordinates as "latitude,longitude" text, set in onMapReady; handleNavigation puts
     * it into the navigation URI as is and into the web URL with its comma replaced.
     */
    protected String mLatLongString = null;

    /**
     * One object acts both as the client's connection callbacks and as the listener passed to
     * requestLocationUpdates.
     */
    private LocationCallback mLocationCallback = new LocationCallback();

    /**
     * Request code that onRequestPermissionsResult compares against to recognize the answer to
     * this fragment's own permission request.
     */
    private final int PERMISSIONS_REQUEST_COARSE_LOCATION = 1;


    public DirectionsFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The callback and onMapReady both use mCtx, so they rely on onCreateView having run
        // first.
        mCtx = getActivity();

        if (mCtx.getIntent() != null) {
            Bundle extras = mCtx.getIntent().getExtras();
            if (extras != null) {
                // Stays null when the intent carries no extras or no "code" entry.
                mAirportCode = extras.getString("code");
            }
        }

        // Built here so that it exists before onStart calls connect; connecting is asynchronous
        // and ends in LocationCallback.onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(mLocationCallback)
                .build();

        // The superclass creates the map view; the map object itself is only requested later, in
        // onActivityCreated.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();

        AnalyticsUtil.getInstance(getActivity()).recordScreen(this);
    }


    @Override
    public void onStop() {
        // Disconnecting before super.onStop pairs with the connect in onStart.
        mGoogleApiClient.disconnect();
        super.onStop();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes this fragment the callback, so onMapReady runs once the map is ready.
        getMapAsync(this);
    }


    /**
     * For "41.97,-87.90" the navigation URI is "google.navigation:q=41.97,-87.90"; the web
     * fallback instead uses "41.97%20-87.90" as the destination and the last fix as the start
     * address.
     */
    public void handleNavigation() {
        //Try to launch google maps app
        String navigationUri = "google.navigation:q=" + mLatLongString;
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(navigationUri));
        try {
            // When no installed app handles the navigation scheme, this throws, and the catch
            // block switches to the browser.
            startActivityForResult(intent, 0);
        }
        catch(Exception e) {
            //If Google Maps app isn't installed open directions in web browser
            String latLongUrl = mLatLongString.replace(",", "%20");
            // The web directions need a start point, so without a fix only a toast is shown.
            if (mLastLocation != null) {
                String url = "http://maps.google.com/maps?f=d&saddr=" + mLastLocation.getLatitude() + "%20" +
                            mLastLocation.getLongitude() + "&daddr=" + latLongUrl + "&hl=en";
                Uri uri = Uri.parse(url);
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
            }
            else {
                Toast.makeText(mCtx, "Unable to get current location, please try again later", Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Empty by default, so the marker title falls back to the airport code.
        String airportName = "";
        LatLng airLatLong = null;

        AirportDbHelper mDb = null;
        try {
            //Retrieve the airport name and lat/long for use in updating the display
            mDb = new AirportDbHelper(mCtx);
            mDb.open();
            airportName = mDb.fetchAirportName(mAirportCode);
            mLatLongString = mDb.fetchAirportLatLong(mAirportCode);
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception fetching airport name or lat/long", ex);
            // On a lookup failure the map gets no marker or listeners, so handleNavigation cannot
            // be reached from it.
            return;
        }
        finally {
            if (mDb != null) {
                mDb.close();
                mDb = null;
            }
        }

        // Empty text or a lone comma means the database has no coordinates for this code.
        if (mLatLongString == null || mLatLongString.equals("") || mLatLongString.equals(",")) {
            //No lat/long, so no directions or map
            return;
        }

        try {
            Log.d(TAG, "latlongString=" + mLatLongString);
            // "41.97,-87.90" splits into two parts; fewer parts leave airLatLong null, and
            // non-numeric parts throw NumberFormatException, which the catch below handles.
            String[] airLatLongParts = mLatLongString.split(",");
            if (airLatLongParts.length >= 2) {
                airLatLong = new LatLng(Double.valueOf(airLatLongParts[0]), Double.valueOf(airLatLongParts[1]));
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception creating airport latlong", ex);
            return;
        }
        if (airLatLong == null) {
            //Missing latitude or longitude, so no directions or map
            return;
        }

        GoogleMap map = googleMap;
        if (map == null) {
            Log.e(TAG, "Map was null when retrieving from fragment");
            return;
        }

        //Tapping the marker or its info window starts navigation
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                handleNavigation();
                // Returning true consumes the click, so the map skips its default marker behavior.
                return true;
            }
        });

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                handleNavigation();
            }
        });

        // The center is applied at once and only the zoom is animated, so the animation zooms in
        // around the airport.
        CameraUpdate centerAirportUpdate = CameraUpdateFactory.newLatLng(airLatLong);
        CameraUpdate zoomUpdate = CameraUpdateFactory.zoomTo(11);
        //center the airport on the screen
        map.moveCamera(centerAirportUpdate);
        //zoom to level 11
        map.animateCamera(zoomUpdate);
        //Add marker for airport
        MarkerOptions airOptions = new MarkerOptions().position(airLatLong);
        Marker airMarker = map.addMarker(airOptions);
        // A null or empty name from the database falls back to the raw airport code.
        if (airportName == null || airportName.equals("")) {
            airMarker.setTitle(mAirportCode);
        }
        else {
            airMarker.setTitle(airportName);
        }
        airMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
        // Opens the info window immediately so the title is visible and can be tapped.
        airMarker.showInfoWindow();
    }


    /**
     * Throws t unchanged; the unchecked cast to T lets a checked throwable escape without a throws
     * clause, and the return type lets a caller write it as a throw statement.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Make sure it's our original location request
        if (requestCode == PERMISSIONS_REQUEST_COARSE_LOCATION) {
            // Continues only when the single requested permission was granted; an empty result
            // array counts as no answer.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    updateLocation();
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes the last known fix, which may be null, then subscribes for high-accuracy updates every
     * INTERVAL milliseconds delivered to mLocationCallback; it needs a connected client, and a
     * SecurityException raised without permission is caught and printed.
     */
    void updateLocation() {
        try {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(INTERVAL);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationCallback);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }




    /**
     * Receives the client's connection events and location updates, writing new fixes into the
     * outer fragment's mLastLocation.
     */
    private class LocationCallback implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

        private static final String TAG = "SingleAirport.LocationCallback";

        @Override
        public void onConnected(Bundle arg0) {
            // With permission already granted, updates start at once; otherwise permission is
            // requested only when no rationale is due, so in the rationale case mLastLocation
            // stays as it is.
            Log.d(TAG, "Location Client Connected");

            // Check permission
            if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(mCtx,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // No explanation is shown, so the permission is not requested here.

                } else {

                    // No explanation needed, we can request the permission; asked by the fragment,
                    // the answer comes back to its onRequestPermissionsResult.
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSIONS_REQUEST_COARSE_LOCATION);
                }
            } else {
                updateLocation();
            }
        }

        @Override
        public void onConnectionSuspended(int arg0) {
            Log.d(TAG, "Location Client Suspended");
        }

        @Override
        public void onConnectionFailed(ConnectionResult arg0) {
            Log.d(TAG, "Location Client connection failed");
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                Log.d(TAG, "onLocationChanged: location == null");
                return;
            }

            // A fix with identical coordinates leaves the stored Location object unchanged.
            if (mLastLocation != null && mLastLocation.getLatitude() == location.getLatitude() && mLastLocation.getLongitude() == location.getLongitude()) {
                return;
            }

            mLastLocation = location;
        }

    }

    @Override
    public String getAnalyticsScreenName() {
        // The name comes from a string resource, so it needs the fragment to be attached to an
        // activity.
        return getActivity().getString(R.string.screen_airport_direction);
    }

    @Override
    public HitInfo getAnalyticsHitInfo() {
        HitInfo hitInfo = new HitInfo();
        // A single airport is shown, so its code fills both the departure and arrival fields.
        hitInfo.setDepartureAirportCode(mAirportCode);
        hitInfo.setArrivalAirportCode(mAirportCode);

        return hitInfo;
    }
}
