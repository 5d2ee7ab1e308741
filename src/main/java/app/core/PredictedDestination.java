package app.core;

public class PredictedDestination extends PredictionBase{
	
	public LatLng alternativeLocation = null;
	
	/**
	 * The source slot carries the source code used by the predictor (-3, -2, -1 or 0), and score
	 * carries the visit count. alt may be null.
	 */
	public PredictedDestination(LatLng primary, int source, int score, LatLng alt){
		super(primary,source,score);
		alternativeLocation = alt;
	}
}
