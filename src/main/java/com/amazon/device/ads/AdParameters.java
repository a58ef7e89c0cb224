/*
 * Declares a protected accessor for string-keyed parameters that AdRequestBuilder reads.
 */
package com.amazon.device.ads;

import java.util.HashMap;

public class AdParameters {
	protected HashMap<String, String> getParameters() {
		throw null;
	}
}
