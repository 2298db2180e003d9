/*
 * Offers a debug screen for choosing the backend: production, preproduction, or a typed staging
 * host, plus a free-text version variable. The radio group sets the pending server and image URLs
 * and shows the host field only for staging; the chosen radio and typed host are saved on pause
 * and restored when the view is created. The confirm menu action logs out if needed and stores the
 * URLs and the variable in default shared preferences. It then registers an anonymous user and, on
 * success, marks debug mode enabled and clears cached placeline and content-provider data.
 */
package com.mibelor.app.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.common.Log;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.placeline.controllers.PlacelineController;
import com.mibelor.app.profile.controllers.ProfileController;

public class DebugMenuFragment extends BaseFragment {

    /**
     * Path template with three %s slots appended to each server base; commitChanges appends it to
     * typed staging hosts.
     */
    private static final String apiString = "/api/%s/%s.asmx/%s";
    private static final String production_url = "https://app.sample-service.example" + apiString;

    private static final String preproduction_url = "http://preprod.sample-service.example" + apiString;

    private static final String images_url = "http://images.sample-service.example";
    private static final String preproduction_blobus = "http://preprod-images.sample-service.example";

    public static final String PREF_SERVER = "serverURL";
    public static final String PREF_IMGSERVER = "imgURL";
    /**
     * Holds 0 for production, 1 for preproduction and 2 for staging, the same values as
     * radioButtonChecked.
     */
    private static final String PREF_RADIO_CHECKED = "radioChecked";
    private static final String PREF_CUSTOM_URL = "customURL";
    public static final String PREF_VARIABLE = "serverVariable";

    public static final String PREF_DEBUG_ENABLED = "isDebugEnabled";

    public final static String TAG = "DebugMenuFragment";

    private RadioGroup radioServer;
    private EditText serverEdit;
    private EditText variableEdit;
    private TextView serverUrlText;

    /**
     * Pending choices written by the radio listener and read by commitChanges; an empty
     * selectedURL means storeAll writes no server.
     */
    private String selectedURL;
    private int radioButtonChecked;
    private String selectedIMGURL;

    private ProfileController profileController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profileController = ProfileController.getInstance(getActivity());
        // Registers this fragment as the controller's UI; the registration callbacks in
        // commitChanges clear it with setUi(null).
        profileController.setUi(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_debug_menu, container, false);

        radioServer = (RadioGroup) view.findViewById(R.id.radioServer);
        serverEdit = (EditText) view.findViewById(R.id.serverEdit);
        variableEdit = (EditText) view.findViewById(R.id.variableEdit);
        serverUrlText = (TextView) view.findViewById(R.id.serverUrlText);
        StagingController.getInstance(getActivity());

        setHasOptionsMenu(true);

        // Production defaults that stay in effect unless onViewCreated's check() changes the
        // checked button and so fires the listener, which overwrites them.
        selectedURL = production_url;
        selectedIMGURL = images_url;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RadioServerClickListener radioListener = new RadioServerClickListener();
        radioServer.setOnCheckedChangeListener(radioListener);
        HideKeyBoardListener editorListener = new HideKeyBoardListener();
        variableEdit.setOnEditorActionListener(editorListener);
        serverEdit.setOnEditorActionListener(editorListener);

        if (getActivity() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Any saved value other than 1 or 2, including the default 0, selects production; the
            // listener is attached above first, so check() updates the pending URLs.
            radioButtonChecked = prefs.getInt(PREF_RADIO_CHECKED, 0);
            switch (radioButtonChecked) {
                case 1:
                    radioServer.check(R.id.radioPre);
                    break;
                case 2:
                    radioServer.check(R.id.radioStg);
                    serverEdit.setText(prefs.getString(PREF_CUSTOM_URL, ""));
                    break;
                default:
                    radioServer.check(R.id.radioProd);
                    break;
            }

            variableEdit.setText(prefs.getString(PREF_VARIABLE, ""));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        profileController.onResume(this);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.base, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every item except the one at index 9, the tenth, is hidden and disabled; a menu with
            // fewer than ten items ends up with none visible.
            if (i != 9) {
                menu.getItem(i).setVisible(false);
                menu.getItem(i).setEnabled(false);
            } else {
                menu.getItem(i).setVisible(true);
                menu.getItem(i).setEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Only the confirm action is handled here; every other item goes to the base class.
        switch (item.getItemId()) {
            case R.id.action_confirm:
                commitChanges(item);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private class HideKeyBoardListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only an Enter key event closes the keyboard and is consumed; IME actions delivered
            // without a KeyEvent return false so the default editor action runs.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                closeKeyboard(v);
                return true;
            }

            return false;
        }
    }

    private class RadioServerClickListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.radioPre:
                    selectedURL = preproduction_url;
                    selectedIMGURL = preproduction_blobus;
                    serverUrlText.setVisibility(View.GONE);
                    serverEdit.setVisibility(View.GONE);
                    radioButtonChecked = 1;
                    break;
                case R.id.radioStg:
                    // Staging clears both URLs; commitChanges fills them from the typed host, and
                    // if the field is left empty they stay empty and nothing is stored.
                    selectedURL = "";
                    selectedIMGURL = "";
                    serverUrlText.setVisibility(View.VISIBLE);
                    serverEdit.setVisibility(View.VISIBLE);
                    radioButtonChecked = 2;
                    break;
                default:
                    selectedURL = production_url;
                    selectedIMGURL = images_url;
                    serverUrlText.setVisibility(View.GONE);
                    serverEdit.setVisibility(View.GONE);
                    radioButtonChecked = 0;
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            // The radio index is always saved, the typed host only while staging is selected, so
            // switching away keeps the last typed host for next time.
            editor.putInt(PREF_RADIO_CHECKED, radioButtonChecked).commit();
            if (radioButtonChecked == 2)
                editor.putString(PREF_CUSTOM_URL, (serverEdit.getText() != null ?
                        serverEdit.getText().toString() : "")).commit();
        }
    }

    private void commitChanges(final MenuItem item) {
        // Stays disabled until a registration or logout-failure callback re-enables it, which
        // blocks a second submit while one is in flight.
        item.setEnabled(false);
        // With an empty server field no URL is built: staging's empty selectedURL keeps the current server.
        if (radioServer.getCheckedRadioButtonId() == R.id.radioStg && !TextUtils.isEmpty(serverEdit.getText())) {
            selectedURL = serverEdit.getText().toString();
            if (!selectedURL.contains("http://") && !selectedURL.contains("https://")) {
                selectedURL = "http://" + selectedURL;
            }
            // Staging has no image server of its own: images come from the typed server.
            if (selectedIMGURL.isEmpty()) {
                selectedIMGURL = selectedURL;
            }
            if (!selectedIMGURL.contains("http://") && !selectedIMGURL.contains("https://")) {
                selectedIMGURL = "http://" + selectedIMGURL;
            }
            selectedURL += apiString;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // One listener finishes both paths below; on success it sets the debug flag, empties the
        // placeline controller and deletes the cached rows under four provider URIs.
        final ProfileController.OnAnonymousRegisteredListener listener = new ProfileController.OnAnonymousRegisteredListener() {

            @Override
            public void onRegistered(UserSessionInfo userSessionInfo) {
                prefs.edit().putBoolean(PREF_DEBUG_ENABLED, true).commit();
                if (getActivity() != null) {
                    PlacelineController.getInstance(getActivity()).clear();
                    ContentResolver contentResolver = getActivity().getContentResolver();
                    contentResolver.delete(Uri.parse("content://com.mibelor.app.provider/nearyipi/"), null, null);
                    contentResolver.delete(Uri.parse("content://com.mibelor.app.provider/yipis/superyipis/"), null, null);
                    contentResolver.delete(Uri.parse("content://com.mibelor.app.provider/yipis/profile"), null, null);
                    contentResolver.delete(Uri.parse("content://com.mibelor.app.provider/yipis/fav/"), null, null);
                    Toast.makeText(getActivity(), "Cambios aplicados correctamente", Toast.LENGTH_SHORT).show();
                }
                item.setEnabled(true);
                profileController.setUi(null);
            }

            @Override
            public void onRegisterFailed(String error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
                item.setEnabled(true);
                profileController.setUi(null);
            }

        };
        // When logged in, the new values are stored only after the logout succeeds; if the logout
        // fails nothing is stored and no anonymous registration starts.
        if (profileController.isLogged()) {
            profileController.logOut(new ProfileController.LogoutListener() {

                @Override
                public void onLogout() {
                    storeAll(prefs);
                    profileController.registerAsAnonymous(listener);
                }

                @Override
                public void onLogoutFailed(String error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                    item.setEnabled(true);
                }

            });
        } else {
            storeAll(prefs);
            profileController.registerAsAnonymous(listener);
        }

    }

    /**
     * Reads the variable field and hides the keyboard, then writes the server pair if a URL was
     * chosen and the variable if it is non-empty; empty values leave earlier stored ones in place.
     */
    private void storeAll(SharedPreferences prefs) {
        String version;
        if (variableEdit.getText() != null)
            version = variableEdit.getText().toString();
        else
            version = "";
        closeKeyboard(getView());
        if (getActivity() != null) {
            if (selectedURL != null && !selectedURL.isEmpty())
                storeServerUrl(selectedURL, selectedIMGURL, prefs);
        }
        if (version != null && !version.isEmpty())
            storeServerVariable(version, prefs);
    }

    @Override
    public void onStop() {
        // Pairs with profileController.onResume(this) in onResume.
        profileController.onStop();
        super.onStop();
    }

    /**
     * The server and image URLs are written in one commit, so they are stored together.
     */
    private void storeServerUrl(String url, String imgURL, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_SERVER, url);
        editor.putString(PREF_IMGSERVER, imgURL);
        editor.commit();
        Log.i(getClass().getSimpleName(), "Successfully stored url: " + url);
    }

    private void storeServerVariable(String variable, SharedPreferences prefs) {
        // Repeats the caller's emptiness check; the log line runs even when nothing is written.
        if (!variable.isEmpty()) {
            prefs.edit().putString(PREF_VARIABLE, variable).commit();
        }
        Log.i(getClass().getSimpleName(), "Successfully stored version: " + variable);
    }

    private void closeKeyboard(View v) {
        // The view is gone when a logout answers after the screen was left.
        if (getActivity() != null && v != null) {
            InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
