/*
 * Maps a home-screen category (name, sort order and data-group links) between a JCR node and a
 * bean. Content pieces are not loaded from or saved to the node, and are set separately through
 * setContent.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class HomeScreenCategory extends BaseModel {

    private static final long serialVersionUID = -4073969588448066863L;

    public static final int maxNumberOfCategories = 5;

    private String name;
    /**
     * getInstance does not fill this field, so it stays null until setContent is called.
     */
    private List<HomeScreenContent> homeScreenContentPieces; // set through setContent
    /**
     * Unlike the other models this starts as null, so getDataGroupIds gives "" until groups are
     * set.
     */
    private List<DataGroup> dataGroups;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<HomeScreenContent> getHomeScreenContentPieces() {
        return this.homeScreenContentPieces;
    }

    public void setContent(List<HomeScreenContent> homeScreenContentPieces) {
        this.homeScreenContentPieces = homeScreenContentPieces;
    }

	public void setDataGroups(List<DataGroup> dataGroups) {
	    this.dataGroups = dataGroups;
	}
	
	public List<DataGroup> getDataGroups() {
	    return dataGroups;
	}
	
    @JsonIgnore
    public String getDataGroupIds(){
        return dataGroups != null ? StringUtils.join(dataGroups, " ") : "";
    }
    

    public static HomeScreenCategory getInstance(Node node, List<DataGroup> dataGroups) throws RepositoryException {
        HomeScreenCategory homeScreenCategory = null;
        if (node != null) {
            homeScreenCategory = new HomeScreenCategory();
            setSystemProperties(node, homeScreenCategory);
            homeScreenCategory.setName(NodeUtils.getString(node, "name"));
            homeScreenCategory.setSortOrder(NodeUtils.getString(node, "sortOrder"));
            homeScreenCategory.setDataGroups(dataGroups);
        }
        return homeScreenCategory;
    }

    /**
     * Writes the name, the sort order and both group-link properties every time, with no role
     * check.
     */
    public static void copyPropertiesToNode(HomeScreenCategory homeScreenCategory, Node node, List<Node> dataGroups) throws RepositoryException {
        node.setProperty(NodeUtils.getName("name"), homeScreenCategory.getName());
        node.setProperty(NodeUtils.getName("sortOrder"), homeScreenCategory.getSortOrder());
        node.setProperty(NodeUtils.getName("dataGroups"), NodeUtils.getValueArray(dataGroups));
        node.setProperty(NodeUtils.getName("dataGroupIds"), homeScreenCategory.getDataGroupIds());
    }

}
