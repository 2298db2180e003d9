/*
 * Builds and sends a post from a message, an optional photo, a location shown as street text, and
 * Facebook or Twitter share checkboxes, handing the result to PublishController. Content comes
 * from one of three places: a SEND share intent read in onCreate, draft arguments or
 * launching-intent extras read in onViewCreated, or the camera or gallery through
 * onActivityResult. The static fields message, position_text, location, mImageUri, fromDraft and
 * draftListener are shared with the nested DraftsDialogFragment, which builds a Draft from them
 * when the user leaves with unsaved content. onPause stores the checkbox states, and the text too
 * while a camera or gallery launch is pending, in default preferences for onResume to restore. A
 * loader on the drafts content URI shows or hides the saved-drafts link.
 */
package com.mibelor.app.publish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.MainActivity;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.PhotosController;
import com.mibelor.app.common.RoundedDrawable;
import com.mibelor.app.common.YipiTask;
import com.mibelor.app.common.interfaces.AlertableWorkable;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.Draft;
import com.mibelor.app.datatypes.Position;
import com.mibelor.app.datatypes.UserLogin;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.social.VinculatedAccountsFragment;
import com.mibelor.app.storage.ContentConstants;
import com.mibelor.app.views.ResizableImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the loader callbacks for the drafts query and as the UI that PublishController is
 * given through setUi.
 */
public class PublishFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks, AlertableWorkable {

	// Constants
	private static final int ACTIVITY_SELECT_IMAGE = 1020;
	/**
	 * Together with ACTIVITY_SELECT_IMAGE, passed to startActivityForResult and matched in
	 * onActivityResult to tell a gallery result from a camera result.
	 */
	private static final int ACTIVITY_SELECT_FROM_CAMERA = 1040;
	/**
	 * Loader id for the drafts cursor; onCreateLoader builds a loader only for this id and returns
	 * null for any other.
	 */
	private static final int DRAFTS_ID = 33356;

	public static final String TAG = "PublishFragment";
	// Views variables
	private static EditText message;
	private ImageButton add_photo;
	private Button delete_photo;
	/**
	 * Static, like message, so the static nested DraftsDialogFragment can read the street text
	 * when it saves a draft.
	 */
	private static TextView position_text;
	private TextView photo_text;
	private TextView remaining_text;
	private TextView draft_text;
	private ResizableImageView photo_preview;
	private RelativeLayout photo_options;

	// Classes variables
	private PublishController publishController;
	private ProfileController profileController;
	private PhotosController photoUtils;
	/**
	 * The location this screen posts and saves drafts with. It is set from LocationController,
	 * draft arguments or the launching intent, and the dialog reads it statically.
	 */
	private static Location location;
	/**
	 * Static so the nested dialog can fall back to the current device location when location is
	 * null.
	 */
	private static LocationController locationController;
	private SharedPreferences prefs;

	// General variables
	private static Uri mImageUri = null;
	/** The photo before a camera or gallery launch, restored if that launch is cancelled. */
	private Uri previousImageUri;
	/**
	 * Holds the message text read from preferences in onResume, overwritten with the current text
	 * in onPause.
	 */
	private String yipiContent = "";
	/**
	 * Once a draft is loaded or saved, onResume stops restoring the stored message and stops
	 * replacing the location. onCreate clears it for each new instance.
	 */
	private static boolean fromDraft;
	/**
	 * Text from a text/plain SEND intent, written into the message in onResume while fromShare is
	 * set and no draft is loaded.
	 */
	private String extraText = "";
	/**
	 * Linked accounts from getUserLogins. The checkbox listener searches it to decide whether a
	 * share box may stay checked.
	 */
	private List<UserLogin> userLogins = new ArrayList<UserLogin>(2);
	/**
	 * With twitterFlag, holds the NumLogin of the linked account, or -1 when there is none or the
	 * box was unchecked. add_new passes a flag only when its checkbox is checked.
	 */
	private int facebookFlag = -1;
	private int twitterFlag = -1;
	/**
	 * Set just before a camera or gallery launch and cleared in onActivityResult; while it is
	 * true, onPause stores the message text under "message".
	 */
	private boolean forResult;
	/**
	 * Number of 90-degree turns applied to the preview, sent with the post; three taps give 3,
	 * that is 270 degrees. Deleting the photo resets it to 0.
	 */
	private int rotation = 0;
	/**
	 * Built lazily by getPhotoDialog and set to null in onPause, so the next use builds a dialog
	 * for the current activity.
	 */
	private static AlertDialog photoDialog;
	private boolean fromShare;
	/**
	 * Set when the drafts link is tapped with unsaved content, so that the dialog's save button
	 * goes on to the drafts list after saving.
	 */
	private static boolean draftRequested = false;
	/**
	 * The host activity when it implements DraftListener; static so the nested dialog fragment can
	 * reach it.
	 */
	private static DraftListener draftListener;

	// Social view elements
	private CheckBox twitter_share, facebook_share;
	/**
	 * Created once and reused by showDraftsDialog.
	 */
	private DraftsDialogFragment draftsDialogFragment;

	/**
	 * Arguments may carry the draft keys "Message", "Latitude", "Longitude", "PhotoUri" and
	 * "StreetAddress" read in onViewCreated; null leaves getArguments null.
	 */
	public static PublishFragment newInstance(Bundle args) {
		PublishFragment f = new PublishFragment();
		if (args != null) {
			f.setArguments(args);
		}
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity receives draft events only if it implements DraftListener.
		if (activity instanceof DraftListener) {
			draftListener = (DraftListener) activity;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static URI would otherwise still hold the previous instance's photo. It is cleared
		// first so that only the share intent or saved state below can set it. The draft flag
		// likewise belongs to the instance that loads a draft.
		mImageUri = null;
		fromDraft = false;

		// Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called.
		setHasOptionsMenu(true);

		Context mContext = getActivity();
		// Initialize controllers
		profileController = ProfileController.getInstance(mContext);
		locationController = LocationController
				.getInstance(mContext);
		photoUtils = PhotosController.getInstance(mContext);

		// Initialize location
		location = locationController.getLocation();

		publishController = PublishController.getInstance(mContext);
		// The controller is a shared instance from getInstance, so this fragment registers itself
		// as its current UI.
		publishController.setUi(this);
		publishController.setLocation(location);
		// Built here while the activity is attached, since getPhotoDialog returns null without
		// one.
		getPhotoDialog();

		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		Intent intent = getActivity().getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Only typed SEND intents are handled: plain text goes to the message through onResume,
		// and an image stream becomes the photo and is loaded into the preview.
		if ((type != null) && ("android.intent.action.SEND".equals(action))) {
			if ("text/plain".equals(type)) {
				fromShare = true;
				extraText = intent
						.getStringExtra("android.intent.extra.TEXT");
			} else if (type.startsWith("image/")) {
				fromShare = true;
				mImageUri = (Uri) intent
						.getParcelableExtra("android.intent.extra.STREAM");
				getImage(mImageUri);
			}
		}

		// The flags are always saved, so their key marks real saved state. "Uri" is only present
		// when a photo was chosen or a camera or gallery result was pending.
		if ((savedInstanceState != null)
				&& (savedInstanceState.containsKey("facebookFlag"))) {

			if (savedInstanceState.containsKey("Uri")) {
				// Restoring the URI lets a camera result that arrives after recreation load the
				// file that was prepared before the launch.
				mImageUri = Uri.parse(savedInstanceState.getString("Uri"));
			}
			facebookFlag = savedInstanceState.getInt("facebookFlag");
			twitterFlag = savedInstanceState.getInt("twitterFlag");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_publish, container, false);
		// Linking with layout
		message = (EditText) v.findViewById(R.id.message_written);
		add_photo = (ImageButton) v.findViewById(R.id.add_photo);
		delete_photo = (Button) v.findViewById(R.id.delete_photo);
		position_text = (TextView) v.findViewById(R.id.position_text);
		photo_text = (TextView) v.findViewById(R.id.photo_text);
		remaining_text = (TextView) v.findViewById(R.id.remaining_text);
		draft_text = (TextView) v.findViewById(R.id.saved_drafts);
		photo_preview = (ResizableImageView) v.findViewById(R.id.photo_preview);
		photo_options = (RelativeLayout) v.findViewById(R.id.photo_options);
		twitter_share = (CheckBox) v.findViewById(R.id.twitter_share);
		facebook_share = (CheckBox) v.findViewById(R.id.facebook_share);
		// Taken again from LocationController; onViewCreated may replace it right after with a
		// draft or intent location.
		publishController.setLocation(locationController.getLocation());
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Pull-to-refresh is turned off, so refresh runs only from the menu action or when the
		// view is created.
		mSwipeRefreshLayout.setEnabled(false);
		/******************************/
		/***** Setting listeners *****/
		/******************************/
		setClickListeners();

		// When logged out, only the login dialog is shown and no field is filled, though the
		// drafts loader below still starts.
		if (!profileController.isLogged()
				&& getActivity() != null
				&& !getActivity().isFinishing()) {
			// Show the login dialog
			if (!publishController.getLoginDialog().isShowing())
				publishController.getLoginDialog().show();
		} else {
			// The counter starts at the full 256; the TextWatcher then shows 256 minus the text
			// length.
			remaining_text.setText(String.valueOf(256));

			Intent intent = getActivity().getIntent();
			Bundle extras = intent.getExtras();
			Bundle arguments = getArguments();

			// Sources in order of priority: draft arguments (marked by "Message"), then the
			// launching intent's "location" extra, then the current location through refresh.
			if (arguments != null && arguments.containsKey("Message")) {
				// Makes onResume keep this location and not overwrite the message with stored or
				// shared text.
				fromDraft = true;
				double latitude = arguments.getDouble("Latitude");
				double longitude = arguments.getDouble("Longitude");
				// Kept as this screen's location, so saving the draft again keeps its coordinates.
				location = new Location("draft");
				location.setLongitude(longitude);
				location.setLatitude(latitude);
				location.setTime(new Date().getTime());
				publishController.setLocation(location);

				String uriString = arguments.getString("PhotoUri");
				if (uriString != null && !uriString.isEmpty()) {
					mImageUri = Uri.parse(uriString);
					getImage(mImageUri);
				}

				// setText fires the TextWatcher, so the counter reflects the draft's length.
				message.setText(arguments.getString("Message"));
				// The street text saved with the draft is shown as it is, with no new lookup.
				position_text.setText(arguments.getString("StreetAddress"));
			} else if (extras != null && extras.containsKey("location")) {

				// Kept as this screen's location, so onResume does not replace it.
				location = (Location) intent
						.getParcelableExtra("location");
				Position mPosition = null;
				// A null extra leaves mPosition null and the controller's location unchanged.
				if (location != null) {
					publishController.setLocation(location);
					mPosition = new Position(location.getLatitude(),
							location.getLongitude(), getActivity());
				}

				// Each flag defaults to -1 when its extra is absent.
				twitterFlag = intent.getIntExtra("twitter_flag", -1);
				facebookFlag = intent.getIntExtra("facebook_flag", -1);
				// The extra may be absent, which leaves mImageUri null before getImage runs.
				mImageUri = (Uri) intent.getParcelableExtra("photo");

				getImage(mImageUri);

				message.setText(intent.getStringExtra("message"));
				LocationController.getStringPosition(
						mPosition,
						getActivity(),
						new OnTaskCompletedListener() {

							@Override
							public void onTaskCompleted(final Object object) {
								// Posting to the main looper keeps the view update on the UI
								// thread, whatever thread the lookup callback runs on.
								new Handler(Looper.getMainLooper())
										.post(new Runnable() {

											@Override
											public void run() {
												position_text
														.setText((String) object);

											}
										});

							}
						});

			} else
				refresh();
		}

		// Started on both branches, including when the user is not logged in.
		getLoaderManager().initLoader(DRAFTS_ID, null, this);
	}

	private void setClickListeners() {
		add_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
		      // Sends one analytics event for each tap on add-photo.
		      EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		      easyTracker.send(MapBuilder
		          .createEvent("button",    // Event category
		                       "click",   // Event action
		                       "AddPhoto", // Event label
		                       1L)            // Event value
		          .build());
		        

				// Shown only if not already visible and the activity is not finishing.
				if (!getPhotoDialog().isShowing() && getActivity() != null
						&& !getActivity().isFinishing())
					getPhotoDialog().show();
			}
		});

		photo_preview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap turns the preview by a further 90 degrees.
				rotate();
			}
		});

		delete_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dropping the URI and the rotation makes hasToSaveDraft and publishing see no
				// photo.
				photo_preview.setImageBitmap(null);
				photo_options.setVisibility(View.GONE);
				delete_photo.setEnabled(false);
				mImageUri = null;
				rotation = 0;
			}
		});

		position_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens MainActivity with the "gotomap" flag.
				Intent mapIntent = new Intent(getActivity(), MainActivity.class);
				mapIntent.putExtra("gotomap", true);
				startActivity(mapIntent);
			}
		});

		message.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// For 20 characters this shows 236; text longer than 256 characters gives a
				// negative number, such as -44 for 300.
				remaining_text.setText(String.valueOf(256 - s.length()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		draft_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With content, the save-or-discard dialog comes first, and draftRequested lets
				// its save button go on to the drafts list; with nothing to save, the list opens
				// directly.
				if (hasToSaveDraft()) {
					draftRequested = true;
					showDraftsDialog();
				} else if (draftListener != null) {
					draftListener.onDraftRequested();
				}
			}
		});

		// One listener serves both checkboxes and tells them apart by view id.
		OnSocialCheckedChangeistener socialButtonListener = new OnSocialCheckedChangeistener();
		twitter_share.setOnCheckedChangeListener(socialButtonListener);
		facebook_share.setOnCheckedChangeListener(socialButtonListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Initialize controllers
		publishController = publishController != null ? publishController
				: PublishController.getInstance(getActivity());
		publishController.onResume(this);

		// A screen backed by a draft keeps its own location and text.
		if (!fromDraft) {
			// The screen's own location is preferred, and the device location is used only when it
			// is null.
			publishController.setLocation(location != null ? location
					: locationController.getLocation());

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			// Text stored by onPause during a camera or gallery launch. It is removed after use so
			// it is restored once.
			yipiContent = prefs.getString("message", "");
			if (message != null) {
				if (!yipiContent.isEmpty()) {
					message.setText(yipiContent);
					prefs.edit().remove("message").apply();
				}
			}

			// Shared text is set after the stored text, so it wins when both exist.
			if (fromShare) {
				if (message != null) {

					message.setText(extraText);
				}
			}
		}

		publishController.getUserLogins(new OnTaskCompletedListener() {

			@Override
			public void onTaskCompleted(Object object) {
				List<UserLogin> list = (List<UserLogin>) object;
				if (list != null) {
					userLogins = list;
					// For several logins of one type, the last one in the list sets the flag.
					for (UserLogin userLogin : userLogins) {
						// Type 1 is Facebook, anything else is Twitter
						if (userLogin.Type == 1)
							facebookFlag = userLogin.NumLogin;
						else
							twitterFlag = userLogin.NumLogin;
					}
					// Checkbox states come from preferences saved in onPause; checking a box fires
					// the social listener, which confirms a linked account exists.
					twitter_share.setChecked(prefs.getBoolean(
							"twitterFlag", false));
					facebook_share.setChecked(prefs.getBoolean(
							"facebookFlag", false));
				}

			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = prefs.edit();
		// The text is stored only while a camera or gallery launch is pending.
		if (forResult
				&& message != null
				&& message.getText() != null)
			editor.putString("message", message.getText().toString());
		// Checkbox states are stored on every pause and restored in onResume.
		editor.putBoolean("twitterFlag", twitter_share.isChecked());
		editor.putBoolean("facebookFlag", facebook_share.isChecked());
		// commit writes synchronously, before the fragment goes further in its pause.
		editor.commit();
		// The login dialog is dismissed and the controller's reference to it dropped while the
		// screen is paused.
		if (publishController.getLoginDialog().isShowing())
			publishController.getLoginDialog().dismiss();
		publishController.setLoginDialog(null);
		yipiContent = message.getText().toString();
		// Cleared so the next getPhotoDialog builds a dialog for the current activity.
		photoDialog = null;
	}

	@Override
	public void onStop() {
		if (publishController != null)
			publishController.onStop();
		super.onStop();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Only menu positions 1 and 8 stay visible and enabled, with position 1 moved into the
		// overflow; every other item is hidden.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (i == 1 || i == 8) {
				if (i == 1)
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

				item.setEnabled(true);
				item.setVisible(true);
			} else {
				item.setEnabled(false);
				item.setVisible(false);
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.action_refresh:
			refresh();
			break;
		case R.id.action_send:
			add_new(item);
			break;
		case android.R.id.home:
			// Home while logged in with unsaved content opens the save-or-discard dialog instead
			// of the default navigation.
			if (profileController != null && profileController.isLogged()
					&& hasToSaveDraft()) {
				showDraftsDialog();
			} else {
				ret = super.onOptionsItemSelected(item);
			}
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * True when the message has at least one character or a photo URI is set, including a URI
	 * prepared for a camera shot not yet taken.
	 */
	private boolean hasToSaveDraft() {
		return ((message != null) && (message.getText() != null) && !message
				.getText().toString().isEmpty())
				|| mImageUri != null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The flags are always written; onCreate uses the presence of "facebookFlag" to detect
		// saved state.
		super.onSaveInstanceState(outState);
		// The photo URI is kept, whether a result is pending or a photo was already chosen.
		if (mImageUri != null)
			outState.putString("Uri", mImageUri.toString());

		outState.putInt("facebookFlag", facebookFlag);
		outState.putInt("twitterFlag", twitterFlag);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared whatever the result, so later pauses stop storing the text.
		forResult = false;

		if ((requestCode == ACTIVITY_SELECT_IMAGE)
				&& (resultCode == Activity.RESULT_OK)) {
			// The picked image's URI replaces the file URI prepared in callGallery.
			mImageUri = data.getData();
			getImage(mImageUri);

		} else if ((requestCode == ACTIVITY_SELECT_FROM_CAMERA)
				&& (resultCode == Activity.RESULT_OK)) {

			// The camera wrote into the file at mImageUri; the broadcast asks the media scanner to
			// index it before the preview loads it.
			Intent mediaScanIntent = new Intent(
					"android.intent.action.MEDIA_SCANNER_SCAN_FILE");
			mediaScanIntent.setData(mImageUri);
			if (getActivity() != null) {
				getActivity().sendBroadcast(mediaScanIntent);
			}
			getImage(mImageUri);
		} else if ((requestCode == ACTIVITY_SELECT_IMAGE)
				|| (requestCode == ACTIVITY_SELECT_FROM_CAMERA)) {
			// Cancelled: the prepared file stays empty, so the photo chosen before is kept.
			mImageUri = previousImageUri;
		}

	}

	/**
	 * Called by the host: a logged-in user with content gets the dialog, and anyone else simply
	 * finishes.
	 */
	public void onBackPressed() {
		if (profileController != null && profileController.isLogged()) {
			if (hasToSaveDraft()) {
				showDraftsDialog();
			} else {
				getActivity().finish();
			}
		} else {
			getActivity().finish();
		}
	}

	/**
	 * The isAdded check keeps the one dialog fragment from being shown twice.
	 */
	private void showDraftsDialog() {
		if (draftsDialogFragment == null)
			draftsDialogFragment = new DraftsDialogFragment();
		if (!draftsDialogFragment.isAdded()) {
			draftsDialogFragment.show(getChildFragmentManager(),
					DraftsDialogFragment.TAG);
		}
	}

	/**
	 * Flags go to the controller only for checked boxes, and all controls are disabled while
	 * publishing. An Integer result is an error, which re-enables them; any other result is an
	 * Intent that is broadcast before the activity finishes.
	 */
	private void add_new(final MenuItem add_button) {

		publishController.setPhotoUri(mImageUri);
		if (facebook_share.isChecked())
			publishController.setFacebookFlag(facebookFlag);
		if (twitter_share.isChecked())
			publishController.setTwitterFlag(twitterFlag);

		disableEnableControls(false, mSwipeRefreshLayout);
		publishController.publish(message.getText(), add_button, rotation,
				new OnTaskCompletedListener() {

					@Override
					public void onTaskCompleted(Object object) {

						if (object instanceof Integer) {
							setError((Integer) object);
							disableEnableControls(true, mSwipeRefreshLayout);
						} else {
							getActivity().sendBroadcast((Intent) object);
							getActivity().finish();
						}
					}
				});
	}

	@Override
	public void refresh() {
		super.refresh();
		position_text.setText(R.string.loading);

		Position position = new Position(locationController.getLocation(),
				getActivity());
		LocationController.getStringPosition(position, getActivity(),
				new OnTaskCompletedListener() {

					@Override
					public void onTaskCompleted(final Object object) {
						new Handler(Looper.getMainLooper())
								.post(new Runnable() {

									@Override
									public void run() {
										position_text.setText((String) object);
									}
								});

					}

				});
	}

	/**
	 * Loads the bitmap off the main thread through YipiTask. Success fills the preview and enables
	 * delete, a null bitmap shows a toast, and the result is ignored once the fragment is
	 * detached.
	 */
	private void getImage(final Uri uri) {
		new YipiTask<Uri, Integer, Bitmap>(this) {

			@Override
			protected Bitmap doInBackgroundWithException(Uri... params) {
				return photoUtils.getImage(uri);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				if (getActivity() != null) {
					if (result != null) {
						photo_preview.setImageBitmap(result);
						photo_options.setVisibility(View.VISIBLE);
						// Passes 1 as the format argument of the photo_added string.
						photo_text.setText(getString(R.string.photo_added, 1));
						delete_photo.setEnabled(true);
					} else {
						Toast.makeText(getActivity(),
								R.string.cannot_attach, Toast.LENGTH_SHORT)
								.show();
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}
			}

		}.execute();
	}

	/**
	 * Rotates the preview's current bitmap by 90 degrees with filtering off the main thread and
	 * shows the result.
	 */
	public void rotate() {
		new YipiTask<Object, Integer, Bitmap>(this) {

			@Override
			protected Bitmap doInBackgroundWithException(Object... params) {
				final Drawable d = photo_preview.getDrawable();

				Bitmap result = null, output = null;

				if (d != null) {

					if (d instanceof BitmapDrawable)
						output = ((BitmapDrawable) d).getBitmap();
					else if (d instanceof RoundedDrawable)
						output = ((RoundedDrawable) d).getBitmap();

					if (output != null) {
						// Keep the current bitmap if the rotation fails
						result = output;
						Matrix matrix = new Matrix();
						// A 640x480 bitmap comes out 480x640.
						matrix.postRotate(90);
						try {
							result = Bitmap.createBitmap(output, 0, 0,
									output.getWidth(), output.getHeight(),
									matrix, true);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();

						} catch (Exception e) {
							e.printStackTrace();
						}
					rotation++;
					}						
				}
				return result;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				photo_preview.setImageBitmap(result);

			}

		}.execute();
	}

	/**
	 * Enables or disables every descendant recursively; vg itself is left unchanged.
	 */
	private void disableEnableControls(boolean enable, ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			if (child != null) {
				child.setEnabled(enable);
				if (child instanceof ViewGroup) {
					disableEnableControls(enable, (ViewGroup) child);
				}
			}
		}
	}

	/**
	 * Built once and cached; returns null when there is no activity and no cached dialog.
	 */
	private AlertDialog getPhotoDialog() {
		if (photoDialog == null && getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.photo_source);

			builder.setPositiveButton(R.string.camera,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							callCamera();

						}
					});
			builder.setNegativeButton(R.string.gallery,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							callGallery();
						}
					});

			photoDialog = builder.create();
		}
		return photoDialog;
	}

	/**
	 * Creates an empty jpg, keeps the previous URI in case of cancellation and points mImageUri at
	 * the file passed as EXTRA_OUTPUT. forResult makes onPause store the text, and if the file
	 * cannot be created an error is shown and nothing launches.
	 */
	private void callCamera() {
		final Intent intent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		File photo = null;
		try {
			photo = PhotosController.createImageFile("picture", ".jpg");
		} catch (Exception e) {
			Log.v(getClass().getSimpleName(),
					"Can't create file to take picture!");
		}

		if (photo != null) {
			previousImageUri = mImageUri;
			mImageUri = Uri.fromFile(photo);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			forResult = true;
			startActivityForResult(intent, ACTIVITY_SELECT_FROM_CAMERA);
		} else {
			setError(getString(R.string.cant_writte));
		}
	}

	/**
	 * Prepares a file and URI as callCamera does, but shows no error when the file cannot be
	 * created; onActivityResult replaces the URI with the picked image's.
	 */
	private void callGallery() {
		Intent galleryIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		galleryIntent.setType("image/*");
		File photo = null;
		try {
			photo = PhotosController.createImageFile("picture", ".jpg");
		} catch (Exception e) {
			Log.v(getClass().getSimpleName(),
					"Can't create file to take picture!");
		}

		if (photo != null) {
			previousImageUri = mImageUri;
			mImageUri = Uri.fromFile(photo);
			galleryIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			forResult = true;
			startActivityForResult(galleryIntent, ACTIVITY_SELECT_IMAGE);
		}

	}

	/**
	 * Queries the drafts content URI, oldest first by _id.
	 */
	@Override
	public Loader onCreateLoader(int wichLoader, Bundle bundle) {

		CursorLoader cursorLoader = null;
		switch (wichLoader) {
		case DRAFTS_ID:
			cursorLoader = new CursorLoader(getActivity(),
					Uri.parse("content://com.mibelor.app.provider/drafts"),
					ContentConstants.DRAFT_PROJECTION, null, null,
					"_id ASC");
			break;
		}

		return cursorLoader;
	}

	/**
	 * A cursor with at least one row shows the drafts link through a 1000 ms animation that makes
	 * it visible on each frame; an empty or null cursor hides it.
	 */
	private void checkCursor(Cursor cursor) {
		if (cursor != null && cursor.moveToFirst()) {

			Animation anim = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					super.applyTransformation(interpolatedTime, t);
					draft_text.setVisibility(View.VISIBLE);
				}
			};
			anim.setDuration(1000);

			draft_text.startAnimation(anim);
		}

		else
			draft_text.setVisibility(View.GONE);
	}

	@Override
	public void onLoadFinished(Loader loader, Object o) {

		// A null result counts as no drafts.
		if (o != null) {
			Cursor cursor = (Cursor) o;
			checkCursor(cursor);
		} else
			checkCursor(null);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// On reset the link is hidden.
		checkCursor(null);
	}

	/**
	 * Checking a box requires a linked account of the matching type in userLogins. A match sets
	 * the flag to its NumLogin; no match unchecks the box and adds VinculatedAccountsFragment over
	 * the content. Unchecking sets the flag to -1.
	 */
	private class OnSocialCheckedChangeistener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// 1 = Facebook login type, 2 = Twitter login type
			int id = buttonView.getId() == R.id.facebook_share ? 1
					: 2;
			if (isChecked) {
				boolean isLogged = false;
				for (UserLogin userLogin : userLogins) {
					if (userLogin.Type == id) {
						isLogged = true;
						if (id == 1)
							facebookFlag = userLogin.NumLogin;
						else
							twitterFlag = userLogin.NumLogin;
						break;
					}
				}
				if (!isLogged) {
					// setChecked(false) calls this listener again with isChecked false, which sets
					// the flag to -1.
					buttonView.setChecked(false);
					if (getActivity() != null) {
						FragmentManager fm = getActivity().getFragmentManager();
						VinculatedAccountsFragment vinculatedFragment = new VinculatedAccountsFragment();
						FragmentTransaction ft = fm.beginTransaction();
						ft.add(android.R.id.content, vinculatedFragment,
								VinculatedAccountsFragment.TAG);
						ft.commit();
					}
				}
			} else {
				if (id == 1)
					facebookFlag = -1;
				else
					twitterFlag = -1;
			}
		}
	}

	/**
	 * Static nested, so it reaches the screen's state only through PublishFragment's static
	 * fields.
	 */
	public static class DraftsDialogFragment extends DialogFragment {
		public static String TAG = "DraftDialogFragment";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.Warning);
			builder.setMessage(R.string.save_draft_exit);
			// Discarding tells the host through onDraftCancelled.
			builder.setNegativeButton(R.string.delete_yipi,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (getActivity() != null) {
								dialog.dismiss();
								draftListener.onDraftCancelled();
							}
						}
					});
			// Saving builds a Draft from the static message, location, photo URI and street text.
			builder.setPositiveButton(R.string.save_draft,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Falls back to the current device location.
							if (location == null)
								location = locationController
										.getLocation();

							Draft draft = new Draft(message.getText()
									.toString(), location.getLatitude(),
									location.getLongitude(),
									mImageUri != null ? mImageUri.toString()
											: null, position_text.getText()
											.toString());

						if (getActivity() != null){
							// Marks the screen as draft-backed, so the next onResume keeps its
							// text and location.
							fromDraft = true;
							dialog.dismiss();
							if(draftListener != null)											
								draftListener.onSaveDraft(draft.getBundle());
						}
						
						// When the drafts link started this, the list opens after saving; the flag
						// is cleared first so this happens once.
						if(draftRequested && draftListener != null){
							draftRequested = false;
							draftListener.onDraftRequested();
						}
						

						}
					});

			return builder.create();
		}

	}

	/**
	 * Callbacks from this screen to its host: open the drafts list, save a draft bundle, pick a
	 * draft, and discard the content.
	 */
	public interface DraftListener {
		public void onDraftRequested();

		public void onSaveDraft(Bundle args);

		public void onDraftSelected(Draft draft);

		public void onDraftCancelled();

	}

}
