/*
 * Sets up and maintains the content repository that a Spring service publishes to client devices.
 * On start-up, its init methods seed default groups, the admin user, module entries, the global
 * configuration, plan categories, reference data, the client license and the mandatory alert. Most
 * of these are created only when missing, and a few are upgraded in place. Publishing also runs
 * through it: nodes changed since the last published time are written as XML files under the
 * configured publish path, and importXml reads such a tree back recursively and deletes it. The
 * last published time comes from the global configuration through findLastPublished and
 * getLastPublishedTime, so that configuration must exist before any export or import runs.
 * Per-type logic beans resolve which persons a changed node affects, and most raw repository work
 * is passed to RepositoryCommonInfo.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.ModuleInfo;
import au.com.priritra.bamboo.info.PlanCategoryInfo;
import au.com.priritra.bamboo.info.RepositoryCommonInfo;
import au.com.priritra.bamboo.model.ClientLicense;
import au.com.priritra.bamboo.model.api.admin.BulkSend;
import au.com.priritra.bamboo.model.api.admin.CategoryCode;
import au.com.priritra.bamboo.model.api.admin.CountryCode;
import au.com.priritra.bamboo.model.api.pub.PublishDetail;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.License;
import au.com.priritra.bamboo.model.jcr.MandatoryAlert;
import au.com.priritra.bamboo.model.jcr.Module;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.utils.NodeUtils;
import au.com.priritra.bamboo.utils.PublishFilenameComparator;
import au.com.priritra.bamboo.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Item;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implements Manage Repository
 */
@Service("repositoryLogic")
@Transactional
public class RepositoryLogicImpl implements RepositoryLogic {
    /**
     * Logger shared by the export methods, which log a RepositoryException before rethrowing it,
     * and by the affected-person lookup, which logs at debug and warn level.
     */
    private static final Log LOG = LogFactory.getLog(RepositoryLogicImpl.class);

    /**
     * Property values injected at start-up. Apart from adminPassword, which
     * initDefaultAdminUserNodes gives to a newly created admin, they are read only by
     * initDefaultConfigurations. There they serve as defaults for a new global configuration or
     * fill empty fields of an existing one. A changed property therefore does not reach a
     * configuration field that already holds a value, except the iPhone download path, which is
     * always realigned.
     */
    @Autowired
    @Value("${mail.host}")
    private String mailHost;

    @Autowired
    @Value("${mail.port}")
    private String mailPort;

    @Autowired
    @Value("${mail.username}")
    private String mailUsername;

    @Autowired
    @Value("${mail.password}")
    private String mailPassword;

    /**
     * Default publish path for a new configuration only. The export and import methods read the
     * path from the saved configuration through getPublishPath, each hiding this field with a
     * local of the same name.
     */
    @Autowired
    @Value("${bamboo.xml.path}")
    private String publishPath;

    @Autowired
    @Value("${bamboo.default.datetime.format}")
    private String datetimeFormat;

    @Autowired
    @Value("${bamboo.config.default.noreply.email}")
    private String defaultNoReplyEmail;

    @Autowired
    @Value("${bamboo.config.default.server.url}")
    private String defaultServerUrl;

    @Autowired
    @Value("${bamboo.config.default.server.protocol}")
    private String defaultServerProtocol;

    @Autowired
    @Value("${bamboo.static.iphone.folder}")
    private String iphoneUploadPath;

    @Autowired
    @Value("${bamboo.static.iphone.cert.folder}")
    private String iphoneCertUploadPath;

    /**
     * Unlike the other defaults, an existing configuration is made to match this value on every
     * run of initDefaultConfigurations.
     */
    @Autowired
    @Value("${bamboo.static.iphone.path}")
    private String iphoneDownloadPath;

    @Autowired
    @Value("${static.content.url}")
    private String staticContentUrl;

    @Autowired
    @Value("${bamboo.xmpp.server}")
    private String xmppServer;

    @Autowired
    @Value("${bamboo.xmpp.port}")
    private String xmppPort;

    @Autowired
    @Value("${bamboo.xmpp.console.user}")
    private String xmppConsoleUser;

    @Autowired
    @Value("${bamboo.xmpp.console.password}")
    private String xmppConsolePassword;

    @Autowired
    @Value("${ldap.type}")
    private String ldapType;

    @Autowired
    @Value("${ldap.ad.url}")
    private String ldapAdUrl;

    @Autowired
    @Value("${ldap.ad.domain}")
    private String ldapAdDomain;

    @Autowired
    @Value("${ldap.url}")
    private String ldapUrl;

    @Autowired
    @Value("${ldap.baseDn}")
    private String ldapBaseDn;

    @Autowired
    @Value("${ldap.userBaseDn}")
    private String ldapUserBaseDn;

    @Autowired
    @Value("${ldap.adminDn}")
    private String ldapAdminDn;

    @Autowired
    @Value("${ldap.adminPassword}")
    private String ldapAdminPassword;

    /**
     * Parsed with Integer.parseInt, so a value that is not a whole number makes
     * initDefaultConfigurations throw NumberFormatException whenever it needs this default.
     */
    @Autowired
    @Value("${session.timeout}")
    private String sessionTimeout;

    @Autowired
    @Value("${bamboo.admin.user}")
    private String adminUser;

    @Autowired
    @Value("${bamboo.admin.password}")
    private String adminPassword;

    /**
     * Reads and saves the single global configuration, which holds the publish path, the last
     * published datetime and the publish progress fields used below.
     */
    @Autowired
    private ConfigurationLogic configurationLogic;

    /**
     * Does most raw repository work: workspaces and root folders, XML export and import, the query
     * for nodes changed within a time window, version history and cache managers.
     */
    @Autowired
    private RepositoryCommonInfo repositoryCommonInfo;

    /**
     * moduleInfo checks and saves module nodes by path; moduleLogic is used where a Module object
     * is needed, to delete it or change its URL.
     */
    @Autowired
    private ModuleInfo moduleInfo;

    @Autowired
    private ModuleLogic moduleLogic;

    /**
     * Category lookups go through planCategoryLogic, and most category saves go through
     * planCategoryInfo.
     */
    @Autowired
    private PlanCategoryLogic planCategoryLogic;

    @Autowired
    private PlanCategoryInfo planCategoryInfo;

    @Autowired
    private ReferenceDataLogic referenceDataLogic;

    @Autowired
    private LicenseLogic licenseLogic;

    @Autowired
    private EmergencyContactLogic emergencyContactLogic;

    @Autowired
    private ConsoleGroupLogic consoleGroupLogic;

    /**
     * Used both to create the admin account and, in findPersonsAffected, to resolve persons
     * touched by changed person nodes.
     */
    @Autowired
    private PersonLogic personLogic;

    /**
     * From here to the last field, every bean except mandatoryAlertLogic is used only by
     * findPersonsAffected, one per node type, to list the ids of persons a changed node affects.
     */
    @Autowired
    private TitleLogic titleLogic;

    @Autowired
    private OfficeLogic officeLogic;

    @Autowired
    private DepartmentLogic departmentLogic;

    @Autowired
    private PlanLogic planLogic;

    @Autowired
    private ScenarioLogic scenarioLogic;

    @Autowired
    private ActivityCategoryLogic activityCategoryLogic;

    @Autowired
    private ActivityLogic activityLogic;

    @Autowired
    private RoleLogic roleLogic;

    @Autowired
    private RolePositionLogic rolePositionLogic;

    @Autowired
    private TeamLogic teamLogic;

    @Autowired
    private RelocationLogic relocationLogic;

    @Autowired
    private ProcedureLogic procedureLogic;

    @Autowired
    private MessageTemplateLogic messageTemplateLogic;

    @Autowired
    private PositionLogic positionLogic;

    @Autowired
    private LocateMyTeamProfileLogic locateMyTeamProfileLogic;

    @Autowired
    private ThirdPartyContactLogic thirdPartyContactLogic;

    @Autowired
    private DataGroupLogic dataGroupLogic;

    @Autowired
    private RoleResponsibilityLogic roleResponsibilityLogic;

    /**
     * Used only by initMandatoryAlert to make sure the single mandatory alert exists.
     */
    @Autowired
    private MandatoryAlertLogic mandatoryAlertLogic;

    @Autowired
    private OptionalAlertLogic optionalAlertLogic;

    @Autowired
    private HomeScreenCategoryLogic homeScreenCategoryLogic;

    @Autowired
    private HomeScreenContentLogic homeScreenContentLogic;

    @Override
    public void createWorkSpace() {
        // Runs inside the class-level transaction, unlike the folder initialisers below, which
        // each start a new one.
        repositoryCommonInfo.createWorkspaces();
    }

    /**
     * With REQUIRES_NEW, the caller's transaction is suspended and the folder is created and
     * committed in a separate transaction, so it stays even if the caller later rolls back.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void createRootFolderIfNotExists(String folder) {
        repositoryCommonInfo.createRootFolderIfNotExists(folder);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void createDeviceDataRootFolderIfNotExists(String folder) {
        // Also called by removeDeletedNodes to recreate the DeletedNodes folder after it has been
        // removed.
        repositoryCommonInfo.createDeviceDataRootFolderIfNotExists(folder);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void createDeviceAuditRootFolderIfNotExists(String folder) {
        repositoryCommonInfo.createDeviceAuditRootFolderIfNotExists(folder);
    }

    /**
     * Creates the SYS_ADMIN console group with every permission switched on. An existing group is
     * left as it is, so permissions changed later survive a restart. initDefaultAdminUserNodes
     * looks this group up, so this method must run before it.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void initDefaultGroupNodes() {
        // if console group node does not exist
        if (consoleGroupLogic.findByCode("SYS_ADMIN") == null) {
            ConsoleGroup group = new ConsoleGroup();
            group.setCode("SYS_ADMIN");
            group.setName("System Admin Group");
            group.setRead(true);
            group.setWrite(true);
            group.setSysAdmin(true);
            group.setPublish(true);
            group.setReport(true);
            group.setSendMessage(true);
            group.setManageDataGroup(true);
            consoleGroupLogic.save(group);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void initDefaultUserRoleNodes() {

    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void initDefaultAdminUserNodes() {
        // if admin user node does not exist, create new admin user
        Person admin = personLogic.findByUsername(Constants.ADMIN_USER);
        // When no account has the admin user name, one is created, saved, added to LDAP and
        // appended to the SYS_ADMIN group. When the account exists, its password and other fields
        // are not changed; only its group membership is checked.
        if (admin == null) {
            Person person = new Person();
            person.setUsername(Constants.ADMIN_USER);
            person.setFirstName("super");
            person.setLastName("admin");
            // Taken directly from the admin password property, and only when the account is first
            // created.
            person.setPassword(adminPassword);
            person.setEmail("admin@mailhost.example");
            person.setStatusCode("active");
            // getID gives the default zone's ID.
            person.setTimeZoneId(Calendar.getInstance().getTimeZone().getID()); // set to default timezone
            personLogic.save(person);

            // add new user to ldap
            personLogic.addUserToLdap(person);

            // add user account to console group
            ConsoleGroup group = consoleGroupLogic.findByCode("SYS_ADMIN");
            // group is null if SYS_ADMIN has not been created, and getId would then throw
            // NullPointerException. The current member list is read, extended and written back
            // whole with setAssignTo, so existing members are kept.
            List<Person> persons = consoleGroupLogic.findPersons(group.getId());
            persons.add(person);
            group.setAssignTo(persons);
            consoleGroupLogic.save(group);
        } else {
            // if admin account exist, check account is in console group SYS_ADMIN group
            // if not, add account into the group
            ConsoleGroup group = consoleGroupLogic.findByCode("SYS_ADMIN");
            List<Person> persons = consoleGroupLogic.findPersons(group.getId());
            // List.contains compares members with Person.equals. The group is saved only when the
            // admin is missing from it, so a group that already lists the admin is not rewritten.
            if (!persons.contains(admin)) {
                persons.add(admin);
                group.setAssignTo(persons);
                consoleGroupLogic.save(group);
            }
        }
    }

    /**
     * Registers each client module by code and API URL, once. Each block looks up the node at
     * Modules/ followed by the code, and saves a new Module with that code only when the lookup
     * returns null. Rerunning the method therefore adds no duplicates and never overwrites a URL
     * that has been edited. The exceptions are the iPhone manifest module, which is removed, and
     * the iOS manifest.plist module, whose URL is migrated.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void initDefaultModuleNodes() {
        // audit trail
        if (moduleInfo.findNodeByPath("Modules/AUDIT_TRAIL") == null) {
            Module module = new Module();
            module.setCode("AUDIT_TRAIL");
            module.setUrl("/api/audit/");
            moduleInfo.save(module);
        }

        // emergency contacts
        if (moduleInfo.findNodeByPath("Modules/EMERGENCY_CONTACTS") == null) {
            Module module = new Module();
            module.setCode("EMERGENCY_CONTACTS");
            module.setUrl("/api/contact/emergency/list/");
            moduleInfo.save(module);
        }

        // call tree
        if (moduleInfo.findNodeByPath("Modules/CALL_TREE") == null) {
            Module module = new Module();
            module.setCode("CALL_TREE");
            module.setUrl("/api/calltree/list/");
            moduleInfo.save(module);
        }

        // plans
        if (moduleInfo.findNodeByPath("Modules/MY_PLANS") == null) {
            Module module = new Module();
            module.setCode("MY_PLANS");
            module.setUrl("/api/plan/list/");
            moduleInfo.save(module);
        }

        // scenarios
        if (moduleInfo.findNodeByPath("Modules/MY_SCENARIOS") == null) {
            Module module = new Module();
            module.setCode("MY_SCENARIOS");
            module.setUrl("/api/scenario/list/");
            moduleInfo.save(module);
        }

        // team list
        if (moduleInfo.findNodeByPath("Modules/TEAM_LIST") == null) {
            Module module = new Module();
            module.setCode("TEAM_LIST");
            module.setUrl("/api/team/list/");
            moduleInfo.save(module);
        }

        // contact list
        if (moduleInfo.findNodeByPath("Modules/CONTACT_LIST") == null) {
            Module module = new Module();
            module.setCode("CONTACT_LIST");
            module.setUrl("/api/contact/list/");
            moduleInfo.save(module);
        }

        // my roles
        if (moduleInfo.findNodeByPath("Modules/MY_ROLES") == null) {
            Module module = new Module();
            module.setCode("MY_ROLES");
            module.setUrl("/api/role/list/");
            moduleInfo.save(module);
        }

        // activity list
        if (moduleInfo.findNodeByPath("Modules/ACTIVITY_LIST") == null) {
            Module module = new Module();
            module.setCode("ACTIVITY_LIST");
            module.setUrl("/api/activity/list/");
            moduleInfo.save(module);
        }

        // relocation list
        if (moduleInfo.findNodeByPath("Modules/RELOCATION_LIST") == null) {
            Module module = new Module();
            module.setCode("RELOCATION_LIST");
            module.setUrl("/api/relocation/list/");
            moduleInfo.save(module);
        }

        // remove obsolete iphone manifest url module
        Module iphoneManifestModule = moduleLogic.findByPath("Modules/IPHONE_MANIFEST_URL");
        // Checked on every run, so this module is deleted on each start-up whenever it is present.
        if (iphoneManifestModule != null) {
            moduleInfo.delete(iphoneManifestModule);
        }

        // app version (ie: /api/appversion/)
        if (moduleInfo.findNodeByPath("Modules/APP_VERSION") == null) {
            Module module = new Module();
            module.setCode("APP_VERSION");
            module.setUrl("/api/appversion/");
            moduleInfo.save(module);
        }

        // manifest.plist url for ios devices
        Module manifestPlistModule = moduleLogic.findByPath("Modules/IOS_MANIFEST_PLIST_URL");
        // Three cases. If the module is missing, it is created with the /pub/ URL. If it holds
        // exactly /api/mobile/ios/manifest.plist/, it is rewritten to
        // /api/mobile/ios/pub/manifest.plist/. If it holds any other URL, it is left untouched, so
        // a custom URL is kept.
        if (manifestPlistModule == null) {
            Module module = new Module();
            module.setCode("IOS_MANIFEST_PLIST_URL");
            module.setUrl("/api/mobile/ios/pub/manifest.plist/");
            moduleInfo.save(module);
        } else {
            // StringUtils.equals is null-safe, so a module with no URL falls into the untouched
            // case instead of throwing.
            if (StringUtils.equals(manifestPlistModule.getUrl(), "/api/mobile/ios/manifest.plist/")) {
                manifestPlistModule.setUrl("/api/mobile/ios/pub/manifest.plist/");
                moduleInfo.save(manifestPlistModule);
            }
        }

        // last published (ie: /api/publish/last-published/)
        if (moduleInfo.findNodeByPath("Modules/LAST_PUBLISHED") == null) {
            Module module = new Module();
            module.setCode("LAST_PUBLISHED");
            module.setUrl("/api/publish/last-published/");
            moduleInfo.save(module);
        }

        // device data date (ie: /api/publish/device-data-date/)
        if (moduleInfo.findNodeByPath("Modules/DEVICE_DATA_DATE") == null) {
            Module module = new Module();
            module.setCode("DEVICE_DATA_DATE");
            module.setUrl("/api/publish/device-data-date/");
            moduleInfo.save(module);
        }

        // device notifications register
        if (moduleInfo.findNodeByPath("Modules/DEVICE_NOTIFICATIONS_REGISTER") == null) {
            Module module = new Module();
            module.setCode("DEVICE_NOTIFICATIONS_REGISTER");
            module.setUrl("/api/notification/register/");
            moduleInfo.save(module);
        }

        // message template list
        if (moduleInfo.findNodeByPath("Modules/MESSAGE_TEMPLATE_LIST") == null) {
            Module module = new Module();
            module.setCode("MESSAGE_TEMPLATE_LIST");
            module.setUrl("/api/messagetemplate/list/");
            moduleInfo.save(module);
        }

        // procedure list
        if (moduleInfo.findNodeByPath("Modules/PROCEDURE_LIST") == null) {
            Module module = new Module();
            module.setCode("PROCEDURE_LIST");
            module.setUrl("/api/procedure/list/");
            moduleInfo.save(module);
        }

        // locate my team profile list
        if (moduleInfo.findNodeByPath("Modules/LOCATE_MY_TEAM_PROFILE_LIST") == null) {
            Module module = new Module();
            module.setCode("LOCATE_MY_TEAM_PROFILE_LIST");
            module.setUrl("/api/locate-my-team-profile/list/");
            moduleInfo.save(module);
        }

        // my alert button
        if (moduleInfo.findNodeByPath("Modules/MY_ALERT_BUTTON") == null) {
            Module module = new Module();
            module.setCode("MY_ALERT_BUTTON");
            module.setUrl("/api/my-alert-button/");
            moduleInfo.save(module);
        }

        // home screen content
        if (moduleInfo.findNodeByPath("Modules/HOME_SCREEN_CONTENT") == null) {
            Module module = new Module();
            module.setCode("HOME_SCREEN_CONTENT");
            module.setUrl("/api/home-screen-content/list/");
            moduleInfo.save(module);
        }

        // internal contacts
        if (moduleInfo.findNodeByPath("Modules/INTERNAL_CONTACTS") == null) {
            Module module = new Module();
            module.setCode("INTERNAL_CONTACTS");
            module.setUrl("/api/home-screen-content/contact/internal/list");
            moduleInfo.save(module);
        }

        // third party contacts
        if (moduleInfo.findNodeByPath("Modules/THIRD_PARTY_CONTACTS") == null) {
            Module module = new Module();
            module.setCode("THIRD_PARTY_CONTACTS");
            module.setUrl("/api/contact/third-party/list/");
            moduleInfo.save(module);
        }

        // offices as per home screen content office
        if (moduleInfo.findNodeByPath("Modules/OFFICE_LOCATION_LIST") == null) {
            Module module = new Module();
            module.setCode("OFFICE_LOCATION_LIST");
            module.setUrl("/api/office/list/");
            moduleInfo.save(module);
        }
    }

    /**
     * Creates the global configuration from the injected properties, or on later start-ups
     * upgrades the existing one. The upgrade mostly fills only fields that StringUtils.isEmpty
     * reports as null or zero length, so values saved through the admin side win over the
     * properties. Both branches end in the same single save.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void initDefaultConfigurations() {
        // check default app configuration does not exist, use default configuration from properties file
        Configuration configuration = configurationLogic.findGlobalConfiguration();
        if (configuration == null) {
            // initialize new configuration
            configuration = new Configuration();
            configuration.setMailHost(mailHost);
            configuration.setMailPort(mailPort);
            configuration.setMailUsername(mailUsername);
            configuration.setMailPassword(mailPassword);
            configuration.setPublishPath(publishPath);
            configuration.setDatetimeFormat(datetimeFormat);
            configuration.setNoReplyEmail(defaultNoReplyEmail);
            configuration.setServerUrl(defaultServerUrl);
            // The server URL has no protocol; the links built from it (install pages, manifest,
            // registration) take it from the transport, as an upgraded configuration gets it below.
            configuration.setTransport(defaultServerProtocol);
            configuration.setInternalApiServerUrls(defaultServerUrl); // set default value
            configuration.setIphoneUploadPath(iphoneUploadPath);
            configuration.setIphoneCertUploadPath(iphoneCertUploadPath);
            configuration.setIphoneDownloadPath(iphoneDownloadPath);
            configuration.setSendRegistrationEmailOnPublish(false);
            configuration.setStaticContentUrl(staticContentUrl);
            configuration.setEnablePublishNotification(false);
            configuration.setEnableAppUpdateNotification(false);
            // A fresh API key is generated here once. The upgrade branch generates one only when
            // the stored token is empty, so an existing token is never replaced.
            configuration.setServerApiToken(Utils.generateApiKey());
            configuration.setCdnStaticContentUrl(staticContentUrl + "/static/scripts/bamboo"); // set default value to local cdn use
            configuration.setXmppServer(xmppServer);
            configuration.setXmppPort(xmppPort);
            configuration.setXmppConsoleUser(xmppConsoleUser);
            configuration.setXmppConsolePassword(xmppConsolePassword);
            configuration.setLdapType(ldapType);
            configuration.setLdapAdUrl(ldapAdUrl);
            configuration.setLdapAdDomain(ldapAdDomain);
            configuration.setLdapUrl(ldapUrl);
            configuration.setLdapBaseDn(ldapBaseDn);
            configuration.setLdapUserBaseDn(ldapUserBaseDn);
            configuration.setLdapAdminDn(ldapAdminDn);
            configuration.setLdapAdminPassword(ldapAdminPassword);
            configuration.setSessionTimeout(Integer.parseInt(sessionTimeout));
            configuration.setAdminUser(adminUser);
        } else {
            // when configuration exist, perform necessary check on data

            if (!StringUtils.equals(iphoneDownloadPath, configuration.getIphoneDownloadPath())) {
                configuration.setIphoneDownloadPath(iphoneDownloadPath);
            }

            if (StringUtils.isEmpty(configuration.getStaticContentUrl())) {
                configuration.setStaticContentUrl(staticContentUrl);
            }

            if (StringUtils.isEmpty(configuration.getMailPort())) {
                configuration.setMailPort(mailPort);
            }

            if (StringUtils.isEmpty(configuration.getMailUsername())) {
                configuration.setMailUsername(mailUsername);
            }

            if (StringUtils.isEmpty(configuration.getMailPassword())) {
                configuration.setMailPassword(mailPassword);
            }

            // transport protocol and url removal
            if (StringUtils.isEmpty(configuration.getTransport())) {
                configuration.setTransport(defaultServerProtocol);

                // remove "http://" portion from server url
                if (StringUtils.startsWithIgnoreCase(configuration.getServerUrl(), "http://")) {
                    configuration.setServerUrl(StringUtils.substringAfter(configuration.getServerUrl(), "http://"));
                }
            }

            if (StringUtils.isEmpty(configuration.getIphoneCertUploadPath())) {
                configuration.setIphoneCertUploadPath(iphoneCertUploadPath);
            }

            // generate Bamboo server api token if not found
            if (StringUtils.isEmpty(configuration.getServerApiToken())) {
                configuration.setServerApiToken(Utils.generateApiKey());
            }

            // check cdn static content url not set
            if (StringUtils.isEmpty(configuration.getCdnStaticContentUrl())) {
                configuration.setCdnStaticContentUrl(staticContentUrl + "/static/scripts/bamboo"); // set default value to local cdn use
            }

            // set ldap information if not found
            if (StringUtils.isEmpty(configuration.getLdapType())) {
                configuration.setLdapType(ldapType);
            }

            if (StringUtils.isEmpty(configuration.getLdapAdUrl())) {
                configuration.setLdapAdUrl(ldapAdUrl);
            }

            if (StringUtils.isEmpty(configuration.getLdapAdDomain())) {
                configuration.setLdapAdDomain(ldapAdDomain);
            }

            if (StringUtils.isEmpty(configuration.getLdapUrl())) {
                configuration.setLdapUrl(ldapUrl);
            }

            if (StringUtils.isEmpty(configuration.getLdapBaseDn())) {
                configuration.setLdapBaseDn(ldapBaseDn);
            }

            if (StringUtils.isEmpty(configuration.getLdapUserBaseDn())) {
                configuration.setLdapUserBaseDn(ldapUserBaseDn);
            }

            if (StringUtils.isEmpty(configuration.getLdapAdminDn())) {
                configuration.setLdapAdminDn(ldapAdminDn);
            }

            if (StringUtils.isEmpty(configuration.getLdapAdminPassword())) {
                configuration.setLdapAdminPassword(ldapAdminPassword);
            }

            if (StringUtils.isEmpty(configuration.getAdminUser())) {
                configuration.setAdminUser(adminUser);
            }

            if (StringUtils.isEmpty(configuration.getXmppServer())) {
                configuration.setXmppServer(xmppServer);
            }

            if (StringUtils.isEmpty(configuration.getXmppPort())) {
                configuration.setXmppPort(xmppPort);
            }

            if (StringUtils.isEmpty(configuration.getXmppConsoleUser())) {
                configuration.setXmppConsoleUser(xmppConsoleUser);
            }

            if (StringUtils.isEmpty(configuration.getXmppConsolePassword())) {
                configuration.setXmppConsolePassword(xmppConsolePassword);
            }

            // clear the published datetimes if bundle ids or versions are not defined
            if (configuration.getIphoneAppPublishedDatetimes() != null && configuration.getIphoneAppPublishedDatetimes().length > 0) {
                // Either check alone clears the published datetimes. With, say, two datetimes
                // stored and the bundle ids missing or empty, the datetimes become null even if
                // versions are present, and missing versions have the same effect. Non-empty
                // datetimes survive only when both bundle ids and versions hold at least one
                // entry.
                if (configuration.getIphoneAppBundleIds() == null || configuration.getIphoneAppBundleIds().length == 0) {
                    configuration.setIphoneAppPublishedDatetimes(null);
                }
                if (configuration.getIphoneAppVersions() == null || configuration.getIphoneAppVersions().length == 0) {
                    configuration.setIphoneAppPublishedDatetimes(null);
                }
            }

            // A zero or negative timeout is replaced with the property value; a positive saved
            // value is kept.
            if (configuration.getSessionTimeout() <= 0) {
                configuration.setSessionTimeout(Integer.parseInt(sessionTimeout));
            }
        }

        // Nothing in this method writes before this call, so an exception above, such as a failed
        // parseInt, leaves the stored configuration as it was.
        configurationLogic.save(configuration);
    }

    /**
     * Ensures four plan categories, with codes EMP, CMP, BCP and ITDRP and sort orders one to
     * four. New EMP and CMP categories get no scenarios, while new BCP and ITDRP ones do. Any
     * existing category last modified before the cutoff built below is switched to having
     * scenarios, whatever its code, so an old EMP or CMP ends up with scenarios while a newly
     * created one does not.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void initDefaultPlanCategories() {
        // categories last modified before this date are updated to have scenarios
        Calendar scenarioChangesCal = Calendar.getInstance();
        // set changes only year, month and day. Hour, minute, second and millisecond stay those of
        // the moment the method runs, so the exact cutoff instant varies within that day from run
        // to run.
        scenarioChangesCal.set(2011, Calendar.JUNE, 5);

        PlanCategory planCategory = planCategoryLogic.findByCode("EMP"); // plan category node not found, so create empty category node
        if (planCategory == null) {
            planCategory = new PlanCategory();
            planCategory.setCode("EMP");
            planCategory.setName("Emergency Management Plan");
            planCategory.setSortOrder(1);
            planCategory.setHasScenario(false); // set plan category for EMP as no scenario
            planCategoryInfo.save(planCategory);
        } else { // if plan category not null and last modified datetime is before cal set
            // An existing category must have a last-modified datetime, or before throws
            // NullPointerException. A category modified on or after the cutoff keeps whatever
            // scenario flag it has.
            if (planCategory.getLastModifiedDatetime().before(scenarioChangesCal.getTime())) {
                planCategory.setHasScenario(true);
                planCategoryInfo.save(planCategory);
            }
        }

        planCategory = planCategoryLogic.findByCode("CMP"); // plan category node not found, so create empty category node
        if (planCategory == null) {
            planCategory = new PlanCategory();
            planCategory.setCode("CMP");
            planCategory.setName("Crisis/Incident Management Plan");
            planCategory.setSortOrder(2);
            planCategory.setHasScenario(false); // set plan category for CMP as no scenario
            planCategoryInfo.save(planCategory);
        } else { // if plan category not null and last modified datetime is before cal set
            if (planCategory.getLastModifiedDatetime().before(scenarioChangesCal.getTime())) {
                planCategory.setHasScenario(true);
                planCategoryInfo.save(planCategory);
            }
        }

        planCategory = planCategoryLogic.findByCode("BCP"); // plan category node not found, so create empty category node
        if (planCategory == null) {
            planCategory = new PlanCategory();
            planCategory.setCode("BCP");
            planCategory.setName("Business Continuity Plan");
            planCategory.setSortOrder(3);
            planCategory.setHasScenario(true); // set plan category for BCP as having scenario
            planCategoryLogic.save(planCategory);
        } else { // if plan category not null and last modified datetime is before cal set
            if (planCategory.getLastModifiedDatetime().before(scenarioChangesCal.getTime())) {
                planCategory.setHasScenario(true);
                planCategoryInfo.save(planCategory);
            }
        }

        planCategory = planCategoryLogic.findByCode("ITDRP"); // plan category node not found, so create empty category node
        if (planCategory == null) {
            planCategory = new PlanCategory();
            planCategory.setCode("ITDRP");
            planCategory.setName("IT Disaster Recovery Plan");
            planCategory.setSortOrder(4);
            planCategory.setHasScenario(true); // set plan category for ITDRP as having scenario
            planCategoryInfo.save(planCategory);
        } else { // if plan category not null and last modified datetime is before cal set
            if (planCategory.getLastModifiedDatetime().before(scenarioChangesCal.getTime())) {
                planCategory.setHasScenario(true);
                planCategoryInfo.save(planCategory);
            }
        }
    }

    /**
     * Seeds reference data by code: screen types, contact types, client types, message template
     * types, IDD entries and bulk-send entries. Each entry is created only when findByCode returns
     * null, and a few codes are deleted whenever they are found. Lookup uses the code alone, not
     * the category, so a code already present under one category would stop the same code from
     * being created under another; every code seeded here is distinct.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void initDefaultReferenceDatas() {
        // Start of SCREENS Category

        if (referenceDataLogic.findByCode("NOP") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("NOP");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("No Operation");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("WYSIWYG") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("WYSIWYG");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("WYSIWYG Editor");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("MY_ROLE") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("MY_ROLE");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("My Role");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("CONTACT_LIST") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("CONTACT_LIST");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Contact List");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("CONTACT_THIRD_PARTIES") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("CONTACT_THIRD_PARTIES");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Contact 3rd Parties");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("CONTACT_A_THIRD_PARTY") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("CONTACT_A_THIRD_PARTY");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Contact a 3rd Party");
            referenceDataLogic.save(referenceData);
        }

        // These deletions run on every start-up, so an entry saved under one of the deleted codes
        // is removed again the next time this method runs.
        ReferenceData refData = referenceDataLogic.findByCode("CONTACT_OTHER_KEY_CONTACTS");
        if (refData != null) {
            referenceDataLogic.delete(refData);
        }

        if (referenceDataLogic.findByCode("CONTACT_INTERNAL_KEY_CONTACTS") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("CONTACT_INTERNAL_KEY_CONTACTS");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Contact Internal Key Contacts");
            referenceDataLogic.save(referenceData);
        }

        refData = referenceDataLogic.findByCode("CONTACT_EXTERNAL_KEY_CONTACTS");
        if (refData != null) {
            referenceDataLogic.delete(refData);
        }

        refData = referenceDataLogic.findByCode("CONTACT_AN_EXTERNAL_KEY_CONTACT");
        if (refData != null) {
            referenceDataLogic.delete(refData);
        }

        if (referenceDataLogic.findByCode("CONTACT_AN_INTERNAL_KEY_CONTACT") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("CONTACT_AN_INTERNAL_KEY_CONTACT");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Contact an Internal Key Contact");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("RELOCATION_LIST") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("RELOCATION_LIST");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Relocation List");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("RELOCATION_SITE_MAP") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("RELOCATION_SITE_MAP");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Relocation Site Map");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("CONTACT_A_SPECIFIC_TEAM") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("CONTACT_A_SPECIFIC_TEAM");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Contact a specific team");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("CONTACT_A_SPECIFIC_TEAM_MEMBER") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("CONTACT_A_SPECIFIC_TEAM_MEMBER");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Contact a specific team member");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("CONTACT_EMERGENCY_CONTACTS") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("CONTACT_EMERGENCY_CONTACTS");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Contact Emergency Contacts");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Contact a specific emergency contact");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("LOCATE_MY_TEAM") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("LOCATE_MY_TEAM");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Locate My Team");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("LOCATE_A_SPECIFIC_TEAM") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("LOCATE_A_SPECIFIC_TEAM");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Locate a specific team");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("CALL_TREE") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("CALL_TREE");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Call Tree");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("MY_ACTIVITIES") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("MY_ACTIVITIES");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("My Activities");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("GENERAL_CONTENT") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("GENERAL_CONTENT");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("General Content");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("SPECIFIC_GENERAL_CONTENT") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("SPECIFIC_GENERAL_CONTENT");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Specific General Content");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("OFFICE_LIST") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("OFFICE_LIST");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Offices/Locations");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("SPECIFIC_OFFICE") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("SPECIFIC_OFFICE");
            referenceData.setCategoryCode(CategoryCode.SCREENS);
            referenceData.setDisplayName("Specific Office/Location");
            referenceDataLogic.save(referenceData);
        }

        // End of SCREENS Category

        // Start of CONTACT_TYPES Category

        if (referenceDataLogic.findByCode("THIRD_PARTY_CONTACT") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("THIRD_PARTY_CONTACT");
            referenceData.setCategoryCode(CategoryCode.CONTACT_TYPES);
            referenceData.setDisplayName("3rd Party");
            referenceDataLogic.save(referenceData);
        }

        refData = referenceDataLogic.findByCode("EXTERNAL_KEY_CONTACT");
        if (refData != null) {
            referenceDataLogic.delete(refData);
        }

        if (referenceDataLogic.findByCode("INTERNAL_KEY_CONTACT") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("INTERNAL_KEY_CONTACT");
            referenceData.setCategoryCode(CategoryCode.CONTACT_TYPES);
            referenceData.setDisplayName("Internal Key Contact");
            referenceDataLogic.save(referenceData);
        }

        // End of CONTACT_TYPES Category

        // Start of CLIENT_TYPES Category

        if (referenceDataLogic.findByCode("iphone") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("iphone");
            referenceData.setCategoryCode(CategoryCode.CLIENT_TYPES);
            referenceData.setDisplayName("iPhone");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("ipad") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("ipad");
            referenceData.setCategoryCode(CategoryCode.CLIENT_TYPES);
            referenceData.setDisplayName("iPad");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("ipodtouch") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("ipodtouch");
            referenceData.setCategoryCode(CategoryCode.CLIENT_TYPES);
            referenceData.setDisplayName("iPod Touch");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("blackberry") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("blackberry");
            referenceData.setCategoryCode(CategoryCode.CLIENT_TYPES);
            referenceData.setDisplayName("Blackberry");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("windowsphone") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("windowsphone");
            referenceData.setCategoryCode(CategoryCode.CLIENT_TYPES);
            referenceData.setDisplayName("Windows Phone");
            referenceDataLogic.save(referenceData);
        }

        // End of CLIENT_TYPES Category

        // Start of MESSAGETEMPLATE_TYPES Category
        if (referenceDataLogic.findByCode("sms") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("sms");
            referenceData.setCategoryCode(CategoryCode.MESSAGETEMPLATE_TYPES);
            referenceData.setDisplayName("Sms");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode("email") == null) { // refdata node not found, need to create one
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode("email");
            referenceData.setCategoryCode(CategoryCode.MESSAGETEMPLATE_TYPES);
            referenceData.setDisplayName("Email");
            referenceDataLogic.save(referenceData);
        }
        // Start of IDD Category

        if (referenceDataLogic.findByCode(CountryCode.AUS.name()) == null) {
            // IDD entries use the CountryCode enum name as code and keep the international
            // dialling prefix in value, e.g. AUS with +61.
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode(CountryCode.AUS.name());
            referenceData.setCategoryCode(CategoryCode.IDD);
            referenceData.setDisplayName("Australia");
            referenceData.setValue("+61");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode(CountryCode.US.name()) == null) {
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode(CountryCode.US.name());
            referenceData.setCategoryCode(CategoryCode.IDD);
            referenceData.setDisplayName("United States");
            referenceData.setValue("+1");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode(CountryCode.UK.name()) == null) {
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode(CountryCode.UK.name());
            referenceData.setCategoryCode(CategoryCode.IDD);
            referenceData.setDisplayName("United Kingdom");
            referenceData.setValue("+44");
            referenceDataLogic.save(referenceData);
        }

        // BULK SEND CATEGORY

        if (referenceDataLogic.findByCode(BulkSend.REG_SMS.name()) == null) {
            // Bulk-send entries are keyed by BulkSend enum names and are seeded only when absent,
            // so an existing entry keeps whatever value it has been given since.
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode(BulkSend.REG_SMS.name());
            referenceData.setCategoryCode(CategoryCode.BULK_SEND);
            referenceData.setDisplayName("Apple/Windows Registration SMS");
            referenceData.setValue("");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode(BulkSend.REG_EMAIL.name()) == null) {
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode(BulkSend.REG_EMAIL.name());
            referenceData.setCategoryCode(CategoryCode.BULK_SEND);
            referenceData.setDisplayName("Device Registration Email");
            referenceData.setValue("");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode(BulkSend.INSTALL_SMS.name()) == null) {
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode(BulkSend.INSTALL_SMS.name());
            referenceData.setCategoryCode(CategoryCode.BULK_SEND);
            referenceData.setDisplayName("Apple Installation SMS");
            referenceData.setValue("");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode(BulkSend.INSTALL_EMAIL.name()) == null) {
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode(BulkSend.INSTALL_EMAIL.name());
            referenceData.setCategoryCode(CategoryCode.BULK_SEND);
            referenceData.setDisplayName("Apple Installation Email");
            referenceData.setValue("");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode(BulkSend.SEND_MESSAGE.name()) == null) {
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode(BulkSend.SEND_MESSAGE.name());
            referenceData.setCategoryCode(CategoryCode.BULK_SEND);
            referenceData.setDisplayName("Send Push Message");
            referenceData.setValue("");
            referenceDataLogic.save(referenceData);
        }

        if (referenceDataLogic.findByCode(BulkSend.SEND_SMS.name()) == null) {
            ReferenceData referenceData = new ReferenceData();
            referenceData.setCode(BulkSend.SEND_SMS.name());
            referenceData.setCategoryCode(CategoryCode.BULK_SEND);
            referenceData.setDisplayName("Send SMS");
            referenceData.setValue("");
            referenceDataLogic.save(referenceData);
        }

        // End of BULK SEND Category
    }

    /**
     * Makes sure a global license exists, then copies its key into the static
     * Constants.CLIENT_LICENSE. Rerunning the method after the stored key changes refreshes the
     * static, and an empty or missing key clears it to null.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void initClientLicense() {
        // if no global license found, create a new one
        if (licenseLogic.findGlobalLicense() == null) {
            License license = new License();
            licenseLogic.save(license);
        }

        // set the latest client key installed to the constant instance
        License license = licenseLogic.findGlobalLicense();
        if (license != null && StringUtils.isNotEmpty(license.getKey())) {
            Constants.CLIENT_LICENSE = new ClientLicense(license.getKey());
        } else {
            Constants.CLIENT_LICENSE = null;
        }
    }

    /**
     * Only overrides publishProgressStr if publishWriteProgressStr is true
     * @param mesg message to set to publishProgressStr
     */
    private void updatePublishProgressStr(String mesg) {
        // findGlobalConfiguration must return a configuration here. Clearing the flag in the same
        // save means only the first message after the flag is set true is stored; later calls read
        // false and do nothing until the flag is set true again. The save uses saveAndCommit,
        // unlike the other saves in this class.
        Configuration config = configurationLogic.findGlobalConfiguration();
        if (config.isPublishWriteProgressStr()) {
            config.setPublishWriteProgressStr(false);
            config.setPublishProgressStr(mesg);
            configurationLogic.saveAndCommit(config);
        }
    }

    @Override
    public void exportXml(String file, MessageSourceAccessor msa) {
        // The progress text names the file before its export begins.
        updatePublishProgressStr(msa.getMessage("admin.exporting") + " " + file);

        // This local hides the field of the same name, so the path comes from the saved
        // configuration, not the property.
        String publishPath = getPublishPath(); // publish path defined in properties file or in admin
        // The same string serves as both the repository path to export and the output file name.
        repositoryCommonInfo.exportXml(publishPath, file, file);
    }

    /**
     * Exports every node of the given types changed between the last published time and now, one
     * XML file per node. Each file goes in a folder under the publish path that mirrors the node's
     * parent path.
     */
    @Override
    public void exportUnpublishedNodes(MessageSourceAccessor msa, String... nodesTypes) {
        String publishPath = getPublishPath(); // publish path defined in properties file or in admin

        // obtain the previous successful publish date, and the last modified datetime
        // and search for all nodes which is lower than last modified datetime and greater
        // than publish date

        // get last published date
        Date lastPublishedDate = new Date();
        // getLastPublishedTime returns 0 when nothing has been published yet, so the window then
        // starts at the epoch and takes in every matching node.
        lastPublishedDate.setTime(getLastPublishedTime());

        try {
            // search for all relevant system nodes to publish
            NodeIterator iterUnpublishedNodes = repositoryCommonInfo.findUnpublishedNodes(lastPublishedDate, new Date(), nodesTypes);

            // Progress is reported on the first node and on every tenth after it: with 25 nodes,
            // at i = 0, 10 and 20. updatePublishProgressStr may still drop one of these if its
            // write flag is false.
            int publishProgressInterval = 10;
            int i = 0;

            // export each unpublished node
            while (iterUnpublishedNodes.hasNext()) {
                Node node = iterUnpublishedNodes.nextNode();

                // node path without the leading '/'
                String nodeJRPath = node.getPath().substring(1);

                // Example: a node at /Plans/p1/item gives nodeJRPath Plans/p1/item and, with
                // publish path /data/xml/, the folder /data/xml/Plans/p1/. For a top-level node
                // such as /Plans there is no slash left, lastIndexOf returns -1 and substring
                // throws StringIndexOutOfBoundsException.
                String nodePublishPath = publishPath.concat(nodeJRPath.substring(0, nodeJRPath.lastIndexOf("/")) + "/");
                // Files are named by the node identifier rather than the node name, so two
                // same-named siblings still get distinct files.
                String filename = node.getIdentifier();

                if (i % publishProgressInterval == 0) {
                    updatePublishProgressStr(msa.getMessage("admin.exporting") + " " + filename);
                }

                repositoryCommonInfo.exportXml(nodePublishPath, nodeJRPath, filename);

                i++;
            }
        } catch (RepositoryException e) {
            // A repository failure stops the loop part-way; nodes exported before it are not
            // undone here, and the caller receives the cause wrapped in an unchecked
            // RuntimeException.
            LOG.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Works like exportUnpublishedNodes, but with no type filter, and it exports only nodes whose
     * top-level ancestor is named Persons.
     */
    @Override
    public void exportUnpublishedPersons(MessageSourceAccessor msa) {
        String publishPath = getPublishPath(); // publish path defined in properties file or in admin

        // obtain the previous successful publish date, and the last modified datetime
        // and search for all nodes which is lower than last modified datetime and greater
        // than publish date

        // get last published date
        Date lastPublishedDate = new Date();
        lastPublishedDate.setTime(getLastPublishedTime());

        try {
            // search for all relevant system nodes to publish
            NodeIterator iterUnpublishedNodes = repositoryCommonInfo.findUnpublishedNodes(lastPublishedDate, new Date());

            int publishProgressInterval = 10;
            int i = 0;

            // export each unpublished node under Persons
            while (iterUnpublishedNodes.hasNext()) {
                Node node = iterUnpublishedNodes.nextNode();

                // only nodes under the Persons root are exported
                Item nodeParent = node.getAncestor(1);
                // getAncestor(1) is the ancestor at depth one, the top-level folder: for
                // /Persons/p1/phone it is /Persons, whose name is Persons.
                String parent = nodeParent.getName();

                if (parent.equals("Persons")) {
                    // node path without the leading '/'
                    String nodeJRPath = node.getPath().substring(1);

                    String nodePublishPath = publishPath.concat(nodeJRPath.substring(0, nodeJRPath.lastIndexOf("/")) + "/");
                    String filename = node.getIdentifier();

                    if (i % publishProgressInterval == 0) {
                        updatePublishProgressStr(msa.getMessage("admin.exporting") + " " + nodeJRPath);
                    }

                    repositoryCommonInfo.exportXml(nodePublishPath, nodeJRPath, filename);
                }
                // i counts every node visited, skipped ones included. A progress message is
                // therefore written only when the tenth-step node is itself a Persons node, and is
                // missed when it is not.
                i++;
            }
        } catch (RepositoryException e) {
            LOG.error(e);
            throw new RuntimeException(e);
        }
    }

    private String getPublishPath() {
        // The global configuration must already exist. Export and import rely on
        // initDefaultConfigurations having run first. The exports append to the path with no
        // separator, so it is given one here.
        String path = configurationLogic.findGlobalConfiguration().getPublishPath();
        // Example: /data/xml becomes /data/xml/, /data/xml/ is returned as it is, and null passes
        // through unchanged.
        return path == null || path.endsWith("/") ? path : path + "/";
    }

    @Override
    public void removeDeletedNodes() {
        // Applies the deletions recorded in the device data DeletedNodes folder, then replaces the
        // folder with an empty one. The children are read and passed to deleteFromApi before the
        // folder itself is deleted, as the records would be gone afterwards.
        NodeIterator deletedNodesIter = repositoryCommonInfo.getChildrenFromDevice("DeletedNodes");

        repositoryCommonInfo.deleteFromApi(deletedNodesIter);

        repositoryCommonInfo.deleteRootFromDevice("DeletedNodes");
        // Recreating the folder right away means DeletedNodes exists again when this method
        // returns.
        createDeviceDataRootFolderIfNotExists("DeletedNodes");
    }

    /**
     * Imports the publish-path tree for parentNode. If it is a folder, its entries are taken in
     * PublishFilenameComparator order: XML files are imported as subnodes, subfolders are handled
     * by a recursive call, and then the folder is deleted. If it is not a folder but a file named
     * parentNode plus .xml exists, that single file is imported. If neither exists, nothing
     * happens.
     */
    @Override
    public void importXml(String parentNode, MessageSourceAccessor msa) throws IOException {
        String publishPath = getPublishPath(); // publish path defined in properties file or in admin
        // A "/" is inserted between publishPath and parentNode here, though getPublishPath already
        // ends with one.
        File currentDirectory = new File(publishPath + '/' + parentNode);

        // check directory of parent node
        if (currentDirectory.isDirectory()) {
            String[] filesInDirectory = currentDirectory.list();
            // Arrays.asList wraps the array in a fixed-size list, which Collections.sort can still
            // reorder in place.
            List<String> fileNames = Arrays.asList(filesInDirectory);
            Collections.sort(fileNames, new PublishFilenameComparator());

            int publishProgressInterval = 10;
            int i = 0;

            // After the loop, FileUtils.deleteDirectory removes the folder along with anything
            // left in it, skipped entries included. An IOException from that call reaches the
            // caller.
            for (String eachFile : fileNames) {

                if (i % publishProgressInterval == 0) {
                    updatePublishProgressStr(msa.getMessage("admin.importing") + " " + eachFile);
                }

                // Example: with parentNode Plans holding a.xml and folder p1, a.xml is imported
                // with the path /Plans/a.xml, then importXml runs for Plans/p1, importing and
                // deleting that folder before this loop continues. Entries that are neither .xml
                // files nor folders are skipped but still counted for progress.
                if (eachFile.endsWith(".xml")) {
                    // only breakdown xml that is part of a directory, else will not be a subnode
                    repositoryCommonInfo.importXmlSubNodes(publishPath, "/" + parentNode + '/' + eachFile);
                } else if (new File(currentDirectory.toString() + '/' + eachFile).isDirectory()) {
                    importXml(parentNode + '/' + eachFile, msa);
                }

                i++;
            }

            // delete the imported folder
            FileUtils.deleteDirectory(currentDirectory);

        } else if (new File(publishPath + '/' + parentNode + ".xml").isFile()) {
            // In the single-file case, the path passed on is / followed by parentNode, without the
            // .xml suffix that the existence check adds.
            updatePublishProgressStr(msa.getMessage("admin.importing") + " " + parentNode);

            repositoryCommonInfo.importXml(publishPath, "/" + parentNode);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void patchEmergencyContacts() {
        // populate description with name if description is empty
        List<EmergencyContact> emergencyContacts = emergencyContactLogic.find(null);
        // Only contacts whose description is null or empty are changed and saved, so running the
        // method again changes nothing.
        for (EmergencyContact emergencyContact : emergencyContacts) {
            // fetch all emergency contacts, and update description if empty
            if (StringUtils.isEmpty(emergencyContact.getDescription())) {
                emergencyContact.setDescription(emergencyContact.getName());
                emergencyContactLogic.save(emergencyContact);
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public PublishDetail findLastPublished() {

        // obtain last published datetime
        Configuration configuration = configurationLogic.findGlobalConfiguration();
        // Runs in a read-only transaction, and findGlobalConfiguration must return a configuration
        // or this line throws NullPointerException.
        Date lastPublished = configuration.getLastPublishedDatetime();
        // Despite the name, this holds milliseconds since the epoch, as Date.getTime returns. With
        // no last published date it is 0, which gives the export methods a window starting at the
        // epoch.
        long lastPublishedSeconds = lastPublished != null ? lastPublished.getTime() : 0L;

        // store the response in bean
        PublishDetail publishDetail = new PublishDetail();
        publishDetail.setLastPublished(lastPublishedSeconds);
        publishDetail.setCurrentTime();

        return publishDetail;
    }

    @Override
    public Set<String> findPersonForUnpublishedChanges(MessageSourceAccessor msa, Date prevPublishedDate, Date thisPublishedDate) {
        // A HashSet keeps each person id once, even when several changed nodes affect the same
        // person. A null iterator yields an empty set.
        Set<String> personIdSet = new HashSet<String>();

        // get all unpublished nodes
        NodeIterator nodeIterator = repositoryCommonInfo.findUnpublishedNodes(prevPublishedDate, thisPublishedDate);

        if (nodeIterator != null) {
            while (nodeIterator.hasNext()) {
                Node node = nodeIterator.nextNode();

                // A RepositoryException from the debug reads is swallowed and skips the lookup for
                // that node only. findPersonsAffected handles its own repository errors, so the
                // loop continues in either case.
                try {
                    // The guard keeps getPath, the type name and the last-modified read from
                    // running at all unless debug logging is on.
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(node.getPath());
                        LOG.debug(node.getPrimaryNodeType().getName());
                        LOG.debug(NodeUtils.getDate(node, "jcr:lastModified"));
                    }

                    // collect ids of all affected persons
                    personIdSet.addAll(findPersonsAffected(msa, node));
                } catch (RepositoryException re) {
                }
            }
        }

        return personIdSet;
    }

    private Set<String> findPersonsAffected(MessageSourceAccessor msa, Node node) {
        // Maps one changed node to the ids of affected persons by node type, passing it to the
        // logic bean for that type. The checks run in order and the first match wins. Because
        // isNodeType is also true for supertypes and mixins, a node that matches more than one
        // listed type is handled by the earlier branch. A node of any other type yields an empty
        // set.
        Set<String> personIdSet = new HashSet<String>();

        try {
            if (node.isNodeType("bamboo:Person")) {
                LOG.debug("Unpublished person:" + node.getPath() + " Affected persons:");
                personIdSet.addAll(personLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:PersonItem")) {
                LOG.debug("Unpublished person item:" + node.getPath() + " Affected persons:");
                // A person item is resolved through its parent person node, so a change to one
                // item counts as a change to that person.
                personIdSet.addAll(personLogic.findPersonAffectedByThisNode(msa, node.getParent()));
            } else if (node.isNodeType("bamboo:Title")) {
                LOG.debug("Unpublished title: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(titleLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:Office")) {
                LOG.debug("Unpublished office: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(officeLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:Department")) {
                LOG.debug("Unpublished department: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(departmentLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:Position")) {
                LOG.debug("Unpublished position: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(positionLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:Plan")) {
                LOG.debug("Unpublished plan: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(planLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:Scenario")) {
                LOG.debug("Unpublished scenario: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(scenarioLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:ActivityCategory")) {
                LOG.debug("Unpublished activity category: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(activityCategoryLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:Activity")) {
                LOG.debug("Unpublished activity: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(activityLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:Role")) {
                LOG.debug("Unpublished role: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(roleLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:RoleResponsibility")) {
                LOG.debug("Unpublished role responsibility: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(roleResponsibilityLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:RolePosition")) {
                LOG.debug("Unpublished role position: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(rolePositionLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:Team")) {
                LOG.debug("Unpublished team: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(teamLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:Relocation")) {
                LOG.debug("Unpublished relocation: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(relocationLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:Procedure")) {
                LOG.debug("Unpublished procedure: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(procedureLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:MessageTemplate")) {
                LOG.debug("Unpublished message template: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(messageTemplateLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:LocateMyTeamProfile")) {
                LOG.debug("Unpublished locate my team profile: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(locateMyTeamProfileLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:Geofence")) {
                LOG.debug("Unpublished geofence: " + node.getPath() + " Affected persons:");
                // A geofence is resolved through its parent node, using the same logic as
                // locate-my-team profiles.
                personIdSet.addAll(locateMyTeamProfileLogic.findPersonAffectedByThisNode(msa, node.getParent()));
            } else if (node.isNodeType("bamboo:Contact")) {
                LOG.debug("Unpublished third party contact: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(thirdPartyContactLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:EmergencyContact")) {
                LOG.debug("Unpublished emergency contact: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(emergencyContactLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:DataGroup")) {
                LOG.debug("Unpublished data group: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(dataGroupLogic.findPersonAffectedByThisNode(msa, node));
            }  else if (node.isNodeType("bamboo:OptionalAlert")) {
                LOG.debug("Unpublished optional alert: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(optionalAlertLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:HomeScreenCategory")) {
                LOG.debug("Unpublished home screen category alert: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(homeScreenCategoryLogic.findPersonAffectedByThisNode(msa, node));
            } else if (node.isNodeType("bamboo:HomeScreenContent")) {
                LOG.debug("Unpublished home screen content alert: " + node.getPath() + " Affected persons:");
                personIdSet.addAll(homeScreenContentLogic.findPersonAffectedByThisNode(msa, node));
            }
        } catch (RepositoryException re) {
            // Each branch adds to the set in its last step, so any exception comes before that
            // add; the node then contributes an empty set and the error is only logged as a
            // warning.
            LOG.warn(re);
        }

        return personIdSet;
    }

    @Override
    public void deleteVersionHistory(String rootNodeName) {
        // clear JCR version history
        repositoryCommonInfo.deleteVersionHistory(rootNodeName);
    }

    @Override
    public void initAdminCacheManager(long cacheMaxMemory) {
        // Admin and API cache setup make this same call with the given memory limit; only
        // initDeviceDataCacheManager sets up a different cache.
        repositoryCommonInfo.initJcrTemplateCacheManager(cacheMaxMemory);
    }

    @Override
    public void initApiCacheManager(long cacheMaxMemory) {
        repositoryCommonInfo.initJcrTemplateCacheManager(cacheMaxMemory);
    }

    @Override
    public void initDeviceDataCacheManager(long cacheMaxMemory) {
        repositoryCommonInfo.initDeviceDataCacheManager(cacheMaxMemory);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void initMandatoryAlert() {
        // Creates the mandatory alert only if findMandatoryAlert finds none; an existing alert is
        // not touched.
        MandatoryAlert mandatoryAlert = mandatoryAlertLogic.findMandatoryAlert();
        if (mandatoryAlert == null) {
            mandatoryAlert = new MandatoryAlert();
            mandatoryAlertLogic.save(mandatoryAlert);
        }
    }

    @Override
    public long getLastPublishedTime() {
        // Reads the value through findLastPublished's publication map instead of the
        // configuration. The lastPublished entry is cast to String and parsed, so it must be a
        // String holding a whole number of milliseconds, e.g. 0 before the first publish, or the
        // cast or parse throws.
        PublishDetail publishDetail = findLastPublished();
        String strLastPublished = (String) publishDetail.getPublication().get("lastPublished");
        long lastPublished = Long.parseLong(strLastPublished);
        return lastPublished;
    }

}
