/*
 * Holds app state as string key/value pairs in one Properties map. Typed setters turn numbers into
 * text by concatenation, and getters parse them back, giving a default or null when the key is
 * missing. The sound flags only record presence: each setter stores "true", and each getter tests
 * whether the key exists. serialize writes each entry as a key=value line, and load rebuilds the
 * map from such text, replacing everything held before.
 */
package app.core;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Abstracting the preference access
 */
public class StateStore {

	/**
	 * Every accessor, serialize and load share this one map. It starts empty, so until a value is
	 * set or loaded each getter returns its default or null.
	 */
	private Properties props;

	/**
	 * Constructor
	 */
	public StateStore(){
		props = new Properties();
	}

	/**
	 * get/set play sound
	 */
	public void setPlaySound() {
		// Once set, a flag can only be removed by clear or by a load whose text lacks the key. The
		// stored "true" is never read back.
		props.setProperty("playSound", "true");		
	}

	public boolean isPlaySound() {
		// Only the key's presence counts, so a loaded line "playSound=false" still makes this
		// return true.
		return props.getProperty("playSound")!=null;
	}
	
	public void setPlayMovementSound() {
		props.setProperty("playMovementSound", "true");		
	}

	public boolean isPlayMovementSound() {
		return props.getProperty("playMovementSound")!=null;
	}
	
	public void setPlayMovementOriSound() {
		props.setProperty("playMovementOriSound", "true");		
	}

	public boolean isPlayMovementOriSound() {
		return props.getProperty("playMovementOriSound")!=null;
	}
	
	public void setPlayMobilityCommandSound() {
		props.setProperty("playMobilityCommandSound", "true");		
	}

	public boolean isPlayMobilityCommandSound() {
		return props.getProperty("playMobilityCommandSound")!=null;
	}
	
	public void setPlayWalkingSound() {
		props.setProperty("playWalkingSound", "true");		
	}
	
	public boolean isPlayWalkingSound(){
		return props.getProperty("playWalkingSound")!=null;
	}
	
	public void setPlayDrivingSound() {
		props.setProperty("playDrivingSound", "true");		
	}
	
	public boolean isPlayDrivingSound(){
		return props.getProperty("playDrivingSound")!=null;
	}
	
	public void setPlayGpsErrorSound() {
		props.setProperty("playGpsErrorSound", "true");		
	}
	
	public boolean isPlayGpsErrorSound(){
		return props.getProperty("playGpsErrorSound")!=null;
	}
	
	public void setPlayRestartErrorSound() {
		props.setProperty("playRestartErrorSound", "true");		
	}
	
	public boolean isPlayRestartErrorSound(){
		return props.getProperty("playRestartErrorSound")!=null;
	}
	
	public void setPlayCarExitSound() {
		props.setProperty("playCarExitSound", "true");		
	}
	
	public boolean isPlayCarExitSound(){
		return props.getProperty("playCarExitSound")!=null;
	}
	
	public void setPlayStartSound() {
		props.setProperty("playStartSound", "true");		
	}
	
	public boolean isPlayStartSound(){
		return props.getProperty("playStartSound")!=null;
	}
	
	public void setPlayStopSound() {
		props.setProperty("playStopSound", "true");		
	}
	
	public boolean isPlayStopSound(){
		return props.getProperty("playStopSound")!=null;
	}
	
	public void setPlayLockedSound() {
		props.setProperty("playLockedSound", "true");		
	}
	
	public boolean isPlayLockedSound(){
		return props.getProperty("playLockedSound")!=null;
	}
	
	public void setPlayRadarSound() {
		props.setProperty("playRadarSound", "true");		
	}
	
	public boolean isPlayRadarSound(){
		return props.getProperty("playRadarSound")!=null;
	}
	
	public void setPlayRadarContSound() {
		props.setProperty("playRadarContSound", "true");		
	}
	
	public boolean isPlayRadarContSound(){
		return props.getProperty("playRadarContSound")!=null;
	}
	
	public void setPlaySoundParkingSpot() {
		props.setProperty("playSoundParkingSpot", "true");		
	}
	
	public boolean isPlaySoundParkingSpot(){
		return props.getProperty("playSoundParkingSpot")!=null;
	}
	
	public void setPlaySoundParkingSpot2() {
		props.setProperty("playSoundParkingSpot2", "true");		
	}
	
	public boolean isPlaySoundParkingSpot2(){
		return props.getProperty("playSoundParkingSpot2")!=null;
	}
	
	public void setPlayStartDeepSleep() {
		props.setProperty("playStartDeepSleep", "true");		
	}
	
	public boolean isPlayStartDeepSleep(){
		return props.getProperty("playStartDeepSleep")!=null;
	}
	
	public void setPlayStopDeepSleep() {
		props.setProperty("playStopDeepSleep", "true");		
	}
	
	public boolean isPlayStopDeepSleep(){
		return props.getProperty("playStopDeepSleep")!=null;
	}
	
	/**
	 * get/set prevent suspend
	 */
	public void setScrOnChecked(boolean checked){
		// A boolean is stored as "true" or "false", but the getter hands back that raw text, or
		// null if it was never set.
		props.setProperty("ScrOnChecked", checked+"");
	}

	public String getScrOnChecked(){
		return props.getProperty("ScrOnChecked");
	}

	//current algorithm State color
	public void setStateColor(int state, int color){
		// Stored as "state,color", e.g. 3 and -65536 become "3,-65536"; callers must split it themselves.
		props.setProperty("StateColor", state+","+color);
	}

	//current algorithm State color
	public String getStateColor(){
		// Returns the combined "state,color" text, or null if it was never set.
		return props.getProperty("StateColor");
	}

	//current algorithm State
	public void setState(int state){
		props.setProperty("State", state+"");
	}

	public int getState(){
		// Gives 0 when unset. A non-integer value brought in by load makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(props.getProperty("State", "0"));
	}

	// measure of time 
	public void setParkingTime(long time){
		props.setProperty("ParkingTime", time+"");
	}

	public long getParkingTime(){
		// The default -1 tells "never set" apart from a stored time of 0.
		return Long.parseLong(props.getProperty("ParkingTime", "-1"));
	}

	//measure of time 
	public void setDriving(long time){
		props.setProperty("Driving", time+"");
	}

	public long getDriving(){
		return Long.parseLong(props.getProperty("Driving", "0"));
	}

	//measure of time 
	public void setWalking(long time){
		props.setProperty("Walking", time+"");
	}

	public long getWalking(){
		return Long.parseLong(props.getProperty("Walking", "0"));
	}

	//text
	public void setDrivingCnt(String text){
		// Any text is stored here, though the getter's default "0" looks numeric; WalkingCnt, by
		// contrast, is a long.
		props.setProperty("DrivingCnt", text);
	}

	public String getDrivingCnt(){
		return props.getProperty("DrivingCnt", "0");
	}

	//counter
	public void setWalkingCnt(long val){
		props.setProperty("WalkingCnt", val+"");
	}

	public long getWalkingCnt(){
		return Long.parseLong(props.getProperty("WalkingCnt", "0"));
	}

	//text
	public void setStall(String text){
		props.setProperty("Stall", text);
	}

	public String getStall(){
		// The default "-1" comes back as text, not a number.
		return props.getProperty("Stall", "-1");
	}

	//sample rate
	public void setAccSAmpleRate(long val){
		props.setProperty("AccSAmpleRate", val+"");
	}

	public long getAccSAmpleRate(){
		// Gives 0 when unset; the key keeps its mixed-case spelling "AccSAmpleRate".
		return Long.parseLong(props.getProperty("AccSAmpleRate", "0"));
	}

	//text
	public void setBatteryLevel(String text){
		props.setProperty("BatteryLevel", text);
	}

	public String getBatteryLevel(){
		// This and the other text getters without a default return null when unset.
		return props.getProperty("BatteryLevel");
	}
	//text
	public void setAccuracyView(String text){
		props.setProperty("AccuracyView", text);
	}

	public String getAccuracyView(){
		return props.getProperty("AccuracyView");
	}


	//text
	public void setCellId(String text){
		props.setProperty("CellId", text);
	}

	public String getCellId(){
		return props.getProperty("CellId");
	}

	//text
	public void setCharge(String text){
		// The key is lowercase "charge"; keys are case-sensitive, so serialized text must use that
		// exact spelling.
		props.setProperty("charge", text);
	}

	public String getCharge(){
		return props.getProperty("charge");
	}

	//text
	public void setListenerStatus(String text){
		props.setProperty("ListenerStatus", text);
	}

	public String getListenerStatus(){
		return props.getProperty("ListenerStatus");
	}

	//text
	public void setAlgoStatus(String text){
		props.setProperty("AlgoStatus", text);
	}

	public String getAlgoStatus(){
		return props.getProperty("AlgoStatus");
	}

	// accuracy view
	public void setAccuracyViewColor(int red){
		// The int is stored as decimal text, and getAccuracyViewColor returns that text, not an
		// int.
		props.setProperty("AccuracyViewColor", red+"");
	}

	//accuracy view
	public String getAccuracyViewColor(){
		return props.getProperty("AccuracyViewColor");
	}

	//fix time
	public void setFixTime(String text){
		props.setProperty("FixTime", text);
	}

	public String getFixTime(){
		return props.getProperty("FixTime");
	}

	//approching
	public void setApproching(String text){
		props.setProperty("Approching", text);
	}

	public String getApproching(){
		return props.getProperty("Approching");
	}

	//GPSTime
	public void setGPSTime(String text){
		props.setProperty("GPSTime", text);
	}

	public String getGPSTime(){
		return props.getProperty("GPSTime");
	}

	//CarDistance
	public void setCarDistance(String text){
		props.setProperty("CarDistance", text);
	}

	public String getCarDistance(){
		return props.getProperty("CarDistance");
	}

	//orientation

	public void setOrientation(String azimuth, String pitch, String roll){
		// Properties rejects a null value with NullPointerException. If pitch is null, azimuth has
		// already been stored when the throw happens.
		props.setProperty("OrientationAzimuth", azimuth);
		props.setProperty("OrientationPitch", pitch);
		props.setProperty("OrientationRoll", roll);
	}

	public String getOrientationAzimuth(){
		return props.getProperty("OrientationAzimuth");
	}

	public String getOrientationPitch(){
		return props.getProperty("OrientationPitch");
	}

	public String getOrientationRoll(){
		return props.getProperty("OrientationRoll");
	}

	//gps data
	public void setGpsSensor(double lat, double lon, double speed){
		// Each double is stored as its toString text, e.g. 48.1 becomes "48.1". The getters parse
		// it back and default to 0, so an unset position reads as 0.0, 0.0.
		props.setProperty("GPSSensorLat", lat+"");
		props.setProperty("GPSSensorLong", lon+"");
		props.setProperty("GPSSensorSpeed", speed+"");
	}
	public double getGPSSensorLat(){
		return Double.parseDouble(props.getProperty("GPSSensorLat", "0"));
	}
	
	public double getGPSSensorLong(){
		return Double.parseDouble(props.getProperty("GPSSensorLong", "0"));
	}
	
	public double getGPSSensorSpeed(){
		return Double.parseDouble(props.getProperty("GPSSensorSpeed", "0"));
	}
	
	//restart counter
	public void setRestartCounter(int restartCounter){
		props.setProperty("RestartCounter", restartCounter+"");
	}
	
	public int getRestartCounter(){
		// Unlike most counters here, this defaults to 1 when unset.
		return Integer.parseInt(props.getProperty("RestartCounter", "1"));
	}
	
	//cell info
	public void setCellInfo(String cellInfo){
		props.setProperty("CellInfo", cellInfo);
	}
	
	public String getCellInfo(){
		// When unset, returns the text "Cell:" rather than null.
		return props.getProperty("CellInfo", "Cell:");
	}
	
	//restart counter and seconds
	public void setRestartCounterSeconds(long restartCounter, long seconds){
		// Stored as "count,seconds", e.g. 2 and 30 become "2,30"; the getter returns that text or
		// null.
		props.setProperty("RestartCounterSeconds", restartCounter+","+seconds);
	}
	public String getRestartCounterSeconds(){
		return props.getProperty("RestartCounterSeconds");
	}
	//time text
		public void setTimeText(String timeText){
			props.setProperty("TimeText", timeText);
		}
		public String getTimeText(){
			return props.getProperty("TimeText");
		}
		//app version
		public void setVersion(String version){
			props.setProperty("Version", version);
		}
		public String getVersion(){
			return props.getProperty("Version");
		}
		
		//debug text
		public void setDebugText(String debugText){
			// A value holding a line break is split by serialize and load, so only its first line
			// survives a round trip.
			props.setProperty("DebugText", debugText);
		}
		public String getDebugText(){
			return props.getProperty("DebugText");
		}
		
	public double getParkingSpotLat() {
		// Double.valueOf is unboxed to double; an unset key reads as 0.0.
		return Double.valueOf(props.getProperty("ParkingSpotLat", "0"));
	}

	public void setParkingSpotLat(double latitude) {
		props.setProperty("ParkingSpotLat", latitude+"");
	}

	public double getParkingSpotLong() {
		return Double.valueOf(props.getProperty("ParkingSpotLong","0"));
	}

	public void setParkingSpotLong(double longitude) {
		props.setProperty("ParkingSpotLong", longitude+"");
	}
	

	public void setParkingAccuracy(int parkingAccuracy) {
		props.setProperty("ParkingAccuracy", parkingAccuracy+"");
	}

	public double getParkingAccuracy() {
		// The value is parsed as an Integer but returned as a double, so a stored 25 reads back as
		// 25.0.
		return Integer.valueOf(props.getProperty("ParkingAccuracy", "0"));
	}
	
	public void setAlgoState(int algoState) {
		props.setProperty("AlgoState", algoState+"");
	}
		
	public double getAlgoState() {
		// As with getParkingAccuracy, the stored int is returned widened to double; the default is
		// 0.
		return Integer.valueOf(props.getProperty("AlgoState", "0"));
	}
	
	public void setParkDist(long parkDist) {
		props.setProperty("ParkDist", parkDist+"");
	}
		
	public long getParkDist() {
		// Gives 0 when unset; text that is not a long throws NumberFormatException.
		return Long.valueOf(props.getProperty("ParkDist", "0"));
	}
	
	public String getPredictedDestinationLat(){
		// When unset, returns empty text instead of null, so callers must test for emptiness, not
		// null.
		return props.getProperty("PredictedDestinationLat", "");
	}

	public void setPredictedDestinationLat(String predictedlat){
		props.setProperty("PredictedDestinationLat", predictedlat);
	}

	public String getPredictedDestinationLong(){
		return props.getProperty("PredictedDestinationLong", "");
	}

	public void setPredictedDestinationLong(String predictedLong){
		props.setProperty("PredictedDestinationLong", predictedLong);
	}

	/**
	 * Clears the Properties object
	 */
	public void clear(){
		// Removes every key, sound flags included, after which each getter falls back to its
		// default or null.
		props.clear();
	}

	/**
	 * Serializes the Properties object bypassing the Java object serialization
	 */
	public String serialize(){

		StringBuffer sb = new StringBuffer();

		// The map has no defaults table, so propertyNames lists only keys set here. The order
		// follows the hash table, not insertion.
		for (Enumeration enu = props.propertyNames();enu.hasMoreElements();){
			String key = (String)enu.nextElement();
			// Keys and values are written without escaping. Value "a\nb" under key x becomes lines
			// "x=a" and "b", and load keeps only "a".
			sb.append(key).append("=").append(props.getProperty(key)).append("\n");
		}
		// Returns an empty string when nothing has been set.
		return sb.toString();
	}

	/**
	 * Loads Properties object from custom serialized String
	 */
	public void load(String serStr){

		// Clearing first makes load replace the map rather than merge into it; keys missing from
		// serStr are lost.
		props.clear();

		// StringTokenizer skips empty tokens, so blank lines and a trailing newline produce
		// nothing.
		StringTokenizer st = new StringTokenizer(serStr,"\n");
		while(st.hasMoreTokens()){
			String tok = st.nextToken();
			// The split is at the first "=", so "k=a=b" yields key "k" and value "a=b".
			int idx = tok.indexOf('=');
			// A token without "=" (the rest of a value that held a line break) is skipped, as in
			// MessageCodec.decode.
			if (idx < 0)
				continue;
			String key = tok.substring(0,idx);
			// A line "k=" stores an empty value, which the presence-based sound getters still
			// count as set.
			String val = tok.substring(idx + 1,tok.length());
			props.setProperty(key, val);
		}
	}
}
