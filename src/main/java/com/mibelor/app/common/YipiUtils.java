/*
 * Builds share URLs and distance texts, converts dips to pixels, and wraps package and
 * external-file lookups. Each getDistance variant and upDateDistanceUnits follows one path. It
 * reads the current location from LocationController, measures with distanceTo, and converts
 * through UnitConverter using the "units" preference, which defaults to "metric". It then picks a
 * string resource based on the result. getDistanceUnits maps a combined time-and-distance resource
 * to a unit-only resource for texts without a time.
 */
package com.mibelor.app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.mibelor.app.R;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.settings.UnitConverter;

import java.io.File;
import java.util.Date;

public class YipiUtils {
	
	public static final String yipiUrl = "http://short.example/";
	
	/**
	 * A null yipi throws with code 0, and a null or empty ShortUrl throws with code 1. Otherwise
	 * the result is yipiUrl followed by ShortUrl.
	 */
	public static String composeShortYipiUrl(Yipi yipi) throws YipiException {
		if (yipi == null) throw new YipiException(0, "Este yipi está vacio");

		String shorten = "";
		
		if (yipi.ShortUrl != null && !yipi.ShortUrl.isEmpty()) {
			shorten += yipi.ShortUrl;
		}else{
			throw new YipiException(1, "Los yipis+ no se pueden compartir");
		}
		
		return yipiUrl + shorten;
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at density 1.5
	 * gives 4.5 + 0.5 = 5. With a null context, the input is only truncated.
	 */
	public static int getPixelFromDips(Context context, float pixels) {
		// Get the screen's density scale
		final int value;
		
		if(context != null){
			final float scale = context.getResources().getDisplayMetrics().density;
			// Convert the dps to pixels, based on density scale
			value = (int) (pixels * scale + 0.5f);			
		}else{
			value= (int)pixels;
		}
			
		return value;
	}
	
	/**
	 * Treats the latitude and longitude differences, times 100000, as flat coordinates with no
	 * latitude correction. For example, differences of 0.0003 and 0.0004 give sqrt(30² + 40²) =
	 * 50.
	 */
	public static double distanceTo(Location x, Location y) {
		double dLat = x.getLatitude() * 100000 - y.getLatitude() * 100000;
		double dLon = x.getLongitude() * 100000 - y.getLongitude() * 100000;
		double distance = Math.sqrt(dLat * dLat + dLon * dLon);
		return distance;
	}
	
	/*
	 * Get the distance between location and current location; if the current location is unknown, the distance will be 0
	 */
	public static String getDistance(Location location, Context c, boolean yipiView, Date creationTime) {
		
		String distance = "";
		// With no known location, the distance stays 0 and the "right here" text is chosen.
		Location currentLocation = LocationController.getInstance(c).getLocation();
		double valDistance = 0;

		if (currentLocation != null) valDistance = distanceTo(currentLocation, location);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

		String units = sharedPreferences.getString("units", "metric");
		UnitConverter converter = new UnitConverter(valDistance, "metric", units);

		int resID = converter.getAndroidResource();		
		// Values up to 0.9 are shown as "right here". Larger ones are converted and formatted, and
		// because sqrt is never negative, one of the two branches is always taken.
		if (valDistance > 0.9) {
			
			valDistance = converter.getResult();				
			
			if(!yipiView){				
				int unitsId = getDistanceUnits(resID);				
				distance = c.getString(unitsId, valDistance);				
			}else{
				// The time form formats the relative span since creationTime together with the
				// value, so creationTime must be non-null here.
				distance = c.getString(resID, DateUtils.getRelativeTimeSpanString(creationTime.getTime()), valDistance);
			}
			
			
			
		}else if(valDistance>=0 && valDistance<=0.9){
			distance = c.getString(R.string.right_here);

		}
		
		return distance;
	}
	
	/**
	 * Always uses the time-and-distance form, so creationTime is required.
	 */
	public static String getDistance(Location location, Date creationTime, Context c) {
		
		String distance = "";
		Location currentLocation = LocationController.getInstance(c).getLocation();
		double valDistance = 0;

		if (currentLocation != null) valDistance = distanceTo(currentLocation, location);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

		String units = sharedPreferences.getString("units", "metric");
		UnitConverter converter = new UnitConverter(valDistance, "metric", units);

		int resID = converter.getAndroidResource();		
		
		if (valDistance > 0.9) {
			
			valDistance = converter.getResult();
			
			distance = c.getString(resID, DateUtils.getRelativeTimeSpanString(creationTime.getTime()), valDistance);
		}else if(valDistance>=0 && valDistance<=0.9){
			distance = c.getString(R.string.right_here);
		}
	
		return distance;
	}
	
	
	/**
	 * Always uses the unit-only form, with no time.
	 */
	public static String getDistance(Location location, Context c) {
		
		String distance = "";
		Location currentLocation = LocationController.getInstance(c).getLocation();
		double valDistance = 0;

		if (currentLocation != null) valDistance = distanceTo(currentLocation, location);
				
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

		String units = sharedPreferences.getString("units", "metric");
		UnitConverter converter = new UnitConverter(valDistance, "metric", units);

		int resID = converter.getAndroidResource();		
		if (valDistance > 0.9) {
			
			valDistance = converter.getResult();	
			
			int unitsId = getDistanceUnits(resID);			
			distance = c.getString(unitsId, valDistance);		
			
		}else if(valDistance>=0 && valDistance<=0.9){
			distance = c.getString(R.string.right_here);
		}
	
		return distance;
	}
	
	
	/*
	 * Recomputes the distance text after a change of units; a distance of 0 gives the "right here" text
	 */
	public static String upDateDistanceUnits(Location location, Context c, boolean yipiView, Date creationTime) {
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

		Location currentLocation = LocationController.getInstance(c).getLocation();
		String distance = "";
		double valDistance = 0;

		if (currentLocation != null) valDistance = distanceTo(currentLocation, location);
		

		String units = sharedPreferences.getString("units", "metric");
		UnitConverter converter = new UnitConverter(valDistance, "metric", units);

		int resID = converter.getAndroidResource();	
		// Any non-zero distance, even 0.5, takes this branch, unlike the 0.9 threshold in
		// getDistance.
		if (valDistance != 0) {

			// When the preference is "metric", a yards result is first multiplied by 1760 and the
			// value is then converted from "imperial". Otherwise a km result is multiplied by 1000
			// and converted from "metric".
			if (units.equals("metric")) {
				if (resID == R.string.time_and_distance_yards) valDistance = valDistance * 1760;
				converter = new UnitConverter(valDistance, "imperial", units);
			} else {
				// pasamos km a metros para poder modificar las unidades desde metros a millas
				if (resID == R.string.time_and_distance_km) valDistance = valDistance * 1000;
				converter = new UnitConverter(valDistance , "metric", units);
			}

			valDistance = converter.getResult();
			resID = converter.getAndroidResource();

			if(!yipiView){
				
				int unitsId = getDistanceUnits(resID);				
				distance = c.getString(unitsId, valDistance);
				
			}else{
				distance = c.getString(resID, DateUtils.getRelativeTimeSpanString(creationTime.getTime()), valDistance);
			}
			
		}else{
			distance = c.getString(R.string.right_here);
		}
		
		return distance;
	}
	
	/**
	 * Any resource other than the three listed maps to R.string.grads.
	 */
	private static int getDistanceUnits(int resID){
		int unitsId;
		switch(resID){	
			
			case R.string.time_and_distance_km:
				unitsId = R.string.kms;
				break;
				
			case R.string.time_and_distance_milles:
				unitsId = R.string.milles;
				break;
				
			case R.string.time_and_distance_yards:
				unitsId = R.string.yards;
				break;
			
			default:
				unitsId = R.string.grads;
				break;
		}
		
		return unitsId;
	}
	
	public static void writeExternalStoragePrivateFile(Class className, String text, Context context){
	}
	
	/**
	 * The file lives in the app's own external files directory, and the result of delete is
	 * ignored.
	 */
	public static void deleteExternalStoragePrivateFile(Context context){
		// Get path for the file on external storage.  If external
	    // storage is not currently mounted this will fail.
	    File file = new File(context.getExternalFilesDir(null), "CheckerLog.txt");
	    
	    if (file != null) {
	        file.delete();
	    }
	}
	
	public static boolean hasExternalStoragePrivateFile(Context context) {
	    // Get path for the file on external storage.  If external
	    // storage is not currently mounted this will fail.
	    File file = new File(context.getExternalFilesDir(null), "CheckerLog.txt");
	    if (file != null) {
	        return file.exists();
	    }
	    return false;
	}
	
	
	
	
	/**
	 * Returns this package's versionCode. NameNotFoundException is rethrown as a RuntimeException.
	 */
	public static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	            .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	
}
