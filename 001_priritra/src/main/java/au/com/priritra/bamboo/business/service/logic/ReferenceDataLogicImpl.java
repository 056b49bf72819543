/*
 * Reads and writes reference data by delegating to ReferenceDataInfo, which works on JCR nodes.
 * Save, delete and the weak-reference check are passed straight through. Each lookup turns every
 * returned node into a ReferenceData with ReferenceData.getInstance. A checked RepositoryException
 * is rethrown wrapped in a RuntimeException, which under Spring's default transaction rules marks
 * the surrounding transaction for rollback.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.ReferenceDataInfo;
import au.com.priritra.bamboo.model.api.admin.CategoryCode;
import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("referenceDataLogic")
@Transactional
public class ReferenceDataLogicImpl implements ReferenceDataLogic {

	@Autowired
	private ReferenceDataInfo referenceDataInfo;

	@Override
	public void save(ReferenceData referenceData) {
		referenceDataInfo.save(referenceData);
	}

	@Override
	public void delete(ReferenceData referenceData) {
		referenceDataInfo.delete(referenceData);
	}

	@Override
	public ReferenceData findById(String id) {

		ReferenceData referenceData = null;

		try {
			Node node = referenceDataInfo.findById(id);
			referenceData = ReferenceData.getInstance(node);
		} catch (RepositoryException re) {
			// Wrapping lets the failure cross the interface, which declares no checked exceptions.
			throw new RuntimeException(re);
		}

		return referenceData;
	}

	@Override
	public ReferenceData findByCode(String code) {

		ReferenceData referenceData = null;

		try {
			Node node = referenceDataInfo.findByCode(code);
			referenceData = ReferenceData.getInstance(node);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}

		return referenceData;
	}

	@Override
	public List<ReferenceData> find(SearchCriteria searchCriteria) {

		// Results are collected into a new list in iterator order; the list is empty when no node
		// matches.
		List<ReferenceData> referenceDatas = new ArrayList<ReferenceData>();

		try {
			NodeIterator nodeIterator = referenceDataInfo.find(searchCriteria);
			while (nodeIterator.hasNext()) {
				Node node = nodeIterator.nextNode();
				referenceDatas.add(ReferenceData.getInstance(node));
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}

		return referenceDatas;
	}

	@Override
	public boolean hasWeakReferences(String id) {

		return referenceDataInfo.hasWeakReferences(id);
	}

	@Override
	public List<ReferenceData> findByCategoryCode(CategoryCode categoryCode) {

		List<ReferenceData> referenceDatas = new ArrayList<ReferenceData>();

		try {
			// The enum constant's name() is the key passed to the repository, so a constant named
			// FOO is looked up as the string FOO; a null categoryCode throws NullPointerException
			// before any lookup.
			NodeIterator nodeIterator = referenceDataInfo
					.findByCategoryCode(categoryCode.name());
			while (nodeIterator.hasNext()) {
				Node node = nodeIterator.nextNode();
				referenceDatas.add(ReferenceData.getInstance(node));
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}

		return referenceDatas;
	}

}
