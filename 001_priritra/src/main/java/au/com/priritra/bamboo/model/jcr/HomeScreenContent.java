/*
 * Maps a home screen content entry between a JCR node and a Jackson-serialisable bean. getInstance
 * reads the node's name and sort order, takes the parent node's identifier as the category id, and
 * attaches a Screen that the caller supplies. copyPropertiesToNode writes the name and sort order
 * back. sortByOrder orders a list by its sort-order strings, and getScreenName derives a display
 * name from the attached screen.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class HomeScreenContent extends BaseModel {
   
    private static final long serialVersionUID = 4524120150716190278L;

    private String homeScreenCategoryId;
    private String name;
    private Screen screen;

    public String getHomeScreenCategoryId() {
        return homeScreenCategoryId;
    }

    public void setHomeScreenCategoryId(String homeScreenCategoryId) {
        this.homeScreenCategoryId = homeScreenCategoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }
    
    /**
     * Returns null for a null node. Otherwise the node must have a parent, because the category id
     * is that parent's identifier. The screen is not read from the node, so the caller resolves it
     * before this call.
     */
    public static HomeScreenContent getInstance(Node node, Screen screen) throws RepositoryException {
        HomeScreenContent homeScreenContent = null;
        
        if (node != null) {
            homeScreenContent = new HomeScreenContent();

            setSystemProperties(node, homeScreenContent);
            
            homeScreenContent.setHomeScreenCategoryId(node.getParent().getIdentifier());
            homeScreenContent.setName(NodeUtils.getString(node, "name"));
            homeScreenContent.setSortOrder(NodeUtils.getString(node, "sortOrder"));
            homeScreenContent.setScreen(screen);
        }
        
        return homeScreenContent;
    }
    
    /**
     * Writes only name and sortOrder. The category follows from where the node sits in the tree,
     * and the screen is not stored here.
     */
    public static void copyPropertiesToNode(HomeScreenContent homeScreenContent, Node node) throws RepositoryException {
        node.setProperty(NodeUtils.getName("name"), homeScreenContent.getName());
        node.setProperty(NodeUtils.getName("sortOrder"), homeScreenContent.getSortOrder());
    }
    
    /**
     * Sorts the given list in place and returns that same list, or returns null when passed null.
     * Sort orders are compared as strings, so "10" sorts before "9". Every element needs a
     * non-null sort order.
     */
    public static List<HomeScreenContent> sortByOrder(List<HomeScreenContent> homeScreenContentList) {
        if(homeScreenContentList != null) {
            Collections.sort(homeScreenContentList, new Comparator<HomeScreenContent>() {
                @Override
                public int compare(HomeScreenContent o1, HomeScreenContent o2) {
                    String sortOrder1 = o1.getSortOrder();
                    String sortOrder2 = o2.getSortOrder();
                    return sortOrder1.compareTo(sortOrder2);
                }
            });
        }
        return homeScreenContentList;
    }
    
    /**
     * Returns an empty string rather than null when there is no screen or no reference data.
     */
    public String getScreenName() {
        String name = "";
        
        if(this.screen != null && this.screen.getReferenceData() != null) {
            name = this.screen.getReferenceData().getDisplayName();
        }
        
        return name;
    }
}
