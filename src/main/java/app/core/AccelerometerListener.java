/*
 * Handles each accelerometer event by timestamping it, keeping a running average of the time
 * between events, and passing only one event in every so many to the service's motion detector, so
 * that about one reading per 200 ms reaches it. All counters, readings and the algorithm state are
 * read and written through MobilityService's static location and state objects. The text buffers
 * and flush times belong to the service instance given to the constructor. When the log-file debug
 * flag is set, both the raw and the thinned-out readings are also appended as CSV lines and
 * written out at most once a minute.
 */
package app.core;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.LocationState;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

public class AccelerometerListener implements SensorEventListener {
	/**
	 * Used only for the per-instance log buffers and flush times; every counter goes through
	 * MobilityService's static state instead.
	 */
	final MobilityService mobilityService;

	public AccelerometerListener(MobilityService service) {
		this.mobilityService = service;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		// Events from any other sensor, or with fewer than three axis values, return before any
		// state is touched, so the code below can index values[0] to values[2].
		if (!(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values.length >= 3)) {
			return;
		}

		if ((MobilityService.debugFlags & MobilityService.FLAG_DEBUG) > 0) {
			Log.i("SamplePD",
					getClass().getName()
							+ " mAccelerometerEventListener.onSensorChanged enter ");
		}

		// elapsedRealtime is monotonic and keeps counting through deep sleep, so the intervals
		// stay valid if the wall clock is changed.
		MobilityService.LocationState.setAccelTime(
				MobilityService.getLocationState(),
				SystemClock.elapsedRealtime());

		// accumulate the interval since the previous sample
		if (LocationState.getLastAccelCheck(MobilityService.getLocationState()) != -1) {
			// A last-check time of -1 marks that there is no earlier event, so the first event
			// only records its time and adds neither an interval nor a sample.
			LocationState
					.setAccelSum(MobilityService.getLocationState(),
							LocationState.getAccelSum(MobilityService
									.getLocationState())
									+ (LocationState.getAccelTime(MobilityService
											.getLocationState()) - LocationState
											.getLastAccelCheck(MobilityService
													.getLocationState())));
			LocationState.setAccelSamples(MobilityService.getLocationState(),
					LocationState.getAccelSamples(MobilityService.getLocationState()) + 1);
		}
		// every 20 samples, average the intervals and derive the sample rate
		if (LocationState.getAccelSamples(MobilityService.getLocationState()) == 20) {
			// For example, 20 intervals totalling 400 ms give an average of 400 / 20 = 20 ms,
			// after which the sum and the count restart from 0.
			long count = LocationState.getAccelSamples(MobilityService
					.getLocationState());
			// Read before the average is updated, so the sample rate set below comes from the
			// previous window's average and trails it by one window.
			long previousInterval = LocationState.getAverageInterval(MobilityService
					.getLocationState());
			if (count > 0) {
				LocationState.setAverageInterval(MobilityService
						.getLocationState(), LocationState
						.getAccelSum(MobilityService.getLocationState()) / count);
			}

			LocationState.setAccelSum(
					MobilityService.getLocationState(), 0);
			LocationState.setAccelSamples(MobilityService.getLocationState(), 0);
			// Guards against dividing by zero. With a value of 10 the result is (int)(200/10 +
			// 0.5) = 20, and with 30 it is (int)(6.67 + 0.5) = 7, rounded to the nearest.
			if (previousInterval > 0) {
				// 200.0 / interval is the number of events that arrive in 200 ms, so forwarding
				// one in that many sends roughly one reading every 200 ms to the detector.
				LocationState.setSampleRate(MobilityService
						.getLocationState(), (int) (200.0
						/ previousInterval + 0.5));
			}

			// The status log is given the average interval in milliseconds, not the derived rate.
			MobilityService.getStatusLog().setAccSAmpleRate(LocationState.getAverageInterval(MobilityService.getLocationState()));

		}
		// The > 0 test keeps the -1 start marker from being counted as an interval.
		if (LocationState.getLastAccelCheck(MobilityService.getLocationState()) > 0
				&& LocationState.getAccelTime(MobilityService.getLocationState())
						- LocationState.getLastAccelCheck(MobilityService
								.getLocationState()) > MobilityService.StateData.getMaxAccelInterval(MobilityService.stateData)) {
			// remember the longest interval between samples
			MobilityService.StateData.setMaxAccelInterval(MobilityService.stateData,
					LocationState.getAccelTime(MobilityService.getLocationState())
							- LocationState.getLastAccelCheck(MobilityService
									.getLocationState()));
		}

		// Stored only after the interval sum and the maximum check, because both of them need the
		// previous event's time.
		LocationState.setLastAccelCheck(MobilityService.getLocationState(),
				LocationState.getAccelTime(MobilityService.getLocationState()));

		// increase accel count
		LocationState.setAccelCount(MobilityService.getLocationState(),
				LocationState.getAccelCount(MobilityService.getLocationState()) + 1);

		if ((MobilityService.debugFlags & MobilityService.FLAG_LOG_FILE) > 0) {
			LocationState.setSensorX(MobilityService.getLocationState(),
					event.values[0]);
			LocationState.setSensorY(MobilityService.getLocationState(),
					event.values[1]);
			LocationState.setSensorZ(MobilityService.getLocationState(),
					event.values[2]);
			// Every event becomes one CSV line of elapsed time, x, y, z and algorithm state, so
			// this buffer grows for the whole minute between flushes.
			String text = String
					.valueOf(LocationState.getAccelTime(MobilityService.getLocationState()));
			text += "," + LocationState.getSensorX(MobilityService.getLocationState());
			text += "," + LocationState.getSensorY(MobilityService.getLocationState());
			text += "," + LocationState.getSensorZ(MobilityService.getLocationState());
			text += "," + MobilityService.StateData.getAlgorithmState(MobilityService.stateData);
			text += "\n";
			MobilityService.setFastAccBuffer(mobilityService,
					MobilityService.getFastAccBuffer(mobilityService) + text);

			// Flush timing uses wall-clock time, unlike the elapsed-realtime stamps in the lines;
			// when there is no writer, initLogFiles runs and the minute's text is cleared without
			// being written.
			if (System.currentTimeMillis()
					- MobilityService.getFastOrigTime(mobilityService) > 60 * 1000) {
				try {
					if (MobilityService.LogFiles.getFastOrigWriter(MobilityService.getLogFiles()) != null) {
						MobilityService.LogFiles.getFastOrigWriter(MobilityService.getLogFiles())
								.write(MobilityService.getFastAccBuffer(mobilityService));
					} else {
						MobilityService.initLogFiles();
					}
					MobilityService.setFastAccBuffer(mobilityService, "");
					MobilityService.setFastOrigTime(mobilityService,
							System.currentTimeMillis());
				} catch (IOException e) {
					e.printStackTrace();
					// A failed write drops the buffered text but leaves the flush time unchanged,
					// so the next event tries to flush again.
					MobilityService.exceptionCount++;
					MobilityService.lastException = "mFastAccOrigLoggerFile";
					MobilityService.setFastAccBuffer(mobilityService, "");
				}

			}

		}

		// accelCount rises on every event and restarts at 0 when it reaches the rate, so with a
		// rate of 10 only every tenth event is stored and analysed below; a rate of 0 or 1 lets
		// every event through.
		if (LocationState.getAccelCount(MobilityService.getLocationState()) >= LocationState.getSampleRate(MobilityService
				.getLocationState())) {
			LocationState.setAccelCount(MobilityService.getLocationState(), 0);
			LocationState.setSensorX(MobilityService.getLocationState(),
					event.values[0]);
			LocationState.setSensorY(MobilityService.getLocationState(),
					event.values[1]);
			LocationState.setSensorZ(MobilityService.getLocationState(),
					event.values[2]);
			// Only the events that pass the rate check reach this second buffer, which is flushed
			// on its own one-minute clock.
			if ((MobilityService.debugFlags & MobilityService.FLAG_LOG_FILE) > 0) {
				final String text = String
                        .valueOf(LocationState.getAccelTime(MobilityService.getLocationState()))
                        + "," + LocationState.getSensorX(MobilityService.getLocationState())
                        + "," + LocationState.getSensorY(MobilityService.getLocationState())
                        + "," + LocationState.getSensorZ(MobilityService .getLocationState())
                        + "," + MobilityService.StateData.getAlgorithmState(MobilityService.stateData)
                        + "\n";
				MobilityService.setFastOrigBuffer(mobilityService,
						MobilityService.getFastOrigBuffer(mobilityService)
								+ text);

				if (System.currentTimeMillis()
						- MobilityService.getFastAccTime(mobilityService) > 60 * 1000) {
					try {
						if (MobilityService.LogFiles.getFastAccWriter(MobilityService.getLogFiles()) != null) {
							MobilityService.LogFiles.getFastAccWriter(MobilityService.getLogFiles())
									.write(MobilityService.getFastOrigBuffer(mobilityService));
						} else {
							MobilityService.initLogFiles();
						}
						MobilityService.setFastOrigBuffer(mobilityService,
								"");
						MobilityService.setFastAccTime(mobilityService,
								System.currentTimeMillis());
					} catch (IOException e) {
						e.printStackTrace();
						MobilityService.exceptionCount++;
						MobilityService.lastException = "mFastAccLoggerFile.write";
						MobilityService.setFastOrigBuffer(mobilityService,
								"");
					}

				}
			}

			// outside park states 0 and 3 the check time is refreshed;
			// otherwise the fix is kept on for ten minutes after the last check
			boolean shouldKeepGpsFixOn = false;
			if (MobilityService.StateData.getAlgorithmState(MobilityService.stateData) != ParkingAlgorithm.STATE_UNKNOWN
                    && MobilityService.StateData.getAlgorithmState(MobilityService.stateData) != ParkingAlgorithm.STATE_CONFIRMING) {
				MobilityService
						.setLastNavCheck(
								mobilityService,
								SystemClock.elapsedRealtime());
			} else if (MobilityService.getLastNavCheck(mobilityService)
					+ 600000L > SystemClock
					.elapsedRealtime()) {
				// For example, a last check at 1,000,000 ms of elapsed time keeps this flag set
				// until elapsed time passes 1,600,000 ms.
				shouldKeepGpsFixOn = true;
			}

			// The last argument is true when the fix state is 1, the ten-minute window is open,
			// the navigation algorithm is in MAYBE_PARKED, or hasLastCarBt holds while prediction
			// is enabled; the argument before it needs approach detection and isNearCar both true.
			MobilityService
					.getMotionDetector()
					.update(LocationState.getSensorX(MobilityService.getLocationState()),
							LocationState.getSensorY(MobilityService
									.getLocationState()),
							LocationState.getSensorZ(MobilityService
									.getLocationState()),
                            MobilityService.StateData.getAlgorithmState(MobilityService.stateData),
                            LocationState.isGpsActive(MobilityService
									.getLocationState()),
							MobilityService.getNavAlgorithm().isApproachDetectionEnabled()
									&& MobilityService.getNavAlgorithm()
											.isNearCar(),
							LocationState.getFixState(MobilityService
									.getLocationState()) == 1
									|| shouldKeepGpsFixOn
									|| MobilityService.getNavAlgorithm()
											.getState() == ParkingAlgorithm.STATE_MAYBE_PARKED
									|| (MobilityService.StateData.hasLastCarBt(MobilityService.stateData) && MobilityService.predictionEnabled));
		}

		if ((MobilityService.debugFlags & MobilityService.FLAG_DEBUG) > 0) {
			Log.i("SamplePD",
					getClass().getName()
							+ " mAccelerometerEventListener.onSensorChanged exit ");
		}
	}
}
