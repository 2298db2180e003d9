/*
 * Shows a list of yipis near the device, read through a CursorLoader from the provider's near-yipi
 * table, in one of two modes chosen by whether the arguments hold a "freak_yipis" key. The
 * fragment shares the process-wide ClosestYipisController, which owns the list adapter and fetches
 * yipis for the current location into the provider. The loader hands each delivered cursor back to
 * that controller's adapter. A refresh runs on every resume, and in the freak mode a
 * locale-specific header image is fetched with Volley and shown above the list. On stop, the
 * near-yipi table is cleared.
 */
package com.mibelor.app.superyipis;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.YipisCursorAdapter;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.storage.ContentConstants;
import com.mibelor.app.storage.YipiDataBaseHelper;
import com.mibelor.app.views.ResizableImageView;
import com.mibelor.app.views.YipiView;
import com.mibelor.app.yipis.YipiDetailsActivity;

import java.util.Locale;

public class ClosestSuperYipisFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

	public static final String TAG = "ClosestSuperYipisFragment"; 
	ResizableImageView header;	
	private ListView inspiration_yipis;
	/**
	 * Shared singleton; getInstance also overwrites its mode flag with this fragment's value, so
	 * the fragment created last decides what the controller fetches on later location updates.
	 */
	private ClosestYipisController	superYipisController;
	/**
	 * Loader ids; the one passed to initLoader decides which provider URI onCreateLoader queries.
	 */
	private final static int NEAR_YIPIS_RECENT_ID = 2547;
	private static final int FREAK_YIPIS_ID = 2548;

	/**
	 * Only the key's presence in the arguments matters, not its value; it is read once in
	 * onCreate.
	 */
	private boolean freakYipis = false;
	
	
	/**
	 * A null bundle is not attached, so getArguments() stays null and the fragment runs in the
	 * default near mode.
	 */
	public static ClosestSuperYipisFragment  newInstance(Bundle args)
	{
		//return a new instance
		ClosestSuperYipisFragment instance = new ClosestSuperYipisFragment();
		
		//set the arguments.
		if (args!=null)
			instance.setArguments(args);
		return instance;
	}		
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i(this.toString(), "onCreate");
		super.onCreate(savedInstanceState);
		
		Bundle args = this.getArguments();
		if (args !=null && args.containsKey("freak_yipis"))
			freakYipis = true;
		
		// Must run before onCreateView and onViewCreated, because both use the controller and its
		// adapter.
		superYipisController = ClosestYipisController.getInstance(getActivity(), freakYipis);
		superYipisController.setUi(this);	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		this.setHasOptionsMenu(true);
		
		View v = inflater.inflate(R.layout.fragment_inspiration_yipis, container, false);
		
		inspiration_yipis = (ListView) v.findViewById(R.id.inspiration_yipis);
		
		// initLoader reuses an existing loader with the same id when the view is re-created,
		// instead of starting a new query.
		this.getLoaderManager().initLoader(freakYipis?FREAK_YIPIS_ID:NEAR_YIPIS_RECENT_ID, null, this);

		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
	
		super.onViewCreated(view, savedInstanceState);
		YipisCursorAdapter inspirationYipisAdapter = superYipisController.getAdapter();

		
		// The header is added before setAdapter below, because older Android versions throw if
		// addHeaderView is called after an adapter is set.
		if (freakYipis)
		{
			header = new ResizableImageView(getActivity());
			if (inspiration_yipis.getHeaderViewsCount()<1)
				inspiration_yipis.addHeaderView(header);
			downloadHeader();
		}
		
		inspiration_yipis.setAdapter(inspirationYipisAdapter);
		inspiration_yipis.setOnItemClickListener(new OnYipiClickListener());

	}
	
	
	
	/**
	 * Appends an underscore, the language and ".png" to the base URL, so a French device gets
	 * "_en.png" and a Spanish one "_es.png". Max sizes of 0 make Volley decode the bitmap at full
	 * size. Volley delivers the result on the main thread, and with a null error listener a failed
	 * download leaves the header unchanged.
	 */
	private void downloadHeader()
	{
		String url = "http://app-images.example/images/secret";
		
		String currentLocale = Locale.getDefault().getLanguage().toLowerCase();
		
		// only english and spanish headers exist; fall back to english.
		if (!"en".equalsIgnoreCase(currentLocale) && 
			!"es".equalsIgnoreCase(currentLocale) )
			currentLocale= "en";
		
		url+="_" + currentLocale + ".png";
		
		ImageRequest req = new ImageRequest(url,  new Response.Listener<Bitmap>()			{
			
			@Override
			public void onResponse(Bitmap response) 
			{
				if (header==null)
					header = new ResizableImageView(getActivity());
				
				header.setImageBitmap(response);
			}
		}, 0, 0, null, null);
		
		App.getInstance().addToRequestQueue(req);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Only the refresh action is handled here; any other item falls through to BaseFragment.
		boolean handled = false; 
		switch(item.getItemId())
		{
				case R.id.action_refresh: 
					refresh();
					handled=true;
				break;				
		}
		
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		
		return handled;
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Log.i(this.getClass().getSimpleName(), "onResume()");
	
		// Refresh runs on every resume, so the list is fetched again for the current location each
		// time the fragment comes back, and the header is downloaded again as well.
		superYipisController.onResume(this);
		refresh();
		
		if (freakYipis)
			downloadHeader();
	}
	
	@Override
	public void onStop()
	{
		// The helper needs a context, so the cached near-yipi rows are deleted only while an
		// activity is attached; the refresh on the next resume fills them again from the network.
		if (getActivity()!=null)
		{
			YipiDataBaseHelper db = new YipiDataBaseHelper(getActivity());
			db.clear_near_yipis_table();
		}
		if (superYipisController!=null)
			superYipisController.onStop();
		
		super.onStop();
	}
	
	
	@Override 
	public void refresh()
	{
		super.refresh();
		
		// While BaseFragment reports work in progress, no new position lookup or download is
		// started, so requests do not overlap.
		if (!isWorking())
			superYipisController.newPosition(freakYipis, getActivity());

	}
	
	
	/**
	 * Every tap is sent as an analytics event first, but the detail screen opens only for rows of
	 * view type 0 whose yipi has Type 1 or 2.
	 */
	private class OnYipiClickListener implements ListView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int location, long id) 
		{
			EasyTracker tracker = EasyTracker.getInstance(getActivity());
			
			tracker.send(MapBuilder
			     .createEvent("ButtonClick",     // Event category (required)
			                  "SuperYipis",  // Event action (required)
			                  "SuperYipiClick",   // Event label
			                  1L)            // Event value
			     .build());
			
			ListAdapter listAdapter = (ListAdapter) adapter.getAdapter();
			// Header rows get a negative view type from HeaderViewListAdapter, so only real yipi
			// rows reach the cast to YipiView.
			if (listAdapter!=null && listAdapter.getItemViewType(location)== 0)
			{
				//retrieve the superyipi.
				YipiView v = (YipiView) view;
				Yipi yipi = v.getYipi();
				
				if (yipi!=null && (yipi.Type==1 || yipi.Type==2))
				{
					//show the activity to see yipi details.
					Intent yipiDetails = new Intent(getActivity(), YipiDetailsActivity.class);
					// putExtra accepts the Yipi only because it is Serializable or Parcelable.
					yipiDetails.putExtra("Yipi", yipi);
					startActivity(yipiDetails);
				}
			}
		}
	}

	
	/**
	 * Paging trigger: with 10 rows scrolled past, 5 visible and 15 in total, 10 + 5 >= 15 calls
	 * readMore, but only while the controller reports more yipis and no request is running.
	 */
	private class OnInspirationScrollListener implements AbsListView.OnScrollListener
	{
	
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
		{
			if (firstVisibleItem + visibleItemCount>=totalItemCount && superYipisController.hasMoreYipis()  && !isWorking())
				superYipisController.readMore();
		}
		
	}


	/**
	 * Returns null for any id other than the two constants.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) 
	{
		Loader loader = null;
		
		switch (id)
		{
			case NEAR_YIPIS_RECENT_ID:				
				loader = new CursorLoader(this.getActivity(), 
						  Uri.parse("content://com.mibelor.app.provider/nearyipi/"),
						  ContentConstants.YIPI_PROJECTION, null, null, null);
				
				break;
				
			case FREAK_YIPIS_ID:
				
				loader = new CursorLoader(this.getActivity(), 
						  Uri.parse("content://com.mibelor.app.provider/nearyipi/freakyipis"),
						  ContentConstants.YIPI_PROJECTION, null, null, null);					
				break;
		}
		
		return loader;
	}

	/**
	 * The scroll listener is installed only after a cursor has been delivered, and it is removed
	 * on reset, so paging is off while no data is bound.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) 
	{
		//send the cursor to the controller.
		superYipisController.sendCursor((Cursor)data);
		
		inspiration_yipis.setOnScrollListener(new OnInspirationScrollListener());
		

	}

	@Override
	public void onLoaderReset(Loader loader) 
	{
		// Unbinds the adapter from the cursor the loader is releasing and stops paging along with
		// it.
		superYipisController.sendCursor(null);
		inspiration_yipis.setOnScrollListener(null);

	}



	
}
