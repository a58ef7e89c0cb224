package com.amazon.device.ads;

/**
 *
 * AdProperties is passed with the AdListener ad loaded callback.
 *
 */
public class AdProperties {
}
