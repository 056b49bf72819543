package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.Bes;

import java.util.List;

/**
 * Wrapper {@code Bess} is a list of type {@code Bes}
 * @see Bes
 */
public class Bess {
    /**
     * Null until setItems is called. The list reference is kept, not copied.
     */
    private List<Bes> items;

    public List<Bes> getItems() {
        return items;
    }
    public void setItems(final List<Bes> items) {
        this.items = items;
    }
}
