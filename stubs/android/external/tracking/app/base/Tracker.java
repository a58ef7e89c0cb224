// Stand-in for the tracking library's external.tracking.app.base.Tracker (not served): it only
// remembers the activity it is attached to.
package external.tracking.app.base;

import android.app.Activity;

public abstract class Tracker {

    private Activity activity;

    public void attach(Activity activity) {
        this.activity = activity;
    }
}
