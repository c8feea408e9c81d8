/*
 * Declares one method, initToolbar, for paged fragments to implement.
 */
package guru.gnom_dev.ui.fragments;

public interface IPagedFragment {
	void initToolbar();
}
