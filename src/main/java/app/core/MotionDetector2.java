/*
 * Classifies accelerometer readings as moving or still from the variance of the acceleration
 * magnitude. reset must run before update, because it sets the smoothing factors, thresholds and
 * limits, which otherwise stay zero. Each update smooths the mean and variance, counts the sample
 * toward moving or still, and sets isMoving when a count reaches its limit.
 */
package app.core;

public class MotionDetector2 {

	// configurable parameters:
	private double meanSmoothing;
	private double varianceSmoothing;
	private int movingSampleCount;
	private int stillSampleCount;
	private double movementVarThreshold;
	private double stillVarThreshold;
	private int initialMean;
	
	// state variables
	private double mean;
	private double variance;
	private int isMoving;
	private int movingCount;
	private int stillCount;
	
	public void reset() {
		this.meanSmoothing = 0.75;
		this.varianceSmoothing = 0.75;
		this.movingSampleCount = 10;
		this.stillSampleCount = 30;
		this.movementVarThreshold = 0.015;
		this.stillVarThreshold = 0.007;
		this.initialMean = 10;
		this.isMoving = 0;
		this.mean  = this.initialMean;
		this.variance = 0;
		this.movingCount = 0;
		this.stillCount = 0;
	}
	
	public void update(float x, float y, float z) {
		// Magnitude of the acceleration vector. E.g. with mean 10 and a reading of 10.4, the mean
		// becomes 0.75*10 + 0.25*10.4 = 10.1. The variance becomes 0.25*0.3*0.3 = 0.0225, which
		// counts toward moving.
		final double value = Math.sqrt(x*x + y*y + z*z);
		
		// update mean
		this.mean = this.meanSmoothing * this.mean + (1.0 - this.meanSmoothing) * value;
		
		// update variance
		this.variance = this.varianceSmoothing * this.variance + (1.0 - this.varianceSmoothing) * (value - this.mean) * (value - this.mean);
		
		// update movingCount and stillCount
		if (this.variance >= this.movementVarThreshold) {
			// Moving samples need not be consecutive: movingCount is cleared only on a state
			// change, while any moving sample resets stillCount.
			this.movingCount++;
			this.stillCount = 0;
		}
		if (this.variance < this.movementVarThreshold) {
			this.stillCount++;
		}
		// A variance below 0.007 counts twice, so 15 very still samples reach the limit of 30,
		// against 30 samples between 0.007 and 0.015.
		if (this.variance < this.stillVarThreshold) {
			this.stillCount++;
		}
		
		// check for state change
		if (this.movingCount >= this.movingSampleCount) {
			// State changes fire even when already in that state, and both counters restart from
			// zero.
			this.isMoving = 1;
			this.movingCount = 0;
			this.stillCount = 0;
		}
		if (this.stillCount >= this.stillSampleCount) {
			this.isMoving = 0;
			this.movingCount = 0;
			this.stillCount = 0;
		}
	}
	
	public int isMoving() {
		return this.isMoving;
	}
}
