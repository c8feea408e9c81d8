package guru.gnom_dev.ui.adapters;

import rx.functions.Action2;
import rx.functions.Func2;

/**
 * An empty implementation of {@link ICustomFieldBinder}, that all necessary steps
 * can be hooked and customized during each life cycle step.
 *
 *
 * @param <sourceT> Source Type
 * @param <targetT> Target Type
 */
public class CustomFieldBinder<sourceT, targetT> implements ICustomFieldBinder {

    /**
     * Source field / list / ...
     */
    private sourceT source;
    /**
     * Target view
     */
    private targetT target;

    /**
     * Listener to Update to model while data has changed in view
     */
    private Action2<sourceT, targetT> onUpdateSource;
    /**
     * Listener to Update data on view while model has changed
     */
    private Action2<sourceT, targetT> onUpdateTarget;

    /**
     * Listener to Attach listeners on view while field/list/... is available
     */
    private Action2<sourceT, targetT> onAttachListener;

    /**
     * Listener to Detach listeners / remove view from field/list/... when there is no longer data
     */
    private Action2<sourceT, targetT> onDettachListener;

    /**
     * Listener to Validation of view
     */
    private Func2<sourceT, targetT, Boolean> onValidateListener;

    /**
     * Constructor
     * @param source Source field / list / ...
     * @param target Target view
     */
    public CustomFieldBinder(sourceT source, targetT target){
        this.target = target;
        this.source = source;
    }

    /**
     * Build an instance of CustomFieldBinder.
     * @param source Source field / list / ...
     * @param target Target view
     * @return CustomBinder {@link CustomFieldBinder}
     */
    static public <sourceT, targetT> CustomFieldBinder<sourceT, targetT> createFor(sourceT source, targetT target)
    {
        // Same as the constructor, but lets the type arguments be inferred.
        return new CustomFieldBinder<>(source, target);
    }

    /**
     * Update field.
     * Construct field data to an entity. For example, Copy data from view to entity, prepare data of view to create
     * the corresponding entity.
     *
     */
    @Override
    public void updateSource() {
        // Every hook is optional; an unset hook makes its step a no-op.
        if (onUpdateSource != null)
            onUpdateSource.call(source, target);
    }

    /**
     * Update data on view. Define the required data on view. Attach it to
     * the view components, connect to a service to download data into a view, etc.
     *
     */
    @Override
    public void updateTarget() {
        // Each hook is called with the source first and the target second.
        if (onUpdateTarget != null)
            onUpdateTarget.call(source, target);
    }

    /**
     * Attach listeners to view
     */
    @Override
    public void attachListener() {
        if (onAttachListener != null)
            onAttachListener.call(source, target);
    }

    /**
     * Detach listeners
     */
    @Override
    public void detachListener() {
        if (onDettachListener != null)
            onDettachListener.call(source, target);
    }

    /**
     * Validate view
     * @return <code>true</code> Field is valid, <code>false</code> invalid.
     */
    @Override
    public boolean validate() {
        // With no validator set, the field always counts as valid.
        if (onValidateListener != null)
           return onValidateListener.call(source, target);
        return true;
    }

    /**
     * Set an {@link Action2} to listen to "Update data to an entity" event
     *
     * @param onUpdateSource {@link Action2}
     * @return this instance of CustomFieldBinder
     */
    public CustomFieldBinder<sourceT, targetT> onUpdateSource(Action2<sourceT, targetT> onUpdateSource)
    {
        // Each setter returns this for chaining, e.g. createFor(f,
        // v).onUpdateTarget(a).onValidateListener(b). Setting a hook again replaces the previous
        // one.
        this.onUpdateSource = onUpdateSource;
        return this;
    }

    /**
     * Set an {@link Action2} to listen to "Update data on view" event
     *
     * @param onUpdateTarget {@link Action2}
     * @return this instance of CustomFieldBinder
     */
    public CustomFieldBinder<sourceT, targetT> onUpdateTarget(Action2<sourceT, targetT> onUpdateTarget){
        this.onUpdateTarget = onUpdateTarget;
        return this;
    }

    /**
     * Set an {@link Action2} to listen to "Attach listeners" event
     *
     * @param onAttachListener {@link Action2}
     * @return this instance of CustomFieldBinder
     */
    public CustomFieldBinder<sourceT, targetT>  onAttachListener(Action2<sourceT, targetT> onAttachListener){
        this.onAttachListener = onAttachListener;
        return this;
    }

    /**
     * Set an {@link Action2} to listen to "Detach listeners" event
     *
     * @param onDettachListener {@link Action2}
     * @return this instance of CustomFieldBinder
     */
    public CustomFieldBinder<sourceT, targetT>  onDettachListener(Action2<sourceT, targetT> onDettachListener){
        this.onDettachListener = onDettachListener;
        return this;
    }

    /**
     * Set an {@link Func2} to listen to "Validation" event
     *
     * @param onValidateListener {@link Func2}
     * @return this instance of CustomFieldBinder
     */
    public CustomFieldBinder<sourceT, targetT>  onValidateListener(Func2<sourceT, targetT, Boolean> onValidateListener){
        this.onValidateListener = onValidateListener;
        return this;
    }
}
