/*
 * Works out this device's identity and its role among the account's devices: main device, SMS
 * sender, online-booking processor. Each role is held as a device id in a shared setting. The id,
 * the main-device flag, the SMS flag and the device count are cached in static fields. reset
 * clears these caches, and every write to the device registry or main-device setting calls it so
 * the values are worked out again. The registry is a JSON setting of id/model entries.
 * getDeviceIndex reads it, moves it to the new format if needed, adds this device to it, and also
 * refreshes a minimum-version record.
 */
package guru.gnom_dev.bl;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceServices
{
    /**
     * Lock object for the cached fields below. reset, getDeviceId and getDeviceCount take it, and
     * Java monitors are reentrant, so nested calls through these methods do not block.
     */
    private static final Boolean deviceIdLocker = false;
    private static String _deviceId = null;
    private static Boolean _isMainDevice;
    private static Boolean _canSendMessagesFromThisDevice;
    /**
     * -1 means the registry has not been read since the last reset.
     */
    private static int devicesCount = -1;

    public static void reset()
    {
        synchronized (deviceIdLocker)
        {
            _deviceId = null;
            _canSendMessagesFromThisDevice = null;
            _isMainDevice = null;
            devicesCount = -1;
        }
    }

    /**
     * Replaces each slash in the id with a fixed marker sequence so the id holds no slashes.
     */
    public static String getDeviceIdNoSlash()
    {
        return getDeviceId().replaceAll("/", "@Щ@");
    }

    /**
     * reset does not lose the id: it is read back from the "virtual_device_id" preference. A new
     * id is made only when that preference is absent.
     */
    public static String getDeviceId()
    {
        synchronized (deviceIdLocker)
        {
            if (_deviceId == null)
            {
                _deviceId = ExtendedPreferences.get("virtual_device_id", null);
                if (_deviceId == null)
                {
                    String newId;
                    try
                    {
                        Context context = DBTools.getContext();
                        // Reads the platform's android_id through reflection. Any failure,
                        // including a null result, falls back to a random UUID.
                        newId = Settings.Secure.class.getMethod("getString", new Class[]{ContentResolver.class, String.class})
                                .invoke(null, new Object[]{context.getContentResolver(), "android_id"}).toString();
                    }
                    catch (Exception ee)
                    {
                        newId = MathUtils.getNewUUID();
                    }
                    // The model suffix means the same hardware id gives different ids on different
                    // models.
                    newId += ":" + getDeviceModelOld();
                    ExtendedPreferences.set("virtual_device_id", _deviceId = newId);
                    TrackUtils.onActionSpecial("Device", "SetId", "v", _deviceId);
                }
            }
        }

        return _deviceId;
    }

    /**
     * True only when this device's id equals the stored "autosms_device" setting. The answer is
     * cached until reset.
     */
    public static boolean canSendMessagesFromThisDevice()
    {
        if (_canSendMessagesFromThisDevice == null)
        {
            String deviceIdSaved = SettingsServices.get("autosms_device", null);
            String deviceId = getDeviceId();
            if (deviceId == null)
                _canSendMessagesFromThisDevice = false;
            else
                _canSendMessagesFromThisDevice = deviceId.equals(deviceIdSaved);
        }

        return _canSendMessagesFromThisDevice;
    }

    public static boolean canSendMessagesFromDevice(String deviceId)
    {
        String deviceIdSaved = SettingsServices.get("autosms_device", null);

        if (deviceId == null)
            return false;

        return deviceId.equals(deviceIdSaved);
    }

    /**
     * When no main device is stored, this device claims the role if fewer than two devices are
     * registered or it is the SMS device. Otherwise it is main only if its id equals the stored
     * one.
     */
    public static boolean isMainDevice()
    {
        if (_isMainDevice == null)
        {
            String deviceIdSaved = SettingsServices.get("deviceX", null);
            if (deviceIdSaved == null)
            {
                if (getDeviceCount() < 2 || canSendMessagesFromThisDevice())
                {
                    setThisAsMainDevice();
                    // Set after setThisAsMainDevice, because that call runs reset and clears the
                    // cache.
                    _isMainDevice = true;
                    return _isMainDevice;
                }
            }

            String deviceId = getDeviceId();
            if (deviceId == null)
                _isMainDevice = false;
            else
                _isMainDevice = deviceId.equals(deviceIdSaved);
        }
        return _isMainDevice;
    }

    public static boolean isMainDevice(String deviceId)
    {
        String deviceIdSaved = SettingsServices.get("deviceX", null);
        if (deviceIdSaved == null)
            return false;

        if (deviceId == null)
            return false;

        return deviceId.equals(deviceIdSaved);
    }

    public static void setThisAsMainDevice()
    {
        SettingsServices.set("deviceX", getDeviceId());
        reset();
    }

    /**
     * Uses "onln_book_device", falling back to "autosms_device". If neither is set, or the value
     * is "0", this device claims the role by saving its own id. A null own id is treated as
     * allowed.
     */
    public static boolean canProcessOnlineBooking()
    {
        String deviceIdSaved = SettingsServices.get("onln_book_device", SettingsServices.get("autosms_device", null));

        String deviceId = getDeviceId();
        if (deviceId == null)
            return true;

        if (deviceIdSaved == null || "0".equals(deviceIdSaved))
        {
            deviceIdSaved = deviceId;
            SettingsServices.set("onln_book_device", deviceIdSaved);
            return true;
        }

        return deviceId.equals(deviceIdSaved);
    }

    /**
     * Unlike the no-argument version, this neither claims the role nor allows anything when the
     * setting is unset or "0".
     */
    public static boolean canProcessOnlineBooking(String deviceId)
    {
        String deviceIdSaved = SettingsServices.get("onln_book_device", SettingsServices.get("autosms_device", null));

        if (deviceIdSaved == null || "0".equals(deviceIdSaved))
            return false;

        return deviceId.equals(deviceIdSaved);
    }

    /**
     * Puts the manufacturer before the model unless the model already starts with it. Example:
     * maker "M" and model "X1" give "M X1".
     */
    public static String getDeviceModelOld()
    {
        String model;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) //31
            model = Build.MODEL;
        else
            model = Build.MODEL;

        if (!model.startsWith(Build.MANUFACTURER))
            return Build.MANUFACTURER + " " + model;

        return model;
    }

    /**
     * Counts as locked when the keyguard is showing or the screen is not interactive.
     */
    public static boolean isDeviceLocked(Context context)
    {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null && keyguardManager.isKeyguardLocked())
            return true;
        return !isScreenActive(context);
    }

    public static boolean isScreenActive(Context context)
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    public static boolean isHuawei()
    {
        final String manufacturer = Build.MANUFACTURER;
        // Compares the manufacturer with two brand names, ignoring case.
        return "Honor".equalsIgnoreCase(manufacturer) || "Huawei".equalsIgnoreCase(manufacturer);
    }

    /**
     * Debug mode always passes and does not touch the registry, so devicesCount stays -1 there.
     */
    public static boolean checkDevice(boolean create)
    {
        if (AccountUtils.isDebugMode())
            return true;

        return getDeviceIndex(create) != -1;
    }

    /**
     * Returns this device's position in the "devices" registry, -1 when it is absent and create is
     * false, or 0 when the JSON cannot be handled. When create is true a missing device is added.
     */
    private static int getDeviceIndex(boolean create)
    {
        try
        {
            JSONObject obj;
            JSONArray array;
            boolean update = false;
            String str = SettingsServices.get("devices", null);
            try
            {
                if (TextUtils.isEmpty(str))
                    obj = new JSONObject();
                else
                    obj = new JSONObject(str);

                // An empty setting also lands in the catch: the new empty object has no "list", so
                // update is set and the new format is written.
                array = obj.getJSONArray("list");
            }
            catch (JSONException ex) //this OLD Format
            {
                try
                {
                    if (TextUtils.isEmpty(str))
                        array = new JSONArray();
                    else
                        array = new JSONArray(str);
                }
                catch (JSONException ex2)
                {
                    array = new JSONArray();
                }

                obj = new JSONObject();
                obj.put("list", array);
                update = true;
            }

            String deviceId = getDeviceId();
            String deviceModel = getDeviceModelOld();
            int index = -1;
            // Set before any change, so the count is known even if a later step throws.
            devicesCount = array.length();
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject deviceIndex = array.getJSONObject(i);
                String id = deviceIndex.getString("id");
                String model = deviceIndex.getString("m");
                if (deviceId.equals(id))
                {
                    index = i;
                    break;
                }

                // An entry with this model but another id is treated as this device: with create
                // it is removed and registered again below under the current id; without create
                // its index is returned.
                if (deviceModel.equals(model)) // same model registered under another id
                {
                    if (create)
                        array.remove(i);
                    else
                        index = i;
                    break;
                }
            }

            if (index == -1 && create)
            {
                JSONObject deviceIndex = new JSONObject();
                deviceIndex.put("id", deviceId);
                deviceIndex.put("m", deviceModel);
                // Flags the new entry with "a" when this device is the stored SMS device.
                if (deviceId.equals(SettingsServices.get("autosms_device", null)))
                    deviceIndex.put("a", 1);
                array.put(deviceIndex);
                index = array.length() - 1;
                updateDevices(obj);
            } else if (update)
                updateDevices(obj);

            // Set again after updateDevices, because its reset puts devicesCount back to -1.
            devicesCount = array.length();
            return index;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path, including the JSON-error return.
            checkMinUsedVersion();
        }

        return 0;
    }


    /**
     * Removes only the first entry with a matching id and writes the registry back. A parse error
     * or a missing "list" leaves the registry as it was.
     */
    public static void removeDevice(String deviceId)
    {
        String str = SettingsServices.get("devices", null);
        try
        {
            JSONObject obj;
            if (TextUtils.isEmpty(str))
                obj = new JSONObject();
            else
                obj = new JSONObject(str);

            JSONArray array = obj.getJSONArray("list");
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject deviceIndex = array.getJSONObject(i);
                String id = deviceIndex.getString("id");
                if (TextUtils.equals(deviceId, id))
                {
                    array.remove(i);
                    updateDevices(obj);
                    return;
                }
            }
        }
        catch (JSONException ex)
        {
            return;
        }
    }

    /**
     * Caches are cleared after each registry write so counts and roles are worked out again from
     * the new data.
     */
    private static void updateDevices(JSONObject obj)
    {
        SettingsServices.set("devices", obj.toString());
        DeviceServices.reset();
    }

    /**
     * Keeps a "_vMin" record of version, time and device. It is overwritten when the running
     * version is lower than the stored one or the stored time is over three days old.
     */
    private static void checkMinUsedVersion()
    {
        String str = SettingsServices.get("_vMin", "");
        int vSaved;
        long tSaved;
        try
        {
            JSONObject obj;
            if (TextUtils.isEmpty(str))
                obj = new JSONObject();
            else
                obj = new JSONObject(str);

            vSaved = obj.optInt("v", 0);
            tSaved = obj.optLong("t", 0);
            int vCurrent = GUIUtils.getApplicationVersionCode();
            long tCurrent = System.currentTimeMillis();
            // 3 × 24 × 60 × 60000 = 259,200,000 ms, which fits in an int.
            long tIntervalMillis = 3 * 24 * 60 * 60000;
            if (vCurrent < vSaved || tCurrent - tIntervalMillis > tSaved)
            {
                obj.put("v", vCurrent);
                obj.put("t", tCurrent);
                obj.put("d", getDeviceId());
                SettingsServices.set("_vMin", obj.toString());
            }

        }
        catch (Exception e)
        {
            TrackUtils.onAction("DeviceServices", "ChecMinVerError", e);
        }
    }

    /**
     * Fills the count from the registry on first use, registering this device unless in debug
     * mode. The lock is held throughout, and the nested calls that take it again are reentrant.
     */
    public static int getDeviceCount()
    {
        synchronized (deviceIdLocker)
        {
            if (devicesCount == -1)
                checkDevice(!AccountUtils.isDebugMode());

            return devicesCount;
        }
    }
}
