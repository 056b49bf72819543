package au.com.priritra.bamboo.ui.controller.admin.myalertbutton;

/**
 * Message sent to the person who raised a my alert button. Only the message is validated.
 */
public class MyAlertButtonMessageForm {

    private String personId;

    private String message;

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
