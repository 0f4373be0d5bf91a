/*
 * Keeps one static paid flag that all callers share.
 */
package billing;

/**
 * Stand-in for app-store billing, which can't be had here. It answers unpaid; only a test's own
 * call to setPaid can make it answer paid.
 */
public class StoreBilling {
    private static boolean paid = false;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static boolean isPaid() {
        return paid;
    }
}
