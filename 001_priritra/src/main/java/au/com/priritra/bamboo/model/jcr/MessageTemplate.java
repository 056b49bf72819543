/*
 * Maps an email or SMS message template between a JCR node and a Jackson-serialized bean, using
 * the same data-group rules as LocateMyTeamProfile. getInstance reads name, type, content and
 * externalId, and reads subject only when the type equals TYPE_EMAIL. copyPropertiesToNode writes
 * every field back, including subject for any type. getAction checks the logged-in user on each
 * call to choose an edit or view-only button style.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class MessageTemplate extends BaseModel {
	
	public final static String TYPE_EMAIL = "email";
	public final static String TYPE_SMS = "sms";
	
	private String name;
	private String type;
	private String subject;
	private String content;
	
	private List<DataGroup> dataGroups = new ArrayList<DataGroup>();
	
	public static MessageTemplate getInstance(Node node, List<DataGroup> dataGroups) throws RepositoryException{
		MessageTemplate template = null;
		if (node != null){
			template = new MessageTemplate();
			setSystemProperties(node, template);
			
			template.setName(NodeUtils.getString(node, "name"));
			template.setType(NodeUtils.getString(node, "type"));
			template.setContent(NodeUtils.getString(node, "content"));
			template.setExternalId(NodeUtils.getString(node, "externalId"));
			template.setDataGroups(dataGroups);
			
			// For TYPE_SMS or any other type, subject stays null even if the node stores one.
			if (TYPE_EMAIL.equals(template.getType())) {
				template.setSubject(NodeUtils.getString(node, "subject"));
			}
		}
		return template;
	}
	
	public static void copyPropertiesToNode(MessageTemplate template, Node node, List<Node> dataGroups) throws RepositoryException{
		node.setProperty(NodeUtils.getName("name"), template.getName());
		// Subject is written whatever the type, so a non-email template loaded by getInstance
		// writes back the null subject it was read with.
		node.setProperty(NodeUtils.getName("subject"), template.getSubject());
		node.setProperty(NodeUtils.getName("type"), template.getType());
		node.setProperty(NodeUtils.getName("content"), template.getContent());
		node.setProperty(NodeUtils.getName("externalId"), template.getExternalId()); 
		// Data-group properties change only for a template with no id, when no one is logged in,
		// or for ROLE_SYSTEM_ADMIN or ROLE_MANAGE_DATA_GROUP; otherwise the stored groups stay as
		// they are.
		if (StringUtils.isEmpty(template.getId())
				|| Constants.getLoggedInUser() == null || Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
				|| Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")) {
			node.setProperty(NodeUtils.getName("dataGroups"), NodeUtils.getValueArray(dataGroups));
			node.setProperty(NodeUtils.getName("dataGroupIds"), template.getDataGroupIds());
		}
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public List<DataGroup> getDataGroups() {
		return dataGroups;
	}

	public void setDataGroups(List<DataGroup> dataGroups) {
		this.dataGroups = dataGroups;
	}
	
	@JsonIgnore
	public String getDataGroupIds() {
		// Joins each group's toString with single spaces; a null list gives "".
		return dataGroups !=null ? StringUtils.join(dataGroups, " ") : "";
	}
	
	public String getAction() {
		String action = "actionButtonViewOnly";
		if (Constants.getLoggedInUser() != null){
			if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")){
				action = "actionButton";
			} else if (dataGroups != null && !dataGroups.isEmpty()){
				List<String> dataGroupIds = Constants.getLoggedInUser().getDataGroupIds();
				for (DataGroup dg: dataGroups){
					// The isNotEmpty check stops an empty id from granting write access.
					if (dg.isWrite() && dataGroupIds.contains(dg.getId()) && StringUtils.isNotEmpty(dg.getId())) {
						action = "actionButton";
						break;
					}
				}
			}
			else if (Constants.getLoggedInUser().isUserInRole("ROLE_DATA_GROUP_WRITE")) {
				action = "actionButton";
			}
		}
		return action;
	}
	
	@JsonIgnore
	public Boolean getIsActionViewOnly() {
		// True exactly when getAction falls through to the view-only style. Kept out of JSON,
		// while the action string itself is serialized.
		return "actionButtonViewOnly".equals(getAction());
	}
	
}
