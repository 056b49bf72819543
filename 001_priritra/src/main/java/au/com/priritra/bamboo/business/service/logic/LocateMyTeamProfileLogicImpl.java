/*
 * Loads and stores LocateMyTeamProfile objects through LocateMyTeamProfileInfo and resolves their
 * data groups through DataGroupLogic. Profiles come in two forms. getInstance builds a profile
 * with no data groups, while getInstanceWithRef also reads the node's "dataGroups" ids and loads
 * those groups. findById defaults to the full form, and find and findByIds to the light one.
 * rename and findPersonAffectedByThisNode depend on findById returning the full form.
 * RepositoryException is wrapped in RuntimeException throughout.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.LocateMyTeamProfileInfo;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.LocateMyTeamProfile;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("locateMyTeamProfileLogic")
@Transactional
public class LocateMyTeamProfileLogicImpl implements LocateMyTeamProfileLogic {

    @Autowired
    private LocateMyTeamProfileInfo locateMyTeamProfileInfo;
    @Autowired
    private DataGroupLogic dataGroupLogic;

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(final LocateMyTeamProfile locateMyTeamProfile) {
        locateMyTeamProfileInfo.save(locateMyTeamProfile);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(final LocateMyTeamProfile locateMyTeamProfile) {
        locateMyTeamProfileInfo.delete(locateMyTeamProfile);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rename(String fromLocateMyTeamProfileId, LocateMyTeamProfile newLocateMyTeamProfile) {
        // Loads the full profile, data groups included, changes only its name and saves it back,
        // so the rest of the profile is saved with the values just loaded.
        LocateMyTeamProfile locateMyTeamProfile = findById(fromLocateMyTeamProfileId);
        locateMyTeamProfile.setName(newLocateMyTeamProfile.getName());
        locateMyTeamProfileInfo.save(locateMyTeamProfile);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocateMyTeamProfile findById(final String locateMyTeamProfileId) {
        // By default the data groups are loaded as well.
        return findById(locateMyTeamProfileId, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocateMyTeamProfile findById(final String locateMyTeamProfileId, boolean loadAllRefs) {
        Node node = locateMyTeamProfileInfo.findById(locateMyTeamProfileId);
        LocateMyTeamProfile locateMyTeamProfile = null;
        if (loadAllRefs) {
            locateMyTeamProfile = getInstanceWithRef(node);
        } else {
            locateMyTeamProfile = getInstance(node);
        }
        return locateMyTeamProfile;
    }

    /**
     * Get instance.
     * 
     * @param node
     * @return
     */
    private LocateMyTeamProfile getInstance(Node node) {
        try {
            // Passing null for the data groups skips the DataGroupLogic lookup entirely.
            return LocateMyTeamProfile.getInstance(node, null);
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    /**
     * Get instance with references.
     * 
     * @param node
     * @return
     */
    private LocateMyTeamProfile getInstanceWithRef(Node node) {
        try {
            // The "dataGroups" property is read as strings holding data group ids, which
            // dataGroupLogic.findByIds turns into DataGroup objects.
            return LocateMyTeamProfile.getInstance(node,
                    dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LocateMyTeamProfile> findByIds(String[] locateMyTeamProfileIds) {
        final List<LocateMyTeamProfile> profileList = new ArrayList<LocateMyTeamProfile>();
        // Each id costs one lookup, and profiles come back without data groups. Null profiles are
        // skipped, so the list can be shorter than the id array. A null array throws
        // NullPointerException in this loop.
        for (final String id : locateMyTeamProfileIds) {
            final Node node = locateMyTeamProfileInfo.findById(id);
            final LocateMyTeamProfile profile = getInstance(node);
            if (profile != null) {
                profileList.add(profile);
            }
        }
        return profileList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LocateMyTeamProfile> find(SearchCriteria searchCriteria) {
        // By default, profiles come back without data groups.
        return find(searchCriteria, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LocateMyTeamProfile> find(SearchCriteria searchCriteria, boolean loadRefs) {
        final List<LocateMyTeamProfile> profiles = new ArrayList<LocateMyTeamProfile>();
        NodeIterator nodeIterator = locateMyTeamProfileInfo.find(searchCriteria);
        while (nodeIterator.hasNext()) {
            Node node = nodeIterator.nextNode();
            if (loadRefs) {
                profiles.add(getInstanceWithRef(node));
            } else {
                profiles.add(getInstance(node));
            }
        }
        return profiles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocateMyTeamProfile findByName(final String name) {
        LocateMyTeamProfile profile = null;
        try {
            final Node node = locateMyTeamProfileInfo.findByName(name);
            if (node != null) {
                // Returns the light form, and null when no node has this name.
                profile = LocateMyTeamProfile.getInstance(node, null);
            }
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
        return profile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasWeakReferences(final String id) {
        return locateMyTeamProfileInfo.hasWeakReferences(id);
    }

    /**
     * findDataGroups.
     * 
     * @param id
     * @return
     */
    @Override
    public List<DataGroup> findDataGroups(final String id) {
        // Returns null, not an empty list, when no profile node has this id. Otherwise the
        // "dataGroups" ids are resolved the same way as in getInstanceWithRef.
        List<DataGroup> list = null;
        final Node node = locateMyTeamProfileInfo.findById(id);
        if (node != null) {
            list = dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups"));
        }
        return list;
    }

    @Override
    public Set<String> findPersonAffectedByThisNode(final MessageSourceAccessor msa, Node node) {
        // Before the scan, sends the localized "admin.personAffected" text followed by the node's
        // "name" to the browser.
        BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " "
                + NodeUtils.getString(node, "name"));

        final Set<String> personIds = new HashSet<String>();
        final String lmtId = NodeUtils.getNodeId(node);
        // An empty node id leaves the set empty.
        if (StringUtils.isNotEmpty(lmtId)) {
            final LocateMyTeamProfile lmt = findById(lmtId);
            if (lmt != null && lmt.getDataGroups() != null && !lmt.getDataGroups().isEmpty()) {
                for (final DataGroup dataGroup : lmt.getDataGroups()) {
                    // Each group attached to the profile is reloaded by id, and the persons are
                    // taken from the reloaded group's assignTo list.
                    final DataGroup dataGroupWithRef = dataGroupLogic.findById(dataGroup.getId());
                    if (dataGroupWithRef != null) {
                        final List<Person> persons = dataGroupWithRef.getAssignTo();
                        if (persons != null && !persons.isEmpty()) {
                            // The HashSet removes duplicates: a person assigned to two of the
                            // profile's data groups appears once. For example, groups holding
                            // persons {p1, p2} and {p2, p3} give {p1, p2, p3}.
                            personIds.addAll(Person.getIds(persons));
                        }
                    }
                }
            }
        }
        return personIds;
    }
}
