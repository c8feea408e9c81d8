/*
 * Connects the activity's views and click handlers from a root view, and detaches them again on
 * unbind. The constructor finds each view, assigns bound views to the target's fields, and
 * attaches a DebouncingOnClickListener that forwards to the matching target method. Each view
 * given a listener is also kept in a field of its own so unbind can remove that listener. Required
 * views throw through Utils.findRequiredView when absent, while the four add-reminder views use
 * findViewById and are skipped when missing, matching @Optional on the activity. unbind clears
 * target, so a second call throws IllegalStateException.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class PreferenceDefaultNotificationListActivity_ViewBinding implements Unbinder
{
    private PreferenceDefaultNotificationListActivity target;

    private View view7f090796;
    private View view7f0905e9;
    private View view7f0902e1;
    private View view7f09060d;
    private View view7f0900c4;
    private View view7f0900c3;
    private View view7f0900c8;
    private View view7f0900c7;

    public PreferenceDefaultNotificationListActivity_ViewBinding(PreferenceDefaultNotificationListActivity target)
    {
        // Uses the window's decor view as the lookup root, so the activity's content view must
        // already be set.
        this(target, target.getWindow().getDecorView());
    }

    public PreferenceDefaultNotificationListActivity_ViewBinding(final PreferenceDefaultNotificationListActivity target, View source)
    {
        this.target = target;

        View view;
        // The description string names the member that needs the view and appears in the exception
        // when it is missing.
        view = Utils.findRequiredView(source, R.id.upgradeTarifLayout, "method 'onUpgradeTarifLayoutClick'");
        target.upgradeTarifLayout = Utils.castView(view, R.id.upgradeTarifLayout, "field 'upgradeTarifLayout'", LinearLayout.class);
        view7f090796 = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View p0)
            {
                target.onUpgradeTarifLayoutClick();
            }
        });
        // These three fields use optional lookup and may be null if the layout lacks the id.
        target.smsRemindersPanel = Utils.findOptionalViewAsType(source, R.id.smsRemindersPanel, "field 'smsRemindersPanel'", ConstraintLayout.class);
        target.alarmsPanel = Utils.findOptionalViewAsType(source, R.id.alarmsPanel, "field 'alarmsPanel'", ConstraintLayout.class);
        target.errorTextView = Utils.findOptionalViewAsType(source, R.id.errorTextView, "field 'errorTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.resetToAdmin, "method 'resetToAdminClick'");
        // Stored as a plain View; the activity casts it to Button itself.
        target.resetToAdmin = view;
        view7f0905e9 = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View p0)
            {
                target.resetToAdminClick();
            }
        });
        // employeeShortcutPanel has no field in the target; only the view with its listener is
        // kept here.
        view = Utils.findRequiredView(source, R.id.employeeShortcutPanel, "method 'employeeShortcutPanel'");
        view7f0902e1 = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View p0)
            {
                target.employeeShortcutPanel();
            }
        });
        view = Utils.findRequiredView(source, R.id.saveButton, "method 'onSaveButtonClick'");
        view7f09060d = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View p0)
            {
                target.onSaveButtonClick();
            }
        });
        // The layout and the button both route to the same handler, so either id can carry the
        // click.
        view = source.findViewById(R.id.addRemindersLayout);
        if (view != null)
        {
            view7f0900c4 = view;
            view.setOnClickListener(new DebouncingOnClickListener()
            {
                @Override
                public void doClick(View p0)
                {
                    target.onAddRemindersClick();
                }
            });
        }
        view = source.findViewById(R.id.addRemindersButton);
        if (view != null)
        {
            view7f0900c3 = view;
            view.setOnClickListener(new DebouncingOnClickListener()
            {
                @Override
                public void doClick(View p0)
                {
                    target.onAddRemindersClick();
                }
            });
        }
        view = source.findViewById(R.id.addSmsRemindersLayout);
        if (view != null)
        {
            view7f0900c8 = view;
            view.setOnClickListener(new DebouncingOnClickListener()
            {
                @Override
                public void doClick(View p0)
                {
                    target.onAddSmsReminderClick();
                }
            });
        }
        view = source.findViewById(R.id.addSmsRemindersButton);
        if (view != null)
        {
            view7f0900c7 = view;
            view.setOnClickListener(new DebouncingOnClickListener()
            {
                @Override
                public void doClick(View p0)
                {
                    target.onAddSmsReminderClick();
                }
            });
        }
    }

    @Override
    public void unbind()
    {
        PreferenceDefaultNotificationListActivity target = this.target;
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target first makes a repeated unbind fail at the check above.
        this.target = null;

        target.upgradeTarifLayout = null;
        target.smsRemindersPanel = null;
        target.alarmsPanel = null;
        target.errorTextView = null;
        target.resetToAdmin = null;

        // Required views were always found in the constructor, so they are cleared without null
        // checks.
        view7f090796.setOnClickListener(null);
        view7f090796 = null;
        view7f0905e9.setOnClickListener(null);
        view7f0905e9 = null;
        view7f0902e1.setOnClickListener(null);
        view7f0902e1 = null;
        view7f09060d.setOnClickListener(null);
        view7f09060d = null;
        // Optional views are checked for null because they may never have been found.
        if (view7f0900c4 != null)
        {
            view7f0900c4.setOnClickListener(null);
            view7f0900c4 = null;
        }
        if (view7f0900c3 != null)
        {
            view7f0900c3.setOnClickListener(null);
            view7f0900c3 = null;
        }
        if (view7f0900c8 != null)
        {
            view7f0900c8.setOnClickListener(null);
            view7f0900c8 = null;
        }
        if (view7f0900c7 != null)
        {
            view7f0900c7.setOnClickListener(null);
            view7f0900c7 = null;
        }
    }
}
