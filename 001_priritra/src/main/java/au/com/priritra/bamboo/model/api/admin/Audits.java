package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.AuditTrail;

import java.util.List;

/**
 * {@code Audits} is a list of type {@link AuditTrail}
 * @see AuditTrail
 */
public class Audits {
    /**
     * Null until setItems is called. The list reference is kept, not copied.
     */
    private List<AuditTrail> items;

    public void setItems(List<AuditTrail> items) {
		this.items = items;
	}

    public List<AuditTrail> getItems() {
        return items;
    }
}
