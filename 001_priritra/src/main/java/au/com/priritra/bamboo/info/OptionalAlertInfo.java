/*
 * Declares storage for OptionalAlert objects, returning JCR nodes.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.OptionalAlert;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

public interface OptionalAlertInfo {

    public void save(OptionalAlert oa);

    public void delete(OptionalAlert oa);

    public Node findById(String id);

    public Node findByName(String name);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    /**
     * The caller supplies the JCR Session, so the nodes returned belong to that caller's session.
     */
    public List<Node> convert(Session session, List<OptionalAlert> oa);

    /**
     * Has the same signature as the profile check in LocateMyTeamProfileInfo.
     */
    public boolean hasActiveLMTProfile(String id);
}
