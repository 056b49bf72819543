/*
 * Service logic for home-screen content items kept as JCR nodes, each with a screen node as its
 * first child. Storage goes through HomeScreenContentInfo, and every loaded item is built by
 * getInstanceWithAllRef, which also attaches the ReferenceData matching the screen's code. For
 * screens that refer to a third-party contact, internal key contact, emergency contact, procedure
 * or office, performNop tests the logged-in user's data group ids against the target's with
 * stringListContains. If that test fails, it swaps in a NOP screen. Affected-person lookups go to
 * the category logic, using the content node's parent.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.HomeScreenContentInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.HomeScreenContent;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.jcr.Screen;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.EclipseStringUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as the Spring bean homeScreenContentLogic; each public method runs in a transaction.
 */
@Service("homeScreenContentLogic")
@Transactional
public class HomeScreenContentLogicImpl implements HomeScreenContentLogic {

    @Autowired
    private HomeScreenContentInfo homeScreenContentInfo;
    
    @Autowired
    private ReferenceDataLogic referenceDataLogic;
    
    @Autowired
    private ScreenLogic screenLogic;

	@Autowired
	private HomeScreenCategoryLogic homeScreenCategoryLogic;
    
	@Autowired
	private PersonLogic personLogic;
	
	@Autowired
	private ThirdPartyContactLogic thirdPartyContactLogic;
	
	@Autowired
	private EmergencyContactLogic emergencyContactLogic;
    
	@Autowired
	private ProcedureLogic procedureLogic;
	
	@Autowired
	private OfficeLogic officeLogic;

	@Autowired
	private DataGroupLogic dataGroupLogic;
	
	/**
	 * Typed as HomeScreenCategoryLogic; findPersonAffectedByThisNode delegates to this field.
	 */
	@Autowired
	private HomeScreenCategoryLogic homeScreenContentLogic;
	
    public void save(HomeScreenContent homeScreenContent) {
        homeScreenContentInfo.save(homeScreenContent);
        // The content is saved first and its id is read afterwards, so the screen is linked to the
        // id the content holds once saved. The item must carry a non-null screen.
        homeScreenContent.getScreen().setParentId(homeScreenContent.getId());
        // The screen is stored as a separate save, after its parent id has been set.
        screenLogic.save(homeScreenContent.getScreen());
    }

    public void delete(HomeScreenContent homeScreenContent) {
        homeScreenContentInfo.delete(homeScreenContent);
    }
    
    public void copy(String fromHomeScreenContentId, HomeScreenContent newHomeScreenContent) {
        try {
            Node fromHomeScreenContentNode = homeScreenContentInfo.findById(fromHomeScreenContentId);
            // The copy goes beside the source, named after the new name plus a space and the
            // current time in milliseconds, with illegal JCR characters escaped. For example,
            // source /a/b/x, name Fire and time 123 give /a/b/Fire 123. The time suffix keeps
            // repeated copies under the same name on distinct paths.
            String newPath = 
              StringUtils.substringBeforeLast(fromHomeScreenContentNode.getPath(), "/")
              +"/"+Text.escapeIllegalJcrChars(newHomeScreenContent.getName()+" "+new Date().getTime());
            homeScreenContentInfo.copy(fromHomeScreenContentNode.getPath(), newPath);
            HomeScreenContent homeScreenContent = findByPath(newPath);
            homeScreenContent.setName(newHomeScreenContent.getName());
            // Saved through the info layer directly, so unlike save the screen is neither
            // re-linked nor saved again.
            homeScreenContentInfo.save(homeScreenContent);
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }
    
    public void rename(String fromHomeScreenContentId, HomeScreenContent newHomeScreenContent) {
        HomeScreenContent homeScreenContent = 
                findById(fromHomeScreenContentId);
        homeScreenContent.setName(newHomeScreenContent.getName());
        // As in copy, only the content node is saved. findById returns null for an empty id, so a
        // non-empty id of an existing item is required.
        homeScreenContentInfo.save(homeScreenContent);
    }

    public HomeScreenContent findById(String id) {
        HomeScreenContent content = null; 
        // A null or empty id skips the lookup and yields null.
        if (StringUtils.isNotEmpty(id)) {
            Node node = homeScreenContentInfo.findById(id);
            content = getInstanceWithAllRef(node);
        }
        return content;
    }
    
    public List<HomeScreenContent> find(SearchCriteria searchCriteria) {
        List<HomeScreenContent> homeScreenContentItems = new ArrayList<HomeScreenContent>();
        NodeIterator nodeIterator = homeScreenContentInfo.find(searchCriteria);
        while(nodeIterator.hasNext()) {
            Node node = nodeIterator.nextNode();
            // Each item is built with its screen and the screen's reference data.
            homeScreenContentItems.add(getInstanceWithAllRef(node));
        }
        return homeScreenContentItems;
    }
    
    public List<HomeScreenContent> findAllByHomeScreenCategoryId(String homeScreenCategoryId) {
        List<HomeScreenContent> homeScreenContentItems = new ArrayList<HomeScreenContent>();
        NodeIterator nodeIterator = 
                homeScreenContentInfo.findHomeScreenContentByHomeScreenCategoryId(homeScreenCategoryId);
        while(nodeIterator.hasNext()) {
            Node node = nodeIterator.nextNode();
            homeScreenContentItems.add(getInstanceWithAllRef(node));
        }
        // Sorted with HomeScreenContent.sortByOrder after loading, so the result does not follow
        // the repository's iteration order.
        HomeScreenContent.sortByOrder(homeScreenContentItems);
        return homeScreenContentItems;
    }    
    
    /**
     * Changes the given items in place by swapping their screens. An item keeps its screen if its
     * code matches none of the five codes, its referToId is empty, or the referenced target can't
     * be found. Each item must have a non-null screen, because its code is read without a check.
     */
    public void performNop(List<HomeScreenContent> homeScreenContentList) {        
        for (HomeScreenContent hsc : homeScreenContentList) {
            // Third-party contact: the target is loaded through ThirdPartyContactLogic. The
            // logged-in user's data group id string is tested against the contact's with
            // stringListContains, and a false result replaces the screen.
            if ("CONTACT_A_THIRD_PARTY".equals(hsc.getScreen().getCode())) {
               if (StringUtils.isNotEmpty(hsc.getScreen().getReferToId())) {
                   Contact thirdParty = 
                           thirdPartyContactLogic.findById(hsc.getScreen().getReferToId());
            
                   if (thirdParty != null) {
                       String loginPersonDataGroupIds = 
                               Constants.getLoggedInUser().getDataGroupIdsStr();
                       String thirdPartyDataGroupIds = thirdParty.getDataGroupIds(); 
                   
                       boolean loginPersonHasPermissionToReferTo = 
                               EclipseStringUtils
                                   .stringListContains(loginPersonDataGroupIds, thirdPartyDataGroupIds);
                   
                       /*
                        * If this person logged in has no permission over third party, the screen is
                        * replaced by "No Permission" - referTo id = An empty String, Code = NOP
                        */
                       if (!loginPersonHasPermissionToReferTo) {
                           hsc.setScreen(getNop());
                       }
                   }
               }
            } else if ("CONTACT_AN_INTERNAL_KEY_CONTACT".equals(hsc.getScreen().getCode())) {
                   if (StringUtils.isNotEmpty(hsc.getScreen().getReferToId())) {
                       Person person = 
                               personLogic.findById(hsc.getScreen().getReferToId());
                        if (person != null) {
                            String loginPersonDataGroupIds = 
                                    Constants.getLoggedInUser().getDataGroupIdsStr();
                            String internalContactDataGroupIds = person.getDataGroupIds();
                        
                            boolean loginPersonHasPermissionToReferTo = 
                                    EclipseStringUtils
                                        .stringListContains(loginPersonDataGroupIds, internalContactDataGroupIds);
                            
                            /*
                             * If this person logged in has no permission over internal key contact, the screen is
                             * replaced by "No Permission" - referTo id = An empty String, Code = NOP 
                             */
                            if (!loginPersonHasPermissionToReferTo) {
                                hsc.setScreen(getNop());
                            }
                        }
                   }
            } else if ("CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT".equals(hsc.getScreen().getCode())) {
                if (StringUtils.isNotEmpty(hsc.getScreen().getReferToId())) {
                    EmergencyContact emergencyContact = 
                           emergencyContactLogic.findById(hsc.getScreen().getReferToId());
                   	
                   	if (emergencyContact != null) {
                       	String loginPersonDataGroupIds = 
                       	        Constants.getLoggedInUser().getDataGroupIdsStr();
                       	String emergencyContactDataGroupIds = emergencyContact.getDataGroupIds();
                       	
                       	boolean loginPersonHasPermissionToReferTo = 
                       		EclipseStringUtils
                           		.stringListContains(loginPersonDataGroupIds, emergencyContactDataGroupIds);
                       	
                       	/*
                        * If this person logged in has no permission over emergency contact, the screen is
                        * replaced by "No Permission" - referTo id = An empty String, Code = NOP
                        */
                       	if (!loginPersonHasPermissionToReferTo) {
                            hsc.setScreen(getNop());
                       	}
                   	}            	
                }            	
            } else if ("SPECIFIC_GENERAL_CONTENT".equals(hsc.getScreen().getCode())) {
            	if (StringUtils.isNotEmpty(hsc.getScreen().getReferToId())) {
            		Procedure generalContent =  
                           procedureLogic.findById(hsc.getScreen().getReferToId());
                    
                    if (generalContent != null) {
                        String loginPersonDataGroupIds = 
                                Constants.getLoggedInUser().getDataGroupIdsStr();
                        String generalContentDataGroupIds = generalContent.getDataGroupIds();
                    
                        boolean loginPersonHasPermissionToReferTo = 
                                EclipseStringUtils
                                    .stringListContains(loginPersonDataGroupIds, generalContentDataGroupIds);
                        
                        /*
                         * If this person logged in has no permission over general content, the screen is
                         * replaced by "No Permission" - referTo id = An empty String, Code = NOP
                         */
                        if (!loginPersonHasPermissionToReferTo) {
                            hsc.setScreen(getNop());                        
                        } 
                    }                    
            	}
            } else if ("SPECIFIC_OFFICE".equals(hsc.getScreen().getCode())) {
            	if (StringUtils.isNotEmpty(hsc.getScreen().getReferToId())) {
            		Office office =  
            				officeLogic.findById(hsc.getScreen().getReferToId());
                    
                    if (office != null) {
                        String loginPersonDataGroupIds = 
                                Constants.getLoggedInUser().getDataGroupIdsStr();
                                 String officeDataGroupIds = office.getDataGroupIds();
                    
                        boolean loginPersonHasPermissionToReferTo = 
                                EclipseStringUtils
                                    .stringListContains(loginPersonDataGroupIds, officeDataGroupIds);
                        
                        /*
                         * If this person logged in has no permission over office, the screen is
                         * replaced by "No Permission" - referTo id = An empty String, Code = NOP
                         */
                        if (!loginPersonHasPermissionToReferTo) {
                            hsc.setScreen(getNop());                        
                        } 
                    }            		
            	}            	
            }
        }
    }    
    
    private Screen getNop() {
        // A new instance for each replaced item, so no Screen object is shared between items. No
        // reference data is set on it.
        Screen nop = new Screen();
        nop.setCode("NOP");
        nop.setContent("");
        nop.setReferToId("");
        return nop;
    }
    
    /**
     * Builds an item from its node. A node with no child makes nextNode throw
     * NoSuchElementException, which is not wrapped here.
     */
    private HomeScreenContent getInstanceWithAllRef(Node node) {
        try {
            // Only the first child node is used as the screen
            Node screenNode = node.getNodes().nextNode();
            
            Screen screen = Screen.getInstance(screenNode, null);

            // Reference data is matched by the screen's code and set on the screen before the item
            // is created.
            ReferenceData refData = referenceDataLogic.findByCode(screen.getCode());
            screen.setReferenceData(refData);
            
            return HomeScreenContent.getInstance(node, screen);
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }
    
    /**
     * Used by copy to load the new node, which it knows only by path.
     */
    private HomeScreenContent findByPath(String path) {
        Node node = homeScreenContentInfo.findNodeByPath(path);
        return getInstanceWithAllRef(node);
    }
    
    /**
     * Gathers the persons of every data group the given person belongs to, in first-seen order.
     * The person's data group list must be non-null.
     */
    public List<Person> findHomeScreenContentInternalKeyContacts(Person person) {
        List<DataGroup> requesterDataGroups = person.getDataGroups();
        List<Person> dataGroupContacts = null;
        List<Person> contacts = new ArrayList<Person>();
        for (DataGroup eachDataGroup : requesterDataGroups) {
            dataGroupContacts =
                dataGroupLogic.findPersons(eachDataGroup.getId());
            // avoid adding people to the list if they already exist there
            for (Person eachPerson : dataGroupContacts) {
                // Duplicates are detected with Person.equals through contains, and the admin user
                // is left out by username.
                if (!contacts.contains(eachPerson) && !StringUtils.equals(eachPerson.getUsername(), Constants.ADMIN_USER)) {
                    contacts.add(eachPerson);
                }
            }
        }
        return contacts;
    }
    
    @Override
    public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
    	// A content node's affected persons are those of the node returned by NodeUtils.getParent,
    	// which is resolved by the category logic.
    	return homeScreenContentLogic.findPersonAffectedByThisNode(msa, NodeUtils.getParent(node));
    }
}
