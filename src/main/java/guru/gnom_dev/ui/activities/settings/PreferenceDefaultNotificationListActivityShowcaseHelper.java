/*
 * Drives the guided walkthrough for the default notifications screen: on the "create" checkpoint
 * it starts "messages_set_setup#" after 500 ms, and every showcase key points at the SMS reminders
 * panel.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.showview.ShowcaseHelperBase;

public class PreferenceDefaultNotificationListActivityShowcaseHelper extends ShowcaseHelperBase
{
    @Override
    public synchronized void checkPoint(Activity context, String key, Object[] params)
    {
        super.checkPoint(context, key, params);

        try
        {
            switch (key)
            {
                case "create":
                    // Handler() uses the calling thread's looper. Exceptions are passed to
                    // ErrorServices.save instead of being thrown.
                    new Handler().postDelayed(() -> startShowcase(context, "messages_set_setup#"), 500);
                    break;
            }
        }
        catch (Exception e)
        {
            ErrorServices.save(e);
        }
    }

    @Override
    public View getShowcaseViewByKey(Activity context, String showcaseKey)
    {
        return context.findViewById(R.id.smsRemindersPanel);
    }

}
