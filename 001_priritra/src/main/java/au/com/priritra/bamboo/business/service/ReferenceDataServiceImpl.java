/*
 * Serves reference data as a Spring transactional service, handing each lookup, save and delete to
 * the injected ReferenceDataLogic. Most finders pass a category code straight through, while the
 * screen finders filter the SCREENS category in memory by each item's code.
 * findRoleResponsibilityScreens and findPlanTemplateActivityScreens build on findScreens, so
 * anything findScreens drops is also missing from them. findHomeScreenContentScreens starts again
 * from the full SCREENS category and keeps only an allow-list of codes. Reads run in read-only
 * transactions, and writes join or start a required transaction.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ReferenceDataService;
import au.com.priritra.bamboo.business.service.logic.ReferenceDataLogic;
import au.com.priritra.bamboo.model.api.admin.CategoryCode;
import au.com.priritra.bamboo.model.api.admin.ReferenceDatas;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.EclipseStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("referenceDataService")
@Transactional
public class ReferenceDataServiceImpl implements ReferenceDataService {

	/**
	 * Injected by Spring; every method here depends on it, so the service cannot work without it.
	 */
	@Autowired
	private ReferenceDataLogic referenceDataLogic;

	/**
	 * Find by id
	 * 
	 * @param id
	 *            node id
	 * @return reference data object
	 */
	@Transactional(readOnly = true)
	public ReferenceData findById(String id) {
		ReferenceData referenceData = referenceDataLogic.findById(id);
		return referenceData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(ReferenceData referenceData) {
		referenceDataLogic.save(referenceData);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(ReferenceData referenceData) {
		referenceDataLogic.delete(referenceData);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public List<ReferenceData> findAll() {
		// Calls the general find with no criteria object, so the result is whatever the logic
		// layer returns for null criteria.
		return referenceDataLogic.find(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return referenceDataLogic.hasWeakReferences(id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public List<ReferenceData> findPersonItemTypes() {
		return referenceDataLogic.findByCategoryCode(CategoryCode.PERSON_ITEM_TYPES);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public List<ReferenceData> findScreens() {
		List<ReferenceData> screens = referenceDataLogic.findByCategoryCode(CategoryCode.SCREENS);

		// Results go into a new list, so the list returned by the logic layer is left unchanged.
		List<ReferenceData> filteredScreens = new ArrayList<ReferenceData>();
		for (ReferenceData screen : screens) {
			// Java binds && tighter than ||, so this reads as (module disabled AND code is
			// LOCATE_MY_TEAM or LOCATE_A_SPECIFIC_TEAM) OR code is OFFICE_LIST or SPECIFIC_OFFICE.
			// Example: with LOCATE_MY_TEAM enabled, a LOCATE_MY_TEAM screen is kept, but an
			// OFFICE_LIST screen is still skipped whatever the licence says.
			if (!Constants.CLIENT_LICENSE.isModuleEnabled("LOCATE_MY_TEAM") &&
					EclipseStringUtils.equalsOr(screen.getCode(), "LOCATE_MY_TEAM",
							"LOCATE_A_SPECIFIC_TEAM") ||
					EclipseStringUtils.equalsOr(screen.getCode(), "OFFICE_LIST", "SPECIFIC_OFFICE")) {
				continue;
			}
			filteredScreens.add(screen);
		}

		return filteredScreens;
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public List<ReferenceData> findMessageTemplateTypes() {
		return referenceDataLogic.findByCategoryCode(CategoryCode.MESSAGETEMPLATE_TYPES);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public List<ReferenceData> findContactTypes() {
		return referenceDataLogic.findByCategoryCode(CategoryCode.CONTACT_TYPES);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public List<ReferenceData> findClientTypes() {
		return referenceDataLogic.findByCategoryCode(CategoryCode.CLIENT_TYPES);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public List<ReferenceData> findByCategoryCode(CategoryCode categoryCode) {
		return referenceDataLogic.findByCategoryCode(categoryCode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public List<ReferenceData> findRoleResponsibilityScreens() {
		// Starts from findScreens rather than the raw category, so the office screens, and the
		// team screens when the module is off, are already gone before this exclusion list is
		// applied.
		List<ReferenceData> screens = findScreens();
		List<ReferenceData> roleResponsibilityScreens = new ArrayList<ReferenceData>();
		for (ReferenceData screen : screens) {
			// A screen is kept unless its code matches one of these eight codes; screens with any
			// other code pass through in their original order.
			if (!EclipseStringUtils.equalsOr(screen.getCode(), "RELOCATION_SITE_MAP", "CONTACT_A_SPECIFIC_TEAM",
					"CONTACT_A_SPECIFIC_TEAM_MEMBER", "CONTACT_A_THIRD_PARTY",
					"CONTACT_AN_INTERNAL_KEY_CONTACT", "LOCATE_A_SPECIFIC_TEAM",
					"SPECIFIC_GENERAL_CONTENT", "CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT")) {
				roleResponsibilityScreens.add(screen);
			}
		}
		return roleResponsibilityScreens;
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public List<ReferenceData> findPlanTemplateActivityScreens() {
		List<ReferenceData> screens = findScreens();
		// Excludes only three contact codes, fewer than findRoleResponsibilityScreens does. For
		// example, a RELOCATION_SITE_MAP screen appears in this result but not in the role
		// responsibility result.
		List<ReferenceData> roleResponsibilityScreens = new ArrayList<ReferenceData>();
		for (ReferenceData screen : screens) {
			if (!EclipseStringUtils.equalsOr(screen.getCode(), "CONTACT_A_SPECIFIC_TEAM_MEMBER",
					"CONTACT_A_THIRD_PARTY", "CONTACT_AN_INTERNAL_KEY_CONTACT")) {
				roleResponsibilityScreens.add(screen);
			}
		}
		return roleResponsibilityScreens;
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public ReferenceDatas findReferenceDatas(SearchCriteria searchCriteria) {
		// Wraps the list returned for the criteria in a ReferenceDatas container; the items are
		// not filtered further.
		ReferenceDatas referenceData = new ReferenceDatas();
		List<ReferenceData> referenceDataList = referenceDataLogic.find(searchCriteria);
		referenceData.setItems(referenceDataList);

		return referenceData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Transactional(readOnly = true)
	public List<ReferenceData> findHomeScreenContentScreens() {
		// Reads the raw SCREENS category instead of calling findScreens, so OFFICE_LIST and
		// SPECIFIC_OFFICE can appear here even though findScreens always drops them. No licence
		// check is applied either.
		List<ReferenceData> screens = referenceDataLogic.findByCategoryCode(CategoryCode.SCREENS);

		List<ReferenceData> filteredScreens = new ArrayList<ReferenceData>();
		for (ReferenceData screen : screens) {
			// Screens with a null or empty code are skipped. The chain below keeps a screen only
			// if its code equals one of twelve listed codes, and the list keeps the order in which
			// the logic layer returned the screens.
			if (StringUtils.isNotEmpty(screen.getCode())) {
				if (StringUtils.equals(screen.getCode(), "WYSIWYG")) {
					filteredScreens.add(screen);
				} else if (StringUtils.equals(screen.getCode(), "CONTACT_EMERGENCY_CONTACTS")) {
					filteredScreens.add(screen);
				} else if (StringUtils.equals(screen.getCode(), "CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT")) {
					filteredScreens.add(screen);
				} else if (StringUtils.equals(screen.getCode(), "CONTACT_A_THIRD_PARTY")) {
					filteredScreens.add(screen);
				} else if (StringUtils.equals(screen.getCode(), "CONTACT_THIRD_PARTIES")) {
					filteredScreens.add(screen);
				} else if (StringUtils.equals(screen.getCode(), "GENERAL_CONTENT")) {
					filteredScreens.add(screen);
				} else if (StringUtils.equals(screen.getCode(), "SPECIFIC_GENERAL_CONTENT")) {
					filteredScreens.add(screen);
				} else if (StringUtils.equals(screen.getCode(), "CONTACT_LIST")) {
					filteredScreens.add(screen);
				} else if (StringUtils.equals(screen.getCode(), "CONTACT_AN_INTERNAL_KEY_CONTACT")) {
					filteredScreens.add(screen);
				} else if (StringUtils.equals(screen.getCode(), "CONTACT_AN_EXTERNAL_KEY_CONTACT")) {
					filteredScreens.add(screen);
				} else if (StringUtils.equals(screen.getCode(), "OFFICE_LIST")) {
					filteredScreens.add(screen);
				} else if (StringUtils.equals(screen.getCode(), "SPECIFIC_OFFICE")) {
					filteredScreens.add(screen);
				}
			}
		}

		return filteredScreens;
	}
}
