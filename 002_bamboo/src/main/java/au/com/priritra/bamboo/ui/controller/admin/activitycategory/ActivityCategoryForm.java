/*
 * Command object bound from request parameters for the activity category screens and API calls. It
 * carries the category being created or edited, the list search criteria, the scenario used to
 * find the plan, and the source category id for copy and rename.
 */
package au.com.priritra.bamboo.ui.controller.admin.activitycategory;

import au.com.priritra.bamboo.model.jcr.ActivityCategory;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

public class ActivityCategoryForm {
	/**
	 * Converted from request text by ScenarioEditor; the controller reads its plan id to build the
	 * model.
	 */
	private Scenario scenario;
	/**
	 * A pojo which should be mapped on to the form.
	 */
	private ActivityCategory activityCategory;
	/**
	 * A pojo which holds the information entered in by the user regarding search
	 * criteria.
	 */
	private SingleDependentFieldSearchCriteria searchCriteria;
	
	/**
	 * Id of the existing category that copy and rename act on, while activityCategory carries the
	 * new values.
	 */
	private String fromActivityCategoryId;

	public ActivityCategory getActivityCategory() {
		return activityCategory;
	}

	public void setActivityCategory(ActivityCategory activityCategory) {
		this.activityCategory = activityCategory;
	}

	public void setSearchCriteria(SingleDependentFieldSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public SingleDependentFieldSearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	public void setScenario(Scenario scenario) {
		this.scenario = scenario;
	}

	public Scenario getScenario() {
		return scenario;
	}

	public void setFromActivityCategoryId(String fromActivityCategoryId) {
		this.fromActivityCategoryId = fromActivityCategoryId;
	}

	public String getFromActivityCategoryId() {
		return fromActivityCategoryId;
	}

}
