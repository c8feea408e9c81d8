/*
 * Wraps a client record for a phone-book list and adds an isClient flag. Both getId and equalsFull
 * come from the wrapped client, and setIsClient returns this so it can be chained after
 * construction.
 */
package guru.gnom_dev.entities_pack;

public class PhoneBookClientEntity extends IEntity {
    private boolean isClient;
    private ClientSynchEntity client;
    public PhoneBookClientEntity(ClientSynchEntity client) {
        this.client = client;
    }


    public ClientSynchEntity getClient() {
        return client;
    }

    public ClientSynchEntity toClient() {
        return client;
    }

    public boolean getIsClient() {
        return isClient;
    }

    public PhoneBookClientEntity setIsClient(boolean client) {
        isClient = client;
        return this;
    }

    @Override
    public String getId() {
        // Throws NullPointerException if the entity was built with a null client.
        return this.client.id;
    }

    @Override
    public String getTitle() {
        return "Not implemented title";
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T other) {
        return client.equalsFull(other);
    }
}
