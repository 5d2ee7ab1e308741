package app.core;

import java.util.Comparator;

/**
 * Orders cameras by latitude only, so cameras with equal latitude compare as equal.
 */
class CameraOrderComparator implements Comparator<SpeedCamera> {
	final CameraDetector owner;

	CameraOrderComparator(CameraDetector ownerParam) {
		owner = ownerParam;
	}

	/**
	 * Equal latitudes give 0, so a TreeSet or TreeMap ordered by this keeps one camera per
	 * latitude.
	 */
	public int compare(SpeedCamera o1, SpeedCamera o2) {
		if (o1.latitude < o2.latitude)
			return -1;
		else if (o2.latitude < o1.latitude)
			return 1;
		else
			return 0;
	}

}
