package au.com.priritra.bamboo.ui.controller.admin.touchbase;

/**
 * SMS reply to the person behind a touch base response. Only the message is validated.
 */
public class SendResponseReplySMSForm {

    /**
     * Id of the person the SMS is sent to; an unknown id sends nothing.
     */
    private String personId;

    private String message;

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(final String personId) {
        this.personId = personId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
}
