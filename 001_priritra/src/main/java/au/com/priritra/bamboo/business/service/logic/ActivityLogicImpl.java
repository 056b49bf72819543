/*
 * Service logic for activities stored as repository nodes, each of which holds a screen as its
 * first child node. Reads go through activityInfo and getInstanceWithAllRef, which attaches the
 * screen and its reference data to each activity. The category lookup in find(String) then works
 * out the plan and replaces referral screens the plan or the logged-in user may not use with a NOP
 * screen. The API save and delete methods match incoming records by external id, and every write
 * ends in save(Activity), which stores the activity before its screen.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.ActivityInfo;
import au.com.priritra.bamboo.model.api.inbound.ActivityApiRequest;
import au.com.priritra.bamboo.model.jcr.Activity;
import au.com.priritra.bamboo.model.jcr.ActivityCategory;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.jcr.Screen;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.EclipseStringUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("activityLogic")
@Transactional
public class ActivityLogicImpl implements ActivityLogic {

    private static final Log LOG = LogFactory.getLog(ActivityLogicImpl.class);

    /**
     * Collaborating services are injected by Spring; most are only used to resolve referral
     * targets and the plan in find(String).
     */
    @Autowired
    private ScreenLogic              screenLogic;
    @Autowired
    private ReferenceDataLogic       referenceDataLogic;
    @Autowired
    private ActivityInfo             activityInfo;
    @Autowired
    private ActivityCategoryLogic    activityCategoryLogic;
    @Autowired
    private ScenarioLogic            scenarioLogic;
    @Autowired
    private PlanLogic                planLogic;
    @Autowired
    private ThirdPartyContactLogic thirdPartyContactLogic;
    @Autowired
    private EmergencyContactLogic    emergencyContactLogic;
    @Autowired
    private PersonLogic              personLogic;
    @Autowired
    private ProcedureLogic            procedureLogic;
    @Autowired
    private LicenceeLogic               licenceeLogic;

    @Override
    public void save(Activity activity) {
        // The activity is stored before its screen, so the screen's parent id below is read from
        // the activity after activityInfo has handled it.
        activityInfo.save(activity);
        activity.getScreen().setParentId(activity.getId());
        screenLogic.save(activity.getScreen());
    }

    @Override
    public void delete(Activity activity) {
        activityInfo.delete(activity);
    }

    @Override
    public void copy(String fromActivityId,Activity newActivity) {
        try {
            Node fromActivityNode = activityInfo.findById(fromActivityId);
            // The copy goes beside the source, under the same parent path, with the new name plus
            // the current time in milliseconds to keep the path distinct. For example, copying
            // /a/b/Old as "New" at time 1234 gives /a/b/New 1234, with characters that are illegal
            // in JCR names escaped.
            String newPath = StringUtils.substringBeforeLast(fromActivityNode.getPath(), "/") + "/" + Text.escapeIllegalJcrChars(newActivity.getName()+" "+new Date().getTime());
            activityInfo.copy(fromActivityNode.getPath(), newPath);
            //now change the name
            Activity activity = findByPath(newPath);
            // The timestamp stays in the node path only; the stored display name is reset to the
            // plain requested name.
            activity.setName(newActivity.getName());
            activityInfo.save(activity);
        } catch (RepositoryException re) {
            // Repository failures are rethrown unchecked, so the transaction annotation can roll
            // back on them.
            throw new RuntimeException(re);
        }
    }


    @Override
    public void rename(String fromActivityId,Activity newActivity) {
            // Unlike copy, this keeps the node where it is and changes only the stored name;
            // findById returns null for an empty id, which this method does not check.
            Activity activity = findById(fromActivityId);
            activity.setName(newActivity.getName());
            activityInfo.save(activity);
    }

   
    private Activity getInstanceWithAllRef(Node node) {
        try {
            // The first child node is taken as the screen, so an activity node with no children
            // makes nextNode throw NoSuchElementException.
            Node screenNode = node.getNodes().nextNode();
            Screen screen = Screen.getInstance(screenNode, null);
            // The screen's code selects its ReferenceData, which is attached before the activity
            // is built so callers get a complete object.
            ReferenceData refData = referenceDataLogic.findByCode(screen.getCode());
            screen.setReferenceData(refData);            
            return Activity.getInstance(node,screen);         
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }     
    }

    @Override
    public Activity findById(String id) {
        Activity activity = null;
        // A null or empty id returns null without touching the repository.
        if (StringUtils.isNotEmpty(id)) {
            Node node = activityInfo.findById(id);
            activity = getInstanceWithAllRef(node);
        }
        return activity;
    }

    @Override
    public List<Activity> find(SearchCriteria searchCriteria) {
        List<Activity> activities = new ArrayList<>();
        NodeIterator nodeIterator = activityInfo.find(searchCriteria);
        while (nodeIterator.hasNext()) {
            Node node = (Node) nodeIterator.next();
            activities.add(getInstanceWithAllRef(node));
        }
        // Results are passed through Activity.sortByLastModifiedDesc rather than kept in
        // repository order.
        return Activity.sortByLastModifiedDesc(activities);
    }

    @Override
    public boolean hasWeakReferences(String id) {
        return activityInfo.hasWeakReferences(id);
    }

    @Override
    public List<Activity> find(String activityCategoryId) {
        List<Activity> activities = new ArrayList<>();
        try {
            SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
            searchCriteria.setDependentId(activityCategoryId);
            NodeIterator nodeIterator = activityInfo.find(searchCriteria);
            while (nodeIterator.hasNext()) {
                Node node = (Node) nodeIterator.next();
                // Each match is loaded again by its identifier through findById, which builds it
                // the same way as getInstanceWithAllRef.
                activities.add(findById(node.getIdentifier()));
            }
            
        // The plan is found by walking category to scenario to plan; if any link is missing, plan
        // stays null and the data-group checks below are skipped, leaving screens unchanged.
        Plan plan =null;
        ActivityCategory activityCategory = activityCategoryLogic.findById(activityCategoryId);
        if( activityCategory !=null){
            Scenario scenario = scenarioLogic.findById(activityCategory.getScenarioId());
            if( scenario != null){
               plan = planLogic.findById(scenario.getPlanId());
            }
        }
            //Check the referral permissions; screens the user may not see become NOP
            for(Activity activity:activities){
               // Each referral code below follows the same rule: if the referred item exists and
               // the plan is known, the screen becomes NOP unless both stringListContains checks
               // pass, one against the plan's data groups and one against the logged-in user's.
               if ("CONTACT_A_THIRD_PARTY".equals(activity.getScreen().getCode())) {
                    if(StringUtils.isNotEmpty(activity.getScreen().getReferToId())){
                        // An empty referToId or an unknown contact leaves the screen as it is.
                        Contact thirdParty = thirdPartyContactLogic.findById(activity.getScreen().getReferToId());
                        if( thirdParty != null && plan != null){
                            String loginPersonDataGroupIds = Constants.getLoggedInUser().getDataGroupIdsStr();
                            String planDataGroupIds = plan.getDataGroupIds();
                            String thirdPartyDataGroupIds = thirdParty.getDataGroupIds();
                            boolean referToHasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, thirdPartyDataGroupIds);
                            boolean loginPersonHasPermissionToReferTo = EclipseStringUtils.stringListContains(loginPersonDataGroupIds, thirdPartyDataGroupIds);
                            if(!referToHasPermission || !loginPersonHasPermissionToReferTo){
                               // Only the returned object is changed; find never saves it, so the
                               // stored screen stays intact.
                               activity.setScreen(getNop());
                            }
                        }
                    }
               }else if ("CONTACT_AN_INTERNAL_KEY_CONTACT".equals(activity.getScreen().getCode())){
                    if(StringUtils.isNotEmpty(activity.getScreen().getReferToId())){
                        Person person = personLogic.findById(activity.getScreen().getReferToId());
                        if( person != null && plan != null){
                            String loginPersonDataGroupIds = Constants.getLoggedInUser().getDataGroupIdsStr();
                            String planDataGroupIds = plan.getDataGroupIds();
                            String personDataGroupIds = person.getDataGroupIds();
                            boolean referToHasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, personDataGroupIds);
                            boolean loginPersonHasPermissionToReferTo = EclipseStringUtils.stringListContains(loginPersonDataGroupIds, personDataGroupIds);
                            if(!referToHasPermission || !loginPersonHasPermissionToReferTo){
                               activity.setScreen(getNop());
                            }
                        }
                        
                    }
               }else if ("CONTACT_A_SPECIFIC_TEAM_MEMBER".equals(activity.getScreen().getCode())){
                    if(StringUtils.isNotEmpty(activity.getScreen().getReferToId())){
                        Person person = personLogic.findById(activity.getScreen().getReferToId());
                        if( person != null && plan != null){
                            String loginPersonDataGroupIds = Constants.getLoggedInUser().getDataGroupIdsStr();
                            String planDataGroupIds = plan.getDataGroupIds();
                            String personDataGroupIds = person.getDataGroupIds();
                            boolean referToHasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, personDataGroupIds);
                            boolean loginPersonHasPermissionToReferTo = EclipseStringUtils.stringListContains(loginPersonDataGroupIds, personDataGroupIds);
                            if(!referToHasPermission || !loginPersonHasPermissionToReferTo){
                               activity.setScreen(getNop());
                            }
                        }
                        
                    }
               }else if ("CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT".equals(activity.getScreen().getCode())){
                   // This branch compares against the literal code
                   // "CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT", so a screen stored under any
                   // other spelling is not checked here.
                   if(StringUtils.isNotEmpty(activity.getScreen().getReferToId())){
                       EmergencyContact emergencyContact = emergencyContactLogic.findById(activity.getScreen().getReferToId());
                        if( emergencyContact != null && plan != null){
                            String loginPersonDataGroupIds = Constants.getLoggedInUser().getDataGroupIdsStr();
                            String planDataGroupIds = plan.getDataGroupIds();
                            String emergencyContactDataGroupIds = emergencyContact.getDataGroupIds();
                            boolean referToHasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, emergencyContactDataGroupIds);
                            boolean loginPersonHasPermissionToReferTo = EclipseStringUtils.stringListContains(loginPersonDataGroupIds, emergencyContactDataGroupIds);
                            if(!referToHasPermission || !loginPersonHasPermissionToReferTo){
                               activity.setScreen(getNop());
                            }
                        }
                   }
               }else if ("SPECIFIC_GENERAL_CONTENT".equals(activity.getScreen().getCode())){
                   if(StringUtils.isNotEmpty(activity.getScreen().getReferToId())){
                        Procedure generalContent = procedureLogic.findById(activity.getScreen().getReferToId());
                        if( generalContent != null && plan != null){
                            String loginPersonDataGroupIds = Constants.getLoggedInUser().getDataGroupIdsStr();
                            String planDataGroupIds = plan.getDataGroupIds();
                            String generalContentDataGroupIds = generalContent.getDataGroupIds();
                            boolean referToHasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, generalContentDataGroupIds);
                            boolean loginPersonHasPermissionToReferTo = EclipseStringUtils.stringListContains(loginPersonDataGroupIds, generalContentDataGroupIds);
                            if(!referToHasPermission || !loginPersonHasPermissionToReferTo){
                               activity.setScreen(getNop());
                            }
                        }
                    }
               }else if (EclipseStringUtils.equalsOr(activity.getScreen().getCode(), "LOCATE_MY_TEAM","LOCATE_A_SPECIFIC_TEAM")){
                   // Both locate codes depend on the device of the logged-in user: the screen is
                   // kept only if the client licence enables the LOCATE_MY_TEAM module and that
                   // device's licencee has locate-my-team turned on.
                   String deviceId = Constants.getLoggedInUser().getDeviceId();
                   Licencee licencee = licenceeLogic.findByDeviceId(deviceId);
                   if( !(Constants.CLIENT_LICENSE.isModuleEnabled("LOCATE_MY_TEAM") && licencee.isLocateMyTeamEnabled())){
                       activity.setScreen(getNop());
                   }
               }
            }
            return activities;
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }
    
    
    private Screen  getNop(){
        // A fresh NOP screen with empty content and referToId is built for each replacement, so
        // activities never share one instance.
        Screen nop = new Screen();
        nop.setCode("NOP");
        nop.setContent("");
        nop.setReferToId("");
        return nop;        
    }
    
    private Activity findByPath(String path) {
        // Used by copy to load the activity at the newly created path.
        Node node = activityInfo.findNodeByPath(path);
        return getInstanceWithAllRef(node);
    }

    @Override
    public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
        Set<String> personIds = new HashSet<>();
        // Only nodes under /Plans are handled; any other path returns an empty set without sending
        // a message.
        if (StringUtils.startsWith(NodeUtils.getNodePath(node), "/Plans")) {
            // A progress message naming the node is pushed to the browser before the lookup
            // starts.
            BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " + NodeUtils.getString(node, "name"));
            String id = NodeUtils.getNodeId(node);
            if (StringUtils.isNotEmpty(id)) {
                Activity activity = findById(id);
                if (activity != null) {
                    String activityCategoryId = activity.getActivityCategoryId();
                    ActivityCategory activityCategory = activityCategoryLogic.findById(activityCategoryId);
                    if (activityCategory != null) {
                        String scenarioId = activityCategory.getScenarioId();
                        // The affected persons are found through the activity's scenario, so an
                        // activity whose category is gone adds nobody.
                        personIds.addAll(scenarioLogic.findPersonAffectedByThisNode(msa, scenarioId));
                    }
                }
            }
        }
        return personIds;
    }	
	

    /**
     * Creates or updates activities, matched by external id
     * 
     * @param activities
     */
    @Override
    public void save(List<ActivityApiRequest.ActivityApi> activities) {
        // Works as an upsert: each record whose external id matches a stored activity updates it,
        // and any other record creates a new one; a null list does nothing.
        if (activities != null) {
            for (ActivityApiRequest.ActivityApi activityApi : activities) {
                Activity activity = findByExternalId(activityApi.getExternalId());

                if (activity != null) {
                    LOG.debug("Existing Activity, doing an update");
                    save(activity, activityApi);
                } else {
                    LOG.debug("New Activity, creating");
                    activity = new Activity();
                    save(activity, activityApi);
                }
            }
        }
    }

    /**
     * Converts {@link ActivityApiRequest.ActivityApi} into {@link Activity}
     * 
     * @param activity
     * @param activityApi
     */
    private void save(Activity activity, ActivityApiRequest.ActivityApi activityApi) {

        // find parent activity category
        ActivityCategory activityCategory = activityCategoryLogic.findByExternalId(activityApi.getActivityCategoryExternalId());

        // get screen or create new one
        Screen screen = activity.getScreen();
        // An existing activity keeps its screen object, so fields not set below, such as content,
        // keep their old values.
        if (screen == null) {
            screen = new Screen();
        }
        screen.setCode(activityApi.getScreenCode());
        // The external referral id is stored first, then replaced by the internal id whenever the
        // external id is not blank; when it is blank, the blank value set here remains.
        screen.setReferToId(activityApi.getReferToExternalId());

        // Blank content in the request leaves the screen's current content in place instead of
        // clearing it.
        if (!StringUtils.isBlank(activityApi.getScreenContent())) {
            screen.setContent(activityApi.getScreenContent());
        }

        // populate Activity
        activity.setActivityCategoryId(activityCategory.getId());
        activity.setName(activityApi.getName());

        if (!StringUtils.isBlank(activityApi.getReferToExternalId())) {
            screen.setReferToId(activityApi.getReferToInternalId());
        }

        // populate screen
        activity.setScreen(screen);
        // update ordering
        activity.setSortOrder(activityApi.getSortOrder());
        // The external id is written again so that a newly created activity can be found by
        // findByExternalId on the next import.
        activity.setExternalId(activityApi.getExternalId());
        // Goes through save(Activity), so the screen is stored too and linked to the activity as
        // its parent.
        save(activity);
    }

    @Override
    public void delete(List<ActivityApiRequest.ActivityApi> activities) {
        // A null list is a no-op, and records whose external id matches nothing are skipped
        // without error.
        if (activities == null)
            return;

        for (ActivityApiRequest.ActivityApi activityApi : activities) {
            Activity activity = findByExternalId(activityApi.getExternalId());
            if (activity != null) {
                delete(activity);
            }
        }
    }

    /**
     * Returns null when no node has this external id; save(List) relies on that to choose between
     * update and create.
     */
    public Activity findByExternalId(String externalId) {
        Activity activity = null;

        Node node = activityInfo.findByExternalId(externalId);
        if (node != null) {
            activity = getInstanceWithAllRef(node);
        }

        return activity;
    }
}
