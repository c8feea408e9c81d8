/*
 * Keeps the user's navigation drawer layout in settings under "menu_items" as a JSON list, one
 * entry per drawer item, with keys "i" for id, "p" for position and "h" for hidden. getAll reads
 * that list and falls back to a default layout built from the drawer's initial ids when nothing is
 * stored. saveAll sorts by position and writes the list back, and setNavItemHidden does a read,
 * change and write in one call. Items also pass through a Parcel as three ints in a fixed order.
 * processChangeHiddenState decides whether a requested show or hide is allowed, and turns on
 * feature settings that showing some items needs.
 */
package guru.gnom_dev.entities_pack;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationMenuItemSetting extends PlainListEntityBase implements Parcelable {
	/**
	 * Only serialized as "h":1 when true, so an entry with no "h" key reads back as visible.
	 */
	public boolean hidden;
	
	@Override
	public String getTitle() {
		// The title is not stored; it is looked up from the drawer fragment by id each time it is
		// asked for.
		return NavigationDrawerFragment.getItemTitle(DBTools.getContext(), id);
	}

	public NavigationMenuItemSetting() {
		super();
	}

	/**
	 * A new item starts visible at position 0.
	 */
	public NavigationMenuItemSetting(int key) {
		super();
		this.id = key;
		this.position = 0;
		this.hidden = false;
	}

	/**
	 * "i" and "p" are required and "h" is optional. A missing key stops parsing at that point, so
	 * fields read before it keep their values and the rest keep defaults. The exception is only
	 * recorded.
	 */
	public NavigationMenuItemSetting(JSONObject json) {
		super();
		try {
			this.id = json.getInt("i");
			this.position = json.getInt("p");
			this.hidden = (json.optInt("h", 0) == 1);
		} catch (JSONException e) {
			ErrorServices.save(e);
		}
	}

	/**
	 * Returns null only when a put fails, so callers that serialize may get null entries.
	 */
	public JSONObject getJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("i", this.id);
			json.put("p", this.position);
			if (hidden)
				json.put("h", 1);

			return json;
		} catch (JSONException e) {
			ErrorServices.save(e);
		}
		return null;
	}

	public static List<NavigationMenuItemSetting> getAll() {
		List<NavigationMenuItemSetting> list = new ArrayList<>();
		SettingsServices.getEntityListFromSettings("menu_items",
				json -> list.add(new NavigationMenuItemSetting(json)));
		// Defaults are returned but not saved here, so each call rebuilds them until saveAll
		// writes a list.
		return list.size() == 0 ? initialize() : list;
	}

	/**
	 * Positions follow the order of getInitialMenuIds starting at 0; for example, three ids get
	 * positions 0, 1 and 2.
	 */
	private static List<NavigationMenuItemSetting> initialize() {
		List<NavigationMenuItemSetting> list = new ArrayList<>();
		int position = 0;
		for (int id : NavigationDrawerFragment.getInitialMenuIds()) {
			NavigationMenuItemSetting item = new NavigationMenuItemSetting();
			item.id = id;
			item.position = position;
			item.hidden = isItemHidden(id);
			list.add(item);
			position++;
		}
		return list;
	}

	/**
	 * In the default layout, only the records section starts hidden.
	 */
	private static boolean isItemHidden(int id) {
		return id == NavigationDrawerFragment.SECTION_RECORDS;
	}

	public static void saveAll(List<PlainListEntityBase> menuItems) {
		// Sorts the caller's list in place, ascending by position; for example, left 2 and right 5
		// gives -1. The stored order therefore matches the positions.
		Collections.sort(menuItems, (left, right) -> left.position > right.position ? 1
				: (left.position == right.position ? 0 : -1));

		// Each element is cast to NavigationMenuItemSetting to build its JSON, so the list must
		// hold only this type or a ClassCastException is thrown.
		SettingsServices.putEntityListToSettings("menu_items", menuItems, json -> {

		}, pl -> ((NavigationMenuItemSetting) pl).getJSON());
	}

	public static PlainListEntityBase getById(int id) {
		// Reads the whole list from settings on every call and returns null when no item has the
		// id.
		for (PlainListEntityBase item : getAll()) {
			if (item.id == id)
				return item;
		}
		return null;
	}

	public int getImageResId() {
		return NavigationDrawerFragment.getItemIcon(this.id);
	}

	public static void setNavItemHidden(int navItemId, boolean isHidden) {
		List<NavigationMenuItemSetting> list = getAll();
		boolean isUpdated = false;
		for (NavigationMenuItemSetting item : list) {
			if (item.id == navItemId && item.hidden != isHidden) {
				item.hidden = isHidden;
				isUpdated = true;
			}
		}
		// Saves and stamps "ic" with the current time only when some item actually changed state,
		// so repeating the same call writes nothing.
		if (isUpdated) {
			// Copied into a List<PlainListEntityBase> because that is the type saveAll accepts.
			List<PlainListEntityBase> mList = new ArrayList<>();
			mList.addAll(list);
			NavigationMenuItemSetting.saveAll(mList);
			ExtendedPreferences.setLong("ic",
					System.currentTimeMillis());
		}
	}

	// manual parcelling
	private NavigationMenuItemSetting(Parcel in) {
		// Fields must be read in the exact order writeToParcel writes them: id, position, then
		// hidden.
		this.id = in.readInt();
		this.position = in.readInt();
		this.hidden = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeInt(this.id);
		dest.writeInt(this.position);
		// Hidden is written as 1 or 0 because the Parcel constructor tests for == 1.
		dest.writeInt(this.hidden ? 1 : 0);
	}

	public final static Creator<NavigationMenuItemSetting> CREATOR = new Creator<NavigationMenuItemSetting>() {
		public NavigationMenuItemSetting createFromParcel(Parcel in) {
			return new NavigationMenuItemSetting(in);
		}

		public NavigationMenuItemSetting[] newArray(int size) {
			return new NavigationMenuItemSetting[size];
		}
	};

	/**
	 * Returns false and does nothing when the state is unchanged or the item is help. It never
	 * assigns hidden itself and only reports that the change may go ahead. Hiding never touches
	 * settings.
	 */
	public boolean processChangeHiddenState(Activity form, boolean newHiddenState, View guiContainer) {
		if (newHiddenState == hidden)
			return false;
		if (this.id == NavigationDrawerFragment.SECTION_HELP) // this item can't be hidden
			return false;

		// showing one of these items switches its feature on
		String param = null;
		// This stays false when hiding or for any other id, so setBool is only reached with one of
		// the three non-null keys.
		boolean isParamFalse = false;
		if (!newHiddenState && this.id == NavigationDrawerFragment.SECTION_SERVICES) {
			param = "prefs_serv_type";
			isParamFalse = !SettingsServices.getBool("prefs_serv_type", false);
		} else if (!newHiddenState && this.id == NavigationDrawerFragment.SECTION_MATERIALS) {
			param = "prefs_use_materials";
			isParamFalse = !SettingsServices.getBool("prefs_use_materials", false);
		} else if (!newHiddenState && this.id == NavigationDrawerFragment.SECTION_GOODS) {
			param = "prefs_use_sells";
			isParamFalse = !SettingsServices.getBool("prefs_use_sells", false);
		}

		// The setting is switched on and the snack shown only when it was off, so showing an item
		// whose feature is already on stays silent.
		if (isParamFalse) {
			SettingsServices.setBool(param, true);
			GUIUtils.makeSnack(guiContainer, form.getString(R.string.apply_functionality_info), 0);
		}
		return true;
	}
}
