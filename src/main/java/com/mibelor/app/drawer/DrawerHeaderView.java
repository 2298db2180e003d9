/*
 * Drawer header that shows the logged-in user's name, a profile prompt and avatar, or anonymous
 * text and image after logout. The constructor fills it from ProfileController's current session
 * and wires the notifications button to open NotificationsActivity. While attached it is
 * ProfileController's login and logout listener, and it swaps the content on the main thread when
 * those fire. It also listens to the default SharedPreferences and switches the notifications icon
 * when the NOTIF_NUMBER count changes. As a Checkable it shows its checked state as the header
 * background colour.
 */
package com.mibelor.app.drawer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelor.app.R;
import com.mibelor.app.common.PhotosController;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.notifications.NotifConstants;
import com.mibelor.app.notifications.NotificationsActivity;
import com.mibelor.app.profile.controllers.ProfileController;

public class DrawerHeaderView extends RelativeLayout implements Checkable, ProfileController.LogoutListener,
        ProfileController.LoginListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private TextView drawer_username;
    private TextView drawer_usermessage;
    private ImageView drawer_avatar;
    private RelativeLayout drawer_header_layout;
    private ImageView notif_button;
    private boolean isChecked;
    private ProfileController profileController;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; preference changes are ignored
     * while it is false.
     */
    private boolean isAttached = false;

    public DrawerHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_drawer, this);

        profileController = ProfileController.getInstance(getContext());
        drawer_header_layout =(RelativeLayout)findViewById(R.id.drawer_header_layout);
        drawer_username = (TextView)findViewById(R.id.drawer_username);
        drawer_usermessage = (TextView)findViewById(R.id.drawer_usermessage);
        notif_button = (ImageView)findViewById(R.id.notif_button);
        drawer_avatar = (ImageView)findViewById(R.id.drawer_avatar);

        // Only a logged-in session fills the header here; otherwise the inflated layout's content
        // stays until onLogin or onLogout.
        if (profileController.isLogged()) {
            setUserBundle(profileController.getUserSessionInfo());
        }

        notif_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent notifications = new Intent(getContext(), NotificationsActivity.class);
                getContext().startActivity(notifications);
            }
        });

    }

    /**
     * Both shorter constructors chain to the three-argument one, which does all inflation and
     * setup.
     */
    public DrawerHeaderView(Context context) {
        this(context, null);
    }

    public DrawerHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        if (getContext() != null) {
            // onSharedPreferenceChanged checks isAttached before it touches the icon.
            SharedPreferences yipiPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            yipiPrefs.registerOnSharedPreferenceChangeListener(this);
        }
        // Listeners are set on attach and unset on detach, so the controller calls back only while
        // the view is in a window.
        profileController.setOnLoginListener(this);
        profileController.setOnLogoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttached = false;
        profileController.unsetOnLoginListener(this);
        profileController.unsetOnLogoutListener(this);
    }

    /**
     * Loads the avatar by user id at size 75 and caps the image view to the same size; updatePhoto
     * uses the same 75.
     */
    private void setUserBundle(UserSessionInfo userInfo) {
        drawer_username.setText(userInfo.getUserName());
        if (getContext() != null) {
            drawer_usermessage.setText(getContext().getString(R.string.drawer_profile_view));
        }
        PhotosController photosController = PhotosController.getInstance(getContext());
        int len = 75;
        photosController.set(drawer_avatar, userInfo.getUserId(), len);
        drawer_avatar.setMaxHeight(len);
        drawer_avatar.setMaxWidth(len);
    }

    private void unsetUserBundle() {
        drawer_username.setText(R.string.user_anonymous);
        drawer_usermessage.setText(R.string.user_connect);
        drawer_avatar.setImageResource(R.drawable.img_anon);
    }

    private void highlightCell(boolean checked) {
        if (getResources() != null) {
            if (checked) {
                drawer_header_layout.setBackgroundColor(getResources().getColor(R.color.drawer_selected_color));
            } else {
                drawer_header_layout.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
        }
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        highlightCell(isChecked);
    }

    @Override
    public void toggle() {
        isChecked = !isChecked;
        highlightCell(isChecked);
    }

    @Override
    public void onLogin(final UserSessionInfo userSessionInfo) {
        // Posting to the main looper makes the view update run on the UI thread, whichever thread
        // the controller calls from.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setUserBundle(userSessionInfo);
            }
        });

    }

    /**
     * A failed login leaves the header unchanged.
     */
    @Override
    public void onLoginFailed(String message) {
    }

    @Override
    public void onLogout() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                unsetUserBundle();
            }
        });
    }

    @Override
    public void onLogoutFailed(String message) {
    }

    /**
     * Reloads only the avatar for the logged-in user, then requests layout so the new image is
     * measured. If the controller is null it is fetched again first.
     */
    public void updatePhoto() {
        profileController = profileController != null ? profileController : ProfileController.getInstance(getContext());
        if (getContext() != null) {
            if (profileController.isLogged()) {
                PhotosController photosController = PhotosController.getInstance(getContext());
                photosController.set(drawer_avatar, profileController.getUserSessionInfo().getUserId(), 75);
                requestLayout();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the notification count key matters. A count above zero shows the new-items inbox
        // icon, while zero or a missing value shows the plain one.
        if (key.equals(NotifConstants.NOTIF_NUMBER) && isAttached) {
            int notifNumber = sharedPreferences.getInt(NotifConstants.NOTIF_NUMBER, 0);
            if (notifNumber > 0) {
                notif_button.setImageResource(R.drawable.ic_action_inbox_new_blue);
            } else {
                notif_button.setImageResource(R.drawable.ic_action_inbox_blue);
            }
        }
    }
}
