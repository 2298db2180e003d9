/*
 * Shows the super yipis stored under the provider's superyipis path, sorted by _id ascending,
 * through a CursorLoader whose cursors feed the adapter of the shared NewestYipisController.
 * Refresh asks the controller for a new load, and scrolling to the end asks it for more while it
 * reports more to read. Unlike the closest list, resume refreshes only when the adapter is empty
 * and no work is in progress. Creating the view also resets the stored "nearYipisCount" preference
 * to zero.
 */
package com.mibelor.app.superyipis;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.storage.ContentConstants;
import com.mibelor.app.views.YipiView;
import com.mibelor.app.yipis.YipiDetailsActivity;

public class NewestSuperYipisFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

	public static final String TAG = "NewestSuperYipisFragment"; 
	
	private ListView inspiration_yipis;
	private NewestYipisController newestYipisController;

	/**
	 * Only loader id this fragment creates; onCreateLoader returns null for any other.
	 */
	private final static int SUPER_YIPIS_RECENT_ID = 1952;
	
	public static NewestSuperYipisFragment  newInstance(Bundle args)
	{
		//return a new instance
		NewestSuperYipisFragment instance = new NewestSuperYipisFragment();
		
		//set the arguments.
		if (args!=null)
			instance.setArguments(args);
		return instance;
	}		

	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
		// Obtained in onCreate so the adapter already exists when onCreateView attaches it to the
		// list.
		newestYipisController = NewestYipisController.getInstance(getActivity());
		newestYipisController.setUi(this);	
		
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.fragment_inspiration_yipis, container, false);
						
		if (v!=null)
		{		
			inspiration_yipis = (ListView) v.findViewById(R.id.inspiration_yipis);
			inspiration_yipis.setAdapter(newestYipisController.getAdapter());
		}
						
		// initLoader reuses an existing loader for this id when the view is re-created, so the
		// query is not restarted.
		this.getLoaderManager().initLoader(SUPER_YIPIS_RECENT_ID, null, this);

		return v;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{				
		super.onViewCreated(view, savedInstanceState);
				
		// inspiration_yipis is assigned only when inflation returned a view, which these calls
		// rely on.
		inspiration_yipis.setOnScrollListener(new OnInspirationScrollListener());
		inspiration_yipis.setOnItemClickListener(new OnYipiClickListener());
		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Editor e = prefs.edit();
		e.putInt("nearYipisCount", 0);
		// commit writes synchronously on the calling thread, and its success result is ignored.
		e.commit();
	}
	
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Loads only when the adapter has no rows, so coming back to the fragment keeps the list
		// already shown.
		if (!newestYipisController.isDataLoaded() && !this.isWorking())
			refresh();
		
		newestYipisController.onResume(this);
	}
	
	
	@Override 
	public void refresh()
	{
		super.refresh();
		
		
		newestYipisController.newNearYipisLoad();

	}
	
	@Override
	public void onStop()
	{
		if (newestYipisController!=null)
			newestYipisController.onStop();
		
		super.onStop();
	}
	
	
	/**
	 * Same rules as the closest list: every tap is tracked, and only view type 0 rows with a yipi
	 * of Type 1 or 2 open the detail screen.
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
			if (listAdapter!=null && listAdapter.getItemViewType(location)== 0)
			{
				//retrieve the superyipi.
				YipiView v = (YipiView) view;
				Yipi yipi = v.getYipi();
				
				if (yipi!=null && (yipi.Type==1 || yipi.Type==2))
				{
					//show the activity to see yipi details.
					Intent yipiDetails = new Intent(getActivity(), YipiDetailsActivity.class);
					yipiDetails.putExtra("Yipi", yipi);
					startActivity(yipiDetails);
				}
			}
		}
	}

	
	private class OnInspirationScrollListener implements AbsListView.OnScrollListener
	{
	
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
		{
			// With 10 rows scrolled past, 5 visible and 15 in total, 10 + 5 >= 15 asks for more,
			// but only while the controller has more and no request is running.
			if (firstVisibleItem + visibleItemCount>=totalItemCount && 
				newestYipisController.hasMoreYipis()  && 
				!isWorking())
				newestYipisController.getMoreRecentYipisLoad();
		}
		
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) 
	{
		Loader loader = null;
		
		switch (id)
		{
			case SUPER_YIPIS_RECENT_ID:
				// Sorting by ascending _id lists the rows in the order they were stored.
				String order = "_id asc";
				loader = new CursorLoader(this.getActivity(), 
										  Uri.parse("content://com.mibelor.app.provider/yipis/superyipis/"),
										  ContentConstants.YIPI_PROJECTION, null, null, order);
				break;
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		
			
			//send the cursor to the controller.
			newestYipisController.sendCursor((Cursor)data);			
	}

	@Override
	public void onLoaderReset(Loader loader) 
	{
		// Unbinds the adapter from the cursor the loader is about to release.
		newestYipisController.sendCursor(null);
	}



	
}
