/*
 * Gathers every message Debug passes to its handlers so tests can compare them as plain strings.
 */
package bt.signer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/** The messages that pass Debug's filter, collected by a handler that the tests add once. */
final class TestLog {

    /**
     * Copy-on-write, so a handler may add from another thread while a test reads. cleared()
     * returns this same list, which keeps filling after the call.
     */
    private static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    static {
        // Runs only once, on first use of the class, so the handler is never added twice.
        Debug.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { MESSAGES.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    private TestLog() {}

    /** Empties the collected messages and returns the live list. */
    static List<String> cleared() {
        MESSAGES.clear();
        return MESSAGES;
    }
}
