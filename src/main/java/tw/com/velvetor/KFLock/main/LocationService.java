/*
 * Checks, on each GPS fix, how far the phone is from the lock that Core reports as selected, and
 * stores the result as that lock's out-of-range flag. The constructor fetches the system
 * LocationManager. startLocationServiceUpdate registers the one shared listener and
 * stopLocationServiceUpdate removes that same listener, so both calls must go to one instance for
 * updates to stop.
 */
package tw.com.velvetor.KFLock.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import tw.com.velvetor.KFLock.model.LockConnect;

/**
 * Follows the phone's location and marks the selected lock out of range when the phone is
 * farther than SAVE_ZONE_RADIUS from the lock's stored position.
 */
public class LocationService {
    private final static String logTitle = "LocationService";
    /**
     * The test is strict: a fix 150 m from the lock sets out of range, while a fix exactly 100 m
     * away still counts as inside.
     */
    private final static float SAVE_ZONE_RADIUS = 100;  // metres
    private final static long MIN_UPDATE_TIME = 10000;  // 10 s
    private final static float MIN_UPDATE_DISTANCE = 10;  // metres

    private final LocationManager mLocationManager;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LockConnect lockConnect = Core.getInstance().getSelectedLockConnect();
            // With no lock selected the fix is dropped and no flag changes.
            if (lockConnect == null) {
                return;
            }
            // distanceBetween writes the distance in metres into the first slot of the array it is
            // given.
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    lockConnect.getLatitude(), lockConnect.getLongitude(), distance);
            Log.d(logTitle, "distance to " + lockConnect.getLockDeviceName() + "=" + distance[0]);
            lockConnect.setOutOfRange(distance[0] > SAVE_ZONE_RADIUS);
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

    public LocationService(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // The manifest asks for ACCESS_FINE_LOCATION.
    @SuppressLint("MissingPermission")
    public void startLocationServiceUpdate() {
        // Passes both thresholds, so a fix is delivered at most every 10 s and only after a 10 m
        // move.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, mLocationListener);
    }

    public void stopLocationServiceUpdate() {
        mLocationManager.removeUpdates(mLocationListener);
    }
}
