/*
 * Maps a scenario role, with its name and external id, between a JCR node and a
 * Jackson-serialisable bean. The owning scenario id comes from the node's parent. Static sorters
 * reorder lists in place by sort order or by newest modification.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class Role extends BaseModel {

	private String scenarioId;
	private String name;

	public static Role getInstance(Node node) throws RepositoryException {
		Role role = null;
		if (node != null) {
			role = new Role();
			// The parent's identifier serves as the scenario id; getParent throws for a root node.
			role.setScenarioId(node.getParent().getIdentifier());
			setSystemProperties(node, role);
			role.setName(NodeUtils.getString(node, "name"));
			role.setExternalId(NodeUtils.getString(node, "externalId"));
		}
		return role;
	}

	/**
	 * Compares sort orders as strings: each must be non-null, and "10" comes before "9".
	 */
	public static List<Role> sortByOrder(List<Role> roleList) {
		if (roleList != null) {
			Collections.sort(roleList, new Comparator<Role>() {
				public int compare(Role o1, Role o2) {
					String sortOrder1 = o1.getSortOrder();
					String sortOrder2 = o2.getSortOrder();
					return sortOrder1.compareTo(sortOrder2);
				}
			});
		}
		return roleList;
	}

	/**
	 * Writes only name and externalId. The scenario id is not stored as a property, because
	 * getInstance derives it from the parent node.
	 */
	public static void copyPropertiesToNode(Role role, Node node) throws RepositoryException {
		node.setProperty(NodeUtils.getName("name"), role.getName());
		node.setProperty(NodeUtils.getName("externalId"), role.getExternalId());
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setScenarioId(String scenarioId) {
		this.scenarioId = scenarioId;
	}

	public String getScenarioId() {
		return this.scenarioId;
	}

	/**
	 * The arguments are reversed to put the newest first; a null last-modified date throws
	 * NullPointerException.
	 */
	public static List<Role> sortByLastModifiedDesc(List<Role> roleList) {
		if (roleList != null) {
			Collections.sort(roleList, new Comparator<Role>() {
				public int compare(Role o1, Role o2) {
					Date lastModified1 = o1.getLastModifiedDatetime();
					Date lastModified2 = o2.getLastModifiedDatetime();
					return lastModified2.compareTo(lastModified1);
				}
			});
		}
		return roleList;
	}
}
