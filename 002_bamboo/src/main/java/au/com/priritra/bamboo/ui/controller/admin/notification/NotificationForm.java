/*
 * Holds the message text and the target person or team id bound from a notification POST; the
 * controller reads message with personId for person sends and with teamId for team sends.
 */
package au.com.priritra.bamboo.ui.controller.admin.notification;

public class NotificationForm {

    private String message;

    private String personId;

    private String teamId;

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getPersonId() {
        return this.personId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getTeamId() {
        return this.teamId;
    }

}
