/*
 * Models a team within a scenario: a name, sort order, a flag that hides it on the device, and a
 * list of roles. Both getInstance forms take the scenario id from the parent node's identifier.
 * Only the two-argument form attaches roles, which the caller must load first, so the one-argument
 * form leaves roles null. copyPropertiesToNode writes name, sortOrder and the flag, and stores the
 * roles as an array of values built from the supplied role nodes. Three static helpers sort a list
 * in place by name, by sort order or with the newest modification first.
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
public class Team extends BaseModel {

    // Our class variables
    private String scenarioId;
    private String name;
	/**
	 * No initial list, unlike Scenario's contact lists, so getRoles returns null until setRoles or
	 * the two-argument getInstance runs.
	 */
	private List<Role> roles;
	private boolean hideOnDevice;

    // Instances
    public static Team getInstance( Node node ) 
                           throws RepositoryException {
        Team team = null;
        if ( node != null ) {
            team = new Team();
            // The scenario id is the parent's identifier and is not written back by
            // copyPropertiesToNode.
            team.setScenarioId( node.getParent().getIdentifier() );
            setSystemProperties( node, team );
            team.setName( NodeUtils.getString( node, "name" ) );
            team.setSortOrder( NodeUtils.getString(node, "sortOrder" ) );
            team.sethideOnDevice( NodeUtils.getBoolean(node, "hideOnDevice" ) );
        }
        return team;
    }
    
    public static Team getInstance( Node node,                                        
                                        List<Role> roles )
                           throws RepositoryException {
        Team team = null;
        if ( node != null ) {
        	team = new Team();
        	team.setScenarioId( node.getParent().getIdentifier() );
        	setSystemProperties( node, team );
        	team.setName( NodeUtils.getString( node, "name" ) );
        	team.setSortOrder( NodeUtils.getString( node, "sortOrder" ) );
        	team.sethideOnDevice( NodeUtils.getBoolean(node, "hideOnDevice" ) );
        	// Roles come from the caller, not from the node, and may be null.
        	team.setRoles( roles );
        }
        return team;
    }
    
    public static void copyPropertiesToNode( Team team,
                                             Node node,
                                             List<Node> roleNodeList )
                            throws RepositoryException {

        // Just set the key values not linked models
        node.setProperty( NodeUtils.getName( "name" ), team.getName() );
        node.setProperty( NodeUtils.getName( "sortOrder" ), team.getSortOrder() );
        node.setProperty( NodeUtils.getName("hideOnDevice" ), team.gethideOnDevice() ); 
        
        // Roles are stored from the node list argument, not from this Team's roles field, so the
        // caller must pass the role nodes that match.
        NodeUtils.setProperty( node, NodeUtils.getName( "roles"), NodeUtils.getValueArray(roleNodeList) );
    }

    public void setName( String name ) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }    
    
    public void setScenarioId( String scenarioId ) {
        this.scenarioId = scenarioId;
    }
    
    public String getScenarioId() {
        return scenarioId;
    }    
    
	public void setRoles( List<Role> roles ) {
		this.roles = roles;
	}

    public List<Role> getRoles() {
        return roles;
    }  
    
    public boolean gethideOnDevice() {
 		return hideOnDevice;
 	}

 	public void sethideOnDevice( boolean hideOnDevice ) {
 		this.hideOnDevice = hideOnDevice;
 	}

	/**
	 * Sorts in place by name using plain String.compareTo, so the order is case-sensitive ("Zeta"
	 * before "alpha"). It returns the same list, or null for null input.
	 */
	public static List<Team> sortByName( List<Team> teamList ) {
	        
		if ( teamList != null ) {
			Collections.sort( teamList, new Comparator<Team>() {
				@Override
				public int compare( Team o1, Team o2 ) {
					String sortOrder1 = o1.getName();
					String sortOrder2 = o2.getName();
					return sortOrder1.compareTo( sortOrder2 );
				}
			} );
		}
		return teamList;
	}   
	
    /**
     * Sorts in place by the sortOrder string, lexically, so "10" comes before "9", and returns the
     * same list.
     */
    public static List<Team> sortByOrder( List<Team> teamList ) {
        
	            Collections.sort( teamList, new Comparator<Team>() {
	                @Override
	                public int compare( Team o1, Team o2 ) {
	                    String sortOrder1 = o1.getSortOrder();
	                    String sortOrder2 = o2.getSortOrder();
	                   return sortOrder1.compareTo( sortOrder2 );
	                }
	            } );
        
        return teamList;
    }   

    /**
     * Comparing o2 against o1 puts the latest lastModifiedDatetime first; the sort is in place and
     * the same list is returned.
     */
    public static List<Team> sortByLastModifiedDesc( List<Team> teamList ) {
        
	        Collections.sort( teamList, new Comparator<Team>() {
	            @Override
	            public int compare( Team o1, Team o2 ) {
	                Date lastModified1 = o1.getLastModifiedDatetime();
	                Date lastModified2 = o2.getLastModifiedDatetime();
	               return lastModified2.compareTo(lastModified1);
	            }
	        } );
        
        return teamList;
    }              
}
