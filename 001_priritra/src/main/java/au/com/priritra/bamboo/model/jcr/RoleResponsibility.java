/*
 * Turns a repository node into a responsibility entry with a name, sort order and an optional
 * linked Screen, and writes its stored fields back to a node. The one-argument getInstance passes
 * no screen, so getScreen is null and getScreenType gives an empty string; the screen is never
 * read from the node here and must be loaded by the caller. copyPropertiesToNode writes name,
 * externalId, sortOrder and parentId, but not the screen. Two static helpers reorder a list in
 * place, by sort-order string or with the newest modification first.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class RoleResponsibility extends BaseModel {
    
    // Our class variables
    private String parentId;
    private String name;
    private Screen screen;

    // Instances
    public static RoleResponsibility getInstance( Node node ) throws RepositoryException {
        return getInstance( node, null );
    }

    public static RoleResponsibility getInstance( Node node, Screen screen ) 
                                  throws RepositoryException {
        RoleResponsibility roleResponsibility = null;
        if ( node != null ) {
            roleResponsibility = new RoleResponsibility();
            // parentId is taken from the parent node's identifier on load, and
            // copyPropertiesToNode also writes it back as a property.
            roleResponsibility.setParentId(node.getParent().getIdentifier());
            setSystemProperties(node, roleResponsibility);
            roleResponsibility.setName(NodeUtils.getString(node, "name"));
            roleResponsibility.setScreen(screen);
            // The sort order is kept as a string, so sortByOrder compares it lexically: "10" sorts
            // before "9".
            roleResponsibility.setSortOrder(NodeUtils.getString( node, "sortOrder" ) );
            roleResponsibility.setExternalId(NodeUtils.getString(node, "externalId"));
        }
        return roleResponsibility;
    }

    public static void copyPropertiesToNode( RoleResponsibility roleResponsibility,
                                             Node node ) 
                                throws RepositoryException {

        // Just set the key values not linked models
        node.setProperty( NodeUtils.getName( "name" ), roleResponsibility.getName() );
        node.setProperty( NodeUtils.getName( "externalId" ), roleResponsibility.getExternalId() );        
        node.setProperty( NodeUtils.getName( "sortOrder" ), roleResponsibility.getSortOrder() );
        node.setProperty( NodeUtils.getName( "parentId" ), roleResponsibility.getParentId() );
    }

    public void setName( String name ) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }    

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }
    
    public void setParentId( String parentId ) {
        this.parentId = parentId;
    }
    
    public String getParentId() {
        return parentId;
    }        

    /**
     * Returns the reference data's display name, or an empty string when the screen or its
     * reference data is null, so those cases never give null.
     */
    public String getScreenType() {
        String screenType = "";
        if ( (this.screen != null) && (this.screen.getReferenceData() != null) ) {
            screenType = this.screen.getReferenceData().getDisplayName();
        }
        return screenType;
    }    

    /**
     * Sorts in place by the string order of sortOrder and returns the same list; a null list comes
     * back as null. Example: "1", "10", "2" stay in that order, because the comparison is by
     * character, not by number.
     */
    public static List<RoleResponsibility> sortByOrder( List<RoleResponsibility> roleResponsibilityList ) {
        
        if ( roleResponsibilityList != null ) {
            Collections.sort( roleResponsibilityList, new Comparator<RoleResponsibility>() {
                @Override
                public int compare( RoleResponsibility o1, RoleResponsibility o2 ) {
                    String sortOrder1 = o1.getSortOrder();
                    String sortOrder2 = o2.getSortOrder();
                   return sortOrder1.compareTo( sortOrder2 );
                }
            } );
        }
        return roleResponsibilityList;
    }   
    
    /**
     * The comparison is reversed (o2 against o1), so the most recently modified entry comes first.
     * The sort is in place, and the same list is returned, or null for null input.
     */
    public static List<RoleResponsibility> sortByLastModifiedDesc( List<RoleResponsibility> roleResponsibilityList ) {
        
        if ( roleResponsibilityList != null ) {
            Collections.sort(roleResponsibilityList, new Comparator<RoleResponsibility>() {
                @Override
                public int compare( RoleResponsibility o1, RoleResponsibility o2 ) {
                    Date lastModified1 = o1.getLastModifiedDatetime();
                    Date lastModified2 = o2.getLastModifiedDatetime();
                    return lastModified2.compareTo(lastModified1);
                }
            } );
        }
        return roleResponsibilityList;
    }        
}
