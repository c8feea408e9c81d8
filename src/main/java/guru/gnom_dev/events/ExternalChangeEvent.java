/*
 * Bus event that carries an integer kind taken from the constants below, plus an optional payload
 * and optional parameters. The types of the payload and parameters depend on the kind.
 */
package guru.gnom_dev.events;

public class ExternalChangeEvent {
    public static final int BOOKING_IS_DONE = 1;
    public static final int PROCESS_IS_DONE = 2;
    public static final int GET_CURRENT_CLIENT = 3;
    public static final int DATE_CHANGED = 7;
    public final static int DATE_CHOOSER_OPEN = 8;
    public final static int DATE_CHOOSER_OPENED = 9;
    public final static int UPDATE_CALENDAR_TITLE = 10;
    public final static int UPDATE_TASK_FRAGMENT_STATE = 11;
    public final static int CHOOSE_DATETIME_FOR_BOOKING = 12;

    /**
     * One of the constants above, fixed at construction; obj and params can still change
     * afterwards.
     */
    public final int id;
    public Object obj;
    public Object params;

    public ExternalChangeEvent(int id) {
        this.id = id;
    }

    public ExternalChangeEvent(int id, Object obj) {
        this.id = id;
        this.obj = obj;
    }

    public ExternalChangeEvent(int id, Object obj, Object params) {
        this.id = id;
        this.obj = obj;
        this.params = params;
    }

    public Object getObject() {
        return obj;
    }

    public Object getParams () { return params; }

    public void setObject(Object obj) {
        this.obj = obj;
    }
}
