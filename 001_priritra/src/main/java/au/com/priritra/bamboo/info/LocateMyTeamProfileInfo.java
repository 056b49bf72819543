/*
 * Declares storage for LocateMyTeamProfile objects, returning JCR nodes.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.LocateMyTeamProfile;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

public interface LocateMyTeamProfileInfo {

    public void save(LocateMyTeamProfile locateMyTeamProfile);

    public void delete(LocateMyTeamProfile locateMyTeamProfile);

    public Node findById(String id);

    public Node findByName(String name);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    /**
     * The caller supplies the JCR Session, so the nodes returned belong to that caller's session.
     */
    public List<Node> convert(Session session, List<LocateMyTeamProfile> lmt);

    /**
     * Answers a yes-or-no question for one id rather than returning nodes.
     */
    public boolean hasActiveLMTProfile(String id);

}
