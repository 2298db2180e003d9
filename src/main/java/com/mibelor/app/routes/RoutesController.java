/*
 * Supplies the routes list as a process-wide singleton that owns the one RoutesAdapter.
 * downloadRoutes needs a device location: without one it subscribes for location updates, and
 * onLocationChanged calls it again. With a location it marks the UI as working, resolves the city
 * asynchronously, clears the working state and starts a background task. That task builds eight
 * routes from string and drawable resources that include the city name, then swaps them into the
 * adapter on completion.
 */
package com.mibelor.app.routes;

import android.content.Context;
import android.location.Location;
import android.widget.ListAdapter;

import com.google.android.gms.location.LocationListener;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.YipiTask;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.Position;
import com.mibelor.app.datatypes.Route;
import com.mibelor.app.location.LocationController;

import java.util.ArrayList;

public class RoutesController extends BasicController implements LocationListener{

	private RoutesAdapter adapter;
	/**
	 * The single shared instance; it keeps the adapter and the last UI set through setUi.
	 */
	private static RoutesController routesController;
	
	
	/**
	 * Only the first call constructs the controller and its adapter with that context; later calls
	 * only pass the new context to setContext.
	 */
	public static RoutesController getInstance(Context context) {
		if (null == routesController) {
			routesController = new RoutesController(context);
		} else {
			routesController.setContext(context);
		}
		return routesController;
	}
	
	protected RoutesController(Context context) {
		super(context);
		adapter = new RoutesAdapter(context);
	}
	
	public void downloadRoutes() {
		//Check first for location of the device
		LocationController locationController = LocationController.getInstance(mContext);
		// The controller drops any earlier subscription before acting, so a location update leads
		// to one download and does not keep calling back.
		if (locationController.hasLocationListenerSubscribed(this)) {
			locationController.deleteLocationChangedListener(this);
		}
		
		Location location = locationController.getLocation();
		
		// If no location is known, the else branch subscribes this controller, and
		// onLocationChanged retries once a fix arrives.
		if (location != null) {
			//we have location set
			final Position pos = new Position(location, mContext);
			// The returned index identifies this progress request and is handed back to
			// unsetWorking when the city lookup finishes.
			final int index = ui.setWorking();
			
			OnTaskCompletedListener listener = new OnTaskCompletedListener() {
				
				@Override
				public void onTaskCompleted(Object params) {
					// Return is a string
					String city = (String) params;
					// A null, empty or "NoCity" result falls back to the localized default city.
					if (city == null || city.isEmpty() || city.equals("NoCity")) {
						//no city found-set default
						city = mContext.getString(R.string.your_city);
					}
					// The lookup completes later, so ui is checked again before the progress
					// indicator is cleared.
					if (ui != null) {
						ui.unsetWorking(index);
					}
					
					// The routes are rebuilt even when the fallback city is used, so the list
					// never stays empty because of a failed lookup.
					generateFakeRoutesList(city);					
				}
			};
			
			//Run the service to get the city for location
			LocationController.getCityFromPosition(pos, mContext, listener);
		} else {
			//no location available
			//check again
			locationController.addLocationChangedListener(this);
		}
	}
	
	private void generateFakeRoutesList(final String city) {
		// The UI is passed to the task, and onPostExecute calls the parent implementation after
		// the adapter has been updated.
		YipiTask<Object, Integer, ArrayList<Route>> task = new YipiTask<Object, Integer, ArrayList<Route>>(ui) {

			@Override
			protected ArrayList<Route> doInBackgroundWithException(
					Object... params) {
				ArrayList<Route> routes = new ArrayList<Route>(8);
				// Indexes 0 to 7 each pick one entry from the four lookup methods below, and index
				// 0 takes their default branches.
				for (int i = 0; i < 8; i++) {
					Route route = new Route();
					route.setDescription(getDescription(i, city));
					route.setImgResource(getImgId(i));
					route.setTitle(getTitle(i, city));
					route.setPrice(getPrice(i));
					// Every route gets the euro sign as its currency, whatever city was resolved.
					route.setCurrency("\u20AC");
					
					routes.add(route);
				}
				return routes;
			}
			
			@Override
			protected void onPostExecute(ArrayList<Route> routes) {
				// onPostExecute runs after the background build, so the adapter's list is replaced
				// and announced together.
				adapter.replaceRoutes(routes);
				//remove all old routes, replace with current
				adapter.notifyDataSetChanged();
				super.onPostExecute(routes);
			}
			
		};
		task.execute();
	}
	
	/**
	 * The city is passed as a format argument for every title except index 4, romantic, whose
	 * string takes none; index 0 gives the cultural title.
	 */
	private String getTitle(int index, String city) {
		String title;
		switch (index) {
		case 1:
			title = getString(R.string.corners_title, city);
			break;
		case 2:
			title = getString(R.string.tapas_title, city);
			break;
		case 3:
			title = getString(R.string.party_title, city);
			break;
		case 4:
			title = getString(R.string.romantic_title);
			break;
		case 5:
			title = getString(R.string.historic_title, city);
			break;
		case 6:
			title = getString(R.string.vegan_title, city);
			break;
		case 7:
			title = getString(R.string.photos_title, city);
			break;
		default:
			title = getString(R.string.cultural_title, city);
			break;
		}
		return title;
	}
	
	/**
	 * Same index mapping as getTitle; for indexes 3, 6 and 7 (party, vegan, photos) the
	 * description takes no city argument.
	 */
	private String getDescription(int index, String city) {
		String description;
		switch (index) {
		case 1:
			description = getString(R.string.corners_desc, city);
			break;
		case 2:
			description = getString(R.string.tapas_desc, city);
			break;
		case 3:
			description = getString(R.string.party_desc);
			break;
		case 4:
			description = getString(R.string.romantic_desc, city);
			break;
		case 5:
			description = getString(R.string.historic_desc, city);
			break;
		case 6:
			description = getString(R.string.vegan_desc);
			break;
		case 7:
			description = getString(R.string.photos_desc);
			break;
		default:
			description = getString(R.string.cultural_desc, city);
			break;
		}
		
		return description;
	}
	
	/**
	 * Prices come from string resources, so each is text that the adapter shows next to the
	 * currency.
	 */
	private String getPrice(int index) {
		String price;
		switch (index) {
		case 1:
			price = getString(R.string.corners_price);
			break;
		case 2:
			price = getString(R.string.tapas_price);
			break;
		case 3:
			price = getString(R.string.party_price);
			break;
		case 4:
			price = getString(R.string.romantic_price);
			break;
		case 5:
			price = getString(R.string.historic_price);
			break;
		case 6:
			price = getString(R.string.vegan_price);
			break;
		case 7:
			price = getString(R.string.photos_price);
			break;
		default:
			price = getString(R.string.cultural_price);
			break;
		}
		
		return price;
	}
	
	/**
	 * Index i maps to drawable route_(i+1), for example 3 gives route_4 and 0 gives route_1
	 * through the default.
	 */
	private int getImgId(int index) {
		int drawable;
		switch (index) {
		case 1:
			drawable = R.drawable.route_2;
			break;
		case 2:
			drawable = R.drawable.route_3;
			break;
		case 3:
			drawable = R.drawable.route_4;
			break;
		case 4:
			drawable = R.drawable.route_5;
			break;
		case 5:
			drawable = R.drawable.route_6;
			break;
		case 6:
			drawable = R.drawable.route_7;
			break;
		case 7:
			drawable = R.drawable.route_8;
			break;
		default:
			drawable = R.drawable.route_1;
			break;
		}
		
		return drawable;
	}
	
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onLocationChanged(Location location) {
		// downloadRoutes first removes this listener, so each non-null fix triggers one download
		// and ends the subscription.
		if (location != null) {
			// A new location is available
			// Start the routes
			downloadRoutes();
		}	
	}
}
