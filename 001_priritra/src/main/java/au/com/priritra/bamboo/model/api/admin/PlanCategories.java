package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.PlanCategory;

import java.util.List;

/**
 * Wrapper {@code PlanCategories} is a list of type {@code PlanCategory}
 * @see PlanCategory
 */
public class PlanCategories {
    /**
     * Null until setItems is called. The given list is stored as is, not copied.
     */
    private List<PlanCategory> items;

    public void setItems(final List<PlanCategory> items) {
		this.items = items;
	}

    public List<PlanCategory> getItems() {
        return items;
    }
}
