/*
 * Wraps one string per entity and keeps a list of them as a JSON string array in a named setting,
 * falling back to the default_date_bages resource when the setting is empty or unreadable.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TextEntity extends PlainListEntityBase {

    public TextEntity(String str){
        setTitle(str);
    }

    public static List<TextEntity> getAll(Context context, String propertyName) {
        String textListStr = SettingsServices.get(propertyName,null);
        // A null or empty setting uses the default without saving it.
        if (TextUtils.isEmpty(textListStr))
            textListStr = context.getString(R.string.default_date_bages);

        List<TextEntity> textList=new ArrayList<>();
        try {
            JSONArray ja = new JSONArray(textListStr);
            for (int i = 0; i < ja.length(); i++) {
                textList.add(new TextEntity(ja.getString(i)));
            }
        } catch (Exception e) {
            // On a parse failure the default is saved and read again; the recursion ends only if
            // the default resource itself parses.
            SettingsServices.set(propertyName,context.getString(R.string.default_date_bages));
            return getAll(context,propertyName);
        }

        return textList;
    }

    public static void saveAll(List list, String propertyName) {
        JSONArray ja = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            ja.put(list.get(i).toString());
        }
        // An empty list stores "" rather than "[]", which getAll treats as unset and replaces with
        // the default.
        String text = ja.length() == 0 ? "" : ja.toString();
        SettingsServices.set(propertyName,text);
    }

}
