package app.core;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Properties;

/**
 * Keeps per-spot statistics as flat properties. Keys are "<Key>_<spot>" or "<Key>_<spot>_<slot>",
 * and the file lives on external storage.
 */
public class ParkingDataStore {
	
 	public static final String 		KEY_PARKING_HOUR = "HourOfParkingAtThisSpot";
 	public static final String 		KEY_PARKING_DAY = "DayOfParkingAtThisSpot";
 	public static final String 		KEY_TOTAL_PARKINGS = "TotalParkingsAtThisSpot";
 	public static final String 		KEY_PARKING_LENGTH = "LengthOfParkingAtThisSpot";
 	public static final String		KEY_LAT="Lat";
 	public static final String		KEY_LONG="Long";
 	public static final String 		KEY_START_TIME = "CurrentParkingStartTime";
 	public static final String		KEY_START_HOUR ="CurrentParkingStartHour";
 	public static final String		KEY_NUMBER = "Number";
 	public static final String 		KEY_PARKING_COUNTER = "ParkingPlaceCounter";
 	public static final String 		KEY_CURRENT_INDEX = "CurrentParkingIndex";
 	public static final String 		KEY_PARKING_DETECTED= "ParkingDetected";

 	static final String DIRECTORY_PATH = "/fenronor/service/";
 	static final String FILE_NAME = "/ParkingData.txt";
	Properties	properties	= new Properties();
	File directory = new File(Environment.getExternalStorageDirectory()+DIRECTORY_PATH);
	
	private static final int HOURS_PER_DAY = 24;
	private static final int DAYS_PER_WEEK = 7;
	private static final int MAX_LENGTH_SLOTS = 10;	

	public int getParkingPlaceCounter () {
		return Integer.valueOf(properties.getProperty(KEY_PARKING_COUNTER,"0"));
	}
	public void setParkingPlaceCounter (int counter){
		properties.setProperty(KEY_PARKING_COUNTER, Integer.toString(counter));
	}
	public long getCurrentParkingStartTime(){
		// There is no default here. A missing key throws NumberFormatException.
		return Long.valueOf(properties.getProperty(KEY_START_TIME));
	}
	public void setCurrentParkingStartTime(long startTime){
		properties.setProperty(KEY_START_TIME, Long.toString(startTime));
	}
	public int getCurrentParkingStartHour (){
		// -1000 is returned when the key is absent. It lies outside every hour of the day.
		return Integer.valueOf(properties.getProperty(KEY_START_HOUR,"-1000"));
	}
	public void setCurrentParkingStartHour (int hour){
		properties.setProperty(KEY_START_HOUR, Integer.toString(hour));
	}
	public int getCurrentParkingIndex(){
		return Integer.valueOf(properties.getProperty(KEY_CURRENT_INDEX, "0"));
	}
	public void setCurrentParkingIndex(int index){
		properties.setProperty(KEY_CURRENT_INDEX, Integer.toString(index));
	}
	public boolean isParkingDetected(){
		// The default "0" parses as false. Only "true", in any case, gives true.
		return Boolean.valueOf(properties.getProperty(KEY_PARKING_DETECTED, "0"));
	}
	public void setParkingDetected(boolean detect){
		properties.setProperty(KEY_PARKING_DETECTED, Boolean.toString(detect));
	}
	
	
	/**
	 * Writes exactly 7 day, 10 length and 24 hour slots for this index and overwrites earlier
	 * values. Shorter arrays throw ArrayIndexOutOfBoundsException, and extra elements are not
	 * stored.
	 */
	public void saveSpot (ParkingSpots.ParkingSpot spot, int index)
	{
		setLat(index,spot.lat);
		setLong(index, spot.lon);
		setStartTime(index,spot.startTime);						// the start time of this parking
		setStartHour(index,spot.startHour);
		
		setTotalParkings(index, spot.totalParkings);
		saveDays(index,spot.days,DAYS_PER_WEEK);
		saveLengths(index,spot.lengths,MAX_LENGTH_SLOTS);
		saveHours(index,spot.hours,HOURS_PER_DAY);	
		
	}
	/**
	 * Fills the given spot in place and returns that same object. Every key for numSpot must
	 * already exist, for example from saveSpot, or parsing throws. The arrays must hold at least
	 * 7, 10 and 24 slots.
	 */
	public ParkingSpots.ParkingSpot loadSpot (int numSpot, ParkingSpots.ParkingSpot spot)
	{
		
		spot.lat=getLat(numSpot);
		spot.lon=getLong(numSpot);
		spot.startTime=getStartTime(numSpot);
		spot.startHour=getStartHour(numSpot);
		spot.totalParkings=getTotalParkings(numSpot);
		for (int q=0; q <DAYS_PER_WEEK; q++)
			spot.days[q]=getDay(numSpot,q);
		for (int q=0; q <MAX_LENGTH_SLOTS; q++)
			spot.lengths[q]=getLength(numSpot,q);
		for (int q=0; q <HOURS_PER_DAY; q++)
			spot.hours[q]=getHour(numSpot,q);
		return spot;
		
	}
	
	private float getLat (int sp)
	{
		// For spot 3 this builds the key "Lat_3".
		String spString = KEY_LAT +"_"+Integer.toString(sp);
		// A missing key makes Float.valueOf throw NullPointerException.
		return Float.valueOf(properties.getProperty(spString));
	}
	private float getLong (int sp)
	{
		String spString = KEY_LONG +"_"+Integer.toString(sp);
		return Float.valueOf(properties.getProperty(spString));
	}
	private long getStartTime (int sp)
	{
		String spString = KEY_START_TIME +"_"+Integer.toString(sp);
		return Long.valueOf(properties.getProperty(spString));
	}
	private int getStartHour (int sp)
	{
		String spString = KEY_START_HOUR +"_"+Integer.toString(sp);
		return Integer.valueOf(properties.getProperty(spString));
	}	
	private int getTotalParkings(int sp)
	{
		String spString = KEY_TOTAL_PARKINGS +"_"+Integer.toString(sp);
		return Integer.valueOf(properties.getProperty(spString));
	}
	private int getDay (int sp, int spDay)
	{
		// For spot 3, day slot 6, this builds the key "DayOfParkingAtThisSpot_3_6".
		String spString = KEY_PARKING_DAY+"_"+Integer.toString(sp)+"_"+Integer.toString(spDay);
		return Integer.valueOf(properties.getProperty(spString));
	}
	private int getLength (int sp, int spLen)
	{
		String spString = KEY_PARKING_LENGTH+"_"+Integer.toString(sp)+"_"+Integer.toString(spLen);		
		return  Integer.valueOf(properties.getProperty(spString));
	}
	private int getHour (int sp, int spHour)
	{
		String spString = KEY_PARKING_HOUR+"_"+Integer.toString(sp)+"_"+Integer.toString(spHour);		
		return  Integer.valueOf(properties.getProperty(spString));
	}		
	
	private void setLat(int sp, float value)
	{
		String spKEY = KEY_LAT+"_"+Integer.toString(sp);
		properties.setProperty(spKEY, Float.toString(value));
	}
	private void setLong(int sp,float value)
	{
		String spKEY = KEY_LONG+"_"+Integer.toString(sp);
		properties.setProperty(spKEY, Float.toString(value));
	}
	private void setStartTime(int sp, long value)
	{
		String spKEY=KEY_START_TIME+"_"+Integer.toString(sp);
		properties.setProperty(spKEY,Long.toString(value));
	}
	private void setStartHour(int sp, int value)
	{
		String spKEY=KEY_START_HOUR+"_"+Integer.toString(sp);
		properties.setProperty(spKEY,Integer.toString(value));
	}
	private void setTotalParkings(int sp,int value)
	{
		String spKEY = KEY_TOTAL_PARKINGS+"_"+Integer.toString(sp);
		properties.setProperty(spKEY, Integer.toString(value));		
	}
	/**
	 * Writes slots 0 to num-1 under prefix_q. num must not exceed the length of list.
	 */
	private void saveDays(int indx, int[] list, int num){
		String prefix = KEY_PARKING_DAY+"_"+Integer.toString(indx);
		String key;
		for(int q = 0; q < num ; q++){
			key = prefix+"_"+Integer.toString(q);
			properties.setProperty(key, Integer.toString(list[q]));
		}							
	}
	private void saveLengths(int indx, int[] list, int num){
		String prefix = KEY_PARKING_LENGTH+"_"+Integer.toString(indx);
		String key;
		for(int q = 0; q < num ; q++){
			key = prefix+"_"+Integer.toString(q);
			properties.setProperty(key, Integer.toString(list[q]));
		}
	}
	private void saveHours(int indx, int[] list, int num){
		String prefix = KEY_PARKING_HOUR+"_"+Integer.toString(indx);
		String key;
		for(int q = 0; q < num ; q++){
			key = prefix+"_"+Integer.toString(q);
			properties.setProperty(key, Integer.toString(list[q]));
		}
	}
	
	
	
	/**
	 * Merges into the current properties. Keys that are not in s keep their values.
	 */
	public void loadFromString (String s) {

	    try {
			properties.load(new ByteArrayInputStream(s.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * store() escapes characters outside printable ASCII, so the string is ASCII. It returns "" if
	 * writing fails.
	 */
	public String serialize () {
		ByteArrayOutputStream myst = new ByteArrayOutputStream ();		
		
		try{
			properties.store(myst,"");
			return myst.toString("UTF-8");
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return "";
	}

	/**
	 * The result of mkdirs is not checked. If the directory still cannot be made, opening the
	 * stream fails and the error is only logged. An existing file is replaced, not appended to.
	 */
	public void saveToFile(){
		if (!directory.exists() || !directory.isDirectory()){
			directory.mkdirs();
		}
		try{
			// File drops the trailing slash of DIRECTORY_PATH, so the leading slash of FILE_NAME
			// leaves one separator. The path becomes ".../fenronor/service/ParkingData.txt".
			String strP = directory.toString()+FILE_NAME;
			Writer w = new OutputStreamWriter (new FileOutputStream(strP),"UTF-8");
			try{
				w.write(serialize());

			}finally{
				w.close();
			}
		}catch (UnsupportedEncodingException e1){
			e1.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing file is only logged, and the properties are left unchanged. Loaded keys are merged
	 * into the current ones.
	 */
	public void loadFromFile (){
	
		try {
			String strP = directory.toString()+FILE_NAME;
			InputStream myst = new FileInputStream(strP);
				
			try{
		
				properties.load(myst);
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace ();
			}finally{
				myst.close();
			}
			}catch (UnsupportedEncodingException e){
				e.printStackTrace();
			} catch (FileNotFoundException e){
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

}
