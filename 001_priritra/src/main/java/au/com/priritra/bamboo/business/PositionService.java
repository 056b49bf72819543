/*
 * Declares storage, rename and lookup of positions, listings that can include or leave out one
 * given position, an admin search, a weak-reference check and bulk save and delete by external id
 * of inbound PositionApi items.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Positions;
import au.com.priritra.bamboo.model.api.inbound.PositionApiRequest;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface PositionService {
	void save(Position position);
	void delete(Position position);
	void rename(String oldName, Position position);
	Position findById(String nodeId);
	List<Position> findAll(boolean displayAllPositions);
	/**
	 * Takes the same displayAllPositions flag as findAll, plus the position to leave out.
	 */
	List<Position> findAllExceptThis(Position position, boolean displayAllPositions);
	Positions findPositions(SearchCriteria criteria);
	boolean hasWeakReferences(String id);

    void save(List<PositionApiRequest.PositionApi> positions);

	void deleteByExternalId(List<PositionApiRequest.PositionApi> positions);

	Position findByExternalId(String externalId);
}
