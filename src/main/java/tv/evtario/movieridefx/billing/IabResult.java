/*
 * Pairs a billing response code with a message; success is judged by the code alone.
 */
package tv.evtario.movieridefx.billing;

/**
 * Outcome of a billing operation: a service response code and a message.
 */
public class IabResult {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only code 0 counts as success; every other code is a failure, whatever it means, and the
        // message plays no part.
        return response == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
