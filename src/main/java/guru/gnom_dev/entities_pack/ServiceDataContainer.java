/*
 * Pairs a service id with a count and a duration, loading the service record from ServiceDA the
 * first time it is needed and caching it in the entity field, which the getters then use to
 * validate the count and derive the duration.
 */
package guru.gnom_dev.entities_pack;

import guru.gnom_dev.db.ServiceDA;
import guru.gnom_dev.misc.MathUtils;

public class ServiceDataContainer {
    public String id;
    private ServiceSynchEntity entity;
    private double count;
    private int duration;

    public ServiceDataContainer(String id, double count, int duration, ServiceSynchEntity entity) {
        this.id = id;
        this.count = count;
        this.duration = duration;
        this.entity = entity;
    }

    /**
     * Fetches only while nothing is cached and id is non-null; includeDeleted matters only on that
     * first fetch, since later calls return the cached object whatever flag they pass.
     */
    public ServiceSynchEntity getEntity(boolean includeDeleted) {
        if (entity == null && id != null) {
            entity = ServiceDA.getInstance().getServiceById(id, includeDeleted);
        }
        return entity;
    }

    public void setEntity(ServiceSynchEntity entity) {
        this.entity = entity;
    }

    public double getCount() {
        // Reports zero when no service can be resolved, even if a count was stored.
        if (getEntity(true) == null) {
            return 0;
        }
        return count;
    }

    public void setCount(double count) {
        this.count = count;
    }

    public int getDuration() {
        // Derived only when no duration is set and count is above zero: count 1.5 with a service
        // duration of 40 gives 60. The result is stored, so a later setCount does not change it.
        if (duration == 0 && MathUtils.greater(count, 0) && getEntity(true) != null) {
            duration = (int)(count * getEntity(true).duration);
        }
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
