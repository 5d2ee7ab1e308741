/*
 * Keeps a set of named numeric and boolean state values as strings in one Properties object, with
 * typed getters and setters that convert to and from text. Each setter stores its value under a
 * fixed key, and each getter parses it back, falling back to a per-key default when the key is
 * absent. serialize turns the whole set into Properties text, and loadProperties reads such text
 * back, so state saved by one instance can be restored into another. Order of calls matters only
 * for the three getters without a default, which throw until their key is set or loaded.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class ParkingStateStore {

	/**
	 * Key strings used for storing and serializing; saved text is read back by these exact
	 * strings, so changing one makes previously saved values fall back to defaults.
	 */
	public final static String lastAlgorithmState = "dataStateVarsLastAlgorithmState";
	public final static String parkingSpotLat = "dataStateVarsParkingSpotLat";
	public final static String parkingSpotLong = "dataStateVarsParkingSpotLong";
	public final static String totalOnTime = "dataStateVarsTotalOnTime";
	public final static String maxDistanceFromCar = "dataStateVarsMaxDistanceFromCar";
	public final static String minimalDistanceFromCar = "dataStateVarsMinimalDistanceFromCar";
	public final static String powerConsumptionsMin = "powerConsamptionsMin";
	public final static String powerConsumptionsMax = "powerConsamptionsMax";
	public final static String powerConsumptionsAverage = "powerConsamptionsAverage";
	public final static String algorithmState = "dataStateVarsAlgorithmState";
	public final static String parkingStored = "dataStateVarsParkingStored";
	public final static String elapsedTime = "dataEllapsedTime";
	public final static String totalGpsTime = "dataStateVarsTotalGpsTime";
	public final static String approachingReportedCtr = "dataStateVarsApproachingReportedCtr";
	public final static String carBlueToothPresents = "carBlueToothPresents";
	public final static String walkingWasDetected = "dataStateVarsWalkingWasDetected";
	public final static String parkingTime = "dataStateVarsParkingTime";
	public final static String lastKnownDistanceFromCar = "dataStateVarsLastKnownDistanceFromCar";
	public final static String lastActivityTime = "dataLastActivityTime";
	public final static String timeSinceMaybeParked = "dataStateVarsTimeSinceMaybeParked";
	public final static String beforeFDrvTomeOut = "dataStateVarsBeforeFDrvTomeOut";
	public final static String accWorkInStandby = "accWorkInStandby";

	/**
	 * Single backing store shared by every accessor, serialize and loadProperties; values live
	 * here only as strings.
	 */
	Properties properties;
	
	long serviceCurrentTime;
	long serviceNumOfRuns;
	long serviceTotalTime;

	/**
	 * Starts empty, so a new store returns each getter's default, for example -1000 from
	 * getAlgorithmState() and false from isWalkingWasDetected().
	 */
	public ParkingStateStore(){
		properties = new Properties();
		serviceCurrentTime = 0;
		serviceNumOfRuns = 0;
		serviceTotalTime = 0;
	}	
	
	public long getLastActivityTime() {
		// No default here: if the key was never set or loaded, getProperty returns null and
		// Long.valueOf throws NumberFormatException.
		return Long.valueOf(properties.getProperty(lastActivityTime));
	}

	public void setLastActivityTime(long lastActivityTime) {
		// this. selects the static key constant, because the parameter of the same name shadows
		// it; every setter below follows the same pattern.
		properties.setProperty(this.lastActivityTime,Long.toString(lastActivityTime));
	}

	public long getElapsedTime() {
		// Like getLastActivityTime, throws NumberFormatException while the key is absent.
		return Long.valueOf(properties.getProperty(this.elapsedTime));
	}

	public void setElapsedTime(long ellapsedTime) {
		properties.setProperty(this.elapsedTime,Long.toString(ellapsedTime));
	}

	public int getAlgorithmState() {
		// Returns -1000 when nothing is stored; a stored text that is not an integer, such as one
		// loaded from edited text, throws NumberFormatException.
		return Integer.valueOf(properties.getProperty(algorithmState, "-1000"));
	}

	public void setAlgorithmState(int algorithmState) {
		properties.setProperty(this.algorithmState,Integer.toString(algorithmState));
	}

	public int getLastAlgorithmState() {
		return Integer.valueOf(properties.getProperty(lastAlgorithmState, "-1000"));
	}

	public void setLastAlgorithmState(int lastAlgorithmState) {
		properties.setProperty(this.lastAlgorithmState,Integer.toString(lastAlgorithmState));		
	}

	public double getParkingSpotLat() {
		// Double.toString in the setter and Double.valueOf here round-trip the exact double; the
		// missing-key default parses to -1000.0.
		return Double.valueOf(properties.getProperty(parkingSpotLat, "-1000"));
	}

	public void setParkingSpotLat(double parkingSpotLat) {
		properties.setProperty(this.parkingSpotLat,Double.toString(parkingSpotLat));
	}

	public double getParkingSpotLong() {
		return Double.valueOf(properties.getProperty(parkingSpotLong, "-1000"));
	}

	public void setParkingSpotLong(double parkingSpotLong) {
		properties.setProperty(this.parkingSpotLong,Double.toString(parkingSpotLong));
	}

	public long getTotalOnTime() {
		return Long.valueOf(properties.getProperty(totalOnTime, "-1000"));
	}

	public void setTotalOnTime(long totalOnTime) {
		properties.setProperty(this.totalOnTime,Long.toString(totalOnTime));
	}

	public long getTotalGpsTime() {
		return Long.valueOf(properties.getProperty(totalGpsTime, "-1000"));
	}

	public void setTotalGpsTime(long totalGpsTime) {
		properties.setProperty(this.totalGpsTime,Long.toString(totalGpsTime));
	}

	public long getParkingTime() {
		return Long.valueOf(properties.getProperty(parkingTime, "-1000"));
	}

	public void setParkingTime(long parkingTime) {
		properties.setProperty(this.parkingTime,Long.toString(parkingTime));
	}

	public int getParkingStored() {
		return Integer.valueOf(properties.getProperty(parkingStored, "-1000"));
	}

	public void setParkingStored(int parkingStored) {
		properties.setProperty(this.parkingStored,Integer.toString(parkingStored));
	}

	public int getMaxDistanceFromCar() {
		return Integer.valueOf(properties.getProperty(maxDistanceFromCar, "-1000"));
	}

	public void setMaxDistanceFromCar(int maxDistanceFromCar) {
		properties.setProperty(this.maxDistanceFromCar,Integer.toString(maxDistanceFromCar));
	}

	public long getTimeSinceMaybeParked() {
		return Long.valueOf(properties.getProperty(timeSinceMaybeParked, "-1000"));
	}

	public void setTimeSinceMaybeParked(long timeSinceMaybeParked) {
		properties.setProperty(this.timeSinceMaybeParked,Long.toString(timeSinceMaybeParked));
	}

	public boolean isWalkingWasDetected() {
		// Boolean.valueOf yields true only for the text true in any letter case, so a missing key
		// or any other stored text reads as false.
		return Boolean.valueOf(properties.getProperty(walkingWasDetected, "false"));
	}

	public void setWalkingWasDetected(boolean walkingWasDetected) {
		properties.setProperty(this.walkingWasDetected,Boolean.toString(walkingWasDetected));	
	}

	public int getBeforeFDrvTomeOut() {
		// Defaults to 0 rather than -1000, as does getApproachingReportedCtr.
		return Integer.valueOf(properties.getProperty(beforeFDrvTomeOut, "0"));
	}

	public void setBeforeFDrvTomeOut(int beforeFDrvTomeOut) {
		properties.setProperty(this.beforeFDrvTomeOut,Integer.toString(beforeFDrvTomeOut));	
	}

	public int getApproachingReportedCtr() {
		return Integer.valueOf(properties.getProperty(approachingReportedCtr, "0"));
	}

	public void setApproachingReportedCtr(int approachingReportedCtr) {
		properties.setProperty(this.approachingReportedCtr,Integer.toString(approachingReportedCtr));
	}

	public int getLastKnownDistanceFromCar() {
		return Integer.valueOf(properties.getProperty(lastKnownDistanceFromCar, "-1000"));
	}

	public void setLastKnownDistanceFromCar(int lastKnownDistanceFromCar) {
		properties.setProperty(this.lastKnownDistanceFromCar,Integer.toString(lastKnownDistanceFromCar));
	}

	public int getMinimalDistanceFromCar() {
		// No default: throws NumberFormatException until the key is set or loaded.
		return Integer.valueOf(properties.getProperty(minimalDistanceFromCar));
		
	}

	public void setMinimalDistanceFromCar(int minimalDistanceFromCar) {
		properties.setProperty(this.minimalDistanceFromCar,Integer.toString(minimalDistanceFromCar));
	}

	public float getPowerConsumptionsMin() {
		// Float.toString and Float.valueOf round-trip the float; a missing key gives -1.0f.
		return Float.valueOf(properties.getProperty(powerConsumptionsMin, "-1"));
	}

	public void setPowerConsumptionsMin(float powerConsumptionsMin) {
		properties.setProperty(this.powerConsumptionsMin,Float.toString(powerConsumptionsMin));
	}

	public float getPowerConsumptionsMax() {
		return Float.valueOf(properties.getProperty(powerConsumptionsMax, "-1"));
	}

	public void setPowerConsumptionsMax(float powerConsumptionsMax) {
		properties.setProperty(this.powerConsumptionsMax,Float.toString(powerConsumptionsMax));
	}

	public int getAccWorkInStandby() {
		return Integer.valueOf(properties.getProperty(accWorkInStandby, "-1"));
	}

	public void setAccWorkInStandby(int accWorkInStandby) {
		properties.setProperty(this.accWorkInStandby,Integer.toString(accWorkInStandby));
	}

	public int getCarBlueToothPresents() {
		return Integer.valueOf(properties.getProperty(carBlueToothPresents, "-1"));
	}

	public void setCarBlueToothPresents(int carBlueToothPresents) {
		properties.setProperty(this.carBlueToothPresents,Integer.toString(carBlueToothPresents));
	}

	public float getPowerConsumptionsAverage() {
		return Float.valueOf(properties.getProperty(powerConsumptionsAverage, "-1"));
	}

	public void setPowerConsumptionsAverage(float powerConsumptionsAverage) {
		properties.setProperty(this.powerConsumptionsAverage,Float.toString(powerConsumptionsAverage));
	}

	public long getServiceTotalTime() {
		// Service values use literal keys rather than the constants above, default to 0, and are
		// kept in properties like every other value, not in the like-named fields.
		return Long.valueOf(properties.getProperty("serviceTotalTime", "0"));
	}

	public void setServiceTotalTime(long serviceTotalTime) {
		properties.setProperty("serviceTotalTime",Long.toString(serviceTotalTime));
	}

	public long getServiceCurrentTime() {
		return Long.valueOf(properties.getProperty("serviceCurrentTime", "0"));
	}

	public void setServiceCurrentTime(long serviceCurrentTime) {
		properties.setProperty("serviceCurrentTime", Long.toString(serviceCurrentTime));
	}

	public long getServiceNumOfRuns() {
		return Long.valueOf(properties.getProperty("serviceNumOfRuns","0"));
	}

	public void setServiceNumOfRuns(long serviceNumOfRuns) {
		properties.setProperty("serviceNumOfRuns",Long.toString(serviceNumOfRuns));
	}
	
	/**
	 * Merges the text into properties: keys present in it overwrite current values and keys it
	 * lacks keep theirs, so load into a fresh store to restore an exact state. A null argument
	 * throws NullPointerException from getBytes; I/O errors are printed and not rethrown.
	 */
	public void loadProperties(String serializedDictionary) {
		try {
			properties.load(new ByteArrayInputStream(serializedDictionary.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Writes every entry in Properties text format, one key=value line each, for later use with
	 * loadProperties. Example: after setAlgorithmState(3) the text contains
	 * dataStateVarsAlgorithmState=3. Entry order follows the hash table, not insertion.
	 */
	public String serialize() {
		ByteArrayOutputStream byteArrayOutputStream;
		String serializedDictionary = "";
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			// The empty comment argument still makes store emit a comment line, which load
			// ignores.
			properties.store(byteArrayOutputStream, "");
			serializedDictionary = byteArrayOutputStream.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The empty string is returned if writing failed; loading it changes nothing.
		return serializedDictionary;
	}
}
