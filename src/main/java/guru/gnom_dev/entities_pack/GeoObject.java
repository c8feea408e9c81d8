/*
 * Holds an address text together with latitude, longitude and a flag asking for the address to be
 * refreshed. Emptiness is judged by the text alone, so an object with coordinates but no text
 * counts as empty.
 */
package guru.gnom_dev.entities_pack;

import android.text.TextUtils;

public class GeoObject {
    public double lat, lng;
    public String text;

    public boolean needUpdateAddress = false;

    public GeoObject() {

    }

    public GeoObject(String text, double lat, double lng, boolean needUpdateAddress) {
        this.text = text;
        this.lat = lat;
        this.lng = lng;
        this.needUpdateAddress = needUpdateAddress;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(text);
    }

    public String getText() {
        return text == null ? "" : text;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    @Override
    public String toString() {
        // Joins the fields with colons, for example "Main:1.5:2.0:false". A null text prints as
        // "null".
        return text + ":" + lat + ":" + lng + ":" + needUpdateAddress;
    }
}
