/*
 * Reads and writes the userName, userId, token and users keys in the private SharedPreferences
 * file named SavedUserData. Each reader falls back to an empty string when its key is absent.
 * Changes go through the editor returned by edit(), whose field methods return that editor so puts
 * chain.
 */
package com.mibelor.app.datatypes;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class SavedUserData_
		extends SharedPreferencesHelper {
	
	public SavedUserData_(Context context) {
		// Opening a different file name would hide values already saved under SavedUserData.
		super(context.getSharedPreferences("SavedUserData", Context.MODE_PRIVATE));
	}
	
	public SavedUserData_.SavedUserDataEditor_ edit() {
		return new SavedUserData_.SavedUserDataEditor_(getSharedPreferences());
	}
	
	public StringPrefField userName() {
		return stringField("userName", "");
	}
	
	public StringPrefField userId() {
		return stringField("userId", "");
	}
	
	public StringPrefField token() {
		// Key strings here and in the editor must stay identical, or a write would land under a
		// key the reader never reads.
		return stringField("token", "");
	}
	
	public StringPrefField users() {
		return stringField("users", "");
	}
	
	public static final class SavedUserDataEditor_
			extends EditorHelper<SavedUserData_.SavedUserDataEditor_> {
		
		/**
		 * Package-private, so editors come only from edit().
		 */
		SavedUserDataEditor_(SharedPreferences sharedPreferences) {
			super(sharedPreferences);
		}
		
		public StringPrefEditorField<SavedUserData_.SavedUserDataEditor_> userName() {
			return stringField("userName");
		}
		
		public StringPrefEditorField<SavedUserData_.SavedUserDataEditor_> userId() {
			return stringField("userId");
		}
		
		public StringPrefEditorField<SavedUserData_.SavedUserDataEditor_> token() {
			return stringField("token");
		}
		
		public StringPrefEditorField<SavedUserData_.SavedUserDataEditor_> users() {
			return stringField("users");
		}
		
	}
	
}
