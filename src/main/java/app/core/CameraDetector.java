/*
 * Keeps an in-memory list of speed cameras and checks a driver's position, heading and speed
 * against it. Cameras are parsed line by line, each line of ten or more characters becoming a
 * SpeedCamera. The lines come either from plain text files in app storage or from a raw resource
 * that is decrypted first. Every load appends to the shared cameras list and then rebuilds
 * sortedCameras, the array that checkSpeed and isNearCamera scan, so queries find nothing until a
 * load has run. The int[] constructor only stores resource ids, the String constructor loads its
 * files at once, and reloadCameras clears the list and reads the same files again.
 */
package app.core;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraDetector {

	private static final String TAG="FenronorPDCameras";
	public static final int LOG_NONE = 0;
	public static final int LOG_ERROR = 1;
	public static final int LOG_WARN = 2;
	public static final int LOG_INFO = 3;
	public static final int LOG_DEBUG = 4;
	public static final int LOG_VERBOSE = 5;
	
	/**
	 * Used only in the debug log of isNearCamera, where degree gaps are divided by it.
	 */
	public static double DISTANCE_SCALE = 0.0225;
    public static double ROUTE_SCALE    = 0.0045;
    /**
     * Public and static, so changing it changes the search radius for every detector at once.
     */
    public static double NEAR_CAMERA_RADIUS    = 500; //meters
    /**
     * isNearCamera matches once a camera's distance minus the caller's radius drops below this;
     * e.g. 4500 m with radius 1000 gives 3500, which is under 4000, so it matches.
     */
    public static double ALERT_RADIUS    = 4000.0; //meters
    
    /**
     * Loads only append here, so clearing is done through clearCameras or reloadCameras;
     * getCameras returns this same list, not a copy.
     */
    ArrayList<SpeedCamera> cameras = new ArrayList<SpeedCamera>();
    /**
     * Copy of cameras that is sorted again after each load; while it is null, checkSpeed returns a
     * not-over hit and isNearCamera returns false.
     */
    SpeedCamera[] sortedCameras =  null;
    public boolean isLoaded= false;
    public boolean isRefreshing=false;
    int[] rawIds = null;
    public boolean isAvailable = false;
    private Context context;
    String[] fileNames; 
    
    /**
     * Only stores the ids; nothing is loaded, so the camera list stays empty until a load method
     * is called.
     */
    public CameraDetector(Context context, int[] rawIds){
    	 
    	this.context = context;
    	this.rawIds = rawIds;
    	if(cameras!=null) cameras.clear();
    	
    }
    /**
     * Loads every named file right away and keeps the names so that reloadCameras can read them
     * again.
     */
    public CameraDetector(Context context, String... names){
   	 if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
		Log.i(TAG, "CameraDataBase initiated, file is "+ names[0]);
   	 }
   	this.context = context;
  	this.fileNames = names;
   	if(cameras!=null) cameras.clear();
   	
   	loadFromFiles(fileNames);
   	
   }
    
       
    public void clearCameras()
    {      
    	if(cameras!=null) cameras.clear();
    }
    
    public ArrayList<SpeedCamera> getCameras(){
    	return cameras;
    }
    
    /**
     * Reads the whole resource into one buffer sized by available(), then decrypts and parses it
     * and returns the shared list; returns null if reading throws.
     */
    public ArrayList<SpeedCamera> loadFromRawResource(Context context, int id){
    	InputStream inputStream = context.getResources().openRawResource(id); 
    	byte[] buffer=null;
    	
    	
		
		try {
			buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			
		} catch (FileNotFoundException e) {
			if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
				Log.e(TAG, "Couldn't find the file " +id +" "+ e);
			}
			return null;
		} 
		catch (IOException e1) {
			if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
				Log.e(TAG, "Error reading file " +id +" "+ e1);
			}
			return null;
		} finally {
			// Runs in finally, so the stream is closed on both the success and the failure path.
			try { inputStream.close(); } catch (IOException e) { }
		}
		
		// Reached only after a successful read, because both catch blocks return first.
		loadEncrypted(buffer);
		
		return cameras;
    }
    
    /**
     * Reads each named file in turn. A file that cannot be read gives null and is skipped, and the
     * rest are decoded with the platform charset and parsed into the one shared list.
     */
    public ArrayList<SpeedCamera> loadFromFiles(String... names){
    	
    	byte[] buffer=null;
    	for(String s:names){
    		
    		buffer = readFileBytes(s);
    		if(buffer!=null){
    			String fileStr = new String(buffer);
    			 if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
    			Log.e(TAG, "speed cam file content" + fileStr);
    			 }
    			 
    			loadText(fileStr);
    			
     		}
    		
    	}
   
	    return cameras;
    }
    
    /**
     * Decrypts the buffer, decodes the result as UTF-16BE, splits it into lines, adds each parsed
     * camera to the list and rebuilds sortedCameras.
     */
    private void loadEncrypted(byte[]buffer){
    	final byte[] keyArray = new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    	byte[] buffer1 = null;
    	if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
    		Log.e(TAG, "buffer accepted is " +buffer[0] +", " + buffer[1] +", " + buffer[2]);
    	}
    	
		if(buffer==null){
			if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
				Log.e(TAG, "exception in decrypting the file - buffer is null");
			}	
		}
		
    	try {
			// Any exception from decryption is logged and swallowed, which leaves buffer1 null.
			buffer1 = CameraFileDecryptor.decrypt(keyArray, buffer);
		} 
    	catch (Exception e) {
			if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
				Log.e(TAG, "exception in decrypting the file "+ e);
			}
		}
    	try {
    		if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
    			Log.e(TAG, "buffer decrypted is " + buffer1[0] +", " + buffer1[1] +", " + buffer1[2]);
    		}
    		
			// Two bytes per character are read as UTF-16BE; text1 uses the platform charset and is
			// used only in the debug log.
			String text = new String(buffer1,"UTF-16BE");
			String text1 = new String(buffer1);
			
			if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
				Log.e(TAG, "text string is " + text);			
				Log.e(TAG, "text1 string is " + text1);
			}
			
			String[] lines = text.split("/\r\n|\r|\n");
			if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
	            Log.i("FenronorPDCameras", "number of lines in file " + lines.length);
			}

            for (int i = 0; i < lines.length; i++) {
				if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
				    Log.e(TAG, "speed cameras line " + lines[i]);
				}
                // Lines under ten characters, such as blank ones, are skipped before SpeedCamera
                // parses them.
                if (lines[i].length() < 10) {
                    continue;
                }
                SpeedCamera camera = new SpeedCamera(lines[i]);
                
				// Cameras for which isNear(0.0, 0.0) holds are left out of the list.
				if (!camera.isNear(0.0, 0.0)) {
                    cameras.add(camera);
				}
			}
		} catch (UnsupportedEncodingException e) {
			/* log the error */
			if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
				if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
					Log.e(TAG, "Issue with encoding"+ e);
				}
			}
		}
		
    	// Rebuilt from the whole list, so cameras from earlier loads are included; this path sorts
    	// with CameraComparator, while loadText uses CameraOrderComparator.
    	sortedCameras = new SpeedCamera[cameras.size()];
    	cameras.toArray(sortedCameras);
    	Arrays.sort(sortedCameras, new CameraComparator(this));
    }
    
    
    /**
     * Splits on \n only, so any \r from CRLF input stays at the end of each line.
     */
    private void loadText(String txt){
    	
		String[] lines = txt.split("\n");
        
        for(int i=0; i<lines.length; i++)
        {	if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
		        Log.e(TAG, "speed cameras data " + lines[i]);
        	}
	        if(lines[i].length()<10) continue;
			SpeedCamera camera = new SpeedCamera(lines[i]);
			if(!camera.isNear(0, 0))
			{
			    cameras.add(camera);	
			}
		}
        
        sortedCameras = new SpeedCamera[cameras.size()];
    	cameras.toArray(sortedCameras);
    	Arrays.sort(sortedCameras, new CameraOrderComparator(this));
    	
    }
    
    	
	/**
	 * Clears before rereading, so entries are replaced rather than doubled; fileNames is set only
	 * by the String constructor.
	 */
	public void reloadCameras(){
		if(cameras!=null) cameras.clear();
        if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
		    Log.i(TAG, "CameraDataBase updated, file is "+ fileNames);
        }
		loadFromFiles(fileNames);
	}
	
    private String readFileText(String fileName){
    	StringBuilder returnString = new StringBuilder();
        FileInputStream fIn = null;
        InputStreamReader isr = null;
        
        try{
        	fIn = context.createPackageContext(MobilityService.basePackage, 0).openFileInput(fileName);
        	fIn.available();
            isr = new InputStreamReader(fIn);
            BufferedReader input = new BufferedReader(isr);
            String line = "";
            while ((line = input.readLine()) != null) {
            	returnString.append(line + "\n");
                if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
                	Log.i("SpeedCameraDebug", "file line " + line);
                }
            }
        }catch (Exception e) {
        	if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
        		Log.i("SpeedCameraDebug", "issue with speed cam file "+ fileName+" "+e);
        	}
        } 

    	return returnString.toString();
    }
    
    /**
     * Opens the file from this app's own storage when MobilityService.internalStorage is set, and
     * otherwise from the storage of the MobilityService.basePackage package. Reads it into one
     * array sized by available() and returns null if opening or reading throws.
     */
    private byte[] readFileBytes(String fileName){
   	byte[] returnValue = null;
       FileInputStream fIn = null;
       
       try{
       	if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
       		Log.e(TAG, "open speed cam file "+ fileName);
       	}
    	if(MobilityService.internalStorage){
       		fIn = context.openFileInput(fileName);;
        }
        else{
        	fIn = context.createPackageContext(MobilityService.basePackage, 0).openFileInput(fileName);
        }
       	
    	returnValue = new byte[fIn.available()];
    	fIn.read(returnValue);
     
       }catch (Exception e) {
       	if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
       		Log.e(TAG, "exception open speed cam file "+e);
       	}
       } finally {
       	// fIn stays null when opening throws, so it is checked before closing.
       	if (fIn != null)
       		try { fIn.close(); } catch (IOException e) { }
       }
  
   	return returnValue;
   }

    /**
     * Scans sortedCameras in order and returns the first nearby camera that the driver is heading
     * toward while over its limit; if none is found, it returns overLimit false with limit 90.0
     * and index 0.
     */
    public CameraHit checkSpeed(double lng, double lat, int speedMps, int direction, boolean limitByTolerance){
    	// Multiplies by 3.6 to turn meters per second into km/h, e.g. 25 becomes 90.0.
    	double speed = 3.6 * speedMps;
    	if(sortedCameras!=null){
          for(int i=0; i<sortedCameras.length; i++)
          {
        	 boolean cameraFound = false;
        	 // cameras farther than NEAR_CAMERA_RADIUS are never considered.
        	 if (distanceMeters((new GeoPoint(lat, lng)), (new GeoPoint(sortedCameras[i].latitude, sortedCameras[i].longitude))) < NEAR_CAMERA_RADIUS)
              {				
	             if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
	        	     Log.i("SpeedCameraDebug", "Found Camera less than 0.5km !!");
	             }
	             int compass_diff = Math.abs(direction - sortedCameras[i].angle);
	             if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
                     Log.i("SpeedCameraDebug", direction + " " + compass_diff + "");
	             }
	             // The heading matches within 45 degrees either way, including across north:
	             // heading 350 against a camera angle of 10 gives a difference of 340, which is
	             // not below 315, so it matches.
	             cameraFound = !(compass_diff > 45 && compass_diff < 315);
					// The camera must also lie ahead. The cosine between the heading unit vector
					// and the raw degree offset to the camera must reach 0.8, about 37 degrees.
					// Heading 0 with the camera one degree north and one degree east gives 1/√2 ≈
					// 0.71, so it is rejected.
					double direction_x = Math.sin(direction * Math.PI / 180);
					double direction_y = Math.cos(direction * Math.PI / 180);
					double camera_x = sortedCameras[i].longitude - lng;
					double camera_y = sortedCameras[i].latitude - lat;
					double scalar_product = camera_x * direction_x + camera_y * direction_y;
					double length = Math.sqrt(camera_x * camera_x + camera_y * camera_y);
					if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
					    Log.i("SpeedCameraDebugDir", "appr factor: " + String.valueOf(scalar_product/length));
					}
					if (scalar_product/length < 0.8) {
						cameraFound = false;
					}
              }
				if(cameraFound)
                    {
                        if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
                            Log.i("SpeedCameraDebug", "Found Camera on the right direction !!!");
                        }
						if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
						    Log.i("SpeedCameraDebug", "speed: " + String.valueOf(speed) + " speed limit: " + String.valueOf(sortedCameras[i].speedLimit));
						}
                        // With limitByTolerance the limit is raised by 10 percent, so at a limit
                        // of 50 a speed of 54 passes and 56 triggers.
                        if(speed >( limitByTolerance ?sortedCameras[i].speedLimit * 1.1 : sortedCameras[i].speedLimit))
                        {
                        	if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
                        		Log.i("SpeedCameraDebug", "Above maximal speed !!!!");
                        	}
							// The index points into sortedCameras, not into the cameras list.
							return new CameraHit(true, sortedCameras[i].speedLimit, i);
                        }                          

                     }
			}
		  }
  			return new CameraHit(false, 90.0, 0);	
    }

    
    /**
     * Converts degrees to radians, then takes the great-circle distance by the spherical law of
     * cosines on an earth radius of 6,371,000 m.
     */
    public double distanceMeters(GeoPoint speedPos, GeoPoint cameraPos) {
        double my_lat = speedPos.latitude/180*Math.PI;
        double my_long = speedPos.longitude/180*Math.PI;
        double sp_lat = cameraPos.latitude/180*Math.PI;
        double sp_long = cameraPos.longitude/180*Math.PI;
        return StrictMath.abs((Math.acos(Math.sin(my_lat) * Math.sin(sp_lat) + Math.cos(my_lat) * Math.cos(sp_lat) * Math.cos(sp_long - my_long)) * 6371000));
    }
    
    /**
     * A latitude/longitude pair that can be changed; because it is an inner class, each instance
     * needs an enclosing detector.
     */
    public class GeoPoint{
    	public double latitude;
    	public double longitude;
    	
    	public GeoPoint(double lat, double lng){
    		latitude = lat;
    		longitude = lng;
    	}
    }
    /**
     * Returns true as soon as any camera lies within ALERT_RADIUS plus radius meters, and stops at
     * the first such camera. The smallest latitude and longitude gaps it tracks only feed the
     * debug log.
     */
    public boolean isNearCamera(double lng, double lat, double radius){
    	boolean retVal = false;
    	double minDiffLat=1000;
    	double minDiffLng=1000;
    	GeoPoint currentLoc = new GeoPoint(lat, lng);
    	// A single point is reused and overwritten for each camera instead of being created anew
    	// on every pass.
    	GeoPoint cameraLoc = new GeoPoint(0.0, 0.0);
    	if(sortedCameras!=null){
    		for (int i=0; i< sortedCameras.length; i++){
    			cameraLoc.latitude = sortedCameras[i].latitude;
    			cameraLoc.longitude = sortedCameras[i].longitude;
    			if((distanceMeters(currentLoc, cameraLoc) - radius) < ALERT_RADIUS){
    				retVal = true;
    			}
				double currentDiffLng = Math.abs(sortedCameras[i].longitude - lng);
		    	double currentDiffLat = Math.abs(sortedCameras[i].latitude - lat);
    			if(currentDiffLat < minDiffLat){
    				minDiffLat =currentDiffLat;
    			}
		    	if(currentDiffLng < minDiffLng){
		    		minDiffLng = currentDiffLng;
		    	}
    			if(retVal){
    				break;
    			}
    		}
    	
	     if ((MobilityService.debugFlags&MobilityService.FLAG_DEBUG) > 0) {
	    	 Log.i("SpeedCameraDebug", (retVal + " " + (minDiffLat/DISTANCE_SCALE) + " " + (minDiffLng/DISTANCE_SCALE)));
	     }
    		return retVal;
      	}
    	return retVal;
    }
     
    
    /**
     * Result of checkSpeed: whether the speed was over the limit, the camera's limit, and the
     * camera's index in sortedCameras.
     */
    public class CameraHit{
      	boolean overLimit;
    	double speedLimit;
    	int index;
    	
    	public CameraHit(boolean over, double limit, int ind){
    		overLimit = over;
    		speedLimit = limit;
    		index = ind;
    	}    	
    }

	
}
