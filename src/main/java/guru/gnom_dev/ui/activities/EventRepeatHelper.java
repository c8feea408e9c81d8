/*
 * Lets the event form pick how an event repeats, ending in SpecialRepeatsActivity or in creating
 * an event set. setRepeat first copies form fields into the entity. An entity whose recurring
 * entity already has a positive id goes straight to the repeat screen. Otherwise a dialog lists
 * repeat types from two parallel resource arrays, trimmed to fit the entity and settings. The
 * repeat screen's result returns to the form under REPEAT_HELPER.
 */
package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventRepeatHelper {
    /**
     * Request code the form uses to recognise the result of SpecialRepeatsActivity.
     */
    public static final int REPEAT_HELPER = 1234;

    private final EventActivity parentForm;
    private final LayoutInflater inflater;

    public EventRepeatHelper(EventActivity parentForm, LayoutInflater inflater) {
        this.parentForm = parentForm;
        this.inflater = inflater;
    }

    public void setRepeat(BookingSynchEntity en) {
        // Syncs unsaved form input into the entity so the recurring text and the extras sent below
        // reflect current edits.
        parentForm.formToEntity();
        if (en.getRecurringEntity().id > 0) {
            addSpecialRepeat(en, null);
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(parentForm);
            dialog.setCancelable(true);
            dialog.setNegativeButton(R.string.cancel, (di, i) -> di.cancel());
            // Wrapped in ArrayList because the fixed-size list from Arrays.asList would throw on
            // remove; both lists must keep matching indices.
            List<String> types = new ArrayList<>(Arrays.asList(parentForm.getResources().getStringArray(R.array.repeat_event_types)));
            List<String> typeVals = new ArrayList<>(Arrays.asList(parentForm.getResources().getStringArray(R.array.repeat_event_types_vals)));
            if (!SettingsServices.getBool("use_event_set", true) || en.recurringId != 0) { // Если не учитывать серии мероприятий, то убираем этот пункт или, если это уже Рекуррент в серии, то не надо
                // Removed before index 0 so that index 1 still refers to the original second
                // entry.
                types.remove(1); // пункт Серия мероприятий
                typeVals.remove(1);
            }
            if (en.getRecurringText(parentForm) == null || en.getRecurringText(parentForm).isEmpty()) {
                // если пустой текст, то не предлагаем редактировать
                types.remove(0); // пункт Редактировать
                typeVals.remove(0);
            }
            String text = en.getRecurringText(parentForm);
            if (text != null) {
                dialog.setTitle(text);
            }
            dialog.setSingleChoiceItems(types.toArray(new String[types.size()]), -1, (di, i) -> {
                String val = typeVals.get(i);
                // The last remaining entry always opens the repeat screen with no preset value,
                // whatever its value string is.
                if (i == typeVals.size() - 1) {
                    addSpecialRepeat(en, null);
                } else if ("SET".equals(val)) {
                    if (parentForm.validate()) {
                        en.resetRecurring();
                        parentForm.startCreateEventSet();
                    }
                } else {
                    addSpecialRepeat(en, val);
                }
                di.cancel();
            });
            dialog.show();
        }
    }

    private void addSpecialRepeat(BookingSynchEntity en, String newRecurringValue) {
        if (en == null) return;
        Intent i = new Intent(parentForm, SpecialRepeatsActivity.class);
        i.putExtra("recurringEntity", en.getRecurringEntity());
        i.putExtra("eventStartDt", en.getStartDt());
        i.putExtra("indexInSet", en.getIndexInSet());
        // A null here means the repeat screen gets no new value to apply.
        i.putExtra("newRecurringValue", newRecurringValue);
        parentForm.startActivityForResult(i, REPEAT_HELPER);
    }

}
