/*
 * Carries a client id across Parcelable boundaries together with an optional, lazily loaded client
 * entity. When only the id is known, getEntity fetches the client through ClientsDA on first call
 * and caches it in the field, so later calls and writeToParcel reuse it. A wrapper parcelled
 * before that load writes a null entity and queries again after being read back.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;

import guru.gnom_dev.db.ClientsDA;

public class ClientWrapper implements Parcelable {

    public String id;
    private ClientSynchEntity entity;

    public ClientWrapper(String id) {
        this(id, null);
    }

    public ClientWrapper(ClientSynchEntity clientEntity) {
        // Reads clientEntity.id, so a null entity throws here; the String constructor covers the
        // id-only case.
        this(clientEntity.id, clientEntity);
    }

    public ClientWrapper(String id, ClientSynchEntity entity) {
        this.id = id;
        this.entity = entity;

    }

    protected ClientWrapper(Parcel in) {
        // Read order must match writeToParcel: the id string first, then the parcelled entity.
        id = in.readString();
        entity = in.readParcelable(ClientSynchEntity.class.getClassLoader());
    }

    public ClientSynchEntity getEntity() {

        // Loads only when no entity is cached and an id exists; if the lookup returns null, the
        // next call queries again.
        if (entity == null && id != null) {
            entity = ClientsDA.getInstance().getClientById(id);
        }
        return entity;
    }

    public void setEntity(ClientSynchEntity entity) {
        this.entity = entity;
        // Keeps id in step with the new entity so later parcels and lazy loads refer to the same
        // client.
        id = entity.id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(entity, 0);
    }

    public static final Creator<ClientWrapper> CREATOR = new Creator<ClientWrapper>() {
        @Override
        public ClientWrapper createFromParcel(Parcel in) {
            return new ClientWrapper(in);
        }

        @Override
        public ClientWrapper[] newArray(int size) {
            return new ClientWrapper[size];
        }
    };
}
