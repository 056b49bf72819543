package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * @description Bamboo DO which represents AUDIT_TRAIL node in Bamboo tree
 * 
 */
@JsonAutoDetect
public class AuditTrail extends BaseModel {

    public static String DELETED_USER_NAME = "Deleted User";
    private String personId;
    private String longitude;
    private String latitude;
    private String actionTypeCode;
    private String action;
    /**
     * Epoch milliseconds, since getTimestampFormatted passes it to setTimeInMillis.
     */
    private long timestamp;
    private long timestampOffsetInSec;
    private long timeZoneOffsetInMilliSec;
    private String personName;
    private String dataGroupIds;

    /**
     * To create AuditTrail objects using node
     * 
     * @param node
     * @return AuditTrail
     * @throws RepositoryException
     */
    public static AuditTrail getInstance(Node node) throws RepositoryException {
        AuditTrail auditTrail = null;
        // A null node yields null.
        if (node != null) {
            auditTrail = new AuditTrail();
            BaseModel.setSystemProperties(node, auditTrail);
            auditTrail.setPersonId(NodeUtils.getString(node, "personId"));
            auditTrail.setLongitude(NodeUtils.getString(node, "longitude"));
            auditTrail.setLatitude(NodeUtils.getString(node, "latitude"));
            auditTrail.setActionTypeCode(NodeUtils.getString(node, "actionTypeCode"));
            auditTrail.setAction(NodeUtils.getString(node, "action"));
            auditTrail.setTimestamp(NodeUtils.getLong(node, "timestamp"));
            auditTrail.setTimestampOffsetInSec(NodeUtils.getLong(node, "timestampOffsetInSec"));
            // personName is not read from the node and stays null here.
            auditTrail.setTimeZoneOffsetInMilliSec(NodeUtils.getLong(node, "timeZoneOffsetInMilliSec"));
            auditTrail.setDataGroupIds(NodeUtils.getString(node, "dataGroupIds"));
        }
        return auditTrail;
    }

    /**
     * to copy all properties from auditTrail to node
     * 
     * @param auditTrail
     * @param node
     * @throws RepositoryException
     */
    public static void copyPropertiesToNode(AuditTrail auditTrail, Node node) throws RepositoryException {
        // This also writes dataGroupIds, which getInstance reads back. personName is never
        // stored. Under JCR rules a null string removes its property.
        node.setProperty(NodeUtils.getName("personId"), auditTrail.getPersonId());
        node.setProperty(NodeUtils.getName("longitude"), auditTrail.getLongitude());
        node.setProperty(NodeUtils.getName("latitude"), auditTrail.getLatitude());
        node.setProperty(NodeUtils.getName("actionTypeCode"), auditTrail.getActionTypeCode());
        node.setProperty(NodeUtils.getName("action"), auditTrail.getAction());
        node.setProperty(NodeUtils.getName("timestamp"), auditTrail.getTimestamp());
        node.setProperty(NodeUtils.getName("timestampOffsetInSec"), auditTrail.getTimestampOffsetInSec());
        node.setProperty(NodeUtils.getName("timeZoneOffsetInMilliSec"),
                auditTrail.getTimeZoneOffsetInMilliSec());
        node.setProperty(NodeUtils.getName("dataGroupIds"), auditTrail.getDataGroupIds());
    }

    /**
     * @param longitude the longitude to set
     */
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the longitude
     */
    public String getLongitude() {
        return this.longitude;
    }

    /**
     * @param latitude the latitude to set
     */
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * @return the latitude
     */
    public String getLatitude() {
        return this.latitude;
    }

    /**
     * @param actionTypeCode the actionTypeCode to set
     */
    public void setActionTypeCode(String actionTypeCode) {
        this.actionTypeCode = actionTypeCode;
    }

    /**
     * @return the actionTypeCode
     */
    public String getActionTypeCode() {
        return this.actionTypeCode;
    }

    /**
     * @param action the action to set
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * @return the action
     */
    public String getAction() {
        return this.action;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * @param timestampOffsetInSec the timestampOffsetInSec to set
     */
    public void setTimestampOffsetInSec(long timestampOffsetInSec) {
        this.timestampOffsetInSec = timestampOffsetInSec;
    }

    /**
     * @return the timestampOffsetInSec
     */
    public long getTimestampOffsetInSec() {
        return this.timestampOffsetInSec;
    }

    /**
     * @param personId the personId to set
     */
    public void setPersonId(String personId) {
        this.personId = personId;
    }

    /**
     * @return the personId
     */
    public String getPersonId() {
        return this.personId;
    }

    /**
     * @param timeZoneOffsetInMilliSec the timeZoneOffsetInMilliSec to set
     */
    public void setTimeZoneOffsetInMilliSec(long timeZoneOffsetInMilliSec) {
        this.timeZoneOffsetInMilliSec = timeZoneOffsetInMilliSec;
    }

    /**
     * @return the timeZoneOffsetInMilliSec
     */
    public long getTimeZoneOffsetInMilliSec() {
        return this.timeZoneOffsetInMilliSec;
    }

    /**
     * @param personName the personName to set
     */
    public void setPersonName(String personName) {
        this.personName = personName;
    }

    /**
     * @return the personName
     */
    public String getPersonName() {
        return this.personName;
    }

    /**
     * @return the timestampFormatted
     */
    @JsonProperty("timestampFormatted")
    public String getTimestampFormatted() {
        String timestampFormatted = "";
        // A zero or negative timestamp gives an empty string, so unset entries render blank.
        if (timestamp > 0) {
            // SimpleDateFormat is not thread-safe, so a new one is made on each call.
            DateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);
            // The logged-in user's calendar sets the time zone used for formatting.
            // setTimeInMillis changes that calendar object itself.
            Calendar calendar = Constants.getLoggedInUser().getUserCalendar();
            if (calendar != null) {
                calendar.setTimeInMillis(timestamp);
                df.setCalendar(calendar);
                timestampFormatted = df.format(calendar.getTime());
            } else {
                // Without a user calendar, the JVM default time zone and locale apply.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(timestamp);
                timestampFormatted = df.format(cal.getTime());
            }
        }
        return timestampFormatted;
    }

    /**
     * @param dataGroupIds the dataGroupIds to set
     */
    public void setDataGroupIds(String dataGroupIds) {
        this.dataGroupIds = dataGroupIds;
    }

    /**
     * @return the dataGroupIds
     */
    public String getDataGroupIds() {
        return dataGroupIds;
    }
}
