/*
 * Represents a data group, a named set of read and write flags linked to assigned people, and
 * converts it to and from a JCR node. Its toString returns the group id, and the other models join
 * group lists into their stored dataGroupIds text with it. getIds collects ids for set lookups,
 * and sortByName orders lists in place.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class DataGroup extends BaseModel {
	
    private static final Log LOG = LogFactory.getLog(DataGroup.class);

    public static final String ROLE_DATA_GROUP_READ = "ROLE_DATA_GROUP_READ";
    public static final String ROLE_DATA_GROUP_WRITE = "ROLE_DATA_GROUP_WRITE";

	private String name;
	private boolean read;
	private boolean write;
	private List<Person> assignTo = new ArrayList<Person>();
	private String externalId;
	
	/**
	 * Returns null for a null node. The assigned people are supplied by the caller and are not
	 * read from the node.
	 */
	public static DataGroup getInstance(Node node, List<Person> assignTo) throws RepositoryException {
		DataGroup consoleGroup= null;
		if (node != null) {
			consoleGroup = new DataGroup();
			setSystemProperties(node, consoleGroup);
			consoleGroup.setName(NodeUtils.getString(node, "name"));
			consoleGroup.setRead(NodeUtils.getBoolean(node, "read"));
			consoleGroup.setWrite(NodeUtils.getBoolean(node, "write"));
			consoleGroup.setAssignTo(assignTo);
			consoleGroup.setExternalId( NodeUtils.getString(node, "externalId" ) );
		}
		return consoleGroup;
	}
	
	/**
	 * A null list gives null, not an empty list. Each group is built with no assigned people, and
	 * a null node in the list becomes a null element.
	 */
	public static List<DataGroup> getInstance(List<Node> nodes) throws RepositoryException {
		List<DataGroup> consoleGroups = null;
		if (nodes != null) {
			consoleGroups = new ArrayList<DataGroup>();
			for (Node node : nodes) {
				consoleGroups.add(DataGroup.getInstance(node, null));
			}
		}
		return consoleGroups;
	}
	
	public static void copyPropertiesToNode(DataGroup consoleGroup, Node node, List<Node> personNodeList) throws RepositoryException {
		node.setProperty(NodeUtils.getName("name"), consoleGroup.getName());
		node.setProperty(NodeUtils.getName("externalId" ), consoleGroup.getExternalId() );
		node.setProperty(NodeUtils.getName("read"), consoleGroup.isRead());
		node.setProperty(NodeUtils.getName("write"), consoleGroup.isWrite());
		// A null or empty person list still writes an empty value array, so earlier assignments
		// are cleared rather than left in place.
		if (personNodeList != null && !personNodeList.isEmpty()) {
			NodeUtils.setProperty(node, NodeUtils.getName("dataGroupAssignTo"), NodeUtils.getValueArray(personNodeList));
	    } else {
			NodeUtils.setProperty(node, NodeUtils.getName("dataGroupAssignTo"), new Value[0]);
		}
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setRead(boolean read) {
		this.read = read;
	}
	
	public boolean isRead() {
		return read;
	}
	
	public void setWrite(boolean write) {
		this.write = write;
	}
	
	public boolean isWrite() {
		return write;
	}
	
	public List<Person> getAssignTo() {
		return assignTo;
	}

	public void setAssignTo(List<Person> assignTo) {
		this.assignTo = assignTo;
	}
	
	public static List<DataGroup> sortByName(List<DataGroup> consoleGroups) {
	    if (consoleGroups !=null) {
	        Collections.sort(consoleGroups, new Comparator<DataGroup>() {
	            public int compare(DataGroup o1, DataGroup o2) {
	                String sortOrder1 = StringUtils.trimToEmpty(o1.getName());
	                String sortOrder2 = StringUtils.trimToEmpty(o2.getName());
	                return sortOrder1.compareTo(sortOrder2);
	            }
	        });
	    }
	    return consoleGroups;
	}

	@Override
	public String toString() {
		return StringUtils.trimToEmpty( id );
	}
	
	@JsonIgnore
	public static Set<String> getIds(List<DataGroup> dataGroups) {
		Set<String> ids = new HashSet<String>();
		if (dataGroups != null) {
			for(DataGroup dataGroup : dataGroups) {
				if ( LOG.isDebugEnabled() ) {
					LOG.debug("data group id="+dataGroup.getId());
				}
				ids.add(dataGroup.getId());
			}

		}
		return ids;
	}
	
	/**
	 * Backed by this class's own externalId field.
	 */
	@Override
	public String getExternalId() {
	    return externalId;
	}


	@Override
	public void setExternalId(String externalId) {
	    this.externalId = externalId;
	}
}
