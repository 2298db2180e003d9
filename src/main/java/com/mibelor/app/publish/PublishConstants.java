/*
 * Holds the broadcast action and the intent extra keys that PublishController uses to pack a
 * publish request, which PublishReceiver passes on to PublishService.
 */
package com.mibelor.app.publish;

public class PublishConstants {

    public final static String ACTION_PUBLISH_YIPI = "com.mibelor.app.publish.PublishConstants.ACTION_PUBLISH_YIPI";
    public final static String Y_LOCATION = "location";
    public final static String FACEBOOK_FLAG = "facebook_flag";
    public final static String TWITTER_FLAG = "twitter_flag";
    public final static String PHOTO = "photo";
    public final static String MESSAGE = "message";
    public final static String ROTATION = "rotation";

}
