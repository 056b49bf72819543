/*
 * Turns position nodes from PositionInfo into Position objects and stores Positions back, using
 * PersonLogic and DataGroupLogic to resolve assignees and data groups. Four builders differ in
 * which of reportsTo, assignees and data groups they resolve. A manager is always built without
 * its own manager, so reads reach one level of the reporting chain. Batch saves upsert inbound
 * items by external id in list order, and repository errors are rethrown unchecked.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.PositionInfo;
import au.com.priritra.bamboo.model.api.inbound.PositionApiRequest.PositionApi;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.EclipseStringUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("positionLogic")
@Transactional
public class PositionLogicImpl implements PositionLogic {
  private static final Log LOG = LogFactory.getLog(PositionLogicImpl.class);
  
  @Autowired
  private PersonLogic personLogic;
  
  @Autowired
  private DataGroupLogic dataGroupLogic;

  @Autowired
  private PositionInfo positionInfo;

  @Override
  public void save(Position position) {
    positionInfo.save(position);
  }
  
  @Override
  public void delete(Position position) {
    positionInfo.delete(position);
  }
  
  @Override
  public void rename(String fromPositionId, Position newPosition) {
    // fromPositionId must name a stored position, because an empty id makes findById return null
    // and the setter then throws. Only the name is taken from newPosition.
    Position position = this.findById(fromPositionId);
    position.setName(newPosition.getName());
    this.save(position);
  }

  @Override
  public Position getInstanceWithRef(Node node) {
    try {
      // The manager is loaded with fetchReportsTo false, so it comes back without a manager of its
      // own and the load stops after one level. An empty reportsTo id yields a null manager
      // without a lookup.
      return Position.getInstance(node, this.findById(NodeUtils.getString(node, "reportsTo"), false), 
          personLogic.findByIds(NodeUtils.getStrings(node, "assignTo")), dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
    } catch (RepositoryException re) {
      throw new RuntimeException(re);
    }
  }
  
  /**
   * Used by find when loadRefs is null: it resolves only the manager and leaves assignees and data
   * groups null.
   */
  public Position getInstanceWithReportsTo(Node node) {
    try {
      return Position.getInstance(node, this.findById(NodeUtils.getString(node, "reportsTo"), false), null, null);
    } catch (RepositoryException re) {
      throw new RuntimeException(re);
    }
  }
  
  /**
   * Resolves assignees and data groups with a null reportsTo. It serves managers loaded through
   * getInstanceWithRef and external-id lookups.
   */
  private Position getInstance(Node node) {
    try {
      return Position.getInstance(node, null, personLogic.findByIds(NodeUtils.getStrings(node, "assignTo")), 
          dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
    } catch (RepositoryException re) {
      throw new RuntimeException(re);
    }
  }
  
  private Position getInstanceWithoutRef(Node node) {
    try {
      return Position.getInstance(node, null, null, null);
    } catch (RepositoryException re) {
      throw new RuntimeException(re);
    }
  }

  @Override
  public Position findById(String id) {
    return this.findById(id, true);
  }
  
  @Override
  public Position findById(String id, boolean fetchReportsTo) {
    Position position = null;
    // An empty or null id returns null without touching the repository.
    if (StringUtils.isNotEmpty(id)) {
      Node node = positionInfo.findById(id);
      if (fetchReportsTo) {
        position = getInstanceWithRef(node);
      } else {
        position = getInstance(node);
      }
    }
    return position;
  }
  
  public List<Position> findByIds(String[] ids) {
    List<Position> positionList = new ArrayList<Position>();
    // Unlike findById, the ids are not checked for emptiness, and each one is loaded with all its
    // references, in input order.
    for (String id : ids) {
      Node node = positionInfo.findById(id);
      Position position = getInstanceWithRef(node);
      positionList.add(position);
    }
    return positionList;
  }
  
  @Override
  public List<Position> find(SearchCriteria searchCriteria, Boolean loadRefs) {
    List<Position> positions = new ArrayList<Position>();
    NodeIterator nodeIterator = positionInfo.find(searchCriteria);
    while (nodeIterator.hasNext()) {
      Node node = (Node) nodeIterator.next();
      if (loadRefs == null) {
        positions.add(getInstanceWithReportsTo(node));
      } else if (loadRefs){
        positions.add(getInstanceWithRef(node));
      } else {
        positions.add(getInstanceWithoutRef(node));
      }
    }
    return positions;
  }

  @Override
  public boolean hasWeakReferences(String id) {
    return positionInfo.hasWeakReferences(id);
  }
  
  @Override
  public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
    Set<String> personIds = new HashSet<String>();
    BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " + NodeUtils.getString(node, "name"));
    // Loaded without its manager, since only the data groups and assignees are read here.
    Position position = this.findById(NodeUtils.getNodeId(node), false);
    if (position != null) {
      String positionDataGroupIdsStr = position.getDataGroupIds();
      List<Person> persons = position.getAssignTo();
      if (persons != null && !persons.isEmpty()) {
        for (Person person : persons) {
          Person personWithRef = personLogic.findById(person.getId());
          String personDataGroupIdsStr = personWithRef.getDataGroupIds();
          // A person's call tree is added only when EclipseStringUtils.stringListContains accepts
          // the position's and the reloaded person's data-group id strings. The set merges persons
          // reached through several assignees.
          boolean hasPermission = EclipseStringUtils.stringListContains(positionDataGroupIdsStr, personDataGroupIdsStr);
          if (hasPermission) {
            personIds.addAll(personLogic.findPersonCallTree(msa, person.getId()));
          }
        }
      }
    }
    return personIds;
  }
  
  @Override
  public void save(List<PositionApi> positions) {
    if (positions != null) {
      // Gathers the data groups returned by each saved item and hands them to every later one, so
      // order matters. For example, if item one returns groups A and B, item two is saved with [A,
      // B] as its previously added groups.
      List<DataGroup> previouslyDataGroupsAdded = new ArrayList<DataGroup>();
      for (PositionApi positionApi : positions) {
        // Upsert keyed by external id: a match is updated in place, and otherwise a new Position
        // is filled.
        Position position = this.findByExternalId(positionApi.getExternalId());
        List<DataGroup> dataGroupsAssigned;
        if (position != null) {
          LOG.debug("Existing Position, doing an update");
          dataGroupsAssigned = save(position, positionApi, previouslyDataGroupsAdded);
        } else {
          LOG.debug("New Position, creating");
          dataGroupsAssigned = save(new Position(), positionApi, previouslyDataGroupsAdded);
        }
        if (dataGroupsAssigned != null && !dataGroupsAssigned.isEmpty()) {
          previouslyDataGroupsAdded.addAll(dataGroupsAssigned);
        }
      }
    }
  }

  private List<DataGroup> save(Position position, PositionApi positionApi, List<DataGroup> previouslyAddedDataGroups) {
    position.setExternalId(positionApi.getExternalId());
    position.setName(positionApi.getName());
    // A reportsTo external id that is empty or not found leaves the current manager as it is,
    // which for a new position means none.
    if (StringUtils.isNotEmpty(positionApi.getReportsToExternalId())) {
      Position reportsTo = this.findByExternalId(positionApi.getReportsToExternalId());
      if (reportsTo != null) {
        position.setReportsTo(reportsTo);
      }
    }
    
    if (positionApi.getDataGroups() != null) {
      List<DataGroup> usersDataGroups = new ArrayList<DataGroup>();
      usersDataGroups = dataGroupLogic.populateDataGroups(positionApi.getDataGroups(),previouslyAddedDataGroups);
      // An empty populated list keeps the existing data groups instead of clearing them.
      if (!usersDataGroups.isEmpty()) {
        position.setDataGroups(usersDataGroups);
      }
    }
    positionInfo.save(position);
    // The groups held after the save, old ones included on an update, join the batch's accumulated
    // list.
    return position.getDataGroups();
  }
  @Override
  public void deleteByExternalId(List<PositionApi> positions) {
    // Null entries and external ids with no stored position are skipped.
    for(PositionApi positionApi: positions) {
      if (positionApi != null) {
        Position positionToDelete = findByExternalId(positionApi.getExternalId());
        if(positionToDelete != null) {
          delete(positionToDelete);
        }
      }
    }
  }
  @Override
  public Position findByExternalId(String externalId) {
    Position position = null;
    Node node = positionInfo.findByExternalId(externalId);
    position = getInstance(node);
    return position;
  }
  
  @Override
  public List<Position> populatePositions(List<PositionApi> positions) {
    List<Position> positionList = new ArrayList<Position>();
    // Unknown external ids are dropped, so the result can be shorter than the input while keeping
    // its order.
    for (PositionApi positionExternalId : positions) {
      Position position = this.findByExternalId(positionExternalId.getExternalId());
      if (position != null) {
        positionList.add(position);
      }
    }
    return positionList;
  }
}
