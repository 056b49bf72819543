/*
 * Maps procedure nodes from ProcedureInfo to Procedure objects, resolving data groups through
 * DataGroupLogic only on request, and a null node becomes a null procedure. Lookups by id or
 * external id always load data groups, lookups by ids or data-group ids never do, and searches by
 * criteria or plan follow a flag. Batch saves upsert inbound items by external id in list order,
 * passing the data groups gathered so far to each later item. Copying duplicates the node in the
 * repository before renaming the copy.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.ProcedureInfo;
import au.com.priritra.bamboo.model.api.inbound.ProcedureApiRequest.ProcedureApi;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Date;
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

@Service("procedureLogic")
@Transactional
public class ProcedureLogicImpl implements ProcedureLogic {

  private static final Log LOG = LogFactory.getLog(ProcedureLogicImpl.class);

  @Autowired
  private ProcedureInfo procedureInfo;

  @Autowired
  private DataGroupLogic dataGroupLogic;
  
  @Autowired
  private PlanLogic planLogic;

  @Override
  public void save(Procedure procedure) {
    procedureInfo.save(procedure);
  }

  @Override
  public void delete(Procedure procedure) {
    procedureInfo.delete(procedure);
  }

  @Override
  public void copy(String fromProcedureId, Procedure newProcedure) {
    try {
      // The copy's path is the source's parent path, a slash, the source name, a space and the
      // current time in milliseconds, so /p/Evac becomes a sibling /p/Evac <millis>.
      Node fromProcedureNode = procedureInfo.findById(fromProcedureId);
      // The copy goes to a free sibling path, then takes the new name; the source keeps its own.
      String newPath = fromProcedureNode.getParent().getPath() + "/" + fromProcedureNode.getName() + " " + new Date().getTime();
      procedureInfo.copy(fromProcedureNode.getPath(), newPath);
      // The copy is found through the session by its new path and reloaded by identifier, so the
      // rename and save act on the copy and not on the source.
      Procedure procedure = this.findById(fromProcedureNode.getSession().getNode(newPath).getIdentifier());
      procedure.setName(newProcedure.getName());
      this.save(procedure);
    } catch (RepositoryException re) {
      throw new RuntimeException(re);
    }
  }
  
  @Override
  public void rename(String fromProcedureId, Procedure newProcedure) {
    // fromProcedureId must name a stored procedure, because an empty id gives null and the setter
    // then throws. Only the name changes.
    Procedure procedure = this.findById(fromProcedureId);
    procedure.setName(newProcedure.getName());
    this.save(procedure);
  }
  
  @Override
  public Procedure findById(String id) {
    Procedure procedure = null;
    if (StringUtils.isNotEmpty(id)) {
      Node node = procedureInfo.findById(id);
      procedure = getInstanceWithAllRef(node);
    }
    return procedure;
  }

  @Override
  public List<Procedure> findByIds(String[] ids) {
    List<Procedure> procedureList = new ArrayList<Procedure>();
    // Ids are not checked for emptiness and data groups are not resolved; the order follows ids.
    for (String id : ids) {
      Node node = procedureInfo.findById(id);
      procedureList.add(getInstance(node));
    }
    return procedureList;
  }

  @Override
  public List<Procedure> find(SearchCriteria searchCriteria, boolean loadDataGroupRef) {
    List<Procedure> procedures = new ArrayList<Procedure>();
    NodeIterator nodeIterator = procedureInfo.find(searchCriteria);
    while (nodeIterator.hasNext()) {
      Node node = (Node) nodeIterator.next();
      if (loadDataGroupRef) {
        procedures.add(getInstanceWithAllRef(node));
      } else {
        procedures.add(getInstance(node));
      }
    }
    return procedures;
  }
  
  @Override
  public boolean hasWeakReferences(String id) {
    return procedureInfo.hasWeakReferences(id);
  }

  private Procedure getInstance(Node node) {
    try {
      // A missing node maps to null, so callers such as findByExternalId can test the result.
      return (node == null) ? null : Procedure.getInstance(node, null);
    } catch (RepositoryException re) {
      throw new RuntimeException(re);
    }
  }

  private Procedure getInstanceWithAllRef(Node node) {
    try {
      return (node == null) ? null : Procedure.getInstance(node,
          dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
    } catch (RepositoryException re) {
      throw new RuntimeException(re);
    }
  }

  @Override
  public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
    Set<String> personIds = new HashSet<String>();
    BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " "
        + NodeUtils.getString(node, "name"));
    String procedureId = NodeUtils.getNodeId(node);
    // A node with no id gives an empty set without a lookup.
    if (StringUtils.isNotEmpty(procedureId)) {
      Procedure procedure = this.findById(procedureId);
      if (procedure != null) {
        List<DataGroup> dataGroups = procedure.getDataGroups();
        if (dataGroups != null && !dataGroups.isEmpty()) {
          for (DataGroup dataGroup : dataGroups) {
            // Each data group is reloaded by id to reach its assignees. Groups not found are
            // skipped, and persons in several groups appear once in the set.
            DataGroup dataGroupWithRef = dataGroupLogic.findById(dataGroup.getId());
            if (dataGroupWithRef != null) {
              List<Person> persons = dataGroupWithRef.getAssignTo();
              if (persons != null && !persons.isEmpty()) {
                personIds.addAll(Person.getIds(persons));
              }
            }
          }
        }
      }
    }
    return personIds;
  }

  @Override
  public List<Procedure> findByPlanId(String planId, boolean loadDataGroupRef) {
    List<Procedure> procedures = new ArrayList<Procedure>();
    Plan plan = planLogic.findById(planId);
    // planId must name an existing plan. Procedures are matched through the plan's data groups, so
    // a plan without any returns an empty list with no query.
    if(plan.getDataGroups() == null || plan.getDataGroups().isEmpty()) {
      return procedures;
    }
    NodeIterator nodeIterator = procedureInfo.findByPlanId(plan.getDataGroups());
    while (nodeIterator.hasNext()) {
      Node node = (Node) nodeIterator.next();
      if (loadDataGroupRef) {
        procedures.add(getInstanceWithAllRef(node));
      } else {
        procedures.add(getInstance(node));
      }
    }
    return procedures;
  }
  
  @Override
  public List<Procedure> findByDataGroupIds(String dataGroupIds) {
    List<Procedure> procedures = new ArrayList<Procedure>();
    // A null or empty id string returns an empty list without a query.
    if (dataGroupIds == null || dataGroupIds.isEmpty()) {
      return procedures;
    }
    NodeIterator nodeIterator = procedureInfo.findByDataGroupIds(dataGroupIds);
    while (nodeIterator.hasNext()) {
      Node node = (Node) nodeIterator.next();
      procedures.add(getInstance(node));
    }
    return procedures;
  }
  
  @Override
  public void deleteByExternalId(List<ProcedureApi> generalContents) {
    // Null entries and unknown external ids are skipped.
    for(ProcedureApi procedureApi: generalContents) {
      if (procedureApi != null) {
        Procedure procedureToDelete = findByExternalId(procedureApi.getExternalId());
        if(procedureToDelete != null) {
          delete(procedureToDelete);
        }
      }
    }
  }

  @Override
  public void save(List<ProcedureApi> generalContents) {
    if (generalContents != null) {
      // Collects the data groups returned by each saved item and passes them to every later item's
      // populateDataGroups call. Groups from item one are visible to item two, but not the
      // reverse.
      List<DataGroup> previouslyAddedDataGroups = new ArrayList<DataGroup>();
      for (ProcedureApi procedureApi : generalContents) {
        Procedure procedure = this.findByExternalId(procedureApi.getExternalId());
        List<DataGroup> dataGroupsAssigned;
        if (procedure != null) {
          LOG.debug("Existing Procedure, doing an update");
          dataGroupsAssigned = save(procedure, procedureApi, previouslyAddedDataGroups);
        } else {
          LOG.debug("New Procedure, creating");
          dataGroupsAssigned = save(new Procedure(), procedureApi, previouslyAddedDataGroups);
        }
        if (dataGroupsAssigned != null && !dataGroupsAssigned.isEmpty()) {
          previouslyAddedDataGroups.addAll(dataGroupsAssigned);
        }
      }
    }
  }

  @Override
  public Procedure findByExternalId(String externalId) {
    Procedure procedure = null;
    Node node = procedureInfo.findByExternalId(externalId);
    procedure = getInstanceWithAllRef(node);
    return procedure;
  }

  private List<DataGroup> save(Procedure procedure, ProcedureApi procedureApi,
      List<DataGroup> previouslyAddedDataGroups) {
    // External id, name, text and sort order are set from the inbound item with no null check.
    // Data groups are replaced only when populateDataGroups returns a non-empty list, and
    // otherwise the existing ones stay.
    procedure.setExternalId(procedureApi.getExternalId());
    procedure.setName(procedureApi.getName());
    procedure.setText(procedureApi.getText());
    procedure.setSortOrder(procedureApi.getSortOrder());
    if (procedureApi.getDataGroups() != null) {
      List<DataGroup> proceduresDataGroups = dataGroupLogic.populateDataGroups(
          procedureApi.getDataGroups(), previouslyAddedDataGroups);
      if (!proceduresDataGroups.isEmpty()) {
        procedure.setDataGroups(proceduresDataGroups);
      }
    }
    procedureInfo.save(procedure);
    // Returns the groups held after saving, old or new, which feed the batch's accumulated list.
    return procedure.getDataGroups();
  }

}
