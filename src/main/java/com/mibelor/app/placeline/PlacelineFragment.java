/*
 * A fragment that shows places as groups of an expandable list, with each place's yipis as
 * children, through an adapter owned by the shared PlacelineController. The controllers sit in
 * static fields that all instances share; they are fetched in onCreate and fetched again wherever
 * a field is found null. Loading follows a chain: onResume waits for an anonymous token
 * (onRegistered) when there is none, refresh waits for a location (onLocationChanged) when there
 * is none, and each of those callbacks calls refresh again. Once a location exists, refresh asks
 * the controller for a new position and clears yipi notifications. A two-step showcase tutorial
 * runs on first use, and a recommend dialog is built lazily.
 */
package com.mibelor.app.placeline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionViewTarget;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.location.LocationListener;
import com.mibelor.app.App;
import com.mibelor.app.MainActivity;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.Place;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.notifications.NotificationsController;
import com.mibelor.app.placeline.adapters.StandardYipisAdapter;
import com.mibelor.app.placeline.controllers.PlacelineController;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.views.AlertView;
import com.mibelor.app.views.YipiView;
import com.mibelor.app.yipis.YipiDetailsActivity;

/**
 * Implements both listener interfaces so it can wait on the shared location and profile
 * controllers; onDestroy removes it from both.
 */
public class PlacelineFragment extends BaseFragment implements LocationListener, ProfileController.OnAnonymousRegisteredListener
{

	private                                    ExpandableListView      standardYipis;
	@SuppressWarnings("all")
	public static String                       mTag                 = "PlacelineFragment";
	/**
	 * The Recommend and Dismiss buttons store false under this key; the Later button leaves it
	 * unchanged.
	 */
	public static final String                 KEY_RECOMMEND        = "recommend";
	/**
	 * Static, so every instance and every lifecycle method shares the same controller references;
	 * a null here is replaced by a getInstance call before use.
	 */
	static private      PlacelineController    placelineController;
	static private      LocationController     locationController;
	static private      NotificationsController notificationsController;
	static private      ProfileController      profileController;
	/**
	 * Assigned only when the host is a MainActivity, otherwise it stays null; both tutorial steps
	 * report to it when shown.
	 */
	private OnTaskCompletedListener mCallbacks;

	/**
	 * @return A new instance of fragment PlacelineFragment.
	 */
	public static PlacelineFragment newInstance (Bundle args)
	{
		PlacelineFragment f = new PlacelineFragment ();
		// With null args the fragment keeps no arguments at all.
		if (args != null)
		{
			f.setArguments (args);
		}
		return f;
	}

	public PlacelineFragment ()
	{
	}

	@Override
	public void onAttach (Activity activity)
	{
		super.onAttach (activity);
		if (activity instanceof MainActivity)
		{
			mCallbacks = (OnTaskCompletedListener) activity;
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		Log.i (this.toString (), "onCreate");
		super.onCreate (savedInstanceState);

		PlacelineFragment.placelineController = PlacelineController.getInstance (getActivity ());
		PlacelineFragment.locationController = LocationController.getInstance (getActivity ());
		PlacelineFragment.notificationsController = NotificationsController.getInstance (getActivity ());
		PlacelineFragment.profileController = ProfileController.getInstance (getActivity ());
		// Binds this fragment as the controller's UI; refresh binds it again, so a controller
		// fetched later still points at this fragment.
		PlacelineFragment.placelineController.setUi (this);

		// Needed for onOptionsItemSelected to receive the action_refresh item.
		this.setHasOptionsMenu (true);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView (inflater, container, savedInstanceState);

		View placelineView = inflater.inflate (R.layout.fragment_placeline, container, false);

		this.standardYipis = (ExpandableListView) placelineView.findViewById (R.id.standard_yipis);
		this.alert = (AlertView) placelineView.findViewById (R.id.alert);

		return placelineView;
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated (view, savedInstanceState);
		// The list shows the controller's adapter, so data the controller loads appears here
		// without the fragment holding it.
		StandardYipisAdapter yipisAdapter = PlacelineFragment.placelineController.getYipisAdapter ();

		this.standardYipis.setAdapter (yipisAdapter);
		this.standardYipis.setOnGroupExpandListener (new OnPlaceExpandListener ());
		this.standardYipis.setOnGroupClickListener (new OnPlaceClickListener ());
		this.standardYipis.setOnChildClickListener (new OnYipiClickListener ());
	}

	private void showFirstTutorial ()
	{
		// This flag is written only when the second tutorial starts hiding, so if the first step
		// is hidden while the activity is gone, the first step shows again on the next resume.
		Boolean tutorialWatched = PreferenceManager.getDefaultSharedPreferences (getActivity ()).getBoolean ("placeline_tutorial_watched", false);
		if (!tutorialWatched)
		{
			// True only on exactly KitKat, not on later levels.
			boolean kitkat = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
			ShowcaseView.Builder builder = new ShowcaseView.Builder (getActivity (), kitkat);
			builder.setContentTitle (R.string.placeline_tutorial_title);
			builder.setContentText (R.string.placeline_tutorial);
			builder.setTarget (new ActionViewTarget (getActivity (), ActionViewTarget.Type.TITLE));
			builder.useDecorViewAsParent ();
			// Chains the steps: hiding the first showcase opens the second, and showing it reports
			// false to the host, while the second step reports true.
			builder.setShowcaseEventListener (new OnShowcaseEventListener ()
			{
				@Override
				public void onShowcaseViewHide (ShowcaseView showcaseView)
				{ }

				@Override
				public void onShowcaseViewDidHide (ShowcaseView showcaseView)
				{
					showSecondTutorial ();
				}

				@Override
				public void onShowcaseViewShow (ShowcaseView showcaseView)
				{
					mCallbacks.onTaskCompleted (false);
				}
			});
			builder.hideOnTouchOutside ();
			builder.build ();
		}
	}

	private void showSecondTutorial ()
	{
		boolean kitkat = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;

		// Called from the first showcase's hide callback, which can arrive after the fragment has
		// left its activity.
		if (getActivity () != null)
		{
			ShowcaseView.Builder builder = new ShowcaseView.Builder (getActivity (), kitkat);
			builder.setContentTitle (R.string.drawer_tutorial_title);
			builder.setContentText (R.string.drawer_tutorial);
			builder.setTarget (new ActionViewTarget (getActivity (), ActionViewTarget.Type.HOME));
			builder.useDecorViewAsParent ();
			builder.hideOnTouchOutside ();
			builder.setShowcaseEventListener (new OnShowcaseEventListener ()
			{
				@Override
				public void onShowcaseViewHide (ShowcaseView showcaseView)
				{
					// The flag is saved when hiding starts, with commit writing it synchronously,
					// so a touch outside still marks the tutorial as watched.
					if (getActivity () != null)
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());
						SharedPreferences.Editor edit = prefs.edit ();
						edit.putBoolean ("placeline_tutorial_watched", true);
						edit.commit ();
					}
				}

				@Override
				public void onShowcaseViewDidHide (ShowcaseView showcaseView)
				{ }

				@Override
				public void onShowcaseViewShow (ShowcaseView showcaseView)
				{
					mCallbacks.onTaskCompleted (true);
				}
			});
			builder.build ();
		}
	}


	@Override
	public void onResume ()
	{
		super.onResume ();

		// CUR_DEVELOPMENT is the value reserved for unreleased platform builds, so this holds on
		// every released SDK level.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.CUR_DEVELOPMENT)
		{
			showFirstTutorial ();
		}

		// Re-fetches any shared controller that is null before it is used below.
		PlacelineFragment.locationController = PlacelineFragment.locationController == null ? LocationController.getInstance (getActivity ()) : PlacelineFragment.locationController;
		PlacelineFragment.placelineController = PlacelineFragment.placelineController == null ? PlacelineController.getInstance (getActivity ()) : PlacelineFragment.placelineController;

		PlacelineFragment.placelineController.onResume (this);

		PlacelineFragment.profileController = PlacelineFragment.profileController == null ? ProfileController.getInstance (getActivity ()) : PlacelineFragment.profileController;
		PlacelineFragment.notificationsController = PlacelineFragment.notificationsController == null ? NotificationsController.getInstance (getActivity ()) : PlacelineFragment.notificationsController;

		// Without an anonymous token nothing is loaded; the fragment shows the spinner and waits
		// for onRegistered, which hides it and refreshes.
		if (PlacelineFragment.profileController.hasAnonymousToken ())
		{
			// Refreshes only when the controller has no data yet or the App flag asks for it;
			// placelineRefreshed is called here, and refresh calls it again when it goes ahead.
			if (!PlacelineFragment.placelineController.isDataLoaded () || App.hasToRefreshPlaceline ())
			{
				App.placelineRefreshed ();
				refresh ();
			}
		}
		else
		{
			if (mSwipeRefreshLayout != null)
			{
				mSwipeRefreshLayout.setRefreshing (true);
			}

			PlacelineFragment.profileController.addAnonymousRegisteredListener (this);
		}



	}

	@Override
	public void onRefresh ()
	{
		// Sets the App refresh flag before the base class handles the pull-to-refresh gesture.
		App.refreshPlaceline ();
		super.onRefresh ();
	}

	@Override
	public void refresh ()
	{
		super.refresh ();

		PlacelineFragment.placelineController = PlacelineFragment.placelineController == null ? PlacelineController.getInstance (getActivity ()) : PlacelineFragment.placelineController;
		// Rebinds the UI even when the refresh is skipped below.
		PlacelineFragment.placelineController.setUi (this);

		// While the base class reports work in progress, refresh does nothing beyond rebinding.
		if (!isWorking ())
		{
			App.placelineRefreshed ();
			PlacelineFragment.profileController = PlacelineFragment.profileController == null ? ProfileController.getInstance (getActivity ()) : PlacelineFragment.profileController;
			PlacelineFragment.locationController = PlacelineFragment.locationController == null ? LocationController.getInstance (getActivity ()) : PlacelineFragment.locationController;
			PlacelineFragment.notificationsController = PlacelineFragment.notificationsController == null ? NotificationsController.getInstance (getActivity ()) : PlacelineFragment.notificationsController;

			// A null location means no fix yet: the fragment registers for updates, stops the
			// spinner, and onLocationChanged later calls refresh again.
			Location location = PlacelineFragment.locationController.getLocation ();
			if (location != null)
			{
				// Notifications are cleared only when a position exists and new data is requested.
				PlacelineFragment.placelineController.newPosition ();
				PlacelineFragment.notificationsController.unNotifyYipis ();
			}
			else
			{
				PlacelineFragment.locationController.addLocationChangedListener (this);

				if (mSwipeRefreshLayout != null)
				{
					mSwipeRefreshLayout.setRefreshing (false);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		int id = item.getItemId ();

		if (id == R.id.action_refresh)
		{
			refresh ();
			return true;
		}

		return super.onOptionsItemSelected (item);
	}

	@Override
	public void onPause ()
	{
		// The dialog belongs to the current activity; dropping it here makes the next
		// getRecommendDialog call build a new one.
		if (recommendDialog != null && recommendDialog.isShowing ())
		{
			recommendDialog.dismiss ();
		}

		recommendDialog = null;
		super.onPause ();
	}

	@Override
	public void onStop ()
	{
		if (PlacelineFragment.placelineController != null)
		{
			PlacelineFragment.placelineController.onStop ();
		}

		super.onStop ();
	}

	@Override
	public void onDestroy ()
	{
		// Clears every working state kept by the base class before the listeners are removed.
		unsetAllWorkings ();

		// The shared controllers must not keep a destroyed fragment waiting for a position or a
		// registration.
		if (PlacelineFragment.locationController != null)
		{
			PlacelineFragment.locationController.deleteLocationChangedListener (this);
		}
		if (PlacelineFragment.profileController != null)
		{
			PlacelineFragment.profileController.removeAnonymousRegisteredListener (this);
		}

		// Only refills the shared field when it is null; it does not release the controller.
		PlacelineFragment.placelineController = PlacelineFragment.placelineController != null ? PlacelineFragment.placelineController : PlacelineController.getInstance (getActivity ());

		super.onDestroy ();
	}

	@Override
	public void onLocationChanged (Location location)
	{
		// A null location is ignored and the fragment stays registered for the next update.
		if (location != null)
		{
			// Posts to the main looper so refresh and the UI work it starts run on the UI thread
			// whatever thread delivered the location.
			Handler handler = new Handler (Looper.getMainLooper ());
			handler.post (new Runnable ()
			{
				@Override
				public void run ()
				{
					// Code here will run in UI thread
					PlacelineFragment.locationController.deleteLocationChangedListener (PlacelineFragment.this);
					// The listener was removed first, so a single location fix triggers a single
					// refresh.
					refresh ();
				}
			});
		}
	}

	@Override
	public void onRegistered (UserSessionInfo user)
	{
		if (mSwipeRefreshLayout != null)
		{
			mSwipeRefreshLayout.setRefreshing (false);
		}

		// Unregistering first means a later registration will not refresh this fragment again.
		profileController.removeAnonymousRegisteredListener (this);
		refresh ();
	}

	@Override
	public void onRegisterFailed (String message)
	{
	}

	private class OnPlaceClickListener implements ExpandableListView.OnGroupClickListener
	{
		@Override
		public boolean onGroupClick (ExpandableListView expandableListView, android.view.View view,
		                             int groupPosition, long id)
		{
			// Returning true consumes the click, so tapping an expanded place does not collapse
			// it, while a collapsed place expands as usual.
			return expandableListView.isGroupExpanded (groupPosition);
		}
	}

	private class OnPlaceExpandListener implements ExpandableListView.OnGroupExpandListener
	{
		@Override
		public void onGroupExpand (int groupPosition)
		{
			EasyTracker tracker = EasyTracker.getInstance (getActivity ());
			// Sends one analytics event for each expanded place.
			tracker.send (MapBuilder.createEvent ("placeline view_place", "expand", "click", 1L).build ());
		}
	}

	private class OnYipiClickListener implements ExpandableListView.OnChildClickListener
	{
		@Override
		public boolean onChildClick (ExpandableListView expandableListView, android.view.View view, int groupPosition,
		                             int childPosition, long id)
		{
			// The row is disabled while the click is handled and enabled again before returning,
			// whatever branch runs.
			view.setEnabled (false);
			StandardYipisAdapter adapter = (StandardYipisAdapter) expandableListView.getExpandableListAdapter ();

			if (adapter != null)
			{
				Place place = adapter.getGroup (groupPosition);
				YipiView yipiView = (YipiView) view;

				if (yipiView.isGetMore ())
				{
					// The get-more row follows the yipis it extends, so the child just before it
					// is the last one loaded; for a get-more row at child 5, child 4's YipiId is
					// the point more yipis are requested from.
					Yipi next = adapter.getChild (groupPosition, childPosition - 1);

					if (PlacelineFragment.placelineController != null && place != null && next != null)
					{
						PlacelineFragment.placelineController.addMoreYipis (place, next.YipiId, adapter);
					}
				}
				else
				{
					Yipi yipi = yipiView.getYipi ();

					// Only yipis of type 1 or 2 that are not fake open the details screen; a null
					// or fake yipi switches to the inspiration section, and any other type does
					// nothing.
					if (yipi != null && (yipi.Type == 1 || yipi.Type == 2) && !yipi.isFakeYipi ())
					{
						Intent yipiIntent = new Intent (PlacelineFragment.this.getActivity (),
								YipiDetailsActivity.class);
						yipiIntent.putExtra ("Yipi", yipi);
						startActivity (yipiIntent);
					}
					else if (yipi == null || yipi.isFakeYipi ())
					{
						if (PlacelineFragment.this.getActivity () != null)
						{
							((MainActivity) PlacelineFragment.this.getActivity ()).selectItem (MainActivity.INSPIRATION);
						}
					}
				}
			}

			view.setEnabled (true);
			// Returning false leaves the child click unconsumed.
			return false;
		}
	}


	/**
	 * Built lazily by getRecommendDialog and set to null in onPause.
	 */
	private AlertDialog recommendDialog;

	public AlertDialog getRecommendDialog ()
	{
		final Activity activity = getActivity ();

		// When a dialog already exists it is returned as is; without an activity and without a
		// dialog the result is null.
		if (recommendDialog == null && activity != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder (activity);
			builder.setTitle (R.string.recommend_title);
			builder.setMessage (R.string.recommend_alert);
			builder.setPositiveButton (R.string.recommend, new DialogInterface.OnClickListener ()
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					//GA
					EasyTracker tracker = EasyTracker.getInstance (activity);
					tracker.send (MapBuilder.createEvent ("ButtonClick", "About", "RecommendAppClick", 1L).build ());

					// The share text is read from the captured activity, which stays usable after
					// the fragment detaches.
					String message = activity.getString (R.string.recommend_text);

					Intent shareIntent = new Intent (Intent.ACTION_SEND);
					// A plain-text ACTION_SEND lets the user choose the app that shares the
					// recommendation text.
					shareIntent.setType ("text/plain");
					shareIntent.putExtra (Intent.EXTRA_TEXT, message);
					PlacelineFragment.this.startActivity (shareIntent);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (activity);
					SharedPreferences.Editor edit = prefs.edit ();
					edit.putBoolean (KEY_RECOMMEND, false);
					// apply writes the flag asynchronously, unlike the commit used by the
					// tutorial.
					edit.apply ();
					dialog.dismiss ();
				}
			});

			builder.setNegativeButton (R.string.dismiss, new DialogInterface.OnClickListener ()
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					//GA
					EasyTracker tracker = EasyTracker.getInstance (activity);
					tracker.send (MapBuilder.createEvent ("ButtonClick", "About", "DismissRecommendAppClick", 1L).build ());

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (activity);
					SharedPreferences.Editor edit = prefs.edit ();
					edit.putBoolean (KEY_RECOMMEND, false);
					edit.apply ();
					dialog.dismiss ();
				}
			});

			// Later only records the event and dismisses, so the recommend flag keeps its value.
			builder.setNeutralButton (R.string.later, new DialogInterface.OnClickListener ()
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					//GA
					EasyTracker tracker = EasyTracker.getInstance (activity);
					tracker.send (MapBuilder.createEvent ("ButtonClick", "About", "LaterRecommendAppClick", 1L).build ());
					dialog.dismiss ();
				}
			});
			recommendDialog = builder.create ();
		}
		return recommendDialog;
	}
}
