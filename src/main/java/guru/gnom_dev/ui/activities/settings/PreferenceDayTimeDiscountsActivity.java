/*
 * Lets the user edit the time-of-day discount periods of a date that arrives as JSON in the "date"
 * extra, and sends the edited date back as JSON. onCreate parses the extra into currentDate, and
 * fillWithContent builds one row per stored period. Each row keeps its raw values in view tags
 * under R.id.valueTextView: start and end times in 100-second units from the start of the day,
 * plus a discount id. onClick changes those tags through time and discount pickers, adds or
 * removes rows and shows the save button. saveAData reads the tags back from every marked row,
 * stores them in currentDate and finishes with RESULT_OK.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.entities_pack.DayDiscountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;

import java.util.ArrayList;
import java.util.List;

import kotlin.Triple;

import org.json.JSONObject;

public class PreferenceDayTimeDiscountsActivity extends PreferenceBaseActivity implements View.OnClickListener {

    /**
     * Parsed from the intent extra; while it is null, fillWithContent adds no rows and no add
     * button.
     */
    private DateSynchEntity currentDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.discount_schedule));
        String currentDateString = getIntent().getStringExtra("date");
        loadData(currentDateString);
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, R.id.theParentLayout);
    }

    /**
     * A missing extra leaves currentDate null. A parse failure only prints the stack trace, so
     * currentDate may hold a partly loaded entity.
     */
    private void loadData(String currentDateString) {
        if (currentDateString == null) return;
        try {
            currentDate = new DateSynchEntity();
            currentDate.loadFromJSON(new JSONObject(currentDateString));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();
        if (currentDate == null)
            return;

        LayoutInflater ltInflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The container is inflated without a parent, and it is the only place where the add
        // button and containerLayout live.
        ViewGroup itemView = (ViewGroup) ltInflater.inflate(R.layout.item_preference_container_with_add, null);
        View addButton = itemView.findViewById(R.id.addButton);
        addButton.setOnClickListener(this);
        mainLayout.addView(itemView);

        for (Triple<Long, Long, Integer> periodInfo : currentDate.getDayDiscountPeriods()) {
            addPeriodLayout(ltInflater, periodInfo, (ViewGroup) itemView.findViewById(R.id.containerLayout));
        }
    }

    private void addPeriodLayout(LayoutInflater ltInflater,
                                 Triple<Long, Long, Integer> periodInfo, ViewGroup container) {
        ViewGroup itemPeriod = (ViewGroup) ltInflater.inflate(R.layout.item_preference_discount_time_period, null);
        // saveAData uses this marker to find period rows, so every row must be built here.
        itemPeriod.setTag(R.id.parentLayout, "PERIOD_CONTAINER");
        // The view was inflated with a null parent, so layout params and the top margin have to be
        // set by hand.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) getResources().getDimension(R.dimen.layout_margin_panel_new), 0, 0);
        itemPeriod.setLayoutParams(params);

        TextView buttonFrom = itemPeriod.findViewById(R.id.buttonFrom);
        TextView buttonTo = itemPeriod.findViewById(R.id.buttonTo);
        TextView actionButton = itemPeriod.findViewById(R.id.actionButton);
        View closeButton = itemPeriod.findViewById(R.id.closeButton);
        updateTimeTextView(buttonFrom, periodInfo.component1());
        buttonFrom.setOnClickListener(this);
        updateTimeTextView(buttonTo, periodInfo.component2());
        buttonTo.setOnClickListener(this);
        // The discount button gets its tag from updateDiscountView and the time buttons get theirs
        // from updateTimeTextView; saveAData reads back exactly these three tags.
        updateDiscountView(actionButton, periodInfo.component3());
        actionButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        container.addView(itemPeriod);
    }

    private void updateDiscountView(TextView actionButton, int discountId) {
        DayDiscountEntity discount = DatesServices.getDiscountEntity(discountId);
        // An unknown id is shown as the regular price with value 0, but the tag still keeps the
        // original discountId.
        if (discount == null)
            discount = new DayDiscountEntity(0, getString(R.string.regular_price));
        double value = discount.value;
        // The sign is inverted for display: a value of 10 shows as "-", then toMoney(10), then
        // "%"; a negative value gets "+"; zero gets no sign.
        actionButton.setText(new StringBuilder().append(value == 0 ? "" : value < 0 ? "+" : "-")
                .append(MathUtils.toMoney(Math.abs(value))).append("%").toString());
        // A color of 0 means no color of its own, so the neutral subtitle color is used.
        actionButton.setBackgroundTintList(ColorStateList.valueOf(discount.getColor() == 0 ? ContextCompat.getColor(this, R.color.text_color_subtitle_new_main) : GUIUtils.getThemedColor(this, discount.getColor())));
        actionButton.setTag(R.id.valueTextView, discountId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @OnClick(R.id.saveButton)
    public void saveAData() {
        try {
            final List<Triple<Long, Long, Integer>> data = new ArrayList<>();
            for (View itemView : GUIUtils.getViewsByTag(mainLayout, R.id.parentLayout, "PERIOD_CONTAINER")) {
                TextView fromView = itemView.findViewById(R.id.buttonFrom);
                TextView toView = itemView.findViewById(R.id.buttonTo);
                TextView actionView = itemView.findViewById(R.id.actionButton);
                // The casts depend on the tag types: Long for the times and Integer for the
                // discount. An exception here or later is saved through ErrorServices and the
                // activity stays open.
                Triple<Long, Long, Integer> info = new Triple<>((Long) fromView.getTag(R.id.valueTextView),
                        (Long) toView.getTag(R.id.valueTextView),
                        (Integer) actionView.getTag(R.id.valueTextView));
                data.add(info);
            }

            currentDate.setDayDiscountPeriods(data);
            // The edited date goes back into the same intent under the key it was read from, so
            // the caller reads it the same way it wrote it.
            getIntent().putExtra("date", currentDate.toJSON().toString());
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_preference_with_save;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonFrom) {
            startChooseTimeDialog((TextView) view, true, (Long) view.getTag(R.id.valueTextView));
        } else if (view.getId() == R.id.buttonTo) {
            startChooseTimeDialog((TextView) view, false, (Long) view.getTag(R.id.valueTextView));
        } else if (view.getId() == R.id.actionButton) {
            // The picker callback relabels and retags this same button with the chosen id.
            PreferenceDiscountScheduleActivity.showDiscountChooser(this, (Integer) view.getTag(R.id.valueTextView), (selectedId) -> updateDiscountView((TextView) view, selectedId));
        } else if (view.getId() == R.id.closeButton) {
            ((ViewGroup) findViewById(R.id.containerLayout)).removeView(GUIUtils.getParentById(view, R.id.timeLayout));
        } else if (view.getId() == R.id.addButton) {
            LayoutInflater ltInflater =
                    (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // times are stored in 100-second steps: 10:00 to 12:00
            addPeriodLayout(ltInflater,
                    new Triple<>((long) 6 * 60, (long) 12 * 36, 0), (ViewGroup) mainLayout.findViewById(R.id.containerLayout));
        }
        // Any click handled here reveals the save button, even the time and discount buttons
        // before a choice is made.
        findViewById(R.id.saveButton).setVisibility(View.VISIBLE);
    }

    private void startChooseTimeDialog(TextView view, boolean isFrom, long selectedT) {
        String title = getString(isFrom ? R.string.start_text : R.string.finish_text);

        // The tag in 100-second units is turned back into milliseconds (times 100000) to pre-fill
        // the picker.
        int[] hourMinute = DateUtils.getHourAndMinuteFromUTC(selectedT * 100000);
        final TimePickerDialogInterface tpdi =
                TimePickerDialogFactory.createTimePickerDialog(PreferenceDayTimeDiscountsActivity.this, (timePicker, chosenHour, chosenMinute) -> {
                    hourMinute[0] = chosenHour;
                    // minutes are rounded down to a 5-minute step
                    hourMinute[1] = chosenMinute / 5 * 5;
                    // Dividing whole minutes by 100 seconds is exact because of the 5-minute
                    // rounding: 10:37 becomes 10:35, which is 635 minutes, 635 × 60000 / 100000
                    // gives 381.
                    long minutes = chosenHour * 60 + hourMinute[1];
                    updateTimeTextView(view, minutes * 60000 / 100000);
                }, hourMinute[0], hourMinute[1]);

        tpdi.setPermanentTitle(title);
        tpdi.show();
    }

    private void updateTimeTextView(TextView view, long minUTC) {
        // The label is today's start plus the offset in milliseconds, and the tag keeps the raw
        // unit count that saveAData reads back.
        view.setText(DateUtils.toTimeString(DateUtils.getTodayStart() + 100000 * minUTC));
        view.setTag(R.id.valueTextView, minUTC);
    }

}
