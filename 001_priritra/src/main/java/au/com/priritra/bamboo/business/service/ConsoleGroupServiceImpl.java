/*
 * Provides console group lookups and changes inside Spring transactions by passing each call
 * straight to ConsoleGroupLogic, with reads marked read-only and writes joining or starting a
 * transaction. Its only logic of its own wraps search results in a ConsoleGroups response object,
 * and findAll reuses the same search with a null criteria.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ConsoleGroupService;
import au.com.priritra.bamboo.business.service.logic.ConsoleGroupLogic;
import au.com.priritra.bamboo.model.api.admin.ConsoleGroups;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring Service implementation for console group operations.
 * 
 */
@Service("consoleGroupService")
@Transactional
public class ConsoleGroupServiceImpl implements ConsoleGroupService {

	/**
	 * Service layer for console group operations.
	 */
	@Autowired
	private ConsoleGroupLogic consoleGroupLogic;

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true)
	public ConsoleGroup findById(String id) {
		ConsoleGroup consoleGroup = consoleGroupLogic.findById(id);
		return consoleGroup;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(ConsoleGroup consoleGroup) {
		// Create and update both go through this one call; the logic layer decides which applies.
		consoleGroupLogic.save(consoleGroup);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(ConsoleGroup consoleGroup) {
		consoleGroupLogic.delete(consoleGroup);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	@Override
	public void rename(String fromGroupId, ConsoleGroup consoleGroup) {
		consoleGroupLogic.rename(fromGroupId, consoleGroup);
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<ConsoleGroup> findAll() {
		// A null search criteria is what this class passes to mean all groups, so
		// ConsoleGroupLogic.find must accept null.
		return consoleGroupLogic.find(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true)
	public ConsoleGroups findConsoleGroups(SearchCriteria searchCriteria) {
		// The list from the logic layer is set on the response as returned, with no copying,
		// filtering or sorting in this class.
		ConsoleGroups consoleGroups = new ConsoleGroups();
		List<ConsoleGroup> list = consoleGroupLogic.find(searchCriteria);
		consoleGroups.setItems(list);
		return consoleGroups;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return consoleGroupLogic.hasWeakReferences(id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true)
	public ConsoleGroup findByName(String name) {
		ConsoleGroup consoleGroup = consoleGroupLogic.findByName(name);
		return consoleGroup;
	}

}
