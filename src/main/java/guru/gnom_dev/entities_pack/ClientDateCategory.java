/*
 * Keeps the user's list of client-date categories as JSON objects in app settings under the key
 * "clientWishCategory", and rebuilds them through the JSON constructor. getAll reads the list and
 * raises the shared static MaxId to the largest id it sees. getById and saveAll both go through
 * getAll, so every lookup re-reads and re-parses settings. saveAll serializes with short keys and
 * then reports whether any existing category was edited. Categories also travel between components
 * as Parcelables, and two equality checks compare either all fields or only the editable ones.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientDateCategory extends PlainListParcelableEntity {
	public ClientDateCategory() {
	}

	public boolean isNotify = true;
	public boolean isSendSms = false;
	public int shiftNotifyDays = 0;
	public int shiftSmsDays = 0;
	public String msgTemplate;
    public long date = 0;
	public long until = 0;
	public int timeH = 10;
	public int timeM = 0;
	public int discount = 0;
	public int discountDateBefore = 0;
	public int discountDateAfter = 0;

	/**
	 * Required keys i, t, p and m come first; if one is missing, the JSONException is logged and
	 * every field after it keeps its declared default. For optional keys, a missing n gives false
	 * even though the field default is true, and a missing q gives 1 rather than 0.
	 */
	public ClientDateCategory(JSONObject jsonObject) {
		try {
			id = jsonObject.getInt("i");
			setTitle(jsonObject.getString("t"));
			setColor(jsonObject.optInt("c", 0));
			position = jsonObject.getInt("p");
			msgTemplate = jsonObject.getString("m");
			isNotify = jsonObject.optInt("n", 0) == 1;
			isSendSms = jsonObject.optInt("s", 0) == 1;
			shiftNotifyDays = jsonObject.optInt("h", 0);
			shiftSmsDays = jsonObject.optInt("q", 1);
			date = jsonObject.optLong("d", 0);
			until = jsonObject.optLong("u", 0);
			timeH = jsonObject.optInt("th", 10);
			timeM = jsonObject.optInt("tm", 0);
			discount = jsonObject.optInt("di", 0);
			discountDateBefore = jsonObject.optInt("db", 0);
			discountDateAfter = jsonObject.optInt("da", 0);
		} catch (JSONException e) {
			ErrorServices.save(e);
		}
	}

	//region Parcel
	protected ClientDateCategory(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them; reordering one side alone
		// shifts every later value.
		id = in.readInt();
		setTitle(in.readString());
		setColor(in.readInt());
		position = in.readInt();
		msgTemplate = in.readString();
		isNotify = in.readByte() != 0;
		isSendSms = in.readByte() != 0;
		shiftNotifyDays = in.readInt();
		shiftSmsDays = in.readInt();
		date = in.readLong();
		until = in.readLong();
		timeH = in.readInt();
		timeM = in.readInt();
		discount = in.readInt();
		discountDateBefore = in.readInt();
		discountDateAfter = in.readInt();
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(getTitle());
		dest.writeInt(getColor());
		dest.writeInt(position);
		// A null or empty template is written as "", so the reading side gets a non-null string.
		dest.writeString(TextUtils.isEmpty(msgTemplate) ? "" : msgTemplate);
		dest.writeInt(isNotify ? 1 : 0);
		dest.writeInt(isSendSms ? 1 : 0);
		dest.writeInt(shiftNotifyDays);
		dest.writeInt(shiftSmsDays);
		dest.writeLong(date);
		dest.writeLong(until);
		dest.writeInt(timeH);
		dest.writeInt(timeM);
		dest.writeInt(discount);
		dest.writeInt(discountDateBefore);
		dest.writeInt(discountDateAfter);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ClientDateCategory> CREATOR = new Parcelable.Creator<ClientDateCategory>() {
		@Override
		public ClientDateCategory createFromParcel(Parcel in) {
			return new ClientDateCategory(in);
		}

		@Override
		public ClientDateCategory[] newArray(int size) {
			return new ClientDateCategory[size];
		}
	};
	//endregion



	public static List<ClientDateCategory> getAll(){
		final List<ClientDateCategory> entities = new ArrayList<>();
		// The lambda appends one parsed category per stored JSON object. The text of the
		// default_wishes string resource is passed along with the key.
		SettingsServices.getEntityListFromSettings("clientWishCategory",
				jsonObject -> entities.add(new ClientDateCategory(jsonObject)), DBTools.getContext().getString(R.string.default_wishes));

		// MaxId is only ever raised here, never lowered, so with an empty list it keeps its
		// previous value (initially -1).
		for(ClientDateCategory item : entities)
			if (item.id > MaxId)
				MaxId = item.id;

		return entities;
	}

	public static ClientDateCategory getById(int id){
		// Linear scan over a freshly loaded list; returns null when no category has the id.
		List<ClientDateCategory> clientDateCategories = getAll();
		for(int i = 0; i < clientDateCategories.size(); i++) {
			if (clientDateCategories.get(i).id == id) {
				return clientDateCategories.get(i);
			}
		}

		return null;
	}

	public static boolean saveAll(List<PlainListEntityBase> entities){
		// The old list is captured before the overwrite because the change check below needs the
		// previous values.
		List<ClientDateCategory> oldEntities = getAll();
		SettingsServices.putEntityListToSettings("clientWishCategory", entities,
				map -> map.put("maxId", MaxId),
				baseEntity -> {
					// The cast requires every entity passed to saveAll to be a ClientDateCategory;
					// any other type throws ClassCastException.
					ClientDateCategory category = (ClientDateCategory)baseEntity;
					JSONObject json = new JSONObject();
					try {
						json.put("t", category.getTitle());
						json.put("i", category.id);
						json.put("p", category.position);
						json.put("m", TextUtils.isEmpty(category.msgTemplate) ? "" : category.msgTemplate);
						json.put("n", category.isNotify ? 1 : 0);
						json.put("s", category.isSendSms ? 1 : 0);
						json.put("h", category.shiftNotifyDays);
						json.put("q", category.shiftSmsDays);
						json.put("d", category.date);
						json.put("u", category.until);
						json.put("th", category.timeH);
						json.put("tm", category.timeM);
						json.put("di", category.discount);
						json.put("db", category.discountDateBefore);
						json.put("da", category.discountDateAfter);


						// Color is written only when non-zero, and the reader defaults a missing c
						// to 0, so a round trip keeps the value.
						if (category.getColor() != 0)
							json.put("c", category.getColor());
						return json;
					} catch (JSONException e) {
						ErrorServices.save(e);
						return null;
					}
				});

		//no need to send sync if old and new collections have just same items
		boolean needSynch = false;
		for (ClientDateCategory odlCategory: oldEntities) {
			// getById now reads the list just saved, so each old item is paired with its new
			// version by id. Deleted ids (null) and unchanged items are skipped, and items added
			// under new ids are never visited. Example: old ids {1,2}, new list {1 with edited
			// title, 3}: id 2 is skipped, id 1 differs, so the result is true.
			ClientDateCategory newItem = ClientDateCategory.getById(odlCategory.id);
			if (newItem == null || newItem.equalsForApplyChanges(odlCategory)) continue;
			needSynch = true;
			break;
		}
		return needSynch;
	}


	/**
	 * Shared across all callers; holds the highest id any getAll call has loaded.
	 */
	public static int MaxId = -1;

	@Override
	public <T extends IEntity> boolean equalsFull(T obj){
		// Adds id and position to the field comparison, so a pure reorder is unequal here but
		// equal under equalsForApplyChanges.
		return obj instanceof ClientDateCategory
				&& id == ((ClientDateCategory)obj).id
				&& position == ((ClientDateCategory)obj).position
				&& equalsForApplyChanges((ClientDateCategory)obj);
	}

	public boolean equalsForApplyChanges(ClientDateCategory obj) {
		// TextUtils.equals treats two nulls as equal, so a null template matches a null template
		// but not "".
		return isNotify == obj.isNotify
				&& TextUtils.equals(getTitle(), obj.getTitle())
				&& getColor() == obj.getColor()
				&& TextUtils.equals(msgTemplate, obj.msgTemplate)
				&& isSendSms == obj.isSendSms
				&& shiftNotifyDays == obj.shiftNotifyDays
				&& shiftSmsDays == obj.shiftSmsDays
				&& date == obj.date
				&& until == obj.until
				&& timeH == obj.timeH
				&& timeM == obj.timeM
				&& discount == obj.discount
				&& discountDateBefore == obj.discountDateBefore
				&& discountDateAfter == obj.discountDateAfter
				;
	}

}
