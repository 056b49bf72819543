/*
 * Holds fixed string names for top-level content folders. Every member is a public static final
 * String and nothing is computed, so changing a value changes the name that every caller using
 * that constant reads or writes.
 */
package au.com.priritra.bamboo.model.jcr;

public class BambooRootFolder {
	public static final String PERSONS = "Persons";
	public static final String TITLES = "Titles";
	public static final String DEPARTMENTS = "Departments";
	public static final String USERS = "Users";
	public static final String USER_ROLES = "UserRoles";
	public static final String POSITIONS = "Positions";
	public static final String MODULES = "Modules";
	public static final String CONFIGURATIONS = "Configurations";
	public static final String EMERGENCY_CONTACTS = "EmergencyContacts";
	public static final String LICENSES = "Licenses";
	/**
	 * LICENSE and LICENSES are separate constants with separate values, so pick the singular or
	 * plural one deliberately.
	 */
	public static final String LICENSE = "License";
	public static final String MESSAGE_TEMPLATES = "MessageTemplates";
	public static final String PLAN_CATEGORIES = "PlanCategories";
	public static final String PLANS = "Plans";
	public static final String PLAN_TEMPLATES = "PlanTemplates";
	public static final String ACTIVITY_CATEGORIES = "ActivityCategories";
	public static final String REFERENCE_DATAS = "ReferenceDatas";
	public static final String CONTACTS = "Contacts";
	public static final String ROLE_TEMPLATES = "RoleTemplates";
	public static final String AUDIT_TRAILS = "AuditTrails";
	public static final String PROCEDURES = "Procedures";
	public static final String OFFICES = "Offices";
	public static final String CONSOLE_GROUPS = "ConsoleGroups";
	public static final String DATA_GROUPS = "DataGroups";
	public static final String BESS = "Bess";
	/**
	 * The constant name is singular but its value is the plural "MandatoryAlerts"; callers get the
	 * value.
	 */
	public static final String MANDATORY_ALERT = "MandatoryAlerts";
	public static final String LOCATE_MY_TEAM_PROFILES = "LocateMyTeamProfiles";
	public static final String OPTIONAL_ALERTS = "OptionalAlerts";
	public static final String MY_ALERT_BUTTONS = "MyAlertButtons";
	public static final String TOUCH_BASES = "TouchBases";
	public static final String HOME_SCREEN_CATEGORIES = "HomeScreenCategories";
	/**
	 * Like every other entry, this is only a name; nothing here acts on the folder it names.
	 */
	public static final String DELETED_NODES = "DeletedNodes";
	public static final String AD_HOC = "AdHoc";
	
}
