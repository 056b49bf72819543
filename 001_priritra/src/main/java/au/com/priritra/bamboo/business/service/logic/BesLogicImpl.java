/*
 * Business layer for Bes records: it hands storage and queries to BesInfo and turns the JCR nodes
 * it returns into Bes objects. Each lookup wraps RepositoryException in a RuntimeException, so
 * callers see only unchecked failures.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.BesInfo;
import au.com.priritra.bamboo.model.jcr.Bes;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("besLogic")
@Transactional
public class BesLogicImpl implements BesLogic {

    @Autowired
    private BesInfo besInfo;

    @Override
    public void save(Bes bes) {
        besInfo.save(bes);
    }

    @Override
    public void delete(Bes bes) {
        besInfo.delete(bes);
    }

    @Override
    public void rename(String id, Bes newBes) {
        // Loads the stored record and copies only the name from newBes. Every other field of
        // newBes is ignored, and the stored values are saved back.
        Bes bes = findById(id);
        bes.setName(newBes.getName());
        besInfo.save(bes);
    }

    @Override
    public Bes findById(String id) {
        Bes bes = null;

        try {
            Node node = besInfo.findById(id);
            bes = Bes.getInstance(node);
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }

        return bes;
    }

    @Override
    public List<Bes> find(SearchCriteria searchCriteria) {
        List<Bes> bess = new ArrayList<Bes>();

        try {
            // Builds one Bes per node in iterator order. An empty result gives an empty list,
            // never null.
            NodeIterator nodeIterator = besInfo.find(searchCriteria);

            while (nodeIterator.hasNext()) {
                Node node = (Node) nodeIterator.next();

                Bes bes = Bes.getInstance(node);
                bess.add(bes);
            }

        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }

        return bess;
    }

  @Override
  public Bes findByName(String name) {
    Bes bes = null;

    try {
      Node node = besInfo.findByName(name);
      // Returns null, without throwing, when no record has that name.
      if(node != null){
        bes = Bes.getInstance(node);
      }
    } catch (RepositoryException re) {
      throw new RuntimeException(re);
    }

    return bes;
  }

  @Override
  public Bes findByDomain(String domain) {
    Bes bes = null;

    try {
      Node node = besInfo.findByDomain(domain);
      // Returns null, without throwing, when no record has that domain.
      if(node != null){
        bes = Bes.getInstance(node);
      }
    } catch (RepositoryException re) {
      throw new RuntimeException(re);
    }

    return bes;
  }

  @Override
    public boolean hasWeakReferences(String id) {
        return besInfo.hasWeakReferences(id);
    }
}
