/*
 * Shows one yipi in detail inside a list: the header holds the author, message, photo, place and
 * favouriters, the rows are comments, and the footer is a comment box. The fragment starts from
 * one of three argument sets (a parcelled Yipi, a position and yipi id pair, or a short URL).
 * onViewCreated calls getYipiInfo, which asks YipisController for the yipi and hands the result to
 * setContent, and setContent fills the header and requests favouriters and comments. Menu actions
 * go through YipisController with callbacks that update the shared yipi field and isFavorite, then
 * invalidate the menu so onPrepareOptionsMenu redraws the favourite and notification items. The
 * controllers are created in onCreate, and every later step uses them.
 */
package com.mibelor.app.yipis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.PhotosController;
import com.mibelor.app.common.YipiUtils;
import com.mibelor.app.common.interfaces.OnPhotoDownloadedListener;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.Comment;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.placeline.controllers.PlacelineController;
import com.mibelor.app.profile.activity.UserProfileActivity;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.views.ResizableImageView;
import com.mibelor.app.views.YipiView;

import java.util.regex.Pattern;

public class YipiDetailsFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public static String TAG = "YipiDetailsFragment";
	
	/**
	 * The yipi on screen. It is null until it arrives in the arguments or from a load, and
	 * setContent replaces it on each successful load.
	 */
	private Yipi yipi;
	private TextView location_details;
	private TextView distance_detail;
	private TextView user_name_detail;
	private TextView yipi_message_detail;
	private ResizableImageView yipi_photo;
	private TextView favouriters;
	private RelativeLayout photoHolder;
	private ProgressBar progressBar;
	private ListView comment_list;
	private View footer;
	/**
	 * Set only when the host activity implements the interface. It receives the full-size bitmap
	 * from showPhotos(1), and it is null after a failed cast or after onDetach.
	 */
	private OnPhotoDownloadedListener photoDownloadedListener;
	private Context mContext;
	private ImageButton add_comment;
	private EditText comment_edit;
	private YipisController yipisController;
	private PhotosController photosController;
	private PlacelineController placelineController;
	private ImageView user_photo_detail;
	private ImageView map_string;
	/**
	 * Created on the first tap of the map image and reused afterwards, so it keeps the coordinates
	 * of the yipi loaded at that moment.
	 */
	private YipiMapFragment yipiMapFragment;
	/**
	 * Only the latest delete dialog is kept, so a second long press dismisses the first dialog
	 * before opening another.
	 */
	private AlertDialog deleteCommentDialog;
	
	/**
	 * These three lookup keys stay empty unless the matching factory set them, and getYipiInfo
	 * tests them with isEmpty to choose a request.
	 */
	private String YipiId = "";
	private String PositionId = "";
	private String Shorten = "";
	
	/**
	 * Mirrors yipi.IsFavourite for the menu. The favourite item uses it both to choose between
	 * mark and unmark and to pick its icon and title.
	 */
	private boolean isFavorite = false;

	/**
	 * The yipi is shown only after getYipiInfo reloads it. It reloads by the yipi's own ids, or by
	 * its short URL when its Type is 2.
	 */
	public static YipiDetailsFragment newInstance(Yipi yipi) {
		Bundle arguments = new Bundle();
		arguments.putParcelable("Yipi", yipi);
		YipiDetailsFragment f = new YipiDetailsFragment();
		f.setArguments(arguments);
		
		return f;
	}

	/**
	 * No yipi exists yet, so getYipiInfo loads it with this id pair. onCreate reads the pair only
	 * when both keys are present.
	 */
	public static YipiDetailsFragment newInstance(String PositionId, String YipiId) {
		Bundle arguments = new Bundle();
		arguments.putString("PositionId", PositionId);
		arguments.putString("YipiId", YipiId);
		YipiDetailsFragment f = new YipiDetailsFragment();
		f.setArguments(arguments);
		
		return f;
	}
	
	/**
	 * 
	 * @param Shorten The Url Shorten of the Yipi
	 */
	public static YipiDetailsFragment newInstance(String Shorten) {
		// getYipiInfo tries the short URL before the id pair when no usable yipi object is
		// present.
		Bundle arguments = new Bundle();
		arguments.putString("Shorten", Shorten);		
		YipiDetailsFragment f = new YipiDetailsFragment();
		f.setArguments(arguments);
		
		return f;
	}
	
	
	/**
	 * Keeps the activity as context and takes it as the photo listener if the cast works; a failed
	 * cast is only logged. It also registers for preference changes so distance units can be
	 * redrawn, and onDetach undoes both with the same context.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		try {
			photoDownloadedListener = (OnPhotoDownloadedListener) activity;
		}
		catch (ClassCastException e) {
			Log.e(getClass().getSimpleName(), activity.toString() + " must implement OnPhotoDownloadedListener");
		}

		PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Controllers are created only when an activity is present, and later lifecycle methods use
	 * yipisController directly, so the fragment must be attached here. Arguments are read in a
	 * fixed priority: a parcelled Yipi wins, then the id pair, then the short URL.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mContext = getActivity();
		
		if (mContext != null) {
			photosController = PhotosController.getInstance(mContext);
			placelineController = PlacelineController.getInstance(mContext);
			yipisController = YipisController.newInstance(mContext);
			yipisController.setUi(this);
		}
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			if(arguments.containsKey("Yipi")) {
				yipi = (Yipi) getArguments().getParcelable("Yipi");
			} else if (arguments.containsKey("YipiId") && arguments.containsKey("PositionId")){
				YipiId = arguments.getString("YipiId", "");
				PositionId = arguments.getString("PositionId", "");
			} else if (arguments.containsKey("Shorten")){
				Shorten = arguments.getString("Shorten", "");
			}
		}
		
	}

	/**
	 * The ListView is the only scrolling container. The yipi details are inflated on their own and
	 * added as its header, and the comment box as its footer, so comments scroll between them.
	 * Both are added before onViewCreated sets the adapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
				
		View v = inflater.inflate(R.layout.fragment_yipi_details,container, false);
		
		comment_list = (ListView) v.findViewById(R.id.comment_list);
		
		View yipi_detail = View.inflate(getActivity(), R.layout.view_detail_yipi, null);
		
		distance_detail = (TextView) yipi_detail.findViewById(R.id.distance_detail);
		user_name_detail = (TextView) yipi_detail.findViewById(R.id.user_name_detail);
		yipi_message_detail = (TextView) yipi_detail.findViewById(R.id.yipi_message_detail);
		
		user_photo_detail = (ImageView) yipi_detail.findViewById(R.id.user_photo_detail);
		user_photo_detail.setOnClickListener(new OnUserPhotoClickListener());
		
		yipi_photo = (ResizableImageView) yipi_detail.findViewById(R.id.yipi_photo);
		yipi_photo.setOnClickListener(new OnYipiPhotoClickListener());
		
		favouriters = (TextView) yipi_detail.findViewById(R.id.favouriters);
		photoHolder = (RelativeLayout) yipi_detail.findViewById(R.id.photoHolder);
		progressBar = (ProgressBar) yipi_detail.findViewById(R.id.photo_progress);
		
		location_details = (TextView) yipi_detail.findViewById(R.id.location_details);
		map_string = (ImageView) yipi_detail.findViewById(R.id.map_string);
		
		comment_list.addHeaderView(yipi_detail);
		
		footer = View.inflate(getActivity(), R.layout.view_comment_yipi, null);
		
		add_comment = (ImageButton) footer.findViewById(R.id.send_comment);
		comment_edit = (EditText) footer.findViewById(R.id.comment_edit);
		
		comment_list.addFooterView(footer);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The comment adapter comes from YipisController, and this fragment never adds rows to it
		// itself.
		comment_list.setAdapter(yipisController.getAdapter());
		 
		add_comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button and field are disabled while the comment is sent, so the same text
				// cannot be submitted twice. The callback re-enables both whatever the result, but
				// it clears the text and shows the toast only when it receives a non-null object.
				add_comment.setEnabled(false);
				comment_edit.setEnabled(false);
				hideKeyboard();
				
				yipisController.addComment(yipi, comment_edit.getText().toString(), new OnTaskCompletedListener() {
					
					@Override
					public void onTaskCompleted(Object object) {
						// The callback can arrive after the fragment has left its activity, when
						// touching views and resources would fail.
						if(isAdded()) {
							add_comment.setEnabled(true);
							comment_edit.setEnabled(true);
							if(getActivity() != null) {
								if (object != null) {
									comment_edit.setText(null);
									Toast.makeText(getActivity(), getString(R.string.comment_added), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});
			}
		});
		
		comment_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows drawn as YipiView carry a Comment, so header and footer presses fall
				// through to return false. The comment must also belong to the logged-in user,
				// with the user ids compared ignoring case.
				if (view instanceof YipiView) {
					final Comment comment = ((YipiView) view).getComment();
					UserSessionInfo userSessionInfo = ProfileController.getInstance(getActivity()).getUserSessionInfo();
					if ((comment != null) && comment.getUserId().equalsIgnoreCase(userSessionInfo.getUserId())) {

						if (deleteCommentDialog != null && deleteCommentDialog.isShowing()) {
							deleteCommentDialog.dismiss();
						}
						
						// The dialog offers only the delete button, and the toast appears whenever
						// the controller reports completion, whatever object it passes.
						deleteCommentDialog = new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.delete_comment, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								yipisController.deleteComment(comment, new OnTaskCompletedListener() {
									
									@Override
									public void onTaskCompleted(Object object) {
										if (isAdded()) {
											Toast.makeText(getActivity(), R.string.comment_deleted, Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						}).create();
						
						deleteCommentDialog.show();

						// Returning true consumes the long press, so no normal item click follows
						// it.
						return true;
					}
				}

				return false;
			}
		});
		
		map_string.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap on the map image before the yipi has loaded does nothing.
				if (yipi != null) {
					if (yipiMapFragment == null) {
						yipiMapFragment = YipiMapFragment.newInstance(new LatLng(yipi.Latitude, yipi.Longitude));
					}

					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();

					// The map replaces the whole activity content area and goes on the back stack,
					// so Back returns to these details.
					ft.replace(android.R.id.content, yipiMapFragment, "SupportMapFragmentExtended");
					ft.addToBackStack(null);
					ft.commit();
				}

			}
		});
				
		// Loading starts only after every listener is in place, so an early result finds the views
		// ready.
		getYipiInfo();		
	}
	
	/**
	 * Runs on every resume, so logging in or out elsewhere takes effect on return. For a
	 * logged-out user the comment box is set INVISIBLE, which keeps its space in the footer, and
	 * is disabled.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (mContext == null && getActivity() != null) {
			mContext = getActivity();
		}
		
		yipisController.onResume(this, getActivity());
		
		if (ProfileController.getInstance(getActivity()).isLogged()) {
			comment_edit.setEnabled(true);
			comment_edit.setVisibility(View.VISIBLE);
			add_comment.setEnabled(true);
			add_comment.setVisibility(View.VISIBLE);
		} else {
			comment_edit.setEnabled(false);
			comment_edit.setVisibility(View.INVISIBLE);
			add_comment.setEnabled(false);
			add_comment.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onPause() {
		// The reference is dropped here, so after a pause the next long press builds a new dialog
		// instead of dismissing the old one.
		deleteCommentDialog = null;
		
		super.onPause();
	}
	
	@Override
	public void onStop() {
		yipisController.onStop();
		super.onStop();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		photoDownloadedListener = null;
		PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Every listed item counts as handled, and only unknown ids reach the superclass. The
	 * favourite item decides between mark and unmark from the local isFavorite flag.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_refresh:
			refresh();
		    break;
		case R.id.action_share:
			shareYipi();
			break;
		case R.id.action_delete_yipi:
			deleteYipiButton(getYipi());
			break;
		case R.id.action_report_yipi:
			reportYipi();
			break;
		case R.id.action_fav:
			if(!isFavorite){
				makeFavorite();
			}else{
				unmakeFavorite();
			}
			break;
		case R.id.action_copy:
			copyYipiText();
			break;
		case R.id.action_yipi_notif:
			enableOrDisableNotifications();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;	
	}

	/**
	 * Sends the opposite of the current NotifyToUser flag, and changes the local flag only in the
	 * completion callback. It then invalidates the menu so the item title from
	 * onPrepareOptionsMenu follows. Nothing happens while yipi is null.
	 */
	private void enableOrDisableNotifications() {
		if (yipi != null) {
			if (yipi.NotifyToUser) {
				yipisController.changeNotifications(yipi, false, new OnTaskCompletedListener() {

					@Override
					public void onTaskCompleted(Object object) {
						if (isAdded()) {
							yipi.NotifyToUser = false;
							getActivity().invalidateOptionsMenu();
							Toast.makeText(getActivity(), R.string.yipi_notifs_stopped, Toast.LENGTH_SHORT).show();
				
						}
					}
				});
			} else {
				yipisController.changeNotifications(yipi, true, new OnTaskCompletedListener() {

					@Override
					public void onTaskCompleted(Object object) {
						if (isAdded()) {
							yipi.NotifyToUser = true;
							getActivity().invalidateOptionsMenu();
							Toast.makeText(getActivity(), R.string.yipi_notifs_started, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	}

	/**
	 * Copies the text shown in the message view rather than the yipi field, and copies an empty
	 * string when the view has no text. Below Honeycomb the older text clipboard is used;
	 * otherwise a plain-text ClipData is set.
	 */
	@SuppressWarnings("deprecation")
	private void copyYipiText() {
		
		String text = "";
		if(yipi_message_detail.getText() != null){
			text = yipi_message_detail.getText().toString();
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("yipi_text", text);
			clipboard.setPrimaryClip(clip);
		}
	
		Toast.makeText(getActivity(), "Texto del yipi copiado al portapapeles", Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Items are reached by position, 15 and 17, so reordering the menu resource changes which
	 * items this edits. Both are shown only for a logged-in user and a yipi whose Type is below 2.
	 * Item 15 takes its icon and title from isFavorite, and item 17 takes its title from
	 * NotifyToUser.
	 */
	@Override
    public void onPrepareOptionsMenu(Menu menu) { 
        super.onPrepareOptionsMenu(menu); 
        
        MenuItem item = menu.getItem(15);
		if (ProfileController.getInstance(getActivity()).isLogged() && yipi != null && yipi.Type < 2) {
			item.setVisible(true).setEnabled(true);
			if (isFavorite) {
				item.setIcon(R.drawable.ic_action_fav);
				item.setTitle(R.string.unfauvorito);
			} else {
				item.setIcon(R.drawable.ic_action_nofav);
				item.setTitle(R.string.favorite);

			}

			item = menu.getItem(17);
			item.setVisible(true).setEnabled(true);

			if (yipi != null && yipi.NotifyToUser) {
				item.setTitle(R.string.stop_yipi_notifs);
			} else {
				item.setTitle(R.string.start_yipi_notifs);
			}

		} else {
			menu.getItem(15).setVisible(false).setEnabled(false);
			menu.getItem(17).setVisible(false).setEnabled(false);
		}
    }
	
	/**
	 * Refreshes the profile and logs an analytics event whose value is YipiId parsed as a long,
	 * which throws if the id is not numeric. It then asks the controller to mark the favourite;
	 * the callback updates the flags, the placeline copy and the content provider, and shows the
	 * toast only while the fragment is still added.
	 */
	private void makeFavorite() {
		App.refreshProfile();
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ButtonClick", "YipiDetails", "FavoriteYipi", Long.parseLong(yipi.YipiId)).build());
		yipisController.makeFavourite(yipi, new OnTaskCompletedListener() {
			
			@Override
			public void onTaskCompleted(Object object) {
				checkFavorite(true);
				placelineController.markAsFavourite(yipi, true);
				
				ContentResolver contentResolver = mContext.getContentResolver();
				// The selection arguments follow the order of the placeholders in the update
				// below: PositionId first, then YipiId.
				String[] args = new String[]{yipi.PositionId, yipi.YipiId};
				
				ContentValues contentValues = yipi.getContentValues();
				// The content values are the full yipi row, with the favourite column set to the
				// string "1".
				contentValues.put("IsFavourite", "1");
				
				contentResolver.update(Uri.parse("content://com.mibelor.app.provider/yipis/fav/"), contentValues, "PositionId = ? AND YipiId = ?", args);
				
				contentResolver.delete(Uri.parse("content://com.mibelor.app.provider/yipis/fav/"), null, null);
				
				if(isAdded()) {
					Toast.makeText(getActivity(), getString(R.string.yipi_mark), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void unmakeFavorite() {
		// Same numeric YipiId requirement as in makeFavorite. The callback clears the flags and
		// the placeline mark before touching the provider.
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ButtonClick", "YipiDetails", "UnFavoriteYipi", Long.parseLong(yipi.YipiId)).build());
		yipisController.unMakeFavourite(yipi, new OnTaskCompletedListener() {
			
			@Override
			public void onTaskCompleted(Object object) {
				checkFavorite(false);
				placelineController.markAsFavourite(yipi, false);
				
				ContentResolver contentResolver = mContext.getContentResolver();
				String[] args = new String[]{yipi.PartitionKey, yipi.RowKey};

				ContentValues contentValues = yipi.getContentValues();
				// The same yipi row is reused with the favourite column set to "0".
				contentValues.put("IsFavourite", "0");
				
				contentResolver.delete(Uri.parse("content://com.mibelor.app.provider/yipis/fav/"), "PositionId = ? AND YipiId = ?", args);
				
				contentResolver.update(Uri.parse("content://com.mibelor.app.provider/yipis/fav/"), contentValues, "PartitionKey = ? AND RowKey = ?", args);
				
				if(isAdded()) {
					Toast.makeText(getActivity(), getString(R.string.yipi_unmarked), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Keeps yipi.IsFavourite and isFavorite in step, and rebuilds the menu only while an activity
	 * is present. Both favourite callbacks call it.
	 */
	private void checkFavorite(boolean fav) {
		yipi.IsFavourite = fav;
		isFavorite = fav;
		if(getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}
	
	private void reportYipi() {
		yipisController.reportYipiButton(yipi);
	}
	
	/**
	 * Gets the yipi object and set the UI with its content
	 * @param _yipi - Yipi object to work with
	 */
	private void setContent(Yipi _yipi) {
		// A null result means the lookup found nothing, so the else branch shows a toast and
		// finishes the host activity.
		if(_yipi != null) {	
			this.yipi = _yipi;
			// Favouriters and comments are requested before the attachment check, so they are
			// asked for even if the header is not filled. A null favouriters result leaves the
			// previous text in place.
			yipisController.getYipiFavouriters(_yipi.PositionId, _yipi.YipiId, new OnTaskCompletedListener() {
				
				@Override
				public void onTaskCompleted(Object object) {
					if(object != null) {
						favouriters.setText((String) object);
					}
				}
			});
			
			yipisController.getYipiComments(_yipi.PositionId, _yipi.YipiId);
			
			// Header views are filled only while the activity is alive and the fragment is added,
			// because the code below needs getActivity and resources.
			if(getActivity() != null && !getActivity().isFinishing() && isAdded()) {
				isFavorite = _yipi.IsFavourite;
				getActivity().invalidateOptionsMenu();
			
				// Only the small photo, size 0, loads here. The full-size one waits for a tap on
				// the photo.
				if (_yipi.PhotosNumber > 0) {
					showPhotos(0);
					setPhotoHolderVisible();
				}

				location_details.setText(R.string.loading);

				// The place name arrives through the callback, and setPlaceName then replaces the
				// loading text on the main thread.
				LocationController.getStringPosition(_yipi.getPosition(getActivity()), getActivity(), new OnTaskCompletedListener() {

					@Override
					public void onTaskCompleted(Object object) {
						final String text = (String) object;
						setPlaceName(text);
					}
				});

				photosController.set(user_photo_detail, _yipi.UserId);
				user_name_detail.setText(_yipi.UserName);
				distance_detail.setText(YipiUtils.getDistance(_yipi.getLocation(), mContext, true, _yipi.CreationTime));
				yipi_message_detail.setText(_yipi.Message);

				// One or more '#' followed by letters, digits, '-' or '_' up to a word boundary.
				// For example, in "at #beach_2!" the text "#beach_2" is linked, and Linkify
				// appends the match to the scheme, giving the hashtag URI followed by "#beach_2".
				// Web URLs are linked first.
				Pattern tagMatcher = Pattern.compile("[#]+[A-Za-z0-9-_]+\\b");
				Linkify.addLinks(yipi_message_detail, Linkify.WEB_URLS);
				Linkify.addLinks(yipi_message_detail, tagMatcher, "content://com.mibelor.app.provider/hastag");
				
			}
		} else {
			Toast.makeText(getActivity(), R.string.yipi_dont_exists_exception, Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}
	
	/**
	 * Falls back to the parcelled argument while the field is still null. The delete menu action
	 * goes through here.
	 */
	private Yipi getYipi() {
		if((yipi == null) && (getArguments() != null)) {
			yipi = (Yipi) getArguments().getParcelable("Yipi");
		}
		
		return yipi;
	}
	
	/**
	 * Callable from any thread because the text is posted to the main looper. A null or empty name
	 * becomes the cant_get_position message only while an activity is present; otherwise the name
	 * is set as given.
	 */
	public void setPlaceName(String placeName) {
		final String locationString;
		
		if ((placeName == null || placeName.isEmpty()) && getActivity() != null) {
			// In case of error getting the position, show the error message
			locationString = String.format(getString(R.string.cant_get_position));
		} else {
			locationString = placeName; 
		}
		
		// Make sure to update the view on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
    		@Override
    		public void run() {
    	        location_details.setText(locationString);
    		}
    	});		
	}
	
	/**
	 * Gets the information from the yipi
	 */
	public void getYipiInfo() {
		// A missing yipi, or one whose Type is 2, is looked up by short URL, with the yipi's own
		// non-empty ShortUrl overriding the argument, and otherwise by the id pair. Any other yipi
		// reloads by its own ids. When no key is known, nothing is requested and the header stays
		// empty.
		OnTaskCompletedListener listener = new OnTaskCompletedListener() {
			
			@Override
			public void onTaskCompleted(Object object) {
				setContent((Yipi)object);
			}
		};
		if ((yipi == null) || (yipi.Type == 2)) {	
			if(yipi != null && yipi.ShortUrl != null && !yipi.ShortUrl.isEmpty()) {
				Shorten = yipi.ShortUrl;
			}
			
			if(!Shorten.isEmpty()) {
				yipisController.getYipiInfo(Shorten, listener);
			} else if(!PositionId.isEmpty() && !YipiId.isEmpty()) {
				yipisController.getYipiInfo(PositionId, YipiId, listener);
			}
		} else {
			yipisController.getYipiInfo(yipi.PositionId, yipi.YipiId, listener);
		}
	}

	/**
	 * Size 0 is the inline photo shown in yipi_photo. Size 1 is the full photo handed to the host
	 * through photoDownloadedListener while the swipe-refresh spinner runs. onPhotoLoaded switches
	 * on the size the controller reports, but onPhotoError switches on the size requested here.
	 */
	public void showPhotos(final int size) {
		photosController.setYipiPhoto(yipi, size, new PhotosController.PhotosControllerInterface() {
			
			@Override
			public void onPhotoLoaded(String url, Bitmap bitmap, int size) {
				// The progress bar is hidden and the image view shown for any loaded size, even
				// when the switch below ignores the size.
				progressBar.setVisibility(View.GONE);
				yipi_photo.setVisibility(View.VISIBLE);
				
				switch (size) {
				case 0:
					yipi_photo.setImageBitmap(bitmap);
					break;
					
				case 1:
					mSwipeRefreshLayout.setRefreshing(false);
					
					if (photoDownloadedListener != null && getActivity() != null && isAdded()) {
						photoDownloadedListener.onPhotoDownloaded(bitmap);
					}
					
					break;
				
				default:
					break;
				}
			}
			
			@Override
			public void onPhotoError() {
				switch (size) {
				case 0:
					// A failed inline photo hides its view and toasts, but leaves the swipe
					// spinner alone because only size 1 starts it.
					yipi_photo.setVisibility(View.GONE);
					if(getActivity() != null) {
						Toast.makeText(getActivity(), mContext.getString(R.string.small_download_photo_error), Toast.LENGTH_SHORT).show();
					}
					break;

				case 1:
					mSwipeRefreshLayout.setRefreshing(false);
					setError(R.string.download_photo_error);
					break;
					
				default:
					break;
				}
			}
		});
	}
	
	public void setPhotoHolderVisible() {
		photoHolder.setVisibility(View.VISIBLE);
	}
	
	private void deleteYipiButton(final Yipi yipi) {
		// The delete happens only after the dialog's OK. Its callback removes the yipi from the
		// places data, refreshes the placeline and finishes the activity.
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("button", "click", "DeleteYipi", 1L).build());

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.delete_yipi_text).setTitle(R.string.delete_yipi);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				yipisController.deleteYipi(yipi, new OnTaskCompletedListener() {
					
					@Override
					public void onTaskCompleted(Object object) {
						placelineController.deleteYipiFromPlaces(yipi);
						Toast.makeText(getActivity(), getString(R.string.yipi_deleted), Toast.LENGTH_SHORT).show();
						App.refreshPlaceline();
						getActivity().finish();
					}
				});
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void shareYipi() {
		// Logs the analytics event before the controller shares the current yipi.
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("button", "click", "ShareYipi", 1L).build());
		yipisController.shareYipi(yipi);
	}
	
	@Override
	public void refresh() {
		super.refresh();
		getYipiInfo();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only a change to the "units" key redraws the distance, using the yipi's location and
		// creation time; other keys are ignored.
		if (key.equals("units")) {
			distance_detail.setText(YipiUtils.upDateDistanceUnits(yipi.getLocation(), getActivity(), true, yipi.CreationTime));
		}
	}

	/**
	 * Hides the soft keyboard from the view that has focus, and does nothing when there is no
	 * activity, input manager or focused window.
	 */
	private void hideKeyboard(){
		Activity activity = getActivity();
		if (activity != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			if (inputManager != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
				inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
			}
		}
	}
	
	/**
	 * Opens the author's profile in a new task, passing the yipi's user id as the "userId" extra.
	 */
	private class OnUserPhotoClickListener implements View.OnClickListener {
		
		public OnUserPhotoClickListener() {}

		
		@Override
		public void onClick(View view) {
			// Before the yipi has loaded there is no user to open.
			if (yipi == null)
				return;
			EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("button", "click", "user_profile", 1L).build());

			Intent intent = new Intent(getActivity(), UserProfileActivity.class);
			intent.putExtra("userId", yipi.UserId);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);
		}
		
	}

	/**
	 * The tap starts the swipe-refresh spinner and requests the full-size photo. showPhotos stops
	 * the spinner when the photo loads or fails.
	 */
	private class OnYipiPhotoClickListener implements View.OnClickListener {


		public OnYipiPhotoClickListener() {}

		
		@Override
		public void onClick(View view) {
			EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ButtonClick", "YipiDetails", "YipiPhotoClick", 1L).build());

			mSwipeRefreshLayout.setRefreshing(true);
			showPhotos(1);
		}
		
	}
	
}
