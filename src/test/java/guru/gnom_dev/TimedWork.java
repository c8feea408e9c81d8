package guru.gnom_dev;

/**
 * Saves leave timed work behind on java.util.Timer threads (BookingDA's dependent tables, the
 * DataSynchService start). A test that saved waits for it before the next test makes a new
 * database: that work would otherwise hold the DA lock while the new database is being created.
 */
public final class TimedWork {

    private TimedWork() {
    }

    public static void await() throws InterruptedException {
        for (int i = 0; i < 200 && running(); i++) {
            Thread.sleep(50);
        }
        // A sync still running would post its message (a toast) while Robolectric sets up the next
        // test, where there is no application to show it.
        SignedInTestData.endLeftoverWork();
    }

    private static boolean running() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            // An idle Timer waits without a timeout; one with a task due waits timed or runs.
            if (t.isAlive() && t.getName().startsWith("Timer-") && t.getState() != Thread.State.WAITING) return true;
        return false;
    }
}
