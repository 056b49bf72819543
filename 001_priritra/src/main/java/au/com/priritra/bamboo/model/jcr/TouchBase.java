/*
 * Maps a message record with SMS send fields, template settings and three timestamps between a JCR
 * node and a JSON-detectable model. getInstance reads every field from the node, and
 * copyPropertiesToNode writes them back under the same property names, so a field added to one
 * method must be added to the other. sortByName orders lists by name. getSmsSentDatetimeFormatted
 * renders the send time in the logged-in user's calendar when one is available.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class TouchBase extends BaseModel {

    private static final long serialVersionUID = -4301034924328595694L;

    public static final String STATUS_CODE_SMS_SEND_IN_PROGRESS = "SMS_SEND_IN_PROGRESS";
    public static final String STATUS_CODE_SMS_SEND_COMPLETED = "SMS_SEND_COMPLETED";
    public static final String SORT_BY_FIELD_SMS_SENT_DATETIME = "SMS_SENT_DATETIME";

    private String name;
    private String message;
    private String templateResponses;
    /**
     * Persisted under the property name "templateFlag", not "template", in both directions.
     */
    private boolean template;

    private String smsId;
    private String statusCode;
    private Date smsSentDatetime;
    private Date responseLastUpdated;
    private Date lastChecked;

    /**
     * Returns null for a null node; otherwise each field is filled from the node property of the
     * same name, except template, which is read from templateFlag.
     */
    public static TouchBase getInstance(Node node) throws RepositoryException {
        TouchBase touchBase = null;
        if (node != null) {
            touchBase = new TouchBase();
            setSystemProperties(node, touchBase);
            touchBase.setName(NodeUtils.getString(node, "name"));
            touchBase.setMessage(NodeUtils.getString(node, "message"));
            touchBase.setTemplateResponses(NodeUtils.getString(node, "templateResponses"));
            touchBase.setTemplate(NodeUtils.getBoolean(node, "templateFlag"));
            touchBase.setSmsId(NodeUtils.getString(node, "smsId"));
            touchBase.setStatusCode(NodeUtils.getString(node, "statusCode"));
            touchBase.setSmsSentDatetime(NodeUtils.getDate(node, "smsSentDatetime"));
            touchBase.setResponseLastUpdated(NodeUtils.getDate(node, "responseLastUpdated"));
            touchBase.setLastChecked(NodeUtils.getDate(node, "lastChecked"));
        }
        return touchBase;
    }

    /**
     * String fields are written every time, and under JCR a null string value removes the
     * property. Dates are written only when set, converted to Calendar for setProperty, so a date
     * cleared on the model leaves the node's previous value in place.
     */
    public static void copyPropertiesToNode(TouchBase touchBase, Node node) throws RepositoryException {
        node.setProperty(NodeUtils.getName("name"), touchBase.getName());
        node.setProperty(NodeUtils.getName("message"), touchBase.getMessage());
        node.setProperty(NodeUtils.getName("templateResponses"), touchBase.getTemplateResponses());
        node.setProperty(NodeUtils.getName("templateFlag"), touchBase.isTemplate());
        node.setProperty(NodeUtils.getName("smsId"), touchBase.getSmsId());
        node.setProperty(NodeUtils.getName("statusCode"), touchBase.getStatusCode());
        if (touchBase.getSmsSentDatetime() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(touchBase.getSmsSentDatetime());
            node.setProperty(NodeUtils.getName("smsSentDatetime"), cal);
        }
        if (touchBase.getResponseLastUpdated() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(touchBase.getResponseLastUpdated());
            node.setProperty(NodeUtils.getName("responseLastUpdated"), cal);
        }
        if (touchBase.getLastChecked() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(touchBase.getLastChecked());
            node.setProperty(NodeUtils.getName("lastChecked"), cal);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplateResponses(String templateResponses) {
        this.templateResponses = templateResponses;
    }

    public String getTemplateResponses() {
        return templateResponses;
    }

    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    public String getSmsId() {
        return smsId;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public Date getSmsSentDatetime() {
        return smsSentDatetime;
    }

    public void setSmsSentDatetime(Date smsSentDatetime) {
        this.smsSentDatetime = smsSentDatetime;
    }

    /**
     * Builds "<epoch millis>;<formatted date>" using Constants.DATE_FORMAT, or returns "" when
     * there is no send time or no logged-in user. With a user calendar, the formatter takes that
     * calendar, so the text follows the user's zone; otherwise the JVM default zone applies. The
     * millis part is the same either way: a send time of 1000 ms gives "1000;" followed by the
     * formatted text.
     */
    public String getSmsSentDatetimeFormatted() {
        String smsSentDatetimeStr = "";
        if (smsSentDatetime != null && Constants.getLoggedInUser() != null) {
            DateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);
            Calendar calendar = Constants.getLoggedInUser().getUserCalendar();
            if (calendar != null) {
                calendar.setTimeInMillis(smsSentDatetime.getTime());
                df.setCalendar(calendar);
                smsSentDatetimeStr = calendar.getTime().getTime() + ";" + df.format(calendar.getTime());
            } else {
                smsSentDatetimeStr = smsSentDatetime.getTime() + ";" + df.format(smsSentDatetime);
            }
        }
        return smsSentDatetimeStr;
    }

    /**
     * Uses the same in-place, null-tolerant, case-sensitive ordering as Title; a name stored as "
     * b" sorts as "b".
     */
    public static List<TouchBase> sortByName(List<TouchBase> touchBases) {
        if (touchBases != null) {
            Collections.sort(touchBases, new Comparator<TouchBase>() {
                @Override
                public int compare(TouchBase o1, TouchBase o2) {
                    String sortOrder1 = StringUtils.trimToEmpty(o1.getName());
                    String sortOrder2 = StringUtils.trimToEmpty(o2.getName());
                    return sortOrder1.compareTo(sortOrder2);
                }
            });
        }
        return touchBases;
    }

    public void setResponseLastUpdated(Date responseLastUpdated) {
        this.responseLastUpdated = responseLastUpdated;
    }

    public Date getResponseLastUpdated() {
        return responseLastUpdated;
    }

    public void setLastChecked(Date lastChecked) {
        this.lastChecked = lastChecked;
    }

    public Date getLastChecked() {
        return lastChecked;
    }

}
