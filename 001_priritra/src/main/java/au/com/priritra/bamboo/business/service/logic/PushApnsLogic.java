/*
 * Declares push broadcasts to every recipient, one person with an action, or a team, plus
 * notifications with an action and a feedback-service call.
 */
package au.com.priritra.bamboo.business.service.logic;

public interface PushApnsLogic {

  void broadcastMessage(String message);
  void broadcastMessageToPerson(String personId, String message, String action);
  void broadcastMessageToTeam(String teamId, String message);
  void apnsFeedbackService();
  void broadcastNotification(String message, String action);
}
