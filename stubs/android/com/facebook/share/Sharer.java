// Stand-in for the Facebook SDK's Sharer (the SDK is not served beside AndroidX).
package com.facebook.share;

public interface Sharer {

    class Result {
    }
}
