package com.amazon.device.ads;

/**
 * Callback with a single notification method.
 */
interface Callback {

    /**
     * Called when the result is available.
     */
    public void onResult();

}
