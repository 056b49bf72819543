package au.com.priritra.bamboo.model.api.pub;

import java.util.ArrayList;
import java.util.List;

public class Registration {

    private List<ApiModule> modules = new ArrayList<ApiModule>();

    /**
     * @param modules the modules to set
     */
    public void setModules(List<ApiModule> modules) {
        // Replaces the list reference. A null is accepted and is then returned by getModules.
        this.modules = modules;
    }

    /**
     * @return the modules
     */
    public List<ApiModule> getModules() {
        return this.modules;
    }
}
