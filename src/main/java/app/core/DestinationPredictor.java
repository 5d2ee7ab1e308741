package app.core;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Lazily created singleton keeping parking spots per hour-of-week histogram; spots within radius
 * metres of an existing one are merged into it.
 */
public class DestinationPredictor {

	public final int radius=1000;
	
	private String userId=null;

	private List<ParkingSpot> histograms;
	
	private static DestinationPredictor instance=null;

	private final double decayFactor=0.9;



	/**
	 * Only fetches from the server when the local history is empty, so an existing history is
	 * never overwritten at construction.
	 */
	private DestinationPredictor(String userId,Context context) {
		this.userId=userId;
		LocationHistory lh=LocationHistory.getInstance(context);
		if(lh.isEmpty())
			refresh(userId, context);
	}	

	public static DestinationPredictor getInstance(String userId,Context context){
		// Later calls return the first instance, ignoring their userId and context.
		if(instance==null)
			instance=new DestinationPredictor(userId, context);
		return instance;
	}


	private void refresh(String userId, Context context) {
		// Cleared before each fetch, so a failed fetch leaves an empty list and saves nothing.
		histograms = new ArrayList<ParkingSpot>();
		String result = fetchPrediction(userId);
		if (result != null){
			populateHistory(result);
			saveHistograms(context);
		}
		else if( ( MobilityService.debugFlags&MobilityService.FLAG_LOG ) > 0 )
			Log.i("DestinationPrediction", "Result is null");
	}

	public String fetchPrediction(String userId){				
		if(( MobilityService.debugFlags & MobilityService.FLAG_LOG )>0)
			Log.i("DestinationPrediction","Get data from the server");

		String url="php/services/d_p.php?params=";
		String params="user="+userId;
		params=params.trim();			
		params=  ParamEncoder.encode(params);

		// Spaces become underscores after encoding, so any space the encoder leaves is replaced
		// too.
		url = (url + params).replace(' ', '_');	
		return  ServerFetcher.fetchFrom(url, "Destination Prediction", 45000, true);
	}

	private void populateHistory(String result) {
		if(( MobilityService.debugFlags & MobilityService.FLAG_LOG )>0)
			Log.i("DestinationPrediction","Populate parking history");		
		String[] tuples= result.split("[&]");
				
		// Starts at 1, so the first '&'-separated tuple is always skipped.
		for(int i=1;i<tuples.length;i++){
			String[] values=tuples[i].split("[,]");
			//latitude, longitude, status, timestamp
			int lat=Integer.parseInt(values[0]);
			int lon=Integer.parseInt(values[1]);
			String status=values[2];
			// A tuple with only three values is stamped with the current time.
			Timestamp ts=new Timestamp(System.currentTimeMillis());
			if(values.length>=4)
				ts=Timestamp.valueOf(values[3]);   //timestamp
			// Only "Parked" tuples count; other statuses are parsed but dropped.
			if(status.equals("Parked"))				
				addToHistogram(lat, lon, ts);		
		}
	}

	private void addToHistogram(int lat, int lon, Timestamp ts) {

		// Coordinates arrive as integer microdegrees, e.g. 32123456 becomes 32.123456.
		LatLng point=new LatLng(lat/1e6,lon/1e6);
		List<LatLng> histogramPoints=getHistogramPoints();
		double min=Double.MAX_VALUE;
		int idx=-1;
		for(int i=0;i<histogramPoints.size();i++){
			double dist = GeoUtils.distanceMeters(point,histogramPoints.get(i)); // in meters
			if(dist<min){
				min=dist;
				idx=i;
			}
		}

		// With no spots, min stays at Double.MAX_VALUE, so the first point always starts a new
		// spot and idx is never -1 below.
		if(min>radius){			
			histograms.add(new ParkingSpot(lat/1e6,lon/1e6,ts));			
		}
		else{
			ParkingSpot ph=histograms.get(idx);
			ph.recordVisit(ts);

			// Moves the spot 10% toward the new point, e.g. spot 32.0, point 32.1 gives 32.01.
			double newLat=(lat*(1-decayFactor)/1e6)+ph.getLatitude()*decayFactor;
			double newLon=(lon*(1-decayFactor)/1e6)+ph.getLongitude()*decayFactor;
			ph.setLatitude(newLat);
			ph.setLongitude(newLon);
			histograms.set(idx,ph);
		}
	}

	public void addParkingEvent(int lat, int lon, Timestamp ts, Context context){
		if(( MobilityService.debugFlags & MobilityService.FLAG_LOG )>0)
			Log.i("DestinationPrediction","add parking event to the histogram");

		if(ts==null)
			ts=new Timestamp(System.currentTimeMillis());
		else
		{
			// Copies the caller's timestamp, since ParkingSpot keeps the reference as lastVisit.
			Timestamp temp=ts;
			ts=new Timestamp(temp.getTime());
		}
		
		LatLng point=new LatLng(lat/1e6,lon/1e6);
		LocationHistory lh=LocationHistory.getInstance(context);
		List<LatLng> histogramPoints=lh.getPlaces();
		double min=Double.MAX_VALUE;
		int idx=-1;
		for(int i=0;i<histogramPoints.size();i++){
			double dist = GeoUtils.distanceMeters(point,histogramPoints.get(i)); // in meters
			if(dist<min){
				min=dist;
				idx=i;
			}
		}
		
		// Unlike addToHistogram, the matched spot's stored position is not averaged here; the new
		// point's coordinates are passed to the update instead.
		if(min>radius){
			// create a new parking spot			
			ParkingSpot spot=new ParkingSpot(lat/1e6,lon/1e6,ts);
			lh.addHistogram(lat/1e6, lon/1e6, spot.getHistogram(), ts);
		}
		else{
			//update existing spot
			LatLng spot=histogramPoints.get(idx);
			ParkingSpot ph= lh.findSpot(spot.getLatitude(), spot.getLongitude());
			if(ph!=null){
				ph.recordVisit(ts);
				lh.updateHistogram(lat/1e6, lon/1e6, ph.getHistogram(), ts);
			}
		}
	}
	
	
	private List<LatLng> getHistogramPoints(){
		List<LatLng> points=new ArrayList<LatLng>();
		for(ParkingSpot h:histograms)
			points.add(new LatLng(h.getLatitude(),h.getLongitude()));
		return points;
	}
	
	private void saveHistograms(Context context){
		LocationHistory lh=LocationHistory.getInstance(context);
		for(ParkingSpot h:histograms){
			lh.addHistogram(h.getLatitude(), h.getLongitude(), h.getHistogram(), h.getLastVisit());
		}
		
	}
	
	public List<PredictedDestination> getPredictions(Timestamp ts, Context context){
		LocationHistory lh=LocationHistory.getInstance(context);
		if(lh.isEmpty())
			refresh(userId,context);
		// Both prediction calls refill the history from the server when it is empty before
		// delegating.
		return DestinationPredictor2.predictNextDestination(ts,context);
	}
	
	public List<ParkingSpot2> getRankedDestinations(Timestamp ts, Context context){
		LocationHistory lh=LocationHistory.getInstance(context);
		if(lh.isEmpty())
			refresh(userId,context);
		return DestinationPredictor2.predictParkingSpots(ts,context);
	}

	/**
	 * 
	 * Set label to locations that have been categorized
	 * 
	 * @param point
	 * @param label
	 * @param context
	 */
	
	public void saveLocationLabel(LatLng point,String label, Context context){
		LocationHistory lh=LocationHistory.getInstance(context);
		// save the changes to the location history
		lh.setLabel(point.getLatitude(), point.getLongitude(), label);
	}

}
