/*
 * Price categories are stored as a JSON list in settings under "sell_price_cats". Static state
 * caches the default category, its id and the highest id seen. getAll rebuilds the list and
 * recomputes the default, saveAll writes the list back and clears the cached default, and
 * getDefaultId and getDefault reload through getAll when their cache is empty. The static state is
 * shared by all callers; getAll and saveAll are synchronized on the class, but setDefault and the
 * getters are not.
 */
package guru.gnom_dev.entities_pack;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceCategory extends PlainListEntityBase {
	/**
	 * getAll only raises it, to the largest id read, and saveAll stores it with the list as
	 * "maxId".
	 */
	public static int MaxId;

	private static PriceCategory defaultPriceCategory;
	public String description;
	public int isDefault;

	public PriceCategory() { }
	/**
	 * A missing "t", "i" or "p" throws at that key and is only logged, leaving later fields at
	 * their defaults; e.g. without "t" the id stays -1.
	 */
	public PriceCategory(JSONObject json) {
		try {
			setTitle(json.getString("t"));
			id = json.getInt("i");
			setColor(json.optInt("c", 0));
			position = json.getInt("p");
			isDefault = json.optInt("f", 0);
			description = json.optString("d", "");
		} catch (JSONException e) {
			ErrorServices.save(e);
		}
	}
	private static Integer defaultId;

	synchronized public static List<PriceCategory> getAll() {
		// Cleared first so that the loop below picks the first entry flagged "f" = 1.
		defaultId = null;
		List<PriceCategory> list = new ArrayList<>();

		SettingsServices.getEntityListFromSettings("sell_price_cats", json -> {
			try {
				list.add(new PriceCategory(json));
			} catch (Exception e) {
				// skip entries that cannot be read
			}
		}, DBTools.getContext().getString(R.string.price_cat_default));

		for(PriceCategory pc : list) {
			if (defaultId == null && pc.isDefault == 1) {
				defaultPriceCategory = pc;
				defaultId = pc.id;
			}
			if (pc.id > MaxId) MaxId = pc.id;
		}

		// With no flagged entry, the first one in the list becomes the default; e.g. ids 5 then 2,
		// neither flagged, give default 5.
		if (defaultId == null && list.size() > 0) {
			defaultPriceCategory = list.get(0);
			defaultId = defaultPriceCategory.id;
		}

		return list;
	}

	synchronized public static void saveAll(List cats) {
		final int defaultColor = SettingsServices.getInt("defcolor_event", ContextCompat.getColor(DBTools.getContext(), R.color.ev_color5));

		SettingsServices.putEntityListToSettings("sell_price_cats", cats,
				prep -> prep.put("maxId", MaxId),
				entity -> {
					PriceCategory cat = (PriceCategory)entity;
					JSONObject o = new JSONObject();
					try {
						o.put("t", cat.getTitle());
						o.put("i", cat.id);
						o.put("p", cat.position);
						// "f" is recomputed from getDefaultId rather than taken from isDefault, so
						// an earlier setDefault call decides which entry is flagged.
						o.put("f", getDefaultId() == cat.id ? 1 : 0);
						o.put("d", cat.description);
						// Color is left out when it is 0 or equals the "defcolor_event" setting,
						// so such entries read back with color 0.
						if (cat.getColor() != 0 && cat.getColor() != defaultColor)
							o.put("c", cat.getColor());
					} catch (JSONException e) {
						ErrorServices.save(e);
						return null;
					}

					return o;
				});

		// Clearing forces the next default lookup to reload the saved list through getAll.
		resetDefaults();
	}

	private static void resetDefaults() {
		defaultPriceCategory = null;
		defaultId = null;
	}

	public static void setDefault(int i) {
		defaultId = i;
	}

	public static int getDefaultId() {
		if (defaultId == null)
			getAll();
		return defaultId;
	}

	public static PriceCategory getCategoryById(int id, boolean defaultIfNotFound) {
		// Returns null whenever the "prefs_price_cat" setting is off, even when defaultIfNotFound
		// is true.
		if (SettingsServices.getBool("prefs_price_cat", false)) {
			List<PriceCategory> list = getAll();
			for (PriceCategory item : list)
				if (item.id == id)
					return item;

			if (defaultIfNotFound) {
				return getDefault();
			}
		}

		return null;
	}

	public static PriceCategory getDefault() {
		if (defaultPriceCategory == null) {
			getAll();
		}

		return defaultPriceCategory;
	}

	public String getSubtitle() {
		// Reads defaultId directly, so no entry is labeled as default before any load has set it.
		if (defaultId != null && id == defaultId)
			return DBTools.getContext().getString(R.string.by_default);
		return super.getSubtitle();
	}

	public static void correctZeroBasedPriceArray_DeleteAfter1018Obsolete() {
		List<PriceCategory> list = getAll();

		PriceCategory priceCat = null;
		for(PriceCategory pc : list) {
			if (pc.id == 0) {
				priceCat = pc;
				break;
			}
		}
		if (priceCat != null) {
			// Checked before the id changes, while the category still has id 0.
			boolean wasDefault = getDefaultId() == 0;
			// Moves the id-0 category to a fresh id one above the largest seen, and keeps it as
			// default if it was.
			priceCat.id = ++MaxId;
			if (wasDefault) setDefault(priceCat.id);
			saveAll(list);
		}

		// Runs even when no id-0 category was found, passing the current MaxId.
		ServiceServices.correctZeroPrice(MaxId);
		MaterialServices.correctZeroPrice(MaxId);
	}
}
