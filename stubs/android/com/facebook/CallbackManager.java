// Stand-in for the Facebook SDK's CallbackManager (the SDK is not served beside AndroidX):
// Facebook sign-in and sharing can't be reached here, so no result ever comes back to it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
