/*
 * Copies named top-level subtrees of a Jackrabbit repository into another repository by way of XML
 * files in one fixed directory. The work is split across two runs. An export run opens the source
 * repository's "bamboo" workspace and writes each subtree in system-view form to "<name>.xml". A
 * later import run opens the target repository, ensures a "bamboo" workspace exists, registers
 * node types from CND files, and reads those files back in under the root. The fourth argument
 * picks the admin or device set of names, and the fifth picks export or import.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.TransientRepository;
import org.apache.jackrabbit.core.nodetype.NodeTypeManagerImpl;
import org.apache.tika.io.IOUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.Resource;

/**
 * Exports top-level nodes of one repository to XML files and imports them into another.
 */
public class MigrateJcr {
	/**
	 * Directory shared by the export and import runs; it ends in a slash because file names are
	 * appended directly, and it must already exist or the stream constructors fail.
	 */
	private static final String IN_EXP_PATH = "/home/bamboo/jcr_migrate/bamboo_xml/";

	/**
	 * Expects five arguments: source repository directory, target repository directory, CND
	 * directory, set type and operation; with fewer, the array access throws before any work
	 * starts.
	 */
	public static void main(String[] args) throws Exception {
		String fromJcr = args[0];
		String toJcr = args[1];
		String cndPath = args[2];
		String type = args[3];
		String op = args[4];

		// The set type is matched ignoring case but the operation is not, so "Export" falls
		// through both branches and the program exits without doing anything.
		if (type.equalsIgnoreCase("admin")) {

			if ("export".equals(op)) {
				System.out.println("from jcr=" + fromJcr);
				// Only the source repository is opened on export, so the second and third
				// arguments are read but have no effect in this branch.
				Session fsession = getFromSession(fromJcr);

				System.out.println("exporting Titles...");
				exportXml(fsession, "Titles");

				System.out.println("exporting Departments...");
				exportXml(fsession, "Departments");

				System.out.println("exporting Offices...");
				exportXml(fsession, "Offices");

				System.out.println("exporting ConsoleGroups...");
				exportXml(fsession, "ConsoleGroups");

				System.out.println("exporting DataGroups...");
				exportXml(fsession, "DataGroups");

				System.out.println("exporting MandatoryAlerts...");
				exportXml(fsession, "MandatoryAlerts");

				System.out.println("exporting LocateMyTeamProfiles...");
				exportXml(fsession, "LocateMyTeamProfiles");

				System.out.println("exporting Bess...");
				exportXml(fsession, "Bess");

				System.out.println("exporting OptionalAlerts...");
				exportXml(fsession, "OptionalAlerts");

				System.out.println("exporting TouchBases...");
				exportXml(fsession, "TouchBases");

				System.out.println("exporting Persons...");
				exportXml(fsession, "Persons");

				System.out.println("exporting Positions...");
				exportXml(fsession, "Positions");

				System.out.println("exporting EmergencyContacts...");
				exportXml(fsession, "EmergencyContacts");

				System.out.println("exporting PlanCategories...");
				exportXml(fsession, "PlanCategories");

				System.out.println("exporting ActivityCategories...");
				exportXml(fsession, "ActivityCategories");

				System.out.println("exporting Contacts...");
				exportXml(fsession, "Contacts");

				System.out.println("exporting ReferenceDatas...");
				exportXml(fsession, "ReferenceDatas");

				System.out.println("exporting Plans...");
				exportXml(fsession, "Plans");

				System.out.println("exporting MessageTemplates...");
				exportXml(fsession, "MessageTemplates");

				System.out.println("exporting Procedures...");
				exportXml(fsession, "Procedures");

				System.out.println("exporting UserRoles...");
				exportXml(fsession, "UserRoles");

				System.out.println("exporting Users...");
				exportXml(fsession, "Users");

				System.out.println("exporting RoleTempaltes...");
				exportXml(fsession, "RoleTemplates");

				System.out.println("exporting PlanTempaltes...");
				exportXml(fsession, "PlanTemplates");

				/* source workspace */
				fsession.logout();
				System.out.println("logout from jcr");
			} else if ("import".equals(op)) {

				// The admin import registers the full CND list, which includes every type in the
				// device list.
				Session tsession = getToSession(toJcr, getFromCnds(), cndPath);

				// Import order differs from export order; each import is resolved against whatever
				// earlier imports have already put in the workspace.
				System.out.println("importing Titles...");
				importXml(tsession, "Titles");

				System.out.println("importing Departments...");
				importXml(tsession, "Departments");

				System.out.println("importing Offices...");
				importXml(tsession, "Offices");

				System.out.println("importing Persons...");
				importXml(tsession, "Persons");

				System.out.println("importing DataGroups...");
				importXml(tsession, "DataGroups");

				System.out.println("importing Positions...");
				importXml(tsession, "Positions");

				System.out.println("importing EmergencyContacts...");
				importXml(tsession, "EmergencyContacts");

				System.out.println("importing PlanCategories...");
				importXml(tsession, "PlanCategories");

				System.out.println("importing ActivityCategories...");
				importXml(tsession, "ActivityCategories");

				System.out.println("importing Contacts...");
				importXml(tsession, "Contacts");

				System.out.println("importing ReferenceDatas...");
				importXml(tsession, "ReferenceDatas");

				System.out.println("importing Plans...");
				importXml(tsession, "Plans");

				// Each importXml already saves, so if a later import throws only that import is lost.
				tsession.save();
				System.out.println("importing MessageTemplates...");
				importXml(tsession, "MessageTemplates");

				System.out.println("importing Procedures...");
				importXml(tsession, "Procedures");

				System.out.println("importing LocateMyTeamProfiles...");
				importXml(tsession, "LocateMyTeamProfiles");

				System.out.println("importing Bess...");
				importXml(tsession, "Bess");

				System.out.println("importing OptionalAlerts...");
				importXml(tsession, "OptionalAlerts");

				System.out.println("importing MandatoryAlerts...");
				importXml(tsession, "MandatoryAlerts");

				System.out.println("importing UserRoles...");
				importXml(tsession, "UserRoles");

				System.out.println("importing Users...");
				importXml(tsession, "Users");

				System.out.println("importing RoleTempaltes...");
				importXml(tsession, "RoleTemplates");

				System.out.println("importing ConsoleGroups...");
				importXml(tsession, "ConsoleGroups");

				System.out.println("importing TouchBases...");
				importXml(tsession, "TouchBases");

				// Commits anything still pending before logout; importXml saves after each file,
				// so this normally has nothing left to write.
				tsession.save();

				tsession.logout();
				System.out.println("logout to jcr");
			}
		} else if (type.equalsIgnoreCase("device")) {

			if ("export".equals(op)) {
				System.out.println("from jcr=" + fromJcr);
				Session fsession = getFromSession(fromJcr);

				System.out.println("exporting Modules...");
				exportXml(fsession, "Modules");

				System.out.println("exporting Licenses...");
				exportXml(fsession, "Licenses");

				System.out.println("exporting AuditTrails...");
				exportXml(fsession, "AuditTrails");

				System.out.println("exporting Configurations...");
				exportXml(fsession, "Configurations");

				System.out.println("exporting My Alert Buttons...");
				exportXml(fsession, "MyAlertButtons");

				/* source workspace */
				fsession.logout();
				System.out.println("logout from jcr");
			} else if ("import".equals(op)) {

				// Device imports register only the smaller CND list, so any node type they use
				// must be defined in those files or already present in the target.
				Session tsession = getToSession(toJcr, getToCnds(), cndPath);

				System.out.println("importing Modules...");
				importXml(tsession, "Modules");

				System.out.println("importing Licenses...");
				importXml(tsession, "Licenses");

				System.out.println("importing My Alert Buttons...");
				importXml(tsession, "MyAlertButtons");

				System.out.println("importing Configurations...");
				importXml(tsession, "Configurations");

				/* target workspace */
				tsession.logout();
				System.out.println("logout to jcr");
			}
		}

		// Forces the JVM to end even if repository threads are still running after logout.
		System.exit(0);
	}

	/**
	 * Writes the whole workspace from the root to root.xml in the same directory and format as
	 * exportXml.
	 */
	public static void exportRootXml(Session session) {
		File outputFile = new File(IN_EXP_PATH + "root.xml");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(outputFile);
			// The two false flags keep binary property values and recurse into every descendant,
			// so the file holds the full subtree.
			session.exportSystemView("/", out, false, false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Closes the stream on success and on failure; a close error is swallowed so it cannot
			// mask an export exception.
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Maps the name to both the path and the file, so "Titles" exports the node "/Titles" to
	 * ".../bamboo_xml/Titles.xml".
	 */
	public static void exportXml(Session session, String file) {
		File outputFile = new File(IN_EXP_PATH + file + ".xml");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(outputFile);
			// A missing node or an unwritable file raises an exception here, which is rethrown
			// unchecked and stops the remaining exports.
			session.exportSystemView("/" + file, out, false, false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Reads root.xml back under "/" if the file exists, replacing any existing node whose
	 * identifier matches an incoming one.
	 */
	public static void importRootXml(Session session) {
		File inputFile = new File(IN_EXP_PATH + "root.xml");
		FileInputStream in = null;
		// A missing file is skipped without any message.
		if (inputFile.exists()) {
			try {
				in = new FileInputStream(inputFile);
				// With this behaviour, an existing node that has the same identifier as an
				// incoming node is removed together with its subtree before the incoming node is
				// added.
				session.importXML("/", in, ImportUUIDBehavior.IMPORT_UUID_COLLISION_REMOVE_EXISTING);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
	}

	public static void importXml(Session session, String file) {
		File inputFile = new File(IN_EXP_PATH + file + ".xml");
		FileInputStream in = null;
		if (inputFile.exists()) {
			try {
				// Checked before the import, since afterwards a node of this name would exist in
				// either case.
				boolean nodeExists = session.getRootNode().hasNode(file);
				in = new FileInputStream(inputFile);
				session.importXML("/", in, ImportUUIDBehavior.IMPORT_UUID_COLLISION_REMOVE_EXISTING);
				// the previously existing node of the same name is dropped in favour of the imported one
				if (nodeExists) {
					session.getRootNode().getNode(file).remove();
				}
				// each import is persisted on its own, so the device import (which has no save in
				// main) is kept too
				session.save();
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
	}

	/**
	 * TransientRepository starts the repository stored in this directory on first login and keeps
	 * it running while a session is open.
	 */
	public static Session getFromSession(String fromJcr) throws Exception {
		Repository frepository = new TransientRepository(new File(fromJcr));
		// Logs in to the named "bamboo" workspace, so the exported paths are relative to that
		// workspace's root.
		Session fsession = frepository.login(new SimpleCredentials("admin", "SOURCE_PASSWORD_PLACEHOLDER".toCharArray()), "bamboo");
		return fsession;
	}

	/**
	 * Returns a session on the target's "bamboo" workspace with every listed CND file registered;
	 * callers must log it out.
	 */
	public static Session getToSession(String toJcr, String[] cnds, String cndPath) throws Exception {
		Repository trepository = new TransientRepository(new File(toJcr));
		Session tsession = trepository.login(new SimpleCredentials("root", "TARGET_PASSWORD_PLACEHOLDER".toCharArray()));
		// Any failure here is reported as an existing workspace and ignored, so a different
		// creation error only shows up later, at the second login.
		try {
			tsession.getWorkspace().createWorkspace("bamboo");
		} catch (Exception ignored) {
			System.out.println("workspace already exists");
		}
		// A session stays bound to the workspace it logged in to, so a new login is needed to
		// reach "bamboo".
		tsession.logout();

		tsession = trepository.login(new SimpleCredentials("root", "TARGET_PASSWORD_PLACEHOLDER".toCharArray()), "bamboo");
		// An empty context that is used only to resolve "file:" locations into resources.
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext();
		NodeTypeManagerImpl nodeTypeManager = (NodeTypeManagerImpl) tsession.getWorkspace().getNodeTypeManager();
		// The CND directory is prefixed directly, so it must end with a path separator.
		for (String cnd : cnds) {
			Resource resource = ((ApplicationContext) context).getResource("file:" + cndPath + cnd);
			InputStream cndIn = resource.getInputStream();
			try {
				// The true flag re-registers node types that already exist, so repeated import
				// runs against the same target do not fail on type registration.
				nodeTypeManager.registerNodeTypes(cndIn, "text/x-jcr-cnd", true);
			} finally {
				IOUtils.closeQuietly(cndIn);
			}
		}
		return tsession;
	}

	/**
	 * CND file names used for the admin import, resolved against the CND directory argument.
	 */
	public static String[] getFromCnds() {
		return new String[] { "ActivityCategory.cnd", "Activity.cnd", "AuditTrail.cnd", "BambooMessage.cnd",
				"Bes.cnd", "Configuration.cnd", "ConsoleGroup.cnd", "Contact.cnd", "DataGroup.cnd", "Department.cnd",
				"EmergencyContact.cnd", "Geofence.cnd", "HomeScreenCategory.cnd", "HomeScreenContent.cnd",
				"IphoneCert.cnd", "IphoneIpa.cnd", "LastLocation.cnd", "Licencee.cnd", "License.cnd",
				"LocateMyTeamProfile.cnd", "Location.cnd", "MandatoryAlert.cnd", "MessageTemplate.cnd", "Module.cnd",
				"MyAlertButton.cnd", "MyAlertNote.cnd", "Office.cnd", "OptionalAlert.cnd", "OtherAttribute.cnd",
				"Person.cnd", "PersonGroup.cnd", "PersonItem.cnd", "PersonLocation.cnd", "PlanCategory.cnd",
				"Plan.cnd", "Position.cnd", "Procedure.cnd", "ReferenceData.cnd", "Relocation.cnd", "Role.cnd",
				"RolePosition.cnd", "RoleResponsibility.cnd", "RoleTemplate.cnd", "Scenario.cnd", "Screen.cnd",
				"Team.cnd", "Title.cnd", "TouchBase.cnd", "TouchBaseResponse.cnd", "TouchBaseResponseReply.cnd",
				"User.cnd", "UserRole.cnd" };
	}

	/**
	 * CND file names used for the device import.
	 */
	public static String[] getToCnds() {
		return new String[] { "License.cnd", "Licencee.cnd", "AuditTrail.cnd", "Module.cnd", "Configuration.cnd",
				"MyAlertButton.cnd", "MyAlertNote.cnd" };
	}

}
