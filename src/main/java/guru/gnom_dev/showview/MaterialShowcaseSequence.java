package guru.gnom_dev.showview;

import android.app.Activity;
import android.view.View;

import guru.gnom_dev.showview.shapes.Shape;

import java.util.LinkedList;
import java.util.Queue;

import rx.functions.Action1;

/**
 * Shows queued showcase views one at a time. With single use, progress is stored under the
 * sequence id, so a restart resumes after the last dismissed item and a finished sequence is not
 * shown again.
 */
public class MaterialShowcaseSequence implements IDetachedListener {
    PrefsManager mPrefsManager;
    Activity mActivity;
    Queue<MaterialShowcaseView> mShowcaseQueue;
    private boolean mSingleUse = false;
    private int mSequencePosition = 0;
    private OnSequenceItemShownListener mOnItemShownListener = null;
    private OnSequenceItemDismissedListener mOnItemDismissedListener = null;
    private Action1<String> mOnSequenceDismissedListener = null;
    private ShowcaseConfig mConfig;

    private boolean isCanceled;

    public MaterialShowcaseSequence(Activity activity) {
        mActivity = activity;
        mShowcaseQueue = new LinkedList<>();
    }

    public MaterialShowcaseSequence(Activity activity, String showcaseId) {
        this(activity);
        singleUse(showcaseId);
    }

    public MaterialShowcaseSequence addSequenceItem(View targetView, String key, String shortContent, String longContent, String buttonTitle, Shape shape, int actionOnDismiss) {

        MaterialShowcaseView sequenceItem = new MaterialShowcaseView.Builder(mActivity)
                .setTarget(targetView)
                .setKey(key)
                .setTitleText(shortContent)
                .setDismissText(buttonTitle)
                .setDismissOnTouch(false)
                .setContentText(longContent)
                .setSequence(this)
                .setShape(shape)
                .setActionTypeAfterDismiss(actionOnDismiss)
                .build();

        // Only a config set before this call is applied; items already added keep what they had.
        if (mConfig != null) sequenceItem.setConfig(mConfig);

        mShowcaseQueue.add(sequenceItem);
        return this;
    }

    /**
     * Add an item to the sequence.
     *
     * @param showcaseItem The itemView to add to the sequence.
     * @return The sequence instance.
     */
    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView showcaseItem) {
        // Same rule as above: call setConfig before adding items.
        if (mConfig != null) showcaseItem.setConfig(mConfig);
        mShowcaseQueue.add(showcaseItem);
        return this;
    }

    /**
     * Set the id for the sequence so that it will use
     * {@link PrefsManager} to ensure that the sequence is shown only once. You
     * will need to ensure that the provided ID is different for each sequence.
     *
     * @param sequenceId The id for the sequence.
     */
    public MaterialShowcaseSequence singleUse(String sequenceId) {
        mSingleUse = true;
        mPrefsManager = new PrefsManager(mActivity, sequenceId);
        return this;
    }

    /**
     * Add a listener to know when an item is shown and the current place in
     * the sequence.
     *
     * @param listener The listener to inform the current position.
     */
    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        mOnItemShownListener = listener;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        mOnItemDismissedListener = listener;
    }

    /**
     * Requires singleUse to have been called, since mPrefsManager is only created there.
     */
    public boolean hasFired() {
        return mPrefsManager.getSequenceStatus() == PrefsManager.SEQUENCE_FINISHED;
    }

    public void start() {
        if (mSingleUse) {
            // Sequence should only be shown once, so let's check prefs to see if it has been shown
            if (hasFired()) {
                return;
            }

            // We haven't fired it, so let's check if a sequence is in progress
            mSequencePosition = mPrefsManager.getSequenceStatus();

            // The stored status counts passed items, e.g. 2 drops the first two queued views and
            // starts at the third.
            if (mSequencePosition > 0) {
                // The sequence was canceled at a certain point so we should adjust
                // our queue to that point.
                for (int i = 0; i < mSequencePosition; i++) {
                    mShowcaseQueue.poll();
                }
            }
        }

        // With an empty queue nothing is shown and the sequence-dismissed listener is not called.
        if (mShowcaseQueue.size() > 0) showNextItem();
    }

    private void showNextItem() {
        // The sequence ends when the queue is empty or the activity is finishing; both cases mark
        // it fired and report the end.
        if (mShowcaseQueue.size() > 0 && !mActivity.isFinishing()) {
            MaterialShowcaseView showcaseView = mShowcaseQueue.remove();
            showcaseView.setDetachedListener(this);
            showcaseView.show(mActivity);
            // Position is the number of items passed before this one.
            if (mOnItemShownListener != null) mOnItemShownListener.onShow(showcaseView, mSequencePosition);
        } else {
            if (mSingleUse) mPrefsManager.setFired();
            if(mOnSequenceDismissedListener!=null) mOnSequenceDismissedListener.call(mPrefsManager != null ? mPrefsManager.getShowcaseID() : null);
        }
    }

    /**
     * Drops every remaining item. The sequence is marked fired when single use, flagged canceled,
     * and ends through the sequence-dismissed listener (which sees isCanceled()).
     */
    public void skipTutorial() {
        mShowcaseQueue.clear();
        if (mShowcaseQueue.size() > 0 && !mActivity.isFinishing()) {
            MaterialShowcaseView showcaseView = mShowcaseQueue.remove();
            showcaseView.setDetachedListener(this);
            showcaseView.show(mActivity);
            if (mOnItemShownListener != null) mOnItemShownListener.onShow(showcaseView, mSequencePosition);
        } else {
            if (mSingleUse) mPrefsManager.setFired();
        }
        setCanceled(true);
        if (mOnSequenceDismissedListener != null) mOnSequenceDismissedListener.call(mPrefsManager != null ? mPrefsManager.getShowcaseID() : null);
    }

    private void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    @Override
    public void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean wasDismissed, boolean wasSkipped) {
        // Unhooked first so that a later detach of the same view cannot drive the sequence again.
        showcaseView.setDetachedListener(null);
        if (wasDismissed) {
            if (mOnItemDismissedListener != null)
                mOnItemDismissedListener.onDismiss(showcaseView, mSequencePosition);
            mSequencePosition++;
            if (mPrefsManager != null)
                mPrefsManager.setSequenceStatus(mSequencePosition);
            showNextItem();
        }
        if (wasSkipped) {
            if (mOnItemDismissedListener != null)
                mOnItemDismissedListener.onDismiss(showcaseView, mSequencePosition);
            if (mPrefsManager != null) {
                // A skip also counts the current item as passed, just like a dismissal.
                mPrefsManager.setSequenceStatus(++mSequencePosition);
            }
            skipTutorial();
        }
    }

    /**
     * Only applies to items added after this call.
     */
    public void setConfig(ShowcaseConfig config) {
        mConfig = config;
    }

    public void setOnSequenceDismissedListener(Action1<String> listener) {
        mOnSequenceDismissedListener = listener;
    }

    /**
     * Interface to listen for when items in the sequence are shown.
     */
    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    /**
     * Interface to listen for when items in the sequence have been dismissed
     */
    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }


}
