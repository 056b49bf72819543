/*
 * Maps one reply to a message record between a JCR node and a JSON-detectable model. A reply
 * carries sender details, a display flag, a mobile numbers string, a send date and a status. Reply
 * nodes sit two levels below the message node, and getInstance derives touchBaseId from that
 * grandparent rather than from a stored property, so copyPropertiesToNode never writes it.
 * getActivatedDatetimeFormatted chooses which of the two dates to show for the reply.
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
public class TouchBaseResponseReply extends BaseModel {

    private static final long serialVersionUID = -7338419464956854445L;

    public static final String STATUS_OUT_OF_DATE = "Out of Date";

    private String replyText;
    private String personId;
    private String personName;
    private String personEmail;
    private Date replyDate;

    private boolean displayFlag;
    private String mobileNumbers;
    private Date sentDate;
    private String status;

    private String touchBaseId;

    public static TouchBaseResponseReply getInstance(Node node) throws RepositoryException {
        TouchBaseResponseReply touchBaseResponseReply = null;
        if (node != null) {
            touchBaseResponseReply = new TouchBaseResponseReply();
            setSystemProperties(node, touchBaseResponseReply);
            // If either ancestor is absent, touchBaseId stays null rather than the read failing.
            if (node.getParent() != null && node.getParent().getParent() != null) { // grandparent is the touch base node
                touchBaseResponseReply.setTouchBaseId(node.getParent().getParent().getIdentifier());
            }
            touchBaseResponseReply.setReplyText(NodeUtils.getString(node, "replyText"));
            touchBaseResponseReply.setPersonId(NodeUtils.getString(node, "personId"));
            touchBaseResponseReply.setPersonName(NodeUtils.getString(node, "personName"));
            touchBaseResponseReply.setPersonEmail(NodeUtils.getString(node, "personEmail"));
            touchBaseResponseReply.setReplyDate(NodeUtils.getDate(node, "replyDate"));
            touchBaseResponseReply.setDisplayFlag(NodeUtils.getBoolean(node, "displayFlag"));
            touchBaseResponseReply.setMobileNumbers(NodeUtils.getString(node, "mobileNumbers"));
            touchBaseResponseReply.setSentDate(NodeUtils.getDate(node, "sentDate"));
            touchBaseResponseReply.setStatus(NodeUtils.getString(node, "status"));
        }
        return touchBaseResponseReply;
    }

    /**
     * Strings and the flag are written every time, so under JCR a null string clears its property.
     * The two dates are written only when set, so a null date keeps the node's earlier value.
     */
    public static void copyPropertiesToNode(TouchBaseResponseReply touchBaseResponseReply, Node node) throws RepositoryException {
        node.setProperty(NodeUtils.getName("replyText"), touchBaseResponseReply.getReplyText());
        node.setProperty(NodeUtils.getName("personId"), touchBaseResponseReply.getPersonId());
        node.setProperty(NodeUtils.getName("personName"), touchBaseResponseReply.getPersonName());
        node.setProperty(NodeUtils.getName("personEmail"), touchBaseResponseReply.getPersonEmail());
        node.setProperty(NodeUtils.getName("displayFlag"), touchBaseResponseReply.isDisplayFlag());
        node.setProperty(NodeUtils.getName("mobileNumbers"), touchBaseResponseReply.getMobileNumbers());
        node.setProperty(NodeUtils.getName("status"), touchBaseResponseReply.getStatus());
        if (touchBaseResponseReply.getReplyDate() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(touchBaseResponseReply.getReplyDate());
            node.setProperty(NodeUtils.getName("replyDate"), cal);
        }
        if (touchBaseResponseReply.getSentDate() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(touchBaseResponseReply.getSentDate());
            node.setProperty(NodeUtils.getName("sentDate"), cal);
        }
    }

    public String getReplyText() {
        return replyText;
    }

    public void setReplyText(String replyText) {
        this.replyText = replyText;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonEmail() {
        return personEmail;
    }

    public void setPersonEmail(String personEmail) {
        this.personEmail = personEmail;
    }

    public Date getReplyDate() {
        return replyDate;
    }

    public void setReplyDate(Date replyDate) {
        this.replyDate = replyDate;
    }

    public void setDisplayFlag(boolean displayFlag) {
        this.displayFlag = displayFlag;
    }

    public boolean isDisplayFlag() {
        return displayFlag;
    }

    public String getMobileNumbers() {
        return mobileNumbers;
    }

    public void setMobileNumbers(String mobileNumbers) {
        this.mobileNumbers = mobileNumbers;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Shows sentDate when present and falls back to replyDate. The result is "<epoch
     * millis>;<formatted date>" in Constants.DATE_FORMAT, or "" when there is no date or no
     * logged-in user. Example: with sentDate null and replyDate at 5000 ms, the result is "5000;"
     * followed by that instant formatted in the user's calendar zone, or in the JVM default zone
     * if the user has no calendar.
     */
    public String getActivatedDatetimeFormatted() {
        String smsActivatedDatetimeStr = "";

        Date activatedDate = sentDate == null ? replyDate : sentDate;
        if (activatedDate != null && Constants.getLoggedInUser() != null) {
            DateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);
            Calendar calendar = Constants.getLoggedInUser().getUserCalendar();
            if (calendar != null) {
                calendar.setTimeInMillis(activatedDate.getTime());
                df.setCalendar(calendar);
                smsActivatedDatetimeStr = calendar.getTime().getTime() + ";" + df.format(calendar.getTime());
            } else {
                smsActivatedDatetimeStr = activatedDate.getTime() + ";" + df.format(activatedDate);
            }
        }
        return smsActivatedDatetimeStr;
    }

    public void setTouchBaseId(String touchBaseId) {
        this.touchBaseId = touchBaseId;
    }

    public String getTouchBaseId() {
        return touchBaseId;
    }

}
