/*
 * Orders speed cameras by longitude alone, ascending; two cameras with equal longitude compare as
 * 0 whatever their latitudes are.
 */
package app.core;

import java.util.Comparator;

class CameraComparator implements Comparator<SpeedCamera> {
	final CameraDetector owner;

	CameraComparator(CameraDetector ownerParam) {
		owner = ownerParam;
	}

	public int compare(SpeedCamera o1, SpeedCamera o2) {
		return compareCameras(o1, o2);
	}

	public int compareCameras(SpeedCamera o1, SpeedCamera o2) {
		if (o1.longitude < o2.longitude)
			return -1;
		else if (o2.longitude < o1.longitude)
			return 1;
		else
			return 0;
	}

}
