/*
 * Manages the client categories kept in settings under "clientCats" as a JSON list, each with a
 * title, color, position, description and an attached bonus schema string. getAll rebuilds the
 * list from settings on every call, so changes only last when the whole list is saved through
 * ClientServices. The black list is a category with the fixed id BlackListId that useBlackList
 * adds or removes.
 */
package guru.gnom_dev.entities_pack;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientCategory extends PlainListEntityBase {
    public String description;
    public String bonusSchema;
    public boolean isDefault;

    public static int BlackListId = -9;
    public static int MaxId = -1;

    public ClientCategory() {
    }

    public ClientCategory(int id, String title) {
        this.id = id;
        setTitle(title);
    }

    /**
     * The keys "t", "i" and "p" are required; if one is missing the error is logged and the object
     * keeps whatever was set before it, while optString gives "" for a missing description or
     * schema.
     */
    public ClientCategory(JSONObject json){
        try {
            setTitle(json.getString("t"));
            id = json.getInt("i");
            setColor(json.optInt("c", 0));
            position = json.getInt("p");
            description = json.optString("d");
            bonusSchema = json.optString("b");
            isDefault = json.optInt("a", 0) == 1;
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Never returns null: an unknown id yields a new placeholder with id Integer.MIN_VALUE and the
     * error text as title.
     */
    public static ClientCategory getById(int id){
        for (ClientCategory entity : getAll()) {
            if (entity.id == id) {
                return entity;
            }
        }
        return new ClientCategory(Integer.MIN_VALUE, DBTools.getContext().getString(R.string.error));
    }

    @Override
    public String getSubtitle() {
        // Prefixes the localized "by default" text and a comma for the default category, then the
        // description.
        return (isDefault ? DBTools.getContext().getString(R.string.by_default) + ", ": "")
                +  description;
    }

    public static List<ClientCategory> getAll(){
        final List<ClientCategory> categories = new ArrayList<>();
        SettingsServices.getEntityListFromSettings("clientCats", js -> categories.add(new ClientCategory(js)));
        return categories;
    }

    public static boolean hasBlackListCategory(){
        List<ClientCategory> cats = getAll();
        for (int i = cats.size() - 1; i >= 0; i--){
            if (cats.get(i).id == BlackListId){
                return true;
            }
        }
        return false;
    }

    /**
     * Turning it on adds a black list category at position 0 only if none exists; turning it off
     * removes it and saves the reduced list. Every path that changes the list saves it, because
     * getAll holds no shared copy.
     */
    public static void useBlackList(boolean use){
        List<ClientCategory> cats = getAll();
        boolean wasUsed = false;
        for (int i = cats.size() - 1; i >= 0; i--){
            if (cats.get(i).id == BlackListId){
                wasUsed = true;
                if (!use) {
                    cats.remove(cats.get(i));
                    ClientServices.saveAllClientCategories(cats, false);
                }
            }
        }
        if (use && !wasUsed){
            ClientCategory cat = new ClientCategory();
            cat.id = BlackListId;
            cat.position = 0;
            cat.setTitle(DBTools.getContext().getString(R.string.black_list));
            cat.description = DBTools.getContext().getString(R.string.black_list_descr);
            cat.setColor(ContextCompat.getColor(DBTools.getContext(), R.color.black_list));

            cats.add(cat);
            ClientServices.saveAllClientCategories(cats, false);
        }
    }

    public String getBonusSchema() {
        return bonusSchema;
    }

    public boolean isBlackList(){
        return id == BlackListId;
    }
}
