/*
 * Edits a per-weekday working schedule received as JSON in the "scheduleJson" extra and returns
 * the edited JSON in the same extra. fillWithContent resets ScheduleSettings, loads the incoming
 * JSON if present and builds one row per weekday. Leaving by home or back saves each day's breaks
 * and finishes with RESULT_OK.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.misc.DateUtils;

import org.json.JSONException;

public class PreferenceDetailedWorkingHoursActivity extends PreferenceSetTimeBaseActivity
{
    private String initialScheduleString;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_settings_detailed_time_text);
    }

    @Override
    protected void fillWithContent()
    {
        super.fillWithContent();

        //region load existing schedule
        ScheduleSettings.reset();
        String sch = getIntent().getStringExtra("scheduleJson");

        if (!TextUtils.isEmpty(sch))
        {
            try
            {
                // If loadSettings throws JSONException, setSchedule is skipped and the error is
                // ignored.
                ScheduleSettings ss = ScheduleSettings.getInstance(-1);
                ss.loadSettings(sch);
                setSchedule(ss);
            }
            catch (JSONException ignored)
            {
            }
        }
        initialScheduleString = getSchedule().toString();
        //endregion

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Row i gets day index days[i] and the name at position i; e.g. with Sunday-first weeks,
        // row 0 uses day 6.
        int[] days = DateUtils.getWeekStartSunday() ? new int[]{6, 0, 1, 2, 3, 4, 5}
                : new int[]{0, 1, 2, 3, 4, 5, 6};
        String[] weekDayNames = DateUtils.getWeekDayNames();

        for (int i = 0; i < 7; i++)
        {
            defineWeekDayTimeSettings(inflater, days[i], weekDayNames[i]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            // Home always saves and finishes, returning true without calling super.
            saveAData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        saveAData();
        super.onBackPressed();
    }

    public void saveAData()
    {
        for (int i = 0; i < 7; i++)
        {
            // Breaks are saved by day index 0 to 6, whatever order the rows are shown in.
            saveWeekDayBreaks(i);
        }
        getIntent().putExtra("scheduleJson", getSchedule().toString());
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
