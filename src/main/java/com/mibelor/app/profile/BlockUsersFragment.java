/*
 * Lists the users that the logged-in user has blocked. onCreate builds the network wrapper and
 * gets the profile controller, and onViewCreated then calls refresh. refresh reads the session:
 * without one it shows a login error and sends nothing, and with one it queues a request built
 * from the user id and token. Each successful response replaces the list's adapter, and a data-set
 * observer keeps switching between the list and a "no blocked users" message as the adapter
 * changes. Request errors go to basicErrorListenerId from the base class. Every menu item is
 * hidden.
 */
package com.mibelor.app.profile;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseVolleyFragment;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.User;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.profile.adapters.BlockedUsersAdapter;
import com.mibelor.app.profile.controllers.ProfileController;

import java.util.List;

public class BlockUsersFragment extends BaseVolleyFragment {
	private ListView blockedUsers;
	private ProfileController profileController;
	private UserWrapper userWrapper;
	/**
	 * The last response, which the current adapter shows.
	 */
	private List<User> users;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context mContext = getActivity();
        userWrapper = new UserWrapper(mContext);
        profileController = ProfileController.getInstance(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(
                R.layout.fragment_blocked_users, container, false);
        
        if(rootView != null) {
        	blockedUsers = (ListView) rootView.findViewById(R.id.blocked_users);
        }
        
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	refresh();
    }
    
    @Override
    public void refresh() {    	
    	super.refresh();

    	UserSessionInfo userInfo = profileController.getUserSessionInfo();
    	// Without session info, no request is made.
    	if(userInfo == null) {
    		setError(R.string.error_login);
    	}
    	else {
        	GsonRequest<List<User>> blockRequest = userWrapper.GetBlockedUsers(userInfo.getUserId(), userInfo.getToken(), new ListenerId<List<User>>() {
    	    	@Override
    	    	public void onResponse(List<User> response, int requestId) {
    	    		// A null response leaves the current list as it was and does not call
    	    		// onConnectionFinished.
    	    		if(response != null) {
    	    			users = response;
    	    			// The adapter is given this fragment as well as the list.
    	    			BlockedUsersAdapter buAdapter = new BlockedUsersAdapter(users, BlockUsersFragment.this);
    	    			// Whenever the adapter reports a change, checkAdapter runs again, so the
    	    			// information message appears once the count reaches 0.
    	    			buAdapter.registerDataSetObserver(new DataSetObserver() {
    	    				@Override
    	    				public void onChanged() {
    	    					checkAdapter();
    	    					super.onChanged();
    	    				}
    	    			});
    	    			blockedUsers.setAdapter(buAdapter);
    	    			// Checked once here because the observer runs only on later changes.
    	    			checkAdapter();
    	    			// Reports this request's id as finished to the base class.
    	    			onConnectionFinished(requestId);	    		
    	    		}
    	    	}
    	    }, basicErrorListenerId);
        	// The request is sent only when added to the base class's queue.
        	addToQueue(blockRequest);
    	}    	
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // Every item, including the one at position 1, ends disabled and hidden; position 1 also
        // gets a show-as-action mode: ALWAYS through MenuItemCompat at Honeycomb or below, NEVER
        // above it.
        for(int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if(i != 1) {
                item.setEnabled(false);
                item.setVisible(false);
            }
            else {
                item.setEnabled(false);
                item.setVisible(false);
                
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                    MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                }
                else {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        }
    }
    
    private void checkAdapter() {
    	// It is called only after setAdapter, so an adapter is set. A count above 0 closes the
    	// message; 0 shows there_arent_blocked_users.
    	if(blockedUsers.getAdapter().getCount() > 0) {
    		close();
    	}
    	else {
    		setInformation(R.string.there_arent_blocked_users);
    	}
    }
}
