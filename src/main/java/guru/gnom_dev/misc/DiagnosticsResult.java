/*
 * Holds diagnostics status codes as int constants in an enum with no values, so it serves only as
 * a namespace; the number 4 is not assigned.
 */
package guru.gnom_dev.misc;

public enum DiagnosticsResult {
    ;

    public static final int OK = 0;
    public static final int SYNCH_PROBLEM = 1;
    public static final int OVER_RANGE = 2;
    public static final int SET_MAIN_DEVICE = 3;
    public static final int EMPLOYEE_NOT_ONLINE = 5;
    public static final int EMPLOYEE_NOT_FOR_SERVICE = 6;
    public static final int SERVICE_NOT_ONLINE = 7;
    public static final int NO_EVENT_FOR_GROUP_SERVICE = 8;
    public static final int TIME_IS_OCCUPIED = 9;
    public static final int NO_SERVICE = 10;
    public static final int NO_EMPLOYEE = 11;
}
