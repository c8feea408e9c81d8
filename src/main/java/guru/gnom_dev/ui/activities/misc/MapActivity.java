package guru.gnom_dev.ui.activities.misc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.GPSUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarOkActivity;

import java.util.Locale;

/**
 * Picks a map point for an address. Gets "Lat", "Lng" and "Address"; returns (RESULT_OK) the
 * "Address", "Lat", "Lng" and "NeedFindAddress" (true when the address was changed here and its
 * point has to be found again).
 */
public class MapActivity extends GnomActionBarOkActivity {

    private EditText addressEditText;
    private TextView coordinatesTextView;
    private String initialAddress;
    private double lat;
    private double lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setTitle(R.string.map_point);
        Intent intent = getIntent();
        lat = intent.getDoubleExtra("Lat", 0);
        lng = intent.getDoubleExtra("Lng", 0);
        initialAddress = intent.getStringExtra("Address");
        addressEditText = findViewById(R.id.addressEditText);
        coordinatesTextView = findViewById(R.id.coordinatesTextView);
        if (addressEditText != null)
            addressEditText.setText(initialAddress);
        showCoordinates();
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, R.id.mainActionButton);
    }

    private void showCoordinates() {
        if (coordinatesTextView != null)
            coordinatesTextView.setText(lat == 0 && lng == 0 ? "" : String.format(Locale.US, "%.6f, %.6f", lat, lng));
    }

    @Override
    public void saveData() {
        String address = addressEditText == null ? initialAddress : addressEditText.getText().toString().trim();
        boolean changed = !TextUtils.equals(address, initialAddress == null ? "" : initialAddress.trim());
        if (changed && !TextUtils.isEmpty(address)) {
            double[] point = GPSUtils.getGPSByAddress(this, address);
            if (point != null && (point[0] != 0 || point[1] != 0)) {
                lat = point[0];
                lng = point[1];
                changed = false;
            }
        }
        Intent result = getIntent();
        result.putExtra("Address", address);
        result.putExtra("Lat", lat);
        result.putExtra("Lng", lng);
        result.putExtra("NeedFindAddress", changed);
        setResult(RESULT_OK, result);
        finish();
    }
}
