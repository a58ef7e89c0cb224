package com.amazon.device.ads;

/**
 * Specifies the dimensions (width and height) for an ad, or sets a mode for
 * the ad, such as auto mode.
 */
public class AdSize {

	// Standard sizes, validated when the class is loaded.
	static {
		// These instances are discarded. Creating them runs the size check at class load, so an
		// invalid size here would fail class initialization.
		new AdSize(300, 50);
		new AdSize(320, 50);
		new AdSize(300, 250);
		new AdSize(600, 90);
		new AdSize(728, 90);
		new AdSize(1024, 50);
	}

	/**
	 * Auto-size value, represented as "auto".
	 */
	public static final AdSize AUTO = new AdSize();

	private int width;
	private int height;
	private boolean auto = false;

	/**
	 * AdSize constructor.
	 * 
	 * @param width
	 *            The ad dimension width. Must be a positive integer.
	 * @param height
	 *            The ad dimension height. Must be a positive integer.
	 * @exception IllegalArgumentException
	 *                Thrown then either width or height is not a positive
	 *                integer.
	 */
	public AdSize(int width, int height) {
		setSize(width, height);
	}

	/**
	 * Sets the dimensions of the AdSize.
	 * 
	 * @param width
	 *            Must be a positive integer.
	 * @param height
	 *            Must be a positive integer.
	 * @exception IllegalArgumentException
	 *                Thrown then either width or height is not a positive
	 *                integer.
	 */
	private void setSize(int width, int height) {
		// Zero is rejected along with negatives, and the error is logged before throwing.
		if (width <= 0 || height <= 0) {
			AmazonLogger.error("AdSize", "The width and height must be positive integers.");
			throw new IllegalArgumentException("The width and height must be positive integers.");
		}

		this.width = width;
		this.height = height;
	}

	/**
	 * Returns a String representation of the AdSize.
	 * 
	 * @return A String representation of the AdSize.
	 */
	@Override
	public String toString() {
		if (auto) {
			return "auto";
		}

		// A 320 by 50 size gives "320x50".
		return String.format("%dx%d", width, height);
	}

	/**
	 * Create an auto-size value.
	 */
	protected AdSize() {
		auto = true;
	};
}
