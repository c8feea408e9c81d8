/*
 * Holds a note id and loads the note through NoteDA on the first getEntity call when none was
 * given. It parcels both the id and any loaded note, so the entity need not be reloaded after
 * being passed on.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.gnom_dev.db.NoteDA;

public class NoteWrapper implements Parcelable {
	public String id;
	private NoteSynchEntity entity;

	public NoteWrapper(String id) {
		this(id, null);
	}

	/**
	 * The entity must not be null, since its id is read immediately.
	 */
	public NoteWrapper(NoteSynchEntity entity) {
		this(entity.id, entity);
	}

	public NoteWrapper(String id, NoteSynchEntity entity) {
		this.id = id;
		this.entity = entity;
	}

	public NoteSynchEntity getEntity() {
		if (entity == null && id != null) {
			entity = NoteDA.getInstance().getById(id);
		}
		return entity;
	}

	/**
	 * Ignores the wrapper's id and replaces the entity with a freshly loaded note. The link is
	 * removed in memory only. The note must exist, or the call fails.
	 */
	public void removeEntity(String id, String linkedId) {
		if (!TextUtils.isEmpty(id)) {
			entity = NoteDA.getInstance().getById(id);
			entity.removeLinkedId(linkedId);
		}
	}

	public void setEntity(NoteSynchEntity entity) {
		this.entity = entity;
		this.id = entity.id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		// The entity may still be null here if it was never loaded.
		dest.writeParcelable(this.entity, 0);
	}

	protected NoteWrapper(Parcel in) {
		this.id = in.readString();
		this.entity = in.readParcelable(NoteSynchEntity.class.getClassLoader());
	}

	public static final Parcelable.Creator<NoteWrapper> CREATOR = new Parcelable.Creator<NoteWrapper>() {
		@Override
		public NoteWrapper createFromParcel(Parcel source) {
			return new NoteWrapper(source);
		}

		@Override
		public NoteWrapper[] newArray(int size) {
			return new NoteWrapper[size];
		}
	};
}
