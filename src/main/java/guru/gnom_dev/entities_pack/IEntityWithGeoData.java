/*
 * Contract exposing an entity's `GeoObject` and updating it from an address, optionally with
 * coordinates.
 */
package guru.gnom_dev.entities_pack;

public interface IEntityWithGeoData {
    public GeoObject getGeoObject();
    public void updateGeoObject(String address);
    public void updateGeoObject(String address, double lat, double lng);
}
