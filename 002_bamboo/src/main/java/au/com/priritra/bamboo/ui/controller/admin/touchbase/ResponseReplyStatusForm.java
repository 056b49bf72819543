/*
 * Plain mutable form object holding a status and a response reply id as strings, each set and read
 * through its own accessor pair.
 */
package au.com.priritra.bamboo.ui.controller.admin.touchbase;

/**
 * Response Reply Status form object.
 *
 */
public class ResponseReplyStatusForm {

    /**
     * Stored as given; setters accept null or empty values unchecked.
     */
    private String status;

    private String responseReplyId;

    public String getResponseReplyId() {
        return responseReplyId;
    }

    public void setResponseReplyId(final String responseReplyId) {
        this.responseReplyId = responseReplyId;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

}
