package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.LocateMyTeamProfile;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * Profiles can be loaded with or without their referenced data groups. Single-argument findById
 * loads them; single-argument find does not.
 */
public interface LocateMyTeamProfileLogic {

    /**
     * Save.
     * 
     * @param locateMyTeamProfile the profile
     */
    void save(LocateMyTeamProfile locateMyTeamProfile);

    /**
     * Delete.
     * 
     * @param locateMyTeamProfile the profile
     */
    void delete(LocateMyTeamProfile locateMyTeamProfile);

    /**
     * Rename.
     * 
     * @param fromLocateMyTeamProfileId the id of the profile to rename
     * @param newLocateMyTeamProfile the profile holding the new name
     */
    void rename(String fromLocateMyTeamProfileId, LocateMyTeamProfile newLocateMyTeamProfile);

    /**
     * Find by id.
     * 
     * @param locateMyTeamProfileId the id
     * @return the profile
     */
    LocateMyTeamProfile findById(String locateMyTeamProfileId);

    /**
     * Find by id.
     * 
     * @param locateMyTeamProfileId the id
     * @param loadAllRefs
     * @return the profile
     */
    LocateMyTeamProfile findById(String locateMyTeamProfileId, boolean loadAllRefs);

    /**
     * Find by ids.
     * 
     * @param locateMyTeamProfileIds the ids
     * @return the list
     */
    List<LocateMyTeamProfile> findByIds(String[] locateMyTeamProfileIds);

    /**
     * Find.
     * 
     * @param searchCriteria the search criteria
     * @return the list
     */
    List<LocateMyTeamProfile> find(SearchCriteria searchCriteria);

    /**
     * 
     * @param searchCriteria
     * @param loadAll
     * @return
     */
    List<LocateMyTeamProfile> find(SearchCriteria searchCriteria, boolean loadAll);

    /**
     * hasWeakReferences.
     * 
     * @param locateMyTeamProfileId
     * @return
     */
    boolean hasWeakReferences(String locateMyTeamProfileId);

    /**
     * Find by name.
     * 
     * @param name
     * @return
     */
    LocateMyTeamProfile findByName(String name);

    /**
     * findDataGroups.
     * 
     * @param id
     * @return
     */
    List<DataGroup> findDataGroups(String id);

    /**
     * Pushes a notice to the browser, then returns the distinct ids of persons assigned to the
     * profile's data groups. Returns an empty set when the node has no id or the profile has no
     * data groups.
     */
    Set<String> findPersonAffectedByThisNode(final MessageSourceAccessor msa, final Node nodeToDelete);
}
