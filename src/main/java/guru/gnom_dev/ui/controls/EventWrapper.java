/*
 * Pairs a booking with the rectangle it occupies on screen, a time span, a several-days flag and a
 * display title built on first request. The rectangle edges start at -1 until a caller sets them.
 * The span comes either from the two-number constructor or from updateLowerBound and
 * updateUpperBound, which only ever widen it. getText may complete the booking from its stored
 * order before building the title.
 */
package guru.gnom_dev.ui.controls;

import android.text.StaticLayout;
import android.text.TextUtils;

import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.misc.AccountUtils;

public class EventWrapper {
    public StaticLayout _staticLayout;
    private final BookingSynchEntity event;
    private float top = -1F;
    private float bottom = -1F;
    private float left = -1F;
    private float right = -1F;
    private boolean fewDays;
    private long lowerBound;
    private long upperBound;
    /**
     * A span-only wrapper holds no booking, so the methods that read the event need the other
     * constructor.
     */
    public EventWrapper(long lowerBound, long upperBound) {
        this.event = null;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public EventWrapper(BookingSynchEntity eventEnitity) {
        event = eventEnitity;
    }

    public BookingSynchEntity getEvent() {
        return event;
    }

    public float getTop() {
        return top;
    }

    public float getBottom() {
        return bottom;
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return right;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setRight(float right) {
        this.right = right;
    }

    private String title;

    /**
     * A booking with a null or empty id counts as a working period.
     */
    public boolean isWorkingPeriod() {
        return TextUtils.isEmpty(event.id);
    }

    /**
     * The overlap test uses strict comparisons, so spans that only touch do not cross: an event
     * from 10 to 20 against 20..30 gives 10 < 30 true but 20 > 20 false.
     */
    public boolean isCrossRange(float lowerBound, float upperBound) {
        return event.getStartDt() < upperBound && event.endDt > lowerBound;
    }

    public boolean isCrossRange(long lowerBound, long upperBound) {
        return event.getStartDt() < upperBound && event.endDt > lowerBound;
    }

    public long getLowerBound() {
        return lowerBound;
    }

    public long getUpperBound() {
        return upperBound;
    }

    /**
     * Keeps the earlier of the current bound and this booking's start, so repeated calls only
     * widen the span.
     */
    public void updateLowerBound(BookingSynchEntity ev) {
        lowerBound = Math.min(lowerBound, ev.getStartDt());
    }

    public void updateUpperBound(BookingSynchEntity ev) {
        upperBound = Math.max(upperBound, ev.endDt);
    }

    public boolean isFewDays() {
        return fewDays;
    }

    public void setFewDays(boolean fewDays) {
        this.fewDays = fewDays;
    }

    /**
     * The title is built once and cached, so later edits to the booking are not reflected.
     */
    public String getText() {
        if (title == null) {
            // A booking with no clients but an order id is filled from the stored order before its
            // title is built.
            if(getEvent().getClientsCount() == 0 && !TextUtils.isEmpty(getEvent().getOrder())){ // запись пришла из цикла синхронизации - недостаточно заполнены данные
                OrderSynchEntity order = OrderDA.getInstance().getById(getEvent().getOrder());
                OrderServices.fillBooking(DBTools.getContext(), getEvent(), order);
            }
            title = event.getFullTitle(false, false);
            // In debug mode, recurring bookings get their ids as a prefix: id 5, parent 3 and
            // virtual turn "T" into "V3->5 T", and a non-virtual one gets a leading space instead
            // of "V".
            if (AccountUtils.isDebugMode() && event.getRecurringEntity().id != 0) {
                title = event.getRecurringEntity().id + " " + title;
                if (event.getRecurringEntity().parentId != 0) {
                    title = event.getRecurringEntity().parentId + "->" + title;
                }
                title = (event.isVirtual ? "V" : " ") + title;
            }
        }
        return title;
    }
}
