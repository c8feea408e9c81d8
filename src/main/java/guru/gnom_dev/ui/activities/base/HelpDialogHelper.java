/*
 * Makes views tagged "HELP_ICON" in the activity's content view show a help dialog built from
 * their content description when tapped. The description may start with a JSON object giving the
 * header in "h" and the button titles in "b1" and "b2"; the rest is the message. An activity
 * implementing IHelpDialogActivity is notified before each dialog and supplies its button
 * listener; other activities get a default listener. dispose detaches the click listeners.
 */
package guru.gnom_dev.ui.activities.base;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpDialogHelper {

    private static final int TYPE_OPEN_SETTINGS = 0;
    private GnomActivityBase parentActivity;
    private ArrayList<View> helpIcons;

    public HelpDialogHelper(GnomActivityBase parentActivity) {
        if (parentActivity == null) {
            // A null activity leaves the helper without icons or listeners.
            dispose();
            return;
        }
        this.parentActivity = parentActivity;
        initHelpIcons();
    }

    private void initHelpIcons() {
        helpIcons = GUIUtils.getViewsByTag((ViewGroup) parentActivity.findViewById(android.R.id.content), "HELP_ICON");
        final View.OnClickListener listener = v -> {
            CharSequence desc = v.getContentDescription();
            if (!TextUtils.isEmpty(desc)) showHelpDialog(v, desc.toString());
        };
        // Icons without a description get no listener.
        for (View v : helpIcons) if (!TextUtils.isEmpty(v.getContentDescription()))
            v.setOnClickListener(listener);
    }
    protected void showHelpDialog(View v, String desc) {
        if (parentActivity instanceof IHelpDialogActivity)  ((IHelpDialogActivity)parentActivity).onShowHelpDialog(v, desc);
        showHelpDialog(parentActivity, v, desc);
    }

    private void showHelpDialog(Activity activity, View v, String desc) {
        String header = null, positiveActionTitle = null, negativeText = activity.getString(R.string.got_it);
        // A leading JSON object holds the header and button titles
        if (desc.startsWith("{")) {
            // Everything up to the last "}" is parsed as JSON and the text after it is the
            // message; for example "{"h":"Tip"}Swipe left" gives the header Tip and the message
            // Swipe left.
            int jsonEnd = desc.lastIndexOf("}")+1;
            String JSONPart = desc.substring(0, jsonEnd);
            desc = desc.substring(jsonEnd);
            try {
                JSONObject o = new JSONObject(JSONPart);
                // If "h" is missing, getString throws and the later keys are not read, so the
                // message still shows with the default buttons.
                header = o.getString("h");
                positiveActionTitle = o.optString("b1", "");
                // "settings" becomes the settings label for admins and is dropped for other users.
                if ("settings".equals(positiveActionTitle))
                    if (ChildAccountEntity.getCurrent().isAdmin())
                     positiveActionTitle = activity.getString(R.string.action_settings);
                    else positiveActionTitle = null;
                // An empty "b1" means no positive button.
                if ("".equals(positiveActionTitle)) positiveActionTitle = null;
                String newNagative = o.optString("b2", "");
                if (!TextUtils.isEmpty(newNagative)) negativeText = newNagative;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        DialogListener listener = getDialogListener(v, desc);
        new UserDialog().setShowImage(false)
                .setHeader(header != null ? header : "")
                .setCancelable(true)
                .show(activity, UserDialog.GNOM_EXPRESSION_HI, new String[]{positiveActionTitle, null, negativeText}, desc, listener, desc.length() < 300);
    }

    private DialogListener getDialogListener(View v, String desc) {
        if (parentActivity instanceof  IHelpDialogActivity) return ((IHelpDialogActivity) parentActivity).getHelpDialogListener(v, desc);
        return new DialogListener();
    }

    public void dispose() {
        if (helpIcons != null) for (View v : helpIcons) {
            v.setOnClickListener(null);
        }
        parentActivity = null;
    }

}
