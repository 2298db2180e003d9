/*
 * Reads and writes the five SavedData keys in the private SharedPreferences file named SavedData.
 * Each reader returns a StringPrefField that falls back to an empty string when the key is absent.
 * Writes go through the editor from edit(), whose field methods return that editor so several puts
 * can be chained.
 */
package com.mibelor.app.datatypes;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class SavedData_
		extends SharedPreferencesHelper {
	
	public SavedData_(Context context) {
		// The file name must stay SavedData, or values saved earlier are no longer found.
		super(context.getSharedPreferences("SavedData", Context.MODE_PRIVATE));
	}
	
	public SavedData_.SavedDataEditor_ edit() {
		return new SavedData_.SavedDataEditor_(getSharedPreferences());
	}
	
	public StringPrefField userName() {
		// Each key string here must match the editor's key for the same field, or writes land
		// where reads never look.
		return stringField("userName", "");
	}
	
	public StringPrefField password() {
		return stringField("password", "");
	}
	
	public StringPrefField userId() {
		return stringField("userId", "");
	}
	
	public StringPrefField url() {
		return stringField("url", "");
	}
	
	public StringPrefField users() {
		return stringField("users", "");
	}
	
	public static final class SavedDataEditor_
			extends EditorHelper<SavedData_.SavedDataEditor_> {
		
		/**
		 * Package-private, so editors are obtained only through edit().
		 */
		SavedDataEditor_(SharedPreferences sharedPreferences) {
			super(sharedPreferences);
		}
		
		public StringPrefEditorField<SavedData_.SavedDataEditor_> userName() {
			return stringField("userName");
		}
		
		public StringPrefEditorField<SavedData_.SavedDataEditor_> password() {
			return stringField("password");
		}
		
		public StringPrefEditorField<SavedData_.SavedDataEditor_> userId() {
			return stringField("userId");
		}
		
		public StringPrefEditorField<SavedData_.SavedDataEditor_> url() {
			return stringField("url");
		}
		
		public StringPrefEditorField<SavedData_.SavedDataEditor_> users() {
			return stringField("users");
		}
		
	}
	
}
