/*
 * Declares device registration for push and the action strings sent with notifications: content
 * update, app update, remote data wipe and app offline.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.pub.NotificationRegister;

/**
 * Interface that defines the sending of push notifications.
 *
 */
public interface PushGeneralLogic {
    
    public static final String CONTENT_UPDATE_NOTIFICATION = "CONTENT_UPDATE";
    public static final String APP_UPDATE_NOTIFICATION = "APP_UPDATE";
    
    public static final String REMOTE_WIPE_DATA = "WIPE_DATA";
    public static final String APP_OFFLINE = "APP_OFFLINE";

	public boolean registerDevice(NotificationRegister notificationRegister);

}
