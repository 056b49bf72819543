/*
 * Declares Windows push operations: a broadcast to all, a send to one person with an action, a
 * team send, and a notification broadcast.
 */
package au.com.priritra.bamboo.business.service.logic;

/**
 * Interface that defines the sending of push notifications.
 *
 */
public interface PushWindowsLogic {

	public void broadcastMessage(String message);

	public void broadcastMessageToPerson(String personId, String message, String action);
	
	public void broadcastMessageToTeam(String teamId, String message);

	public void broadcastNotification(String message, String contentUpdate);

}
