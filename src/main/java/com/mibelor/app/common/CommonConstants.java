/*
 * Builds a user-photo URL pattern from a storage host plus a path taking a string id and an
 * integer size.
 */
package com.mibelor.app.common;

public class CommonConstants {
	private static final String IMG_URL_GEN = "http://blob-storage.example";

	private static final String userPhotoString = "/users-photos/%s.%d.jpg";
	public final static String IMG_URL = IMG_URL_GEN + userPhotoString;

}
