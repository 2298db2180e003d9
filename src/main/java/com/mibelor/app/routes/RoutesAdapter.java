/*
 * Binds Route objects into list rows with an image, title, description, price and a buy button.
 * newView inflates a row once and caches its child views in a holder kept in the view's tag;
 * bindView reads that holder back and fills it for the given route. A buy tap sends the ACTION
 * local broadcast, which RouteFragment receives, and logs an analytics event labelled with the
 * route title; an image tap logs a similar event. The route list is replaced as a whole through
 * replaceRoutes.
 */
package com.mibelor.app.routes;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.R;
import com.mibelor.app.common.NewBindAdapter;
import com.mibelor.app.datatypes.Route;
import com.mibelor.app.views.ResizableImageView;

import java.util.LinkedList;
import java.util.List;

public class RoutesAdapter extends NewBindAdapter<Route> {

	/**
	 * Action of the local broadcast sent on every buy tap; RouteFragment registers its receiver
	 * with this exact string.
	 */
	public static final String ACTION = "com.mibelor.app.routes.action_ACTION_BUY";
	/**
	 * One listener is shared by all rows; it tells rows apart only through the title stored in the
	 * button's tag.
	 */
	private SurveyListener listener = new SurveyListener();
	private LinkedList<Route> routeList;
	
	public RoutesAdapter(Context context) {
		super(context);
		routeList = new LinkedList<Route>();
	}
	
	public RoutesAdapter(Context context, List<Route> routes) {
		super(context); 
		routeList = new LinkedList<Route>(routes);
	}
	

	@Override
	public int getCount() {
		return routeList.size();
	}

	@Override
	public Route getItem(int position) {
		return routeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position << 31;
	}

	@Override
	public View newView(LayoutInflater inflater, final int position,
			ViewGroup parent) {
		View v = inflater.inflate(R.layout.view_route, null, false);
		// Caching the views here means bindView does no findViewById calls when a recycled row is
		// rebound.
		RouteHolder holder = new RouteHolder();
		holder.route_image = (ResizableImageView) v.findViewById(R.id.img_route);
		holder.route_title = (TextView) v.findViewById(R.id.txt_route_title);
		holder.route_description = (TextView) v.findViewById(R.id.txt_route_desc);
		holder.route_price = (TextView) v.findViewById(R.id.price);
		holder.buy_button = (Button) v.findViewById(R.id.buy_route);
		
		v.setTag(holder);
		
		return v;
	}

	@Override
	public void bindView(Route item, int position, final View view) { 
		final RouteHolder holder = (RouteHolder) view.getTag();
		holder.route_title.setText(item.getTitle());
		holder.route_description.setText(item.getDescription());
		// The price string and currency are joined with a space, for example "25" and the euro
		// sign give "25 €".
		holder.route_price.setText(item.getPrice() + " " + item.getCurrency());
		holder.route_image.setImageResource(item.getImgResource());
		// The title is read from the holder at click time, so the event label names whichever
		// route the row shows at that moment.
		holder.route_image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Get the tracker
                    EasyTracker tracker = EasyTracker.getInstance(mContext);

                    // Make an event
                    tracker.send(MapBuilder.createEvent("ButtonClick",     // Event category (required)
                            "Routes",  // Event action (required)
                            "Image from route: " + holder.route_title.getText().toString(),  // Event label
                            1L
                    ).build());            // Event value
                }});
                
        holder.buy_button.setOnClickListener(listener);
        // The title set just above becomes the button's tag, and SurveyListener reads it back as
        // the analytics label.
        holder.buy_button.setTag(holder.route_title.getText().toString());
		view.setTag(holder);
	}
	
	/**
	 * The list is copied into a new LinkedList and no change is announced; the caller must call
	 * notifyDataSetChanged afterwards, as RoutesController does.
	 */
	public void replaceRoutes(List<Route> routes) {
		routeList = new LinkedList<Route>(routes);
	}
	

	private static class RouteHolder {
		ResizableImageView route_image;
		TextView route_title;
		TextView route_description;
		TextView route_price;
		Button buy_button;
	}
	
	private class SurveyListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Notify listeners through the local broadcast manager
			Intent surveyIntent = new Intent(ACTION);

			// The broadcast goes out before the analytics event, so the fragment's callback does
			// not depend on tracking.
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(surveyIntent);

			//Track these actions into google analytics
			String label = (String) view.getTag();
			
			EasyTracker tracker = EasyTracker.getInstance(mContext);

		    // Make an event
		    tracker.send(MapBuilder.createEvent("ButtonClick",     // Event category (required)
		            "Routes",  // Event action (required)
		            label,  // Event label
		            1L
		    ).build());
		    
		}
	}
	
}
