/*
 * Maps a JCR node to an office record: name, address, coordinates kept as strings, phone number,
 * status code and external id. It also holds an attributes map and data groups that the caller
 * loads separately and passes in. copyPropertiesToNode writes the scalar fields back, stores the
 * attributes as a node reference and the groups as a value array, and adds a space-joined id
 * string built from the office's own DataGroup objects. The static sorters reorder the given list
 * in place and return that same list.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class Office extends BaseModel {

	public static final String CODE_ACTIVE = "active";
	public static final String CODE_INACTIVE = "inactive";

	private String name;
	private String address;
	private String longitude;
	private String latitude;
	
	private String phoneNumber;
	
	/**
	 * The "active" default only holds for objects built with new; getInstance replaces it with
	 * whatever the node stores.
	 */
	private String statusCode = CODE_ACTIVE;
	
	private Map<String, String> otherAttributes;
	
	/**
	 * Starts empty, so getDataGroupIds returns "" until groups are set; setDataGroups may replace
	 * it with null, which getDataGroupIds also handles.
	 */
	private List<DataGroup> dataGroups = new ArrayList<DataGroup>();

	/**
	 * Convert a Node to Office
	 * @param node
	 * @return
	 * @throws RepositoryException
	 */
	public static Office getInstance(Node node, Map<String, String> otherAttributes, List<DataGroup> dataGroups) throws RepositoryException {
		Office office = null;
		if (node != null) {
			office = new Office();
			setSystemProperties(node, office);
			office.setName(NodeUtils.getString(node, "name"));
			office.setAddress(NodeUtils.getString(node, "address"));
			office.setLongitude(NodeUtils.getString(node, "longitude"));
			office.setLatitude(NodeUtils.getString(node, "latitude"));
			office.setStatusCode(NodeUtils.getString(node, "statusCode"));
			office.setPhoneNumber(NodeUtils.getString(node, "phoneNumber"));
			office.setExternalId(NodeUtils.getString(node, "externalId"));
			// The map and list are stored exactly as passed in, so later changes by the caller
			// show through this office.
			office.setOtherAttributes(otherAttributes);
			office.setDataGroups(dataGroups);			
		}
		return office;
	}

	public static void copyPropertiesToNode(Office office, Node node, Node otherAttributes, List<Node> dataGroups) throws RepositoryException {	
		
		node.setProperty(NodeUtils.getName("name"), office.getName());
		node.setProperty(NodeUtils.getName("address"), office.getAddress());
		node.setProperty(NodeUtils.getName("longitude"), office.getLongitude());
		node.setProperty(NodeUtils.getName("latitude"), office.getLatitude());
		node.setProperty(NodeUtils.getName("statusCode"), office.getStatusCode());
		node.setProperty(NodeUtils.getName("phoneNumber"), office.getPhoneNumber());
		node.setProperty(NodeUtils.getName("externalId"), office.getExternalId());
		// Passing a Node to setProperty stores a JCR reference to that attributes node, not the
		// map's contents.
		node.setProperty(NodeUtils.getName("otherAttributes"), otherAttributes);
		// Built from the node list argument, whereas dataGroupIds on the next line comes from
		// office.getDataGroups(), so the caller supplies both sources.
		node.setProperty(NodeUtils.getName("dataGroups"), NodeUtils.getValueArray(dataGroups));
		node.setProperty(NodeUtils.getName("dataGroupIds"), office.getDataGroupIds());
	}
	
	/**
	 * Format an other attribute hashmap into a formatted line (one on each line)
	 * @return
	 */
	public String getOtherAttributesFormatted() {
		if (otherAttributes == null) {
			return null;
		}
		StringBuilder formatted = new StringBuilder();

		for (String attributeName : otherAttributes.keySet()) {
			// Skips keys starting with "jcr", such as the repository's own jcr: properties.
			// Example: {jcr:primaryType=x, floor=3} gives "floor : 3\r\n". Line order follows the
			// map's key order.
			if (!attributeName.startsWith("jcr")) {
				formatted.append(attributeName).append(" : ").append(otherAttributes.get(attributeName)).append("\r\n");
			}
		}
		return formatted.toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
	public String getLongitude() {
		return longitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public String getLatitude() {
		return latitude;
	}
	
	/**
	 * @param officeList
	 * @return officeList
	 */
	public static List<Office> sortByName(List<Office> officeList) {
		if (officeList != null) {
		   // Uses case-sensitive String.compareTo, so "Zeta" sorts before "alpha"; a null list is
		   // returned as null.
		   Collections.sort(officeList, new Comparator<Office>() {
		        public int compare(Office o1, Office o2) {
		            String sortOrder1 = o1.getName();
		            String sortOrder2 = o2.getName();
		            return sortOrder1.compareTo(sortOrder2);
		        }
		    });
		}
		return officeList;
	}
	
	/**
	 * Sort desc last modified datetime
	 * @param officeList
	 * @return
	 */
	public static List<Office> sortByLastModifiedDesc(List<Office> officeList) {
		if (officeList != null) {
		   Collections.sort(officeList, new Comparator<Office>() {
		        public int compare(Office o1, Office o2) {
		            Date lastModified1 = o1.getLastModifiedDatetime();
		            Date lastModified2 = o2.getLastModifiedDatetime();
		            // The arguments are swapped relative to the natural order, so the newest
		            // modification comes first.
		            return lastModified2.compareTo(lastModified1);
		        }
		    });
		}
		return officeList;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * @return the otherAttributes
	 */
	public Map<String, String> getOtherAttributes() {
		return otherAttributes;
	}

	/**
	 * @param otherAttributes the otherAttributes to set
	 */
	public void setOtherAttributes(Map<String, String> otherAttributes) {
		this.otherAttributes = otherAttributes;
	}

	/**
	 * @return the statusCode
	 */
	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * @param statusCode the statusCode to set
	 */
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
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
		// StringUtils.join uses each DataGroup's toString, so the result depends on that method.
		// Example: groups printing "a" and "b" give "a b", which MyAlertButton.getAction later
		// splits on spaces or commas.
		return dataGroups != null ? StringUtils.join(dataGroups, " ") : "";
	}

}
