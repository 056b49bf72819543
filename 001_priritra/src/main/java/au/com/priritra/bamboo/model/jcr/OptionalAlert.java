/*
 * Maps a JCR node to an optional alert with a name plus data groups and assigned persons that the
 * caller loads. copyPropertiesToNode writes the data group properties only for an unsaved alert
 * (empty id) whose logged-in user is a system admin or data-group manager. It always rewrites the
 * assignee list. getAction decides, for the logged-in user, whether the alert shows as
 * "actionButton" (editable) or "actionButtonViewOnly", and getIsActionViewOnly reduces that to a
 * Boolean.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class OptionalAlert extends BaseModel {

	private static final long serialVersionUID = 1949292884362913539L;

	private String name;
	
	/**
	 * Both lists start empty and are replaced by the caller's lists in getInstance.
	 */
	private List<DataGroup> dataGroups = new ArrayList<DataGroup>();
	private List<Person> assignTo = new ArrayList<Person>();

	/**
	 * Convert a Node to Optional Alert
	 * 
	 * @param node
	 * @param dataGroups
	 * @param assignTo
	 * @return
	 * @throws RepositoryException
	 */
	public static OptionalAlert getInstance(Node node, List<DataGroup> dataGroups, List<Person> assignTo) throws RepositoryException {
		OptionalAlert optionalAlert = null;
		if (node != null) {
			optionalAlert = new OptionalAlert();
			setSystemProperties(node, optionalAlert);
			optionalAlert.setName(NodeUtils.getString(node, "name"));
			optionalAlert.setDataGroups(dataGroups);	
			optionalAlert.setAssignTo(assignTo);
		}
		return optionalAlert;
	}
	
	/**
	 * Copy the properties to a Node
	 * 
	 * @param optionalAlert
	 * @param node
	 * @param dataGroups
	 * @param personNodeList
	 * @throws RepositoryException
	 */
	public static void copyPropertiesToNode(OptionalAlert optionalAlert, Node node, List<Node> dataGroups, List<Node> personNodeList) throws RepositoryException {			
		
		node.setProperty(NodeUtils.getName("name"), optionalAlert.getName());
		// Example: an admin saving an alert that already has an id leaves the stored dataGroups
		// and dataGroupIds untouched. Only a new alert gets them written.
		if (Constants.getLoggedInUser() != null 
			&& (StringUtils.isEmpty(optionalAlert.getId()) && (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN") 
				|| Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")))) {
			node.setProperty(NodeUtils.getName("dataGroups"), NodeUtils.getValueArray(dataGroups));
			node.setProperty(NodeUtils.getName("dataGroupIds"), optionalAlert.getDataGroupIds());			
		}

		// A null or empty list writes a zero-length array, so removing every assignee clears the
		// property instead of keeping the old references.
		if (personNodeList != null && !personNodeList.isEmpty()) {
			NodeUtils.setProperty(node, NodeUtils.getName("optionalAlertAssignTo"), NodeUtils.getValueArray(personNodeList));
		} else {
			NodeUtils.setProperty(node, NodeUtils.getName("optionalAlertAssignTo"), new Value[0]);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @param dataGroups the dataGroups to set
	 */
	public void setDataGroups(List<DataGroup> dataGroups) {
		this.dataGroups = dataGroups;
	}

	/**
	 * @return the dataGroups
	 */
	public List<DataGroup> getDataGroups() {
		return dataGroups;
	}

	/**
	 * Returns the data groups joined by space
	 * 
	 * @return String
	 */
	public @JsonIgnore String getDataGroupIds() {
		return dataGroups != null ? StringUtils.join(dataGroups, " ") : "";
	}
	
	/**
	 * Returns the action button style for the logged in user
	 * @return
	 */
	public String getAction() {
		// Stays view-only when nobody is logged in or no rule below matches.
		String action = "actionButtonViewOnly";
			
		if (Constants.getLoggedInUser() != null ) {
			if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
				action = "actionButton";
			} else if (dataGroups != null && !dataGroups.isEmpty()) {
				//optionalAlert assigned to data group
				//check logged in person data groups
				List<String> dataGroupIds = Constants.getLoggedInUser().getDataGroupIds();
				// Editable if any attached group allows writing and its non-empty id is among the
				// user's group ids. Example: groups A (write) and B (read) with a user only in B
				// leaves the alert view-only.
				for (DataGroup dataGroup :  dataGroups) {
					if (dataGroup.isWrite() && dataGroupIds.contains(dataGroup.getId()) && StringUtils.isNotEmpty(dataGroup.getId())) {
						action = "actionButton";
						break;
					}
				}
			} else if (Constants.getLoggedInUser().isUserInRole("ROLE_DATA_GROUP_WRITE")) {
				action = "actionButton";
			} 
		}

		return action;
	}

	public @JsonIgnore Boolean getIsActionViewOnly() {
		return "actionButtonViewOnly".equals(getAction());
	}

	public List<Person> getAssignTo() {
		return assignTo;
	}

	public void setAssignTo(List<Person> assignTo) {
		this.assignTo = assignTo;
	}
}
