/*
 * Reads the device position and converts between addresses and coordinates with the platform
 * geocoder. getGPS checks permission through isGpsAllowed, scans the cached fixes of the enabled
 * providers, and stores the newest one in ExtendedPreferences. The next call then falls back to
 * that stored fix when there is no permission or no fix. The geocoder methods report failure as
 * {0, 0} or "" and send exceptions to ErrorServices instead of throwing.
 */
package guru.gnom_dev.misc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.bl.ErrorServices;

import java.util.List;

/**
 * Device location and address look-ups. Coordinates travel as {latitude, longitude}; {0, 0}
 * means unknown.
 */
public class GPSUtils {
    /**
     * Preference key that holds the last fix as "lat;lon". getGPS writes it and getSavedLocation
     * reads it back.
     */
    private static final String LAST_LOCATION_KEY = "last_gps_location";
    /**
     * Request code passed to requestPermissions; the activity's permission-result callback
     * receives it back.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 7301;

    /**
     * Whether the app may read the location. With askPermission and an activity, a missing
     * permission is requested (the answer comes later; this call still returns false).
     */
    public static boolean isGpsAllowed(Context context, boolean askPermission) {
        // Either a fine or a coarse grant counts as allowed.
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Asking needs an Activity, so from a service or the application context no request is
        // made.
        if (!granted && askPermission && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
        }
        return granted;
    }

    /**
     * The freshest last known location of any provider. It is kept on the device, and without
     * permission or a fix the kept one is returned.
     */
    public static double[] getGPS(Context context) {
        // Loaded first so that every early return yields the stored fix, or {0, 0} if none was
        // ever saved.
        double[] result = getSavedLocation();
        if (!isGpsAllowed(context, false))
            return result;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null)
                return result;
            Location best = null;
            // getProviders(true) lists only enabled providers, and the cached fix with the newest
            // timestamp wins. Example: a network fix from 10 s ago beats a GPS fix from 5 minutes
            // ago.
            for (String provider : locationManager.getProviders(true)) {
                @SuppressWarnings("MissingPermission")
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
            if (best != null) {
                result = new double[]{best.getLatitude(), best.getLongitude()};
                // Written with ";" between the two numbers, the format getSavedLocation splits on.
                ExtendedPreferences.set(LAST_LOCATION_KEY, result[0] + ";" + result[1]);
            }
        } catch (SecurityException ignored) {
        } catch (Exception e) {
            // A SecurityException, such as a permission withdrawn between the check and the read,
            // is dropped silently. Other errors are logged, and in both cases the saved fix is
            // returned.
            ErrorServices.save(e);
        }
        return result;
    }

    private static double[] getSavedLocation() {
        try {
            String saved = ExtendedPreferences.get(LAST_LOCATION_KEY, "");
            if (!TextUtils.isEmpty(saved)) {
                // A malformed value, with a part missing or not a number, throws and ends in {0,
                // 0} below.
                String[] parts = saved.split(";");
                return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
            }
        } catch (Exception ignored) {
        }
        return new double[]{0, 0};
    }

    /**
     * Coordinates of the address by the geocoder, or {0, 0} when it finds nothing.
     */
    public static double[] getGPSByAddress(Context context, String address) {
        // With no geocoder backend on the device, no lookup is tried.
        if (TextUtils.isEmpty(address) || !Geocoder.isPresent())
            return new double[]{0, 0};
        try {
            // Asks for one match only. The call is synchronous and may block on the network.
            List<Address> addresses = new Geocoder(context).getFromLocationName(address, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address found = addresses.get(0);
                return new double[]{found.getLatitude(), found.getLongitude()};
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return new double[]{0, 0};
    }

    /**
     * The address at the coordinates by the geocoder, its lines joined with ", "; "" when none.
     */
    public static String getAddress(Context context, double[] coordinates) {
        if (coordinates == null || coordinates.length < 2 || !Geocoder.isPresent())
            return "";
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(coordinates[0], coordinates[1], 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address found = addresses.get(0);
                StringBuilder sb = new StringBuilder();
                // getMaxAddressLineIndex is inclusive, hence <=. It is -1 for an address with no
                // lines, which gives "".
                for (int i = 0; i <= found.getMaxAddressLineIndex(); i++) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(found.getAddressLine(i));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return "";
    }
}
