/*
 * Declares Screen persistence and lookup: save, delete, and find by id or all. It also finds by
 * code and id among activity, role responsibility or role responsibility template screens, and
 * provides two reference checks.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.jcr.Screen;

import java.util.List;

public interface ScreenService {

    void save(Screen screen);

    void delete(Screen screen);

    Screen findById(String id);

    Screen findActivityScreenByCode(String code, String id);

    Screen findRoleResponsibilityScreenByCode(String code, String id);

    Screen findRoleResponsibilityTemplateScreenByCode(String code, String id);

    List<Screen> findAll();

    boolean hasWeakReferences(String id);

    boolean hasReferToIdReferences(String id);
}
