/*
 * Shows one private conversation as a list of messages and lets the user send new ones. Loading,
 * sending and paging are done by a shared controller, which owns the list adapter and is told
 * about this fragment through setUi in onCreate and onResume. onCreate must run before
 * onViewCreated, because it supplies the adapter that the view attaches. When the view is created,
 * the stored "privatesNumber" counter is reset to 0 and the input box may be prefilled from a
 * "feedback" intent extra. After each refresh completes, a scroll listener is installed that asks
 * the controller for more items whenever the list reaches its top.
 */
package com.mibelor.app.privatemail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.privatemail.adapters.PrivateYipisAdapter;

public class PrivateYipisFragment extends BaseFragment {
	/**
	 * newInstance stores its two Parcelable arguments under these keys.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	
	/**
	 * Static, so every instance of this fragment shares one controller reference; onResume and
	 * refresh get it again if it is null.
	 */
	private static PrivateYipisController privateYipisController = null;
	
	private ListView private_yipis = null;
	private PrivateYipisAdapter privateYipisAdapter = null;
	private ImageButton send = null;
	private EditText message = null;
	
	/**
	 * Builds the fragment with both values put into its arguments Bundle, so they are kept if the
	 * system re-creates the fragment.
	 */
	public static PrivateYipisFragment newInstance(Parcelable param1, Parcelable param2) {
	    PrivateYipisFragment fragment = new PrivateYipisFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PARAM1, param1);
		args.putParcelable(ARG_PARAM2, param2);
	    fragment.setArguments(args);
	    return fragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setHasOptionsMenu(true);
        privateYipisController = PrivateYipisController.getInstance(getActivity());
        // Registers this fragment with the controller, then takes the controller's adapter so the
        // list shows the data the controller loads.
        privateYipisController.setUi(this);
        privateYipisAdapter = privateYipisController.getAdapter();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	
        final View rootView = inflater.inflate(R.layout.fragment_private_yipis, container, false);
        
        // The views are looked up only when inflation returned a view.
        if(rootView != null) {
        	private_yipis = (ListView) rootView.findViewById(R.id.privates_list);
            send = (ImageButton) rootView.findViewById(R.id.send);
            message = (EditText) rootView.findViewById(R.id.message_private);
        }
        
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);

        // Uses the adapter fetched in onCreate.
        private_yipis.setAdapter(privateYipisAdapter);
        send.setOnClickListener(new OnButtonSendListener());
		if(getActivity() != null) {        
	        // Opening the conversation resets the stored "privatesNumber" count to 0; commit
	        // writes it synchronously.
	        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
	        edit.putInt("privatesNumber", 0);
	        edit.commit();
	        
            Bundle extras = getActivity().getIntent().getExtras();
            // With a "feedback" extra, the text is placed in the input and the field's error
            // marker shows the going_to_report notice; otherwise the inherited alert is given a
            // fixed colour and shows the send_feedback_info hint.
            if(extras != null && extras.containsKey("feedback")) {
            	message.setText(extras.getString("feedback"));
            	message.setError(getString(R.string.going_to_report));
            }
            else {
                alert.setBackgroundColor(Color.parseColor("#47E95F"));
                setError(R.string.send_feedback_info);
            }
        }
        
        // Scrolls to the last message if there is one: below Honeycomb it scrolls to position
        // count-1, otherwise it calls smoothScrollByOffset with that same value.
        if(private_yipis.getCount() > 0) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                private_yipis.smoothScrollToPosition(privateYipisAdapter.getCount() - 1);
            }
            else {
                private_yipis.smoothScrollByOffset(privateYipisAdapter.getCount() - 1);
            }
        }
    }

    @Override
	public void onResume() {
		super.onResume();
		
        // Gets the controller and adapter again if either is null, then passes this fragment to
        // the controller's onResume.
        privateYipisController = (privateYipisController == null ? PrivateYipisController.getInstance(getActivity()) : privateYipisController);
        privateYipisController.onResume(this);
        privateYipisAdapter = (privateYipisAdapter == null ? privateYipisController.getAdapter() : privateYipisAdapter);
        
        /* In case there has been a General update*/        
        if(!privateYipisController.hasDataLoaded() || App.hasToRefreshPrivates()) {
            // Reloads when the controller has no data yet or App reports that the private messages
            // need a refresh; App.privatesRefreshed then clears that flag so the next resume does
            // not reload again.
            refresh();
            App.privatesRefreshed();
        }
        
        // Posting delays the scroll until the list has handled its pending UI work, then scrolls
        // to the last item in the same way as onViewCreated.
        private_yipis.post(new Runnable() {
            @Override
            public void run() {
                if(privateYipisAdapter.getCount() > 0) {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        private_yipis.smoothScrollToPosition(privateYipisAdapter.getCount() - 1);
                    }
                    else {
                        private_yipis.smoothScrollByOffset(privateYipisAdapter.getCount() - 1);
                    }
                }
            }
        });
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // Hides every menu item except the one at position 1.
        for(int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if(i != 1) {
                item.setVisible(false);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
    	// The refresh action reloads the conversation and consumes the event; any other item goes
    	// to the base class.
    	if (item.getItemId() == R.id.action_refresh) {
    		refresh();
    		result = true;
		}
	    else {
    		result = super.onOptionsItemSelected(item);
    	}
    	
        return result;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onStop() {
        // The controller is stopped before the fragment's own onStop runs.
        privateYipisController.onStop();
        super.onStop();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    /**
     * Handles the send button by clearing old errors, logging an analytics event and then checking
     * the input. For example, "   " trims to empty, so the field shows yipi_min_length and nothing
     * is sent, while "hola" is passed to the controller and the input is cleared.
     */
    private class OnButtonSendListener implements View.OnClickListener {
    	@Override
    	public void onClick(View view) {
    		message.setError(null);
    		close();

            // Analytics event with category ButtonClick, action PrivateYipis, label
            // SendPrivateClick and value 1.
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ButtonClick",     // category
            		"PrivateYipis", // action
                    "SendPrivateClick",   // label
                    1L) // value
                    .build());

            setError(null);
    		// If getText returns null, the length error is shown through the base class rather
    		// than on the field.
    		if(message.getText() != null) {
	            String text = message.getText().toString();
	                
	            if(!text.trim().isEmpty()) {
                    // When the send completes, the list scrolls to its last item.
                    privateYipisController.sendMessage(text, new OnTaskCompletedListener() {
                        @Override
                        public void onTaskCompleted(Object result) {
                            private_yipis.smoothScrollToPosition(privateYipisAdapter.getCount() - 1);
                        }
                    });
                    // The alert is closed, the keyboard hidden and the input cleared right after
                    // the message is handed to the controller, without waiting for the send to
                    // finish.
                    close();
                    hideKeyboard();
	                message.setText(null);
	            } 
	            else {
	            	message.setError(getString(R.string.yipi_min_length));
	            }
    		} 
    		else {
    			setError(getString(R.string.yipi_min_length));
    		}                
    	}
    }
    
	@Override
    public void refresh() {
    	super.refresh();

        // Gets the controller and adapter again if either is null, so refresh also works when
        // called before onResume.
        privateYipisController = (privateYipisController == null ? PrivateYipisController.getInstance(getActivity()) : privateYipisController);
        privateYipisAdapter = (privateYipisAdapter == null ? privateYipisController.getAdapter() : privateYipisAdapter);
        
    	// Passes an empty string, where the scroll listener passes the first item's YipiId. The
    	// scroll listener is installed only in the completion callback, so paging at the top
    	// cannot start before the first load has finished.
    	privateYipisController.newConversation("", new OnTaskCompletedListener() {
            @Override
            public void onTaskCompleted(Object result) {
                private_yipis.smoothScrollToPosition(privateYipisAdapter.getCount() - 1);
                private_yipis.setOnScrollListener(new OnPrivateYipisScrollListener());
            }
        });
    }
    
    /**
     * Metodo utilizado para esconder el teclado al enviar un mensaje
     */
    private void hideKeyboard() {
    	// The keyboard is hidden with the focused view's window token; if there is no activity,
    	// focus or token, it does nothing.
    	Activity activity = getActivity();
    	if(activity != null) {
	        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        if(inputManager != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
	        	inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        }
    	}    	
    }
	
	/**
	 * Whenever the first visible row is position 0, the controller reports more items and the
	 * adapter is not empty, it asks the controller for the conversation from the YipiId of item 0.
	 * Nothing happens when the scroll state changes.
	 */
	private class OnPrivateYipisScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView v, int first, int visible,
				int total) {
	    	if(first == 0 && privateYipisController.hasMore() && privateYipisAdapter.getCount() > 0) {
	    		privateYipisController.newConversation(privateYipisAdapter.getItem(0).YipiId, null);
	    	}
		}

		@Override
		public void onScrollStateChanged(AbsListView v, int s) { }
	}
}
