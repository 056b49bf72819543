package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.HomeScreenCategoryService;
import au.com.priritra.bamboo.business.service.logic.HomeScreenCategoryLogic;
import au.com.priritra.bamboo.model.api.pub.ApiHomeScreenContents;
import au.com.priritra.bamboo.model.api.pub.ApiHomeScreenContentsMixIn;
import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * HomeScreenCategoryServiceImpl service class used to execute all operations
 * related to the Home Screen Category. Some basic operations are getting the
 * category by id, finding all the categories, save/delete a category, finding
 * the home screen contents.
 * 
 */
@Service("homeScreenCategoryService")
@Transactional
public class HomeScreenCategoryServiceImpl implements HomeScreenCategoryService {
	/**
	 * Category persistence and queries, including the category limit check, are all handled by
	 * this logic bean.
	 */
	@Autowired
	private HomeScreenCategoryLogic homeScreenCategoryLogic;

	/**
	 * This is a shared injected mapper. The mix-in registered in getHomeScreenContent shapes that
	 * request's response.
	 */
	@Autowired
	private ObjectMapper objectMapper;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.HomeScreenCategoryService#save(au.com.priritra
	 * .bamboo .model.jcr.HomeScreenCategory)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(final HomeScreenCategory homeScreenCategory) {
		homeScreenCategoryLogic.save(homeScreenCategory);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.HomeScreenCategoryService#delete(au.com.priritra
	 * .bamboo .model.jcr.HomeScreenCategory)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(final HomeScreenCategory homeScreenCategory) {
		homeScreenCategoryLogic.delete(homeScreenCategory);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.HomeScreenCategoryService#rename(java.lang.
	 * String, au.com.priritra .bamboo.model.jcr.HomeScreenCategory)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(final String fromHomeScreenCategoryId, final HomeScreenCategory homeScreenCategory) {
		homeScreenCategoryLogic.rename(fromHomeScreenCategoryId, homeScreenCategory);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.HomeScreenCategoryService#findById(java.lang
	 * .String)
	 */
	@Override
	@Transactional(readOnly = true)
	public HomeScreenCategory findById(final String id) {
		return homeScreenCategoryLogic.findById(id);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.HomeScreenCategoryService#findAll()
	 */
	@Override
	@Transactional(readOnly = true)
	public List<HomeScreenCategory> findAll() {
		// This calls the logic's findAll. The home screen content instead uses find with null
		// criteria, so the two listings go through different logic methods.
		return homeScreenCategoryLogic.findAll();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.HomeScreenCategoryService#maxNumberOfHomeScreenCategoriesReached()
	 */
	@Override
	@Transactional(readOnly = true)
	public Boolean maxNumberOfHomeScreenCategoriesReached() {
		// Returns a boxed Boolean, passed through from the logic unchanged.
		return homeScreenCategoryLogic.maxNumberOfHomeScreenCategoriesReached();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.HomeScreenCategoryService#getHomeScreenContent()
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Transactional(readOnly = true)
	public ApiHomeScreenContents getHomeScreenContent() {
		// This uses the deprecated Jackson 1 API, hence the suppressed warning. It registers
		// ApiHomeScreenContentsMixIn for HomeScreenCategory on the request's mapper config, which
		// shapes how categories serialize in this response.
		objectMapper.getSerializationConfig().addMixInAnnotations(HomeScreenCategory.class,
				ApiHomeScreenContentsMixIn.class);

		// Null criteria means every category is placed in the home screen response.
		final List<HomeScreenCategory> homeScreenCategoryList = homeScreenCategoryLogic.find(null);
		final ApiHomeScreenContents apiHomeScreenContents = new ApiHomeScreenContents();
		apiHomeScreenContents.setHomeScreenCategories(homeScreenCategoryList);
		return apiHomeScreenContents;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.HomeScreenCategoryService#copy(java.lang.
	 * String, au.com.priritra .bamboo.model.jcr.HomeScreenCategory)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void copy(final String homeScreenCategoryId, final HomeScreenCategory homeScreenCategory) {
		// The copy runs in a REQUIRED transaction, joining the caller's if one exists, so a
		// failure rolls back with the caller.
		homeScreenCategoryLogic.copy(homeScreenCategoryId, homeScreenCategory);
	}
}
