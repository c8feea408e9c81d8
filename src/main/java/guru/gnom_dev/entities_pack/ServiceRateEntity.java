/*
 * Holds a rating record for a booking, with the time, service and client ids set directly on its
 * public fields.
 */
package guru.gnom_dev.entities_pack;

public class ServiceRateEntity {

    public long time;

    public String bookingId;
    public String serviceId;
    public String clientId;

    public ServiceRateEntity(String bookingId) {
        this.bookingId = bookingId;
    }

}
