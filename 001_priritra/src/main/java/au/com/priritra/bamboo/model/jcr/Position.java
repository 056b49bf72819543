/*
 * Maps a position in a reporting hierarchy between JCR nodes and a model bean, and decides whether
 * the logged-in user may edit it. Related objects are not loaded here: the caller resolves the
 * reports-to position, the assigned people and the data groups and passes them to getInstance. It
 * passes the matching nodes to copyPropertiesToNode, which stores them as reference values.
 * getAction reads the logged-in user from Constants and checks roles and data-group membership,
 * and getIsActionViewOnly is derived from it.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

public class Position extends BaseModel {

	private String name;
	private Position reportsTo;
	/**
	 * These start as empty lists, but getInstance overwrites them with whatever the caller passes,
	 * including null.
	 */
	private List<Person> assignTo = new ArrayList();
	private List<DataGroup> dataGroups = new ArrayList();

	public static Position getInstance(Node node, Position reportsTo, List<Person> assignTo, List<DataGroup> dataGroups)
			throws RepositoryException {
		Position position = null;
		if (node != null) {
			position = new Position();
			setSystemProperties(node, position);
			position.setName(NodeUtils.getString(node, "name"));
			position.setExternalId(NodeUtils.getString(node, "externalId"));
			position.setReportsTo(reportsTo);
			position.setAssignTo(assignTo);
			position.setDataGroups(dataGroups);
		}
		return position;
	}

	/**
	 * Builds bare positions with null reportsTo, assignTo and dataGroups, so getReportsToName and
	 * getDataGroupIds return empty strings for them. A null input list yields null, not an empty
	 * list.
	 */
	public static List<Position> getInstance(List<Node> nodes) throws RepositoryException {
		List<Position> positions = null;
		if (nodes != null) {
			positions = new ArrayList();
			for (Node node : nodes) {
				positions.add(getInstance(node, null, null, null));
			}
		}
		return positions;
	}

	public static void copyPropertiesToNode(Position position, Node positionNode, Node reportsToNode,
			List<Node> assignToNodeList, List<Node> dataGroups) throws RepositoryException {
		positionNode.setProperty(NodeUtils.getName("name"), position.getName());
		positionNode.setProperty(NodeUtils.getName("externalId"), position.getExternalId());
		positionNode.setProperty(NodeUtils.getName("reportsTo"), NodeUtils.getValue(reportsToNode));

		// An absent or empty assignee list stores an empty value array instead of skipping the
		// property, so removing every assignee replaces the old references.
		if ((assignToNodeList != null) && (!assignToNodeList.isEmpty())) {
			NodeUtils.setProperty(positionNode, NodeUtils.getName("assignTo"),
					NodeUtils.getValueArray(assignToNodeList));
		} else {
			NodeUtils.setProperty(positionNode, NodeUtils.getName("assignTo"), new Value[0]);
		}

		// Data groups are written only for a new position (empty id) or when the user holds
		// ROLE_SYSTEM_ADMIN or ROLE_MANAGE_DATA_GROUP. On any other save, dataGroups and
		// dataGroupIds keep their stored values.
		if ((StringUtils.isEmpty(position.getId()))
				|| ((Constants.getLoggedInUser() != null)
						&& ((Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN"))
								|| (Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")))))
		{
			positionNode.setProperty(NodeUtils.getName("dataGroups"), NodeUtils.getValueArray(dataGroups));
			positionNode.setProperty(NodeUtils.getName("dataGroupIds"), position.getDataGroupIds());
		}
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Position getReportsTo() {
		return this.reportsTo;
	}

	public void setReportsTo(Position reportsTo) {
		this.reportsTo = reportsTo;
	}

	public void setAssignTo(List<Person> assignTo) {
		this.assignTo = assignTo;
	}

	public List<Person> getAssignTo() {
		return this.assignTo;
	}

	public static List<Position> sortByName(List<Position> positions) {
		if (positions != null) {
			Collections.sort(positions, new Comparator<Position>() {
				public int compare(Position o1, Position o2) {
					String sortOrder1 = StringUtils.trimToEmpty(o1.getName());
					String sortOrder2 = StringUtils.trimToEmpty(o2.getName());
					return sortOrder1.compareTo(sortOrder2);
				}
			});
		}
		return positions;
	}

	public String getReportsToName() {
		return this.reportsTo != null ? this.reportsTo.getName() : "";
	}

	public void setDataGroups(List<DataGroup> dataGroups) {
		this.dataGroups = dataGroups;
	}

	public List<DataGroup> getDataGroups() {
		return this.dataGroups;
	}

	@JsonIgnore
	public String getDataGroupIds() {
		// Joins each data group's string form with single spaces. A null list or an empty list
		// both give an empty string.
		return this.dataGroups != null ? StringUtils.join(this.dataGroups, " ") : "";
	}

	@JsonIgnore
	public String getAssignToIds() {
		return this.assignTo != null ? StringUtils.join(this.assignTo, " ") : "";
	}

	/**
	 * Checks run in order. System admins get actionButton. Otherwise, if the position has data
	 * groups, the user needs one writable group whose non-empty id appears in their data-group
	 * ids. ROLE_DATA_GROUP_WRITE grants editing only when the position has no data groups. For
	 * example, a user with that role but no matching writable group stays view-only on a position
	 * that has groups. With no logged-in user the result is always view-only.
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
	 * Yields the trimmed id, or empty for a null id, so joining positions with StringUtils.join
	 * produces their ids.
	 */
	public String toString() {
		return StringUtils.trimToEmpty(this.id);
	}
}
