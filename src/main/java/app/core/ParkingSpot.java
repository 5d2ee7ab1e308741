/*
 * Tracks one parking location with a weekly visit histogram of 168 hourly slots, indexed
 * day*24+hour, plus the latest visit time and an optional name. Visits recorded through
 * recordVisit bump one slot and can advance lastVisit. The counting methods read sums back over
 * the whole week, a slot range, or fixed hours in day rows 0 to 4. getHistogram returns the live
 * array, so writes through it change this spot.
 */
package app.core;

import fenronor.pd.service.MobilityService;

import android.util.Log;

import java.sql.Timestamp;
import java.util.Arrays;

public class ParkingSpot {
	
	private Timestamp lastVisit=null;
	private String name=null;

	private double latitude;
	private double longitude;

	private int[] histogram;	
	
	public ParkingSpot(double lat, double lon, Timestamp ts){
		latitude=lat;
		longitude=lon;
		histogram=new int[24*7];
		recordVisit(ts);			
	}
	
	public ParkingSpot(double lat, double lon, int[] histogram, Timestamp ts, String name){
		latitude=lat;
		longitude=lon;
		lastVisit=ts;
		// The given array is kept as is, not copied; counting methods assume it has 168 entries.
		this.histogram=histogram;		
		this.name=name;
	}	
	
	public void recordVisit(Timestamp ts){	
		int day=ts.getDay();
		int hour=ts.getHours();
		int slot=day*24+hour;
		if(slot>=24*7){
			if(( MobilityService.debugFlags & MobilityService.FLAG_LOG )>0)
				Log.i("Destination Histogram", "Slot is bigger than 24 * 7 " + ts.toString() );
		}
		else			
			histogram[day*24+hour]++;			
		// lastVisit only moves forward, so an older timestamp is still counted but never replaces
		// a newer one.
		if(lastVisit!=null){
			if(ts.after(lastVisit))
				lastVisit=ts;
		}
		else
			lastVisit=ts;
	}
	
	public double getLatitude(){
		return latitude;
	}
	
	public double getLongitude(){
		return longitude;
	}
	
	public int[] getHistogram(){
		return histogram;		
	}
	
	public Timestamp getLastVisit(){
		return lastVisit;
	}
	
	public String histogramString(){
		return Arrays.toString(histogram);		
	}		
	
	public void setLatitude(double lat){
		latitude=lat;
	}
	
	public void setLongitude(double lon){
		longitude=lon;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name=name;
	}
	
	public int getTotalCount(){
		int total=0;
		for(int i=0;i<histogram.length;i++)
			total+=histogram[i];				
		return total;
	}		
		
	
	public int countRange(int start, int end){
		int count=0;
		// When start is greater than end the range wraps past slot 167, for example start 166, end
		// 1 sums 166, 167, 0 and 1.
		if(start<=end)
			for(int i=start;i<=end;i++)
				count+=histogram[i];
		else{
			for(int i=start;i<168;i++)
				count+=histogram[i];
			for(int i=0;i<=end;i++)
				count+=histogram[i];
		}			
		return count;
	}	
	
	public int countHoursInDays(int start, int end){
		int count=0;
		for(int i=0;i<5;i++){ // first 5 days of the week
			if(start<=end){
				for(int j=start;j<=end;j++)
					count+=histogram[i*24+j];
			}
			else{
				for(int j=start;j<24;j++)
					count+=histogram[i*24+j];
				for(int j=0;j<=end;j++)
					count+=histogram[i*24+j];
			}
		}
		return count;
	}
	
	public int countThreeSlots(int prev, int curr, int next){
		return histogram[prev]+histogram[curr]+histogram[next];		
	}

}
