package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Plan;

import java.util.List;

/**
 * Wrapper {@code Plans} is a list of type {@code Plan}
 * @see Plan
 */
public class Plans {
    /**
     * Null until setItems is called. The list reference is kept, not copied.
     */
    private List<Plan> items;

    public void setItems(final List<Plan> items) {
		this.items = items;
	}

    public List<Plan> getItems() {
        return items;
    }
}
