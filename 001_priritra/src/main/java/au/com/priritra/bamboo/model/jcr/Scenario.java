/*
 * Models a scenario within a plan: a name, sort order, internal flag, three contact lists and
 * three flags that hide groups of contacts. Both getInstance forms build it from a repository node
 * and take the plan id from the node's parent. The longer form also reads externalId and attaches
 * contact lists the caller has loaded; the shorter form leaves the lists at their empty defaults
 * and externalId unread. copyPropertiesToNode writes the plain fields and stores each contact list
 * as an array of values built from caller-supplied nodes. sortByOrder and sortByLastModifiedDesc
 * reorder a list in place.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class Scenario extends BaseModel {

    // Our class variables
    private String planId;
    /**
     * Written back by copyPropertiesToNode, unlike planId, which comes only from the node's
     * parent.
     */
    private String name;
    private boolean internal;
    /**
     * These start as empty lists, so a Scenario from the short getInstance still returns non-null
     * lists. The long getInstance replaces them with its arguments, which may be null.
     */
    private List<Person> internalKeyContacts   = new ArrayList<Person>();
    private List<Contact> thirdParties         = new ArrayList<Contact>();
    private List<Contact> externalKeyContacts  = new ArrayList<Contact>();
    /**
     * The hide flags are primitives and are false on a new object until getInstance reads them
     * from the node.
     */
    private boolean hidePlanScenarioContacts;
	private boolean hideOtherInternalContacts;
	private boolean hideThirdPartyContacts;

    // Instances
    public static Scenario getInstance( Node node ) 
                           throws RepositoryException {
        Scenario scenario = null;
        if ( node != null ) {
            scenario = new Scenario();
            setSystemProperties(node, scenario);
            // planId is the identifier of the parent node, so a scenario node sits directly under
            // the node whose id it records.
            scenario.setPlanId(node.getParent().getIdentifier());
            scenario.setName(NodeUtils.getString(node, "name"));
            scenario.setSortOrder(NodeUtils.getString(node, "sortOrder"));
            // Unlike the longer form, this one does not read externalId, so the object's
            // externalId stays unset.
            scenario.setInternal(NodeUtils.getBoolean(node, "internal"));  
            scenario.sethidePlanScenarioContacts(NodeUtils.getBoolean(node, "hidePlanScenarioContacts"));  
            scenario.sethideOtherInternalContacts(NodeUtils.getBoolean(node, "hideOtherInternalContacts"));  
            scenario.sethideThirdPartyContacts(NodeUtils.getBoolean(node, "hideThirdPartyContacts"));              
        }
        return scenario;
    }
    
    public static Scenario getInstance( Node node,                                        
                                        List<Contact> thirdParties,
                                        List<Contact> externalKeyContacts,
                                        List<Person> internalKeyContacts ) throws RepositoryException {
        Scenario scenario = null;
        if ( node != null ) {
            scenario = new Scenario();
            setSystemProperties(node, scenario);
            scenario.setPlanId(node.getParent().getIdentifier());
            scenario.setName(NodeUtils.getString(node, "name"));
            scenario.setSortOrder(NodeUtils.getString(node, "sortOrder"));
            // Only this form loads externalId from the node.
            scenario.setExternalId(NodeUtils.getString(node, "externalId"));
            scenario.setInternal(NodeUtils.getBoolean(node, "internal"));
            scenario.setThirdParties(thirdParties);
            scenario.setExternalKeyContacts(externalKeyContacts);
            scenario.setInternalKeyContacts(internalKeyContacts);
            scenario.sethidePlanScenarioContacts(NodeUtils.getBoolean(node, "hidePlanScenarioContacts"));  
            scenario.sethideOtherInternalContacts(NodeUtils.getBoolean(node, "hideOtherInternalContacts"));  
            scenario.sethideThirdPartyContacts(NodeUtils.getBoolean(node, "hideThirdPartyContacts")); 
        }
        return scenario;
    }
    
    public static void copyPropertiesToNode( Scenario scenario,
                                             Node node, 
                                             List<Node> thirdPartyNodeList,
                                             List<Node> externalKeyContacts,
                                             List<Node> internalKeyContacts )
                            throws RepositoryException {

        // Just set the key values not linked models
        node.setProperty( NodeUtils.getName( "name" ), scenario.getName() );
        NodeUtils.setProperty( node, NodeUtils.getName( "externalId"), scenario.getExternalId() );
        // The three arrays are built from the node lists passed in, not from this Scenario's own
        // contact lists, so the caller must pass nodes that match them.
        NodeUtils.setProperty( node, NodeUtils.getName( "internalKeyContacts"), NodeUtils.getValueArray(internalKeyContacts) );
        NodeUtils.setProperty( node, NodeUtils.getName( "thirdParties"), NodeUtils.getValueArray(thirdPartyNodeList) );
        NodeUtils.setProperty( node, NodeUtils.getName( "externalKeyContacts"), NodeUtils.getValueArray(externalKeyContacts) );
        node.setProperty( NodeUtils.getName( "sortOrder"), scenario.getSortOrder() );
        node.setProperty( NodeUtils.getName( "internal"), scenario.isInternal() );
        node.setProperty( NodeUtils.getName( "hidePlanScenarioContacts"), scenario.gethidePlanScenarioContacts() );
        node.setProperty( NodeUtils.getName( "hideOtherInternalContacts"), scenario.gethideOtherInternalContacts() );
        node.setProperty( NodeUtils.getName( "hideThirdPartyContacts"), scenario.gethideThirdPartyContacts() ); 
    }

    public void setName( String name ) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }    
    
    public void setPlanId( String planId ) {
        this.planId = planId;
    }
    
    public String getPlanId() {
        return planId;
    }    
    
    public void setThirdParties( List<Contact> thirdParties ) {
        this.thirdParties = thirdParties;
    }

    public List<Contact> getThirdParties() {
        return thirdParties;
    }

    public void setExternalKeyContacts( List<Contact> externalKeyContacts ) {
        this.externalKeyContacts = externalKeyContacts;
    }

    public List<Contact> getExternalKeyContacts() {
        return externalKeyContacts;
    }

	public void setInternalKeyContacts( List<Person> internalKeyContacts ) {
		this.internalKeyContacts = internalKeyContacts;
	}

	public List<Person> getInternalKeyContacts() {
		return internalKeyContacts;
	}

	/**
	 * Lexical comparison of the sortOrder strings, for example "2" sorts after "10". The sort is
	 * in place, and the same list is returned; a null list comes back as null.
	 */
	public static List<Scenario> sortByOrder( List<Scenario> scenarioList ) {
        
        if ( scenarioList != null ) {
            Collections.sort( scenarioList, new Comparator<Scenario>() {
                @Override
                public int compare( Scenario o1, Scenario o2 ) {
                    String sortOrder1 = o1.getSortOrder();
                    String sortOrder2 = o2.getSortOrder();
                   return sortOrder1.compareTo( sortOrder2 );
                }
            } );
        }
        return scenarioList;
    }   

    /**
     * Comparing o2 against o1 reverses the natural Date order, so the most recently modified
     * scenario comes first. The sort is in place, and a null list comes back as null.
     */
    public static List<Scenario> sortByLastModifiedDesc( List<Scenario> scenarioList ) {
        
        if ( scenarioList != null ) {
            Collections.sort( scenarioList, new Comparator<Scenario>() {
                @Override
                public int compare( Scenario o1, Scenario o2 ) {
                    Date lastModified1 = o1.getLastModifiedDatetime();
                    Date lastModified2 = o2.getLastModifiedDatetime();
                   return lastModified2.compareTo(lastModified1);
                }
            } );
        }
        return scenarioList;
    }       
    
    public void setInternal( boolean internal ) {
        this.internal = internal;
    }
    
    public boolean isInternal() {
        return internal;
    }

	public boolean gethidePlanScenarioContacts() {
		return hidePlanScenarioContacts;
	}

	public void sethidePlanScenarioContacts( boolean hidePlanScenarioContacts ) {
		this.hidePlanScenarioContacts = hidePlanScenarioContacts;
	}

	public boolean gethideOtherInternalContacts() {
		return hideOtherInternalContacts;
	}

	/**
	 * The parameter name differs from the field, but its value is stored as is in
	 * hideOtherInternalContacts.
	 */
	public void sethideOtherInternalContacts( boolean displayOtherKeyContacts ) {
		this.hideOtherInternalContacts = displayOtherKeyContacts;
	}

	public boolean gethideThirdPartyContacts() {
		return hideThirdPartyContacts;
	}

	public void sethideThirdPartyContacts( boolean hideThirdPartyContacts ) {
		this.hideThirdPartyContacts = hideThirdPartyContacts;
	}    
}
