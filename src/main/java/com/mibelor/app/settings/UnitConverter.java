package com.mibelor.app.settings;

import com.mibelor.app.R;

/**
 * Converts a distance and picks the string resource for its unit. An unrecognized unit leaves dist
 * at 0 with the default resource.
 */
public class UnitConverter {

	private double dist;
	private int resource=R.string.time_and_distance;
	/**
	 * Units multiplier, convert into different units
	 */
	private final static double KM=1000;
	private final static double IMMILE=1.609347;
	private final static double IMYARD=0.9144;
	private final static double YARDS_PER_MILE=1760;
	/**
	 * 
	 * @param distance - distance to convert
	 * @param unit - current unit of the distance
	 */
	public UnitConverter (double distance, String unit){

		if (unit.equals("metric"))
			MetricHandler(distance);
		else if (unit.equals("imperial"))
			ImperialHandler(distance);
	}
	
	/**
	 * 
	 * @param distance - distance in one of the unit systems
	 * @param actualUnit - UNIT of the distance param
	 * @param preferredUnit - UNIT that will be used to convert
	 */
	public UnitConverter(double distance, String actualUnit, String preferredUnit){
		// Any pair other than these four leaves the defaults in place.
		if (actualUnit.equals("metric") && preferredUnit.equals("imperial"))
			MetricToImperial(distance);
		else if (actualUnit.equals("imperial") && preferredUnit.equals("metric"))
			ImperialToMetric(distance);
		else if (actualUnit.equals(preferredUnit) && actualUnit.equals("metric"))
			MetricHandler(distance);
		else if (actualUnit.equals(preferredUnit) && actualUnit.equals("imperial"))
			ImperialHandler(distance);
	}
	
	
	/**
	 * Converts from metric to imperial, according to distance size
	 * @param meters - distance to convert
	 */
	private void MetricToImperial(double meters){
		// Below 1000 m the result is in yards: 500 / 0.9144 ≈ 546.8. Otherwise it is in miles:
		// 5000 m gives 5 / 1.609347 ≈ 3.107.
		if (meters< KM){
			dist = (meters/IMYARD);
			resource=R.string.time_and_distance_yards;}
		else{
			dist = ((meters/KM))/IMMILE;
			resource=R.string.time_and_distance_milles;}
	}
	
	/**
	 * Converts from imperial to metric, according to distance size
	 * @param meters - distance to convert
	 */
	private void ImperialToMetric(double meters){
		if (meters< YARDS_PER_MILE){
			// Yards to meters: 1200 * 0.9144 = 1097.28, which is over 1000, so it becomes 1.097
			// km.
			dist = meters*IMYARD;
			resource=R.string.time_and_distance;
			if(dist>KM){
				dist = dist / KM;
				resource=R.string.time_and_distance_km;}
			}
		else{
			dist = meters/YARDS_PER_MILE*IMMILE;
			resource=R.string.time_and_distance_km;}
	}
	
	/**
	 * Metric handler 
	 * @param meters - distance to convert
	 */
	private void MetricHandler(double meters){
		
		dist=meters;
		
		// Strictly greater, so exactly 1000 stays in meters. 2500 gives 2.5 km.
		if (dist>KM){
			dist = dist / KM;
			resource=R.string.time_and_distance_km;
			}
		else{
			resource=R.string.time_and_distance;
			}
	}
	
	/**
	 * Imperial handler
	 * @param meters - distance to convert
	 */
	private void ImperialHandler(double meters){
		
		dist=meters;
		
		// Strictly greater, so exactly 1760 stays in yards. 3520 gives 2 miles.
		if (dist>YARDS_PER_MILE){
			dist = dist / YARDS_PER_MILE;
			resource=R.string.time_and_distance_milles;
			}
		else{
			resource=R.string.time_and_distance_yards;
			}
	}
	
	
	public double getResult(){
		return dist;
	}
	
	public int getAndroidResource (){
		return resource;
	}
}
