/*
 * Hosts a two-tab pager whose pages are a followers list and a following list, with a sliding tab
 * strip above it. The selected tab index is saved in onSaveInstanceState and reapplied in
 * onViewCreated once the pager has its adapter. The options menu is narrowed to the friend search
 * action, which opens FollowFriendsActivity. A one-time showcase tutorial appears until a
 * preference flag records that it was dismissed. A reflective handle on Fragment's private child
 * FragmentManager lets onDetach clear that field.
 */
package com.mibelor.app.friends;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionViewTarget;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.SlidingTabLayout;

import java.lang.reflect.Field;

public class FriendsTabFragment extends Fragment {
    public static final String TAG = "FriendsTabFragment";

    // Reference to the current (child) FragmentManager
    private static final Field sChildFragmentManagerField;
    static {
        // If the field lookup fails, the handle stays null and onDetach skips clearing it.
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e("SuperYipisTabsFragment", "Error getting mChildFragmentManager field", e);
        }
        sChildFragmentManagerField = f;
    }
    /**
     * Alpha for divider colors on a 0–255 scale; 32 gives dividers about 12.5% opacity.
     */
    private static final byte DEFAULT_DIVIDER_COLOR_ALPHA = 32;

    private SlidingTabLayout slidingTabLayout;
    private ViewPager viewPager;

    /**
     * Static, so the page fragments outlive this fragment and are shared by every instance; the
     * page adapter decides when to reuse them.
     */
    private static FriendsFragment followers;
    private static FriendsFragment following;

    /**
     * True only between restoring a saved state and applying its tab position in onViewCreated.
     */
    private boolean mFromSavedInstanceState;
    private int position = 0;

    public static FriendsTabFragment newInstance(Bundle args) {
        FriendsTabFragment fragment = new FriendsTabFragment();
        // Arguments are attached only when given; a null bundle leaves the fragment with no
        // arguments.
        if(args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFromSavedInstanceState = false;
        setHasOptionsMenu(true);
        if(savedInstanceState != null) {
            // Restores the tab index written under "position" in onSaveInstanceState; it defaults
            // to the first tab.
            position = savedInstanceState.getInt("position", 0);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_super_yipis_tabs, container, false);
        slidingTabLayout = (SlidingTabLayout) v.findViewById(R.id.sliding_tabs);
        viewPager = (ViewPager) v.findViewById(R.id.tabs_pager);
        return v;
    }

    @SuppressLint("NewApi")
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the child manager because the pages are nested inside this fragment.
        final SuperYipisPageAdapter pageAdapter = new SuperYipisPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(pageAdapter);
        // Keeps one page on each side alive, so with two tabs both pages stay built.
        viewPager.setOffscreenPageLimit(1);

        slidingTabLayout.setViewPager(viewPager);

        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // The following tab uses a resource color, while the followers tab and any other
                // index use a fixed opaque blue.
                switch(position) {
                    case 1:
                        return getResources().getColor(R.color.loading_color4);
                    case 0:
                    default:
                        return 0xff33b5e5;
                }
            }

            @Override
            public int getDividerColor(int position) {
                // Starts with dark gray and switches to the theme's colorForeground when the
                // activity and its theme are available. Only the RGB is kept and the alpha is
                // replaced, so a foreground of 0xFF000000 gives 0x20000000.
                int foregroundColor = getResources().getColor(android.R.color.darker_gray);
                if(getActivity() != null) {
                    TypedValue foregroundColorTypedValue = new TypedValue();
                    if(getActivity().getTheme() != null) {
                        getActivity().getTheme().resolveAttribute(android.R.attr.colorForeground, foregroundColorTypedValue, true);
                        foregroundColor = foregroundColorTypedValue.data;
                    }
                }
                return Color.argb(DEFAULT_DIVIDER_COLOR_ALPHA, Color.red(foregroundColor),
                        Color.green(foregroundColor), Color.blue(foregroundColor));
            }
        });

        // Applied after the adapter is set, since the pager can only move to a page its adapter
        // provides; the flag is then cleared so later view re-creations don't force the tab again.
        if (mFromSavedInstanceState && viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position);
            mFromSavedInstanceState = false;
        }

        // Released platform versions report a level below CUR_DEVELOPMENT, so on them the tutorial
        // check runs on every view creation.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.CUR_DEVELOPMENT) {
            showTutorial();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // While this fragment is shown, every menu item except the friend search is hidden and
        // disabled.
        for(int i=0; i< menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if(item.getItemId() == R.id.action_search_friends) {
                item.setVisible(true).setEnabled(true);
            } else {
                item.setVisible(false).setEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_search_friends) {
            EasyTracker.getInstance(getActivity()).send(MapBuilder
                    .createEvent("ButtonClick", "Friends",	"Friends Search", 1L).build()
            );
            searchFriends();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void searchFriends() {
        if(getActivity() != null) {
            Intent intent = new Intent(getActivity(), FollowFriendsActivity.class);
            startActivity(intent);
        }
    }

    private void showTutorial() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showcaseInspirationWatched =
                sharedPreferences.getBoolean("inspiration_tutorial_watched", false);
        if (!showcaseInspirationWatched) {

            // On KitKat a different flag is passed to the builder.
            boolean usesDoubledShowcase = android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT;

            ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity(), usesDoubledShowcase);
            builder.setContentTitle(R.string.friends_tutorial_title);
            builder.setContentText(R.string.friends_tutorial_description);
            builder.setTarget(new ActionViewTarget(getActivity(), ActionViewTarget.Type.TITLE));
            builder.useDecorViewAsParent();
            builder.setShowcaseEventListener(new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {}
                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    if(getActivity() != null) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("inspiration_tutorial_watched", true);
                        editor.commit();
                    }
                }
                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {}
            });
            builder.hideOnTouchOutside();
            builder.build();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate under the same key.
        outState.putInt("position", viewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the private field makes a later getChildFragmentManager call build a new
        // manager instead of reusing the one bound to the previous host.
        if (sChildFragmentManagerField != null) {
            try {
                sChildFragmentManagerField.set(this, null);

            } catch (Exception e) {
                Log.e("SuperYipisTabFragment", "Error setting mChildFragmentManager field", e);
            }
        }
    }

    private class SuperYipisPageAdapter extends FragmentPagerAdapter {

        public SuperYipisPageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reuses the stored static fragment for a tab when present; otherwise it creates one with
         * the "followers" flag for that tab. Either way, the result is stored back into the static
         * field. A stored fragment still added to another tab screen's pager is not reused.
         */
        @Override
        public Fragment getItem(int i) {

            Bundle bundle = new Bundle();
            BaseFragment resultFragment;

            // Position 1 is the following list; 0 and any other position map to followers.
            switch (i) {
                case 1:
                    bundle.putBoolean("followers", false);
                    resultFragment = following;
                    break;
                case 0:
                default:
                    bundle.putBoolean("followers", true);
                    resultFragment = followers;
                    break;
            }

            FriendsFragment fragment = (resultFragment != null && !resultFragment.isAdded()) ? (FriendsFragment)resultFragment
                    : FriendsFragment.newInstance(bundle);

            if(i == 1) {
                following = fragment;
            } else {
                followers = fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show only two pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String result;
            // Titles follow the same index mapping as getItem.
            switch (position) {
                case 1:
                    result = (String) getString(R.string.following);
                    break;
                case 0:
                default:
                    result = (String) getString(R.string.followers);
                    break;
            }
            return result;
        }
    }
}
