/*
 * Implements ScreenLogic by delegating to screenInfo and turning each returned JCR node into a
 * Screen via Screen.getInstance(node, null). RepositoryException is rethrown as RuntimeException.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.ScreenInfo;
import au.com.priritra.bamboo.model.jcr.Screen;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("screenLogic")
@Transactional
public class ScreenLogicImpl implements ScreenLogic {

	@Autowired
	private ScreenInfo screenInfo;

	public void save(Screen screen) {
		screenInfo.save(screen);
	}

	public void delete(Screen screen) {
		screenInfo.delete(screen);
	}

	public Screen findById(String id) {
		Screen screen = null;
		try {
			Node node = screenInfo.findById(id);
			screen = Screen.getInstance(node, null);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return screen;
	}

	@Override
	public Screen findScreenByCode(String code, String parentId) {
		Screen screen = null;
		// An empty code or parent id returns null without any lookup.
		if (StringUtils.isNotEmpty(code) && StringUtils.isNotEmpty(parentId)) {
			try {
				// The code lookup is scoped to the parent's repository path, so the parent id is
				// first resolved to its node.
				Node parentNode = screenInfo.findById(parentId);
				Node node = screenInfo.findByCode(code, parentNode.getPath());
				screen = Screen.getInstance(node, null);
			} catch (RepositoryException re) {
				throw new RuntimeException(re);
			}
		}
		return screen;
	}

	public List<Screen> find(SearchCriteria searchCriteria) {
		List<Screen> screens = new ArrayList<Screen>();
		try {
			NodeIterator nodeIterator = screenInfo.find(searchCriteria);
			// Screens keep the iterator's order, and no sorting is applied.
			while (nodeIterator.hasNext()) {
				Node node = nodeIterator.nextNode();
				screens.add(Screen.getInstance(node, null));
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return screens;
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return this.screenInfo.hasWeakReferences(id);
	}

	@Override
	public boolean hasReferToIdReferences(String id) {
		// This check is delegated separately from hasWeakReferences, which goes through its own
		// screenInfo method.
		return this.screenInfo.hasReferToIdReferences(id);
	}

}
