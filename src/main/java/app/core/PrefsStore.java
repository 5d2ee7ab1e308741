package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Keeps the device's id in the shared preferences: the same UUID (Android id, device id, SIM
 * serial) that the main screen reports as its user, made once and read back afterwards.
 */
public class PrefsStore {

	private static final String PREFS_NAME = "DeviceInfo";
	private static final String KEY_DEVICE_ID = "deviceId";

	public String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_DEVICE_ID, null);
		// Made only once; later calls return the stored id even if the phone values change.
		if (id == null) {
			id = makeDeviceId(context);
			// commit writes synchronously, so the id is stored before it is returned.
			prefs.edit().putString(KEY_DEVICE_ID, id).commit();
		}
		return id;
	}

	private String makeDeviceId(Context context) {
		String tmDevice = "";
		String tmSerial = "";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// "" + null gives "null", so missing phone values still give a string to hash.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
		}
		String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The Android id's hash forms the high 64 bits; the device id's hash, shifted up 32, is
		// combined with the SIM serial's hash for the low 64.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}
}
