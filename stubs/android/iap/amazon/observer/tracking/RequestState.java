// Stand-in for RequestState of the Amazon in-app purchasing sample helper: where one request stands.
package iap.amazon.observer.tracking;

public class RequestState {
    public static final String SENT = "SENT";
    public static final String FAILED = "FAILED";

    private String state = SENT;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
