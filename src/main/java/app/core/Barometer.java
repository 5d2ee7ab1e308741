/*
 * Tracks relative altitude from the Android pressure sensor. onSensorChanged collects accepted
 * readings into a 25-slot buffer, and each full buffer is median-filtered by filterSamples, run
 * through a seven-state ascend/descent machine, turned into an elevation and broadcast with the
 * text from describe. handleCommand starts sampling or re-bases the levels, and the listener
 * unregisters itself once the state is quiet and delayTimer has run out. Pressure, levels,
 * altitude, elevation and the timers are static, so every instance shares them, and
 * saveState/restoreState copy them to a GeneralDataStore so a later instance can resume.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;

public class Barometer implements SensorEventListener {
	
	private static final String TAG = "Barometer";
	
	/**
	 * State changes happen at most once per full buffer; a move out of STABLE passes through a
	 * START_ state for confirmation, and the ASCEND and DESCENT states go through STABILIZATION on
	 * the way back to STABLE.
	 */
	public enum BarometerState { DRIVING, START_OF_ASCEND, ASCEND, STABILIZATION, STABLE, START_OF_DESCENT, DESCENT };

	/**
	 * pressure follows each block median quickly (0.3 weight), pressureLevel follows the median of
	 * medians slowly (0.1), and stablePressureLevel drifts only while STABLE (0.01), serving as
	 * the reference a climb or drop is measured from.
	 */
	public static double pressure = 1030;
	private static double pressureLevel = 1030; //in hPa  
	private static double stablePressureLevel = 1030;//in hPa 
	/**
	 * altitude accumulates only confirmed moves; elevation also adds the still unconfirmed gap
	 * between stablePressureLevel and pressure.
	 */
	public static double altitude = 0; //in m
	public static double elevation = 0;	//RelativeAltitude
    private static int hysteresis = 2; //samples
    /**
     * Counts full buffers during which sampling is forced to continue; it is reloaded to
     * maxDelayTimer on most transitions and decremented once per buffer.
     */
    private static int delayTimer = 10;
    private static int maxDelayTimer = 10;
 	
	/**
	 * A filtered pressure more than this above or below stablePressureLevel leaves STABLE; at 8.8
	 * m per hPa that is about 1.3 m.
	 */
	private final double changeThreshold = 0.15; //in hPa 

	/**
	 * sampleCount must equal blockSize squared: filterSamples reads blockSize blocks of blockSize
	 * samples and does nothing for any other buffer length.
	 */
	private final int sampleCount = 25;	
	private final int blockSize = 5;
	private final int startHysteresis = 2;	
	private final int stopHysteresis = 2;
		
	private Context context;
	private SensorManager sensorManager = null;
	private Sensor pressureSensor = null;
	private BarometerState state = BarometerState.STABLE; 

	private int sampleIndex = 0;
	private double[] samples = new double[sampleCount];
		
	private static final Boolean loggingEnabled = true;	//FOR DEBUGGING
	DecimalFormat formatter = new DecimalFormat("+###0.00;-###0.00");	//round values
	/**
	 * Debug output files on external storage, appended to only while loggingEnabled is set.
	 */
	File pressureFile = new File(Environment.getExternalStorageDirectory() + "/examplecorp/service/Altimeter/PressureData.txt");
	File stateFile = new File(Environment.getExternalStorageDirectory() + "/examplecorp/service/Altimeter/BarometerState.txt");
	
	public Barometer(Context parentContext) {
		this.context = parentContext;
	}
	
	public void setAltitude(double newAltitude) {
		altitude = newAltitude;
	}
	
 	public void enterDriving() {
 		state = BarometerState.DRIVING;
	}

	/**
	 * Re-bases both levels on the current filtered pressure and zeros altitude and elevation, so
	 * later elevation is measured from here; the state returns to STABLE even in the middle of a
	 * climb.
	 */
	public void reset() {
		state = BarometerState.STABLE;
		altitude = 0;
		elevation = 0;
		pressureLevel = pressure;
		stablePressureLevel = pressure;
		
		if (loggingEnabled == true)
			writeStateLog("resetDriving");
		
		Log.v(TAG,"aabb_resetDriving");
	}
	
	/**
	 * Appends one tab-separated line with the action and every level value; any I/O error is
	 * logged and swallowed so sensor handling continues.
	 */
	private void writeStateLog(String action){//FOR DEBUGGING
		String d = DateFormat.getDateTimeInstance().format(new Date());
		String text = "";
		BufferedWriter out = null;
		try{ 
			if (stateFile != null && stateFile.canWrite())
				stateFile.createNewFile();
	 
		    out = new BufferedWriter(new FileWriter(stateFile, true), 1024);
			text = d + "\t "+action+"\t ";
			text = text + "State:     " + state + "\t ";
			text = text + "Elevation: " + formatter.format(elevation) + "\t ";
			text = text + "Altitude:  " + formatter.format(altitude) + "\t ";
			text = text + "Pressure:  " + formatter.format(pressure) + "\t ";
			text = text + "Level:     " + formatter.format(pressureLevel) + "\t ";
			text = text + "Stable:    " + formatter.format(stablePressureLevel);
			out.write(text+"\n");
		    out.flush();
		    out.close();
		}
		catch(Exception e){
		    Log.v(TAG, "file append fail " + e.getMessage());	
		}
		finally{
			if (out != null)
				try { out.close(); } catch (Exception e) { }
		}		
	}	
	
	/**
	 * Only "START" and "RESET" act; other strings are ignored, and a null msg throws
	 * NullPointerException.
	 */
	public void handleCommand(String msg) {
		if (msg.equals("START")) {
			startSensor();
		} else if (msg.equals("RESET")) {
			reset();
		}
	}
	
	public void startSensor() {
		// Restarting at slot 0 discards any partly filled buffer from an earlier run.
		sampleIndex = 0;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		// Readings reach onSensorChanged on this listener until it unregisters itself.
		sensorManager.registerListener(this,pressureSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
		
	/**
	 * Uses the signed two-decimal format, so 1013.256 hPa reads +1013.26; this text goes out as
	 * DATAPASSED with every broadcast.
	 */
	public String describe() {
		String description = "";
		String d = DateFormat.getDateTimeInstance().format(new Date());
		description = d + "\n";
		description = description + "State:     " + state + " Tone_off" + "\n";
		description = description + "Elevation: " + formatter.format(elevation) + " m\n";
		description = description + "Altitude:  " + formatter.format(altitude) + " m\n";
		description = description + "Pressure:  " + formatter.format(pressure) + " hPa\n";
		description = description + "Level:     " + formatter.format(pressureLevel) + " hPa\n";
		description = description + "Stable:    " + formatter.format(stablePressureLevel) + " hPa";
		return description;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int stop = 0;		
		if (event.sensor.getType() != Sensor.TYPE_PRESSURE)
			return;
		// The raw value is logged before the range check, so rejected readings still appear in the
		// pressure file.
		if(loggingEnabled)
			appendPressure(event.values[0]);
			
		// Readings outside 400–1400 hPa are dropped without taking a buffer slot.
		if(event.values[0] > 1400 || event.values[0] < 400)
			return;
			
		samples[sampleIndex++] = event.values[0];
		// The rest runs only on every 25th accepted reading; stop stays 0 unless a quiet state
		// sets it.
		if(sampleIndex >= sampleCount || sampleIndex < 0 ) {//Filter samples if buffer full
			
			sampleIndex = 0;	
			filterSamples(samples);			
			
			switch (state) {
			
				case DRIVING:
					stop = 1; 
					break;
					
				case STABLE:	
					// Rising pressure means losing height, so a positive gap starts descent
					// checks; e.g. stable 1013.00 and pressure 1013.20 give +0.20 > 0.15.
					if(pressure-stablePressureLevel > changeThreshold) {
						delayTimer = maxDelayTimer;		
						state = BarometerState.START_OF_DESCENT;
						hysteresis = startHysteresis;
						stop = 0;
						if (loggingEnabled == true)	//FOR DEBUGGING
							writeStateLog("D");
					} else if(pressure-stablePressureLevel < -changeThreshold) {
						delayTimer = maxDelayTimer;		
						state = BarometerState.START_OF_ASCEND;
						hysteresis = startHysteresis;
						stop = 0;
						if (loggingEnabled == true)	//FOR DEBUGGING
							writeStateLog("U");
					} else {
						stop = 1;
					}
					break;
					
				case START_OF_DESCENT: 
					stop = 0;
					// If the filtered pressure falls back below the slow level, the trend is
					// dropped as false; otherwise hysteresis must count down from 2 over
					// consecutive buffers before DESCENT is confirmed.
					if (pressure < pressureLevel) {
							state = BarometerState.STABLE; 
						if (loggingEnabled == true)	//FOR DEBUGGING
							writeStateLog("False");							
					} else if (--hysteresis == 0) {
							delayTimer = maxDelayTimer;
							state = BarometerState.DESCENT;						
						if (loggingEnabled == true)	//FOR DEBUGGING
							writeStateLog("DOWN");								
					}
					break;
					
				case DESCENT:
					stop = 0; 
					// DESCENT lasts while pressure stays at or above pressureLevel; once the fast
					// value dips under the slow one, the move has levelled off.
					if (pressure < pressureLevel) {
						state = BarometerState.STABILIZATION;
						delayTimer = maxDelayTimer;
						hysteresis = stopHysteresis;
						if (loggingEnabled == true)	//FOR DEBUGGING
							writeStateLog("DESCENT");
					}
					break;
					
				case START_OF_ASCEND: 
					stop = 0;				
					if (pressure > pressureLevel) {
							state = BarometerState.STABLE; 
						if (loggingEnabled == true)	//FOR DEBUGGING
							writeStateLog("False");							
					} else if (--hysteresis == 0) {
							delayTimer = maxDelayTimer;
							state = BarometerState.ASCEND;
						if (loggingEnabled == true)	//FOR DEBUGGING
							writeStateLog("UP");							
					}
					break;
					
				case ASCEND:
					stop = 0; 
					if (pressure > pressureLevel) {
						delayTimer = maxDelayTimer;
						state = BarometerState.STABILIZATION;
						hysteresis = stopHysteresis;
						if (loggingEnabled == true)	//FOR DEBUGGING
							writeStateLog("ASCEND");
					}
					break;
					
				case STABILIZATION: 
					stop = 0; 
					// Waits stopHysteresis buffers before committing the move.
					hysteresis--;
					if (hysteresis == 0) {
						delayTimer = maxDelayTimer;
						state = BarometerState.STABLE;
						// Adds 8.8 m per hPa of settled change; e.g. stable 1013.0 and level
						// 1012.5 give +4.4 m. The current pressure then becomes the new reference.
						altitude = altitude + 8.8*(stablePressureLevel-pressureLevel);
						stablePressureLevel = pressure;
						if (loggingEnabled == true)	//FOR DEBUGGING
							writeStateLog("<->");
					}
					break;	

				default:
					stop = 1;
					break;
			}
	
			// Example: altitude 4.4, stable 1012.5 and pressure 1012.4 give an elevation of 5.28
			// m.
			elevation = altitude + 8.8*(stablePressureLevel-pressure);
							
			// While the timer is non-zero the listener stays registered whatever the state, so
			// DRIVING and a quiet STABLE keep sampling for up to maxDelayTimer more buffers.
			if (delayTimer != 0) {
				delayTimer--;
				stop = 0;	
			}
	
	    
			// Sent after every full buffer, including the last one before unregistering.
			Intent intent = new Intent("com.example.altimeter.Barometer");
			intent.putExtra("DATASTORED", formatter.format(elevation));
			intent.putExtra("DATAPASSED", describe());
			context.sendBroadcast(intent);	
		
			if (stop!=0) {
				if(state != BarometerState.DRIVING & state != BarometerState.STABLE)
					delayTimer = maxDelayTimer;
					
				// A 0 line marks in the pressure file where sampling stopped.
				if (loggingEnabled == true)	//FOR DEBUGGING
					appendPressure(0);
				// Sampling ends here; startSensor must be called again to resume.
				sensorManager.unregisterListener(this);		
			}
		}
	}
   
   
	/**
	 * Values are narrowed to float; the sample buffer and sampleIndex are not saved.
	 */
	public void saveState(GeneralDataStore store) {
		store.setString("State", state.toString());
		store.setFloat("Pressure", (float) pressure);
		store.setFloat("PressureLevel", (float) pressureLevel);
		store.setFloat("StablePressureLevel", (float) stablePressureLevel);
		store.setFloat("Altitude", (float) altitude);
		store.setFloat("Elevation", (float) elevation);
		store.setInt("Hysteresis", hysteresis);		
		store.setInt("DelayTimer", delayTimer);		
		store.setInt("MaxDelayTimer", maxDelayTimer);		
	}
	
	/**
	 * load must run before the reads. A stored state name that is not an enum constant makes
	 * valueOf throw IllegalArgumentException, and missing keys fall back to the initial field
	 * values.
	 */
	public void restoreState(GeneralDataStore store) {
		store.load(context);	
		state = BarometerState.valueOf(store.getString("State", BarometerState.STABLE.toString()));
		pressure = store.getFloat("Pressure", 1030.0f); 
		pressureLevel = store.getFloat("PressureLevel", 1030.0f); 
		stablePressureLevel = store.getFloat("StablePressureLevel", 1030.0f); 
		altitude = store.getFloat("Altitude", 0.0f); 
		elevation = store.getFloat("Elevation", 0.0f); 
		hysteresis = store.getInt("Hysteresis", startHysteresis); 
		delayTimer = store.getInt("DelayTimer", 10); 
		maxDelayTimer = store.getInt("MaxDelayTimer", 10); 
	}
	
	
	/**
	 * Appends one value per line; errors are logged and ignored.
	 */
	public void appendPressure(double appData){//FOR DEBUGGING
		String text = "";
		BufferedWriter out = null;
		try{ 
			if (pressureFile != null && pressureFile.canWrite())
				pressureFile.createNewFile();
	 
		    out = new BufferedWriter(new FileWriter(pressureFile, true), 1024);
			text = Double.toString(appData) ;
			out.write(text+"\n");
		    out.flush();
		    out.close();
		}
		catch(Exception e){
		    Log.v(TAG, "file append fail " + e.getMessage());	
		}
		finally{
			if (out != null)
				try { out.close(); } catch (Exception e) { }
		}		
	}
	

	/**
	 * Each 5-sample block yields its median, so up to two outliers in a block never reach the
	 * output. pressure moves 30% toward each of the 5 medians in turn, and then pressureLevel
	 * moves 10% toward the median of those medians.
	 */
	public void filterSamples(double[] list) {

		if(list.length != sampleCount)
			return;

		double []median = new double[blockSize];
		double []block = new double[blockSize];
		
		for (int i = 0; i < blockSize; i++) {//Median block filter
			 
			for (int j = 0; j < blockSize; j++) {
				block[j] = list[(i*blockSize)+j];
			}
			
			Arrays.sort(block); //quicksort
	
			// blockSize/2 is index 2, the middle of 5 sorted values.
			median[i]=block[blockSize/2];
			
			pressure = pressure * 0.7 + median[i] * 0.3; //Exponentional Moving Average
		}
		
		Arrays.sort(median); //quicksort
		
		pressureLevel = pressureLevel * 0.9 + median[blockSize/2] * 0.1;
		
		// The reference drifts only while STABLE, so during a move it stays where the move began.
		if(state == BarometerState.STABLE)
			stablePressureLevel = stablePressureLevel * 0.99 + median[blockSize/2] * 0.01;
	}
	
}
