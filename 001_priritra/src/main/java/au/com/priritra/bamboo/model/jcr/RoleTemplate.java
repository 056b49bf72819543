/*
 * Holds a named template together with a list of responsibility entries, built from a repository
 * node. getInstance reads only the name and the system properties from the node, and attaches
 * whatever list the caller passes. copyPropertiesToNode writes only the name back, so the
 * responsibilities are not stored by this class.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class RoleTemplate extends BaseModel {
    
    // Our class variables
    private String name;
    /**
     * Starts empty, but getInstance always overwrites it with its argument, so a template from the
     * one-argument getInstance has a null list.
     */
    private List<RoleResponsibility> roleResponsibilities = new ArrayList<RoleResponsibility>();

    // Instances
    public static RoleTemplate getInstance( Node node ) throws RepositoryException {
        return getInstance( node, null );
    }

    public static RoleTemplate getInstance( Node node, List<RoleResponsibility> roleResponsibilities ) 
                               throws RepositoryException {
        RoleTemplate roleTemplate = null;
        if ( node != null ) {
            roleTemplate = new RoleTemplate();
            setSystemProperties(node, roleTemplate);
            roleTemplate.setName(NodeUtils.getString(node, "name"));
            roleTemplate.setRoleResponsibilities(roleResponsibilities);
        }
        return roleTemplate;
    }
    
    public static void copyPropertiesToNode( RoleTemplate roleTemplate,
                                             Node node )
                            throws RepositoryException {

        // Just set the key values not linked models
        node.setProperty( NodeUtils.getName( "name" ), roleTemplate.getName() );
    }

    public void setName( String name ) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }    
        
    public void setRoleResponsibilities( List<RoleResponsibility> roleResponsibilities) {
        this.roleResponsibilities = roleResponsibilities;
    }

    public List<RoleResponsibility> getRoleResponsibilities() {
        return roleResponsibilities;
    }    
}
