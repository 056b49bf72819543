/*
 * Holds what the console group pages and API bind from a request: the group being worked on, the
 * list search criteria, and, for renames, the id the group had before. The assignee list is not
 * stored in the form; it is read from and written to the group itself.
 */
package au.com.priritra.bamboo.ui.controller.admin.consolegroup;

import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.util.ArrayList;
import java.util.List;

public class ConsoleGroupForm {

    private ConsoleGroup consoleGroup;

    private SingleFieldSearchCriteria searchCriteria;

    private String fromConsoleGroupId; // to handle rename console group

    public void setConsoleGroup(final ConsoleGroup consoleGroup) {
        this.consoleGroup = consoleGroup;
    }

    public ConsoleGroup getConsoleGroup() {
        return consoleGroup;
    }

    /**
     * Copies the given list into the group's assignees, so later changes to the caller's list do
     * not reach the group. Does nothing while no group is set.
     */
    public void setAssignToList(final List<Person> assignToList) {
        if (consoleGroup != null) {
            consoleGroup.setAssignTo(new ArrayList<Person>(assignToList));
        }
    }

    /**
     * Returns a copy of the assignees, or null when there is no group or the group has no list.
     * Callers therefore test for both null and empty.
     */
    public List<Person> getAssignToList() {
        List<Person> personList = null;
        if (consoleGroup != null) {
            if (consoleGroup.getAssignTo() != null) {
                personList = new ArrayList<Person>(consoleGroup.getAssignTo());
            }
        }
        return personList;
    }

    public void setSearchCriteria(final SingleFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public SingleFieldSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setFromConsoleGroupId(String fromConsoleGroupId) {
        this.fromConsoleGroupId = fromConsoleGroupId;
    }

    public String getFromConsoleGroupId() {
        return fromConsoleGroupId;
    }
}
