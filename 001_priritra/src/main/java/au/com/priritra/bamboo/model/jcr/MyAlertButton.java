package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Model for an alert button stored as a JCR node. getInstance and copyPropertiesToNode use the
 * same seven property names, so a new field has to be added to both.
 */
@JsonAutoDetect
public class MyAlertButton extends BaseModel {

	private static final long serialVersionUID = 5083723638386589346L;
	
	/**
	 * The code and display constants hold identical strings, so comparing status or statusCode
	 * against either pair gives the same result.
	 */
	public static final String STATUS_CODE_ACTIVATED = "Activated";
	public static final String STATUS_CODE_DEACTIVATED = "De-activated";
	public static final String STATUS_ACTIVATED = "Activated";
	public static final String STATUS_DEACTIVATED = "De-activated";
	
	private String personId;
	private String personName;
	private String email;
	private long timestamp;
	private String status;
	private String statusCode;
	private String dataGroupIds;
	
	/**
	 * Convert a Node to MyAlertButton
	 * @param node
	 * @param dataGroups
	 * @return
	 * @throws RepositoryException
	 */
	public static MyAlertButton getInstance(Node node, List<DataGroup> dataGroups) throws RepositoryException {
		// A null node yields null rather than an empty object. The dataGroups argument is not read
		// here.
		MyAlertButton myAlert = null;
		if (node != null) {
			myAlert = new MyAlertButton();
			// BaseModel system properties are filled first, then the node's own properties by
			// name.
			setSystemProperties(node, myAlert);
			myAlert.setPersonId(NodeUtils.getString(node, "personId"));
			myAlert.setPersonName(NodeUtils.getString(node, "personName"));
			myAlert.setEmail(NodeUtils.getString(node, "email"));
			myAlert.setTimestamp(NodeUtils.getLong(node, "timestamp"));
			myAlert.setStatus(NodeUtils.getString(node, "status"));
			myAlert.setStatusCode(NodeUtils.getString(node, "statusCode"));
			myAlert.setDataGroupIds(NodeUtils.getString(node, "dataGroupIds"));
		}
		return myAlert;
	}
	
	/**
	 * Copy the properties to a Node
	 * @param myAlert
	 * @param node
	 * @throws RepositoryException
	 */
	public static void copyPropertiesToNode(MyAlertButton myAlert,Node node) throws RepositoryException {			
		
		// Writes back under the same names that getInstance reads.
		node.setProperty(NodeUtils.getName("personId"), myAlert.getPersonId());
		node.setProperty(NodeUtils.getName("personName"), myAlert.getPersonName());
		node.setProperty(NodeUtils.getName("email"), myAlert.getEmail());
		node.setProperty(NodeUtils.getName("timestamp"), myAlert.getTimestamp());
		node.setProperty(NodeUtils.getName("status"), myAlert.getStatus());
		node.setProperty(NodeUtils.getName("statusCode"), myAlert.getStatusCode());
		node.setProperty(NodeUtils.getName("dataGroupIds"), myAlert.getDataGroupIds());
	}
	
	/**
	 * Returns the action button style for the logged in user
	 * @return
	 */
	public String getAction() {
		// View-only is the default, and it is also what callers get when no user is logged in.
		String action = "actionButtonViewOnly";
			
		if (Constants.getLoggedInUser() != null ) {
			// System admins get the editable style whatever the button's data groups are.
			if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
				action = "actionButtonMyAlertButton";
			} else if (!StringUtils.isEmpty(dataGroupIds)) {
				//my Alert button assigned to data group
				//check logged in person data groups
				String[] buttonDataGroupIdsList = StringUtils.split(dataGroupIds, " ,");
				for (String dataGroupId : Constants.getLoggedInUser().getDataGroupIds()) {
					// One match is enough. If none match, the button stays view-only even for
					// write-role users, because the role branch below runs only when dataGroupIds
					// is empty.
					if (ArrayUtils.contains(buttonDataGroupIdsList, dataGroupId)) {
						action = "actionButtonMyAlertButton";
						break;
					}
				}
			} else if (Constants.getLoggedInUser().isUserInRole("ROLE_DATA_GROUP_WRITE")
					|| Constants.getLoggedInUser().isUserInRole("ROLE_WRITE")) {
				// Reached only for buttons without data groups. Here either write role grants
				// edit.
				action = "actionButtonMyAlertButton";
			} 
		}
		
		return action;
	}

	/**
	 * Follows getAction, so the same role and group rules apply. It is left out of the JSON.
	 */
	public @JsonIgnore Boolean getIsActionViewOnly() {
		return "actionButtonViewOnly".equals(getAction());
	}

	/**
	 * @return the personId
	 */
	public String getPersonId() {
		return personId;
	}

	/**
	 * @param personId the personId to set
	 */
	public void setPersonId(String personId) {
		this.personId = personId;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param statusCode the statusCode to set
	 */
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the statusCode
	 */
	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * @return the personName
	 */
	public String getPersonName() {
		return personName;
	}

	/**
	 * @param personName the personName to set
	 */
	public void setPersonName(String personName) {
		this.personName = personName;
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
	
	/**
	 * Format the timestamp in the logged in user's calendar
	 * @return
	 */
	public @JsonProperty("timestampFormatted") String getTimestampFormatted() {
		String timestampFormatted = "";	
		// A zero or negative timestamp formats as the empty string.
		if (timestamp > 0) {
			DateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);
			// The user's calendar supplies the time zone. setTimeInMillis is called on whatever
			// calendar getUserCalendar returns.
			Calendar calendar = Constants.getLoggedInUser() != null ? Constants.getLoggedInUser().getUserCalendar() : null;
			if (calendar != null) {
				calendar.setTimeInMillis(timestamp);
				df.setCalendar(calendar);
				timestampFormatted = df.format(calendar.getTime());
			} else {
				// With no user or no user calendar, the JVM default time zone applies.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(timestamp);
				timestampFormatted = df.format(cal.getTime());				
			}		
		}
		
		return timestampFormatted;
	}

	
}
