/*
 * Turns a stream of accelerometer samples into motion indicators and picks the service's wake-up
 * interval. update reduces each sample to its magnitude minus 9.8, tracks peak-to-valley swings
 * around a slow mean, and keeps sliding counts of large, medium and small swings plus a 16-sample
 * history per axis. The timers and flags it sets are read through the is/has/get methods and
 * counted down by the decay methods, which the caller must invoke. initialize must run before
 * update because it allocates the windows; activityScore, drivePosition and sustained are static
 * and shared by every instance.
 */
package app.core;

import fenronor.pd.service.MobilityService;

import java.util.Arrays;

/**
 * detects motion from accelerometer
 */
public class MotionDetector {
	private static final int	ACTIVITY_INIT = 200;
	private static final int	TIMER_INIT = 5;
	private static final int	JUMP_TIMER_INIT = 10;
	private static final int	HISTORY_LEN = 8*2;	//window size
	private static final int	HALF_HISTORY = (HISTORY_LEN/2);
	private static final double STABLE_DELTA = 0.4;
	private static final double 	JUMP_DELTA = 1.5;
	private static final double 	BUMP_DELTA = 0.4;		//peak - valley
	private static final double SMALL_DELTA = 0.2;		//peak - valley
	private static final double	BUMP_THRESHOLD = 3.0;
	private static final int	BUMP_LEN = 20;
	private static final int	SMALL_LEN = 20;
	private static final double		 MIN_AMPLITUDE = 1.0;
	private static final double		 MAX_AMPLITUDE = 4.0;
	private static final double		 CAP_AMPLITUDE = 6.0;
	private static final int	AMPLITUDE_LEN = 15;
	private static final int	SUSTAIN_COUNT = 15;
	private static final double		 RATIO = 0.75;
	private static final double SHAKE_LEVEL = 3.0;
	private static final int	HYSTERESIS = 2;
	private static final int	WINDOW_SCALE_INIT = 5;

	private static final int INITIAL_DIRECTION = 1;

	private int		windowScale;
	private double meanAccel = 0;
	
	private double		lastAccel;
	private int			motionTimer = 0;
	private double		activityLevel;
	private int 		jumpTimer;
	private int 		bumpFlag = 0;
	private int 		bumpCount;
	private int 		smallBumpCount;
	private int 		sustainedFlag;
	private double[] 	amplitudes;
	private double 		amplitudeSum;
	private int[] 		bumpFlags;
	private int 		bumpIndex;
	private int[] 		smallBumpFlags;
	private int 		smallBumpIndex;
	private int 		amplitudeIndex;
	private int 		direction;
	private double 		peak = 0.0;
	private double 		valley = 0.0;
	private int 		largeEventCount;
	private double[] 	xHistory;
	private double[] 	yHistory;
	private double[] 	zHistory;
	private static int 		activityScore = 0;
	private static boolean 	drivePosition = false;
	private static boolean 	sustained = false;
	
	/**
	 * With windowScale 5 the windows hold 5×15 = 75 amplitude slots and 5×20 = 100 slots for each
	 * bump window; the 1 s alarm is armed as well.
	 */
	public void initialize() {
		windowScale = WINDOW_SCALE_INIT;
		meanAccel = 0.0;

		motionTimer = 0;
		activityLevel = ACTIVITY_INIT;
		bumpFlag = 0;
		direction = INITIAL_DIRECTION;
		peak = 0.0;
		valley = 0.0;
		
		sustainedFlag = 0;
		
		amplitudeIndex = 0;
		bumpIndex = 0;
		smallBumpIndex = 0;
		amplitudeSum = 0.0;
		bumpCount = 0;
		smallBumpCount = 0;
		lastAccel = 0.0;
		
		largeEventCount = 0;
		
		amplitudes = new double[windowScale * AMPLITUDE_LEN];
		bumpFlags = new int[windowScale * BUMP_LEN];
		smallBumpFlags = new int[windowScale * SMALL_LEN];
		Arrays.fill(amplitudes, 0.0);
		Arrays.fill(bumpFlags, 0);
		Arrays.fill(smallBumpFlags, 0);

		xHistory = new double[HISTORY_LEN];
		yHistory = new double[HISTORY_LEN];
		zHistory = new double[HISTORY_LEN];
		Arrays.fill(xHistory, 0.0);
		Arrays.fill(yHistory, 0.0);
		Arrays.fill(zHistory, 0.0);
		
		activityScore = 0;
		sustained = false;
		
		MobilityService.scheduleAlarm1s();
	}

    public void update(float x, float y, float z, int algorithmState, boolean gpsActive, boolean nearCar, boolean keepFastLoop) {

		// With windowScale 5, beta is 0.04, so the mean follows roughly the last 25 samples.
		double beta = 1.0 / (windowScale * 5.0);
		double alpha = 1.0 - beta;
		
		// Gravity is subtracted, so a device at rest reads near 0.
		double accel = Math.sqrt((double) x * x + (double) y * y + (double) z * z) - 9.8;
		
		// A rise of more than 1.5 between consecutive samples starts the jump timer at 10.
		if ( accel - lastAccel > JUMP_DELTA )
			jumpTimer = JUMP_TIMER_INIT;
		
		lastAccel = accel;

		meanAccel = alpha * meanAccel + beta * accel;

		
		if ( accel > SHAKE_LEVEL )
			motionTimer = TIMER_INIT;
		
		// The slot at each index is emptied and its old contribution removed before this sample
		// may fill it, so sums and counts cover only the last window length.
		amplitudeSum -= amplitudes[amplitudeIndex];
		if ( amplitudes[amplitudeIndex] > 0.0 )
			largeEventCount--;
		
		amplitudes[amplitudeIndex] = 0.0;

		bumpCount -= bumpFlags[bumpIndex];
		bumpFlags[bumpIndex] = 0;
		// decayBumpCount can lower bumpCount while flags are still in the window, so subtracting
		// them later could go negative.
		if ( bumpCount < 0 )
			bumpCount = 0;
		
		smallBumpCount -= smallBumpFlags[smallBumpIndex];
		smallBumpFlags[smallBumpIndex] = 0;
		if ( smallBumpCount < 0 )
			smallBumpCount = 0;
		
		// A swing is scored when a rise ends, at the first sample below the mean; e.g. peak 3.5
		// and valley -0.2 give 3.7 > 3.0, stored as a large event of 3.7 (capped at 6.0), which
		// also counts as a small bump but not a medium one.
		if ( direction == 1 ) {
			if ( accel > peak )
				peak = accel;
		
			if ( accel < meanAccel ) {
				if ( Math.abs(peak - valley) > BUMP_THRESHOLD ) {		
					double amp = Math.min(Math.max(Math.abs(peak - valley), MIN_AMPLITUDE),CAP_AMPLITUDE);
					amplitudes[amplitudeIndex] = amp;
					amplitudeSum += amp;
					largeEventCount++;
				} else if ( Math.abs(peak - valley) > BUMP_DELTA ) {
					bumpFlags[bumpIndex] = 1;
					bumpCount++;
				} 
				
				if ( Math.abs(peak - valley) > SMALL_DELTA ) {
					smallBumpFlags[smallBumpIndex] = 1;
					smallBumpCount++;
				}

				direction = -1;
				valley = accel;
			}
			
		} else if ( direction == -1 ) {
			if ( accel < valley )
				valley = accel;
			
			// Crossing above the mean starts a new rise from this sample.
			if ( accel > meanAccel ) {
				direction = 1;
					peak = accel;
			}
		}

		amplitudeIndex++;
		bumpIndex++;
		smallBumpIndex++;
		if ( amplitudeIndex >= windowScale * AMPLITUDE_LEN ) 
			amplitudeIndex = 0;
		if ( bumpIndex >= windowScale * BUMP_LEN )
			bumpIndex = 0;
		if ( smallBumpIndex >= windowScale * SMALL_LEN )
			smallBumpIndex = 0;
		
		// E.g. ten swings capped at 6.0 within the last 75 samples reach 60 and set the flag.
		if ( amplitudeSum >= 60.0 )
			sustainedFlag = 1;
		// (int)(0.75 × 20) is 15 medium bumps.
		if ( bumpCount >= (int)(RATIO * BUMP_LEN) )
			bumpFlag = 1;

		// Scored on the history before this sample is shifted in. Each axis adds at most 8, so the
		// total lies in 0–24, and anything above 15 latches sustained.
		activityScore = countSwings(xHistory) + countSwings(yHistory) + countSwings(zHistory);
		if ( activityScore > SUSTAIN_COUNT )
			sustained = true;
 
		double xmin, xmax;
		xmax = xmin = x;
		double ymin, ymax;
		ymax = ymin = y;

		// Shifts each history by one and drops the oldest entry; the min/max cover the new x and y
		// plus the 15 kept older values.
		for (int j = HISTORY_LEN - 1; j > 0; j--) {
			xHistory[j] = xHistory[j-1];
			yHistory[j] = yHistory[j-1];
			zHistory[j] = zHistory[j-1];

			// the two minimum bounds keep the running minimum, the two maximum bounds the maximum
			ymin = Math.min(ymin, yHistory[j]);
			
			xmin = Math.min(xmin, xHistory[j]);
			
			ymax = Math.max(ymax, yHistory[j]);
			
			xmax = Math.max(xmax, xHistory[j]);
		}
		
		xHistory[0] = x;
		yHistory[0] = y;
		zHistory[0] = z;

		// An x or y reading beyond ±8 anywhere in that span means that axis carried most of
		// gravity's 9.8.
		if ( ymax > 8 || xmax > 8
		|| ymin < -8 || xmin < -8	) {
			drivePosition = true;
		} else {
			drivePosition = false;
		}
		
		// Any matching condition keeps the 1 s loop; otherwise algorithmState 1 uses 15 s, recent
		// small bumps use 30 s, and the rest use 60 s.
		if (	( nearCar && largeEventCount > 1 && ( algorithmState == 4 || algorithmState == 5 )	) ||
				( largeEventCount > 1 && algorithmState == ParkingAlgorithm.STATE_MAYBE_PARKED ) ||
				( sustained && algorithmState == ParkingAlgorithm.STATE_ACTIVE ) ||
				keepFastLoop ||
				gpsActive
			) {
			// The alarm is rescheduled only when the interval differs, so steady conditions don't
			// re-arm it on every sample.
			if ( MobilityService.loopIntervalSeconds !=  1 )
				MobilityService.scheduleAlarm1s();
			
			return;
			
		} else if ( algorithmState == ParkingAlgorithm.STATE_ACTIVE ) {
			if ( MobilityService.loopIntervalSeconds !=  15 )
				MobilityService.scheduleAlarm15s();
			
			return;
			
		} else {
			if ( smallBumpCount > 0 ) {
				if ( MobilityService.loopIntervalSeconds !=  30 )
					MobilityService.scheduleAlarm30s();
				
				return;
			}
			
			if ( MobilityService.loopIntervalSeconds !=  60 )
				MobilityService.scheduleAlarm60s();
			
			return;
		}
	}
    
    /**
     * Compares each of the 8 newest entries with the entry 8 older; e.g. six differences above 2
     * and one of -3 give 6 low and 1 high swings, so 6 is returned.
     */
    public int countSwings(double[] arr) {
    	int lowSwings = 0;
    	int highSwings = 0;
    	
		for (int q =0; q <= HALF_HISTORY-1; q++) {
			int x = q + HALF_HISTORY;
			
			double check = arr[q] - arr[x];
			
			if ( check > 2.0 )
				lowSwings++;			
			if ( check < -2.0 )
				highSwings++;			
		}

		if ( lowSwings > highSwings )
			return lowSwings;
		else
			return highSwings;
    }
    
	/**
	 * Stays 1 for 5 calls of decayMotionTimer after a sample above 3.0.
	 */
	public int isMoving() {
		if ( motionTimer > 0 )
			return 1;
		
		return 0;
	}

	public int isJumping() {
		if ( jumpTimer > 0 )
			return 1;
		
		return 0;
	}

	public int  isActive() {
		if ( activityLevel > 0.0 )
			return 1;
		
		return 0;
	}

	public int getActivityScore() {
		return activityScore;
	}
	
	public boolean isInDrivePosition() {
		return drivePosition;
	}
	public boolean isSustained() {
		return sustained;
	}
	/**
	 * Besides initialize, this is the only way to clear the latch; update never resets it.
	 */
	public void clearSustained() {
		sustained = false;
	}

	public void	decayMotionTimer() {
		if ( motionTimer > 0 ) {
			--motionTimer;
		}
	}

	public void	decayJumpTimer() {
		if ( jumpTimer > 0 ) {
			--jumpTimer;
		}
	}

	public void 	onIdle() {
	}

	public void	decayBumpFlag() {
		if ( bumpFlag > 0 ) {
			bumpFlag--;
		}
	}

	public void	decayBumpCount() {
		if ( bumpCount > 0 ) {
			bumpCount--;
		}
	}

	public int getBumpCount() {
    	return bumpCount;
    }

	public int	hasBumpFlag() {
		if ( bumpFlag > 0 )
			return 1;
		
		return 0;
	}

	public int 	hasSustainedFlag() {
		if ( sustainedFlag > 0 )
			return 1;
		
		return 0;
	}

	public void	decaySustainedFlag() {
		if ( sustainedFlag > 0 )
			sustainedFlag--;
	}

	public int 	getLargeEventCount() {
		return largeEventCount;
	}
}
