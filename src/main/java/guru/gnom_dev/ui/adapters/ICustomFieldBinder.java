/*
 * Contract for custom field binders: update target and source, attach or detach listeners, and
 * validate.
 */
package guru.gnom_dev.ui.adapters;

public interface ICustomFieldBinder {
    void updateTarget();
    void updateSource();
    void detachListener();
    void attachListener();

    boolean validate();
}
