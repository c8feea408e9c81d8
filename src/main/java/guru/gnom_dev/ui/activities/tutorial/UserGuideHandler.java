/*
 * Drives a step-by-step on-screen guide whose progress persists in ExtendedPreferences, where a
 * nonzero int under a point's key means that point is passed. An instance holds an ordered list of
 * Actions, each with a target view, a flag key, a gesture type, an optional show condition and a
 * delay. continueGuide walks the list, clears the pointer for steps that are done or currently
 * disallowed, and schedules the first pending allowed step. startIndicateView then waits another
 * second before restartIndicateView places an animated pointer image over the target's centre.
 * setPointPassed marks a step and advances the guide, and dispose stops the pointer and drops the
 * activity and actions.
 */
package guru.gnom_dev.ui.activities.tutorial;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.phone.PhoneCallService;

import java.util.ArrayList;

import rx.functions.Func0;

public class UserGuideHandler  {

    /**
     * Stored keys are these string values, which for some constants differ from the constant name,
     * for example GUIDE_ADD_MEETING_SHOWN stores under "GUIDE_ADD_MEETING_SHOW".
     */
    public static final String GUIDE_PICK_DATE_SHOWN = "GUIDE_PICK_DATE_SHOWN";
    public static final String GUIDE_ADD_MEETING_SHOWN = "GUIDE_ADD_MEETING_SHOW";
    public static final String GUIDE_PICK_CLIENT = "GUIDE_PICK_CLIENT";
    public static final String GUIDE_ADD_HEADERS = "GUIDE_ADD_HEADERS";
    public static final String GUIDE_ADD_PARTICIPANT_SHOWN = "GUIDE_ADD_PARTICIPANT_SHOWN";
    public static final String GUIDE_ADD_SERVICE_SHOWN = "GUIDE_ADD_SERVICE_SHOWN";
    public static final String GUIDE_EVENT_TEST_SELFCLIENT = "GUIDE_EVENT_TEST_SELFCLIENT";
    public static final String GUIDE_CREATE_TASK_SHOWN = "GUIDE_CREATE_TASK_SHOWN";
    public static final String GUIDE_PERSONAL_MESSAGE_NEED_TO_SHOW = "GUIDE_PERSONAL_MESSAGE_SHOWN";
    public static final String GUIDE_TITLE_HELP = "GUIDE_TITLE_HELP";
    public static final String GUIDE_CLIENT_HELP = "GUIDE_CLIENT_HELP";
    public static final String GUIDE_SERVICE_COST_HELP = "GUIDE_SERVICE_COST_HELP";
    public static final String SHOW_INFO_BOT_MESSAGE = "GUIDE_BOT_INFO";
    public static final String SHOW_INFO_ABOUT_SMS = "GUIDE_INFO_ABOUT_SMS";
    /**
     * Static, so it is shared by every handler; it is set once in restartIndicateView and never
     * reset in this class, so the hint snackbar appears at most once per process.
     */
    private static boolean snackIsShown;
    private Activity parent;

    /**
     * A missing key reads as 0, so unseen points count as not passed.
     */
    public static boolean isPointPassed(String pointName) {
        return ExtendedPreferences.getInt(pointName, 0) != 0;
    }
    /**
     * Marks the main points passed, but writes 0 to GUIDE_EVENT_RESULT and
     * GUIDE_PERSONAL_MESSAGE_NEED_TO_SHOW, so isPointPassed reports those two as not passed.
     */
    public static void setAllUserGuideDone() {
        ExtendedPreferences.putInt(GUIDE_PICK_DATE_SHOWN, 1);
        ExtendedPreferences.putInt(GUIDE_ADD_HEADERS, 1);
        ExtendedPreferences.putInt(GUIDE_ADD_MEETING_SHOWN, 1);
        ExtendedPreferences.putInt(GUIDE_ADD_SERVICE_SHOWN, 1);
        ExtendedPreferences.putInt(GUIDE_EVENT_TEST_SELFCLIENT, 1);
        ExtendedPreferences.putInt(GUIDE_PICK_CLIENT, 1);
        ExtendedPreferences.putInt(GUIDE_CREATE_TASK_SHOWN, 1);
        ExtendedPreferences.putInt("GUIDE_EVENT_RESULT", 0);
        ExtendedPreferences.putInt(GUIDE_PERSONAL_MESSAGE_NEED_TO_SHOW, 0);
        setUserHelpGuideState(1);
    }

    /**
     * Writes the same value to the four help flags: 0 re-arms them and any nonzero value marks
     * them passed.
     */
    public static void setUserHelpGuideState(int value) {
        ExtendedPreferences.putInt(GUIDE_TITLE_HELP, value);
        ExtendedPreferences.putInt(GUIDE_CLIENT_HELP, value);
        ExtendedPreferences.putInt(GUIDE_SERVICE_COST_HELP, value);
        ExtendedPreferences.putInt(GUIDE_ADD_PARTICIPANT_SHOWN, value);
    }

    /**
     * type selects the pointer animation: TYPE_TOUCH gives the wave, TYPE_SWIPE_RIGHT_TO_LEFT the
     * swipe, and any other value the swipe-up.
     */
    public static class Action {
        public static int TYPE_TOUCH = 0;
        public static int TYPE_SWIPE_RIGHT_TO_LEFT = 1;
        public static int TYPE_SWIPE_UP = 2;
        private final int targetViewId;
        private final String id;
        /**
         * A null condition means the step may always be shown.
         */
        private Func0<Boolean> canShowFactory;
        private final int type;
        /**
         * 0 means continueGuide applies its 500 ms default.
         */
        private int startDelay;
        private View targetView;

        public Action(int targetViewId, String id) {
            this(targetViewId, id, 0);
        }

        public Action(int targetViewId, String id, int type) {
            this.targetViewId = targetViewId;
            this.id = id;
            this.type = type;
        }

        public Action(View targetView, String id) {
            this(targetView.getId(), id,0);
            this.targetView = targetView;
        }

        public Action addCanShowFactory(Func0<Boolean> canShowFactory) {
            this.canShowFactory = canShowFactory;
            return this;
        }

        /**
         * Resolves the view by id on first use and caches it; a null lookup is not cached, so it
         * is retried on the next call.
         */
        public View getTargetView(Activity parent) {
            if (this.targetView == null)
                this.targetView = parent.findViewById(targetViewId);
            return targetView;
        }

        public void setStartDelay(int delay) {
            this.startDelay = delay;
        }
    }

    private ArrayList<Action> actionList = new ArrayList<>();

    private Action currentAction;
    /**
     * Actions are tried in the order they are added.
     */
    public void addAction(Action action) {
        if (this.actionList == null)
            this.actionList = new ArrayList<>();
         this.actionList.add(action);
    }

    public boolean contains(String actionId) {
        for (Action a: actionList) {
            if (a.id.equals(actionId))
                return true;
        }
        return false;
    }

    public UserGuideHandler(Activity parent) {
        this.parent = parent;
    }

    /**
     * Gives up when the handler is disposed, no step is current, or the step has no target.
     * Otherwise it positions the pointer at the target's centre. Example: a target centred at
     * (300, 800), a pointer 96 px wide, a status bar of 72 and no vertical shift give margins left
     * 252 and top 800 - 48 - 72 = 680.
     */
    private void restartIndicateView() {
        if (parent == null || currentAction == null)
            return;
        if (currentAction.targetViewId == 0)
            return; // Step has no target view

        View target = currentAction.getTargetView(parent);
        // Clearing currentAction lets a later startIndicateView for the same action run again.
        if (target == null || target.getVisibility() != View.VISIBLE) { // do not show for not visible target
            currentAction = null;
            return;
        }
        try {
            ImageView pointerView = parent.findViewById(R.id.userGuidePointImageView);
            pointerView.clearAnimation();
            pointerView.setVisibility(View.GONE);

            Rect viewRect = new Rect();
            target.getGlobalVisibleRect(viewRect);

            // A visible rect with left and right both 0 is treated as off-screen.
            if (viewRect.left== 0 && viewRect.right == 0){ // view is not visible - skip
                currentAction = null;
                return;
            }

            TrackUtils.onAction(this,"Start","id", currentAction.id);

            // The status bar height and verticalShift are both subtracted from the top margin.
            int backarrowSize = GUIUtils.getStatusBarHeight(parent);

            // use margin
            ViewGroup.MarginLayoutParams p;
            // The pointer is square, sized by its current width, and its layout params match its
            // parent type so the margins are applied.
            int sz = pointerView.getWidth();
            if (pointerView.getParent() instanceof DrawerLayout) {
                p = new DrawerLayout.LayoutParams(sz, sz);
            } else
            if (pointerView.getParent() instanceof CoordinatorLayout) {
                p = new CoordinatorLayout.LayoutParams(sz, sz);
            } else
                p = new FrameLayout.LayoutParams(sz, sz);

            p.setMargins((int) viewRect.exactCenterX() - sz/2, (int) viewRect.exactCenterY() - sz/2 - backarrowSize -  verticalShift, 0, 0);

            pointerView.setLayoutParams(p);

            pointerView.setColorFilter(parent.getResources().getColor(R.color.ev_color23), PorterDuff.Mode.SRC_ATOP);
            pointerView.setVisibility(View.VISIBLE);

            pointerView.setAnimation(AnimationUtils.loadAnimation(parent,
                    currentAction.type == Action.TYPE_TOUCH ? R.anim.wave_fadeout : (
                            currentAction.type == Action.TYPE_SWIPE_RIGHT_TO_LEFT ? R.anim.swipe : R.anim.swipe_up)) );

            if (!snackIsShown) {
                snackIsShown = true;
                // The snackbar stays 6 s once the add-meeting point is passed, and otherwise
                // 600,000 ms, which is ten minutes.
                int dur =  isPointPassed(GUIDE_ADD_MEETING_SHOWN) ? 6000 : 600_000;

                GUIUtils.makeSnack(pointerView, R.string.follow_guide_spot, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, view -> {})
                        .setDuration(dur)
                        .show();
            }
        } catch (Exception e) {
            // Any failure while placing the pointer is recorded, and the step is simply not shown.
            ErrorServices.save(e);
        }
    }

    /**
     * Extra pixels subtracted from the pointer's top margin.
     */
    int verticalShift = 0;

    public void setVerticalShift(int value) {
        verticalShift = value;
    }

    /**
     * The finally block runs continueGuide even when the point was already passed and the method
     * returns early.
     */
    public void setPointPassed(String pointName) {
        try {
            if (isPointPassed(pointName))
               return;

            ExtendedPreferences.putInt(pointName, 1);
        } finally {
            continueGuide();
        }
    }

    /**
     * Only the first pending step whose condition holds is scheduled per call. Example: with A
     * passed, B's condition false and C pending, the pointer is stopped if it was on A or B, and C
     * is scheduled after 500 ms.
     */
    public void continueGuide() {
        for(Action a: actionList) {
            if (ExtendedPreferences.getInt(a.id, 0) != 0) {
                stopIndicateView(a.targetViewId);
                continue;
            }
            if (a.canShowFactory == null || a.canShowFactory.call()) {
                int startDelay;
                if (a.startDelay == 0)
                    startDelay = 500;
                else startDelay = a.startDelay;
                // new Handler() binds to the calling thread's looper, so this must be called from
                // a looper thread such as the UI thread.
                new Handler().postDelayed(() -> startIndicateView(a), startDelay);
                return;
            }
            stopIndicateView(a.targetViewId);
        }
    }

    /**
     * stopIndicateView runs before parent is cleared because it needs the activity to find the
     * pointer view.
     */
    public void dispose() {
        stopIndicateView(0);
        this.parent = null;
        currentAction = null;

        for(Action a: actionList)
            a.canShowFactory  = null;
        actionList.clear();
    }

    /**
     * currentAction is set at once, so repeat calls for the same action during the one-second
     * delay are ignored. Steps without a target view are skipped, and so is any step while a phone
     * call is active.
     */
    public void startIndicateView(Action action) {
        if (currentAction == action)
            return;

        if (action.targetViewId == 0)
            return;

        // guide ignored when real call
        if (!PhoneCallService.isIdle())
            return;

        currentAction = action;
        new Handler().postDelayed(this::restartIndicateView, 1000);
    }

    /**
     * An id of 0 stops the pointer unconditionally; any other id stops it only when the current
     * step targets that view.
     */
    public void stopIndicateView(int targetViewId) {
        if (parent == null)
            return;
        if (targetViewId != 0 && (currentAction == null || currentAction.targetViewId != targetViewId))
            return;

        ImageView pointerView = parent.findViewById(R.id.userGuidePointImageView);
        if (pointerView != null ) {
            pointerView.clearAnimation();
            pointerView.setVisibility(View.GONE);
        }
        currentAction = null;

    }
}
