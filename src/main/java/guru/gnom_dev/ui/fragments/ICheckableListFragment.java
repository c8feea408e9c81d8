/*
 * Contract for list fragments that act on their selected items.
 */
package guru.gnom_dev.ui.fragments;

public interface ICheckableListFragment {
	void deleteSelected();
	void shareSelected();
	boolean hasSelected();
	void copySelected();
	void selectAll();
	void unselectAll();
}
