/**
 * STAND-IN for the phone billing service (SMS / store), which is not rebuilt here.
 * It is not a payment: it answers "unpaid" to every request. Only a test's own call to
 * answerPaidForTest(true) makes it answer "paid"; no key, setting or saved file changes it.
 */
public class BillingStandIn {
    private static boolean paid;

    /** Called only by tests. */
    public static void answerPaidForTest(boolean p) {
        paid = p;
    }

    /** One purchase request; true if the (stand-in) service reports it paid. */
    public static boolean request() {
        // Gives false until a test sets the flag; no purchase takes place, unlike a real billing
        // service.
        return paid;
    }
}
