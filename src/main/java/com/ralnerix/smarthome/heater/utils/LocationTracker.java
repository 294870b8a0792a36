/*
 * Wraps the platform LocationManager to follow GPS fixes, keep the latest location with the time
 * it arrived, and derive a coarse signal score from 0.0 to 0.9 from that fix's accuracy whenever
 * satellite status changes. Callers construct it, call startTracking with an optional listener,
 * and later call stopTracking. The two platform listeners built in the constructor are registered
 * on start and removed on stop, and they feed setLocation and gpsStatusUpdated, which forward to
 * the single status listener. Provider availability flags are refreshed on construction, on
 * provider events, and before each lookup or start.
 */
package com.ralnerix.smarthome.heater.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class LocationTracker {

    private static final String LOG_TAG = LocationTracker.class.getSimpleName();

    private String logTag;

    private Location location;

    private LocationManager locationManager;

    private Context context;

    private boolean isTracking;

    private boolean isGPSEnabled;

    private boolean isNetworkEnabled;

    /**
     * Wall-clock millis of the last live update from the GPS listener. A value of 0 means the
     * stored location is a cached last-known one or there is none, and it forces the strength
     * score to 0.
     */
    private long lastLocationTime;

    private LocationListener locationListener;

    private GpsStatus.Listener statusListener;

    private float gPSStrength;

    private ILocationStatusListener locationStatusListener;

    public interface ILocationStatusListener {

        void onGPSStatusChanged(final boolean gpsIsEnabled, final float gPSStrength);

        void onLocationChanged(final Location location, final long locationTimestampMS);

    }

    public LocationTracker(Context context, String logTag) {
        this.context = context;
        this.logTag = logTag;

        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Provider enable, disable and status events only refresh the availability flags; only
        // location updates change the stored fix.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                setLocation(loc);
            }

            @Override
            public void onProviderDisabled(String provider) {
                updateAvailability();
            }

            @Override
            public void onProviderEnabled(String provider) {
                updateAvailability();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                updateAvailability();
            }
        };

        // Only satellite status events recompute the strength; other GPS events are ignored.
        statusListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        gpsStatusUpdated();
                    default:
                }
            }
        };

        updateAvailability();
    }

    public float getGPSStrength() {

        return gPSStrength;

    }


    /**
     * Returns the network provider's last fix when useNetwork is set and that provider is enabled,
     * but a non-null GPS last fix replaces it, so GPS wins whenever it has one. A
     * SecurityException is logged and leaves that provider's result null.
     */
    private Location getLastKnownLocation(boolean useNetwork) {

        updateAvailability();

        Location retval = null;

        if (locationManager != null) {

            if ((isNetworkEnabled() == true) && (useNetwork == true)) {

                try {

                    retval = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                } catch (SecurityException exception) {
                    Log.e(LOG_TAG, "getLastKnownLocation: failed1", exception);
                }
            }

            if (isGPSEnabled() == true) {

                Location gpsLocation = null;

                try {
                    gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                } catch (SecurityException exception) {
                    Log.e(LOG_TAG, "getLastKnownLocation: failed2", exception);

                }

                if (gpsLocation != null) {
                    retval = gpsLocation;
                }
            }

        }

        return retval;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * A missing location counts as infinite accuracy, which falls in the lowest band whenever a
     * score is given at all.
     */
    private void gpsStatusUpdated() {

        double accuracy = Double.POSITIVE_INFINITY;

        if (this.location != null) {

            accuracy = this.location.getAccuracy();

        }

        guessGPSStrength(System.currentTimeMillis(), accuracy);

        if (locationStatusListener != null) {

            locationStatusListener.onGPSStatusChanged(isGPSEnabled(), this.gPSStrength);

        }

    }

    /**
     * Maps accuracy in meters to a score, but only while tracking with a live fix; otherwise the
     * score is 0. The bands are: under 5 m gives 0.9, under 15 gives 0.7, under 30 gives 0.5,
     * under 49.9 gives 0.3, and anything else gives 0.1. For example, 12 m yields 0.7.
     */
    private void guessGPSStrength(long nowTimeMs, double accuracyInMeters) {
        if (this.isTracking && this.lastLocationTime > 0) {
            if (accuracyInMeters < 5) {
                this.gPSStrength = 0.9f;
            } else if (accuracyInMeters < 15) {
                this.gPSStrength = 0.7f;
            } else if (accuracyInMeters < 30) {
                this.gPSStrength = 0.5f;
            } else if (accuracyInMeters < 49.9) {
                this.gPSStrength = 0.3f;
            } else {
                this.gPSStrength = 0.1f;
            }

        } else {
            this.gPSStrength = 0.0f;
        }
    }

    public boolean isGPSEnabled() {
        return this.isGPSEnabled;
    }

    private boolean isNetworkEnabled() {
        return this.isNetworkEnabled;
    }

    public boolean isTracking() {
        return this.isTracking;
    }

    public ILocationStatusListener getLocationStatusListener() {
        return locationStatusListener;
    }

    /**
     * Stamps the fix with the device clock at the moment it arrives, not with the fix's own time,
     * and passes both to the listener.
     */
    private void setLocation(Location loc) {

        this.location = loc;

        lastLocationTime = System.currentTimeMillis();

        if (locationStatusListener != null) {

            locationStatusListener.onLocationChanged(loc, lastLocationTime);

        }

    }

    /**
     * Stops any running tracking first so the platform listeners are not registered twice. It then
     * requests GPS-only updates, but only when GPS is enabled and fine location permission is
     * granted. The listener is stored and called once right away with the current location, which
     * may be null or a cached fix with time 0, even when tracking did not start. Returns whether
     * GPS updates are now active.
     */
    public boolean startTracking(long interval, float distance, ILocationStatusListener listener) {

        updateAvailability();

        if (locationManager != null) {

            if (isTracking == true) {

                stopTracking();

            }

            if (isGPSEnabled() == true) {

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, distance, locationListener);
                    locationManager.addGpsStatusListener(statusListener);
                    isTracking = true;
                }
            }

            // A cached fix is loaded only when nothing is stored yet, and its time is set to 0 so
            // it is not scored as live.
            if (this.location == null) {
                this.location = getLastKnownLocation(true);
                lastLocationTime = 0;
                Log.i(logTag, "got last known location: " + ((this.location == null) ? false : true));
            }

            this.locationStatusListener = listener;

            if (this.locationStatusListener != null) {

                this.locationStatusListener.onLocationChanged(location, lastLocationTime);

            }
        }


        return isTracking;
    }



    /**
     * Unregisters both platform listeners and drops the status listener. Returns true only when
     * tracking was active and has now stopped; called while idle, it returns false and changes
     * nothing.
     */
    public boolean stopTracking() {

        boolean retval = false;

        if (isTracking == true) {

            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
                locationManager.removeGpsStatusListener(statusListener);
                this.locationStatusListener = null;
                isTracking = false;
            }

            lastLocationTime = 0;

            retval = (isTracking == false);
        }

        return retval;
    }
    

    /**
     * Refreshes both provider flags; if the query throws, the earlier values are kept. Without a
     * LocationManager both flags are false.
     */
    public void updateAvailability() {

        if (locationManager != null) {

            try {
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }catch (Exception e){
                e.printStackTrace();
            }

        } else {
            isGPSEnabled = false;
            isNetworkEnabled = false;
        }
    }

}
