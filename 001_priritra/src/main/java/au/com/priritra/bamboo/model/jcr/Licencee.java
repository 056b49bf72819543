/*
 * Represents one licensed device: its identity, client type, owning person id, status, push
 * notification details and locate-my-team settings. getInstance reads the stored properties from a
 * JCR node. copyPropertiesToNode writes them back through NodeUtils.setProperty and skips the date
 * and push fields when they are null, so the stored values survive. Some getters shape data for
 * JSON: the last-connected date becomes formatted text, the device name has replacement characters
 * swapped, and the locate-my-team date is rendered in the logged-in user's calendar.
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
import org.codehaus.jackson.annotate.JsonProperty;
import org.h2.util.StringUtils;

@JsonAutoDetect
public class Licencee extends BaseModel {

    /**
     * Values held in clientType.
     */
    public static final String TYPE_IPHONE_CLIENT = "iphone";
    public static final String TYPE_BLACKBERRY_CLIENT = "blackberry";
    public static final String TYPE_IPAD_CLIENT = "ipad";
    public static final String TYPE_IPOD_TOUCH_CLIENT = "ipodtouch";
    public static final String TYPE_WINDOWS_PHONE = "windowsphone";
    /**
     * Values held in statusCode.
     */
    public static final String CODE_ACTIVE = "active";
    public static final String CODE_INACTIVE = "inactive";
    
    private String personId;
    /**
     * Set only through its setter. Neither getInstance nor copyPropertiesToNode touches it, so it
     * is null after loading from a node unless a caller fills it.
     */
    private Date deviceLastConnected;
    private Date deviceLastAuditSynced;
    private String deviceId;
    private String eulaAccepted;
    private String secureToken;
    private String clientType;
    private String windowsPushUri;
    private String statusCode;
    private Date deviceDataDate;
    private String deviceName;
    private String notificationToken;
    private String notificationPort;
    private String bundleId;
    /**
     * Stored in the node under the property name "bes", not "besId".
     */
    private String besId;
    private Date locateMyTeamEnabledDate;
    /**
     * A primitive, so it reads as false until it is assigned.
     */
    private boolean locateMyTeamEnabled;

    /**
     * Returns null for a null node. The base system properties are copied first, then each stored
     * field; deviceLastConnected is left unset.
     */
    public static Licencee getInstance(Node node) throws RepositoryException {
        Licencee licencee = null;
        
        if (node != null) {
            licencee = new Licencee();
            
            setSystemProperties(node, licencee);
            
            licencee.setDeviceLastAuditSynced(NodeUtils.getDate(node, "deviceLastAuditSynced"));
            licencee.setDeviceId(NodeUtils.getString(node, "deviceId"));
            licencee.setDeviceName(NodeUtils.getString(node, "deviceName"));
            licencee.setEulaAccepted(NodeUtils.getString(node, "eulaAccepted"));
            licencee.setSecureToken(NodeUtils.getString(node, "secureToken"));
            licencee.setClientType(NodeUtils.getString(node, "clientType"));
            licencee.setPersonId(NodeUtils.getString(node, "personId"));
            licencee.setStatusCode(NodeUtils.getString(node, "statusCode"));
            licencee.setDeviceDataDate(NodeUtils.getDate(node, "deviceDataDate"));
            licencee.setNotificationToken(NodeUtils.getString(node, "notificationToken"));
            licencee.setNotificationPort(NodeUtils.getString(node, "notificationPort"));
            licencee.setBundleId(NodeUtils.getString(node, "bundleId"));
            licencee.setBesId(NodeUtils.getString(node, "bes"));
            licencee.setWindowsPushUri(NodeUtils.getString(node, "windowsPushUri"));
            licencee.setLocateMyTeamEnabledDate(NodeUtils.getDate(node, "locateMyTeamEnabledDate"));
            licencee.setLocateMyTeamEnabled(NodeUtils.getBoolean(node, "locateMyTeamEnabled"));
        }
        
        return licencee;
    }
    
    /**
     * The fields from deviceId through locateMyTeamEnabled are always passed to
     * NodeUtils.setProperty, even when null, and the boolean is passed boxed. Because deviceName
     * is read through its getter, a save writes the name with replacement characters already
     * swapped.
     */
    public static void copyPropertiesToNode(Licencee licencee, Node node) throws RepositoryException {
    	
    	NodeUtils.setProperty(node, NodeUtils.getName("deviceId"), licencee.getDeviceId());
        NodeUtils.setProperty(node, NodeUtils.getName("deviceName"), licencee.getDeviceName());
        NodeUtils.setProperty(node, NodeUtils.getName("eulaAccepted"), licencee.getEulaAccepted());
        NodeUtils.setProperty(node, NodeUtils.getName("secureToken"), licencee.getSecureToken());
        NodeUtils.setProperty(node, NodeUtils.getName("clientType"), licencee.getClientType());
        NodeUtils.setProperty(node, NodeUtils.getName("personId"), licencee.getPersonId());
        NodeUtils.setProperty(node, NodeUtils.getName("statusCode"), licencee.getStatusCode());
        NodeUtils.setProperty(node, NodeUtils.getName("bes"), licencee.getBesId());
        // windows phone push uri
        NodeUtils.setProperty(node, NodeUtils.getName("windowsPushUri"), licencee.getWindowsPushUri());
        // lmt
        NodeUtils.setProperty(node, NodeUtils.getName("locateMyTeamEnabled"), Boolean.valueOf(licencee.isLocateMyTeamEnabled()));
                
        // One Calendar is reused for every date field, and it is set from that field's Date just
        // before the field is written.
        Calendar cal = Calendar.getInstance();
        // A null date is skipped, which leaves any stored date in place instead of clearing it.
        if (licencee.getDeviceLastAuditSynced() != null) {
            cal.setTime(licencee.getDeviceLastAuditSynced());
            NodeUtils.setProperty(node, NodeUtils.getName("deviceLastAuditSynced"), cal);
        }

        if (licencee.getDeviceDataDate() != null) {
            cal.setTime(licencee.getDeviceDataDate());
            NodeUtils.setProperty(node, NodeUtils.getName("deviceDataDate"), cal);
        }

        // The push token, the push port and the bundle id are likewise written only when non-null.
        if(licencee.getNotificationToken() != null) {
            NodeUtils.setProperty(node, NodeUtils.getName("notificationToken"), licencee.getNotificationToken());
        }

        if(licencee.getNotificationPort() != null) {
            NodeUtils.setProperty(node, NodeUtils.getName("notificationPort"), licencee.getNotificationPort());
        }

        if(licencee.getBundleId() != null) {
            NodeUtils.setProperty(node, NodeUtils.getName("bundleId"), licencee.getBundleId());
        }
        
        if(licencee.getLocateMyTeamEnabledDate() != null) {
            cal.setTime(licencee.getLocateMyTeamEnabledDate());
            NodeUtils.setProperty(node, NodeUtils.getName("locateMyTeamEnabledDate"), cal);
        }
    }
    
    public void setDeviceLastConnected(Date deviceLastConnected) {
        this.deviceLastConnected = deviceLastConnected;
    }

    public Date getDeviceLastConnected() {
        return deviceLastConnected;
    }

    public void setDeviceLastAuditSynced(Date deviceLastAuditSynced) {
        this.deviceLastAuditSynced = deviceLastAuditSynced;
    }

    public Date getDeviceLastAuditSynced() {
        return deviceLastAuditSynced;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }


    public void setEulaAccepted(String eulaAccepted) {
        this.eulaAccepted = eulaAccepted;
    }

    public String getEulaAccepted() {
        return eulaAccepted;
    }

    public void setSecureToken(String secureToken) {
        this.secureToken = secureToken;
    }

    public String getSecureToken() {
        return secureToken;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientType() {
        return clientType;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getPersonId() {
        return personId;
    }
    
    /**
     * Serialised to JSON as "lastConnected". Returns an empty string when deviceLastConnected is
     * null. Otherwise it returns the date in Constants.DATE_FORMAT in the JVM default time zone. A
     * new SimpleDateFormat is built on each call, so no formatter is shared between calls.
     */
    @JsonProperty("lastConnected")
    public String getLastConnectedFormatted() {
        String result = "";
        if (deviceLastConnected != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT);
            result = simpleDateFormat.format(deviceLastConnected);
        }

        return result;
    }
    
    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }
    
    public String getStatusCode() {
        return statusCode;
    }
    
    public void setDeviceDataDate(Date deviceDataDate) {
        this.deviceDataDate = deviceDataDate;
    }
    
    public Date getDeviceDataDate() {
        return deviceDataDate;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        // Returns the name with each U+FFFD replacement character changed to an apostrophe. The
        // field itself is unchanged; null stays null.
        return deviceName == null ? null : StringUtils.replaceAll(deviceName, "\uFFFD", "'");
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }
    
    public String getNotificationPort() {
        return notificationPort;
    }

    public void setNotificationPort(String notificationPort) {
        this.notificationPort = notificationPort;
    }
    
    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }
    
    public String getBundleId() {
        return bundleId;
    }

	public String getBesId() {
		return besId;
	}

	public void setBesId(String besId) {
		this.besId = besId;
	}

    /**
     * @param locateMyTeamEnabledDate the locateMyTeamEnabledDate to set
     */
    public void setLocateMyTeamEnabledDate(Date locateMyTeamEnabledDate) {
        this.locateMyTeamEnabledDate = locateMyTeamEnabledDate;
    }

    /**
     * @return the locateMyTeamEnabledDate
     */
    public Date getLocateMyTeamEnabledDate() {
        return locateMyTeamEnabledDate;
    }
    
    /**
     * @return the locate my team enabled date in format: milliseconds passed since January 1, 1970 
     * resulting number is followed by ';' and formatted date - formatted with Constants.DATE_FORMAT and shifted to the users timezone.
     */
    public String getLocateMyTeamEnabledDateFormatted () {
        // Stays empty unless the date is set, a user is logged in and locateMyTeamEnabled is true.
        // The result is the epoch milliseconds, then ";", then the formatted date. For an instant
        // of 1000 ms it is "1000;" followed by that instant in Constants.DATE_FORMAT.
        String locateMyTeamEnabledDateStr = "";
        if(locateMyTeamEnabledDate != null && Constants.getLoggedInUser() != null && isLocateMyTeamEnabled()) {
            DateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);
            Calendar calendar = Constants.getLoggedInUser().getUserCalendar();
            // With a user calendar, the text is formatted in that calendar's time zone; without
            // one, it uses the default time zone. The millisecond part is the same instant in both
            // branches.
            if (calendar != null) {
            	// This moves the Calendar object returned by getUserCalendar to this instant.
            	// setCalendar then makes the formatter use that calendar's time zone.
            	calendar.setTimeInMillis(locateMyTeamEnabledDate.getTime());
                df.setCalendar(calendar);
            	locateMyTeamEnabledDateStr = calendar.getTime().getTime() + ";" + df.format(calendar.getTime());
            } else {
                locateMyTeamEnabledDateStr = locateMyTeamEnabledDate.getTime() + ";" + df.format(locateMyTeamEnabledDate);
            }
        }
        return locateMyTeamEnabledDateStr;
    }
    
    
    /**
     * @param locateMyTeamEnabled the locateMyTeamEnabled to set
     */
    public void setLocateMyTeamEnabled(boolean locateMyTeamEnabled) {
        this.locateMyTeamEnabled = locateMyTeamEnabled;
    }

    /**
     * @return the locateMyTeamEnabled
     */
    public boolean isLocateMyTeamEnabled() {
        return locateMyTeamEnabled;
    }
    
    public void setWindowsPushUri( final String windowsPushUri ) {
    	this.windowsPushUri = windowsPushUri;
    }
    public String getWindowsPushUri() {
    	return windowsPushUri;
    }
}
