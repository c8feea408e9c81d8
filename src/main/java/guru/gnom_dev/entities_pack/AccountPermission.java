/*
 * Holds one account permission as an id, one of the PERMISSION_ constants, plus an int value, and
 * moves it between JSON in settings and Android Parcels. getAll reads the list stored for an
 * account, and saveAll writes it back under the accountId_acc_perm key.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountPermission implements Parcelable {
    public static final int PERMISSION_ADMIN = 1;
    public static final int PERMISSION_MARKETOLOG = 2;
    public static final int PERMISSION_REPORTS = 10;
    public static final int PERMISSION_EDIT_EVENT = 11;
    public static final int PERMISSION_CREATE_EVENT_FOR_OTHER_EMP = 12;
    public static final int PERMISSION_CHANGE_OWN_SCHEDULE = 13;
    public static final int PERMISSION_READ_OWN_STATS = 14;
    public static final int PERMISSION_DEL_EVENTS = 15;
    public static final int PERMISSION_SEE_CONTACTS = 16;
    public static final int PERMISSION_VIEW_EVENT_FOR_OTHER_EMP = 17;
    public static final int PERMISSION_VIEW_FINANCES = 18;
    public static final int MAX_PERMISSION = 20;

    public int id;
    public int value;
    public AccountPermission(int id, int value){
        this.id = id;
        this.value = value;
    }

    /**
     * Key i is required and v defaults to 0; if i is missing, the error is saved and both fields
     * stay 0.
     */
    public AccountPermission(JSONObject json) {
        try {
            this.id = json.getInt("i");
            this.value = json.optInt("v", 0);
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }


    /**
     * Reads id then value, the same order in which writeToParcel writes them.
     */
    private AccountPermission(Parcel in) {
        this.id = in.readInt();
        this.value = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AccountPermission> CREATOR = new Creator<AccountPermission>() {
        @Override
        public AccountPermission createFromParcel(Parcel in) {
            return new AccountPermission(in);
        }

        @Override
        public AccountPermission[] newArray(int size) {
            return new AccountPermission[size];
        }
    };

    public static List<AccountPermission> getAll(int accountId) {
        List<AccountPermission> result = new ArrayList<>();
        // Account 0 reads the unprefixed acc_perm key, which saveAll never writes because it
        // returns early for account 0.
        SettingsServices.getEntityListFromSettings((accountId == 0 ? "" : accountId +"_") + "acc_perm",
                json -> result.add(new AccountPermission(json)));

        return result;
    }

    public static void saveAll(List<AccountPermission> list, int accountId) {
        if (accountId == 0) return;
        SettingsServices.putEntityListToSettings(accountId + "_acc_perm",list, j-> {
        }, entity -> {
            JSONObject result = new JSONObject();
            try {
                AccountPermission perm = (AccountPermission) entity;
                result.put("i", perm.id);
                // Only a value of 1 is written; any other value is left out and reads back as 0
                // through the optInt default.
                if (perm.value == 1) result.put("v", perm.value);
            } catch (JSONException e) {
                ErrorServices.save(e);
                // Returning null passes the failure for this entity back to
                // putEntityListToSettings.
                result = null;
            }
            return result;
        }
        );
    }
}
