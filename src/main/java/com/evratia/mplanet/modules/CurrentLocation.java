/*
 * Gets a one-shot device location and passes it as latitude/longitude JSON to a JavaScript
 * callback in the web view. onPreExecute checks that GPS or network location is on, registers a
 * listener and reads the last known fix. doInBackground stops updates and formats whatever fix is
 * stored, and onPostExecute calls the callback. The locationManager and lastLocation fields carry
 * this state between the steps, and an AsyncTask runs once, so each lookup needs a new instance.
 */
package com.evratia.mplanet.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentLocation extends AsyncTask<JSONObject, Void, String> {

    private Activity activity = null;
    private WebView webView = null;

    private String callbackFunc = null;

    private LocationManager locationManager = null;
    private Location lastLocation = null;

    public CurrentLocation(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        locationManager = (LocationManager)this.activity.getSystemService(Context.LOCATION_SERVICE);
        String locationProvider = LocationManager.GPS_PROVIDER;

        // With both providers off, a dialog offers to dismiss or to open location settings, and
        // the method returns before registering or reading a fix. doInBackground still runs
        // afterward and reports -1, -1.
        if (!locationManager.isProviderEnabled(locationProvider) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);

            alert.setTitle(this.activity.getString(this.activity.getResources().getIdentifier("CT00002", "string", this.activity.getPackageName())));
            alert.setMessage(this.activity.getString(this.activity.getResources().getIdentifier("CMI00002", "string", this.activity.getPackageName())));

            alert.setPositiveButton(this.activity.getString(this.activity.getResources().getIdentifier("CBT00001", "string", this.activity.getPackageName())), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alert.setNegativeButton(this.activity.getString(this.activity.getResources().getIdentifier("CBT00002", "string", this.activity.getPackageName())), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent gpsOpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(gpsOpsIntent);
                }
            });

            alert.show();

            return;
        }

        Log.d("CurrentLocation", "GPS_PROVIDER !!");

        // Zero minimum time and distance let any new GPS fix replace lastLocation through the
        // listener while the task is running.
        locationManager.requestLocationUpdates(locationProvider, 0, 0, mLocationListener);

        lastLocation = locationManager.getLastKnownLocation(locationProvider);

        // Falls back to the network provider only when GPS has no cached fix. The GPS registration
        // stays in place, and both providers feed one listener.
        if (lastLocation == null) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
            Log.d("CurrentLocation", "NETWORK_PROVIDER !!");
            locationManager.requestLocationUpdates(locationProvider, 0, 0, mLocationListener);
            lastLocation = locationManager.getLastKnownLocation(locationProvider);
        }

    }

    @SuppressLint("DefaultLocale")
    @Override
    protected String doInBackground(JSONObject... params) {
        String result = null;
        JSONObject parameter = params[0];

        try {
            callbackFunc = parameter.getString("callback");
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "JSONException : " + e.getMessage());
        }

        // Unregisters before reading, so the result is the last stored fix: the cached one from
        // onPreExecute, or a newer one if the listener got one in between.
        locationManager.removeUpdates(mLocationListener);
        if (lastLocation != null) {
            result = this.getLocJsonStr(lastLocation);
        } else {
            Log.d("CurrentLocation", "Location null!!");
            // With no fix at all, both coordinates are -1, so the callback still receives an
            // object.
            double lat = -1;
            double lon = -1;

            try {
                JSONObject obj = new JSONObject();
                obj.put("latitude", lat);
                obj.put("longitude", lon);
                result = obj.toString();
            } catch (JSONException e) {
                Log.e(this.getClass().getName(), "JSONException : " + e.getMessage());
            }
        }

        return result;
    }

    private String getLocJsonStr(Location location) {
        // Starts empty, so if a put fails the callback is called with no argument.
        String rtnStr = "";
        double lat = location.getLatitude();
        double lon = location.getLongitude();

        try {
            JSONObject obj = new JSONObject();
            obj.put("latitude", lat);
            obj.put("longitude", lon);
            rtnStr = obj.toString();
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "JSONException : " + e.getMessage());
        }

        return rtnStr;
    }

    @Override
    protected void onPostExecute(String result) {
        // The result is placed unquoted between the parentheses, so the callback gets an object
        // literal, e.g. cb({"latitude":1.5,"longitude":2.5}). Without a "callback" key, nothing is
        // called.
        if (callbackFunc != null && !callbackFunc.equals("")) {
            webView.loadUrl("javascript:" + callbackFunc + "(" + result + ");");
        }
    }

    /**
     * Only keeps the newest location; the other callbacks are empty, so provider changes during
     * the run are ignored.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d("CurrentLocation", "onLocationChanged !!");
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

}
