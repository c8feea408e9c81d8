/*
 * Declares one callback, processMissed, receiving an int count.
 */
package guru.gnom_dev.ui.fragments;

public interface IEventFragment {
	void processMissed(int count);
}
