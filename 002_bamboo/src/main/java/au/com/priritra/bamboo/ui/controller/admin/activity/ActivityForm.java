/*
 * Holds one request's bound data for ActivityController: the activity and its screen, the scenario
 * whose plan id selects the plan for validation and page data, the list search criteria, and the
 * id that copy and rename act on.
 */
package au.com.priritra.bamboo.ui.controller.admin.activity;

import au.com.priritra.bamboo.model.jcr.Activity;
import au.com.priritra.bamboo.model.jcr.ActivityCategory;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

public class ActivityForm {

	private Scenario scenario;
	private ActivityCategory activityCategory;
	
	private Activity activity;
	private SingleDependentFieldSearchCriteria searchCriteria;
	/**
	 * Id of the existing activity that copy or rename acts on; the activity field holds the new
	 * values.
	 */
	private String fromActivityId;

	
	public Activity getActivity() {
		return activity;
	}
	public void setActivity(Activity activity) {
		this.activity = activity;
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
	public void setActivityCategory(ActivityCategory activityCategory) {
		this.activityCategory = activityCategory;
	}
	public ActivityCategory getActivityCategory() {
		return activityCategory;
	}
	public void setFromActivityId(String fromActivityId) {
		this.fromActivityId = fromActivityId;
	}
	public String getFromActivityId() {
		return fromActivityId;
	}
	
	
}
