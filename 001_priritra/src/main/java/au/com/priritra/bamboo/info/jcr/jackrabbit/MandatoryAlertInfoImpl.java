/*
 * Saves the mandatory alert node kept under the MandatoryAlerts root node and looks it up by path
 * or by identifier through the jcrTemplate. Saving copies the alert's properties and its assigned
 * people, which personInfo converts to nodes, onto the node. It then commits through this class's
 * own save override, which also stamps last-modified data.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.MandatoryAlertInfo;
import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.MandatoryAlert;

import java.util.Calendar;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository("mandatoryAlertInfo")
@Transactional 
public class MandatoryAlertInfoImpl extends CommonInfoImpl implements MandatoryAlertInfo {
	
	/**
	 * Every alert node created here gets this name, and findMandatoryAlertNode looks up
	 * MandatoryAlerts/Mandatory Alerts.
	 */
	private static final String MANDATORY_ALERT_NODE_NAME = "Mandatory Alerts";
	
	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;
	@Autowired
	private PersonInfo personInfo;
		
	@Override
	public Node findMandatoryAlertNode(){
		return super.findNodeByPath(jcrTemplate, "MandatoryAlerts" + "/" + MANDATORY_ALERT_NODE_NAME);
	}
	
	@Override
	public void save(final MandatoryAlert mandatoryAlert) {
		jcrTemplate.execute(new JcrCallback() {
			
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				Node mandatoryAlertNode = null;
				if(StringUtils.isEmpty(mandatoryAlert.getId())){
					Node root = session.getRootNode();  
					Node mandatoryAlerts = root.getNode("MandatoryAlerts");
					// A new alert always gets the fixed name, so the lookup path above finds the
					// node created here.
					mandatoryAlertNode = mandatoryAlerts.addNode(Text.escapeIllegalJcrChars(MANDATORY_ALERT_NODE_NAME), "bamboo:MandatoryAlert");		
				}else{
					mandatoryAlertNode = findById(mandatoryAlert.getId());
				}
				List<Node> personNodeList = personInfo.convert(session, mandatoryAlert.getAssignTo());
				MandatoryAlert.copyPropertiesToNode(mandatoryAlert, mandatoryAlertNode, personNodeList);
				// A null new name makes the override below skip its rename step.
				save(jcrTemplate, session, mandatoryAlertNode, mandatoryAlert, null);		
				return null;
			}
		});
	}
	
	/**
	 * Renames the node only when a new name is given, then updates the last-modified
	 * information (unless skipped) and saves the session.
	 */
	@Override
	public void save(JcrTemplate jcrTemplate, Session session, Node node, BaseModel baseModel, String newName) {
		try{
			// Renaming is skipped when node or newName is null or the name already matches.
			if(node != null && newName != null && !StringUtils.equals(node.getName(), newName)){
				jcrTemplate.rename(node, newName);
			}		
			if(!baseModel.isSkipUpdateLastModifiedDatetime()){
				// Sets jcr:lastModified, written as an expanded name, to the current time.
				node.setProperty("{http://www.jcp.org/jcr/1.0}lastModified", Calendar.getInstance());
				Authentication auth = SecurityContextHolder.getContext().getAuthentication();
				// lastModifiedBy is written only when a Spring Security authentication is present.
				if(auth != null){
					String username = auth.getName();
					node.setProperty("{http://www.jcp.org/jcr/1.0}lastModifiedBy", username);
				}
			}   
			session.save();		
			// Runs only after the session has been saved.
			BaseModel.setSystemProperties(node, baseModel);
		}catch(RepositoryException re){
			// Repository failures surface as an unchecked RuntimeException.
			throw new RuntimeException(re);
		}
	}

	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}
}
