package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Licencee;

import java.util.List;

/**
 * Wrapper {@code Licencees} is a list of type {@code Licencee}
 * @see Licencee
 */
public class Licencees {
    /**
     * Null until setItems is called. The list reference is kept, not copied.
     */
    private List<Licencee> items;

    public void setItems(List<Licencee> items) {
		this.items = items;
	}

    public List<Licencee> getItems() {
        return items;
    }
}
