/*
 * Wraps a client id and an optional client entity so they can pass between components as a Parcel.
 * When only the id is known, the entity is loaded from the clients database on first access. The
 * changeable flag travels with it, written as 1 or 0.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;

import guru.gnom_dev.db.ClientsDA;

public class ClientDataContainer implements Parcelable {
    public static final Parcelable.Creator<ClientDataContainer> CREATOR = new Parcelable.Creator<ClientDataContainer>() {
        @Override
        public ClientDataContainer createFromParcel(Parcel in) {
            return new ClientDataContainer(in);
        }

        @Override
        public ClientDataContainer[] newArray(int size) {
            return new ClientDataContainer[size];
        }
    };
    public String id;
    /**
     * Stays false unless the three-argument constructor or the parcel sets it.
     */
    public boolean changeable = false;
    private ClientSynchEntity entity;

    /**
     * Reads fields in writeToParcel order: id, entity, then the flag as an int.
     */
    protected ClientDataContainer(Parcel in) {
        id = in.readString();
        entity = in.readParcelable(ClientSynchEntity.class.getClassLoader());
        changeable = in.readInt() == 1;
    }

    public ClientDataContainer(String id, ClientSynchEntity client) {
        this.id = id;
        this.entity = client;
    }

    public ClientDataContainer(String id, ClientSynchEntity client, boolean changeable) {
        this.id = id;
        this.entity = client;
        this.changeable = changeable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ClientSynchEntity getEntity() {
        // Lazy lookup whose result is cached; if the lookup returns null, the next call tries
        // again.
        if (entity == null && id != null) {
            entity = ClientsDA.getInstance().getClientById(id);
        }
        return entity;
    }

    public void setEntity(ClientSynchEntity entity) {
        this.entity = entity;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(entity, 0);
        dest.writeInt(changeable ? 1 : 0);
    }
}
