package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.utils.WorkspaceUtils;

import java.io.InputStream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;

import org.apache.jackrabbit.core.nodetype.NodeTypeManagerImpl;
import org.springframework.core.io.Resource;
import org.springmodules.jcr.jackrabbit.JackrabbitSessionFactory;

/**
 * Session factory that registers node types from CND resources when the repository is set up.
 */
public class CustomSessionFactory extends JackrabbitSessionFactory {

	private Resource[] nodeDefinitions;

	/**
	 * The type of data being loaded - the CND format.
	 */
	private String contentType = "text/x-jcr-cnd";


	/**
	 * Register node types in Jackrabbit.
	 * Automatically create the workspace if it does not exist.
	 */
	@Override
	protected void registerNodeTypes() throws Exception {

		// Runs before the session is fetched, so that the workspace the session uses is present.
		WorkspaceUtils.createWorkspaceIfNotExists(this.getRepository(), this.getCredentials());

		Session session = this.getSession();
		try {
			Workspace ws = (session != null) ? session.getWorkspace() : null;
			// The stream-based registration below exists only on Jackrabbit's own NodeTypeManagerImpl.
			// Any other manager, or a missing session, silently skips registration.
			if (ws == null || !(ws.getNodeTypeManager() instanceof NodeTypeManagerImpl)) {
				return;
			}

			NodeTypeManagerImpl nodeTypeManager = (NodeTypeManagerImpl) ws.getNodeTypeManager();
			if (nodeDefinitions != null) {
				for (int i = 0; i < nodeDefinitions.length; i++) {
					Resource resource = nodeDefinitions[i];
					// Files are registered in array order, so types that other files refer to must
					// come earlier. The true flag re-registers types that already exist.
					InputStream in = resource.getInputStream();
					try {
						nodeTypeManager.registerNodeTypes(in, contentType, true);
					} finally {
						in.close();
					}
				}
			}
		} finally {
			if (session != null) {
				session.logout();
			}
		}
	}

	/**
	 * A new session first takes in what the other nodes of a cluster wrote (device data and audit
	 * are shared by the web apps), so a call reads the latest records.
	 */
	@Override
	public Session getSession() throws RepositoryException {
		Session session = super.getSession();
		session.refresh(false);
		return session;
	}

	/**
	 * With no definitions set, registration does nothing beyond creating the workspace.
	 */
	public void setNodeDefinitions(Resource[] nodeDefinitions) {
		this.nodeDefinitions = nodeDefinitions;
	}
}
