/*
 * Keeps the device list as JSON in the "devices" setting, made of a "list" of {"id", "m"} objects,
 * a change time "t" and an optional "skip" flag. getAll parses it and saveAll writes the active
 * devices back. Writing happens only when checkHasChanges finds the list differs, and the cached
 * count is reset afterwards so that getCount re-reads the stored list.
 */
package guru.gnom_dev.entities_pack;

import android.text.TextUtils;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceEntity extends PlainListEntityBase {

    public String idString;
    public boolean isActive;
    /**
     * -1 means the count has not been computed yet; saveAll sets it back to -1.
     */
    private static int deviceCount=-1;

    /**
     * Never less than 1: a null list (the skip flag is set) or an empty list counts as 1.
     */
    public static int getCount(){
        if(deviceCount==-1) {
            List<DeviceEntity> devices = DeviceEntity.getAll();
            if(devices==null)
                deviceCount =1;
            else
                deviceCount =Math.max(1, devices.size());
        }
        return deviceCount;
    }

    /**
     * Taken from the stored "t" on every getAll call and set to the current time when saving.
     */
    public static long lastChanged;

    public DeviceEntity() {
        super();
    }

    /**
     * Every device read from settings is active. A missing "id" is saved as an error.
     */
    public DeviceEntity(JSONObject jObj) {
        try {
            idString = jObj.getString("id");
            setTitle(jObj.optString("m"));
            isActive = true;
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    @Override
    public String getSubtitle() {
        return idString;
    }

    /**
     * Returns null only when "skip" is 1. Any exception gives an empty list, and lastChanged is
     * updated before the skip check.
     */
    public static List<DeviceEntity> getAll() {
        try {
            String settingsStr = SettingsServices.get("devices", null);
            JSONObject settings = TextUtils.isEmpty(settingsStr) ? new JSONObject() : new JSONObject(settingsStr);
            JSONArray jDevices = settings.optJSONArray("list");
            lastChanged = settings.optLong("t");
            if(settings.optInt("skip", 0) == 1) return null;
            List<DeviceEntity> devices = new ArrayList<>();
            if(jDevices != null) {
                for (int i = 0; i < jDevices.length(); i++) {
                    JSONObject jObj = jDevices.getJSONObject(i);
                    devices.add(new DeviceEntity(jObj));
                }
            }
            return devices;
        }
        catch (Exception ex){
            return new ArrayList<>();
        }
    }

    public static void saveAll(List devices) {
        if(!checkHasChanges(devices)) return;
        lastChanged = System.currentTimeMillis();
        // Inactive devices are mapped to null instead of to a JSON object, and the settings object
        // gets the new change time under "t".
        SettingsServices.putEntityListToSettings("devices", devices, settings -> settings.put("t", lastChanged), device -> {
                if(!((DeviceEntity)device).isActive) return null;
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("id", ((DeviceEntity)device).idString);
                    jObj.put("m", ((DeviceEntity)device).getTitle());
                    return jObj;
                } catch (JSONException e) {
                    ErrorServices.save(e);
                    return null;
                }
        });
        deviceCount=-1;
    }

    /**
     * When the stored list is skipped (null), this reports no changes, so saveAll writes nothing.
     * Order matters, and only ids and active flags are compared, so a title change alone is not
     * detected.
     */
    private static boolean checkHasChanges(List newDevices) {
        List<DeviceEntity> oldDevices = getAll();
        if(oldDevices == null) return false;
        if(oldDevices.size() != newDevices.size()) return true;
        for(int i = 0; i < newDevices.size(); i++){
            DeviceEntity newDevice = (DeviceEntity) newDevices.get(i);
            if(!oldDevices.get(i).idString.equals(newDevice.idString) || oldDevices.get(i).isActive != newDevice.isActive)
                return true;
        }
        return false;
    }

    /**
     * Returns null when the list is skipped or empty; otherwise the titles are joined with ", ".
     */
    public static String getAllAsText() {
        List<DeviceEntity> devices = DeviceEntity.getAll();
        if(devices == null || devices.size() == 0)
            return null;
        String[] names = new String[devices.size()];
        for(int i = 0; i < devices.size(); i++){
            names[i] = devices.get(i).getTitle();
        }
        return TextUtils.join(", ", names);
    }
}
