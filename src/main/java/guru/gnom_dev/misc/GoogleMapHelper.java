/*
 * Binds a GeoObject (address text, latitude, longitude and a needUpdateAddress flag) to an
 * autocomplete text field, fills in missing text or coordinates through GPSUtils geocoding, and
 * opens MapActivity or an external map app for the point. The editor keeps the coordinates it
 * resolved in the field's R.id.data2 tag as a double array [lat, lng, flag], and gotoGeoPoint
 * reads that array back in preference to the object. The activity constructor registers for
 * activity results, so a map result with request code MAP_ACTIVITY runs updateGeoObject and then
 * fillGeoField. initialize must supply the GeoObject before any method that reads it. parse and
 * getGeoObjectJson convert the object to and from compact JSON with keys t, a, g and f.
 */
package guru.gnom_dev.misc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.GeoObject;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.activities.misc.MapActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Func1;

public class GoogleMapHelper implements GoogleApiClient.OnConnectionFailedListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    /**
     * Request code for both map launches; onActivityResult acts only on results that carry it.
     */
    private static final int MAP_ACTIVITY = 30000;
    private final Context context;
    private View geoLayout;
    private Fragment fragment;
    private AppCompatAutoCompleteTextView autoCompleteTextView;
    private GeoObject geoObject;
    private TextWatcher textChangeWatcher;
    private boolean useGooglePlaces;
    private final GnomActivityBase parentActivity;
    private Func1<LatLng, String> onPointChosen;
    private View editPanel;


    /**
     * This constructor sets no views and no parent activity, so the field-based methods have no
     * field to use, and gotoGeoPoint takes its plain startActivity branch.
     */
    public GoogleMapHelper(Context ctx) {
        super();
        this.context = ctx;
        parentActivity = null;
    }

    /**
     * The layout passed in must contain R.id.geoAutoCompleteText, because every editor method
     * works on that field.
     */
    public GoogleMapHelper(GnomActivityBase ctx, View sortAndFilter) {
        useGooglePlaces = PaymentLogic.canUsePlaces(null);
        this.context = ctx;
        parentActivity = ctx;
        ctx.addOnActivityResultListener((requestCode, resultCode, data) -> GoogleMapHelper.this.onActivityResult(requestCode, resultCode, data));
        geoLayout = sortAndFilter;
        autoCompleteTextView = geoLayout.findViewById(R.id.geoAutoCompleteText);
        editPanel = geoLayout.findViewById(R.id.editPanel);
    }

    /**
     * Keeps the larger of the two counters, so the stored map_request value never goes down; for
     * example, 5 in preferences and 3 in settings store 5.
     */
    public static void updateSettings() {
        SettingsServices.setInt("map_request", Math.max(ExtendedPreferences.getInt("GOOGLE_PLACES_USAGE_COUNT", 0), SettingsServices.getInt("map_request", 0)));
    }

    public void initialize(GeoObject geoObject) {
        this.geoObject = geoObject;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The error is shown in a snack anchored on the field; an exception from showing it, such as a
     * missing field, is tracked and not rethrown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        if (connectionResult != null) {
            try {
                Log.d("GMAP", "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
                GUIUtils.makeSnack(autoCompleteTextView, "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(), Toast.LENGTH_SHORT);
            } catch (Exception e) {
                TrackUtils.onAction(this, "Exception", "val", e.getMessage());
            }
        }
    }

    /**
     * After this call the field is null, so fillEditor, getAddressText and dispose itself must not
     * run again.
     */
    public void dispose() {
        autoCompleteTextView.setOnItemClickListener(null);
        autoCompleteTextView.removeTextChangedListener(textChangeWatcher);
        geoLayout = null;
        autoCompleteTextView = null;
    }

    /**
     * On null input only the text is cleared; the previous coordinates tag stays on the field.
     */
    public void fillEditor(GeoObject geoObject) {
        if (geoObject == null) {
            autoCompleteTextView.setText("");
            return;
        }

        // Either coordinate being nonzero is enough to store them as they are, with flag 0; for
        // example, 55.7 and 0 are stored unchanged.
        if (geoObject.getLatitude() != 0 || geoObject.getLongitude() != 0) {
            autoCompleteTextView.setTag(R.id.data2, new double[]{geoObject.getLatitude(), geoObject.getLongitude(), 0});
        } else {
            try {
                double[] coordinatesFromPoint = new double[]{geoObject.lat, geoObject.lng};
                // Geocoding runs only when the object asks for an address update and location use
                // is allowed without prompting the user (false argument).
                if (geoObject.needUpdateAddress && GPSUtils.isGpsAllowed(autoCompleteTextView.getContext(), false)) {
                    coordinatesFromPoint = GPSUtils.getGPSByAddress(autoCompleteTextView.getContext(), geoObject.getText());
                    geoObject.lat = coordinatesFromPoint[0];
                    geoObject.lng = coordinatesFromPoint[1];
                    //может блок этот должен не здесь
                    if (coordinatesFromPoint[0] == 0 && coordinatesFromPoint[1] == 0) {
                        coordinatesFromPoint = GPSUtils.getGPS(autoCompleteTextView.getContext());
                    } else {
                        // A reverse lookup replaces the text with the found address; if that
                        // lookup returns nothing but text existed, the original text is kept and
                        // lat and lng are reset to 0.
                        String address = GPSUtils.getAddress(autoCompleteTextView.getContext(), coordinatesFromPoint);
                        if (TextUtils.isEmpty(address) && !TextUtils.isEmpty(geoObject.getText())) {
                            address = geoObject.getText();
                            geoObject.lat = 0;
                            geoObject.lng = 0;
                        }
                        geoObject.text = address;
                    }
                    // The flag is cleared once geocoding has been tried, so the tag's third
                    // element is 0 on this path.
                    geoObject.needUpdateAddress = false;
                }
                // The third element is 1 only when an update was needed but location use was not
                // allowed.
                autoCompleteTextView.setTag(R.id.data2, new double[]{coordinatesFromPoint[0], coordinatesFromPoint[1], geoObject.needUpdateAddress ? 1 : 0});
            } catch (Exception ex) {
                ErrorServices.save(ex);
            }
        }

        updateAddressTextByCoordinates(geoObject);
        String address = geoObject.getText();
        autoCompleteTextView.setText(address);
    }

    /**
     * Acts only when the text is empty or the update flag is set, and returns if either lat or lng
     * is exactly 0. With location allowed, a failed reverse lookup leaves a text such as
     * "(55.75;37.62)" and clears the flag. Without it, that text is used only when no text exists,
     * and the flag is set so a later call tries again.
     */
    private void updateAddressTextByCoordinates(GeoObject geoObject) {
        if (TextUtils.isEmpty(geoObject.getText()) || geoObject.needUpdateAddress) {
            if (geoObject.lat == 0 || geoObject.lng == 0) {
                return;
            }
            if (GPSUtils.isGpsAllowed(autoCompleteTextView.getContext(), false)) {
                String address = GPSUtils.getAddress(autoCompleteTextView.getContext(), new double[]{geoObject.lat, geoObject.lng});
                if (!TextUtils.isEmpty(address)) {
                    geoObject.text = address;
                } else {
                    geoObject.needUpdateAddress = false;
                    geoObject.text = "(" + geoObject.lat + ";" + geoObject.lng + ")";
                }
            } else {
                if (TextUtils.isEmpty(geoObject.getText())) {
                    geoObject.needUpdateAddress = true;
                    geoObject.text = "(" + geoObject.lat + ";" + geoObject.lng + ")";
                }
            }
        }
    }

    /**
     * The argument is ignored; it lets this method serve as the callback that ensureHavePermission
     * calls with geoObject.
     */
    private void gotoGeoPoint(Object dummy/*need for permission success*/) {
        if (geoObject == null) {
            return;
        }

        // The location permission prompt is needed only when the object holds no coordinates.
        if (geoObject.getLatitude() == 0 && geoObject.getLongitude() == 0) {
            if (!GPSUtils.isGpsAllowed(context, true)) {
                return;
            }
        }

        Intent intent = new Intent(context, MapActivity.class);
        String address = geoObject.getText();
        double[] coordinates = new double[]{geoObject.getLatitude(), geoObject.getLongitude()};

        // Values in the field win over the object: the tag's coordinates (0,0 when no tag is set)
        // and any typed text.
        if (autoCompleteTextView != null) {
            coordinates = (double[]) autoCompleteTextView.getTag(R.id.data2);
            if (coordinates == null) {
                coordinates = new double[]{0, 0};
            }

            if (!TextUtils.isEmpty(autoCompleteTextView.getText())) {
                address = autoCompleteTextView.getText().toString();
            }
        }

        // The address is geocoded only when no coordinates are known.
        if (coordinates[0] == 0 && coordinates[1] == 0 && !TextUtils.isEmpty(address)) {
            coordinates = GPSUtils.getGPSByAddress(context, address);
        }
        intent.putExtra("Lat", coordinates[0]);
        intent.putExtra("Lng", coordinates[1]);

        // With a field, the map is started for a result through the fragment if one is set,
        // otherwise through the parent activity, so onActivityResult receives the chosen point;
        // without a field, it starts with no result.
        if (autoCompleteTextView != null) {
            if (fragment != null) {
                fragment.startActivityForResult(intent, MAP_ACTIVITY);
            } else {
                parentActivity.startActivityForResult(intent, MAP_ACTIVITY);
            }
        } else {
            intent.putExtra("Lat", coordinates[0]);
            intent.putExtra("Lng", coordinates[1]);
            context.startActivity(intent);
        }
    }

    /**
     * Text, when present, is sent as a search query around 0,0; otherwise the coordinates are used
     * with zoom 14. Locale.US keeps a dot as the decimal separator, giving for example
     * geo:55.750000,37.620000?z=14.
     */
    public static void gotoGeoPointExternalApp(Activity context, GeoObject geoObject) {
        if (geoObject == null) {
            return;
        }

        Uri gmmIntentUri;
        if (!TextUtils.isEmpty(geoObject.text)) {
            gmmIntentUri = Uri.parse("geo:0,0?q=" + GUIUtils.getUriEncodedText(geoObject.text));
        } else {
            gmmIntentUri = Uri.parse(String.format(Locale.US, "geo:%f,%f?z=14", geoObject.getLatitude(), geoObject.getLongitude()));
        }

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        context.startActivityForResult(mapIntent, MAP_ACTIVITY);
    }

    /**
     * These listener methods are empty, so selection and clicks in the list do nothing here.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Expects the extras Address, Lat, Lng and NeedFindAddress, with missing numbers read as 0;
     * any exception, such as from null data or a missing GeoObject, is saved and not rethrown.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MAP_ACTIVITY) {
                try {
                    updateGeoObject(data.getStringExtra("Address"), data.getDoubleExtra("Lat", 0), data.getDoubleExtra("Lng", 0), data.getBooleanExtra("NeedFindAddress", false));
                    fillGeoField();
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
            }
        }
    }

    public void fillGeoField() {
        fillEditor(geoObject);
    }


    /**
     * With no parent activity, the built-in map opens only if fine location is granted; otherwise
     * nothing happens. With a parent activity, an object that has data goes to the external app,
     * and an empty one first requests fine and coarse location, then runs gotoGeoPoint.
     */
    public void onShowGeo() {
        if (parentActivity == null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gotoGeoPoint(geoObject);
        } else if (parentActivity != null) {
            if (geoObject != null && !geoObject.isEmpty()) {
                gotoGeoPointExternalApp(parentActivity, geoObject);
            } else {
                parentActivity.ensureHavePermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, R.string.extra_permission_required_map, 0, this::gotoGeoPoint, geoObject);
            }
        }
    }

    public String getAddressText() {
        return autoCompleteTextView.getText().toString();
    }

    /**
     * Overwrites all four fields of the GeoObject set by initialize, with no checks.
     */
    public void updateGeoObject(String address, double lat, double lng, boolean updateAddress) {
        geoObject.text = address;
        geoObject.lat = lat;
        geoObject.lng = lng;
        geoObject.needUpdateAddress = updateAddress;
    }

    /**
     * Expects JSON with a required t and optional a, g and f, where f equal to 1 sets the update
     * flag; for example {"t":"x","a":1.5} gives text x, lat 1.5, lng 0 and flag false. Input that
     * is not such JSON becomes plain text with zero coordinates; null becomes an empty string,
     * which fails to parse and leaves null text.
     */
    public static GeoObject parse(String geoObject) {
        GeoObject res;
        try {
            JSONObject json = new JSONObject(geoObject == null ? "" : geoObject);
            res = new GeoObject(json.getString("t"), json.optDouble("a", 0), json.optDouble("g", 0), json.optInt("f", 0) == 1);
        } catch (JSONException e) {
            res = new GeoObject(geoObject, 0, 0, false);
        }
        return res;
    }

    /**
     * Returns null when there is neither text nor coordinates. f is written only when the flag is
     * set, so parse reads its absence as false.
     */
    public String getGeoObjectJson() {
        if (TextUtils.isEmpty(geoObject.getText()) && geoObject.getLatitude() == 0 && geoObject.getLongitude() == 0) {
            return null;
        }

        JSONObject json =new JSONObject();
        try {
            json.put("t", geoObject.getText());
            json.put("a", geoObject.getLatitude());
            json.put("g", geoObject.getLongitude());
            if (geoObject.needUpdateAddress) {
                json.put("f", 1);
            }
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
        return json.toString();
    }
}
