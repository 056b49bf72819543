/*
 * Declares the operations on home-screen content items: save and delete, copy and rename from an
 * existing id, and lookups by id, by search criteria or by category id. It also declares
 * collecting internal key contacts for a person, finding the ids of persons affected by a
 * repository node, and performNop, which takes a content list and returns nothing.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.HomeScreenContent;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface HomeScreenContentLogic {

    void save(HomeScreenContent homeScreenContent);

    void delete(HomeScreenContent homeScreenContent);

    void copy(String fromHomeScreenContentId, HomeScreenContent newHomeScreenContent);

    void rename(String fromHomeScreenContentId, HomeScreenContent newHomeScreenContent);

    HomeScreenContent findById(String id);

    List<HomeScreenContent> find(SearchCriteria searchCriteria);

    List<HomeScreenContent> findAllByHomeScreenCategoryId(String homeScreenCategoryId);
    
    List<Person> findHomeScreenContentInternalKeyContacts(Person person);

    Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node);
    
    public void performNop(List<HomeScreenContent> homeScreenContentList);

}
