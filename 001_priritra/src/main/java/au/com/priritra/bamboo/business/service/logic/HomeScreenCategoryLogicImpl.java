/*
 * Service logic for home-screen categories stored as JCR nodes. It hands storage to
 * HomeScreenCategoryInfo and turns each returned node into a HomeScreenCategory, whose data groups
 * are loaded through DataGroupLogic from the ids in the node's dataGroups property. The list
 * methods also attach each category's contents from HomeScreenContentService. Of these, find also
 * passes the contents to performNop first, and findAll does not. Copy and rename start from an
 * existing category id and persist through save. RepositoryException is rethrown unchecked, which
 * Spring's @Transactional rolls back on by default.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.business.HomeScreenContentService;
import au.com.priritra.bamboo.info.HomeScreenCategoryInfo;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;
import au.com.priritra.bamboo.model.jcr.HomeScreenContent;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.HashSet;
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
 * Registered as the Spring bean homeScreenCategoryLogic; each public method runs in a transaction.
 */
@Service("homeScreenCategoryLogic")
@Transactional
public class HomeScreenCategoryLogicImpl implements HomeScreenCategoryLogic {

    @Autowired
    private HomeScreenCategoryInfo homeScreenCategoryInfo;

    @Autowired
    private DataGroupLogic dataGroupLogic;

    @Autowired
    private HomeScreenContentService homeScreenContentService;

    public void save(HomeScreenCategory homeScreenCategory) {
        homeScreenCategoryInfo.save(homeScreenCategory);
    }

    public void delete(HomeScreenCategory homeScreenCategory) {
        homeScreenCategoryInfo.delete(homeScreenCategory);
    }

    public HomeScreenCategory findById(String id) {
        HomeScreenCategory homeScreenCategory = null;
        // A null or empty id skips the repository call and the method returns null.
        if (StringUtils.isNotEmpty(id)) {
            try {
                Node node = homeScreenCategoryInfo.findById(id);
                // The ids in the dataGroups property are resolved to DataGroup objects before the
                // category is built, so the returned category carries its groups.
                homeScreenCategory = HomeScreenCategory.getInstance(node,
                                    dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
            } catch (RepositoryException re) {
                // RepositoryException is checked, so it is wrapped to keep the interface signature
                // unchecked.
                throw new RuntimeException(re);
            }
        }
        return homeScreenCategory;
    }

    public List<HomeScreenCategory> findByIds(String[] ids) {
        List<HomeScreenCategory> homeScreenCategoryList = new ArrayList<HomeScreenCategory>();
        // Unlike findById, ids are not checked for emptiness. The result follows the order of the
        // given ids, and the first failing lookup aborts the whole call.
        for (String id : ids) {
            try {
                Node node = homeScreenCategoryInfo.findById(id);
                HomeScreenCategory homeScreenCategory = HomeScreenCategory.getInstance(node,
                                dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
                        
                homeScreenCategoryList.add(homeScreenCategory);
            } catch (RepositoryException re) {
                throw new RuntimeException(re);
            }
        }
        return homeScreenCategoryList;
    }

    public List<HomeScreenCategory> find(SearchCriteria searchCriteria) {
        List<HomeScreenCategory> homeScreenCategories = new ArrayList<HomeScreenCategory>();
        NodeIterator nodeIterator = homeScreenCategoryInfo.find(searchCriteria);
        while(nodeIterator.hasNext()) {
            try {
                Node node = nodeIterator.nextNode();
                HomeScreenCategory hsc = HomeScreenCategory.getInstance(node, 
                                            dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
                // Contents are loaded per category by its id and passed through performNop before
                // they are attached, so callers of find only see them after that step.
                List<HomeScreenContent> homeScreenContentList = 
                       homeScreenContentService.findAllByHomeScreenCategoryId(hsc.getId());
                homeScreenContentService.performNop(homeScreenContentList);
                hsc.setContent(homeScreenContentList);
                homeScreenCategories.add(hsc);
            } catch (RepositoryException re) {
                throw new RuntimeException(re);
            }
        }
        return homeScreenCategories;
    }

    @Override
    public List<HomeScreenCategory> findAll() {
        List<HomeScreenCategory> homeScreenCategories = new ArrayList<HomeScreenCategory>();
        NodeIterator nodeIterator = homeScreenCategoryInfo.findAll();
        while(nodeIterator.hasNext()) {
            try {
                Node node = nodeIterator.nextNode();
                HomeScreenCategory hsc = HomeScreenCategory.getInstance(node, 
                                            dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
                // Same building steps as find, but the contents are attached exactly as loaded,
                // with no performNop step.
                List<HomeScreenContent> homeScreenContentList = 
                       homeScreenContentService.findAllByHomeScreenCategoryId(hsc.getId());
                hsc.setContent(homeScreenContentList);
                homeScreenCategories.add(hsc);
            } catch (RepositoryException re) {
                throw new RuntimeException(re);
            }
        }
        return homeScreenCategories;
    }
    
    public Boolean maxNumberOfHomeScreenCategoriesReached() {
        Boolean maxNumberOfHomeScreenCategoriesReached = false;
        // Counts by loading every category together with its contents. The limit is 5, so 4
        // categories give false and 5 or more give true.
        List<HomeScreenCategory> homeScreenCategories = findAll();
        if (homeScreenCategories.size() >= 5 ) {
            maxNumberOfHomeScreenCategoriesReached = true;
        }
        return maxNumberOfHomeScreenCategoriesReached;
    }

    /**
     * Collects the ids of persons assigned to any data group of the category that the node holds.
     * A message with the node's name property is pushed to the browser before any lookup, whatever
     * the outcome.
     */
    @Override
    public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
        /* Push log message to browser */
        BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " + NodeUtils.getString(node, "name"));

        // A set, so a person assigned to several of the category's groups is listed only once.
        Set<String> personIds = new HashSet<String>();
        String hscId = NodeUtils.getNodeId(node);

        // An empty set is returned when the node has no id, no category is found, or the category
        // has no data groups.
        if (StringUtils.isNotEmpty(hscId)) {
            HomeScreenCategory hsc = findById(hscId);
            if (null != hsc) {
                 if (null != hsc.getDataGroups() && !hsc.getDataGroups().isEmpty()) {
                    for (DataGroup dataGroup : hsc.getDataGroups()) {
                        // Each group is reloaded by id and assignTo is read from the reloaded
                        // copy, not from the instance held by the category; a group that can't be
                        // found is skipped.
                        DataGroup dataGroupWithRef = dataGroupLogic.findById(dataGroup.getId());
                        if (null != dataGroupWithRef) {
                            List<Person> persons = dataGroupWithRef.getAssignTo();
                            if (null != persons && !persons.isEmpty()) {
                                personIds.addAll(Person.getIds(persons)); // Put
                                                                          // all
                                                                          // assignTo
                                                                          // persons
                                                                          // of
                                                                          // the
                                                                          // dataGroup
                            }
                        }
                    }

                }
            }
        }

        return personIds;
    }
    
    /**
     * Used by copy to load the new node, which it knows only by path at that point.
     */
    private HomeScreenCategory findByPath(String path) {
        HomeScreenCategory homeScreenCategory = null;
        try {
            Node node = homeScreenCategoryInfo.findNodeByPath(path);
            homeScreenCategory = HomeScreenCategory.getInstance(node,
                                dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));                   
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
        return homeScreenCategory;
    }

    @Override
    public void copy(String fromHomeScreenCategoryId, HomeScreenCategory newHomeScreenCategory) {
        try {
            Node fromHomeScreenCategoryNode = homeScreenCategoryInfo.findById(fromHomeScreenCategoryId);
            // The copy is placed beside the source: the source's parent path, then
            // bamboo:HomeScreenCategory, a space and the new name with illegal JCR characters
            // escaped. For example, a source at /a/b/cat1 and the name Staff give
            // /a/b/bamboo:HomeScreenCategory Staff.
            String newPath = new StringBuilder()
                             .append(StringUtils.substringBeforeLast(fromHomeScreenCategoryNode.getPath(), "/"))
                             .append("/")
                             .append("bamboo:HomeScreenCategory")
                             .append(" ")
                             .append(Text.escapeIllegalJcrChars(newHomeScreenCategory.getName()))
                             .toString();
            homeScreenCategoryInfo.copy(fromHomeScreenCategoryNode.getPath(), newPath);
            // The copied node is loaded by its path and given the new name, then persisted through
            // save.
            HomeScreenCategory homeScreenCategory = findByPath(newPath);
            homeScreenCategory.setName(newHomeScreenCategory.getName());
            save(homeScreenCategory);
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    @Override
    public void rename(String fromHomeScreenCategoryId, HomeScreenCategory newHomeScreenCategory) {
        // findById returns null for an empty id, so rename needs the non-empty id of an existing
        // category. Only the name is taken from newHomeScreenCategory.
        HomeScreenCategory homeScreenCategory = 
                findById(fromHomeScreenCategoryId);
        homeScreenCategory.setName(newHomeScreenCategory.getName());
        save(homeScreenCategory);
    }

}
