/*
 * Command-line tool that copies content between two Jackrabbit repositories on disk in two
 * separate runs. An export run writes selected top-level nodes of the source repository's bamboo
 * workspace to XML files in a fixed directory, and an import run reads those files into the target
 * repository. main chooses the node names from the type argument (admin or device) and the
 * direction from the op argument, then calls exportXml or importXml once per name on a single
 * session. Before an import, getToSession makes sure the bamboo workspace exists and registers CND
 * node types before any XML is read. Export and import are linked only through the directory in
 * IN_EXP_PATH.
 */
package au.com.priritra.bamboo.utils;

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
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.Resource;

public class MigrateJcr {

	/**
	 * Absolute directory for the XML files. The trailing slash lets callers append a name
	 * directly, so "Titles" becomes /deploy/jackrabbit/bamboo_xml/Titles.xml, and export and
	 * import use the same rule.
	 */
	private static final String IN_EXP_PATH = "/deploy/jackrabbit/bamboo_xml/";
	
	/**
	 * Expects five arguments in this order: source repository directory, target repository
	 * directory, CND directory, type and op. With fewer than five it fails with an index exception
	 * before doing any work. The type match ignores case, but op must be exactly export or import;
	 * any other combination does nothing and still exits with status 0.
	 */
	public static void main(String[] args) throws Exception {

		String fromJcr = args[0];
		String toJcr = args[1];
		String cndPath = args[2];
		String type = args[3];
		String op = args[4];		
				
		if (type.equalsIgnoreCase("admin")) {

			if ("export".equals(op)) {
		       
				System.out.println("from jcr=" + fromJcr);
		        // An export needs only the source repository, so toJcr and cndPath are read but
		        // not used on this path.
		        Session fsession = getFromSession(fromJcr);
		        
		        //admin
		        System.out.println("exporting Titles...");
		        exportXml(fsession, "Titles");
		        System.out.println("exporting Departments...");
		        exportXml(fsession, "Departments");
		        System.out.println("exporting Offices...");
		        exportXml(fsession, "Offices");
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
		        System.out.println("exporting UserRoles...");
		        exportXml(fsession, "UserRoles");
		        System.out.println("exporting Users...");
		        exportXml(fsession, "Users");
		        System.out.println("exporting RoleTempaltes...");
		        exportXml(fsession, "RoleTemplates");
		        // Logout happens only after all exports. If any exportXml throws, the exception
		        // leaves main, and neither logout nor System.exit runs.
		        fsession.logout();
		        System.out.println("logout from jcr");			

			} else if ("import".equals(op)) {

		        // The admin import registers the getFromCnds type list in the target before any
		        // file is imported, so those node types are known when importXml runs.
		        Session tsession = getToSession(toJcr, getFromCnds(), cndPath);
		        
		        //admin
		        System.out.println("importing Titles...");
		       	importXml(tsession, "Titles");
		        System.out.println("importing Departments...");
		       	importXml(tsession, "Departments");
		        System.out.println("importing Offices...");
		       	importXml(tsession, "Offices");
				System.out.println("importing Persons...");
		       	importXml(tsession, "Persons");	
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
		       	System.out.println("importing UserRoles...");
		       	importXml(tsession, "UserRoles");
				System.out.println("importing Users...");
		       	importXml(tsession, "Users");
		       	System.out.println("importing RoleTemplates...");
		       	importXml(tsession, "RoleTemplates");
		       	tsession.logout();	
		        System.out.println("logout to jcr");			

			}
			
		} else if (type.equalsIgnoreCase("device")) {

			if ("export".equals(op)) {
		       
				System.out.println("from jcr=" + fromJcr);
		        Session fsession = getFromSession(fromJcr);
		        
		        //device
		        System.out.println("exporting Modules...");
		        exportXml(fsession, "Modules");
		        System.out.println("exporting Licenses...");
		        exportXml(fsession, "Licenses");
		        System.out.println("exporting Configurations...");
		        exportXml(fsession, "Configurations");
		        System.out.println("exporting My Alert Buttons...");
		        exportXml(fsession, "MyAlertButtons");
		        fsession.logout();
		        System.out.println("logout from jcr");		       
		        		        
			} else if ("import".equals(op)) {

		        // The device import registers the shorter getToCnds list instead.
		        Session tsession = getToSession(toJcr, getToCnds(), cndPath);

				//device
		        System.out.println("importing Modules...");
		       	importXml(tsession, "Modules");
				System.out.println("importing Licenses...");
		       	importXml(tsession, "Licenses");
		        // Unlike the device export above, MyAlertButtons is imported before
		        // Configurations.
		        System.out.println("importing My Alert Buttons...");
		       	importXml(tsession, "MyAlertButtons");
				System.out.println("importing Configurations...");
		       	importXml(tsession, "Configurations");		       			
		       	tsession.logout();
		        System.out.println("logout to jcr");	       	
			}
		}
					
		// Ends the JVM with status 0 whenever main reaches this line, including when no branch
		// matched.
		System.exit(0);
	}

	/**
	 * Writes the subtree rooted at the top-level node /file to IN_EXP_PATH/file.xml in system
	 * view, replacing any existing file. The two false flags keep binary values and export the
	 * whole subtree rather than just the node. Any failure, including a missing node, is rethrown
	 * as an unchecked exception, and the stream is closed in every case.
	 */
	public static void exportXml(Session session, String file) {

		File outputFile = new File(IN_EXP_PATH + file + ".xml");    
		FileOutputStream out = null;
	
		try {
			out = new FileOutputStream(outputFile);
			
			session.exportSystemView("/" + file, out, false, false);
			
		} catch(Exception e) {
			throw new RuntimeException(e);
										
		} finally {
			IOUtils.closeQuietly(out);
		}		

	}
	
	/**
	 * Loads IN_EXP_PATH/file.xml under the root of the session's workspace and then saves. If the
	 * file does not exist, the call silently does nothing. Errors are rethrown as unchecked
	 * exceptions, and the stream is always closed.
	 */
	public static void importXml(Session session, String file) {
		
		File inputFile = new File(IN_EXP_PATH + file + ".xml");    
		FileInputStream in = null;
		
		if(inputFile.exists()) {
			try {
				
				// Checked before the import, so the flag tells whether a node with this name was
				// already present, not whether the import created one.
				boolean nodeExists = session.getRootNode().hasNode(file);
				
				in = new FileInputStream(inputFile);
				// With this UUID behaviour, any node already in the workspace whose UUID matches
				// an incoming node is removed so the incoming node takes its place.
				session.importXML("/", in, ImportUUIDBehavior.IMPORT_UUID_COLLISION_REMOVE_EXISTING);
				
				// If the name existed beforehand, the node that getNode returns for that name is
				// removed. Nothing reaches the repository until save is called.
				if(nodeExists) {
					session.getRootNode().getNode(file).remove();
				}

				// One save per file, so each file's import and removal are persisted together.
				session.save();						

			} catch(Exception e) {
				throw new RuntimeException(e);
										
			} finally {
				IOUtils.closeQuietly(in);
			}
		}	
	}
		
	/**
	 * Opens the source repository from its directory and logs in straight to its bamboo workspace,
	 * which must already exist there.
	 */
	public static Session getFromSession(String fromJcr) throws Exception {
		
		Repository frepository = new TransientRepository(new File(fromJcr));
        Session fsession = 	frepository.login(new SimpleCredentials("admin", "password".toCharArray()), "bamboo");
        
        return fsession;
        
	}	
	
	/**
	 * Returns a session on the target's bamboo workspace with the given CND files registered.
	 * Creating a workspace needs an existing session, so it first logs in to the default
	 * workspace, then logs out and logs in again to bamboo.
	 */
	public static Session getToSession(String toJcr, String[] cnds, String cndPath) throws Exception {
		
		Repository trepository = new TransientRepository(new File(toJcr));
		Session tsession = trepository.login(new SimpleCredentials("admin", "password".toCharArray()));		
		
		try {
			tsession.getWorkspace().createWorkspace("bamboo");	
		} catch (Exception e) {
			System.out.println("workspace already exists");
		}
		tsession.logout();		
		tsession = trepository.login(new SimpleCredentials("admin", "password".toCharArray()), "bamboo");
		// The application context is used only to resolve file: locations into readable resources.
		// cndPath must therefore end with a separator: /cnd/ plus User.cnd gives
		// file:/cnd/User.cnd.
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext();
		NodeTypeManagerImpl nodeTypeManager = (NodeTypeManagerImpl) tsession.getWorkspace().getNodeTypeManager();
		
		for(String cnd : cnds){
			Resource resource = context.getResource("file:" + cndPath + cnd);
			InputStream cndIn = resource.getInputStream();
			try {
				// Files are registered one at a time in array order. The true flag re-registers
				// types that already exist instead of failing.
				nodeTypeManager.registerNodeTypes(cndIn, "text/x-jcr-cnd", true);
			} finally {
				IOUtils.closeQuietly(cndIn);
			}
		}
		
		return tsession;
	}
	
	/**
	 * CND file names, relative to cndPath, that are registered for the admin import.
	 */
	public static String[] getFromCnds() {
		return new String[] {"User.cnd",
		"UserRole.cnd",
		"Title.cnd", 
		"Person.cnd", 
		"PersonItem.cnd", 
		"Position.cnd", 
		"EmergencyContact.cnd",
		"PlanCategory.cnd",
		"Plan.cnd",
		"MessageTemplate.cnd",
		"Scenario.cnd",
		"ActivityCategory.cnd",
		"Activity.cnd",
		"Screen.cnd",
		"ReferenceData.cnd",
		"Contact.cnd", 
		"RoleTemplate.cnd",
		"RoleResponsibility.cnd",
		"Role.cnd",
		"RolePosition.cnd",
		"Team.cnd",
		"Relocation.cnd",
        "Procedure.cnd", 
        "Department.cnd", 
        "Office.cnd", 
        "OtherAttribute.cnd",
		"MyAlertButton.cnd",
		"MyAlertNote.cnd"};	
	}
	
	/**
	 * CND files registered for the device import. The last two names also appear in getFromCnds.
	 */
	public static String[] getToCnds() {
		return new String[] {
        "License.cnd",
        "Licencee.cnd",
        "AuditTrail.cnd",
        "Module.cnd",
        "Configuration.cnd",
        "MyAlertButton.cnd",
        "MyAlertNote.cnd"
		};	
	}
	
}
