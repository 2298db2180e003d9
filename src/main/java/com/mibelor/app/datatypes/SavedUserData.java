/*
 * Declares the userName, userId, token and users keys of the SavedUserData preferences file, with
 * users defaulting to empty.
 */
package com.mibelor.app.datatypes;

import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface SavedUserData {
	
	public String userName();
	
	public String userId();
	
	public String token();
	
	@DefaultString("")
	public String users();
	
}
