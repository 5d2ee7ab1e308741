package app.core;

/**
 * A predicted place with the predictor's source and score; fields are public and mutable.
 */
public class PredictionBase {
	
	public LatLng location = null;
	public int source = 0;
	public int score = 0;
	
	/**
	 * Stores the values as given; a null location stays null.
	 */
	public PredictionBase(LatLng loc, int source, int score){
		location = loc;
		this.source = source;
		this.score = score;
	}
}
