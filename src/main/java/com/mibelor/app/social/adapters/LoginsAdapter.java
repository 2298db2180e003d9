/*
 * Renders social logins as rows that name the provider and show either a prompt to link or the
 * linked user name. addAll and remove are overridden to keep placeholders in step with real
 * logins: adding a real login takes out a placeholder of its type, and removing a real login puts
 * one back. The fragment relies on this so each type stays offered.
 */
package com.mibelor.app.social.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mibelor.app.R;
import com.mibelor.app.datatypes.UserLogin;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LoginsAdapter extends ArrayAdapter<UserLogin> {
	public LoginsAdapter(Context context, int resource, int textViewResourceId, List<UserLogin> objects) {
		super(context, resource, textViewResourceId, objects);
    }
	
	/**
	 * Caches a row's two TextViews in the view tag so recycled rows skip findViewById.
	 */
	public static class AccountHolder {
		public TextView account_type_text;
		public TextView account_type_description;
	}
	
	private AccountHolder accountHolder;
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	final UserLogin userLogin = getItem(position);
    	
        if (convertView == null) {
        	accountHolder = new AccountHolder();
                
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_account, null);
                
            accountHolder.account_type_text = (TextView) convertView.findViewById(R.id.account_type_text);
            accountHolder.account_type_description = (TextView) convertView.findViewById(R.id.account_type_description);
            
            convertView.setTag(accountHolder);
        } else {
        	accountHolder = (AccountHolder) convertView.getTag();
        }
        
        // Types other than 1 and 2 leave the previous title of a recycled row in place.
        if (userLogin.Type == 2) {
        	accountHolder.account_type_text.setText("Twitter");
        } else if (userLogin.Type == 1) {
        	accountHolder.account_type_text.setText("Facebook");
        }
        if (userLogin.isFalseLogin()) {
        	accountHolder.account_type_description.setText(parent.getContext().getString(R.string.log_in_to_associate));
        } else {
        	accountHolder.account_type_description.setText(parent.getContext().getString(R.string.associated_as) + " " + userLogin.getUserName());
        }
        
        return convertView;
    }
    
    @Override
    public void addAll(Collection<? extends UserLogin> collection) {
    	if (collection != null && !collection.isEmpty()) {
    		// A LinkedHashSet drops duplicate incoming logins by equals and hashCode while keeping
    		// their order.
    		Set<UserLogin> userLogins = new LinkedHashSet<UserLogin>(collection);
			Iterator<UserLogin> iterator = userLogins.iterator();
			while (iterator.hasNext()) {
            	final UserLogin userLogin = iterator.next();
            	userLogin.getType();
            	// Drops items equal to an incoming login so it is not listed twice. Because remove
            	// re-adds a placeholder for a real login, re-adding linked Facebook login F to
            	// [P2, F] leaves [P2, P1] here.
            	for (int i = 0; i < getCount(); i++) {
            		UserLogin fLogin = getItem(i);
            		if (fLogin.equals(userLogin)) {
            			remove(fLogin);
            		}
            	}
            }
    		iterator = userLogins.iterator();
    		while (iterator.hasNext()) {
            	final UserLogin userLogin = iterator.next();
            	final int loginType = userLogin.getType();
            	// Removes one placeholder of each incoming login's type, and setting i to getCount
            	// ends the scan after the first match. Continuing the example, [P2, P1] becomes
            	// [P2], and F is then appended to give [P2, F].
            	for (int i = 0; i < getCount(); i++) {
            		UserLogin fLogin = getItem(i);
            		if (fLogin.getType() == loginType && fLogin.isFalseLogin()) {
            			remove(fLogin);
            			i = getCount();
            		}
            	}
            }
			// ArrayAdapter.addAll exists only from Honeycomb (API 11), so older versions add items
			// one at a time.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				iterator = userLogins.iterator();
				while (iterator.hasNext()) {
					final UserLogin userLogin = iterator.next();
					super.add(userLogin);
				}
			} else {
				super.addAll(userLogins);
			}
    	} else {
    		// An empty collection adds nothing; a null one is skipped on pre-Honeycomb versions.
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    			if (collection != null) {
	    			for (final UserLogin userLogin : collection) {
	    				super.add(userLogin);
	    			}
    			}
    		} else {
    			super.addAll(collection);
    		}
    	}
    }
    
    @Override
    public void remove(UserLogin object) {
    	// Removing a real login first appends a placeholder of its type; null or placeholder items
    	// are removed without a replacement.
    	if (object != null && !object.isFalseLogin()) {
    		final int type = object.getType();
    		super.add(new UserLogin(type));
    	}
    	super.remove(object);
    }
}
