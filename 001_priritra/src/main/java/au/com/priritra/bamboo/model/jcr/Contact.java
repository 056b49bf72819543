/*
 * Maps a contact between a JCR node and a plain bean, and decides whether the logged-in user may
 * edit it. getInstance reads the node's string properties and attaches the data groups the caller
 * has already loaded. copyPropertiesToNode writes the fields back, but rewrites the group links
 * only for a new contact or a privileged user. getAction and getIsActionViewOnly derive the edit
 * or view-only button from the user's roles and the contact's writable data groups.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

public class Contact extends BaseModel {

	public static final String TYPE_THIRD_PARTY_CONTACT = "THIRD_PARTY_CONTACT";
	public static final String TYPE_EXTERNAL_KEY_CONTACT = "EXTERNAL_KEY_CONTACT";

	private String firstName;
	private String lastName;
	private String company;
	private String title;
	private String type;
	private ItemList itemList;
	private List<DataGroup> dataGroups = new ArrayList<DataGroup>();
	
	/**
	 * Returns null for a null node. The dataGroups list is stored as given, so the one-argument
	 * overload leaves it null; getDataGroupIds then gives "" and getAction falls to its role
	 * check.
	 */
	public static Contact getInstance(Node node, List<DataGroup> dataGroups) throws RepositoryException {
		Contact contact = null;
		if (node != null) {
			contact = new Contact();
			setSystemProperties(node, contact);
			contact.setFirstName(NodeUtils.getString(node, "firstName"));
			contact.setLastName(NodeUtils.getString(node, "lastName"));
			contact.setCompany(NodeUtils.getString(node, "company"));
			contact.setTitle(NodeUtils.getString(node, "title"));
			contact.setType(NodeUtils.getString(node, "type"));
			contact.setDataGroups(dataGroups);
			contact.setExternalId(NodeUtils.getString( node, "externalId"));
		}
		return contact;
	}

	public static Contact getInstance(Node node) throws RepositoryException {
		return getInstance(node, null);
	}

	public static void copyPropertiesToNode(Contact contact, Node node, List<Node> dataGroups) throws RepositoryException {
		node.setProperty(NodeUtils.getName("firstName"), contact.getFirstName());
		node.setProperty(NodeUtils.getName("lastName"), contact.getLastName());
		node.setProperty(NodeUtils.getName("company"), contact.getCompany());
		node.setProperty(NodeUtils.getName("title"), contact.getTitle());
		node.setProperty(NodeUtils.getName("type"), contact.getType());
		node.setProperty(NodeUtils.getName("externalId"), contact.getExternalId());
		// Group links are rewritten only when the contact has no id yet, nobody is logged in, or
		// the user has the system-admin or manage-data-group role. Otherwise the stored dataGroups
		// and dataGroupIds stay as they were, so an ordinary save cannot change group membership.
		if (
				StringUtils.isEmpty(contact.getId())
				|| Constants.getLoggedInUser() == null
				|| Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN" )
				|| Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP" )
		) {
			// The node list passed in and the bean's own dataGroups are written separately, so the
			// two properties match only if the caller passes nodes for the same groups.
			node.setProperty(NodeUtils.getName("dataGroups"), NodeUtils.getValueArray(dataGroups));
			node.setProperty(NodeUtils.getName("dataGroupIds"), contact.getDataGroupIds());
		}
	}
	
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Null parts are concatenated as the text "null", e.g. "Ann" and null give "Ann null".
	 */
	public String getName() {
		return (firstName +" "+ lastName);
	}
	
	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompany() {
		return company;
	}

	public void setTitle(String title) {
		this.title = title;
	}

    @JsonIgnore
	public String getTitle() {
		return title;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setItemList(ItemList itemList) {
		this.itemList = itemList;
	}
	
	@JsonIgnore
	public ItemList getItemList() {
		return itemList;
	}
	
    /**
     * With no item list this returns a new empty list, so adding to it does not change the
     * contact.
     */
    public List<Item> getItems() {
        if (itemList == null) {
            return new ArrayList<Item>();
        }
    	return itemList.getItems();
    }
    
	    /**
	     * Sorts in place and returns the same list, or null for null. Names are trimmed and
	     * compared case-sensitively, so "Zed Y" sorts before "bob x".
	     */
	    public static List<Contact> sortByName(List<Contact> contacts) {
	    if (contacts !=null) {
	        Collections.sort(contacts, new Comparator<Contact>() {
	            public int compare(Contact o1, Contact o2) {
	                String sortOrder1 = StringUtils.trimToEmpty(o1.getName());
	                String sortOrder2 = StringUtils.trimToEmpty(o2.getName());
	                return sortOrder1.compareTo(sortOrder2);
	            }
	        });
	    }
	    return contacts;
	}

	public List<DataGroup> getDataGroups() {
	    return dataGroups;
	}

	public void setDataGroups(List<DataGroup> dataGroups) {
	    this.dataGroups = dataGroups;
	}
	
    @JsonIgnore
    public String getDataGroupIds(){
        // join calls DataGroup.toString, which gives the trimmed id, so groups "g1" and "g2" give
        // "g1 g2".
        return dataGroups != null ? StringUtils.join(dataGroups, " ") : "";
    }
    
	/**
	 * Non-admins with linked groups need a group that is marked write and whose non-empty id is in
	 * their own id list. For example, user ids ["g1"] against g1 (read-only) and g2 (write) stays
	 * view-only. A contact with no groups is editable only by users with the data-group-write
	 * role.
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
