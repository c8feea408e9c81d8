package guru.gnom_dev;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

/**
 * Surefire listener (pom.xml): a test still running after five minutes is stuck (the longest take
 * under one). Its threads are printed and its JVM is halted, so that the build goes on with the
 * next class; surefire's forkedProcessTimeoutInSeconds does not end a fork whose test waits forever.
 */
public class HangWatch extends RunListener {

    private static final long LIMIT_MS = 300000;

    private volatile Description running;
    private volatile long startedAt;

    public HangWatch() {
        Thread watch = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
                Description test = running;
                if (test != null && System.currentTimeMillis() - startedAt > LIMIT_MS) {
                    StringBuilder dump = new StringBuilder("HangWatch: " + test + " is stuck; its threads:\n");
                    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                        dump.append('"').append(e.getKey().getName()).append("\" ").append(e.getKey().getState()).append('\n');
                        for (StackTraceElement frame : e.getValue())
                            dump.append("    at ").append(frame).append('\n');
                    }
                    // straight to the process's stderr: surefire's captured streams don't reach the build
                    // log before the halt
                    PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
                    err.println(dump);
                    Runtime.getRuntime().halt(1);
                }
            }
        }, "HangWatch");
        watch.setDaemon(true);
        watch.start();
    }

    @Override
    public void testStarted(Description description) {
        startedAt = System.currentTimeMillis();
        running = description;
    }

    @Override
    public void testFinished(Description description) {
        running = null;
    }
}
