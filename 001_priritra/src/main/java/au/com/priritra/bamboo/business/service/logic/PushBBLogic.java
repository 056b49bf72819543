/*
 * Declares BlackBerry push operations: a broadcast to all devices, a send to one person or to a
 * team's assigned people, and a notification to one device, optionally tagged with an action
 * string.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Licencee;

/**
 * Interface that defines the sending of push notifications.
 *
 */
public interface PushBBLogic {

	public void broadcastMessage(String message);

	public void broadcastMessageToPerson(String personId, String message, String action);
	
	public void broadcastMessageToTeam(String teamId, String message);

	public void broadcastNotification(String message, String contentUpdate);

	public void broadcastNotificationToDevice(Licencee device, String message, String contentUpdate);

}
