/*
 * Collects one employee's bookings together with a running salary total; the child account is
 * looked up once, in the constructor.
 */
package guru.gnom_dev.entities_pack;

import java.util.ArrayList;
import java.util.List;

public class SalaryStatisticsEntity extends IEntity {

    public int employeeId;
    public double salary;
    public List<BookingSynchEntity> events;
    private ChildAccountEntity account;

    public SalaryStatisticsEntity(int employeeId) {
        this.employeeId = employeeId;
        account = ChildAccountEntity.getById(employeeId);
    }

    public ChildAccountEntity getChildAccount() {
        return account;
    }

    @Override
    public String getId() {
        return employeeId + "";
    }

    public List<BookingSynchEntity> getEvents() {
        // Created lazily so callers can add without a null check; if setEvents stores null, the
        // next call turns it back into an empty list.
        if (events == null)
            events = new ArrayList<>();
        return events;
    }

    public void setEvents(List<BookingSynchEntity> events) {
        this.events = events;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T other) {
        // The cast is unchecked, so an argument of another IEntity type throws ClassCastException.
        SalaryStatisticsEntity sse = (SalaryStatisticsEntity) other;
        return this.employeeId == sse.employeeId;
    }
    public double applyEventForSalary(BookingSynchEntity e, ChildAccountEntity cae) {
        // Without an account the event is still recorded but adds 0. Otherwise the amount from
        // getSalaryForBooking is added to the total and returned, e.g. two bookings paying 10 and
        // 15 leave salary at 25.
        if (cae == null) {
            getEvents().add(e);
            return 0;
        } else {
            double salary = cae.getSalaryForBooking(e);
            this.salary += salary;
            getEvents().add(e);
            return salary;
        }
    }
}
