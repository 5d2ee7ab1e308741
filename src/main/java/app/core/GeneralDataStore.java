package app.core;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

// stores strings, integers, longs, etc. as properties in a private file
public class GeneralDataStore {
	
	
	private static GeneralDataStore instance = null;
	
	/**
	 * Set to true while save or load is touching the file. It is reset to false on every exit
	 * path, including after errors.
	 */
	public static boolean busy = false;

	private final String fileName = "GeneralData.txt";
	
	Properties	properties	= new Properties();

	private GeneralDataStore(Context context) {
		busy=false;
	}
	
	
	
	/**
	 * Returns the single shared store and creates it on the first call. The constructor ignores
	 * the context, so later calls never change which instance is returned.
	 */
	public static GeneralDataStore getInstance(Context context) {
		if (instance == null)
			instance = new GeneralDataStore(context);
		return instance;
	}
	
	
	// get, set methods
	public int getInt(String key, int defaultVal) {
		// The default is turned into text and parsed back. A stored value that is not a number
		// still throws NumberFormatException instead of giving the default.
		return Integer.valueOf(properties.getProperty(key, Integer.toString(defaultVal)));
	}
	
	public int getInt(String key) {
		// A missing key passes null to Integer.valueOf, which throws NumberFormatException.
		return Integer.valueOf(properties.getProperty(key));
	}
	
	public void setInt(String key, int value) {
		properties.setProperty(key, Integer.toString(value));
	}
	

	public long getLong(String key, long defaultVal) {
		return Long.valueOf(properties.getProperty(key, Long.toString(defaultVal)));
	}
	
	public long getLong(String key) {
		return Long.valueOf(properties.getProperty(key));
	}
	
	public void setLong(String key, long value) {
		properties.setProperty(key, Long.toString(value));
	}
	

	
	/**
	 * The default is used only when the key is absent. A stored empty string is returned as it is.
	 */
	public String getString(String key, String defaultVal) {
		String res = "";
		if (properties.getProperty(key) == null)
			res = defaultVal;
		else
			res = properties.getProperty(key);
		return res; 
	}
	
	public void setString(String key, String value) {
		properties.setProperty(key, value);
	}	

	
	
	public Float getFloat(String key, float defaultVal) {
		return Float.valueOf(properties.getProperty(key, Float.toString(defaultVal)));
	}
	
	public Float getFloat(String key) {
		return Float.valueOf(properties.getProperty(key));
	}
	
	public void setFloat(String  key, Float value) {
		properties.setProperty(key, Float.toString(value));
	}		
	
	
	
	public Double getDouble(String key, double defaultVal) {
		return Double.valueOf(properties.getProperty(key, Double.toString(defaultVal)));
	}
	
	public Double getDouble(String key) {
		return Double.valueOf(properties.getProperty(key));
	}
	
	public void setDouble(String  key, Double value) {
		properties.setProperty(key, Double.toString(value));
	}			

	
	public boolean getBoolean(String key, boolean defaultVal) {
		return Boolean.valueOf(properties.getProperty(key, Boolean.toString(defaultVal)));
	}
	
	public boolean getBoolean(String key) {
		return Boolean.valueOf(properties.getProperty(key));
	}
	
	public void setBoolean(String key, boolean value) {
		properties.setProperty(key,  Boolean.toString(value));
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
	 * Replaces the file in the app's private storage. The default-charset bytes equal the ASCII
	 * text produced by serialize.
	 */
	public void save (Context ctx) {
		try{
			FileOutputStream myst;
	        busy = true;
	        myst = ctx.openFileOutput(fileName, android.content.Context.MODE_PRIVATE);

			try{
				myst.write(serialize().getBytes());
			}finally{
				myst.close();
				busy = false;
			}
		}catch (UnsupportedEncodingException e1){
			e1.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		busy= false;
	
	}
	
	public void load(Context ctx)
	{		
		try{
			busy = true;
			FileInputStream myst = ctx.openFileInput(fileName);
		
			try{
				try{
					properties.load(myst);
				}catch(Exception e){
					e.printStackTrace();
				}			
			}finally{
				try{
					myst.close();
					busy = false;
				}catch(IOException e){
					e.printStackTrace();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}	   	
		busy = false;
	}
	

	
}
