/*
 * Collects the JCR node type names used by the model classes as string constants, every one in the
 * "bamboo" namespace. Code that creates nodes or asks for a node's type uses these, so all callers
 * share one spelling. The class holds only static constants and needs no instance.
 */
package au.com.priritra.bamboo.model.jcr;

/**
 * @description Bamboo Node Types
 *
 */
public class BambooNodeType {

   /**
    * Each value has the JCR prefixed-name form, prefix then colon then local name. The "bamboo"
    * prefix must be registered in the repository's namespace registry for these names to resolve.
    * Because these are compile-time constants, javac copies them into callers, so every class that
    * uses a changed value must be recompiled.
    */
   public static final String TITLE = "bamboo:Title";

   public static final String CONSOLE_GROUP = "bamboo:ConsoleGroup";

   public static final String DATA_GROUP = "bamboo:DataGroup";

   public static final String DEPARTMENT = "bamboo:Department";

   public static final String USER = "bamboo:User";

   public static final String USER_ROLE = "bamboo:UserRole";

   public static final String PERSON = "bamboo:Person";

   public static final String PERSON_ITEM = "bamboo:PersonItem";

   public static final String PERSON_GROUP = "bamboo:PersonGroup";

   public static final String POSITION = "bamboo:Position";

   public static final String MODULE = "bamboo:Module";

   public static final String CONFIGURATION = "bamboo:Configuration";

   public static final String MANDATORY_ALERT = "bamboo:MandatoryAlert";

   public static final String EMERGENCY_CONTACT = "bamboo:EmergencyContact";

   public static final String LICENSE = "bamboo:License";

   /**
    * Spelled differently from LICENSE. The value must match the registered type name exactly, so
    * keep the spelling as it stands.
    */
   public static final String LICENCEE = "bamboo:Licencee";

   public static final String PLAN_CATEGORY = "bamboo:PlanCategory";

   public static final String PLAN = "bamboo:Plan";

   public static final String SCENARIO = "bamboo:Scenario";

   /**
    * ActivityCategory.getInstance takes its scenarioId from the parent node's identifier, so nodes
    * of this type are read as children of a scenario node.
    */
   public static final String ACTIVITY_CATEGORY = "bamboo:ActivityCategory";

   /**
    * Activity.getInstance takes activityCategoryId from the parent node's identifier, so nodes of
    * this type are read as children of an activity category node.
    */
   public static final String ACTIVITY = "bamboo:Activity";

   public static final String SCREEN = "bamboo:Screen";

   public static final String REFERENCE_DATA = "bamboo:ReferenceData";

   public static final String CONTACT = "bamboo:Contact";

   public static final String ROLE_TEMPLATE = "bamboo:RoleTemplate";

   public static final String ROLE_RESPONSIBILITY = "bamboo:RoleResponsibility";

   public static final String ROLE = "bamboo:Role";

   public static final String ROLE_POSITION = "bamboo:RolePosition";

   public static final String TEAM = "bamboo:Team";

   public static final String RELOCATION = "bamboo:Relocation";

   public static final String AUDIT_TRAIL = "bamboo:AuditTrail";

   public static final String MESSAGE_TEMPLATE = "bamboo:MessageTemplate";

   public static final String PROCEDURE = "bamboo:Procedure";

   public static final String OFFICE = "bamboo:Office";

   public static final String PERSON_LOCATION = "bamboo:PersonLocation";

   public static final String LOCATE_MY_TEAM_PROFILE = "bamboo:LocateMyTeamProfile";

   public static final String GEOFENCE = "bamboo:Geofence";

   public static final String BES = "bamboo:Bes";

   public static final String IPHONE_IPA = "bamboo:IphoneIpa";

   public static final String IPHONE_CERT = "bamboo:IphoneCert";

   public static final String OTHER_ATTRIBUTE = "bamboo:OtherAttribute";

   public static final String OPTIONAL_ALERT = "bamboo:OptionalAlert";

   public static final String MY_ALERT_BUTTON = "bamboo:MyAlertButton";

   public static final String MY_ALERT_NOTE = "bamboo:MyAlertNote";

   public static final String TOUCH_BASE = "bamboo:TouchBase";

   public static final String TOUCH_BASE_RESPONSE = "bamboo:TouchBaseResponse";

   public static final String TOUCH_BASE_RESPONSE_REPLY = "bamboo:TouchBaseResponseReply";

   public static final String HOME_SCREEN_CATEGORY = "bamboo:HomeScreenCategory";

   public static final String HOME_SCREEN_CONTENT = "bamboo:HomeScreenContent";

   public static final String DELETED_NODE = "bamboo:DeletedNode";

   public static final String AD_HOC = "bamboo:AdHoc";

}
