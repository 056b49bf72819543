/*
 * Response wrapper whose only property, planCategories, carries plan categories rather than bare
 * plans; the list is null until set.
 */
package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.PlanCategory;

import java.util.List;

public class ApiPlans {

	private List<PlanCategory> planCategories;

	public void setPlanCategories(List<PlanCategory> planCategories) {
		this.planCategories = planCategories;
	}

	public List<PlanCategory> getPlanCategories() {
		return planCategories;
	}
	
	
	
}
