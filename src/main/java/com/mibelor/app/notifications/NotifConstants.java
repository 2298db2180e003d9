/*
 * Shared constants for the notification code: the broadcast actions, the extra and preference
 * keys, and the type codes that NotifHelper, NotificationsController and
 * NotificationsIntentService switch on.
 */
package com.mibelor.app.notifications;

public class NotifConstants {
	public static final String ACTION_CANCEL_NOTIFICATIONS = "com.mibelor.app.action.cancel_notifs";
	public static final String ACTION_NOTIFY_CHECK = "com.mibelor.app.action.notify_check";
	
	public static final String NOTIF_ID="notifId";
	public static final String NOTIF_NUMBER="notifNumber";
	
	/**
	 * The two negative types are placeline alerts. NotificationsIntentService also posts each
	 * notification with its type code as the system notification id, so every type must keep a
	 * distinct value.
	 */
	public static final int NORMAL_YIPI = -1 ;
	public static final int BROADCAST_YIPI = -2 ;
	
	//Super Notification
	public static final int SUPER_YIPI = 0 ;
	/**
	 * Types 0 to 7 must stay one contiguous range. unNotify's cancel loop walks SUPER_YIPI through
	 * FRIEND_ADDED, and onHandleIntent drops any push whose type is 8 or more.
	 */
	public static final int FAV_YIPI = 1 ;
	public static final int GLOBAL_YIPI = 2 ;
	public static final int COMMENT_YIPI = 3 ;
	public static final int PRIV_YIPI = 4 ;
	public static final int FREAK_YIPIS = 5;
	public static final int USER_FOLLOW = 6;
	public static final int FRIEND_ADDED = 7;
	
	public static final int PUBLISH_NOTIF_ID= 25623 ;
	public static final int EDIT_ID = 3345 ;
}
