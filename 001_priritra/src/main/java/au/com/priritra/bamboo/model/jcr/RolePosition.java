/*
 * Turns one repository node into an object that links a role to a position inside a scenario, and
 * writes such an object back to a node. getInstance reads the node's own flags and takes the Role
 * and Position objects the caller has already loaded; it does not resolve them from the node.
 * copyPropertiesToNode stores the role and position as values derived from the caller's role and
 * position nodes, not from the linked models. sortByRoleName orders a list in place by the linked
 * role's name, and puts entries without a name last.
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
public class RolePosition extends BaseModel {
    
    // Our class variables
    private String        scenarioId;
	private Role          role;
	private Position      position;
	/**
	 * Boxed, so it can be null; copyPropertiesToNode unboxes it with booleanValue, so it must be
	 * set before a write.
	 */
	private Boolean       primary;
    
    // Static Methods
    public static RolePosition getInstance( Node node,
                                            Role role,
                                            Position position )
                               throws RepositoryException {
        RolePosition rolePosition = null;
        // A null node gives null rather than an empty object, so callers must check the result.
        if ( node != null ) {
            rolePosition = new RolePosition();
            // The scenario id is the identifier of the node's parent, not a stored property, which
            // is why copyPropertiesToNode never writes it.
            rolePosition.setScenarioId(node.getParent().getIdentifier());
            setSystemProperties(node, rolePosition);
            rolePosition.setRole(role);
            rolePosition.setPosition(position);
            rolePosition.setPrimary(NodeUtils.getBoolean(node, "primary"));
            rolePosition.setExternalId(NodeUtils.getString(node, "externalId"));
        }
        return rolePosition;
    }

    public static void copyPropertiesToNode( RolePosition rolePosition,
                                             Node node,
                                             Node roleNode,
                                             Node positionNode )
                            throws RepositoryException {

        // Just set the key values not linked models
        node.setProperty(NodeUtils.getName("role"), NodeUtils.getValue(roleNode));
        // Like the role above, the position is stored from the node argument, so the caller must
        // pass the saved nodes that match this object's role and position.
        node.setProperty(NodeUtils.getName("position"), NodeUtils.getValue(positionNode));
        // booleanValue throws NullPointerException when primary is null.
        node.setProperty(NodeUtils.getName("primary"), rolePosition.getPrimary().booleanValue());
        node.setProperty(NodeUtils.getName("externalId"), rolePosition.getExternalId());
    }

    public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}
    
    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public Boolean getPrimary() {
		return primary;
	}

	public void setPrimary(Boolean primary) {
		this.primary = primary;
	}

	public void setScenarioId(String scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getScenarioId() {
        return scenarioId;
    }
    
    /**
     * Sorts the given list in place and returns the same list; a null list comes back as null.
     */
    public static List<RolePosition> sortByRoleName( List<RolePosition> rolePositionList ) {
        
        if ( rolePositionList != null ) {
            Collections.sort( rolePositionList, new Comparator<RolePosition>() {
                @Override
                public int compare( RolePosition o1, RolePosition o2 ) {
                    // Entries whose entry, role or role name is null sort after all named entries
                    // and compare as equal among themselves.
                    if ( ( (o1) != null ) && ( (o2) != null ) &&
                         ( (o1.getRole() ) != null ) && ( (o2.getRole()) != null ) &&
                         ( (o1.getRole().getName() ) != null ) && ( (o2.getRole().getName()) != null ) ) {
                        // Plain String.compareTo, so the order is case-sensitive: "Zeta" sorts
                        // before "alpha".
                        return o1.getRole().getName().compareTo(o2.getRole().getName());
                   }
                   boolean named1 = ( o1 != null ) && ( o1.getRole() != null ) && ( o1.getRole().getName() != null );
                   boolean named2 = ( o2 != null ) && ( o2.getRole() != null ) && ( o2.getRole().getName() != null );
                   // Example: o1 named and o2 with a null role gives named1 true and named2 false;
                   // Boolean.compare(false, true) is -1, so o1 comes first. Two unnamed entries
                   // give compare(false, false), which is 0.
                   return Boolean.compare(named2, named1);
                }
            } );
        }
        return rolePositionList;
    }
}
