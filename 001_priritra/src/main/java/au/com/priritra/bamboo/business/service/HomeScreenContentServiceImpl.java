/*
 * Spring service bean that exposes home screen content operations by passing each call straight to
 * HomeScreenContentLogic, adding only transaction boundaries and, for key contacts, JSON view
 * setup. Writes run in a REQUIRED transaction and lookups in read-only ones, with the class-level
 * @Transactional covering any method without its own annotation. The one method with logic of its
 * own registers Jackson mix-ins on the injected ObjectMapper and wraps the contact list in a
 * PersonsApi for the caller to serialise.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.HomeScreenContentService;
import au.com.priritra.bamboo.business.service.logic.HomeScreenContentLogic;
import au.com.priritra.bamboo.model.api.pub.DepartmentApiMixIn;
import au.com.priritra.bamboo.model.api.pub.OfficeApiMixIn;
import au.com.priritra.bamboo.model.api.pub.PersonApiMixIn;
import au.com.priritra.bamboo.model.api.pub.PersonsApi;
import au.com.priritra.bamboo.model.api.pub.TitleApiMixIn;
import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.Department;
import au.com.priritra.bamboo.model.jcr.HomeScreenContent;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Title;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("homeScreenContentService")
@Transactional
public class HomeScreenContentServiceImpl implements HomeScreenContentService {

    
    /**
     * Holds the persistence and business rules; every method here delegates to it with its
     * arguments unchanged.
     */
    @Autowired
    private HomeScreenContentLogic homeScreenContentLogic;
    
    /**
     * Injected mapper whose serialization config is changed by
     * findHomeScreenContentInternalKeyContacts; no method here removes the mix-ins it adds.
     */
    @Autowired
    private ObjectMapper objectMapper;
    
    

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(HomeScreenContent homeScreenContent) {
        homeScreenContentLogic.save(homeScreenContent);

    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(HomeScreenContent homeScreenContent) {
        homeScreenContentLogic.delete(homeScreenContent);
    }


    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void rename(String fromAction, HomeScreenContent newHomeScreenContent) {
        homeScreenContentLogic.rename(fromAction, newHomeScreenContent);

    }

    @Override
    @Transactional(readOnly = true)
    public HomeScreenContent findById(String id) {
        return homeScreenContentLogic.findById(id);
    }

    @Override
    @Transactional(readOnly = true)
    public List<HomeScreenContent> findAll() {
        // Passes null as the search argument rather than an empty criteria object, so listing all
        // content and a filtered find share one logic method.
        return homeScreenContentLogic.find(null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<HomeScreenContent> findAllByHomeScreenCategoryId(String id) {
        return homeScreenContentLogic.findAllByHomeScreenCategoryId(id);
    }

    @Override
    public void performNop(List<HomeScreenContent> homeScreenContentList) {
        homeScreenContentLogic.performNop(homeScreenContentList);
        
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void copy(String fromId, HomeScreenContent newHomeScreenContent) {
        homeScreenContentLogic.copy(fromId, newHomeScreenContent);
        
    }
    
    
    @Override
    @Transactional(readOnly = true)
    public PersonsApi findHomeScreenContentInternalKeyContacts(Person person) {
        // Mix-ins are added to the request's mapper serialization config, so they must be in place
        // before the returned PersonsApi is serialised. The person mix-in is keyed on BaseModel,
        // not Person.
        objectMapper.getSerializationConfig().addMixInAnnotations(BaseModel.class, PersonApiMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(Department.class, DepartmentApiMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(Office.class, OfficeApiMixIn.class);
        objectMapper.getSerializationConfig().addMixInAnnotations(Title.class, TitleApiMixIn.class);

        // The wrapper is built only after the mix-ins are registered and holds the list returned
        // for the given person as is.
        PersonsApi persons = new PersonsApi();
        persons.setPersons(homeScreenContentLogic.findHomeScreenContentInternalKeyContacts(person));
        return persons;
    }

}
