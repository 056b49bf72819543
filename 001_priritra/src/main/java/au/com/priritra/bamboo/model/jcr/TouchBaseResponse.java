/*
 * Maps one response text and its count for a message record between a JCR node and a
 * JSON-detectable model. Each response node sits directly under its message node. getInstance
 * takes touchBaseId from the parent's identifier, so copyPropertiesToNode never writes that id;
 * the node's position carries it.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class TouchBaseResponse extends BaseModel {

    private static final long serialVersionUID = -9170534423337164860L;

    public static final String RESPONSE_OTHER = "Other";
    public static final String RESPONSE_NOT_RESPONDED = "Not Responded";

    private String responseText;
    private Date responseLastUpdated;
    private long responseCount;
    private String touchBaseId;

    public static TouchBaseResponse getInstance(Node node) throws RepositoryException {
        TouchBaseResponse touchBaseResponse = null;
        if (node != null) {
            touchBaseResponse = new TouchBaseResponse();
            setSystemProperties(node, touchBaseResponse);
            // The node needs a parent; under JCR, getParent on the root node throws
            // ItemNotFoundException.
            touchBaseResponse.setTouchBaseId(node.getParent().getIdentifier());
            touchBaseResponse.setResponseText(NodeUtils.getString(node, "responseText"));
            touchBaseResponse.setResponseLastUpdated(NodeUtils.getDate(node, "responseLastUpdated"));
            touchBaseResponse.setResponseCount(NodeUtils.getLong(node, "responseCount"));
        }
        return touchBaseResponse;
    }

    /**
     * Text and count are written every time. The last-updated date is written only when set, so a
     * null date on the model keeps the node's previous value.
     */
    public static void copyPropertiesToNode(TouchBaseResponse touchBaseResponse, Node node) throws RepositoryException {
        node.setProperty(NodeUtils.getName("responseText"), touchBaseResponse.getResponseText());
        node.setProperty(NodeUtils.getName("responseCount"), touchBaseResponse.getResponseCount());
        if (touchBaseResponse.getResponseLastUpdated() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(touchBaseResponse.getResponseLastUpdated());
            node.setProperty(NodeUtils.getName("responseLastUpdated"), cal);
        }
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseLastUpdated(Date responseLastUpdated) {
        this.responseLastUpdated = responseLastUpdated;
    }

    public Date getResponseLastUpdated() {
        return responseLastUpdated;
    }

    /**
     * Unlike the send-time formatters in TouchBase and TouchBaseResponseReply, this returns only
     * the formatted text, with no millis prefix. It returns "" without a date or a logged-in user.
     * It formats in the user's calendar zone when one exists, else in the JVM default zone.
     */
    public String getResponseLastUpdatedFormatted() {
        String responseLastUpdatedStr = "";
        if (responseLastUpdated != null && Constants.getLoggedInUser() != null) {
            DateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);
            Calendar calendar = Constants.getLoggedInUser().getUserCalendar();
            if (calendar != null) {
                calendar.setTimeInMillis(responseLastUpdated.getTime());
                df.setCalendar(calendar);
                responseLastUpdatedStr = df.format(calendar.getTime());
            } else {
                responseLastUpdatedStr = df.format(responseLastUpdated);
            }
        }
        return responseLastUpdatedStr;
    }

    public long getResponseCount() {
        return responseCount;
    }

    public void setResponseCount(long responseCount) {
        this.responseCount = responseCount;
    }

    public void setTouchBaseId(String touchBaseId) {
        this.touchBaseId = touchBaseId;
    }

    public String getTouchBaseId() {
        return touchBaseId;
    }

}
