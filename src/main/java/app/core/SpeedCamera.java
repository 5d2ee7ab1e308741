/*
 * Holds one speed camera parsed from a semicolon-separated record and tests whether a coordinate
 * falls inside a square box around it.
 */
package app.core;

import fenronor.pd.service.MobilityService;

import android.util.Log;

public class SpeedCamera {

	public static final int TYPE_NONE = 0;
	public static final int TYPE_FIXED = 1;
	public static final int TYPE_MOBILE = 2;

	public static double NARROW_TOLERANCE = 0.0045;
	public static double TOLERANCE = 0.0225;

	private static final String LOG_TAG = "SamplePDCameras";


	public double longitude = 0;
	public double latitude = 0;
	public int cameraType = TYPE_NONE;
	public int speedLimit = 0;

	public int direction = 0;
	public int angle = 0;
	public String name = "";
	public String note = "";

	/**
	 * Fields are read in the order longitude, latitude, type, limit, direction, angle, name, note,
	 * for example "13.4;52.5;1;50;90;45;Main St;x". If a field fails to parse or is missing,
	 * parsing stops there: earlier fields keep their parsed values, later ones keep their
	 * defaults, and the problem is only logged when debugging is on.
	 */
	public SpeedCamera(String cameraString) {
		String[] parts = cameraString.split("[;]");
		if (parts.length < 6) {
			if ((MobilityService.debugFlags & MobilityService.FLAG_DEBUG) > 0) {
				Log.e(LOG_TAG, "Check string format " + cameraString);
			}
		}

		try {
			longitude = Double.parseDouble(parts[0]);
			latitude = Double.parseDouble(parts[1]);
			cameraType = Integer.parseInt(parts[2]);
			speedLimit = Integer.parseInt(parts[3]);
			direction = Integer.parseInt(parts[4]);
			angle = Integer.parseInt(parts[5]);
			name = parts[6];
			note = parts[7];

			if ((MobilityService.debugFlags & MobilityService.FLAG_DEBUG) > 0) {
				Log.e(LOG_TAG, "new camera at lat: " + latitude + " long: "
						+ longitude + " limit: " + speedLimit);
			}
		} catch (Exception e) {
			if ((MobilityService.debugFlags & MobilityService.FLAG_DEBUG) > 0) {
				Log.e(LOG_TAG, "Couldn't convert a string " + cameraString);
			}
		}
	}

	/**
	 * Each axis is compared separately in degrees, so the area is a box 2 × TOLERANCE wide rather
	 * than a circle; 0.0225 degrees of latitude is about 2.5 km.
	 */
	boolean isNear(double lat, double lon) {
		if (Math.abs(lon - longitude) > TOLERANCE)
			return false;
		if (Math.abs(lat - latitude) > TOLERANCE)
			return false;

		if ((MobilityService.debugFlags & MobilityService.FLAG_DEBUG) > 0) {
			Log.i("SpeedCamera", "Geo point close to camera");
		}
		return true;
	}
}
