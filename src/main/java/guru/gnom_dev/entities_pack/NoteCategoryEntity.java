/*
 * Reads note categories from settings under "note_categories", with keys "t" title, "i" id, "c"
 * color, "p" position, "d" description and "a" default flag. getDefaultIds turns the default
 * categories into the ";id;id;" text that notes use to store their categories.
 */
package guru.gnom_dev.entities_pack;

import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteCategoryEntity extends PlainListEntityBase {
	public String description;
	public boolean isDefault;

	public static int MaxId = 9999;

	@Override
	public String getSubtitle() {
		return TextUtilsExt.join(new String[]{
				isDefault ? DBTools.getContext().getString(R.string.by_default) : "",
				!TextUtils.isEmpty(description) ? description : ""}, ", ");
	}

	/**
	 * For defaults 3 and 7 the result is ";3;7;", and it is "" when there are none. The delimiter
	 * on both sides is what NoteSynchEntity.hasCategory searches for.
	 */
	public static String getDefaultIds() {
		List<NoteCategoryEntity> categories = getAll();

		if (categories.size() == 0) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (NoteCategoryEntity category : categories) {
			if (category.isDefault) {
				builder.append(";" + category.id);
			}
		}
		if (builder.length() > 0) {
			builder.append(";");
		}

		return builder.toString();
	}

	public static List<NoteCategoryEntity> getAll() {
		List<NoteCategoryEntity> list = new ArrayList<>();
		SettingsServices.getEntityListFromSettings("note_categories",
				p -> list.add(new NoteCategoryEntity(p)));

		// Returns an empty list when nothing is stored; no defaults are created.
		return list;
	}

	public NoteCategoryEntity() {

	}

	public NoteCategoryEntity(int id, String text) {
		this.id = id;
		this.setTitle(text);
	}

	/**
	 * "t", "i" and "p" are required, and a missing one ends parsing there with the error only
	 * recorded. "c", "d" and "a" fall back to 0, "" and false.
	 */
	public NoteCategoryEntity(JSONObject json) {
		try {
			this.setTitle(json.getString("t"));
			this.id = json.getInt("i");
			this.setColor(json.optInt("c", 0));
			this.position = json.getInt("p");
			this.description = json.optString("d");
			this.isDefault = json.optInt("a", 0) == 1;
		} catch (JSONException e) {
			ErrorServices.save(e);
		}
	}
}
