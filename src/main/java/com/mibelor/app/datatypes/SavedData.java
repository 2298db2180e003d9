/*
 * Declares the string keys kept in the private SavedData preferences file, with users defaulting
 * to an empty string.
 */
package com.mibelor.app.datatypes;

import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface SavedData {
	
	public String userName();
	
	public String password();
	
	public String userId();
	
	public String url();
	
	@DefaultString("")
	public String users();
	
}
