/*
 * Maps a procedure's name, text, sort order, external id and data groups between a JCR node and a
 * Jackson-serialisable bean. The caller supplies the resolved data groups to getInstance and their
 * nodes to copyPropertiesToNode. getAction decides edit permission from the logged-in user in
 * Constants. Two static sorters reorder lists in place, by trimmed name or by raw sort order.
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
public class Procedure extends BaseModel {

	private String name;
	private String text;
	private List<DataGroup> dataGroups = new ArrayList();

	/**
	 * Returns null for a null node. The dataGroups argument is stored as given, so a null argument
	 * replaces the initial empty list.
	 */
	public static Procedure getInstance(Node node, List<DataGroup> dataGroups) throws RepositoryException {
		Procedure procedure = null;
		if (node != null) {
			procedure = new Procedure();
			setSystemProperties(node, procedure);
			procedure.setName(NodeUtils.getString(node, "name"));
			procedure.setText(NodeUtils.getString(node, "text"));
			procedure.setExternalId(NodeUtils.getString(node, "externalId"));
			procedure.setSortOrder(NodeUtils.getString(node, "sortOrder"));
			procedure.setDataGroups(dataGroups);
		}
		return procedure;
	}

	public static void copyPropertiesToNode(Procedure procedure, Node node, List<Node> dataGroups) throws RepositoryException {
		node.setProperty(NodeUtils.getName("name"), procedure.getName());
		node.setProperty(NodeUtils.getName("text"), procedure.getText());
		node.setProperty(NodeUtils.getName("sortOrder"), procedure.getSortOrder());
		node.setProperty(NodeUtils.getName("externalId"), procedure.getExternalId());
		// Data groups are overwritten only for a new procedure (empty id) or for a user with
		// ROLE_SYSTEM_ADMIN or ROLE_MANAGE_DATA_GROUP. Any other save leaves the stored dataGroups
		// and dataGroupIds as they were.
		if ((StringUtils.isEmpty(procedure.getId())) ||
				((Constants.getLoggedInUser() != null) && ((Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) || (Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")))))
		{
			node.setProperty(NodeUtils.getName("dataGroups"), NodeUtils.getValueArray(dataGroups));
			node.setProperty(NodeUtils.getName("dataGroupIds"), procedure.getDataGroupIds());
		}
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<DataGroup> getDataGroups() {
		return this.dataGroups;
	}

	public void setDataGroups(List<DataGroup> dataGroups) {
		this.dataGroups = dataGroups;
	}

	@JsonIgnore
	public String getDataGroupIds() {
		// Space-separated string forms of the data groups; empty for a null or empty list.
		return this.dataGroups != null ? StringUtils.join(this.dataGroups, " ") : "";
	}

	/**
	 * System admins always get actionButton. Otherwise a procedure with data groups is editable
	 * only if one group is writable and its non-empty id appears in the user's data-group ids.
	 * ROLE_DATA_GROUP_WRITE counts only when the procedure has no data groups. Without a logged-in
	 * user the result is actionButtonViewOnly.
	 */
	public String getAction() {
		String action = "actionButtonViewOnly";
		if (Constants.getLoggedInUser() != null) {
			if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
				action = "actionButton";
			} else if ((this.dataGroups != null) && (!this.dataGroups.isEmpty())) {
				List<String> dataGroupIds = Constants.getLoggedInUser().getDataGroupIds();
				for (DataGroup dataGroup : this.dataGroups) {
					if ((dataGroup.isWrite()) && (dataGroupIds.contains(dataGroup.getId()))
							&& (StringUtils.isNotEmpty(dataGroup.getId()))) {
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

	@JsonIgnore
	public Boolean getIsActionViewOnly() {
		return "actionButtonViewOnly".equals(getAction());
	}

	/**
	 * Names are trimmed and null is treated as empty, so a null name sorts first and " Bob" ties
	 * with "Bob". Ties keep their existing order because Collections.sort is stable.
	 */
	public static List<Procedure> sortByName(List<Procedure> procedures) {
		if (procedures != null) {
			Collections.sort(procedures, new Comparator<Procedure>() {
				public int compare(Procedure o1, Procedure o2) {
					String sortOrder1 = StringUtils.trimToEmpty(o1.getName());
					String sortOrder2 = StringUtils.trimToEmpty(o2.getName());
					return sortOrder1.compareTo(sortOrder2);
				}
			});
		}
		return procedures;
	}

	/**
	 * Compares raw sort-order strings, so every element needs a non-null sort order, and "10"
	 * sorts before "2".
	 */
	public static List<Procedure> sortByOrder(List<Procedure> procedureList) {
		if (procedureList != null) {
			Collections.sort(procedureList, new Comparator<Procedure>() {
				public int compare(Procedure o1, Procedure o2) {
					String sortOrder1 = o1.getSortOrder();
					String sortOrder2 = o2.getSortOrder();
					return sortOrder1.compareTo(sortOrder2);
				}
			});
		}
		return procedureList;
	}
}
