package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.ReferenceData;

import java.util.List;

/**
 * Wrapper {@code ReferenceDatas} is a list of type {@code ReferenceData}
 * @see ReferenceData
 */
public class ReferenceDatas {
    /**
     * Null until setItems is called. The given list is stored and returned as is, not copied.
     */
    private List<ReferenceData> items;

    public List<ReferenceData> getItems() {
        return items;
    }
    public void setItems(final List<ReferenceData> items) {
        this.items = items;
    }
}
