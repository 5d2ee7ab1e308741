/*
 * Runnable that builds a query from user, version, type and the current time, encodes it with
 * ParamEncoder, sends it through ServerFetcher and keeps the reply for getResult. The type is read
 * only when run executes, so setType must come first, and result stays null until run has
 * finished.
 */
package app.core;

import fenronor.pd.service.MobilityService;

import android.util.Log;

import java.sql.Timestamp;

public class ServerQueryTask implements Runnable {
	
	private static final String LOG_TAG = "MobilityQuery";

	private String user = null;
	private String version = null;
	private String type = null;
	private String result = null;
	
	public ServerQueryTask(String userId, String ver){
		user = userId;
		version = ver;
	}
	
	public void setType(String t){
		type = t;
	}

	@Override
	public void run() {
	
		if ((MobilityService.debugFlags & MobilityService.DEBUG_LOG)>0) 
			Log.i(LOG_TAG,this.getClass().getName()+" run enter");

		// clientTime uses Timestamp.toString, which puts a space between date and time.
		Timestamp curTime = new Timestamp(
				System.currentTimeMillis());
		// The version value is sent twice, as version and as clientVer.
		String preParams = "user=" + user + "&version=" + version + "&type=" + type + "&clientVer=" + version +
				"&clientTime=" + curTime.toString();
		preParams = preParams.trim(); //get rid of any leading or trailing whitespace
		
		String encodedParams = ParamEncoder.encode(preParams);

		String urlParams = "php/services/l_h_ed.php?params=" + encodedParams;
		
		if ((MobilityService.debugFlags & MobilityService.DEBUG_LOG)>0) 
			Log.i(LOG_TAG,this.getClass().getName()+" run - query string is " + 
					urlParams);

		//replace spaces with underscores before sending
		urlParams = urlParams.replace(' ','_');

		result = ServerFetcher.fetch(urlParams, LOG_TAG, 8000);
		
		if ((MobilityService.debugFlags & MobilityService.DEBUG_LOG)>0)
			Log.i(LOG_TAG,this.getClass().getName()+" run exit");
	}
	
	public String getResult(){
		return result;
	}

}
