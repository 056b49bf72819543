/*
 * Ad hoc records are saved, deleted and searched through adHocInfo, with each repository node
 * turned into an AdHoc by AdHoc.getInstance. The person lookup finds Person nodes that weakly
 * reference an ad hoc node through their adHoc property, then gathers the call tree of each one
 * through personLogic.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.AdHocInfo;
import au.com.priritra.bamboo.model.jcr.AdHoc;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("adHocLogic")
@Transactional
public class AdHocLogicImpl implements AdHocLogic {

    @Autowired
    private AdHocInfo     adHocInfo;
    @Autowired
    private PersonLogic   personLogic;
    @Autowired
    private DataGroupLogic dataGroupLogic;

    @Override
    public void save(AdHoc adHoc) {
        adHocInfo.save(adHoc);
    }

    @Override
    public void delete(AdHoc adHoc) {
        adHocInfo.delete(adHoc);
    }

    @Override
    public AdHoc findById(String id) {
        // The id is not checked here; any RepositoryException from reading the node is rethrown
        // unchecked.
        AdHoc adHoc = null;
        try {
            Node node = adHocInfo.findById(id);
            adHoc = AdHoc.getInstance(node);
            return adHoc;
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    @Override
    public List<AdHoc> find(SearchCriteria searchCriteria) {
        List<AdHoc> adHocs = new ArrayList<>();
        try {
            NodeIterator nodeIterator = adHocInfo.find(searchCriteria);
            while (nodeIterator.hasNext()) {
                Node node = (Node) nodeIterator.next();
                adHocs.add(AdHoc.getInstance(node));
            }
            return adHocs;
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    @Override
    public boolean hasWeakReferences(String id) {
        return adHocInfo.hasWeakReferences(id);
    }

    public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
        Set<String> personIds = new HashSet<>();
        // A message naming the node is pushed to the browser before the search, even when no
        // person refers to it.
        BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " + NodeUtils.getString(node, "name"));

        // Only nodes of type bamboo:Person whose adHoc property points at this node are returned.
        List<Node> persons = NodeUtils.getWeakReferences(node, "adHoc", "bamboo:Person");
        if (persons != null && !persons.isEmpty()) {
            for (Node personNode : persons) {
                // The set merges the call trees of all referring persons, so a person shared by
                // several trees is counted once.
                personIds.addAll(personLogic.findPersonCallTree(msa, NodeUtils.getNodeId(personNode)));
            }
        }

        return personIds;
    }

}
