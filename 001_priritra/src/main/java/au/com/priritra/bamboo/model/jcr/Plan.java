/*
 * Plan maps a plan between a JCR node and a model object. getInstance reads the name, sort order
 * and external id from the node, sets the template flag from the node's path, and attaches the
 * category and data groups the caller supplies. copyPropertiesToNode writes them back, storing the
 * category and data groups through caller-supplied nodes. getAction reads the logged-in user from
 * Constants and picks a button action from roles and data group write flags, and
 * getIsActionViewOnly tests that result.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.model.AuthenticatedUserDetails;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Model class for Plan
 * 
 */
@JsonAutoDetect
public class Plan extends BaseModel {
    private String name;
    private PlanCategory category;
    private boolean template;
    /**
     * getInstance replaces this initial empty list with the caller's list, which may be null, so
     * getDataGroupIds and getAction both check for null.
     */
    private List<DataGroup> dataGroups = new ArrayList<DataGroup>();
    /**
     * getInstance never fills this; scenarios arrive only through setScenarios.
     */
    private List<Scenario> scenarios = new ArrayList<Scenario>();

    /**
     * Map JCR Plan to Model object
     * 
     * @param node
     * @param category
     * @param dataGroups
     * @return Plan
     * @throws RepositoryException
     */
    public static Plan getInstance(Node node, PlanCategory category, List<DataGroup> dataGroups) throws RepositoryException {
        // Stays null when the node is null, so callers get null back rather than an empty plan.
        Plan plan = null;
        if (node != null) {
            plan = new Plan();
            setSystemProperties(node, plan);
            plan.setName(NodeUtils.getString(node, "name"));
            plan.setCategory(category);
            plan.setSortOrder(NodeUtils.getString(node, "sortOrder"));
            plan.setExternalId(NodeUtils.getString(node, "externalId"));
            // The template flag is a plain prefix test on the node path, so a node at
            // "/PlanTemplates/fire" gives true and "/Plans/fire" gives false.
            if (StringUtils.startsWith(node.getPath(), "/PlanTemplates")) {
                plan.setTemplate(true);
            } else {
                plan.setTemplate(false);
            }
            plan.setDataGroups(dataGroups);
        }
        return plan;
    }

    /**
     * Update JCR Plan with the Model object
     * 
     * @param plan
     * @param node
     * @param planCategoryNode
     * @param dataGroups
     * @throws RepositoryException
     */
    public static void copyPropertiesToNode(Plan plan, Node node, Node planCategoryNode, List<Node> dataGroups) throws RepositoryException {
        node.setProperty(NodeUtils.getName("name"), plan.getName());
        // The category goes in as the value NodeUtils derives from the category node, not as the
        // model's category name.
        node.setProperty(NodeUtils.getName("planCategory"), NodeUtils.getValue(planCategoryNode));
        node.setProperty(NodeUtils.getName("sortOrder"), plan.getSortOrder());
        node.setProperty(NodeUtils.getName("externalId"), plan.getExternalId());

        AuthenticatedUserDetails user = Constants.getLoggedInUser();
        // Data group properties are written only when no user is logged in, when the plan has no
        // id yet, or when the user holds ROLE_SYSTEM_ADMIN or ROLE_MANAGE_DATA_GROUP. In every
        // other case the stored data groups are left as they were.
        if (user == null || StringUtils.isEmpty(plan.getId())
                || (Constants.getLoggedInUser() != null
                && (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN") || Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")))) {
            // Both properties are set under the same condition, so the node's value array and its
            // joined id string are always written together.
            node.setProperty(NodeUtils.getName("dataGroups"), NodeUtils.getValueArray(dataGroups));
            node.setProperty(NodeUtils.getName("dataGroupIds"), plan.getDataGroupIds());
        }
    }

    /**
     * @return the category
     */
    public PlanCategory getCategory() {
        return category;
    }

    /**
     * @param category the category to set
     */
    public void setCategory(PlanCategory category) {
        this.category = category;
    }

    /**
     * Setter for property name
     * 
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return String the name
     */
    public String getName() {
        return name;
    }

    /**
     * Method to sort the List of Plans
     * 
     * @param planList
     * @return List of plans according to the sort order
     */
    public static List<Plan> sortByOrder(List<Plan> planList) {
        if (planList != null) {
            Collections.sort(planList, new Comparator<Plan>() {
                @Override
                public int compare(Plan o1, Plan o2) {
                    // isEmpty is called directly on these, so every plan's sort order must be
                    // non-null when sorting.
                    String sortOrder1 = o1.getSortOrder();
                    String sortOrder2 = o2.getSortOrder();

                    int value = 0;
                    if (!sortOrder1.isEmpty() && !sortOrder2.isEmpty()) {
                        // Non-empty orders compare as strings, so "10" sorts before "2".
                        value = sortOrder1.compareTo(sortOrder2);
                    } else if (sortOrder1.isEmpty() && sortOrder2.isEmpty()) {
                        value = 0;
                    } else if (sortOrder1.isEmpty() && !sortOrder2.isEmpty()) {
                        // A plan with an empty sort order goes after any plan that has one, so
                        // unordered plans sit at the end of the list.
                        value = 1;
                    } else if (!sortOrder1.isEmpty() && sortOrder2.isEmpty()) {
                        value = -1;
                    }

                    return value;
                }
            });
        }
        return planList;
    }

    /**
     * @return String the category name
     */
    public String getCategoryName() {
        // Falls back to an empty string when there is no category. A category whose own name is
        // null still returns null.
        String categoryName = StringUtils.EMPTY;
        if (category != null) {
            categoryName = category.getName();
        }
        return categoryName;
    }

    /**
     * @param template the template to set
     */
    public void setTemplate(boolean template) {
        this.template = template;
    }

    /**
     * @return the template
     */
    public boolean isTemplate() {
        return template;
    }

    /**
     * Setter for property dataGroups
     * 
     * @param dataGroups
     */
    public void setDataGroups(List<DataGroup> dataGroups) {
        this.dataGroups = dataGroups;
    }

    /**
     * @return List DataGroup
     */
    public List<DataGroup> getDataGroups() {
        return dataGroups;
    }

    /**
     * @return dataGroupIds
     */
    @JsonIgnore
    public String getDataGroupIds() {
        // Joins the string forms of the groups with single spaces, so two groups give "a b", and
        // an empty list gives "".
        return dataGroups != null ? StringUtils.join(dataGroups, " ") : "";
    }

    /**
     * Method to return the action from the ROLE and data group permissions for the user
     * 
     * @return String
     */
    public String getAction() {
        // With no logged-in user the plan stays view only. A system admin always gets the
        // plan-list action.
        String action = "actionButtonViewOnly";
        if (Constants.getLoggedInUser() != null) {
            if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
                action = "actionButtonPlanList";
            } else {
                // If the plan has data groups, only a writable group with a non-empty id that is
                // also in the user's ids grants edit. For example, groups A (write) and B (read)
                // with a user holding only B stay view only.
                if (getDataGroups() != null && !getDataGroups().isEmpty()) {
                    List<String> dataGroupIds = Constants.getLoggedInUser().getDataGroupIds();
                    boolean found = false;
                    for (DataGroup dataGroup : getDataGroups()) {
                        if (dataGroup.isWrite() && dataGroupIds.contains(dataGroup.getId()) && StringUtils.isNotEmpty(dataGroup.getId())) {
                            action = "actionButtonPlanList";
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        return action;
                    }
                } else {
                    // A plan with no data groups is editable by any user with
                    // ROLE_DATA_GROUP_WRITE or ROLE_WRITE.
                    if (Constants.getLoggedInUser().isUserInRole("ROLE_DATA_GROUP_WRITE") || Constants.getLoggedInUser().isUserInRole("ROLE_WRITE")) {
                        action = "actionButtonPlanList";
                    }
                }
            }
        }
        return action;
    }

    /**
     * Method to check whether the action is view only
     * 
     * @return boolean
     */
    @JsonIgnore
    public Boolean getIsActionViewOnly() {
        // Recomputes getAction on each call, so the result follows the current logged-in user.
        return "actionButtonViewOnly".equals(getAction()) ? true : false;
    }

    /**
     * Setter for property scenarios
     * 
     * @param scenarios
     */
    public void setScenarios(List<Scenario> scenarios) {
        this.scenarios = scenarios;
    }

    /**
     * @return List scenarios
     */
    @JsonIgnore
    public List<Scenario> getScenarios() {
        // JsonIgnore keeps scenarios out of the plan's JSON form.
        return scenarios;
    }

}
