/*
 * Hosts two swipeable tabs, the closest super yipis at position 0 and the newest at position 1, in
 * a ViewPager joined to a SlidingTabLayout with a color per tab. The selected tab survives
 * recreation through the saved position. A one-time showcase tutorial points at the action bar
 * title until it is dismissed. A static reflective handle on the framework Fragment's child
 * fragment manager is cleared on detach, and the tab fragments are cached in static fields so that
 * a rebuilt adapter can reuse them.
 */
package com.mibelor.app.superyipis;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionViewTarget;
import com.mibelor.app.R;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.SlidingTabLayout;

import java.lang.reflect.Field;

public class SuperYipisTabsFragment extends android.app.Fragment {
	private int position = 0;
    private boolean mFromSavedInstanceState = false;    
    private ViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;
    /**
     * Divider alpha on the 0–255 scale, so 32 leaves the theme foreground color mostly
     * transparent.
     */
    private final static byte DEFAULT_DIVIDER_COLOR_ALPHA = 32;
    /**
     * Null when the field lookup fails, in which case onDetach skips clearing it.
     */
    private final static Field sChildFragmentManagerField;
    /**
     * Static, so it is shared by every instance of this fragment and kept when the fragment is
     * recreated.
     */
    private static NewestSuperYipisFragment newestSuperYipisFragment;
    private static ClosestSuperYipisFragment closestSuperYipisFragment;
    
    static {
        // Resolved once per class load. The local variable is needed because a static final field
        // can be assigned only once, after the try.
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e(SuperYipisTabsFragment.class.getSimpleName(), "Error getting mChildFragmentManager field", e);
        }
        sChildFragmentManagerField = f;
    }    
    
    /**
     * Arguments are attached only when given, so a null bundle leaves getArguments returning null.
     */
    public static SuperYipisTabsFragment newInstance(Bundle args) {
    	SuperYipisTabsFragment fragment = new SuperYipisTabsFragment();

    	if(args != null){
    		fragment.setArguments(args);
    	}

        return fragment;
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment from saved state.
     */
    public SuperYipisTabsFragment(){
    	
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Only a restored state sets the flag, so a fresh fragment opens on the pager's default
        // tab.
        if(savedInstanceState!= null){
        	position = savedInstanceState.getInt("position",0);
            mFromSavedInstanceState = true;
        }
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
                                
        View v = inflater.inflate(R.layout.fragment_super_yipis_tabs,
                container, false);
        
        slidingTabLayout = (SlidingTabLayout)v.findViewById(R.id.sliding_tabs);
        viewPager = (ViewPager)v.findViewById(R.id.tabs_pager);

        return v;
	}

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the child fragment manager, so the tab fragments are nested in this fragment and
        // removed with it.
        SuperYipisPageAdapter pageAdapter = new SuperYipisPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(pageAdapter);
        // With two pages, a limit of 1 keeps both tab fragments alive whichever tab is shown.
        viewPager.setOffscreenPageLimit(1);
        slidingTabLayout.setViewPager(viewPager);
                
        // Position 1 (newest) uses loading_color4, and every other position uses the fixed color
        // 0xff33b5e5.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {                     
            @Override
            public int getIndicatorColor(int position) {
                switch (position) {
                    case 1:
                        return SuperYipisTabsFragment.this.getResources().getColor(R.color.loading_color4);
                    default:
                        return 0xff33b5e5;
                }
            }
            
            @Override
            public int getDividerColor(int position) {
                // Starts from darker_gray and switches to the theme's colorForeground when the
                // activity and its theme exist, then applies alpha 32. For example, a foreground
                // of 0xFF000000 becomes 0x20000000.
                int color = SuperYipisTabsFragment.this.getResources().getColor(android.R.color.darker_gray);
                if(SuperYipisTabsFragment.this.getActivity() != null){

                    TypedValue outValue = new TypedValue();

                    if(SuperYipisTabsFragment.this.getActivity().getTheme() != null) {
                        SuperYipisTabsFragment.this.getActivity().getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);

                        color = outValue.data;
                    }
                }

                // Return a color after having applied the alpha
                return Color.argb(DEFAULT_DIVIDER_COLOR_ALPHA,
                        Color.red(color), Color.green(color), Color.blue(color));
            }
        });
                
    	// Restores the saved tab. The flag is cleared only when the tab is actually changed here.
    	if (mFromSavedInstanceState && viewPager.getCurrentItem() != position) {
    		viewPager.setCurrentItem(position);
    		mFromSavedInstanceState = false;
    	}
    	
	    // CUR_DEVELOPMENT marks unreleased development builds and lies above every released
	    // SDK_INT, so the tutorial check runs on all released versions.
	    if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.CUR_DEVELOPMENT) {
            showTutorial();
        }    	
    }

    /**
     * Shows the tutorial until it has been hidden once. The watched flag is written only when the
     * view finishes hiding while this fragment is attached, so a hide after detach shows it again
     * next time.
     */
    private void showTutorial(){
        boolean seenTutorial = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("inspiration_tutorial_watched", false);

        if(!seenTutorial){
            // The second argument is true only on KitKat.
            ShowcaseView.Builder showcaseView = new ShowcaseView.Builder(getActivity(), (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT));
            showcaseView.setContentTitle(R.string.inspiration_tutorial_title);
            showcaseView.setContentText(R.string.inspiration_tutorial);
            showcaseView.setTarget(new ActionViewTarget(getActivity(), ActionViewTarget.Type.TITLE));
            showcaseView.useDecorViewAsParent();
            showcaseView.setShowcaseEventListener(new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    if(getActivity() != null){
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("inspiration_tutorial_watched", true);
                        editor.commit();
                    }
                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                }
            });
            // A touch outside hides the showcase, and that hide is what records the watched flag.
            showcaseView.hideOnTouchOutside();
            showcaseView.build();
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState); 
        outState.putInt("position", viewPager.getCurrentItem());
	}
  
    @Override
    public void onDetach() {
        super.onDetach();
        
        // Clearing the reflected field after detach makes the next getChildFragmentManager call
        // build a new manager instead of reusing the old one.
        if (sChildFragmentManagerField != null) {
            try {
                sChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
            	Log.e("SuperYipisTabFragment", "Error setting mChildFragmentManager field", e);
            }
        }        
    }
    
	private class SuperYipisPageAdapter extends FragmentPagerAdapter{
		public SuperYipisPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
	    public Fragment getItem(int position) {
	    	Fragment fragment;
	    	switch (position) {
                case 1:
                    // FragmentPagerAdapter calls getItem only when it holds no fragment for this
                    // position. The static cache then hands back the same instance, unless it is
                    // still added to another tab screen's pager.
                    newestSuperYipisFragment = (newestSuperYipisFragment != null && !newestSuperYipisFragment.isAdded()) ? newestSuperYipisFragment : NewestSuperYipisFragment.newInstance(null);
                    fragment = newestSuperYipisFragment;
                    break;
	    		// Every position other than 1, including 0, maps to the closest tab, with the same
	    		// reuse rule as above.
	    		default:
                    closestSuperYipisFragment = (closestSuperYipisFragment != null && !closestSuperYipisFragment.isAdded()) ? closestSuperYipisFragment : ClosestSuperYipisFragment.newInstance(null);
	    			fragment = closestSuperYipisFragment;
	    			break;
	    	}
	        return fragment;
	    }
	    @Override
	    public int getCount() {
	        // Two tabs; getItem and getPageTitle map only position 1 to the newest list.
	        return 2;
	    }
	    
	    @Override
	    public CharSequence getPageTitle(int position){
	    	String title;
	    	switch (position) {
                case 1:
                    title = getString(R.string.newest_superyipis);
                    break;
                default:
                    title = getString(R.string.closest_superyipis);
                    break;
	    	}
	    	return title;
	    }
	}
}
