/*
 * Represents a synchronized note: title, body, category ids, employee ids, links to other records,
 * and an extras map holding attachments and location. It is serialized to JSON with short keys for
 * sync and to a Parcel for passing between components. Categories are kept as delimited ";id;id;"
 * text with a lazily parsed list cache, which every category mutator clears. Attachments and
 * location live as JSON strings in the extras hash under "attc" and "geo". Only updateAttachments
 * writes extras to the note table, through NoteDA, after rebuilding them. Filters and link helpers
 * work by substring tests on the delimited strings.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.common.primitives.Ints;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.NoteServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.NoteDA;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteSynchEntity extends BaseSynchEntityWithExtras implements Parcelable, IEntityWithAttachments, IEntityWithGeoData {
	public long rowid;
	public String id;
	public String title;
	public String body;
	/**
	 * Stored as ";3;7;", with a delimiter before and after each id so substring tests match whole
	 * ids.
	 */
	public String categories;
	public String employeeIds;
	/**
	 * Entries are a two-character type prefix followed by an id, joined by ";".
	 */
	public String linkedData;
	public int status;
	public int creatorId;
	public int editorId;
	public long edited;
	public long created;
	public boolean _isNew;

	public NoteSynchEntity() {
	}

	/**
	 * Cache of the parsed categories, rebuilt by getCategories after any setter sets it to null.
	 */
	private List<NoteCategoryEntity> categoryList;

	@Override
	public String[] getSynchProps() {
		return synchProps;
	}

	static String[] synchProps = new String[]{"t", "b", "c", "j", "u", "s", "m", "e", "a", "d", "l", "x"};

	// manual parcelling
	protected NoteSynchEntity(Parcel in) {
		// The read order must mirror writeToParcel exactly. rowVersion and initialJson travel too,
		// but rowid and the category cache do not.
		this.id = in.readString();
		this.title = in.readString();
		this.body = in.readString();
		this.categories = in.readString();
		this.employeeIds = in.readString();
		this.status = in.readInt();
		this.created = in.readLong();
		this.edited = in.readLong();
		this.creatorId = in.readInt();
		this.editorId = in.readInt();
		this.linkedData = in.readString();
		this.setExtras(in.readString());
		this.rowVersion = in.readLong();
		this.initialJson = in.readString();
		this._isNew = in.readInt() == 1;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NoteSynchEntity) {
			NoteSynchEntity entity = (NoteSynchEntity) obj;
			// Both sides rebuild extras first, so getExtras reflects edits made through
			// getExtrasHash; updateAttachments relies on the same step. rowid, rowVersion and
			// _isNew are not compared.
			entity.buildExtras();
			this.buildExtras();

			return TextUtils.equals(entity.id, this.id) &&
					TextUtils.equals(entity.title, this.title) &&
					TextUtils.equals(entity.body, this.body) &&
					TextUtils.equals(entity.categories, this.categories) &&
					TextUtils.equals(entity.employeeIds, this.employeeIds) &&
					TextUtils.equals(entity.linkedData, this.linkedData) &&
					entity.status == this.status &&
					entity.created == this.created &&
					entity.edited == this.edited &&
					entity.creatorId == this.creatorId &&
					entity.editorId == this.editorId &&
					TextUtilsExt.equalsIgnoreNullForJSON(entity.getExtras(), this.getExtras());
		}
		// Objects that are not notes fall back to the base equality.
		return super.equals(obj);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(this.id);
		dest.writeString(this.title);
		dest.writeString(this.body);
		dest.writeString(this.categories);
		dest.writeString(this.employeeIds);
		dest.writeInt(this.status);
		dest.writeLong(this.created);
		dest.writeLong(this.edited);
		dest.writeInt(this.creatorId);
		dest.writeInt(this.editorId);
		dest.writeString(this.linkedData);
		dest.writeString(this.getExtras());
		dest.writeLong(this.rowVersion);
		dest.writeString(this.initialJson);
		dest.writeInt(this._isNew ? 1 : 0);
	}

	public final static Creator<NoteSynchEntity> CREATOR = new Creator<NoteSynchEntity>() {
		public NoteSynchEntity createFromParcel(Parcel in) {
			return new NoteSynchEntity(in);
		}

		@Override
		public NoteSynchEntity[] newArray(int size) {
			return new NoteSynchEntity[size];
		}
	};

	public int getStatus() {
		return this.status;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = super.toJSON();
		addOptToJSON(json, "id", id);
		// Title and body are put directly; the other fields go through addOptToJSON.
		json.put("t", title);
		json.put("b", body);
		addOptToJSON(json, "c", categories);
		addOptToJSON(json, "j", employeeIds);
		addOptToJSON(json, "s", status);
		addOptToJSON(json, "m", created);
		addOptToJSON(json, "e", edited);
		addOptToJSON(json, "a", creatorId);
		addOptToJSON(json, "d", editorId);
		addOptToJSON(json, "l", linkedData);
		addOptToJSON(json, "x", this.getExtras(), true);
		return json;
	}

	@Override
	public void loadFromJSON(JSONObject json) throws JSONException {
		super.loadFromJSON(json);
		// Missing keys give defaults: a null id, "" for text and 0 for numbers.
		this.id = json.optString("id", null);
		this.title = json.optString("t", "");
		this.body = json.optString("b", "");
		this.categories = optString(json, "c", "");
		this.employeeIds = optString(json, "j", "");
		this.status = json.optInt("s", 0);
		this.created = json.optLong("m", 0);
		this.edited = json.optLong("e", 0);
		this.creatorId = json.optInt("a", 0);
		this.editorId = json.optInt("d", 0);
		this.linkedData = json.optString("l", "");
		this.setExtras(optString(json, "x", ""));
	}

	@Override
	public String toString() {
		// An untitled note shows created and creatorId instead; for example, created 123 and
		// creator 5 give "123:5".
		return TextUtils.isEmpty(this.title) ? this.created + ":" + this.creatorId : this.title;
	}

	@Override
	public String getId() {
		return this.id;
	}

	public List<NoteCategoryEntity> getCategories() {
		if (this.categoryList == null) {
			this.categoryList = parseCategories();
		}
		return this.categoryList;
	}

	public void setCategories(String categories) {
		this.categories = categories;
		this.categoryList = null;
	}

	/**
	 * Ids 3 and 7 give ";3;7;", and an empty list gives "".
	 */
	public void setCategories(List<NoteCategoryEntity> list) {
		StringBuilder builder = new StringBuilder();

		for (NoteCategoryEntity entity : list) {
			builder.append(entity.getId()).append(";");
		}

		this.categories = builder.length() > 0 ? ";" + builder.toString() : "";
		this.categoryList = null;
	}

	private List<NoteCategoryEntity> parseCategories() {
		return NoteServices.getCategoriesByText(this.categories);
	}

	/**
	 * The trailing ", " is trimmed, so Work and Home give "Work, Home".
	 */
	public String getCategoriesTitles() {
		List<NoteCategoryEntity> categoryList = getCategories();

		StringBuilder builder = new StringBuilder();
		for (NoteCategoryEntity entity : categoryList) {
			builder.append(entity.getTitle()).append(", ");
		}

		if (builder.length() > 0) {
			builder.setLength(builder.length() - 2);
		}

		return builder.toString();
	}

	/**
	 * Unlike the categories field, the result has no outer delimiters; for example, 3 and 7 give
	 * "3;7".
	 */
	public String getCategoriesIds() {
		List<NoteCategoryEntity> categoryList = getCategories();

		StringBuilder builder = new StringBuilder();
		for (NoteCategoryEntity entity : categoryList) {
			builder.append(entity.id).append(";");
		}

		if (builder.length() > 0) {
			builder.setLength(builder.length() - 1);
		}

		return builder.toString();
	}


	public boolean hasCategory(int categoryId) {
		// Both delimiters are required, so category 1 does not match ";12;".
		return this.categories != null && this.categories.contains(";" + categoryId + ";");
	}

	public boolean hasCategory(String categoryId) {
		return this.categories != null && this.categories.contains(";" + categoryId + ";");
	}

	public void addCategory(int id) {
		if (hasCategory(id)) {
			return;
		}

		// When categories does not end in ";" (null, "" or other text), it is replaced rather than
		// appended to. For example, ";3;" with 7 becomes ";3;7;", while "" becomes ";7;".
		if (this.categories == null || !this.categories.endsWith(";")) {
			this.categories = ";" + id + ";";
		} else {
			this.categories = this.categories + id + ";";
		}

		categoryList = null;
	}

	public void removeCategory(int id) {
		if (this.categories != null) {
			// Removing 3 from ";3;7;" gives ";7;", and removing the only id leaves ";".
			this.categories = this.categories.replace(";" + id + ";", ";");
		}

		categoryList = null;
	}

	public List<Integer> getCategoryColors() {
		List<NoteCategoryEntity> categories = getCategories();

		List<Integer> result = new ArrayList<>();

		// Sorts the cached list in place, so later getCategories calls return it in position
		// order. A color of 0 is skipped.
		Collections.sort(categories, (left, right) -> left.position > right.position ? 1
				: (left.position == right.position ? 0 : -1));

		for (NoteCategoryEntity category : categories) {
			if (category.getColor() != 0)
				result.add(category.getColor());
		}
		return result;
	}

	public void setEmployeeIds(String employeeIds) {
		// An identical value returns early without normalizing, while empty input is stored as
		// ";0;".
		if (TextUtils.equals(this.employeeIds, employeeIds)) {
			return;
		}
		if (TextUtils.isEmpty(employeeIds)) {
			employeeIds = ";0;";
		}
		this.employeeIds = employeeIds;
	}

	/**
	 * Never returns null or an empty array; both empty text and a failed split fall back to {0}.
	 */
	public int[] getEmployeeArray() {
		if (TextUtils.isEmpty(employeeIds)) {
			return new int[]{0};
		}
		int[] array = TextUtilsExt.splitToIntArray(employeeIds);
		if (array == null || array.length == 0) {
			return new int[]{0};
		}
		return array;
	}

	public List<Integer> getEmployeeList() {
		return new ArrayList<>(Ints.asList(getEmployeeArray()));
	}

	public void initWithUID() {
		// An existing id is kept; a UUID is generated only when the id is null.
		String id = this.getId();
		if (id == null) {
			id = MathUtils.getNewUUID();
		}
		this.id = id;
	}

	@Override
	public <T extends IEntity> boolean equalsFull(T entity) {
		return this.equals(entity);
	}

	@Override
	public List<Pair<String, String>> getAttachmentsList() {
		List<Pair<String, String>> result = new ArrayList<>();
		try {
			// The "attc" object maps file names to values, except the "v" key, which holds
			// ";"-separated names that each get "". For example, {"v":"a;b","c":"x"} gives (a,""),
			// (b,"") and (c,x). A parse failure returns whatever was collected so far.
			String json = getExtrasHash().get("attc");
			if (TextUtils.isEmpty(json)) {
				return result;
			}
			JSONObject jobj = new JSONObject(json);
			Iterator<String> keys = jobj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if ("v".equals(key)) {
					String value = jobj.getString(key);
					for (String val : Arrays.asList(value.split(";"))) {
						result.add(new Pair<>(val, ""));
					}
				} else {
					String value = jobj.optString(key, "");
					result.add(new Pair<>(key, value));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void setAttachmentsList(List<Pair<String, String>> list) {
		if (list == null || list.size() == 0) {
			// An empty list stores "" under "attc" instead of removing the key.
			getExtrasHash().put("attc", "");
			return;
		}
		try {
			JSONObject jobj = new JSONObject();
			for (Pair<String, String> pair : list) {
				// A repeated name keeps its last value. Names that came from "v" are written back
				// as their own keys with "".
				jobj.put(pair.first, pair.second);
			}
			getExtrasHash().put("attc", jobj.toString());
		} catch (Exception e) {
		}
	}

	@Override
	public void setAttachmentDriveId(String fileName, String driveId) {
		if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(driveId)) {
			return;
		}

		List<Pair<String, String>> list = getAttachmentsList();

		// Only the first matching name is updated; with no match, the list is written back
		// unchanged.
		for (int i = 0; i < list.size(); i++) {
			Pair<String, String> pair = list.get(i);
			if (TextUtils.equals(pair.first, fileName)) {
				list.set(i, new Pair<>(pair.first, driveId));
				break;
			}
		}

		setAttachmentsList(list);
	}

	@Override
	public void updateAttachments() {
		// Extras must be rebuilt from the hash before saving, or edits made through getExtrasHash
		// would not reach the note table.
		buildExtras();
		NoteDA.getInstance().updateExtras(id, this.getExtras());
	}

	private GeoObject geoObject;

	@Override
	public GeoObject getGeoObject() {
		// Cached after the first call. A missing "geo" entry, an empty string, or JSON without "t"
		// all give an empty GeoObject.
		if (geoObject == null) {
			String prop = getExtrasHash().get("geo");

			if (prop == null) {
				if (geoObject == null) {
					geoObject = new GeoObject();
				}
			} else {
				try {
					JSONObject json = new JSONObject(prop);
					geoObject = new GeoObject(
							json.getString("t"),
							json.optDouble("a", 0),
							json.optDouble("g", 0),
							json.optInt("f", 0) == 1);
				} catch (JSONException e) {
					if (geoObject == null) {
						geoObject = new GeoObject();
					}
				}
			}
		}
		return geoObject;
	}

	@Override
	public void updateGeoObject(String text, double lat, double lon) {
		GeoObject geo = getGeoObject();
		geo.text = text;
		geo.lat = lat;
		geo.lng = lon;
		updateGeoObject();
	}

	@Override
	public void updateGeoObject(String text) {
		GeoObject geo = getGeoObject();
		geo.text = text;
		updateGeoObject();
	}

	/**
	 * Empty geo data is stored as "". This only changes the extras hash; updateAttachments or
	 * another save must persist it.
	 */
	public synchronized void updateGeoObject() {
		GeoObject geo = getGeoObject();
		if (geo.isEmpty()) {
			getExtrasHash().put("geo", "");
		} else {
			JSONObject json = new JSONObject();
			fillGeoJSON(json, geo);
			getExtrasHash().put("geo", json.toString());
		}
	}

	private void fillGeoJSON(JSONObject json, GeoObject geo) {
		try {
			json.put("t", geo.getText());
			json.put("a", geo.getLatitude());
			json.put("g", geo.getLongitude());
			// The "f" flag is copied from the previously stored geo JSON, not from the GeoObject.
			String prop = getExtrasHash().get("geo");
			if (!TextUtils.isEmpty(prop)) {
				json.put("f", new JSONObject(prop).optInt("f", 0));
			}
		} catch (JSONException e) {
			ErrorServices.save(e);
		}
	}

	public boolean isFitToCategoryFilter(String categoriesToMatch, String categoriesToReject) {
		// Split text with a leading ";" yields an empty first element, which only matches notes
		// whose categories contain ";;".
		String[] match = TextUtils.isEmpty(categoriesToMatch) ? new String[]{} : categoriesToMatch.split(";");
		String[] reject = TextUtils.isEmpty(categoriesToReject) ? new String[]{} : categoriesToReject.split(";");
		return isFitToCategoryFilter(match, reject);
	}

	public boolean isFitToCategoryFilter(String[] categoriesToMatch, String[] categoriesToReject) {
		// fits when it has any category to match (or none are given) and no category to reject
		boolean result = categoriesToMatch.length == 0;
		for (int i = 0; i < categoriesToMatch.length; i++) {
			if (this.hasCategory(categoriesToMatch[i])) {
				result = true;
				break;
			}
		}
		// A reject match overrides a match: with ";3;7;", match {"3"} and reject {"7"}, the result
		// is false.
		for (int i = 0; i < categoriesToReject.length; i++) {
			if (this.hasCategory(categoriesToReject[i])) {
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean isDeleted() {
		return status == STATUS_DELETED;
	}

	public List<Pair<String, Integer>> getLinkedIds() {
		// An entry "xx12" becomes ("12", type of "xx"). The result is null for empty data or any
		// failure, such as an entry shorter than two characters.
		if (TextUtils.isEmpty(this.linkedData))
			return null;
		try {
			final String[] idsAndTypes = this.linkedData.split(";");
			List<Pair<String, Integer>> linkedIds = new ArrayList<>();
			for (String t : idsAndTypes) {
				linkedIds.add(new Pair<>(t.substring(2),
						NoteServices.getLinkedType(t.substring(0, 2))));
			}
			return linkedIds;
		} catch (Exception e) {
			return null;
		}
	}

	public void addLinkedId(String id, int linkedId) {
		if (!TextUtils.isEmpty(id)) {
			// The presence check is a substring test on the whole string, so an id found inside
			// another entry counts as present and is not added.
			if (TextUtils.isEmpty(this.linkedData) || !this.linkedData.contains(id)) {
				if (TextUtils.isEmpty(this.linkedData)) {
					this.linkedData = NoteServices.getPrefix(linkedId) + id;
				} else {
					this.linkedData += ";" + NoteServices.getPrefix(linkedId) + id;
				}
			}
		}
	}

	public void removeLinkedId(String id) {
		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(this.linkedData)) {
			// Drops every entry whose text contains the id, not just exact matches.
			if (this.linkedData.contains(id)) {
				String[] linkedDataArray = this.linkedData.split(";");

				List<String> newList = new ArrayList<>();
				for (String item : linkedDataArray) {
					if (!item.contains(id)) {
						newList.add(item);
					}
				}
				this.linkedData = TextUtils.join(";", newList);
			}
		}
	}

	public List<BookingSynchEntity> getEventsEntityNote() {
		List<BookingSynchEntity> list = new ArrayList<>();
		// Loads every booking and fills its notes to find this note, so the cost grows with all
		// bookings. A booking is added once per equal note it holds.
		for (BookingSynchEntity e : BookingDA.getInstance().getAll()) {
			NoteServices.fillWithNotes(e);
			List<NoteSynchEntity> tempList = e.getAllNotes();
			for (NoteSynchEntity note : tempList) {
				if (this.equals(note)) {
					list.add(e);
				}
			}
		}
		return list;
	}
}
