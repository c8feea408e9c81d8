/*
 * Contract for a client-edit page with a checkable list: select-all state, the list fragment, and
 * refreshing the menu.
 */
package guru.gnom_dev.ui.activities.clients;

import guru.gnom_dev.ui.fragments.ICheckableListFragment;

public interface IClientEditCheckableListPage {
    void selectAll();
    void unselectAll();
    boolean getSelectedAll();
    ICheckableListFragment getListFragment();
    void updateMenu();

}
