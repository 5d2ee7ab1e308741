package app.core;

/**
 * A predicted place with the predictor's count and score; fields are public and mutable.
 */
public class PredictionBase {
	
	public LatLng location = null;
	public int count = 0;
	public int score = 0;
	
	public PredictionBase(LatLng loc, int count, int score){
		location = loc;
		this.count = count;
		this.score = score;
	}
}
