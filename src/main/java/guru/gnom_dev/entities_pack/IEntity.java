/*
 * Abstract base for entities with an id and a title. `fullCopy` deep-copies an entity by writing
 * it to a Parcel, rewinding to position 0, reading it back and recycling the parcel, so it works
 * only for subclasses that `Parcel.writeValue` supports. `isDeleted` defaults to false.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;

public abstract class IEntity {
    public static final int TYPE_BOOKING = 0;
    public static final int TYPE_CLIENT = 1;

    public abstract String getId();

    public abstract String getTitle();

    public IEntity fullCopy() {
        Parcel parcel = Parcel.obtain();
        parcel.writeValue(this);
        parcel.setDataPosition(0);
        IEntity copy = (IEntity) parcel.readValue(IEntity.class.getClassLoader());
        parcel.recycle();

        return copy;
    }

    public boolean isDeleted() {
        return false;
    }

    public abstract <T extends IEntity> boolean equalsFull(T v);
}
