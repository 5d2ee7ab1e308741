package app.core;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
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
			ts=new Timestamp(ts.getTime());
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
		return predictNextDestination(ts,context);
	}
	
	public List<ParkingSpot2> getRankedDestinations(Timestamp ts, Context context){
		LocationHistory lh=LocationHistory.getInstance(context);
		if(lh.isEmpty())
			refresh(userId,context);
		return predictParkingSpots(ts,context);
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


	/**
	 * Fixed-length spans in milliseconds. MONTH_MS is 30 days, and YEAR_MS is 365 days.
	 */
	public static final long YEAR_MS = 31536000000L;
	public static final long MONTH_MS = 2592000000L;
	public static final long WEEK_MS = 604800000L;
	public static final long DAY_MS = 86400000L;
	
	/**
	 * Produces a list of (up to three) predicted destinations based on current date/time.
	 * For each hour offset up to 24 hours ahead, looks for the places with the most visits in a
	 * three hour histogram window above an average based threshold. If fewer than three places
	 * are found, the rest is filled from all history.
	 *  
	 * @param time Timestamp representing current date/time.
	 * @param context Need context to access location history.
	 * @return destinations with the hour offset at which they were found, -1 for fallback entries
	 */
	public static List<RankedDestination> predictDestinations(Timestamp time, Context context) {
	
		// locations and times are parallel lists, so index k of each describes the same result.
		List<LatLng> locations = new ArrayList<LatLng>();
		List<Integer> times = new ArrayList<Integer>();
		
		Timestamp t;
		if (time == null) {
			t = new Timestamp(System.currentTimeMillis());
		} else {
			// Copies the caller's timestamp so the deprecated getters below read a private
			// instance.
			t = new Timestamp(time.getTime());
		}
		
		// getHours and getDay use the default time zone. Slots therefore follow local wall-clock
		// time.
		int hour = t.getHours(); // 0-23
		int day = t.getDay(); // 0==Sunday, 1==Mon, ..., 6==Sat
		
		int threshold = 0;
		
		LocationHistory hist = LocationHistory.getInstance(context);
		List<ParkingSpot> allHist = hist.getAllHistory();
		//compute threshold
		Collections.sort(allHist, new TimedRecordComparator() );
		int sum = 0;
		for(int j=0;j<allHist.size();j++){
			sum += allHist.get(j).getTotalCount();
		}
		// Threshold is the average count per weekly hour slot times three, to match a three-slot
		// window. Integer division runs first: a sum of 1000 gives 1000/168 = 5, then 5*3 = 15.
		// Any sum under 168 gives a threshold of 0.
		threshold = sum/168*3;
		
		// Scans hour offsets 0 through 24 inclusive, and stops early once three places are
		// collected.
		for(int i=0; i <= 24 && locations.size() < 3; i++){
			//find best time and best place
			int slot = day*24+hour+i;
			if(slot > 167){
				// Wraps past the end of the week: (slot-167)-1 is slot-168. For example, Saturday
				// 23:00 plus 2 gives 167+2 = 169, which wraps to 1 (Sunday 01:00).
				slot = ( (slot - 167)-1);
			}
			int slot2 = day*24+hour+i+1;
			if(slot2 > 167){
				slot2 = ( (slot2 - 167)-1);
			}
			int slot3 = day*24+hour+i+2;
			if(slot3 > 167){
				slot3 = ( (slot3 - 167)-1);
			}
			int max = 0;
			//find max
			for(int j=0;j<allHist.size();j++){
				// Visits summed over three consecutive hours starting at the offset hour.
				sum = allHist.get(j).getHistogram()[slot] +  
						allHist.get(j).getHistogram()[slot2] + allHist.get(j).getHistogram()[slot3];
				//check for threshold and then for max value
				if(sum > threshold && sum >= max){
					max = sum;
				}
			}
			//pick places corresponding to max
			if(max != 0){
				List<LatLng> maxPlaces = new ArrayList<LatLng>();
				for(int j=0;j<allHist.size();j++){
					sum = allHist.get(j).getHistogram()[slot] +  
							allHist.get(j).getHistogram()[slot2] + allHist.get(j).getHistogram()[slot3];
					//find max INCLUDE == clause to catch case of only one entry
					if(sum > threshold && sum == max){
						maxPlaces.add(new LatLng(allHist.get(j).getLatitude(), allHist.get(j).getLongitude()));
					}
				}
				
				if(maxPlaces.size() > 1){
					//sort by location rank 
					List<LatLng> sorted = sortLocationsByRank(allHist, maxPlaces);
					// Ties are added in rank order until three places are held. Places already
					// present are skipped.
					for(int j=0; j < sorted.size() && locations.size() < 3; j++){
						if(!containsLocation(locations, sorted.get(j))){
							locations.add(sorted.get(j));
							times.add(i);
						}
					}
				} else if(maxPlaces.size() != 0){
					if(!containsLocation(locations, maxPlaces.get(0))){
						locations.add(maxPlaces.get(0));
						times.add(i);
					}
				}
			}
		}//for i
		
		//still less than three locations found so far, grab what we can from all history
		if(locations.size() < 3){
			// Stops at three places or at the end of the history, whichever comes first.
			for(int j=0;j<allHist.size() && locations.size() < 3;j++){
				LatLng loc = new LatLng(allHist.get(j).getLatitude(), allHist.get(j).getLongitude());
				if(!containsLocation(locations, loc)){
					locations.add(loc);
					times.add(-1);
				}
			}
		}
		List<RankedDestination> results = new ArrayList<RankedDestination>();
		for(int i=0;i < locations.size(); i++){
			results.add(new RankedDestination(locations.get(i),times.get(i)));
		}
		
		return results;
	}
	
	/**
	 * Predict next destination based on current day of week and time. Looks at the current hour
	 * and the two hours after it in all location history. If the best match was last visited more
	 * than a month ago, or nothing matches, the top entry of the weekday history is used instead
	 * (weekdays only).
	 * 
	 * @param time Timestamp representing current date/time.
	 * @param context Need context to access location history.
	 * @return at most one predicted destination
	 */
	public static List<PredictedDestination> predictNextDestination(Timestamp time, Context context) {
		
		List<LatLng> locations = new ArrayList<LatLng>();
		List<PredictedDestination> result = new ArrayList<PredictedDestination>();
		
		Timestamp t;
		if (time == null) {
			t = new Timestamp(System.currentTimeMillis());
		} else {
			t = new Timestamp(time.getTime());
		}
		
		int hour = t.getHours(); // 0-23
		int day = t.getDay(); // 0==Sunday, 1==Mon, ..., 6==Sat
		
		//get location history data
		LocationHistory hist = LocationHistory.getInstance(context);
		List<ParkingSpot> allHist = hist.getAllHistory();
		List<ParkingSpot> weekHist = hist.getWeekHistory();
		
		//sort by visit count
		Collections.sort(allHist, new VisitCountComparator());
		
		if((MobilityService.debugFlags & MobilityService.DEBUG_LOG) > 0){
			Log.i("DestinationPrediction","allHist size: " + allHist.size() + " weekHist size: " + weekHist.size());
		}
		//compute average visit count as threshold
		int sum = 0;
		for (int j = 0; j < allHist.size(); j++) {
			sum += allHist.get(j).getTotalCount();
		}
		// A three-slot average threshold, computed the same way as in predictDestinations.
		int threshold = sum/168*3; 
		
		int slot = day*24+hour; //index into the histogram
		if(slot > 167){
			slot = ( (slot - 167)-1);
		}
		int slot2 = day*24+hour+1;
		if(slot2 > 167){
			slot2 = ( (slot2 - 167)-1);
		}
		int slot3 = day*24+hour+2;
		if(slot3 > 167){
			slot3 = ( (slot3 - 167)-1);
		}
		// The window end hour wraps past midnight: hour 22 gives 0, and hour 23 gives 1.
		int endHour = hour+2>23?Math.abs(22-hour):(hour+2);
		
		//sort weekday records based on visits in this time window
		if(day >= 0 && day <= 4){
			Collections.sort(weekHist, new HourWindowComparator(
					hour, endHour) );
		}
		int max = 0;
		//find max
		for(int j=0;j<allHist.size();j++){
			sum = allHist.get(j).getHistogram()[slot] +  
					allHist.get(j).getHistogram()[slot2] + allHist.get(j).getHistogram()[slot3];
			// No threshold applies here, so any non-zero window sum can win.
			if(sum >= max){
				max = sum;
			}
		}
		if (max != 0) {
			List<TimedLocation> maxPlaces = new ArrayList<TimedLocation>();
			// Age checks measure against the real current time, not the requested time.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for (int j = 0; j < allHist.size(); j++) {
				sum = allHist.get(j).getHistogram()[slot]
						+ allHist.get(j).getHistogram()[slot2]
						+ allHist.get(j).getHistogram()[slot3];
				//find max INCLUDE == check to catch case of one item
				if(sum == max){
					maxPlaces.add(new TimedLocation(
							new LatLng(allHist.get(j).getLatitude(), allHist
									.get(j).getLongitude()), allHist.get(j)
									.getLastVisit()));
				}
			}
			if (maxPlaces.size() > 1) {
				//this will sort locations by the rank (visit count) of ParkingSpot entry that was used
				//to populate the location
				List<TimedLocation> sorted = sortTimedByRank(allHist, maxPlaces);
				long diff = now.getTime() - sorted.get(0).time.getTime();
				// The top-ranked tie was last visited more than 30 days ago. In that case the
				// weekday entry replaces it, with source -2, and the stale location is passed as
				// the alternative.
				if (diff > (MONTH_MS)) {
					if((MobilityService.debugFlags & MobilityService.DEBUG_LOG) > 0){
						Log.i("DestinationPrediction","too old Lat: " 
								+ sorted.get(0).location.getLatitude() + " Long: " 
								+ sorted.get(0).location.getLongitude() + " time: " +
								sorted.get(0).time.toString());
						Log.i("DestinationPrediction", "too old now: " + now.toString() +
							" delta: " + diff);
					}
					//most frequent location was too long ago to be relevant, instead we use
					//the top weekday history entry on weekdays
					if(weekHist.size() >0 && (day >= 0 && day <= 4)){
						result.add(new PredictedDestination(new LatLng(
						weekHist.get(0).getLatitude(), weekHist.get(0)
						.getLongitude()), -2,weekHist.get(0).getTotalCount(),sorted.get(0).location));
					}
					return result;
				}

				//add primary and alt candidates
				result.add(new PredictedDestination(sorted.get(0).location,-3,max,sorted.get(1).location));
				return result;

			} else if (maxPlaces.size() == 1) {
				long diff = now.getTime() - maxPlaces.get(0).time.getTime();
				if(diff > MONTH_MS){
					//most frequent location was too old, instead use the top weekday history entry
					if(weekHist.size() >0 && (day >= 0 && day <= 4)){
						result.add(new PredictedDestination(new LatLng(
							weekHist.get(0).getLatitude(), weekHist.get(0)
							.getLongitude()), -2,weekHist.get(0).getTotalCount(),maxPlaces.get(0).location));
					}
					return result;
				}
				// A single recent match gets source 0 and no alternative.
				result.add(new PredictedDestination(maxPlaces.get(0).location, 0, max,null));
			}
			return result;
		}

		//if we get here then we have no data at that time window
		//if weekrecs == 0 then we'll have no results and return what we've got
		if (weekHist.size() > 0 && (day >= 0 && day <= 4)) {
			result.add(new PredictedDestination(new LatLng(weekHist.get(0)
					.getLatitude(), weekHist.get(0).getLongitude()),-1,weekHist.get(0).getTotalCount(),null));
		}
		return result;
	}
	
	/**
	 * Builds a candidate list from several histories. The top six places in the window from one
	 * hour back to two hours ahead come first, tagged type 1. Per-criterion candidates follow.
	 * Duplicates across groups are kept.
	 */
	public static List<ParkingSpot2> predictParkingSpots(Timestamp time, Context context) {
		List<ParkingSpot2> locations = new ArrayList<ParkingSpot2>();

		Timestamp t;
		if (time == null) {
			t = new Timestamp(System.currentTimeMillis());
		} else {
			t = new Timestamp(time.getTime());
		}
		int hour = t.getHours(); // 0-23
		int day = t.getDay(); // 0==Sunday, 1==Mon, ..., 6==Sat
		
		//get location history data
		LocationHistory hist = LocationHistory.getInstance(context);
		List<ParkingSpot> allHist = hist.getAllHistory(); //all history sorted by total hits
		List<ParkingSpot> timeHist = hist.getAllHistory(); //all history sorted by the current slot range
		List<ParkingSpot> weekHist = hist.getWeekHistory(); //recent history for weekday range
		List<ParkingSpot> rangeHist = hist.getWeekHistory(); //recent history for weekday range 
		List<ParkingSpot> recencyHist = hist.getWeekHistory(); //recent history for weekdays, sorted by time
		List<ParkingSpot> frequencyHist = hist.getWeekHistory(); //recent history for weekdays, sorted by total count
		
		Collections.sort(allHist, new VisitCountComparator()); //default sort for all history is by total hits
		
		// The start hour wraps to 23 at midnight.
		int startHour = (hour-1)<0?23:(hour-1);
		int endHour = hour+2>23?Math.abs(22-hour):(hour+2);
		
		//sort weekday records by different criteria
		if(day >= 0 && day <= 4){
			Collections.sort(weekHist, new WeekHistComparator() );
			Collections.sort(recencyHist, new RecencyComparator());
			Collections.sort(frequencyHist, new VisitCountComparator() );
			Collections.sort(rangeHist, new HourWindowComparator(
					startHour, endHour) );
		}
		
		if((MobilityService.debugFlags & MobilityService.DEBUG_LOG) > 0){
			Log.i("DestinationPrediction","allHist size: " + allHist.size() + " weekHist size: " + weekHist.size());
		}
		//compute average visit count as threshold
		int sum = 0;
		for (int j = 0; j < allHist.size(); j++) {
			sum += allHist.get(j).getTotalCount();
		}
		int threshold = sum/168*3; 
		
		//slots in our histogram for current hour
		int slot1 = day*24+hour-1;
		if(slot1 > 167){
			slot1 = ( (slot1 - 167)-1);
		}
		if(slot1 < 0){
			slot1 = 167;
		}
		int slot2 = day*24+hour;
		if(slot2 > 167){
			slot2 = ( (slot2 - 167)-1);
		}
		int slot3 = day*24+hour+1;
		if(slot3 > 167){
			slot3 = ( (slot3 - 167)-1);
		}
		int slot4 = day*24+hour+2;
		if(slot4 > 167){
			slot4 = ( (slot4 - 167)-1);
		}
		
		//sort by the window from 1 hour back to 2 hours forward
		Collections.sort(timeHist, new SlotRangeComparator(slot1,slot4));
		//take the top 6 for this time window
		for(int j=0;j< timeHist.size() && j < 6;j++){
			boolean staleTimeSlot = false;
			sum = timeHist.get(j).countRange(slot1, slot4);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Marked stale when the last visit is more than 30 days before the current time.
			if((now.getTime() - timeHist.get(j).getLastVisit().getTime() > MONTH_MS)){
				staleTimeSlot = true;
			}
			ParkingSpot2 p = new ParkingSpot2(
					new LatLng(timeHist.get(j).getLatitude(), timeHist.get(j).getLongitude()),
					sum,ParkingSpot2.TYPE_DAY_WINDOW,staleTimeSlot,timeHist.get(j).getLastVisit(),timeHist.get(j).getName());
			locations.add(p);
		}
		//add the rest, the above could contain these but its sorted by time this will be sorted totalhits
		boolean work = true;
		if(hour >11 && hour <= 23){
			work=false;
		}
		//weekdays get candidates from every sorted history, other days only from all history
		if(day >= 0 && day <= 4){
			locations.addAll(collectCandidates(work, allHist, weekHist, rangeHist, recencyHist, frequencyHist, startHour, endHour));
		} else {
			locations.addAll(collectDefaultCandidates(allHist));
		}
		return locations;
	}
	
	/**
	 * The type numbers record which history each candidate came from: 2 is the hour range, 3
	 * recency, 4 frequency, 5 the week, and 6 all time. Each contributes up to six candidates, in
	 * this order.
	 */
	private static List<ParkingSpot2> collectCandidates(boolean isWork, 
			List<ParkingSpot> allHist, List<ParkingSpot> weekHist, List<ParkingSpot> rangeHist,
			List<ParkingSpot> recencyHist, List<ParkingSpot> frequencyHist, 
			int startHour, int endHour) {
		List<ParkingSpot2> candidateList = new ArrayList<ParkingSpot2>();
		//get top 6 for the current hour range
		candidateList.addAll(buildCandidates(rangeHist,ParkingSpot2.TYPE_WORKDAYS_WINDOW,6,startHour,endHour));
		//get top 6 by recency
		candidateList.addAll(buildCandidates(recencyHist,ParkingSpot2.TYPE_WORKDAY_MORNINGS,6,startHour,endHour));
		//get top 6 by frequency
		candidateList.addAll(buildCandidates(frequencyHist,ParkingSpot2.TYPE_WORKDAY_AFTERNOONS,6,startHour,endHour));
		
		//get top 6 for the week and top 6 from all time
		candidateList.addAll(buildCandidates(weekHist,ParkingSpot2.TYPE_WORKDAYS,6,startHour,endHour));
		candidateList.addAll(buildCandidates(allHist,ParkingSpot2.TYPE_ALL_DAYS,6,startHour,endHour));
		
		return candidateList;
	}
	
	private static List<ParkingSpot2> collectDefaultCandidates(List<ParkingSpot> definingHist) {
		List<ParkingSpot2> candidateList = new ArrayList<ParkingSpot2>();
		// buildCandidates only reads start and end for type 2, so these values are ignored.
		//use type 6 only, for days outside of the week
		candidateList.addAll(buildCandidates(definingHist,ParkingSpot2.TYPE_ALL_DAYS,6,0,0));
		return candidateList;
	}
	
	/**
	 * True when the last visit is more than 30 days before the current time.
	 */
	private static boolean isOlderThanMonth(ParkingSpot inSpot){
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if(now.getTime() - inSpot.getLastVisit().getTime() > MONTH_MS)
			return true;
		return false;
	}
	
	/**
	 * Convenience method to create a single candidate from the first history entry.
	 * @param historyList
	 * @param requestedType
	 * @return the candidate, or null if the history is empty
	 */
	private static ParkingSpot2 buildCandidate(List<ParkingSpot> historyList, int requestedType){
		ParkingSpot2 localCandidate = null;
		if(historyList.size() >0){
			ParkingSpot p = historyList.get(0);
			//determine if staleTimeSlot
			boolean staleTimeSlot = isOlderThanMonth(p);
			localCandidate = new ParkingSpot2(
					new LatLng(p.getLatitude(), p.getLongitude()),
					p.getTotalCount(), requestedType,staleTimeSlot,p.getLastVisit(),
					p.getName());
		}
		if((MobilityService.debugFlags & MobilityService.DEBUG_LOG) > 0){
			Log.i("DestinationPrediction","hist size: " + historyList.size() + " type: " + requestedType);
		}
		return localCandidate;
	}
	/**
	 * Fills up the bucket of candidates with a designated number of new candidates.
	 * All candidates have the same assigned type.
	 * 
	 * @param historyList Relevant history (sorted appropriately)
	 * @param requestedType Assigned into type field of all newly created ParkingSpot2 objects
	 * @param requestedCount Number of candidates to create (if possible)
	 * @return the created candidates
	 */
	private static List<ParkingSpot2> buildCandidates(List<ParkingSpot> historyList, int requestedType, int requestedCount, int start, int end){
		List<ParkingSpot2> localCandidates = new ArrayList<ParkingSpot2>();
		int count = 0;
		if(historyList.size() >0){
			// Takes the first min(size, requestedCount) entries, so the list's sort order decides
			// which places are chosen.
			while(count < Math.min(historyList.size(),requestedCount)){
				ParkingSpot p = historyList.get(count);
				//determine if staleTimeSlot
				boolean staleTimeSlot = isOlderThanMonth(p);
				//count calculation depends on the requested type
				int localCount = 0;
				switch(requestedType){
				case ParkingSpot2.TYPE_ALL_DAYS:
					localCount = p.getTotalCount();
				break;
				case ParkingSpot2.TYPE_WORKDAYS:
					localCount = p.getTotalCount();
				break;
				case ParkingSpot2.TYPE_WORKDAY_AFTERNOONS:
					localCount = p.countHoursInDays(12, 23);
				break;
				case ParkingSpot2.TYPE_WORKDAY_MORNINGS:
					localCount = p.countHoursInDays(5, 11);
				break;
				case ParkingSpot2.TYPE_WORKDAYS_WINDOW:
					localCount = p.countHoursInDays(start, end);
				break;	
				default:
					localCount = p.getTotalCount();
				break;
				}
				ParkingSpot2 newCandidate = new ParkingSpot2(
						new LatLng(p.getLatitude(), p.getLongitude()),
						localCount, requestedType,staleTimeSlot,p.getLastVisit(),
						p.getName());
				localCandidates.add(newCandidate);
				count++;
			}
		}
		if((MobilityService.debugFlags & MobilityService.DEBUG_LOG) > 0){
			Log.i("DestinationPrediction","hist size: " + historyList.size() + " type: " + requestedType);
		}
		return localCandidates;
	}
	
	
	
	/**
	 * Matches by exact double equality. This only finds points whose coordinates were copied from
	 * the same history values.
	 */
	private static boolean containsLocation(List<LatLng> list, LatLng loc) {
		// check for location (to deal with the multiple log case)
		for (int k = 0; k < list.size(); k++) {
			if (list.get(k).getLatitude() == loc.getLatitude()
					&& list.get(k).getLongitude() == loc.getLongitude()) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean containsCandidate(List<ParkingSpot2> list, ParkingSpot2 loc) {
		// check for location (to deal with the multiple log case)
		for (int k = 0; k < list.size(); k++) {
			if (list.get(k).location.getLatitude() == loc.location.getLatitude()
					&& list.get(k).location.getLongitude() == loc.location.getLongitude()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the position in timeHist, or -1 if no entry matches. A lower index means a higher
	 * rank only when timeHist is sorted by count.
	 */
	private static int indexOfPlace(List<ParkingSpot> timeHist, TimedLocation one) {
		// finds index (presumed rank when relevant) of ParkingSpot that was used to populate one TimedLocation
		for (int k = 0; k < timeHist.size(); k++) {
			if (timeHist.get(k).getLatitude() == one.location.getLatitude()
					&& timeHist.get(k).getLongitude() == one.location
							.getLongitude()) {
				return k;
			}
		}
		return -1;
	}

	private static int indexOfLocation(List<ParkingSpot> timeHist, LatLng one) {
		// finds index (presumed rank when relevant) of ParkingSpot that was used to populate one location
		for (int k = 0; k < timeHist.size(); k++) {
			if (timeHist.get(k).getLatitude() == one.getLatitude()
					&& timeHist.get(k).getLongitude() == one.getLongitude()) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Swaps neighbours in place so that lower history indexes move first. The list passed in is
	 * modified and also returned.
	 */
	private static List<TimedLocation> sortTimedByRank(List<ParkingSpot> timeHist, List<TimedLocation> list) {
		// put larger visit count first, using the index of the original ParkingSpot as rank
		for (int b = 0; b < list.size(); b++) {
			for (int c = 1; c < list.size() - 1; c++) {
				int indexOne = indexOfPlace(timeHist, list.get(c - 1)); // less index == more visits
				int indexTwo = indexOfPlace(timeHist, list.get(c));
				if (indexOne > indexTwo) {// swap these
					TimedLocation temp = list.get(c - 1);
					list.set(c - 1, list.get(c));
					list.set(c, temp);
				}
			}
		}
		return list;
	}

	/**
	 * The same ordering as sortTimedByRank, applied to plain locations.
	 */
	private static List<LatLng> sortLocationsByRank(List<ParkingSpot> timeHist, List<LatLng> list) {
		// put larger visit count first, using the index of the original ParkingSpot as rank
		for (int b = 0; b < list.size(); b++) {
			for (int c = 1; c < list.size() - 1; c++) {
				int indexOne = indexOfLocation(timeHist, list.get(c - 1)); // less index == more visits
				int indexTwo = indexOfLocation(timeHist, list.get(c));
				if (indexOne > indexTwo) {// swap these
					LatLng temp = list.get(c - 1);
					list.set(c - 1, list.get(c));
					list.set(c, temp);
				}
			}
		}
		return list;
	}
}
