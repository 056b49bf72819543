/*
 * Manages positions through PositionLogic inside Spring transactions, and adds logic of its own in
 * two places. save reconciles the incoming assignee list against the stored one before persisting,
 * and findAllExceptThis filters one position out of the full list. The other methods pass through
 * unchanged. Nothing is cached between calls, and the only static state is the logger.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.PositionService;
import au.com.priritra.bamboo.business.service.logic.PositionLogic;
import au.com.priritra.bamboo.model.api.admin.Positions;
import au.com.priritra.bamboo.model.api.inbound.PositionApiRequest;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("positionService")
@Transactional
public class PositionServiceImpl implements PositionService {
	
	private static final Log LOG = LogFactory.getLog(PositionServiceImpl.class);

    @Autowired
    private PositionLogic positionLogic;

    @Transactional(readOnly = true)
    public Position findById(String id) {
        return positionLogic.findById(id);
    }

    /**
     * Reconciles assignees by comparing two lists with List.contains, so matching follows
     * Person.equals. Example: stored [A, B] and incoming [B, C] give add [C] and remove [A]. The
     * stored list becomes [B, C] and is set onto position before the save.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(Position position) {
    	
    	// Merge the new assignTo list into the stored position's list
    	Position savedPosition = positionLogic.findById(position.getId());
    	List<Person> savedAssignTos = new ArrayList<Person>();
    	
    	// With no stored position, or a stored one without assignees, the stored side is an empty
    	// list, so nothing can be marked for removal.
    	if(savedPosition != null && savedPosition.getAssignTo() != null) {
    		savedAssignTos = savedPosition.getAssignTo();
    	}

    	List<Person> currentPositionNewAssignTos = position.getAssignTo();

    	List<Person> assignToListToBeAdded = new ArrayList<Person>();
    	List<Person> assignToListToBeRemoved = new ArrayList<Person>();

    	// Treat a missing assignTo list as empty
    	if (currentPositionNewAssignTos == null) {
    		currentPositionNewAssignTos = new ArrayList<Person>();
    	}
    	
    	// Find out which AssignTo need to be added
    	for(Person person: currentPositionNewAssignTos) {
    		if(!savedAssignTos.contains(person)) {
    			assignToListToBeAdded.add(person);
    		}
    	}

    	// Find out which AssignTo need to be removed
    	for(Person person: savedAssignTos) {
    		if(!currentPositionNewAssignTos.contains(person)) {
    			assignToListToBeRemoved.add(person);
    		}
    	}
    	
    	// Add new persons to the saved position
		for (Person person : assignToListToBeAdded) {
			// When no stored position exists, additions are skipped, and position keeps its
			// incoming list, which is then saved as given.
			if(savedPosition != null) {
				if(savedPosition.getAssignTo() == null) {
					savedPosition.setAssignTo(new ArrayList<Person>());
				}
				
				savedPosition.getAssignTo().add(person);
	    		LOG.debug("Added person " + person.getName() + " to position " + position.getName());
			}
    	}
		
		// remove
		for (Person person : assignToListToBeRemoved) {
			// savedPosition is non-null here, because the removal list can only hold entries when
			// a stored assignee list was found.
			savedPosition.getAssignTo().remove(person);
    		LOG.debug("Removed person " + person.getName() + " from position " + position.getName());
		}

		if(savedPosition != null) {
			// position takes the stored list object, edited in place, so stored entries keep their
			// order and new ones are appended after them.
			position.setAssignTo(savedPosition.getAssignTo());
		}

		positionLogic.save(position);
    }


    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(Position position) {
        positionLogic.delete(position);
    }


    @Transactional(propagation = Propagation.REQUIRED)
    public void rename(String fromPositionId, Position position) {
        positionLogic.rename(fromPositionId, position);
    }

    @Transactional(readOnly = true)
    public List<Position> findAll(boolean isLoadRefs) {
        return positionLogic.find(null, isLoadRefs);
    }
    
    @Transactional(readOnly = true)
    public List<Position> findAllExceptThis(Position position, boolean isLoadRefs) {
    	// A null position yields an empty list, not every position.
    	List<Position> filteredPositionList = new ArrayList<Position>();
    	
    	// Filter the given position out of the list
    	if(position != null) {
    		final String positionId = position.getId();
    		List<Position> positionList = positionLogic.find(null, isLoadRefs);
    		filteredPositionList = (List<Position>) CollectionUtils.select(positionList, new Predicate() {					
				public boolean evaluate(Object o) {
					Position position = (Position) o;
						// StringUtils.equals treats two nulls as equal, so if the given position's
						// id is null, every listed position with a null id is dropped as well.
						return !StringUtils.equals(position.getId(), positionId);
				}
			});
    	}
        return filteredPositionList;
    }

    @Transactional(readOnly = true)
    public Positions findPositions(SearchCriteria searchCriteria) {

        Positions positions = new Positions();

        // Passes null as the second argument, where findAll and findAllExceptThis pass the
        // caller's isLoadRefs flag.
        List<Position> positionList = positionLogic.find(searchCriteria, null);
        positions.setItems(positionList);
        return positions;
    }

    @Transactional(readOnly = true)
    public boolean hasWeakReferences(String id) {
        return positionLogic.hasWeakReferences(id);
    }

    public void save(List<PositionApiRequest.PositionApi> positions) {
        positionLogic.save(positions);
    }
    
    @Transactional(propagation = Propagation.REQUIRED)
    public void deleteByExternalId(List<PositionApiRequest.PositionApi> positions) {
    	positionLogic.deleteByExternalId(positions);
    }
 
    public Position findByExternalId(String externalId) {
		return positionLogic.findByExternalId(externalId);
	}
}
