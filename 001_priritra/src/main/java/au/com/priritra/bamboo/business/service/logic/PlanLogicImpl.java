/*
 * Spring service for plans that maps plan nodes from PlanInfo into Plan objects, resolving each
 * plan's category and, when asked, its data groups through the category and data group services.
 * Inbound API batches are upserted by external id, with data groups from earlier items passed on
 * to later ones. Copies and template-based creation duplicate the JCR subtree at a new path,
 * reload it by path and then adjust its fields. findMyPlans walks weak references from a person
 * through positions and role positions up to plan nodes, with data group checks, and groups the
 * result by category; printPlan renders a plan from a .vm template into HTML or PDF.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.EmailInfo;
import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.info.PlanCategoryInfo;
import au.com.priritra.bamboo.info.PlanInfo;
import au.com.priritra.bamboo.model.api.inbound.PlanApi;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.EclipseStringUtils;
import au.com.priritra.bamboo.utils.NodeUtils;
import au.com.priritra.bamboo.utils.PDFUtils;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("planLogic")
@Transactional
public class PlanLogicImpl implements PlanLogic {

    private static final Log LOG = LogFactory.getLog(PlanLogicImpl.class);

    @Autowired
    private PlanInfo planInfo;
    @Autowired
    private PersonInfo personInfo;
    @Autowired
    private PlanCategoryLogic planCategoryLogic;
    @Autowired
    private DataGroupLogic dataGroupLogic;
    @Autowired
    private ScenarioLogic scenarioLogic;
    /**
     * Read directly in findByPlanCategory because the raw node is needed for its weak references,
     * whereas planCategoryLogic returns mapped objects.
     */
    @Autowired
    private PlanCategoryInfo planCategoryInfo;
    @Autowired
    private ConfigurationLogic configurationLogic;
    /**
     * This service and the ones below it down to relocationLogic, apart from rolePositionLogic,
     * are used only by printPlan, which puts them into the template model.
     */
    @Autowired
    private ActivityCategoryLogic activityCategoryLogic;
    @Autowired
    private ActivityLogic activityLogic;
    @Autowired
    private ProcedureLogic procedureLogic;
    @Autowired
    private ThirdPartyContactLogic thirdPartyContactLogic;
    @Autowired
    private EmergencyContactLogic emergencyContactLogic;
    @Autowired
    private PersonLogic personLogic;
    @Autowired
    private RoleLogic roleLogic;
    @Autowired
    private RoleResponsibilityLogic roleResponsibilityLogic;
    @Autowired
    private RolePositionLogic rolePositionLogic;
    @Autowired
    private TeamLogic teamLogic;
    @Autowired
    private RelocationLogic relocationLogic;
    @Autowired
    private EmailInfo emailInfo;

    @Override
    public void save(Plan plan) {
        planInfo.save(plan);
    }

    @Override
    public void save(List<PlanApi> plans) {
        if (plans != null) {
            // Holds the data groups of plans saved earlier in this batch and is passed to every
            // later item, so populateDataGroups sees groups those items produced; a null plan list
            // skips the loop.
            List<DataGroup> previouslyDataGroupsAdded = new ArrayList<DataGroup>();

            for (PlanApi planApi : plans) {
                // A null result is treated as a new plan, so the external id decides between
                // update and create.
                Plan plan = findByExternalId(planApi.getExternalId());
                List<DataGroup> dataGroupsAssigned;
                if (plan != null) {
                    // Found, so do an update
                    LOG.debug("Existing plan, doing an update");
                    dataGroupsAssigned = save(plan, planApi, previouslyDataGroupsAdded);
                } else {
                    // Create a new one
                    LOG.debug("New Plan, creating");
                    dataGroupsAssigned = save(new Plan(), planApi, previouslyDataGroupsAdded);
                }
                // The list returned is the plan's full set after save, so groups it already held
                // are appended too, not only those from this item.
                if (dataGroupsAssigned != null && !dataGroupsAssigned.isEmpty()) {
                    previouslyDataGroupsAdded.addAll(dataGroupsAssigned);
                }
            }
        }
    }

    private List<DataGroup> save(Plan plan, PlanApi planApi, List<DataGroup> previouslyAddedDataGroups) {
        plan.setName(planApi.getName());
        plan.setExternalId(planApi.getExternalId());
        plan.setSortOrder(planApi.getSortOrder());
        // The category is resolved by its external id, so a category has to be stored before a
        // plan that names it for the link to be made.
        plan.setCategory(planCategoryLogic.findByExternalId(planApi.getPlanCategoryExternalId()));

        // load data groups
        if (planApi.getDataGroups() != null) {
            List<DataGroup> planDataGroups = new ArrayList<DataGroup>();
            planDataGroups = dataGroupLogic.populateDataGroups(planApi
                    .getDataGroups(), previouslyAddedDataGroups);
            // An empty result leaves the plan's existing data groups in place rather than clearing
            // them, as does an API item with no data groups.
            if (!planDataGroups.isEmpty()) {
                plan.setDataGroups(planDataGroups);
            }
        }

        planInfo.save(plan);
        return plan.getDataGroups();
    }

    @Override
    public Plan save(String planTemplateId, Plan newPlan) {
        Plan plan = null;
        try {
            Node fromPlanTemplateNode = planInfo.findById(planTemplateId);
            // The new plan always goes directly under /Plans, named by its escaped name with no
            // suffix, unlike copy; escapeIllegalJcrChars escapes characters not allowed in a JCR
            // name.
            String newPath = "/Plans/" + Text.escapeIllegalJcrChars(newPlan.getName());
            planInfo.copy(fromPlanTemplateNode.getPath(), newPath);
            // The copy is reloaded by path to get a Plan with its references, then name and data
            // groups from newPlan replace the template's values.
            plan = findByPath(newPath);
            plan.setName(newPlan.getName());
            plan.setDataGroups(newPlan.getDataGroups());
            save(plan);
            // delete all the role positions copied from the template
            List<Scenario> scenarios = scenarioLogic.findScenarios(plan.getId());
            // Scenarios are looked up by the new plan's id, so this runs after the copy and save;
            // the plan keeps its scenarios but none of the template's role positions.
            for (Scenario scenario : scenarios) {
                SingleDependentFieldSearchCriteria rpSearchCriteria = new SingleDependentFieldSearchCriteria();
                // A dependent id set to the scenario id selects the role positions belonging to
                // that scenario.
                rpSearchCriteria.setDependentId(scenario.getId());
                List<RolePosition> rolePositions = rolePositionLogic.find(rpSearchCriteria);
                if (rolePositions != null) {
                    for (RolePosition rolePosition : rolePositions) {
                        rolePositionLogic.delete(rolePosition);
                    }
                }
            }
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
        return plan;
    }

    @Override
    public void delete(Plan plan) {
        planInfo.delete(plan);
    }

    @Override
    public void copy(String fromPlanId, Plan newPlan) {
        Node fromPlanNode;
        try {
            fromPlanNode = planInfo.findById(fromPlanId);
            // a timestamp suffix keeps the new node name unique
            String newPath = StringUtils.substringBeforeLast(fromPlanNode.getPath(), "/") + "/"
                + Text.escapeIllegalJcrChars(newPlan.getName() + " " + new Date().getTime());
            // The copy stays under the source's parent: for a source at /Plans/Flood and new name
            // Flood B, substringBeforeLast keeps /Plans and the target is /Plans/ plus the escaped
            // text Flood B, a space and the current time in milliseconds.
            planInfo.copy(fromPlanNode.getPath(), newPath);
            Plan plan = findByPath(newPath);
            // Only the name is overwritten; data groups and category come across as stored on the
            // source, unlike template-based save which replaces data groups.
            plan.setName(newPlan.getName());
            save(plan);
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    @Override
    public void rename(String fromPlanId, Plan newPlan) {
        Plan plan = findById(fromPlanId);
        plan.setName(newPlan.getName());
        save(plan);
    }

    /**
     * Resolves the category id stored in property planCategory through planCategoryLogic and the
     * data group ids in dataGroups through dataGroupLogic, costing extra lookups per plan.
     */
    private Plan getInstanceWithAllRef(Node node) {
        Plan plan = null;
        try {
            plan = Plan.getInstance(node,
                planCategoryLogic.findById(NodeUtils.getString(node, "planCategory")),
                dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
        return plan;
    }

    /**
     * Same mapping but passes null for data groups, saving those lookups where only the category
     * is needed.
     */
    private Plan getInstanceWithCategoryRef(Node node) {
        Plan plan = null;
        try {
            plan = Plan.getInstance(node,
                planCategoryLogic.findById(NodeUtils.getString(node, "planCategory")),
                null);
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
        return plan;
    }

    @Override
    public Plan findById(String id) {
        Plan plan = null;
        // A null or empty id, or no node for it, returns null without mapping.
        if (StringUtils.isNotEmpty(id)) {
            Node node = planInfo.findById(id);
            if (node != null) {
                plan = getInstanceWithAllRef(node);
            }
        }
        return plan;
    }

    @Override
    public Plan findByExternalId(String externalId) {
        Plan plan = null;
        Node node = planInfo.findByExternalId(externalId);
        plan = getInstanceWithAllRef(node);
        return plan;
    }

    @Override
    public List<Plan> findByIds(String[] ids) {
        List<Plan> planList = new ArrayList<Plan>();
        // One entry per id in the given order, duplicates included, each with its category but no
        // data groups; a null array throws in the loop.
        for (String id : ids) {
            Node node = planInfo.findById(id);
            Plan plan = getInstanceWithCategoryRef(node);
            planList.add(plan);
        }
        return planList;
    }

    @Override
    public List<Plan> find(SearchCriteria searchCriteria, boolean loadDataGroupRef) {
        List<Plan> plans = new ArrayList<Plan>();
        NodeIterator nodeIterator = planInfo.find(searchCriteria);
        while (nodeIterator.hasNext()) {
            Node node = nodeIterator.nextNode();
            if (loadDataGroupRef) {
                plans.add(getInstanceWithAllRef(node));
            } else {
                plans.add(getInstanceWithCategoryRef(node));
            }
        }
        return plans;
    }

    @Override
    public boolean hasWeakReferences(String id) {
        return planInfo.hasWeakReferences(id);
    }

    @Override
    public List<PlanCategory> findMyPlans(String email) {
        List<PlanCategory> planCategoryList = new ArrayList<PlanCategory>();
        // Plans arrive deduplicated by node id; grouping below keys them by category id.
        List<Plan> planList = find(email);
        if (planList != null && !planList.isEmpty()) {
            Map<String, List<Plan>> planCategoryMap = new HashMap<String, List<Plan>>();
            // transfer from plan list to plan category tree
            for (Plan plan : planList) {
                // Each plan must carry a category here; it is then cleared so the returned tree
                // does not repeat the category inside each of its own plans.
                String categoryId = plan.getCategory().getId();
                plan.setCategory(null);
                if (planCategoryMap.containsKey(categoryId)) {
                    planCategoryMap.get(categoryId).add(plan);
                } else {
                    List<Plan> categoryPlanList = new ArrayList<Plan>();
                    categoryPlanList.add(plan);
                    planCategoryMap.put(categoryId, categoryPlanList);
                }
            }
            // Each category is loaded afresh by id and given its plans sorted by order; HashMap
            // order is arbitrary, so the final sort sets the category order. With no plans the
            // result is empty.
            Iterator<String> categoryIdIterator = planCategoryMap.keySet().iterator();
            while (categoryIdIterator.hasNext()) {
                String categoryId = categoryIdIterator.next();
                PlanCategory planCategory = planCategoryLogic.findById(categoryId);
                planCategory.setPlans(Plan.sortByOrder(planCategoryMap.get(categoryId)));
                planCategoryList.add(planCategory);
            }
        }
        PlanCategory.sortByOrder(planCategoryList);
        return planCategoryList;
    }

    /**
     * to avoid dup plan, we use plan node id, not plan category id as key
     * @param email
     * @return List<Plan>
     */
    private List<Plan> find(String email) {
        List<Plan> plans = new ArrayList<Plan>();

        try {
            // Starts from the person found by email and takes the bamboo:Position nodes that
            // weakly reference it through their assignTo property.
            Node personNode = personInfo.findByEmail(email);
            List<Node> positionNodeList = NodeUtils.getWeakReferences(personNode, "assignTo",
                "bamboo:Position");
            for (final Node positionNode : positionNodeList) {
                String personDataGroupIdsStr = NodeUtils.getString(personNode, "dataGroupIds");
                String positionDataGroupIdsStr = NodeUtils.getString(positionNode, "dataGroupIds");
                // A position is followed only when EclipseStringUtils.stringListContains accepts
                // its dataGroupIds string against the person's.
                boolean hasPermission = EclipseStringUtils.stringListContains(positionDataGroupIdsStr, personDataGroupIdsStr);
                if (hasPermission) { // check person and position permission, if have, then go on
                    List<Node> rolePositionNodeList = NodeUtils.getWeakReferences(positionNode, "position",
                        "bamboo:RolePosition");
                    for (Node rolePositionNode : rolePositionNodeList) {
                        // The plan node is taken as two levels above the role position node, and
                        // the same data group check is then applied to the plan.
                        final Node planNode = rolePositionNode.getParent().getParent();
                        String planDataGroupIdsStr = NodeUtils.getString(planNode, "dataGroupIds");
                        boolean planHasPermission = EclipseStringUtils.stringListContains(planDataGroupIdsStr, personDataGroupIdsStr);
                        if (planHasPermission) { // further check plan permission, if have then go on
                            // Linear scan of the plans gathered so far, matching each Plan id
                            // against the node identifier, so a plan reached through several role
                            // positions or positions is added once.
                            boolean planExistsInArray = CollectionUtils.exists(plans, new Predicate() {
                                @Override
                                public boolean evaluate(Object object) {
                                    try {
                                        return ((Plan) object).getId().equals(planNode.getIdentifier());
                                    } catch (RepositoryException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                            if (!planExistsInArray) {
                                plans.add(getInstanceWithAllRef(planNode));
                            }
                        }
                    }
                }
            }
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
        return plans;
    }

    private Plan findByPath(String path) {
        Node node = planInfo.findNodeByPath(path);
        return getInstanceWithAllRef(node);
    }

    @Override
    public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
        Set<String> personIds = new HashSet<String>();
        // Only nodes whose path starts with /Plans are handled; any other node yields an empty set
        // and no browser message.
        if (StringUtils.startsWith(NodeUtils.getNodePath(node), "/Plans")) {
            BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " "
                + NodeUtils.getString(node, "name"));
            String planId = NodeUtils.getNodeId(node);
            SingleDependentFieldSearchCriteria scenarioSearchCriteria = new SingleDependentFieldSearchCriteria();
            scenarioSearchCriteria.setDependentId(planId);
            // Scenarios whose dependent id is this plan's id; person ids from each are merged, and
            // the set drops those found through more than one scenario.
            List<Scenario> scenarios = scenarioLogic.find(scenarioSearchCriteria);
            for (Scenario scenario : scenarios) { // plan point to several scenarios
                personIds.addAll(scenarioLogic.findPersonAffectedByThisNode(msa, scenario.getId()));
            }
        }
        return personIds;
    }

    @Override
    public List<Plan> findByPlanCategory(String planCategoryId) {
        List<Plan> plans = new ArrayList<Plan>();
        if (StringUtils.isNotEmpty(planCategoryId)) {
            try {
                Node planCategoryNode = planCategoryInfo.findById(planCategoryId);
                if (planCategoryNode != null) {
                    // Each weak reference to the category node is a property whose parent node is
                    // loaded with findById; parents for which that returns null are skipped.
                    PropertyIterator it = planCategoryNode.getWeakReferences();
                    if (it != null) {
                        // Global configuration is read once before the loop and applies to every
                        // plan.
                        Configuration config = configurationLogic.findGlobalConfiguration();
                        while (it.hasNext()) {
                            Property property = it.nextProperty();
                            Node referencedNode = property.getParent();
                            LOG.debug(referencedNode);
                            Plan plan = findById(referencedNode.getIdentifier());
                            if (plan != null) {
                                boolean skipScenario = false;
                                List<Scenario> scenarios = scenarioLogic.findScenarios(plan.getId());
                                // Unless alwaysShowInternalScenario is set, a plan with any
                                // internal scenario is left out entirely: with one normal and one
                                // internal scenario and the flag off the plan is dropped, with it
                                // on it is kept with both.
                                if (!config.isAlwaysShowInternalScenario()) {
                                    for (Scenario scenario : scenarios) {
                                        if (scenario.isInternal()) {
                                            skipScenario = true;
                                            break;
                                        }
                                    }
                                }
                                if (!skipScenario) {
                                    plan.setScenarios(scenarios);
                                    plans.add(plan);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a RuntimeException from the lookups, is logged and
                // rethrown wrapped in a new RuntimeException.
                LOG.error(e);
                throw new RuntimeException(e);
            }
        }
        return plans;
    }

    @Override
    public void save(Map<String, String> planMap) {
        // Keys are plan ids and values scenario ids: an empty value for p1 creates a new internal
        // scenario for p1, value s9 for p2 marks s9 internal; a scenario id that finds nothing is
        // ignored, and a null map does nothing.
        if (planMap != null) {
            for (String planId : planMap.keySet()) {
                String scenarioId = planMap.get(planId);
                if (StringUtils.isEmpty(scenarioId)) {
                    Scenario scenario = new Scenario();
                    scenario.setPlanId(planId);
                    scenario.setInternal(true);
                    scenarioLogic.save(scenario);
                } else { // mark the existing scenario as internal
                    Scenario scenario = scenarioLogic.findById(scenarioId);
                    if (scenario != null) {
                        scenario.setInternal(true);
                        scenarioLogic.save(scenario);
                    }
                }
            }
        }
    }

    @Override
    public void printPlan(String planId, OutputStream os, String contentType, Map<String, Object> data) {
        // An empty plan id writes nothing and leaves data untouched.
        if (StringUtils.isNotEmpty(planId)) {
            Plan plan = findById(planId);
            Date date = new Date();
            // Formats as day/month/four-digit year, the word at, then 12-hour time with an AM/PM
            // marker.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy 'at' h:mm a");
            // Entries are added to the caller's map, so the caller still sees them after the call.
            data.put("user", Constants.getLoggedInUser());
            data.put("date", sdf.format(date));
            data.put("singleDependentFieldSearchCriteria", new SingleDependentFieldSearchCriteria());
            data.put("plan", plan);
            // Logic services go into the model so the template can call them while rendering.
            data.put("scenarioLogic", scenarioLogic);
            data.put("activityCategoryLogic", activityCategoryLogic);
            data.put("activityLogic", activityLogic);
            data.put("procedureLogic", procedureLogic);
            data.put("thirdPartyContactLogic", thirdPartyContactLogic);
            data.put("emergencyContactLogic", emergencyContactLogic);
            data.put("personLogic", personLogic);
            data.put("roleLogic", roleLogic);
            data.put("roleResponsibilityLogic", roleResponsibilityLogic);
            data.put("rolePositionLogic", rolePositionLogic);
            data.put("teamLogic", teamLogic);
            data.put("relocationLogic", relocationLogic);
            data.put("configurationLogic", configurationLogic);
            // true selects the unfiltered template, false the filtered one
            boolean debug = false;
            String file;
            if (debug) {
                file = "plan_data.vm";
            } else {
                file = "plan_data_filtered.vm";
            }
            // With the flag false this always renders pdf/plan_data_filtered.vm.
            String htmlText = emailInfo.generateContentByFile("pdf/" + file, data, false);
            // Keeps the full rendered page out of the log unless debug logging is enabled.
            if (LOG.isDebugEnabled()) {
                LOG.debug(htmlText);
            }

            try {
                // text/html and text/plain both receive the rendered HTML as UTF-8 bytes;
                // application/pdf gets escaped text passed to PDFUtils; any other content type
                // writes nothing.
                if (EclipseStringUtils.equalsOr(contentType, "text/html", "text/plain")) {
                    os.write(htmlText.getBytes("UTF-8"));
                } else {
                    if (org.h2.util.StringUtils.equals(contentType, "application/pdf")) {
                        htmlText = PDFUtils.escapeCharacters(htmlText);
                        PDFUtils.generatePDF(htmlText, os);
                    }
                }
            } catch (Exception e) {
                // Write and PDF failures surface as an unchecked RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }

}
