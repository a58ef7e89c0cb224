/*
 * Wraps one AdContext, fixed at construction, for later retrieval.
 */
package com.amazon.device.ads;

class ControllerHolder {

	private final AdContext controller;

	ControllerHolder(AdContext controller) {
		this.controller = controller;
	}

	public AdContext getController() {
		return controller;
	}
}
