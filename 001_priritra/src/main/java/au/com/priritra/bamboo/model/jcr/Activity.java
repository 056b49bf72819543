package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * @description Bamboo DO which represents ACTIVITY tree node
 *
 */
@JsonAutoDetect
public class Activity extends BaseModel {

    private static final long serialVersionUID = 1525749900982417804L;

    private String activityCategoryId;

    private String name;

    private Screen screen;

    /**
     * To create Activity object using the node
     *
     * @param node
     * @return Activity
     * @throws RepositoryException
     */
    public static Activity getInstance(Node node) throws RepositoryException {
        // Same as the two-argument form with no screen, so getScreenName returns an empty string.
        return getInstance(node, null);
    }

    /**
     * To create Activity object using the node
     *
     * @param node
     * @param screen
     * @return Activity
     * @throws RepositoryException
     */
    public static Activity getInstance(Node node, Screen screen) throws RepositoryException {
        Activity activity = null;
        // A null node yields null rather than an exception.
        if (node != null) {
            activity = new Activity();
            BaseModel.setSystemProperties(node, activity);
            // The category id is taken from the parent node. The repository root has no parent,
            // and getParent throws ItemNotFoundException there.
            activity.setActivityCategoryId(node.getParent().getIdentifier());
            activity.setName(NodeUtils.getString(node, "name"));
            activity.setSortOrder(NodeUtils.getString(node, "sortOrder"));
            activity.setExternalId(NodeUtils.getString(node, "externalId"));
            activity.setScreen(screen);
        }
        return activity;
    }

    /**
     * To copy the properties from activity object to node
     *
     * @param activity
     * @param node
     * @throws RepositoryException
     */
    public static void copyPropertiesToNode(Activity activity, Node node) throws RepositoryException {
        // Only these three are written, because the category follows from where the node sits.
        // Under JCR rules a null value removes the property.
        node.setProperty(NodeUtils.getName("name"), activity.getName());
        node.setProperty(NodeUtils.getName("sortOrder"), activity.getSortOrder());
        node.setProperty(NodeUtils.getName("externalId"), activity.getExternalId());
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
     * @param activityCategoryId the activityCategoryId to set
     */
    public void setActivityCategoryId(String activityCategoryId) {
        this.activityCategoryId = activityCategoryId;
    }

    /**
     * @return the activityCategoryId
     */
    public String getActivityCategoryId() {
        return this.activityCategoryId;
    }

    /**
     * @param screen the screen to set
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    /**
     * @return the screen
     */
    public Screen getScreen() {
        return this.screen;
    }

    /**
     * @return the screenName
     */
    public String getScreenName() {
        String name = "";
        // Returns an empty string, not null, when there is no screen or no reference data.
        if (screen != null && screen.getReferenceData() != null) {
            name = screen.getReferenceData().getDisplayName();
        }
        return name;
    }

    /**
     * 
     * To sort activitylist by sortOrder
     * 
     * @param activityList
     * @return
     */
    public static List<Activity> sortByOrder(List<Activity> activityList) {
        if (activityList != null) {
            // Sorts in place and returns the same list. Order is by string, so "10" comes before
            // "9". A null sortOrder throws NullPointerException.
            Collections.sort(activityList, new Comparator<Activity>() {
                @Override
                public int compare(Activity o1, Activity o2) {
                    String sortOrder1 = o1.getSortOrder();
                    String sortOrder2 = o2.getSortOrder();
                    return sortOrder1.compareTo(sortOrder2);
                }
            });
        }
        return activityList;
    }

    /**
     * 
     * To sort activitylist by last modified date desc
     * 
     * @param activityList
     * @return
     */
    public static List<Activity> sortByLastModifiedDesc(List<Activity> activityList) {
        if (activityList != null) {
            // Newest first, because the arguments are compared in reverse. Every element needs a
            // non-null lastModifiedDatetime.
            Collections.sort(activityList, new Comparator<Activity>() {
                @Override
                public int compare(Activity o1, Activity o2) {
                    Date lastModified1 = o1.getLastModifiedDatetime();
                    Date lastModified2 = o2.getLastModifiedDatetime();
                    return lastModified2.compareTo(lastModified1);
                }
            });
        }
        return activityList;
    }

}
