/*
 * Exposes title operations as a Spring transactional service that forwards each call to
 * TitleLogic. Lookups, by id and by name, run read-only, while save, delete and rename use
 * REQUIRED propagation, so they join a caller's transaction or start one. findTitles wraps the
 * logic's result list in a Titles object for the admin API, and findAll reuses the same find with
 * a null criteria.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.TitleService;
import au.com.priritra.bamboo.business.service.logic.TitleLogic;
import au.com.priritra.bamboo.model.api.admin.Titles;
import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("titleService")
@Transactional
public class TitleServiceImpl implements TitleService {

	@Autowired
	private TitleLogic titleLogic;

	@Override
	@Transactional(readOnly = true)
	public Title findById(String id) {
		Title title = titleLogic.findById(id);
		return title;
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void save(Title title) {
		titleLogic.save(title);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void delete(Title title) {
		titleLogic.delete(title);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void rename(String fromTitleId, Title title) {
		// The source id and the title holding the new values are both passed on; the rename itself
		// happens in TitleLogic.
		titleLogic.rename(fromTitleId, title);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Title> findAll() {
		return titleLogic.find(null);
	}

	@Override
	@Transactional(readOnly = true)
	public Titles findTitles(SearchCriteria searchCriteria) {
		Titles titles = new Titles();
		List<Title> titleList = titleLogic.find(searchCriteria);
		titles.setItems(titleList);
		return titles;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return titleLogic.hasWeakReferences(id);
	}

	@Override
	@Transactional(readOnly = true)
	public Title findByName(String name) {
		Title title = titleLogic.findByName(name);
		return title;
	}
}
