/*
 * Supplies the rows of a navigation drawer list from a string array resource and hides one entry
 * when the "routes" preference is false. The constructor reads that preference and registers the
 * adapter as a listener, so later changes update showRoutes and refresh the list. getCount,
 * getItem and getSectionIcon all read showRoutes and must agree on which entry is skipped.
 * setLocked swaps the icon of row 1.
 */
package com.mibelor.app.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelor.app.R;

import java.util.Arrays;
import java.util.List;

public class NavigationDrawerAdapter extends BaseAdapter implements SharedPreferences.OnSharedPreferenceChangeListener
{
	
	/**
	 * Built with Arrays.asList, so its size is fixed. Its order must match the positions used in
	 * getSectionIcon.
	 */
	private List<String> sectionsList;
	private boolean locked = false;
	private Context mContext = null;
	private static SharedPreferences prefs;
	
	/**
	 * Mirrors the "routes" preference. When it is false, the entry at index 5 is left out of the
	 * list.
	 */
	private boolean showRoutes = true;

    public NavigationDrawerAdapter(Context context)
    {
        super();
    	mContext = context;
		String[] sections = context.getResources().getStringArray(R.array.new_sections);
		sectionsList = Arrays.asList(sections);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		showRoutes = prefs.getBoolean("routes", true);
		prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int getCount()
    {
        if(showRoutes)
            return sectionsList.size();
        // Hiding routes removes exactly one row.
        return sectionsList.size() - 1;
    }

    @Override
    public String getItem(int position)
    {
        if(showRoutes)
            return sectionsList.get(position);
        // With routes hidden, positions from 5 on skip past index 5. With 8 entries, getCount
        // gives 7 and position 5 returns entry 6.
        if(position < 5)
            return sectionsList.get(position);
        return sectionsList.get(position+1);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    /**
     * Picks an icon by visible position, using the same shift as getItem. With routes shown, 5
     * gets the routes icon, 6 keeps the settings default and 7 gets info. With routes hidden, 5
     * keeps settings and 6 gets info.
     */
    private int getSectionIcon(int position)
    {
    	int result = R.drawable.ic_drawer_settings;
		switch (position)
		{
			case 0:
				result = R.drawable.ic_drawer_placeline;
				break;
			case 1:
				result = locked ? R.drawable.ic_drawer_pinned : R.drawable.ic_drawer_location;
				break;
			case 2:
				result = R.drawable.ic_menu_friends_blue;
				break;
			case 3:
				result = R.drawable.ic_drawer_around;
				break;
			case 4:
				result = R.drawable.ic_drawer_inspiration;
				break;
			case 5:
			    if(showRoutes)
			        result = R.drawable.ic_menu_routes_blue;
				break;
			case 6:
			    if(!showRoutes)
			        result = R.drawable.ic_drawer_info;
				break;
			case 7:
				result = R.drawable.ic_drawer_info;
				break;
			// Any position past 7 falls back to the placeline icon.
			default:
				result = R.drawable.ic_drawer_placeline;
				break;
		}
    	return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DrawerHolder drawerHolder;
        // The flag is true only for the row at position 4.
        boolean superYipisSection = position == 4;
        if(convertView == null) 
        {
        	drawerHolder = new DrawerHolder();
        	convertView = new DrawerView(mContext);
        	drawerHolder.titleTextView = (TextView) convertView.findViewById(R.id.title_text_view);
        	drawerHolder.drawer_image = (ImageView) convertView.findViewById(R.id.drawer_image);
        	drawerHolder.layout = (RelativeLayout) convertView.findViewById(R.id.drawer_relative);
        	drawerHolder.drawer_counter = (TextView) convertView.findViewById(R.id.drawer_counter);
        	
       		((DrawerView) convertView).setTag(drawerHolder, getItem(position), getSectionIcon(position), superYipisSection);
        }
        else 
        {
        	// A recycled row keeps its holder but is bound again, since it may now show a
        	// different position.
        	drawerHolder = (DrawerHolder) convertView.getTag();
        	((DrawerView) convertView).setTag(drawerHolder, getItem(position), getSectionIcon(position), superYipisSection);
        }
        ((DrawerView) convertView).setChecked(true);
        return convertView;
    }
    
    public void setLocked(boolean locked)
    {
    	this.locked = locked;
    	// Refreshes the list so that row 1 redraws with the pinned or location icon.
    	this.notifyDataSetChanged();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if(key.equals("routes"))
        {
            showRoutes = sharedPreferences.getBoolean(key, true);
            // Posting to the main looper runs the refresh on the UI thread, as list adapters
            // require, after this callback has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run()
                {
                    NavigationDrawerAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }
}
