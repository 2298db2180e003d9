/*
 * A row view for one private message that inflates its layout, takes its child views from a holder
 * passed through setTag, and fills them from a Yipi in setYipi. setTag must run before setYipi,
 * because setYipi writes to the views that setTag stores. The message block is shifted right for
 * the session user's own messages and left for others. Tapping the avatar logs an analytics event
 * and opens the sender's profile.
 */
package com.mibelor.app.privatemail;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.R;
import com.mibelor.app.common.PhotosController;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.privatemail.adapters.PrivateHolder;
import com.mibelor.app.profile.activity.UserProfileActivity;
import com.mibelor.app.profile.controllers.ProfileController;

public class PrivateYipiView extends RelativeLayout {

    private TextView user_name;
    private RelativeLayout contentHolder;
    private TextView message;
    private ImageView avatar;
    private TextView date;
    /**
     * Shared instance from getInstance; it loads the avatar image by user id.
     */
    private PhotosController photosController;
    /**
     * Kept for the avatar click handler; set only when setYipi receives a non-null yipi.
     */
    private Yipi yipi;

    public PrivateYipiView(Context context) {
        this(context, null);
    }

    public PrivateYipiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrivateYipiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Retrieve message view elements
        inflate(context, R.layout.view_private_yipi, this);
        photosController = PhotosController.getInstance(context);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);

        // The tag must be a PrivateHolder, or the cast throws. Each call also attaches a new click
        // listener to the avatar.
        PrivateHolder privateHolder = (PrivateHolder) tag;
        this.user_name = privateHolder.user_name;
        this.date = privateHolder.date;
        this.message = privateHolder.message;
        this.avatar = privateHolder.avatar;
        avatar.setOnClickListener(new OnAvatarClickListener());
        this.contentHolder = privateHolder.contentHolder;

    }

    public void setYipi(Yipi yipi) {
        if (yipi != null) {
            this.yipi = yipi;
            this.user_name.setText(yipi.UserName);
            // Shows the creation time as a span relative to now, built from its millisecond value.
            this.date.setText(DateUtils.getRelativeTimeSpanString(yipi.CreationTime.getTime()));
            this.message.setText(yipi.Message);
            this.photosController.set(this.avatar, yipi.UserId);
            RelativeLayout.LayoutParams head_params = (RelativeLayout.LayoutParams) contentHolder.getLayoutParams();
            if (head_params != null) {
                // Compares the sender with the session user. Own messages get a 100 px left margin
                // so the block sits right, and others get a 100 px right margin.
                if (yipi.UserId.equals(ProfileController.getInstance(getContext()).getUserSessionInfo().getUserId())) {
                    head_params.setMargins(100, 0, 0, 0);
                } else {
                    head_params.setMargins(0, 0, 100, 0);
                }

                contentHolder.setLayoutParams(head_params);
                requestLayout();
            }
        }
    }

    private class OnAvatarClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            // Does nothing when no yipi has been bound or the context is gone.
            if (yipi != null && getContext() != null) {
                // GoogleAnalytics
                EasyTracker tracker = EasyTracker
                        .getInstance(getContext());
                tracker.send(MapBuilder
                        .createEvent("button", "click", "user_profile", 1L)
                        .build());

                Intent intent = new Intent(getContext(), UserProfileActivity.class);
                // The profile screen receives the sender's id under the "userId" extra.
                intent.putExtra("userId", yipi.UserId);
                getContext().startActivity(intent);

            }
        }
    }
}
