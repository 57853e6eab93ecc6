/*
 * Part of the stand-in for the SDK's servers: the record of what the store stand-ins sold, which
 * the billing server checks a receipt against (as the real billing servers ask the stores). The
 * store stand-ins sell only what a test put in place, so only a test's own call fills it.
 */
package standin.server;

import java.util.LinkedHashSet;
import java.util.Set;

public final class StoreLedger {
    private static final Set<String> sold = new LinkedHashSet<>();

    private StoreLedger() {
    }

    /** A store stand-in sold the purchase with this receipt, order or transaction id. */
    public static synchronized void record(String id) {
        sold.add(id);
    }

    /** True when the text names a purchase some store sold. */
    static synchronized boolean names(String text) {
        for (String id : sold) {
            if (text.contains(id)) return true;
        }
        return false;
    }
}
