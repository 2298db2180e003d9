/*
 * Three flows share this screen. The "notifs" list stores a mute expiry on each change, and
 * onResume turns an expired one back to "0". The sound list plays a preview through a MediaPlayer
 * and AudioManager held in fields that onPause releases. The four checkboxes are loaded from the
 * server on every resume and sent back only from the confirm item. The preference change listener
 * is registered only between onResume and onPause.
 */
package com.mibelor.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.profile.controllers.ProfileController;

/**
 * Preference screen for notifications. Muting is kept as an absolute expiry time in "millis", and
 * the four category checkboxes are exchanged with the server as a bitmask.
 */
public class NotifConfigFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * Found by key in onResume or in the change listener; null until one of them runs.
	 */
	private ListPreference notifications;
	/**
	 * Reused to read the current time; created on first use.
	 */
	private Time time;
	/**
	 * Absolute mute expiry in milliseconds, the same value that is stored under "millis".
	 */
	private Long millis;
    /**
     * Key of the sound ListPreference in the preference XML.
     */
    private final static String KEY_SOUND="notif_sound";
    /**
     * Player for the current preview. Each preview replaces it, and onPause releases it.
     */
    private MediaPlayer mp;
    /**
     * Set on the first preview. While it is null, onPause has no focus or mode to undo.
     */
    private AudioManager am;
    /**
     * One shared instance, so abandonAudioFocus passes the same listener that requestAudioFocus
     * used.
     */
    private final AudioListener listener=new AudioListener();

    /**
     * Created in onViewCreated. onResume, which sends the first request, runs after that.
     */
    private UserWrapper userWrapper;

    /**
     * Filled in onCreate by findPreference. Each checkbox maps to one bit of the server flag, with
     * a set bit meaning unchecked.
     */
    private CheckBoxPreference notif_comments;
    private CheckBoxPreference notif_favs;
    private CheckBoxPreference notif_super;
    private CheckBoxPreference notif_friends;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be loaded before findPreference can return any of them.
        addPreferencesFromResource(R.xml.notifications_config);
        // Lets this fragment add the confirm item and receive menu clicks.
        setHasOptionsMenu(true);

        PreferenceManager preferenceManager = getPreferenceManager();

        ListPreference notif_sound = (ListPreference) preferenceManager.findPreference(KEY_SOUND);
        // The preview listener is attached at creation, so it covers the first change the user
        // makes.
        setNotificationSoundsOption(notif_sound);

        notif_comments=(CheckBoxPreference) preferenceManager.findPreference("notif_comments");
        notif_favs=(CheckBoxPreference) preferenceManager.findPreference("notif_favs");
        notif_super=(CheckBoxPreference) preferenceManager.findPreference("notif_super");
        notif_friends=(CheckBoxPreference) preferenceManager.findPreference("notif_friends");
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userWrapper=new UserWrapper(getActivity());
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
        // The tracking event and new expiry are written only for the "notifs" key. Changes to the
        // checkboxes and sound list are not handled here.
        if(key.equals("notifs") && getPreferenceManager()!=null){
			// Looked up again on every change, so the field is set even if onResume has not run.
			notifications = (ListPreference)getPreferenceManager().findPreference("notifs");
			if(notifications!=null){
                EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                // Each mute change counts as one analytics event with value 1.
                easyTracker.send(MapBuilder.createEvent("ButtonClick", "Settings", "MuteNotificationsClick", 1L).build());

				if (time==null)
					time = new Time();
				// Current wall-clock time, the base the mute duration is added to.
				time.setToNow();

				
				// The list value is a whole number of hours. "2" gives 2 * 3600 * 1000 = 7,200,000
				// ms added to now. Working in Long keeps the product from overflowing int. A
				// non-numeric value throws NumberFormatException.
				millis = Long.valueOf(notifications.getValue());
				millis = millis * 3600 * 1000; //returns millis to add to nowMillis
				// Adds the current time in milliseconds, turning the duration into an absolute
				// expiry.
				millis += time.toMillis(false);

                // Written both to the preferences passed in and to the default preferences.
                // onResume reads only the default ones.
                sharedPreferences.edit().putLong("millis", millis).commit();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor=prefs.edit();
                editor.putLong("millis", millis);
                editor.commit();

				// "0" means not silenced. It still stores an expiry of now, which onResume treats
				// as expired.
				if(!"0".equals(notifications.getValue()))
					notifications.setSummary(getString(R.string.silenced,Integer.valueOf(notifications.getValue())));
				else
					notifications.setSummary(R.string.silence_desc);
	
				
			
			}
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// While paused the listener is not registered, so changes made then are not handled.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// The list may still be null here if no preference change has fired since the fragment was
		// created.
		if(notifications==null && getPreferenceManager()!=null)
			notifications = (ListPreference)getPreferenceManager().findPreference("notifs");
		
		// Refreshes the checkboxes from the server each time the screen resumes. The request is
		// asynchronous, so the checkboxes update later.
		getNotifications();

        // Current time, compared with the stored expiry below.
        if (time==null)
            time = new Time();
        time.setToNow();

        // Read from the default preferences, where the listener also writes it; 0 when nothing was
        // stored.
        millis = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getLong("millis", 0);

        // An unset (0) or past expiry resets the list to "0", so a mute that has run out shows as
        // off.
        if (millis<time.toMillis(false) || millis == 0){
            // If the stored value differs, setValue persists "0", and the listener registered
            // above then runs for "notifs" and stores an expiry of now.
            notifications.setValue("0");
            notifications.setSummary(R.string.silence_desc);
        }
        else
            notifications.setSummary(getString(R.string.silenced,Integer.valueOf(notifications.getValue())));

	}

    @Override
    public void onPause() {
        // Unregistered first, so no preference change is handled while the screen is away.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Frees the focus, audio mode and player taken for a sound preview, so nothing keeps
        // playing after the screen leaves.
        if (am!=null) {
            am.abandonAudioFocus(listener);
            // Restores the normal mode, undoing the MODE_RINGTONE set for the preview.
            am.setMode(AudioManager.MODE_NORMAL);
        }
        if (mp!=null)
            mp.release();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the shared base menu; onPrepareOptionsMenu then hides every item except
        // confirm.
        inflater.inflate(R.menu.base, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Of the shared base menu, only the confirm item is shown and enabled here.
        for (int i=0;i<menu.size();i++){
            MenuItem item = menu.getItem(i);

            if (item.getItemId() != R.id.action_confirm){
                item.setVisible(false).setEnabled(false);
            }
            else
                item.setVisible(true).setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Confirm and home count as handled; any other item defers to the superclass.
        boolean retVal = true;
        switch (item.getItemId()){
            case R.id.action_confirm:
                sendNotificationSettings();
                break;
            case android.R.id.home:
                // Home acts as back, only while the fragment is attached.
                if(getActivity() != null)
                    getActivity().onBackPressed();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * Sends the checkbox state to the server. Nothing is saved until the confirm item is pressed.
     */
    private void sendNotificationSettings() {
        // A bit is set when a category is turned off: favs 1, comments 2, super 4, friends 8. Favs
        // and super unchecked gives 1 + 4 = 5; all checked gives 0.
        int flag = 0;

        flag += !notif_favs.isChecked() ? 1 : 0; //Flag set to 1
        flag += !notif_comments.isChecked() ? 2 : 0; //Flag set to 2
        flag += !notif_super.isChecked() ? 4 : 0;  //Flag set to 4
        flag += !notif_friends.isChecked() ? 8:0;     //Flag set to 8

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // If no "regId" is stored, an empty string is sent.
        final String registrationID = mSharedPreferences.getString("regId", "");

        // The request carries the current session's user id and token.
        UserSessionInfo userSessionInfo = ProfileController.getInstance(getActivity()).getUserSessionInfo();

        // On success a confirmation toast shows; on failure the error's localized message shows.
        GsonRequest<Void> request = userWrapper.SetNotifications(userSessionInfo.getUserId(),
                userSessionInfo.getToken(),
                registrationID,
                flag,
                new ListenerId<Void>() {
                    @Override
                    public void onResponse(Void object,int requestId) {
                        if(getActivity() == null)
                            return;
                        getActivity().setProgressBarIndeterminateVisibility(false);
                        Toast.makeText(getActivity(), R.string.notif_updates,Toast.LENGTH_SHORT).show();
                    }
                },
                new ErrorListenerId() {
                    @Override
                    public void onErrorResponse(VolleyError error,int requestId) {
                        if(getActivity() == null)
                            return;
                        getActivity().setProgressBarIndeterminateVisibility(false);
                        Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

        // The spinner is switched on before enqueueing. Both callbacks switch it off, and they
        // return early if the fragment is no longer attached.
        getActivity().setProgressBarIndeterminateVisibility(true);
        Toast.makeText(getActivity(), R.string.loading,Toast.LENGTH_SHORT).show();
        // App's shared queue runs the request asynchronously, so this method returns at once.
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * The reverse of sendNotificationSettings: asks the server for the current flag and ticks the
     * checkboxes to match, with the same bit layout.
     */
    private void getNotifications() {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String registrationID = mSharedPreferences.getString("regId", "");

        UserSessionInfo userSessionInfo = ProfileController.getInstance(getActivity()).getUserSessionInfo();
        // The reply is an Integer flag, read bit by bit in the listener.
        GsonRequest<Integer> notifRequest = userWrapper.GetNotifications(userSessionInfo.getUserId(),
                userSessionInfo.getToken(),
                registrationID,
                new ListenerId<Integer>() {
                    @Override
                    public void onResponse(Integer object, int requestId) {

                        if(getActivity() == null)
                            return;
                        // The spinner is turned off before the null check, so an empty reply still
                        // ends loading.
                        getActivity().setProgressBarIndeterminateVisibility(false);

                        if(object==null)
                            return;

                        int flag;
                        // toBinaryString puts the most significant bit first, so the last
                        // character is bit 0 (favs). A shorter string means the higher bits are
                        // zero, so those categories stay checked. Example: 5 gives "101": favs
                        // off, comments on, super off, friends on. 0 gives "0", so all are
                        // checked.
                        String binary = Integer.toBinaryString(object);
                        // Logs the bit string under this class's simple name.
                        Log.i(getClass().getSimpleName(), binary);

                        switch (binary.length()) {

                            // Values 0 and 1: the only character is bit 0, so 1 unchecks favs and
                            // 0 checks it.
                            case 1:
                                flag = Integer.valueOf(Character.toString(binary.charAt(0)));
                                notif_favs.setChecked(flag != 1);

                                notif_comments.setChecked(true);
                                notif_super.setChecked(true);
                                notif_friends.setChecked(true);
                                break;

                            // Values 2 and 3: character 0 is bit 1 (comments) and character 1 is
                            // bit 0 (favs).
                            case 2:
                                flag = Integer.valueOf(Character.toString(binary.charAt(1)));
                                notif_favs.setChecked(flag != 1);

                                flag = Integer.valueOf(Character.toString(binary.charAt(0)));
                                notif_comments.setChecked(flag != 1);

                                notif_super.setChecked(true);
                                notif_friends.setChecked(true);
                                break;

                            // Values 4 to 7: character 0 is bit 2 (super). Friends stays checked
                            // because bit 3 is zero.
                            case 3:
                                flag = Integer.valueOf(Character.toString(binary.charAt(2)));
                                notif_favs.setChecked(flag != 1);

                                flag = Integer.valueOf(Character.toString(binary.charAt(1)));
                                notif_comments.setChecked(flag != 1);

                                flag = Integer.valueOf(Character.toString(binary.charAt(0)));
                                notif_super.setChecked(flag != 1);

                                notif_friends.setChecked(true);
                                break;

                            // Values 8 to 15, with all four bits present. Example: 12 gives
                            // "1100": favs and comments on, super and friends off.
                            case 4:
                                flag = Integer.valueOf(Character.toString(binary.charAt(3)));
                                notif_favs.setChecked(flag != 1);

                                flag = Integer.valueOf(Character.toString(binary.charAt(2)));
                                notif_comments.setChecked(flag != 1);

                                flag = Integer.valueOf(Character.toString(binary.charAt(1)));
                                notif_super.setChecked(flag != 1);

                                flag = Integer.valueOf(Character.toString(binary.charAt(0)));
                                notif_friends.setChecked(flag != 1);
                                break;

                            // Values of 16 or more, and negatives (32 characters), leave the
                            // checkboxes unchanged.
                            default:
                                break;
                        }

                    }
                },new ErrorListenerId() {
            @Override
            public void onErrorResponse(VolleyError error, int connectionID) {
                if(getActivity() == null)
                    return;

                // An error only ends the spinner; the checkboxes keep their current state.
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        });
        // Because onResume calls this, the spinner and loading toast appear on every resume.
        getActivity().setProgressBarIndeterminateVisibility(true);
        Toast.makeText(getActivity(), R.string.loading,Toast.LENGTH_SHORT).show();
        App.getInstance().addToRequestQueue(notifRequest);

    }

    /**
     * Plays a preview of the chosen sound. Returning true lets every selection be stored.
     */
    private void setNotificationSoundsOption (Preference notif_sound){

        // The listener runs before the new value is stored, so the preview plays at the moment of
        // selection.
        notif_sound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int res_id;

                // The entry value must be numeric, or this throws NumberFormatException.
                int id_sound=Integer.valueOf(newValue.toString());

                EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                // The sound index is sent as the event value.
                easyTracker.send(MapBuilder.createEvent("ButtonClick", "Settings", "NotificationSoundClick", (long)id_sound).build());

                // Indexes 0 to 2 map to bundled raw sounds.
                switch (id_sound){
                    case 0:
                        res_id=R.raw.yipiyipi;
                        break;
                    case 1:
                        res_id=R.raw.yipi;
                        break;
                    case 2:
                        res_id=R.raw.pompom;
                        break;
                    case 3:
                        // Index 3 is the option without a preview.
                        res_id=9999;
                        break;
                    default:
                        // An unknown index yields 0, which still reaches playNotification. Any
                        // failure to load or play is swallowed by the catch there.
                        res_id=0;
                }

                // 9999 marks the option without a sound preview
                if (res_id!=9999) {
                   playNotification(res_id);
                   }
                return true;
            }
        });
    }


    /**
     * The preview plays only if transient focus on the ring stream is granted, allowing others to
     * duck. The player is kept in a field so onPause can release it.
     */
    private void playNotification(int res_id){
        if(getActivity() != null) {
            // Stored in the field so that onPause can abandon focus and reset the mode.
            am=(android.media.AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int result = am.requestAudioFocus(listener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK );

            // Without granted focus, no player is created and nothing plays.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){

                // The mode stays MODE_RINGTONE until onPause resets it.
                am.setMode(AudioManager.MODE_RINGTONE);

                // creates media player
                mp = new MediaPlayer();
                // Addresses a raw resource by package name and numeric id.
                Uri notification = Uri.parse("android.resource://com.mibelor.app/"+res_id);
                try {
                    // Any exception from loading, preparing or starting is caught and ignored. The
                    // player then stays in the field, unstarted, until onPause releases it.
                    mp.setDataSource(getActivity().getApplicationContext(), notification);
                    mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    // prepare() is synchronous, so the resource loads on the calling thread before
                    // start.
                    mp.prepare();
                    mp.start();
                } catch (Exception e) { }
            }
        }
    }

    /**
     * Focus changes are ignored, so a preview keeps playing until it ends or onPause releases it.
     */
    static class AudioListener implements AudioManager.OnAudioFocusChangeListener {
        public void onAudioFocusChange(int focusChange) {

        }
    }
}
