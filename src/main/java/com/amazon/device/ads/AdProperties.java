package com.amazon.device.ads;

/**
 *
 * AdProperties is passed with the AdListener2 ad loaded callback.
 *
 */
public class AdProperties {
}
