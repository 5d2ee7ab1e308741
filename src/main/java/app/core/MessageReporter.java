/*
 * Holds the fields of outgoing report messages and turns them into request paths for a sender
 * thread. Setters and configure fill the fields. buildQuery picks one of three query layouts by
 * message type, drains the queued traffic samples for traffic reports, encodes the query with
 * ParamEncoder and adds a fixed relative path in front. startReporting takes a partial wake lock
 * and a Wi-Fi lock before starting a ReportSender thread over this object. takePendingMessage
 * hands out the pending message once.
 */
package app.core;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageReporter  {


	/**
	 * Read and cleared by takePendingMessage.
	 */
	String pendingMessage = null;
		
	private String topic;
	private String task;
	String type;
	private long radius;
	
	private String user;
	private String version;
	private String clientVer;
	
	
	private int accuracy;
	private int latitude;
	private int longitude;
	
	private long parkingApp = 0;
	private long parkingPhone = 0;
	private long parkingDuration = 0;
	
	private long runTime;
	private int restarts;
	private float batteryAve;
	private float batteryMin;
	private float batteryMax;
	private double gpsPercent;
	private long installTime;
	private String device;
	private String deviceOS;
	private String suffix;
	
	private int accelerometerOn;
	private int bluetoothOn;
	private int gpsOn;
	private int netOn;
	private int parks;
	


	private int sequence = 0;
	Context context;
	WifiManager wifiManager;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;

	WifiManager.WifiLock wifiLock;
	
	private int maxSize = 100;
	private int retryLimit = 15;
	int reporterIndex = 0;
	int trafficIndex = 0;
	
	/**
	 * Wrapped in a synchronized list at construction, so single adds and clears from different
	 * threads do not interleave.
	 */
	List<TrafficSample> trafficSamples;
	
	public MessageReporter(String _user, String _version, int _latitude, int _longitude, Context _context) {

		latitude = _latitude;
		longitude = _longitude;
		user = _user;
		version = _version;
		suffix = "";
		
		context = _context;
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running while the screen may be off; it and the
		// Wi-Fi lock are created once here and acquired in startReporting.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fenronor service REPORT");
				
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
		
		
		// Both message counters start from values persisted by the service, defaulting to 0.
		reporterIndex = MobilityService.loadInt("ReporterMessageIndex", 0);
		trafficIndex = MobilityService.loadInt("mTrafficMessageIndex", 0);
		trafficSamples = Collections.synchronizedList(new ArrayList<TrafficSample>());
	}
	
	public void configure(String _topic, String _task, String _type, int _accuracy, int _latitude, int _longitude, long _radius, String _clientVer) {
		latitude = _latitude;
		longitude = _longitude;
		topic = _topic;
		task = _task;
		accuracy = _accuracy;
		type = _type;
		radius = _radius;
		clientVer = _clientVer;	
	}
	
	public void setInstallTime(long _installTime) {
		// Divided by 1000 with integer truncation, e.g. 1,500,999 becomes 1500.
		installTime = _installTime / 1000;
	}
	
	public void setParkingApp(long _parkingApp) {
		parkingApp = _parkingApp;
	}
	
	public void setParkingPhone(long _parkingPhone) {
		parkingPhone = _parkingPhone;
	}
	
	public void setParkingDuration(long _parkingDuration) {
		parkingDuration = _parkingDuration;
	}

	/**
	 * Moves the samples: each is appended to the queue and the caller's list is then cleared, so
	 * the caller must not rely on its contents afterwards.
	 */
	public void addTrafficSamples(List<TrafficSample> _trafficSample) {
		for(int i=0; i < _trafficSample.size(); i++)
		{
			trafficSamples.add(_trafficSample.get(i));
		}
		_trafficSample.clear();
	}
	
	public void setRunTime(long _runTime) {
		runTime = _runTime;
	}
	
	public void setLatitude(int _latitude) {
		latitude = _latitude;
	}
	
	public void setLongitude(int _longitude) {
		longitude = _longitude;
	}
	
	public void setAccuracy(int _accuracy) {
		accuracy = _accuracy;
	}
	
	public void setVersion(String _version) {
		version = _version;
	}
	
	public void setUser(String _user) {
		user = _user;
	}
	
	public void setTopic(String _topic) {
		topic = _topic;
	}
	
	public void setTask(String _task) {
		task = _task;
	}
	
	public void setType(String _type) {
		type = _type;
	}
	
	public void setRestarts(int _restarts) {
		restarts = _restarts;
	}
	
	public void setBatteryLevels(float _ave, float _min, float _max)
	{
		batteryAve = _ave;
		batteryMin = _min;
		batteryMax = _max;
	}
	
	public void setDevice(String _device) {
		device = _device;
	}
	
	public void setDeviceOs(String _deviceOS) {
		deviceOS = _deviceOS;
	}
	
	public void setAccelerometerOn(int _accelerometerOn) {
		accelerometerOn = _accelerometerOn;
	}
	
	public void setBluetoothOn(int _bluetoothOn) {
		bluetoothOn = _bluetoothOn;
	}
	
	public void setGpsPercent(float _gpsPercent)
	{
		gpsPercent = _gpsPercent;
	}
		
	public void setGpsOn(int _gpsOn) {
		gpsOn = _gpsOn;
	}
	
	public void setNetOn(int _netOn) {
		netOn = _netOn;
	}
	
	public void setParks(int _parks) {
		parks = _parks;
	}
	
	/**
	 * Inner class, so each instance belongs to an enclosing MessageReporter.
	 */
	public class TrafficSample {
		public int longitude;
		public int latitude;
		public double speed;
		public float bearing;
		public float accuracy;
		public long timestamp;
		public String clientTime;
		
	}
	/**
	 * The sequence argument, not the field, is written as the message index.
	 */
	final String buildQuery(String messageType, int sequence) {
		String query = "";
		 Timestamp now = new Timestamp(System.currentTimeMillis());
		// KeepAlive carries health and configuration counters and has no message index or client
		// time.
		if (messageType.equals("KeepAlive")) {
			query = "topic=" + topic + "&task=" + task + "&user=" + user + "&version=" + version +
		    "&accur=" + String.valueOf(accuracy) + "&lat=" + String.valueOf(latitude) + "&long=" + String.valueOf(longitude) +
		    "&runTime=" + String.valueOf(runTime) + "&restarts=" + String.valueOf(restarts) +
		    "&batteryAve=" + String.valueOf(batteryAve) + "&batteryMin=" + String.valueOf(batteryMin) + "&batteryMax=" + String.valueOf(batteryMax) +
		    "&GPSPer=" + String.valueOf(gpsPercent) +
		    "&installTime=" + String.valueOf(installTime) + "&device=" + device + "&deviceOS=" + deviceOS +
		    "&isAcc=" + String.valueOf(accelerometerOn) + "&isbTooth=" + String.valueOf(bluetoothOn) +
		    "&gpsOn=" + String.valueOf(gpsOn) + "&netOn=" + String.valueOf(netOn) +
		    "&parks=" + String.valueOf(parks);			
		}
		else if (messageType.equals("TrafficReport")) {
		// Traffic samples become underscore-joined lists, one per field, in queue order; e.g. two
		// samples with speeds 3.5 and 4.0 give speed=3.5_4.0.
		query = "topic=" + topic + "&task=" + task + "&user=" + user + "&version=" + version + "&clientVer=" + (clientVer);
		 String accurs = "";
		 String speeds = "";		
		 String bearing = "";
		 String lat = "";
		 String lng = "";
		 String clientTime = "";
		// With an empty queue only the header and the message index are sent.
		if(trafficSamples.size()>0){
			 
			 accurs = ""+trafficSamples.get(0).accuracy;
			 speeds = ""+trafficSamples.get(0).speed;		
			 bearing = ""+trafficSamples.get(0).bearing;
			 lat = ""+trafficSamples.get(0).latitude;
			 lng = ""+trafficSamples.get(0).longitude;
			 clientTime = trafficSamples.get(0).clientTime;
			for(int i = 1;i<trafficSamples.size();i++){
				accurs += "_"+trafficSamples.get(i).accuracy;
				speeds += "_"+trafficSamples.get(i).speed;					
				bearing += "_"+trafficSamples.get(i).bearing;
				lat += "_"+trafficSamples.get(i).latitude;
				lng += "_"+trafficSamples.get(i).longitude;
				clientTime += "_"+trafficSamples.get(i).clientTime;
			}
		query += "&accuracy="+accurs+"&speed="+speeds+"&bearing="+bearing+"&lat="+lat+"&long="+lng+"&clientTime="+clientTime;	
		// Clearing after building means each sample goes out in one traffic report only.
		trafficSamples.clear();
		}
		query += "&messageIndex="+sequence;
		
	} else {
		// Any other message type uses the parking layout, with the client time taken from the
		// current wall clock.
		query = "topic=" + topic + "&task=" + task + "&user=" + user + "&version=" + version + 
		    "&accur=" + accuracy + "&type=" + type + "&radius=" + radius +
		    "&clientVer=" + clientVer + "&parkingApp=" + parkingApp + "&parkingPhone=" + parkingPhone + "&parkingDuration=" + parkingDuration +
		    "&lat=" + String.valueOf(latitude) + "&long=" + String.valueOf(longitude) +
		    "&clientTime=" + now.toString() +
		    "&messageIndex=" + sequence;
		
	}
		// Encoding covers the whole joined query, separators included.
		query = ParamEncoder.encode(query);	
		String url = "php/services/p_f_ed.php?params=" + query ;
		return url;

	}
	
	public void startReporting(Context _context) {
		// Each lock is acquired only if not already held, so repeated calls do not stack
		// acquisitions.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
		// The ReportSender thread receives this object and runs independently of the caller.
		new Thread(new ReportSender(this)).start();
	}

	/**
	 * Returns the message, then nulls the field, so each pending message is handed out once.
	 */
	public String takePendingMessage() {
		// get the reference to pending message and clear it
		String ret = pendingMessage;
		pendingMessage = null;
		return ret;
	}
}
