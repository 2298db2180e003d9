/*
 * AndroidAnnotations generates a shared-preferences wrapper from this interface, with one string
 * entry per method in a single app-wide file (UNIQUE scope); only users declares a default.
 */
package com.mibelor.app.datatypes;

import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface AnonymousData {

    String userName();

    String userId();

    String token();

    @DefaultString(value = "")
    String users();
}
