package app.core;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class SpeedCameraAlerter {

	public static final int FLAG_NONE = 0x00;
	public static final int FLAG_BIT0 = 0x01;
	public static final int FLAG_BIT1 = 0x02;
	public static final int FLAG_BIT2 = 0x04;
	public static final int FLAG_BIT3 = 0x08;
	
	/**
	 * These are static, so one alert sound at a time is shared by every alerter. The completion
	 * listeners reset them.
	 */
	static  MediaPlayer mediaPlayer = null;
	static boolean isPlaying = false;
	
	private Context context;

	private int alertType = 0;

	private long lastAlertTime = 0;
	/**
	 * -1 means no camera has alerted recently, so any hit index counts as new.
	 */
	private int lastCameraIndex = -1;
	private long lastCameraTime = 0;	

	private String soundLanguage = "hebrew";
	
	private CameraDetector detector = null;
	
	public SpeedCameraAlerter (Context ctx, String fileName) {
		context = ctx;
		detector = new CameraDetector(context, fileName);		// load specific file
		if ((MobilityService.debugFlags & MobilityService.FLAG_CAMERA_LOG) > 0)
			Log.i("VendorPDCameras", "SpeedControl intiated, file is " + fileName);

	}

	public void setSoundLanguage (String language) {
		soundLanguage = language;
	}
	
	public void resetDetector () {
		detector.reloadCameras();
	}
	
	
	public int getAlertType() {
		return alertType;
	}
	public void setAlertType(int at) {
		this.alertType = at;
	}

	public boolean isNearCamera (double lon, double lat, double radius) {
		return detector.isNearCamera(lon, lat, radius);
	}
	
	/**
	 * Returns hit.overLimit on every call. The sign, sound and report fire only when the camera
	 * differs from the last alerted one within that minute.
	 */
	public boolean checkSpeed (Context ctx, double lon, double lat, int speed, int directionDegrees, boolean limitByTolerance) {
		CameraDetector.CameraHit hit = detector.checkSpeed(lon, lat, speed, directionDegrees, limitByTolerance);
		
		// after a minute without an alert, the same camera may alert again
		if (this.lastCameraTime + 60000 < SystemClock.elapsedRealtime()) {
			this.lastCameraIndex = -1;
		}
		
		if (hit.overLimit == true) {
			if (hit.index != lastCameraIndex) {
				showSpeedSign(ctx, 200, hit.speedLimit);
				playSound(ctx);

				lastCameraIndex = hit.index;
				// elapsedRealtime is monotonic, so changes to the wall clock do not shorten or
				// extend the window.
				lastCameraTime = SystemClock.elapsedRealtime();
				MobilityService.sendReport("SpeedCam: Lat=" + lat + ";Lon=" + lon + ";speed=" + speed);
			}
		}

		return hit.overLimit;
	}
	
	   
    private void showSpeedSign(Context ctx, int duration, double speedLimit) {
                            
    	// This window is separate from the camera window. A different camera within 4 s still
    	// plays the sound and reports, but shows no sign.
    	if (lastAlertTime + 4000 > SystemClock.elapsedRealtime()) {
    		// limit resolution of alerts to 4 secs
    		return;
    	}
    	
    	lastAlertTime = SystemClock.elapsedRealtime();
    	
        Toast toast = new Toast(ctx);

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);

        ImageView image = new ImageView(ctx);

        // Exact double comparison is used. Only 50 to 110 in steps of 10 get a numbered sign, and
        // values such as 55 or 120 get the generic image.
        if (speedLimit == 50.0)
                image.setImageResource(MobilityService.getResourceId(ctx.getApplicationContext().getPackageName(),"drawable","poi_speedcamera_400x400_50"));
        else if (speedLimit == 60.0)
                image.setImageResource(MobilityService.getResourceId(ctx.getApplicationContext().getPackageName(),"drawable","poi_speedcamera_400x400_60"));
        else if (speedLimit == 70.0)
                image.setImageResource(MobilityService.getResourceId(ctx.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_70"));
        else if (speedLimit == 80.0)
                image.setImageResource(MobilityService.getResourceId(ctx.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_80"));
        else if (speedLimit == 90.0)
                image.setImageResource(MobilityService.getResourceId(ctx.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_90"));
        else if (speedLimit == 100.0)
                image.setImageResource(MobilityService.getResourceId(ctx.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_100"));
        else if (speedLimit == 110.0)
                image.setImageResource(MobilityService.getResourceId(ctx.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_110"));
        else
                image.setImageResource(MobilityService.getResourceId(ctx.getApplicationContext().getPackageName(), "drawable", "speed_camera_ahead"));

        Animation myAnimation = AnimationUtils.loadAnimation(ctx, MobilityService.getResourceId(ctx.getApplicationContext().getPackageName(), "anim", "fadein"));
        image.setAnimation(myAnimation);

        layout.addView(image);

        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();

    }	
	
    
    public void playSound(Context ctx) {
    	
		// A call made while a sound is playing is dropped, not queued.
		if (mediaPlayer != null && isPlaying)
			return;
		
		try
		{
			// The resource is "sc_" plus the language, "sc_hebrew" by default. create returns null
			// on failure, and then nothing plays and isPlaying stays false. Exceptions are
			// swallowed.
			mediaPlayer = MediaPlayer.create(ctx, MobilityService.getResourceId(ctx.getApplicationContext().getPackageName(),"raw", "sc_" + soundLanguage));		//don't forget errors can always occur..
			if (mediaPlayer != null) {
				mediaPlayer.setScreenOnWhilePlaying(true);
				isPlaying = true;
				mediaPlayer.setOnCompletionListener(new SpeedSoundCompletionListener(this));
				mediaPlayer.start();
			}
		}
		catch (Exception ex)
		{
		}
    }
    
    
    public void playSoundForLanguage(Context ctx,String language) {
    	
		if (mediaPlayer != null && isPlaying)
			return;
		
		try
		{
			mediaPlayer = MediaPlayer.create(ctx, MobilityService.getResourceId(ctx.getApplicationContext().getPackageName(),"raw", "sc_" + language));		//don't forget errors can always occur..
			if (mediaPlayer != null) {
				mediaPlayer.setScreenOnWhilePlaying(true);
				isPlaying = true;
				// This uses the other listener class. Both reset the flag and release the shared
				// player.
				mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
				mediaPlayer.start();
			}
		}
		catch (Exception ex)
		{
		}
    }    
    
    /**
     * Releases only while a sound is playing. Clearing isPlaying first keeps the completion
     * listeners and later calls from releasing the player again.
     */
    public void stopSound (Context ctx) {
    	if (mediaPlayer != null && isPlaying) {
    			isPlaying = false;
    			mediaPlayer.release();
    	}

    }
	
    private void vibrate(Context ctx,long milisec) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milisec);
   }
    
    private void noop () {
    }
	
}
