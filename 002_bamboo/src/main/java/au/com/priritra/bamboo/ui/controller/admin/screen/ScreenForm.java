/*
 * Holds the values ScreenController binds from a request: the screen whose code picks the view,
 * the parent id used in the screen lookup, the scenario converted by ScenarioEditor, and the home
 * screen category id. The controller's home-screen handler fills homeScreenContent itself when a
 * parent id is present.
 */
package au.com.priritra.bamboo.ui.controller.admin.screen;

import au.com.priritra.bamboo.model.jcr.HomeScreenContent;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.jcr.Screen;

public class ScreenForm {
    /**
     * Id of the owning activity, role responsibility or home screen content; it is passed with the
     * screen code to the screen lookup.
     */
    private String parentId;

    private Scenario scenario;

    private HomeScreenContent homeScreenContent;

    /**
     * Names the category whose data groups scope the lists in the controller's home-screen
     * dispatcher.
     */
    private String homeScreenCategoryId;

    private Screen screen;

    private String field;

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public void setScenario(Scenario scenario) {
        this.scenario = scenario;
    }

    public Scenario getScenario() {
        return scenario;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setHomeScreenContent(HomeScreenContent homeScreenContent) {
        this.homeScreenContent = homeScreenContent;
    }

    public HomeScreenContent getHomeScreenContent() {
        return homeScreenContent;
    }

    public void setHomeScreenCategoryId(String homeScreenCategoryId) {
        this.homeScreenCategoryId = homeScreenCategoryId;
    }

    public String getHomeScreenCategoryId() {
        return homeScreenCategoryId;
    }

}
