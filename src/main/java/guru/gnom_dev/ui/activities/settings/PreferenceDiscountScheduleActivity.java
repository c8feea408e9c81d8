/*
 * Lets the user set discounts on calendar dates in a month view, on top of the schedule editing
 * flow of PreferenceScheduleDetailsActivityBase. A tap on a date either opens a chooser of day
 * discounts or, for dates that already have time periods, starts
 * PreferenceDayTimeDiscountsActivity with the date as JSON. That result returns through
 * onActivityResult under GET_PERIODS. Both paths record the edited date in the inherited
 * changedDates map under its id and redraw. The date awaiting a period result is held in the
 * inherited currentProcessingDate field between the launch and the result.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.entities_pack.DayDiscountEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.showview.ShowcaseHelperBase;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.controls.CalendarMonthForDatesWidget;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.exceptions.OnErrorNotImplementedException;
import rx.functions.Action1;

public class PreferenceDiscountScheduleActivity extends PreferenceScheduleDetailsActivityBase {
    /**
     * Request code given to startActivityForResult and checked in onActivityResult to recognise a
     * returning period editor.
     */
    private static final int GET_PERIODS = 16;

    @Override
    protected void onDateHeaderClick(DateSynchEntity item) {
        setDayDiscount(item);
    }
    @Override
    protected void onDateBodyClick(DateSynchEntity item) {
        // A date with no periods gets the single day-wide discount chooser; a date that already
        // has periods opens the period editor instead.
        if(item.getDayDiscountPeriods().size()==0)
            setDayDiscount(item);
        else
            setDayDiscountPeriods(item);
    }
    @Override
    protected void onDateLongClick(DateSynchEntity item) {
        // A long press always opens the period editor, even for a date with no periods, which is
        // the only route in this class to add a first period.
        setDayDiscountPeriods(item);
    }

    @Override
    protected void copyDateData(DateSynchEntity target, DateSynchEntity source) {
        target.copyDiscountFrom(source);

    }
    protected void setDayDiscount(final DateSynchEntity item) {

        // The current id is passed so the chooser can mark it. The callback runs only after a
        // choice, replaces the id and stores the date in changedDates by id, where a repeat edit
        // overwrites the earlier entry.
        showDiscountChooser(this, item.getDayDiscountId(), dayDiscountId -> {
            item.setDayDiscountId(dayDiscountId);
            changedDates.put(item.id,item);
            updateView();
        });
    }
    /**
     * With no discounts defined, it opens the discount list editor instead of an empty dialog, and
     * whenSelected is not called. Otherwise the id of the first selected item is passed to
     * whenSelected, and the neutral button opens the same list editor.
     */
    public static void showDiscountChooser(final Activity parent, int idSelected, Action1<Integer> whenSelected) {
        final List<DayDiscountEntity> list = DatesServices.getAllDayDiscounts();
        if (list.size() == 0) {
            Intent i = new Intent(parent, PlainListActivity.class);
            i.putExtra("kind", PlainListActivity.KIND_DAY_DISCOUNTS);
            parent.startActivity(i);
        }else
            new CustomAlertDialog<DayDiscountEntity>()
                    .setUp(parent, list, (item, holder) -> {
                        TextView textView = holder.findViewById(R.id.titleTextView);
                        // The sign is inverted: a positive value shows "-", a negative one "+",
                        // and zero none. For example, 10 gives "-", then MathUtils.toMoney(10),
                        // then "%, " and the title, while -5 gives "+" and toMoney(5).
                        textView.setText("" + (item.value==0?"":item.value<0?"+":"-") + MathUtils.toMoney(Math.abs(item.value))+"%, "+item.getTitle());
                        ((TextView) holder.findViewById(R.id.titleTextView)).setTextColor(ContextCompat.getColor(parent,item.getColor() == 0 ? GUIUtils.getThemeColor(parent, R.attr.fore_color_new) : R.color.btn_green_txt));
                        // A color of 0 means the discount has no color of its own, so the theme
                        // background and the black check icon are used. Otherwise the item's color
                        // fills the row, with green text and the other check icon.
                        holder.setBackgroundColor(item.getColor() == 0 ? ContextCompat.getColor(parent,GUIUtils.getThemeColor(parent, R.attr.background_main)) : item.getColor());
                        ImageView check = holder.findViewById(R.id.valueOnCheckBox);
                        // Only the row whose id equals idSelected shows the check mark.
                        check.setVisibility(item.id == idSelected ? View.VISIBLE : View.GONE);
                        check.setImageDrawable(ContextCompat.getDrawable(parent,item.getColor() == 0 ? R.drawable.icon_check_black : R.drawable.icon_check));
                    }, selected -> whenSelected.call(selected.get(0).id))
                    .setNeutralButton(parent.getString(R.string.other_text), () -> {
                        Intent i = new Intent(parent, PlainListActivity.class);
                        i.putExtra("kind", PlainListActivity.KIND_DAY_DISCOUNTS);
                        parent.startActivity(i);
                    })
                    .show();
    }
    private void setDayDiscountPeriods(DateSynchEntity item) {
        // Stored before leaving so onActivityResult knows which date the returned periods belong
        // to.
        currentProcessingDate = item;
        Intent i  = new Intent(this,PreferenceDayTimeDiscountsActivity.class);
        try {
            // If serialization throws, the extra is left out and the editor is still started.
            i.putExtra("date", item.toJSON().toString());
        } catch (JSONException ignored) {
        }
        startActivityForResult(i, GET_PERIODS);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode==GET_PERIODS) {
            try {
                // Only the period list is taken from a temporary entity parsed from the returned
                // "date" JSON, so the other fields of the edited date keep their values. A parse
                // error goes to ErrorServices and leaves the date unchanged.
                if(currentProcessingDate!=null && data!=null && data.getExtras()!=null) {
                    DateSynchEntity tempDate = new DateSynchEntity();
                    tempDate.loadFromJSON(new JSONObject(data.getStringExtra("date")));
                    currentProcessingDate.setDayDiscountPeriods(tempDate.getDayDiscountPeriods());
                    changedDates.put(currentProcessingDate.id,currentProcessingDate);
                    updateView();
                    // The month pager adapter is also told its data changed, so its pages rebind
                    // with the new periods.
                    pagerMonths.getAdapter().notifyDataSetChanged();
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }
    }

    @Override
    public View getShowcaseViewByKey(String tag) {
        // Only the "general" key is known; any other key throws OnErrorNotImplementedException.
        switch (tag) {
            case "general":
                return pagerMonths;
            default:
                throw new OnErrorNotImplementedException("Unknown showcase key " + tag,new Throwable());
        }
    }

    @Override
    protected int getCalendarDisplayMode() {
        return CalendarMonthForDatesWidget.MODE_DISCOUNT;
    }

    @Override
    protected ShowcaseHelperBase getShowcaseHelper() {
        // No showcase helper is supplied for this screen.
        return null;
    }
}
