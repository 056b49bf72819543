/*
 * Declares the position service: save, delete and rename, lookups by id, external id or search,
 * weak-reference checks, affected-person search, and batch upsert, delete and resolution of
 * inbound API positions by external id.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.PositionApiRequest.PositionApi;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface PositionLogic {
  void save(Position position);
  void delete(Position position);
  void rename(String fromPositionId, Position newPosition);
  Position findById(String id);
  Position findById(String id, boolean fetchReportsTo);
  /**
   * In the implementation loadRefs is three-valued: null loads only reportsTo, true loads every
   * reference, false loads none.
   */
  List<Position> find(SearchCriteria searchCriteria, Boolean loadRefs);
  boolean hasWeakReferences(String id);
  Position getInstanceWithRef(Node node);
  Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node n);
  void save(List<PositionApi> positions);
  void deleteByExternalId(List<PositionApi> positions);
  List<Position> populatePositions(List<PositionApi> positions);
  Position findByExternalId(String externalId);
}
