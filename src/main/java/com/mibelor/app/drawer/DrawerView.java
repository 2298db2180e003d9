/*
 * One row of the drawer list. It inflates the cell layout, then takes its child views from a
 * DrawerHolder passed to setTag rather than finding them itself. setTag sets the title and icon.
 * For the super-yipis row it also shows a counter from the nearYipisCount preference and listens
 * for changes to it. Checked state is shown as the row's background colour.
 */
package com.mibelor.app.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelor.app.R;
import com.mibelor.app.common.YipiUtils;

public class DrawerView extends RelativeLayout implements Checkable,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private TextView titleTextView;
    private boolean isChecked;
    private RelativeLayout layout;
    private TextView drawer_counter;
    private boolean isSuperYipisView = false;

    public DrawerView(Context context) {
        super(context);
        inflate(context, R.layout.view_drawer_cell, this);
    }

    /**
     * Must run before setChecked or toggle, because highlightCell uses the layout taken from the
     * holder here. The holder's views must be non-null.
     */
    public void setTag(DrawerHolder tag, String title, int resId, boolean isSuperYipis) {
        super.setTag(tag);
        this.titleTextView = tag.titleTextView;
        ImageView drawer_image = tag.drawer_image;
        layout = tag.layout;
        drawer_counter = tag.drawer_counter;

        if (isSuperYipis) {
            isSuperYipisView = true;
            SharedPreferences yipiPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            yipiPrefs.registerOnSharedPreferenceChangeListener(this);

            int nearYipisNumber = yipiPrefs.getInt("nearYipisCount", 0);
            if(nearYipisNumber > 0) {
                // Counts 1 to 7 show as digits and 8 or more as "8+", so 12 shows "8+"; zero hides
                // the counter.
                drawer_counter.setText(nearYipisNumber < 8 ? String.valueOf(nearYipisNumber) : "8+");
                drawer_counter.setVisibility(VISIBLE);
            } else {
                drawer_counter.setVisibility(GONE);
            }

        } else {
            // A reused cell that is not the super-yipis row ignores count changes through this
            // flag.
            isSuperYipisView = false;
        }
        titleTextView.setText(title);
        Context context = getContext();
        if (context != null) {
            drawer_image.setImageResource(resId);
            // These two icons get 4 dp of left and bottom padding, converted to pixels for the
            // device's screen.
            if(resId == R.drawable.ic_menu_friends_blue || resId == R.drawable.ic_menu_routes_blue) {
                int dim4 = YipiUtils.getPixelFromDips(getContext(), 4.0F);
                drawer_image.setPadding(dim4, 0, 0, dim4);
            }
        }
    }

    private void highlightCell(boolean checked) {
        Resources resources = getResources();
        if (resources != null) {
            if (checked) {
                layout.setBackgroundColor(resources.getColor(R.color.drawer_selected_color));
            } else {
                layout.setBackgroundColor(resources.getColor(android.R.color.white));
            }
        }
    }

    @Override
    public void setTag(Object object) {
        super.setTag(object);
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        highlightCell(checked);
    }

    @Override
    public void toggle() {
        isChecked = !isChecked;
        highlightCell(isChecked);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Uses the same capping as setTag, but shows the counter for any nonzero value.
        if(isSuperYipisView && key.equals("nearYipisCount")) {
            int nearYipisNumber = sharedPreferences.getInt("nearYipisCount", 0);
            if(nearYipisNumber == 0) {
                drawer_counter.setVisibility(GONE);
            } else {
                drawer_counter.setText(nearYipisNumber < 8 ? String.valueOf(nearYipisNumber) : "8+");
                drawer_counter.setVisibility(VISIBLE);
            }
        }
    }
}
