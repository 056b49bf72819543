package au.com.priritra.bamboo.utils;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.rmi.repository.URLRemoteRepository;
import org.h2.util.StringUtils;

/**
 * Utils for the workspace.
 *
 */
public class WorkspaceUtils {

	private static final Log LOG = LogFactory.getLog(WorkspaceUtils.class);
	
	/**
	 * Create the bamboo workspace if it doesn't exist (assuming that is possible).
	 * @param repository		the jcr repository
	 * @param credentials	credentials to use to access it
	 * @throws Exception		if logging in to the repository fails
	 */
	public static void createWorkspaceIfNotExists(Repository repository, Credentials credentials) throws Exception {
		// remote repositories are logged in to without credentials
		if (repository instanceof URLRemoteRepository) {
			// The credentials argument is not used on this branch.
			LOG.debug("Was a remote repository");
			URLRemoteRepository remoteRepository = (URLRemoteRepository)repository;
			Session session = remoteRepository.login();
			try {
				// Existence is checked first because JCR createWorkspace fails for a name that
				// already exists.
				String[] workspaceNames = session.getWorkspace().getAccessibleWorkspaceNames();
				boolean workspaceExists = false;
				for (String workspaceName : workspaceNames) {
					if (StringUtils.equals(workspaceName, "bamboo")) {
						workspaceExists = true;
					}
				}
				if (!workspaceExists) {
					session.getWorkspace().createWorkspace("bamboo");
				}
			} catch (Exception e) {
				// failures while listing or creating workspaces are ignored
				return;
			} finally {
				// Logout runs in finally, so the session is released even when the catch returns
				// early.
				session.logout();
			}
		
		// otherwise log in with the given credentials and try to create the workspace
		} else {
			// On both branches, login happens outside the try, so a login failure is the only
			// exception that reaches the caller.
			Session session = repository.login(credentials);
			try {
				String[] workspaceNames = session.getWorkspace().getAccessibleWorkspaceNames();
				boolean workspaceExists = false;
				for (String workspaceName : workspaceNames) {
					if (StringUtils.equals(workspaceName, "bamboo")) {
						workspaceExists = true;
					}
				}
				if (!workspaceExists) {
					session.getWorkspace().createWorkspace("bamboo");
				}
			} catch (Exception e) {
				// failures while listing or creating workspaces are ignored
				return;
			} finally {
				session.logout();
			}
		}
	}
	
}
