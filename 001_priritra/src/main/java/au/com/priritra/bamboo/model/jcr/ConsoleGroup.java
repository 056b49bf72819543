/*
 * Models a console permission group: a code, a name, thirteen boolean permission flags and the
 * people it is assigned to. getInstance builds one from a repository node plus a person list
 * supplied by the caller. copyPropertiesToNode writes the same fifteen properties back and stores
 * the assignment as a value array built from person nodes. sortByName orders groups in place by
 * trimmed name.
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
import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class ConsoleGroup extends BaseModel {

	/**
	 * Role and code names as plain strings; nothing in this class compares against them.
	 */
	public static final String CODE_SYS_ADMIN = "SYS_ADMIN";
	public static final String ROLE_SYSTEM_ADMIN = "ROLE_SYSTEM_ADMIN";
	public static final String ROLE_WRITE = "ROLE_WRITE";
	public static final String ROLE_READ = "ROLE_READ";
	public static final String ROLE_PUBLISH = "ROLE_PUBLISH";
	public static final String ROLE_REPORT = "ROLE_REPORT";
	public static final String ROLE_MANAGE_DATA_GROUP = "ROLE_MANAGE_DATA_GROUP";
	public static final String ROLE_SEND_MESSAGE = "ROLE_SEND_MESSAGE";
	public static final String ROLE_USER = "ROLE_USER";
	public static final String ROLE_LOCATE_MY_TEAM = "ROLE_LOCATE_MY_TEAM";
	public static final String ROLE_LOCATE_MY_PEOPLE = "ROLE_LOCATE_MY_PEOPLE";
	public static final String ROLE_LMT_EMERGENCY_PING = "ROLE_LMT_EMERGENCY_PING";
	public static final String ROLE_MY_ALERT_BUTTON = "ROLE_MY_ALERT_BUTTON";
	public static final String ROLE_TOUCH_BASE = "ROLE_TOUCH_BASE";
	public static final String ROLE_FLEXIBLE_HOME_SCREEN = "ROLE_FLEXIBLE_HOME_SCREEN";
	public static final String ROLE_HAS_LICENSE = "ROLE_HAS_LICENSE";
	public static final String ROLE_HAS_MODULE_LOCATE_MY_TEAM = "ROLE_HAS_MODULE_LOCATE_MY_TEAM";
	public static final String ROLE_HAS_MODULE_MY_ALERT_BUTTON = "ROLE_HAS_MODULE_MY_ALERT_BUTTON";
	public static final String ROLE_HAS_MODULE_TOUCH_BASE = "ROLE_HAS_MODULE_TOUCH_BASE";
	public static final String ROLE_PASSWORD_RESET = "ROLE_PASSWORD_RESET";

	private String code;
	private String name;
	private boolean read;
	private boolean write;
	private boolean sysAdmin;
	private boolean publish;
	private boolean report;
	private boolean manageDataGroup;
	private boolean sendMessage;
	private boolean locateMyTeam;
	private boolean locateMyPeople;
	private boolean emergencyPing;
	private boolean myAlertButton;
	private boolean touchBase;
	private boolean flexibleHomeScreen;
	/**
	 * Starts as an empty list, but getInstance replaces it with whatever list it is given,
	 * including null.
	 */
	private List<Person> assignTo = new ArrayList<Person>();

	/**
	 * Returns null for a null node. The assigned people are not read from the node; they come from
	 * the assignTo argument, which is stored as given.
	 */
	public static ConsoleGroup getInstance(Node node, List<Person> assignTo)
			throws RepositoryException {
		ConsoleGroup consoleGroup = null;
		if (node != null) {
			consoleGroup = new ConsoleGroup();
			BaseModel.setSystemProperties(node, consoleGroup);
			consoleGroup.setCode(NodeUtils.getString(node, "code"));
			consoleGroup.setName(NodeUtils.getString(node, "name"));
			consoleGroup.setRead(NodeUtils.getBoolean(node, "read"));
			consoleGroup.setWrite(NodeUtils.getBoolean(node, "write"));
			consoleGroup.setSysAdmin(NodeUtils.getBoolean(node, "sysAdmin"));
			consoleGroup.setPublish(NodeUtils.getBoolean(node, "publish"));
			consoleGroup.setReport(NodeUtils.getBoolean(node, "report"));
			consoleGroup.setManageDataGroup(NodeUtils.getBoolean(node,
					"manageDataGroup"));
			consoleGroup
					.setSendMessage(NodeUtils.getBoolean(node, "sendMessage"));
			consoleGroup.setLocateMyTeam(NodeUtils.getBoolean(node,
					"locateMyTeam"));
			consoleGroup.setLocateMyPeople(NodeUtils.getBoolean(node,
					"locateMyPeople"));
			consoleGroup.setEmergencyPing(NodeUtils.getBoolean(node,
					"emergencyPing"));
			consoleGroup.setMyAlertButton(NodeUtils.getBoolean(node,
					"myAlertButton"));
			consoleGroup.setTouchBase(NodeUtils.getBoolean(node, "touchBase"));
			consoleGroup.setFlexibleHomeScreen(NodeUtils.getBoolean(node,
					"flexibleHomeScreen"));
			// A null assignTo leaves the group's assignTo as null, not as an empty list.
			consoleGroup.setAssignTo(assignTo);
		}
		return consoleGroup;
	}

	/**
	 * Returns null for a null list, keeping the order of the input list. Each group's assignTo is
	 * null here, and a null node in the list becomes a null entry.
	 */
	public static List<ConsoleGroup> getInstance(List<Node> nodes)
			throws RepositoryException {
		List<ConsoleGroup> consoleGroups = null;
		if (nodes != null) {
			consoleGroups = new ArrayList<ConsoleGroup>();
			for (Node node : nodes) {
				consoleGroups.add(ConsoleGroup.getInstance(node, null));
			}
		}
		return consoleGroups;
	}

	/**
	 * The flag and text properties written here are the same fifteen that getInstance reads. The
	 * assignment is written from person nodes rather than from getAssignTo.
	 */
	public static void copyPropertiesToNode(ConsoleGroup consoleGroup,
			Node node, List<Node> personNodeList) throws RepositoryException {
		node.setProperty(NodeUtils.getName("code"), consoleGroup.getCode());
		node.setProperty(NodeUtils.getName("name"), consoleGroup.getName());
		node.setProperty(NodeUtils.getName("read"), consoleGroup.isRead());
		node.setProperty(NodeUtils.getName("write"), consoleGroup.isWrite());
		node.setProperty(NodeUtils.getName("publish"), consoleGroup.isPublish());
		node.setProperty(NodeUtils.getName("report"), consoleGroup.isReport());
		node.setProperty(NodeUtils.getName("sysAdmin"),
				consoleGroup.isSysAdmin());
		node.setProperty(NodeUtils.getName("manageDataGroup"),
				consoleGroup.isManageDataGroup());
		node.setProperty(NodeUtils.getName("sendMessage"),
				consoleGroup.isSendMessage());
		node.setProperty(NodeUtils.getName("locateMyTeam"),
				consoleGroup.isLocateMyTeam());
		node.setProperty(NodeUtils.getName("locateMyPeople"),
				consoleGroup.isLocateMyPeople());
		node.setProperty(NodeUtils.getName("emergencyPing"),
				consoleGroup.isEmergencyPing());
		node.setProperty(NodeUtils.getName("myAlertButton"),
				consoleGroup.isMyAlertButton());
		node.setProperty(NodeUtils.getName("touchBase"),
				consoleGroup.isTouchBase());
		node.setProperty(NodeUtils.getName("flexibleHomeScreen"), consoleGroup.isFlexibleHomeScreen());

		// A null or empty list writes an empty array, which replaces any earlier assignment
		// instead of leaving it on the node.
		if (personNodeList == null || personNodeList.isEmpty()) {
			NodeUtils.setProperty(node,
					NodeUtils.getName("consoleGroupAssignTo"), new Value[0]);
		} else {
			// NodeUtils.getValueArray turns the person nodes into the stored values.
			NodeUtils.setProperty(node,
					NodeUtils.getName("consoleGroupAssignTo"),
					NodeUtils.getValueArray(personNodeList));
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

	public boolean isSysAdmin() {
		return sysAdmin;
	}

	public void setSysAdmin(boolean sysAdmin) {
		this.sysAdmin = sysAdmin;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public List<Person> getAssignTo() {
		return assignTo;
	}

	public void setAssignTo(List<Person> assignTo) {
		this.assignTo = assignTo;
	}

	public void setPublish(boolean publish) {
		this.publish = publish;
	}

	public boolean isPublish() {
		return publish;
	}

	public void setReport(boolean report) {
		this.report = report;
	}

	public boolean isReport() {
		return report;
	}

	/**
	 * Sorts the given list in place and returns that same list; a null list returns null. Names
	 * are trimmed, and a null name counts as "", so unnamed groups sort first. The comparison is
	 * case-sensitive: names " b", null and "A" sort as null, "A", "b", and every uppercase letter
	 * sorts before every lowercase one.
	 */
	public static List<ConsoleGroup> sortByName(
			List<ConsoleGroup> consoleGroups) {
		if (consoleGroups != null) {
			Collections.sort(consoleGroups, new Comparator<ConsoleGroup>() {

				@Override
				public int compare(ConsoleGroup o1, ConsoleGroup o2) {
					String sortOrder1 = StringUtils.trimToEmpty(o1.getName());
					String sortOrder2 = StringUtils.trimToEmpty(o2.getName());
					return sortOrder1.compareTo(sortOrder2);
				}

			});
		}
		return consoleGroups;
	}

	public void setManageDataGroup(boolean manageDataGroup) {
		this.manageDataGroup = manageDataGroup;
	}

	public boolean isManageDataGroup() {
		return manageDataGroup;
	}

	public void setSendMessage(boolean sendMessage) {
		this.sendMessage = sendMessage;
	}

	public boolean isSendMessage() {
		return sendMessage;
	}

	public void setLocateMyTeam(boolean locateMyTeam) {
		this.locateMyTeam = locateMyTeam;
	}

	public boolean isLocateMyTeam() {
		return locateMyTeam;
	}

	public void setLocateMyPeople(boolean locateMyPeople) {
		this.locateMyPeople = locateMyPeople;
	}

	public boolean isLocateMyPeople() {
		return locateMyPeople;
	}

	public boolean isEmergencyPing() {
		return emergencyPing;
	}

	public void setEmergencyPing(boolean emergencyPing) {
		this.emergencyPing = emergencyPing;
	}

	public boolean isMyAlertButton() {
		return myAlertButton;
	}

	public void setMyAlertButton(boolean myAlertButton) {
		this.myAlertButton = myAlertButton;
	}

	public boolean isTouchBase() {
		return touchBase;
	}

	public void setTouchBase(boolean touchBase) {
		this.touchBase = touchBase;
	}

	public boolean isFlexibleHomeScreen() {
		return flexibleHomeScreen;
	}

	public void setFlexibleHomeScreen(boolean flexibleHomeScreen) {
		this.flexibleHomeScreen = flexibleHomeScreen;
	}
}
