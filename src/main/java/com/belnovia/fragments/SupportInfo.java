/*
 * Builds a support screen once, in onCreateView. It shows device details, the app version, help
 * text made into links, and version or date values read from control entries in three databases.
 * The device details are screen density, size class, usable pixels, orientation, maximum heap,
 * build brand, device, model and Android release. onResume shows any pending control messages.
 */
package com.belnovia.fragments;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;

public class SupportInfo extends BaseAppCompatFragment {
    private AppCompatActivity mCtx = null;

    private FlightViewDbHelper mDbHelper = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.support, container, false);
        mCtx=(AppCompatActivity) getActivity();
        TextView tv = null;
        tv = (TextView) v.findViewById(R.id.deviceInfo);
        String deviceInfo;
        DisplayMetrics dMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        // Known density buckets get a name; any other value leaves the name blank, but the numeric
        // dpi is still appended. Example: 320 dpi gives "Screen density: xhigh (320 dpi)".
        switch(dMetrics.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                deviceInfo = "Screen density: " + "low";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                deviceInfo = "Screen density: " + "medium";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                deviceInfo = "Screen density: " + "high";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                deviceInfo = "Screen density: " + "xhigh";
                break;
            case DisplayMetrics.DENSITY_TV:
                deviceInfo = "Screen density: " + "tv";
                break;
            default:
                deviceInfo = "Screen density: ";
        }
        deviceInfo = deviceInfo + " (" + String.valueOf(dMetrics.densityDpi) + " dpi)";
        deviceInfo = deviceInfo + "\nScreen size: ";
        // Keeps only the screen-size bits. A size with no named case is shown as its raw number.
        int rc = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch(rc)
        {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                deviceInfo += "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                deviceInfo += "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                deviceInfo += "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                deviceInfo += "xlarge";
                break;
            default:
                deviceInfo += String.valueOf(rc);
        }
        deviceInfo = deviceInfo + "\nUsable screen width: ";
        deviceInfo += Integer.toString(dMetrics.widthPixels);
        deviceInfo = deviceInfo + "\nUsable screen height:  ";
        deviceInfo += Integer.toString(dMetrics.heightPixels);
        deviceInfo += "\nOrientation: ";
        int orientation = com.belnovia.flightview.Util.getOrientation(getActivity());
        // An orientation value with no case adds nothing after the label.
        switch(orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                deviceInfo += "landscape";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                deviceInfo += "portrait";
                break;
             case Configuration.ORIENTATION_SQUARE:
                 deviceInfo += "square";
                 break;
            case Configuration.ORIENTATION_UNDEFINED:
                deviceInfo += "undefined";
                break;
        }
        deviceInfo += "\nMax heap size: ";
        // Converts bytes to whole megabytes by integer division. Example: 268435456 bytes gives
        // "256MB".
        String memorySize = Long.toString(Runtime.getRuntime().maxMemory() / 1024 / 1024);
        deviceInfo += memorySize + "MB";
        deviceInfo +=  "\nDevice brand: " + Build.BRAND;
        deviceInfo += "\nDevice: " + Build.DEVICE;
        deviceInfo += "\nDevice model: " + Build.MODEL;
        deviceInfo += "\nAndroid version: " + Build.VERSION.RELEASE +
                " (" + Integer.toString(Build.VERSION.SDK_INT) + ")";
        tv.setText(deviceInfo);

        tv = (TextView) v.findViewById(R.id.softwareversion);
        String version = com.belnovia.flightview.Util.getAppVersion(mCtx);
        tv.setText(version);

        tv = (TextView) v.findViewById(R.id.helpcontent);
        if (tv != null) {
            // Clears the layout's auto-link mask first, so only the Linkify call below decides
            // which links appear. With no email info only web URLs are linked; otherwise all link
            // types are.
            tv.setAutoLinkMask(0);
            String email = com.belnovia.flightview.Util.getEmailInfo(mCtx);
            if (email == null) Linkify.addLinks(tv,Linkify.WEB_URLS);
            else Linkify.addLinks(tv,Linkify.ALL);
        }
        
        // Opens three databases in turn, each closed right after its reads. The finally block
        // closes mDbHelper again, so it is also closed if any step throws.
        mDbHelper = new FlightViewDbHelper(mCtx);
        try
        {
            mDbHelper.open();
            String controlVersion = mDbHelper.fetchControl("controlversion");
            String aircraftDate = mDbHelper.fetchControl("aircraftdate");
            mDbHelper.close();
            AirportDbHelper a = new AirportDbHelper(mCtx);
            a.open();
            String airportDate = a.fetchControl("airportdate");
            a.close();
            AirlineDbHelper al = new AirlineDbHelper(mCtx);
            al.open();
            String airlineDate = al.fetchControl("airlinedate");
            al.close();
            tv = (TextView) v.findViewById(R.id.configversion);
            tv.setText(controlVersion);
            tv = (TextView) v.findViewById(R.id.airportsversion);
            tv.setText(airportDate);
            tv = (TextView) v.findViewById(R.id.airlinesversion);
            tv.setText(airlineDate);
            tv = (TextView) v.findViewById(R.id.aircraftversion);
            tv.setText(aircraftDate);
        } finally
        {
            mDbHelper.close();
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mDbHelper is already closed by onCreateView; this is a further close on destroy.
        if (mDbHelper != null) mDbHelper.close();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so control messages can show each time the screen returns to the
        // foreground.
        super.onResume();
        // Put a message to the screen, if we have any warning.
        com.belnovia.flightview.Util.displayControlMessages(mCtx);
    }

}
