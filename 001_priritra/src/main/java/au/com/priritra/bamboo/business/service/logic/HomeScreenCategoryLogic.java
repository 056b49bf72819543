/*
 * Contract for home screen categories. It covers saving, deleting, copying and renaming
 * categories; lookups by id, ids, criteria or all; a check on whether the category limit is
 * reached; and collecting the ids of persons affected by a node. The Spring @Service and
 * @Transactional annotations are placed on the interface itself.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "homeScreenCategoryLogic")
@Transactional
public interface HomeScreenCategoryLogic {

    void save(HomeScreenCategory homeScreenCategory);

    void delete(HomeScreenCategory homeScreenCategory);

    void copy(String fromId, HomeScreenCategory newHomeScreenCategory);

    void rename(String fromContractTypeId, HomeScreenCategory newContractType);

    HomeScreenCategory findById(String id);

    List<HomeScreenCategory> findByIds(String[] ids);

    List<HomeScreenCategory> find(SearchCriteria searchCriteria);
    
    /**
     * Returns a Boolean object rather than a primitive boolean.
     */
    Boolean maxNumberOfHomeScreenCategoriesReached();
    
    /**
     * Takes a MessageSourceAccessor for message text and returns the affected person ids as a set,
     * so each id appears once.
     */
    Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa,Node node);
    
    List<HomeScreenCategory> findAll();
    
}
