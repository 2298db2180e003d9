/*
 * Shows a profile edit form (name, password, email, url, description and photo), checks each field
 * as it is typed and again on confirm, and passes the values to EditProfileController to save. In
 * onViewCreated the fields are filled from the activity's intent extras if present; otherwise
 * refresh loads them from the session and then from an async fetch through the controller. Photo
 * decoding and rotation run on AsyncTasks. The shared state photoUri and rotation is set by the
 * picker and the rotate clicks, and executeUpdate sends both. The options menu shows only refresh
 * and confirm. Confirm validates the form, starts the update and finishes the activity when the
 * update callback fires.
 */
package com.mibelor.app.edit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.common.PhotosController;
import com.mibelor.app.common.RoundedDrawable;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.User;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.profile.controllers.InputValidator;
import com.mibelor.app.profile.controllers.ProfileController;

import java.io.File;
import java.util.ArrayList;

public class EditProfileFragment extends BaseFragment {

    
    /**
     * The edit used to enter user name
     */
	private EditText name;

	/**
     * The edit used to enter password
     */
	private EditText password;
    
    /**
     * The edit used to enter description
     */
	private EditText description;
    
    /**
     * The edit used to enter url
     */
	private EditText url;
	
    /**
     * The checkbox to show password
     */
	private CheckBox showPassword;
	
    /**
     * The edit used to enter email
     */
	private AutoCompleteTextView email;
	
    /**
     * The image view showing the profile photo
     */
	private ImageView update_photo;
	
    /**
     * The button used to take photo
     */
	private Button take_photo;
	
	private InputValidator validator;

	private EditProfileController editController;
	
	/**
     * Used to view current user session info
     */
	private UserSessionInfo userInfo;
	
    private User user;

	/**
     * Used to retrieve profile data 
     */
  	private ProfileController profileController;
  	
  	private PhotosController photosController;
  	
    /**
     * Set in onPrepareOptionsMenu to the menu item at index 9 when the menu has more than 9 items.
     * The name, email and password watchers re-enable it after each edit. Being static, it is
     * shared by every instance of this fragment.
     */
    private static MenuItem update_profile;
    
    private TextView rotate_profile_photo;
    
    private TextView description_remaining;
    
    
    /**
     * Request code that onActivityResult matches to recognise the picker result launched by
     * OnTakePhotoListener.
     */
    private int ACTIVITY_SELECT_IMAGE = 7777;
    /**
     * Number of 90-degree turns the rotate clicks have applied since the last pick or intent
     * restore. It is never wrapped, so five clicks send 5.
     */
    private int rotation = 0;
    /**
     * Target file for the picked image, set before the picker launches and replaced by the
     * returned URI from API 19 on. It is kept across recreation under the saved key "uri".
     */
    private Uri photoUri = null;
    
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	Context mContext = this.getActivity();
		profileController = ProfileController.getInstance(mContext);
		editController = EditProfileController.getInstance(mContext);
		editController.setUi(this);
		validator = new InputValidator(mContext);
    	validator.setUi(this);
		photosController = PhotosController.getInstance(mContext);
		
		// The "uri" key is written only by onSaveInstanceState, and only when photoUri was
		// non-null.
		if (savedInstanceState != null && savedInstanceState.containsKey("uri") == true) {
			photoUri = Uri.parse(savedInstanceState.getString("uri"));
		}
		
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	
        View v = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        
        // Views are looked up only when inflation returns a view. onViewCreated assumes these
        // fields are set.
        if (v != null) {
	        this.name = (EditText)v.findViewById(R.id.name);
	        this.password = (EditText)v.findViewById(R.id.password);
	        this.description = (EditText)v.findViewById(R.id.description_edit);
	        this.url = (EditText)v.findViewById(R.id.url);
	        this.showPassword = (CheckBox)v.findViewById(R.id.show_password);
	        this.email = (AutoCompleteTextView)v.findViewById(R.id.email_edit);
	        this.update_photo = (ImageView)v.findViewById(R.id.update_photo);
	        this.take_photo = (Button)v.findViewById(R.id.take_photo);
	        this.rotate_profile_photo = (TextView) v.findViewById(R.id.rotate_profile_photo);
	        this.description_remaining = (TextView) v.findViewById(R.id.description_remaining);
			
        }
        
        
		return v;
    }

    
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	// Repeats the restore from onCreate, so photoUri comes from the saved state before the
    	// intent extras below can override it.
    	if(savedInstanceState != null && savedInstanceState.containsKey("uri")) {
			photoUri = Uri.parse(savedInstanceState.getString("uri"));
		}
    	
        OnPhotoClickListener photoClickListener = new OnPhotoClickListener();
        
	    this.rotate_profile_photo.setOnClickListener(photoClickListener);
	    this.update_photo.setOnClickListener(photoClickListener);
        
        this.take_photo.setOnClickListener(new OnTakePhotoListener());
        
    	initializeUserName();
    	initializePassword();
    	initializeEmail();
    	initializeUrl();
    	
    	// Seeds the counter from any text already present. After that the watcher recomputes 256
    	// minus the current length, so 40 characters show "216".
    	int used = 0;
    	if(this.description.getText() != null) used = this.description.getText().length();
    	description_remaining.setText(Integer.toString(256 - used));
    	this.description.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				EditProfileFragment.this.description_remaining.setText(Integer.toString(256 - s.length()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
    	
    	// Restore the values passed in the activity's intent, if any
    	Bundle extras = getActivity().getIntent().getExtras();
		// Intent extras keyed by "name" take precedence over a server load and also restore
		// rotation and the photo URI, so the server values never overwrite them.
		if(extras != null && extras.containsKey("name") == true) {
			this.name.setText(extras.getString("name"));
			this.password.setText(extras.getString("password"));
			this.description.setText(extras.getString("description"));
			this.email.setText(extras.getString("email"));
			this.url.setText(extras.getString("url"));
			rotation = extras.getInt("rotation");
			photoUri = extras.getParcelable("uri");
			getImage(photoUri);
		}
		else {
			// Without such extras, refresh fills the form from session info and then from the
			// controller fetch.
			refresh();
		}
		
	}
    
    @Override
    public void onResume() {
    	super.onResume();
		// Re-attaches this fragment to the validator and controller each time it becomes visible,
		// so their callbacks reach the current UI.
		this.validator.onResume(this);
    	this.editController.onResume(this);
    }

    @Override
    public void onPause() {
    	super.onPause();
    	this.validator.setUi(this);
    }

    @Override
    public void onStop() {
    	// Both helpers are stopped before the superclass call. editController is checked for null,
    	// validator is not.
    	this.validator.onStop();
    	if(this.editController != null) this.editController.onStop();

    	super.onStop();
    }
    
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Captures the tenth item as update_profile. With exactly 10 items, index 9 is the last
		// one.
		if(menu.size() > 9) update_profile = menu.getItem(9);
		
		// Every item except refresh and confirm is hidden and disabled, whatever the activity's
		// menu contains.
		for(int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if(item.getItemId() == R.id.action_refresh){
				item.setEnabled(true);
				item.setVisible(true);
			}
			else if(item.getItemId() == R.id.action_confirm){
				item.setEnabled(true);
				item.setVisible(true);
			}
			else {
				item.setEnabled(false);
				item.setVisible(false);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The analytics event is sent before validation, so it counts every press. On a failed
		// check only this item is disabled. Later edits re-enable update_profile, not necessarily
		// this item.
		case R.id.action_confirm:
			EasyTracker.getInstance(this.getActivity()).send(MapBuilder
				    .createEvent("button",     // Event category (required)
				                 "click",  // Event action (required)
				                 "UpdateProfile",   // Event label
				                 1L)            // Event value
				    .build());
    		if(this.validate()) {
    			this.executeUpdate();
    			// Runs right after the update starts, before its callback. It refills empty name
    			// and email fields from the loaded user.
    			this.setDefaultValues();
    		}
    		else {
    			item.setEnabled(false);
    		}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
  
	@Override
  	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null photoUri leaves the key absent, which is why the restores check containsKey.
		if(photoUri != null) outState.putString("uri", photoUri.toString());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTIVITY_SELECT_IMAGE && resultCode == getActivity().RESULT_OK) {
			// From API 19 on, the URI returned by the picker replaces photoUri. Below it the image
			// is read from the file passed as EXTRA_OUTPUT.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				photoUri = data.getData();
			}
			// A new photo starts unrotated.
			rotation = 0;
			
			// Below API 19 this decodes the file that was passed as EXTRA_OUTPUT, whose URI was
			// set when the picker opened.
			getImage(photoUri);
		}
	}
	
	@Override
	public void refresh(){
		super.refresh();
		loadUserData();
	}
	
 	/**
 	 * Session info gives the photo and name at once, and the password field is cleared. The
 	 * controller fetch then overwrites name, email, description and url when its result is
 	 * non-null. Until that result arrives, user stays null, and the name and email watchers skip
 	 * their availability checks.
 	 */
 	private void loadUserData(){
 		this.userInfo = this.profileController.getUserSessionInfo();
		photosController.set(this.update_photo, this.userInfo.getUserId());
		this.name.setText(userInfo.getUserName());
		this.password.setText("");
		this.editController.loadUserData(new OnTaskCompletedListener() {
			@Override
			public void onTaskCompleted(Object result) {
				if(result != null) {
					user = (User) result;
					
			 		name.setText(user.Name);
			 		email.setText(user.Email);
			 		description.setText(user.Description);
			 		url.setText(user.Url);
				}
			}
		});
	}
 	
 	/**
 	 * Called on the main thread from the rotate task's onPostExecute. The new bitmap replaces the
 	 * current drawable, so the next rotation starts from it.
 	 */
 	public void setRotatePhoto(Bitmap photo) {
 		this.update_photo.setImageDrawable(new RoundedDrawable(photo));
		this.update_photo.invalidate();
 	}
 	
 	/**
 	 * Decodes the image off the main thread through photosController. A null bitmap leaves the
 	 * current photo in place. Otherwise the rounded drawable is posted to the main looper.
 	 */
 	public void getImage(Uri uri) {
 		AsyncTask<Object, Integer, Bitmap> getBitmapAsyncTask  = new AsyncTask<Object, Integer, Bitmap>() {
			protected Bitmap doInBackground(Object... params) {
				return photosController.getImage(uri);
			}

			protected void onPostExecute(final Bitmap bitmap) {
				super.onPostExecute(bitmap);
				if(bitmap != null) {
					Handler uiHandler = new Handler(Looper.getMainLooper());
	                Runnable runnable = new Runnable() {
	                   public void run() {
	                 	  update_photo.setImageDrawable(new RoundedDrawable(bitmap));
	                   }
	                };
	                uiHandler.post(runnable);
				}
			};
		};
		
		getBitmapAsyncTask.execute();
 	}
	
 	/**
 	 * Collects every field as a string, using "" when a field's Editable is null. A name equal to
 	 * the loaded one ignoring case is sent as "", for example "Ana" against "ana". The completion
 	 * callback finishes the activity whatever result it receives.
 	 */
 	public void executeUpdate() {
 		String fname = "";
    	if(this.name != null && this.name.getText() != null) fname = this.name.getText().toString();
    	if(this.user != null && this.user.Name != null && fname.equalsIgnoreCase(this.user.Name)) fname = "";
    	
    	String fpassword = "";
    	if(this.password.getText() != null) fpassword = this.password.getText().toString();
    	
    	String femail = "";
    	if(this.email.getText() != null) femail = this.email.getText().toString();
    	
    	String fdescription = "";
    	if(this.description.getText() != null) fdescription = this.description.getText().toString();
    	
    	String furl = "";
    	if(this.url.getText() != null) furl = this.url.getText().toString();

    	// rotation is sent as a count of 90-degree turns, and photoUri may still be null if no
    	// photo was picked.
    	editController.update(fname, fpassword, femail, furl, fdescription, photoUri, rotation, new OnTaskCompletedListener() {
			
			@Override
			public void onTaskCompleted(Object result) {
				getActivity().finish();
			}
		});
 	}

 	/**
 	 * Each check runs and sets its field's error even after an earlier failure, so all errors show
 	 * at once. The result is the AND of the checks.
 	 */
 	private boolean validate() {
		boolean valid = true;
		String error = null;
		
		if(this.name.getText() != null) error = this.validator.checkUserNameFromat(this.name.getText().toString());
 	    valid &= (error == null);
		this.name.setError(error);
		// A blank or whitespace-only password is not checked, and shows no error.
		error = null;
		if(this.password.getText() != null && !this.password.getText().toString().trim().isEmpty()) error = this.validator.checkPasswordFormat(this.password.getText().toString());
		valid &= (error == null);
		this.password.setError(error);
		if(this.email.getText() != null) error = this.validator.checkEmailFromat(this.email.getText().toString());
		valid &= (error == null);
		this.email.setError(error);
		if(this.description.getText() != null) error = this.validator.checkDescriptionFormat(this.description.getText().toString());
		valid &= (error == null);
		this.description.setError(error);
		
		return valid;
	} 	
 	
 	/**
 	 * Only fields left empty are refilled. Non-empty edits stay as typed.
 	 */
 	private void setDefaultValues() {
 		if(this.name.getText() != null && this.name.getText().toString().length() == 0) this.name.setText(this.user.Name);
    	if(this.password.getText() != null && this.password.getText().toString().length() == 0) this.password.setText("");
    	if(this.email.getText() != null && this.email.getText().toString().length() == 0) this.email.setText(this.user.Email);
 	}
 	
	/**
	 * Non-empty url text is checked by the validator on every change. Clearing the field removes
	 * the error, so an empty url passes here.
	 */
	private void initializeUrl() {
    	this.url.addTextChangedListener(new TextWatcher() {
    	    public void onTextChanged(final CharSequence s, int start, int before, int count) {
    	    	if(s != null && s.length() > 0) {
    	    		EditProfileFragment.this.url.setError(validator.checkUrlFormat(s.toString()));
    	    	}
    	    	else {
    	    		EditProfileFragment.this.url.setError(null);
    	    	}
    	    }

    	    public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
				
			}
    		 public void afterTextChanged(Editable s) {
			}
    	});
	}

	/**
	 * A well-formed email that differs from the loaded one (case-sensitive, unlike the name) also
	 * triggers an availability check through the validator. After each change update_profile is
	 * enabled again.
	 */
	private void initializeEmail() {
    	this.email.addTextChangedListener(new TextWatcher() {
    	    public void onTextChanged(final CharSequence s, int arg1, int arg2, int arg3) {
    	    	if(s != null && s.length() > 0) {
    	    		String message = validator.checkEmailFromat(s.toString());
	    	    	EditProfileFragment.this.email.setError(message);
	    	    	if(message == null) {
	    	    		if(user != null && !s.toString().equals(user.Email))  validator.checkEmailAvailability(EditProfileFragment.this.email, EditProfileFragment.this);
	    	    	}
    	    	}
    	    	else {
    	    		EditProfileFragment.this.email.setError(null);
    	    	}
    	    }

    	    public void beforeTextChanged(final CharSequence s, int arg1, int arg2, int arg3) {

    	    }
    		 public void afterTextChanged(Editable arg0) {
    			 if(update_profile != null) update_profile.setEnabled(true); 
			}
    	});
    	
    	// Suggests the device account names that match the standard email pattern, offered as
    	// dropdown completions for the email field.
    	ArrayList<String> emails = new ArrayList<String>();
    	if(getActivity() != null && AccountManager.get(getActivity()) != null) {
		    Account[] accounts = AccountManager.get(getActivity()).getAccounts();
		    for (Account account : accounts) {
		        if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
		        	emails.add(account.name);
		        }
		    }
		    
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_dropdown_item_1line, emails);
		    this.email.setAdapter(adapter);
    	}
    }
	
	/**
	 * Blank or whitespace-only text clears the error. Other text is checked by the validator. The
	 * focus listener clears the field on entry and restores the prior text if the user leaves it
	 * empty.
	 */
	private void initializePassword() {
    	this.password.addTextChangedListener(new TextWatcher() {
    	    public void onTextChanged(final CharSequence s, int start, int before, int count) {
    	    	if(s != null && s.toString().trim().isEmpty()) {
    	    		EditProfileFragment.this.password.setError(null);
    	    	}
    	    	else if(s != null && !s.toString().isEmpty()){
    	    		EditProfileFragment.this.password.setError(validator.checkPasswordFormat(s.toString()));
    	    	}
    	    	else {
    	    		EditProfileFragment.this.password.setError(null);
    	    	}
    	    }

    	    public void beforeTextChanged(final CharSequence s, int start, int count, int after) {

    	    }
    		 public void afterTextChanged(Editable arg0) {
    			 if(update_profile != null) update_profile.setEnabled(true); 
			}
    	});
    	
    	// userPassword belongs to this single listener. Entering with "abc" clears the field, and
    	// leaving without typing puts "abc" back and disables the show-password checkbox again.
    	this.password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    		private String userPassword = null;

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus) {
					userPassword = EditProfileFragment.this.password.getText() != null ? EditProfileFragment.this.password.getText().toString() : "";
					EditProfileFragment.this.password.setText(""); 
					EditProfileFragment.this.showPassword.setEnabled(true);
				}
				else {
					if(EditProfileFragment.this.password.getText() != null && EditProfileFragment.this.password.getText().toString().isEmpty()) {
						EditProfileFragment.this.showPassword.setEnabled(false);
						EditProfileFragment.this.password.setText(userPassword); 
					}
				}
			}
		});
    	
    	// Switches between visible and masked password input. The checkbox is enabled only while
    	// the password field has focus.
    	this.showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
				if(checked) {
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				else {
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
    	
	}
	
	/**
	 * Name changes are compared with the loaded name ignoring case. Only a valid, different name
	 * triggers the availability check.
	 */
	private void initializeUserName() {
    	this.name.addTextChangedListener(new TextWatcher() {
    	    public void onTextChanged(final CharSequence s, int start, int before, int count) {
    	    	if(s != null && s.length() > 0) {
    	    		String message = validator.checkUserNameFromat(s.toString());
	    	    	EditProfileFragment.this.name.setError(message);
	    	    	if(message == null) {
	    	    		if(user != null && !s.toString().equalsIgnoreCase(user.Name))  validator.checkUserNameAvailability(EditProfileFragment.this.name, EditProfileFragment.this);
	    	    	}
    	    	}
    	    	else {
    	    		EditProfileFragment.this.name.setError(null);
    	    	}
    	    }

    	    public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
				
			}
    		 public void afterTextChanged(Editable arg0) {
    			 if(update_profile != null) update_profile.setEnabled(true); 
			}
    	});
	}
	
	/**
	 * Attached to both the photo and the rotate label. Each click turns the displayed image by 90
	 * degrees in the background and increments rotation.
	 */
	private class OnPhotoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        	//Rotate Image event
			EasyTracker.getInstance(getActivity()).send(MapBuilder
				    .createEvent("button",     // Event category (required)
				                 "click",  // Event action (required)
				                 "RotatePhoto",   // Event label
				                 1L)            // Event value
				    .build());
			
        	AsyncTask<Drawable, Integer, Bitmap> rotateImageAsyncTask = new AsyncTask<Drawable,Integer,Bitmap>() {
        		
				@Override
				protected Bitmap doInBackground(Drawable... arg) {
					Drawable image = arg[0];
					
					Bitmap originalBitmap = null;
					
					// A RoundedDrawable's bitmap is used directly. Any other drawable is drawn
					// onto a new ARGB bitmap of its intrinsic size.
					if(image instanceof RoundedDrawable) {
						originalBitmap = ((RoundedDrawable)image).getBitmap();
					}
					else {
						originalBitmap = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
						
						Canvas canvas = new Canvas(originalBitmap); 
						image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						image.draw(canvas); 
					}
					
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					try {
						// If this throws OutOfMemoryError, the unrotated bitmap is returned while
						// rotation is still incremented.
						originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
					rotation ++;
					return originalBitmap;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					setRotatePhoto(result);
				}
    		};
			
    		rotateImageAsyncTask.execute(new Drawable[] {update_photo.getDrawable()});
        }
    }
	
	/**
	 * Creates a .jpg file and points photoUri at it before launching the picker. The request asks
	 * for a square crop of 1300 by 1300 written to that file. If the file cannot be created, no
	 * picker is launched.
	 */
	private class OnTakePhotoListener implements View.OnClickListener {
		
        @Override
        public void onClick(View v) {
        	//Show image picker
			EasyTracker.getInstance(getActivity()).send(MapBuilder
				    .createEvent("button",     // Event category (required)
				                 "click",  // Event action (required)
				                 "UpdatePhoto",   // Event label
				                 1L)            // Event value
				    .build());
			
			File file = null;
	        try {
	        	file = PhotosController.createImageFile("picture",".jpg");
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	        if(file != null) {
	        	photoUri = Uri.fromFile(file);
	        	// Below API 19 ACTION_GET_CONTENT is used. From API 19 on, ACTION_PICK is wrapped
	        	// in a chooser, and onActivityResult replaces photoUri with the returned URI.
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	        		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
	        		photoPickerIntent.setType("image/*");
					photoPickerIntent.putExtra("crop", "true");
					photoPickerIntent.putExtra("aspectX", 2);
					photoPickerIntent.putExtra("aspectY", 2);
					photoPickerIntent.putExtra("outputX", 1300);
					photoPickerIntent.putExtra("outputY", 1300);
		        	photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
	              
					startActivityForResult(photoPickerIntent, ACTIVITY_SELECT_IMAGE);
	        	}
	        	else {
	        		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	        		photoPickerIntent.setType("image/*");
					photoPickerIntent.putExtra("crop", "true");
					photoPickerIntent.putExtra("aspectX", 2);
					photoPickerIntent.putExtra("aspectY", 2);
					photoPickerIntent.putExtra("outputX", 1300);
					photoPickerIntent.putExtra("outputY", 1300);
		        	photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
	              
					startActivityForResult(Intent.createChooser(photoPickerIntent, null), ACTIVITY_SELECT_IMAGE);
	        	}
	        }
        }
    }
}
