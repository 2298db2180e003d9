/*
 * Inflates the profile header layout into a LinearLayout, finds its text fields, photo and two tab
 * buttons, and offers setters that fill them. The two buttons act as a toggle. The one matching
 * the active list gets the rounded_rectangle background and the other gets the grey one. A click
 * on either repaints both and then tells the HeaderListIterationListener to switch lists. The
 * listener is passed to the constructor and stored before setViews runs, because setViews reads it
 * to pick the first highlight. clear() blanks the texts and photo and shows zero counts.
 */
package com.mibelor.app.profile;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelor.app.R;

public class ProfileHeaderView extends LinearLayout {

    private TextView user_name_view;

    private TextView biography;

    private TextView link;

    private TextView written_yipis;

    private TextView places_written;

    private TextView places_read;

    private TextView inspiration_yipis;

    private ImageView user_photo;

    private Button yipis;

    private Button favorites;

    /**
     * Stays null only until the constructor assigns it; setViews dereferences it at once, so a
     * null listener passed to the constructor throws a NullPointerException there.
     */
    private HeaderListIterationListener mHeaderListener = null;

    public ProfileHeaderView(Context context, HeaderListIterationListener listener) {
        super(context);
        inflate(context, R.layout.view_profile_header, this);
        // Must come before setViews, which calls mHeaderListener.isAdaptedToFavs() to choose the
        // starting highlight.
        mHeaderListener = listener;
        setViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Public, so calling it again looks the views up again, adds fresh click listeners and resets
     * the highlight from the listener's current state.
     */
    public void setViews() {

        user_name_view = (TextView)findViewById(R.id.user_name_text);
        biography = (TextView)findViewById(R.id.biography);
        link = (TextView)findViewById(R.id.link);
        written_yipis = (TextView)findViewById(R.id.written_yipis);
        places_written = (TextView)findViewById(R.id.places_written);
        places_read = (TextView)findViewById(R.id.places_read);
        inspiration_yipis = (TextView)findViewById(R.id.inspiration_yipis_count);

        user_photo = (ImageView)findViewById(R.id.user_photo);

        yipis = (Button) findViewById(R.id.last_yipis);
        favorites = (Button) findViewById(R.id.last_favorites);

        // Only isAdaptedToFavs is asked; any other state, including yipis mode, highlights the
        // yipis button.
        if(mHeaderListener.isAdaptedToFavs()) {
            yipis.setBackgroundResource(R.drawable.rounded_grey_rectangle);
            favorites.setBackgroundResource(R.drawable.rounded_rectangle);
        } else {
            yipis.setBackgroundResource(R.drawable.rounded_rectangle);
            favorites.setBackgroundResource(R.drawable.rounded_grey_rectangle);
        }

        yipis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The clicked button is repainted before the listener switches lists, so the highlight
            // changes even if the switch does slow work.
            view.setBackgroundResource(R.drawable.rounded_rectangle);
            favorites.setBackgroundResource(R.drawable.rounded_grey_rectangle);
            mHeaderListener.switchAdapterToYipis();
            }
        });

        favorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            view.setBackgroundResource(R.drawable.rounded_rectangle);
             yipis.setBackgroundResource(R.drawable.rounded_grey_rectangle);
             mHeaderListener.switchAdapterToFavs();
            }
        });

    }

    public void setUser(String user) {
        user_name_view.setText(user);
    }

    public void setBio(String bio) {
        biography.setText(bio);

    }
    public void setLink(String link) {
        this.link.setText(link);
    }

    /**
     * The Integer is unboxed through toString, so a null count throws a NullPointerException; the
     * same holds for the three count setters below.
     */
    public void setWrittenYipis(Integer count) {
        written_yipis.setText(count.toString());
    }

    public void setPlacesWritten(Integer count) {
        places_written.setText(count.toString());
    }

    public void setPlacesRead(Integer count) {
        places_read.setText(count.toString());
    }

    public void setInspirationYipis(Integer inspiration_yipis) {
        this.inspiration_yipis.setText(inspiration_yipis.toString());
    }

    public ImageView getPhoto() {
        return user_photo;
    }

    /**
     * Counts go back to "0" rather than empty, and the photo drawable is removed; the tab
     * highlight and click listeners are left as they were.
     */
    public void clear() {
        user_name_view.setText("");
        biography.setText("");
        link.setText("");
        user_photo.setImageDrawable(null);
        written_yipis.setText("0");
        places_written.setText("0");
        places_read.setText("0");
        inspiration_yipis.setText("0");
    }

    /**
     * Returns the same ImageView as getPhoto.
     */
    public ImageView getUser_photo() {
        return user_photo;
    }

    /**
     * Implemented by whoever owns the list under the header: the two switch methods run on tab
     * clicks, and isAdaptedToFavs is read once in setViews.
     */
    public interface HeaderListIterationListener {
        public void switchAdapterToYipis();
        public void switchAdapterToFavs();
        public boolean isAdaptedToYipis();
        public boolean isAdaptedToFavs();
    }
}
