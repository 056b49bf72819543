/*
 * Maps an emergency contact between a JCR node and a bean, and decides whether the logged-in user
 * may edit it. Loading reads names, company, description and externalId, and saving writes back
 * only description, externalId and, for a new record or a privileged user, the group links. Names
 * and company are hidden from JSON, and getAction applies the same edit rules as Contact.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

public class EmergencyContact extends BaseModel {

	private String firstName;
	private String lastName;
	private String company;
	private String description;
	private List<DataGroup> dataGroups = new ArrayList<DataGroup>();
	
	public static EmergencyContact getInstance(Node node, List<DataGroup> dataGroups) throws RepositoryException {
		EmergencyContact emergencyContact = null;
		if (node != null) {
			emergencyContact = new EmergencyContact();
			setSystemProperties(node, emergencyContact);
			emergencyContact.setFirstName(NodeUtils.getString(node, "firstName"));
			emergencyContact.setLastName(NodeUtils.getString(node, "lastName"));
			emergencyContact.setCompany(NodeUtils.getString(node, "company"));
			emergencyContact.setDescription(NodeUtils.getString(node, "description"));
			emergencyContact.setDataGroups(dataGroups);
			emergencyContact.setExternalId( NodeUtils.getString( node, "externalId" ) );
		}
		return emergencyContact;
	}
	
	/**
	 * First name, last name and company are read by getInstance but not written here, so changes
	 * to them are not saved by this method.
	 */
	public static void copyPropertiesToNode(EmergencyContact emergencyContact, Node node, List<Node> dataGroups) throws RepositoryException {
		node.setProperty(NodeUtils.getName("description"), emergencyContact.getDescription());
		node.setProperty(NodeUtils.getName("externalId" ), emergencyContact.getExternalId() );
		// Group links change only for a record with no id, when nobody is logged in, or for the
		// system-admin or manage-data-group roles. Otherwise the stored links are kept.
		if (
				StringUtils.isEmpty(emergencyContact.getId())
				|| Constants.getLoggedInUser() == null
				|| Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN" )
				|| Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP" )
		) {
			node.setProperty(NodeUtils.getName("dataGroups"), NodeUtils.getValueArray(dataGroups));
			node.setProperty(NodeUtils.getName("dataGroupIds"), emergencyContact.getDataGroupIds());
		}
	}

	@JsonIgnore
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	@JsonIgnore
	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

    /**
     * A null part appears as the text "null", e.g. null and "Lee" give "null Lee".
     */
    @JsonIgnore
	public String getName() {
		return (firstName +" "+ lastName);
	}
	
	public void setCompany(String company) {
		this.company = company;
	}

	@JsonIgnore
	public String getCompany() {
		return company;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public List<DataGroup> getDataGroups() {
	    return dataGroups;
	}

	public void setDataGroups(List<DataGroup> dataGroups) {
	    this.dataGroups = dataGroups;
	}
	
    @JsonIgnore
    public String getDataGroupIds(){
        return dataGroups != null ? StringUtils.join(dataGroups, " ") : "";
    }
    
	/**
	 * Admins always get the edit button. Others need a write-enabled group whose non-empty id is
	 * in their own id list, or, if the record has no groups, the data-group-write role.
	 */
	public String getAction() {
		String action = "actionButtonViewOnly";
		if ( Constants.getLoggedInUser( ) != null) {
			// system admins can always edit
			if ( Constants.getLoggedInUser( ).isUserInRole( "ROLE_SYSTEM_ADMIN" ) ) {
				action = "actionButton";
			} else {
				if ( ! (dataGroups == null || dataGroups.isEmpty() )) {
					List<String> dataGroupIds = Constants.getLoggedInUser( ).getDataGroupIds( );
					for ( DataGroup dataGroup : dataGroups ) {
						if ( dataGroup.isWrite() && dataGroupIds.contains(dataGroup.getId() ) && StringUtils.isNotEmpty( dataGroup.getId() )) {
							action = "actionButton";
							break;
						}
					}
				} else {
					if ( Constants.getLoggedInUser().isUserInRole( "ROLE_DATA_GROUP_WRITE" ) ) {
						action = "actionButton";
					}
				}
			}
		}
		return action;
	}

	@JsonIgnore
	public Boolean getIsActionViewOnly() {
		return "actionButtonViewOnly".equals(getAction());
	}
	
}
