// Stand-in for RequestTracker of the Amazon in-app purchasing sample helper: the state of each request by its id.
package iap.amazon.observer.tracking;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RequestTracker {
    private final Map<String, RequestState> states = new HashMap<>();

    public RequestTracker(Context context) {
    }

    /** A request not answered yet stands as sent. */
    public synchronized RequestState getRequestState(String requestId) {
        RequestState state = states.get(requestId);
        if (state == null) {
            state = new RequestState();
            states.put(requestId, state);
        }
        return state;
    }
}
