package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * @description Bamboo DO which represents ACTIVITY_CATEGORY tree node
 * 
 */
@JsonAutoDetect
public class ActivityCategory extends BaseModel {
    private String scenarioId;
    private String name;
    /**
     * getInstance never fills this, so it stays null until setActivities is called.
     */
    private List<Activity> activities;

    /**
     * To create ActivityCategory object using the node
     * 
     * @param node
     * @return ActivityCategory
     * @throws RepositoryException
     */
    public static ActivityCategory getInstance(Node node) throws RepositoryException {
        ActivityCategory activityCategory = null;
        // A null node yields null.
        if (node != null) {
            activityCategory = new ActivityCategory();
            // scenarioId is taken from the parent node's identifier. The repository root has no
            // parent, so getParent would throw there.
            activityCategory.setScenarioId(node.getParent().getIdentifier());
            BaseModel.setSystemProperties(node, activityCategory);
            activityCategory.setName(NodeUtils.getString(node, "name"));
            activityCategory.setSortOrder(NodeUtils.getString(node, "sortOrder"));
            activityCategory.setExternalId(NodeUtils.getString(node, "externalId"));
        }
        return activityCategory;
    }

    /**
     * To copy the properties from activitycategory object to node
     * 
     * @param activityCategory
     * @param node
     * @throws RepositoryException
     */
    public static void copyPropertiesToNode(ActivityCategory activityCategory, Node node) throws RepositoryException {
        // activities and scenarioId are not written. Under JCR rules a null value removes the
        // property.
        node.setProperty(NodeUtils.getName("name"), activityCategory.getName());
        node.setProperty(NodeUtils.getName("sortOrder"), activityCategory.getSortOrder());
        node.setProperty(NodeUtils.getName("externalId"), activityCategory.getExternalId());
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param scenarioId the scenarioId to set
     */
    public void setScenarioId(String scenarioId) {
        this.scenarioId = scenarioId;
    }

    /**
     * @return the scenarioId
     */
    public String getScenarioId() {
        return this.scenarioId;
    }

    /**
     * @param activities the activities to set
     */
    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }

    /**
     * @return the activities
     */
    public List<Activity> getActivities() {
        return activities;
    }

    /**
     * 
     * To sort activitycategorylist by sortOrder
     * 
     * @param activityCategoryList
     * @return
     */
    public static List<ActivityCategory> sortByOrder(List<ActivityCategory> activityCategoryList) {
        if (activityCategoryList != null) {
            // Sorts in place by string comparison, so "10" precedes "9". Each element needs a
            // non-null sortOrder.
            Collections.sort(activityCategoryList, new Comparator<ActivityCategory>() {
                @Override
                public int compare(ActivityCategory o1, ActivityCategory o2) {
                    String sortOrder1 = o1.getSortOrder();
                    String sortOrder2 = o2.getSortOrder();
                    return sortOrder1.compareTo(sortOrder2);
                }
            });
        }
        return activityCategoryList;
    }
}
