/*
 * Binds the configuration edit page: the `Configuration` being edited plus a flag that asks the
 * POST handler to clear the last-published time before saving.
 */
package au.com.priritra.bamboo.ui.controller.admin.configuration;

import au.com.priritra.bamboo.model.jcr.Configuration;

public class ConfigurationForm {

    private Configuration configuration;
    /**
     * Bound from the request; when true the save stores a null last-published time.
     */
    private boolean resetLastPublished;

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public boolean isResetLastPublished() {
        return resetLastPublished;
    }

    public void setResetLastPublished(boolean resetLastPublished) {
        this.resetLastPublished = resetLastPublished;
    }
}
