/*
 * Maps a notification type code to what the notification plays, shows and opens: the sound
 * resource picked in preferences, the title and body text, and the activity Intent, either bare or
 * wrapped in a PendingIntent, with the extras that activity reads. NotificationsIntentService uses
 * all four to build the system notification. NotificationsAdapter uses only getTitle and getIntent
 * for the in-app list. getIntent and getPendingIntent route the types the same way, so a new type
 * needs a case in both.
 */
package com.mibelor.app.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mibelor.app.App;
import com.mibelor.app.MainActivity;
import com.mibelor.app.R;
import com.mibelor.app.privatemail.PrivateYipisActivity;
import com.mibelor.app.profile.activity.UserProfileActivity;
import com.mibelor.app.superyipis.FreakYipisActivity;
import com.mibelor.app.yipis.YipiDetailsActivity;

public class NotifHelper {
	/**
	 * Reads the "notif_sound" preference, which is stored as a string, and returns a raw resource
	 * id. "0" or any unlisted number keeps the default sound, and "3" returns 0. A non-numeric
	 * string makes parseInt throw NumberFormatException.
	 */
	public static int getSound(Context context){
		int raw = R.raw.yipiyipi ;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context) ;
		
		int sound = Integer.parseInt(prefs.getString("notif_sound", "0")) ;
		switch(sound){
		case 1:
			raw = R.raw.yipi ;
			break ;
		case 2:
			raw = R.raw.pompom ;
			break ;
		case 3:
			// The caller appends this id to an android.resource URI, so this choice produces a URI
			// ending in "/0".
			raw = 0 ;
			break ;
		}
				
		return raw ;
	}
	
	/**
	 * Builds the same Intent as getIntent and wraps it so a notification tap can launch the
	 * activity.
	 */
	public static PendingIntent getPendingIntent(int type, String shortUrl, Context context, String name, String id){
				
		PendingIntent pendingIntent;
		
		Intent intent = null ;
		switch (type) {
		case NotifConstants.SUPER_YIPI:
		case NotifConstants.BROADCAST_YIPI:
		case NotifConstants.FAV_YIPI:
		case NotifConstants.COMMENT_YIPI:
			intent = new Intent(context,
					YipiDetailsActivity.class);
				intent.putExtra("shortUrl", shortUrl);
			break;

		// For placeline types, App.refreshPlaceline() runs while the intent is being built, not
		// when the user opens it.
		case NotifConstants.NORMAL_YIPI:
		case NotifConstants.GLOBAL_YIPI:
			intent = new Intent(context, MainActivity.class);
				App.refreshPlaceline();
				intent.putExtra("Openned", true);
				intent.putExtra("Type", type);
			break;

		case NotifConstants.PRIV_YIPI:
			intent = new Intent(context, PrivateYipisActivity.class);
			break;
			
		case NotifConstants.FREAK_YIPIS:
			intent = new Intent(context, FreakYipisActivity.class);
			intent.putExtra("title", name);
			break;
			
		case NotifConstants.USER_FOLLOW:
			intent = new Intent(context, UserProfileActivity.class);
			intent.putExtra("userId", id);
			break;
			
		case NotifConstants.FRIEND_ADDED:
			intent = new Intent(context, UserProfileActivity.class);
			intent.putExtra("userId", id);
			break;
			
		default:		
			break ;
		}		
		
		// The type is also used as the request code, so each type has one PendingIntent.
		// FLAG_UPDATE_CURRENT then replaces the extras of an earlier one of the same type. For
		// example, a second COMMENT_YIPI swaps in the newer shortUrl.
		pendingIntent = PendingIntent.getActivity(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT) ;

			return pendingIntent ;
	}
	
	/**
	 * Returns the Intent unwrapped, or null for a type without a case. NotificationsAdapter checks
	 * for null before starting it.
	 */
	public static Intent getIntent(int type, String shortUrl, Context context,String name, String id){
				
		
		Intent intent = null ;
		switch (type) {
		case NotifConstants.SUPER_YIPI:
		case NotifConstants.BROADCAST_YIPI:
		case NotifConstants.FAV_YIPI:
		case NotifConstants.COMMENT_YIPI:
			intent = new Intent(context,
					YipiDetailsActivity.class);
				intent.putExtra("shortUrl", shortUrl);
			break;

		case NotifConstants.NORMAL_YIPI:
		case NotifConstants.GLOBAL_YIPI:
			intent = new Intent(context, MainActivity.class);
				App.refreshPlaceline();
				intent.putExtra("Openned", true);
				intent.putExtra("Type", type);
			break;

		case NotifConstants.PRIV_YIPI:
			intent = new Intent(context, PrivateYipisActivity.class);
			break;
			
		case NotifConstants.FREAK_YIPIS:
			intent = new Intent(context, FreakYipisActivity.class);
			intent.putExtra("title", name);
			break;
			
		case NotifConstants.USER_FOLLOW:
			intent = new Intent(context, UserProfileActivity.class);
			intent.putExtra("userId", id);
			break;

		case NotifConstants.FRIEND_ADDED:
			intent = new Intent(context, UserProfileActivity.class);
			intent.putExtra("userId", id);
			break;
	
		default:		
			break ;
		}		
		
			return intent ;
	}
	
	//Returns a different title according to the notification type
		public static String getTitle(int type, Context context, String name){
			// Builds the title by joining the user name with localized strings. For example,
			// FAV_YIPI with name N gives N, a space, and then the marked_favorite text. A null
			// name is concatenated as the text "null".
			String title ;
			switch(type) {
				case NotifConstants.NORMAL_YIPI:
					title = context.getString(R.string.are_new_yipis);
					break;
					
				case NotifConstants.GLOBAL_YIPI:
					title = context.getString(R.string.are_new_yipis_global) ;
					break ;
					
				case NotifConstants.BROADCAST_YIPI:
					title = context.getString(R.string.new_yipi_plus)+" "+name+": ";
					break ;
					
					//Super Yipi Notifications
				case NotifConstants.SUPER_YIPI:
					title = context.getString(R.string.marked_super_yipi) ;
					break ;
					
				case NotifConstants.FAV_YIPI:
					title = name+" "+context.getString(R.string.marked_favorite) ;
					break ;
					
				case NotifConstants.COMMENT_YIPI:
					title = name+" "+context.getString(R.string.yipi_commented) ;
					break;
				case NotifConstants.PRIV_YIPI:
					title = name+" "+context.getString(R.string.has_sent_private);
					break;
				case NotifConstants.FREAK_YIPIS:
					title = name;
					break;
				case NotifConstants.USER_FOLLOW:
					title =  name+" "+context.getString(R.string.is_following_you);
					break;
				case NotifConstants.FRIEND_ADDED:
					// FRIEND_ADDED is the only type that puts the name between two strings.
					title =  context.getString(R.string.your_friend)+" "+name+" "+context.getString(R.string.has_joined_mibelor);
					break;
				default:
					title = context.getString(R.string.app_name_capital);
					break ;
			}
									
			return title ;
		}
		
		//Returns the notification's text according to the notification type
		public static String getText(int type, Context context, String data){
			// Starts empty, so an unlisted type or an empty case (FAV_YIPI, USER_FOLLOW,
			// FRIEND_ADDED) returns "". In that case the notification body becomes the title
			// followed by a trailing space.
			String text = "" ;
			switch(type){
			case NotifConstants.NORMAL_YIPI:
				text = context.getString(R.string.are_new_yipis_desc);
				break;
				
			case NotifConstants.GLOBAL_YIPI:
			case NotifConstants.BROADCAST_YIPI:
			case NotifConstants.PRIV_YIPI:
			case NotifConstants.COMMENT_YIPI:
				// These types show the push payload exactly as received.
				text=data;
				break ;
				
				//Super Yipi Notifications
			case NotifConstants.FAV_YIPI:
				break ;
				
			case NotifConstants.SUPER_YIPI:
				text = context.getString(R.string.superyipi_marked_desc) ;
				break ;
			case NotifConstants.FREAK_YIPIS:
				text=data;
				break;
				
			case NotifConstants.USER_FOLLOW:
				break;
			case NotifConstants.FRIEND_ADDED:
				break;
			}
			
			return text ;
		}
}
