/*
 * Declares messaging operations: broadcasting text to all, to a person or to a team by full data
 * group name, notification registration, content-change and app-update notices, and remote data
 * wipes for a licencee.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.pub.NotificationRegister;
import au.com.priritra.bamboo.model.jcr.Licencee;

import java.util.Date;

public interface NotificationService {
	void broadcastMessage(String message);
	void broadcastMessageToPerson(String fullDataGroupName, String message);
	void broadcastMessageToTeam(String fullDataGroupName, String message);
	boolean notificationRegister(NotificationRegister notificationRegistration);
	void notifyContentChange(Date startDate, Date endDate);
	void notifyAppUpdate(String location);
	void remoteWipeData(Licencee licencee);
}
