/*
 * Maps a named department and its data-group links between a JCR node and a bean, and sorts
 * departments by trimmed name in place. Unlike Contact, saving always rewrites the group links,
 * whatever the user's roles.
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
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class Department extends BaseModel {

	private String name;
	private List<DataGroup> dataGroups = new ArrayList<DataGroup>();
	
	public static Department getInstance(Node node, List<DataGroup> dataGroups) throws RepositoryException {
		Department department = null;
		if (node != null) {
			department = new Department();
			setSystemProperties(node, department);
			department.setName(NodeUtils.getString(node, "name"));
			department.setDataGroups(dataGroups);
		}
		return department;
	}

	/**
	 * The caller's group nodes and the bean's dataGroups are written as two separate properties,
	 * so both must describe the same groups.
	 */
	public static void copyPropertiesToNode(Department department, Node node, List<Node> dataGroups) throws RepositoryException {
		node.setProperty(NodeUtils.getName("name"), department.getName());
		node.setProperty(NodeUtils.getName("dataGroups"), NodeUtils.getValueArray(dataGroups));
		node.setProperty(NodeUtils.getName("dataGroupIds"), department.getDataGroupIds());
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public static List<Department> sortByName(List<Department> departments) {
	    if (departments !=null) {
	        Collections.sort(departments, new Comparator<Department>() {
	            public int compare(Department o1, Department o2) {
	                String sortOrder1 = StringUtils.trimToEmpty(o1.getName());
	                String sortOrder2 = StringUtils.trimToEmpty(o2.getName());
	                return sortOrder1.compareTo(sortOrder2);
	            }
	        });
	    }
	    return departments;
	}

	public List<DataGroup> getDataGroups() {
	    return dataGroups;
	}

	public void setDataGroups(List<DataGroup> dataGroups) {
	    this.dataGroups = dataGroups;
	}
	
    @JsonIgnore
    public String getDataGroupIds(){
        // Gives group ids separated by spaces through DataGroup.toString, or "" when the list is
        // null.
        return dataGroups != null ? StringUtils.join(dataGroups, " ") : "";
    }
	
}
