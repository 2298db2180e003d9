/*
 * A process-wide singleton that owns the adapter for the closest-yipis list and fills the provider
 * tables behind it from the network. newPosition takes the current location from
 * LocationController; if none is known yet, it registers for location updates and tries again from
 * onLocationChanged. Once a position exists, it issues one of two requests, chosen by the mode
 * flag, and each response replaces the matching provider table. readMore appends further pages to
 * the near table, using the adapter's row count as the offset. The fragments only see these rows
 * through their CursorLoader, which passes cursors in through sendCursor.
 */
package com.mibelor.app.superyipis;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.util.Pair;

import com.google.android.gms.location.LocationListener;
import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.YipisCursorAdapter;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.Position;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.YipiWrapper;
import com.mibelor.app.profile.controllers.ProfileController;

import java.util.List;

public class ClosestYipisController extends BasicController implements LocationListener
{
	/**
	 * Created only once, so the Context given on the first getInstance call is the one used to
	 * build the adapter and the wrappers.
	 */
	private static ClosestYipisController instance;

	private LocationController locationController;

	private YipisCursorAdapter	closestYipisAdapter;

	private YipiWrapper	yipiWrapper;

	private Position	position;

	/**
	 * Starts false, so paging stays off until a near-mode response carries a Boolean that says
	 * otherwise.
	 */
	private Boolean		moreToRead	= false;

	private boolean		freakYipis	= false;

	private ClosestYipisController(Context context)
	{
		super(context);
		locationController = LocationController.getInstance(mContext);
		yipiWrapper = new YipiWrapper(mContext);
		closestYipisAdapter = new YipisCursorAdapter(mContext, null, 0);
		moreToRead = false;
	}

	/**
	 * Every call overwrites the mode flag, so the last caller decides what onLocationChanged will
	 * fetch.
	 */
	public static ClosestYipisController getInstance(Context context, boolean freakYipis)
	{
		if (instance == null)
		{
			instance = new ClosestYipisController(context);
		}
		
		instance.setFreakYipis(freakYipis);
		instance.setContext(mContext);
	
		return instance;
	}
	
	public static ClosestYipisController getInstance(Context context)
	{
		return getInstance(context, false);
	}

	public static Context getmContext()
	{
		return mContext;
	}

	public static void setmContext(Context context)
	{
		mContext = context;
	}

	/**
	 * A null cursor gives a count of 0, so this is false until a cursor with rows is bound.
	 */
	public boolean isDataLoaded()
	{
		return closestYipisAdapter.getCount() > 0;
	}

	/**
	 * The given context replaces the shared mContext first, so both the download and any later
	 * location callback use it.
	 */
	public void newPosition(boolean freakYipis, Context context)
	{
		mContext = context;

		Position pos = null;
		Location location = locationController.getLocation();

		if (location != null)
			pos = new Position(location, mContext);

		// without a location yet, wait for the next location update.
		if (pos == null)
		{
			locationController.addLocationChangedListener(this);
		}
		else
		{
			locationController.deleteLocationChangedListener(this);
			downloadYipisIfAvailable(pos, freakYipis);
		}

	}
	
	/**
	 * Stores the position so readMore can page from the same point; nothing is queued when
	 * mContext is null.
	 */
	private void downloadYipisIfAvailable(Position position, boolean freakYipis)
	{
		this.position = position;

		GsonRequest<Pair<List<Yipi>, Object>> request = null;
		
		if (mContext != null)
		{
			final ContentResolver contentResolver = mContext.getContentResolver();
			UserSessionInfo session = ProfileController.getInstance(mContext).getUserSessionInfo();
			
			if (!freakYipis)
			{
				final Uri uri = Uri.parse("content://com.mibelor.app.provider/nearyipi/");
				request = yipiWrapper.GetNearInspirationYipis(position.getLatitude(), position.getLongitude(), session.getUserId(), session.getToken(), new ListenerId<Pair<List<Yipi>, Object>>()
				{
	
					@Override
					public void onResponse(Pair<List<Yipi>, Object> response, int id)
					{
						if (response != null)
						{
							// read if there are more yipis.
							if (response.second instanceof Boolean)
								moreToRead = (Boolean) response.second;
	
							if (response.first != null)
							{
								// remove all older cache yipis.
								contentResolver.delete(uri, null, null);
								for (Yipi yipi : response.first)
									contentResolver.insert(uri, yipi.getContentValues());
							}
						}
	
						// Called whether or not the response held data, so each answered request
						// is reported finished to BasicController.
						onConnectionFinished(id);
					}
				}, basicErrorListenerId);
			}
			else
			{
				final Uri uri = Uri.parse("content://com.mibelor.app.provider/nearyipi/freakyipis");
				request = yipiWrapper.GetFrikiYipis(position.getLatitude(), position.getLongitude(), session.getUserId(), session.getToken(), new ListenerId<Pair<List<Yipi>, Object>>()
				{
					@Override
					public void onResponse(Pair<List<Yipi>, Object> response, int id)
					{
						if (response != null)
						{						
							if (response.first != null)
							{
								// remove all older cache yipis.
								contentResolver.delete(uri, null, null);
								for (Yipi yipi : response.first)
								{
									// Null entries in this list are skipped, whereas the near-mode
									// loop inserts every element.
									if (yipi!=null)
									{
										ContentValues values =  yipi.getContentValues();
										contentResolver.insert(uri, values);
									}
								}
							}						
							
							// This mode has no paging, so any non-null response turns the scroll
							// trigger off.
							moreToRead = false;					
						}
						
						onConnectionFinished (id);
					}
				}, basicErrorListenerId);
			}
			addToQueue(request);
		}
	}

	/**
	 * Requests the next page of near yipis with the adapter's row count as the offset, so 20 bound
	 * rows ask for results after the first 20. The results are appended without deleting anything.
	 * It relies on a position stored by an earlier download.
	 */
	public void readMore()
	{
		UserSessionInfo session = ProfileController.getInstance(mContext).getUserSessionInfo();
		
		
		GsonRequest<Pair<List<Yipi>, Object>> request = yipiWrapper.GetMoreNearInspirationYipis(position.getLatitude(), position.getLongitude(), closestYipisAdapter.getCount(), session.getUserId(), session.getToken(), new ListenerId<Pair<List<Yipi>, Object>>()
		{
			@Override
			public void onResponse(Pair<List<Yipi>, Object> result, int id)
			{
				if (result != null)
				{
					// read if there are more yipis.
					if (result.second instanceof Boolean)
						moreToRead = (Boolean) result.second;

					if (result.first != null)
					{
						ContentResolver contentResolver = mContext.getContentResolver();
						for (Yipi yipi : result.first)
							contentResolver.insert(Uri.parse("content://com.mibelor.app.provider/nearyipi/"), yipi.getContentValues());
					}
				}

				onConnectionFinished(id);
			}
		}, basicErrorListenerId);
		addToQueue(request);
	}

	/**
	 * Fires only while registered by newPosition; it ignores the passed location and reads the
	 * location again through newPosition.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		newPosition(freakYipis, mContext);
	}


	public YipisCursorAdapter getAdapter()
	{
		return closestYipisAdapter;
	}

	public Boolean hasMoreYipis()
	{
		return moreToRead;
	}

	/**
	 * changeCursor closes the previously bound cursor; passing null leaves the adapter empty.
	 */
	public void sendCursor(Cursor data)
	{
		closestYipisAdapter.changeCursor(data);
	}

	public void setFreakYipis(boolean freakYipis)
	{
		this.freakYipis = freakYipis;
	}

}
