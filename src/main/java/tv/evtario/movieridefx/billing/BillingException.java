/*
 * Checked exception that carries a billing IabResult and uses the result's message as its own.
 */
package tv.evtario.movieridefx.billing;

public class BillingException extends Exception {

    private final IabResult result;

    public BillingException(IabResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
