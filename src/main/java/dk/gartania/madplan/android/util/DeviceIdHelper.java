package dk.gartania.madplan.android.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The id the store's server knows this device by: the device's ANDROID_ID, as the sync's
 * installation id is derived from.
 */
public class DeviceIdHelper {
	public static String getDeviceId(Context context) {
		return "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
