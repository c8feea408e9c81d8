/*
 * Attached to a day, month or year EditText, it clamps typed numbers to an upper bound and reports
 * each non-zero value to an optional listener. Text that is empty or not a number counts as 0,
 * which is neither clamped nor reported. Days are capped at the calendar's largest possible day of
 * month, months at 12, and years at the current year only when isUseYearCurrent is set. The cursor
 * is then moved to the end of the text.
 */
package guru.gnom_dev.misc;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Calendar;

public class DateTextWatcher implements TextWatcher {

    public interface DateChangeListener {
        void onDateChanged(int which, int value);
    }

    public static final int TYPE_DAY = 0;
    public static final int TYPE_MONTH = 1;
    public static final int TYPE_YEAR = 2;

    private EditText editText;
    private int fieldType; // 0 - day, 1 - month, 2 - year
    private boolean isUseYearCurrent;

    private DateChangeListener listener;

    public DateTextWatcher(EditText editText, int fieldType, boolean isUseYearCurrent) {
        this.editText = editText;
        this.fieldType = fieldType;
        this.isUseYearCurrent = isUseYearCurrent;
    }

    public void setDateChangeListener(DateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Input that is empty or not a number leaves date at 0, so the listener is not called.
        int date = 0;
        if (!TextUtils.isEmpty(s)) {
            try {
                date = Integer.parseInt(s.toString());
            } catch (Exception e) {
            }
        }

        if (fieldType == TYPE_DAY) {
            // getMaximum gives the largest value for any month, 31 in the Gregorian calendar, so
            // typing 45 becomes 31. Month-specific limits are not applied here.
            int bound = Calendar.getInstance().getMaximum(Calendar.DAY_OF_MONTH);
            if (date > bound) {
                // Replacing the text fires afterTextChanged again. That second pass finds the
                // value within bound and only reports it and moves the cursor.
                s.replace(0, s.length(), String.valueOf(bound));
                date = bound;
            }
        } else if (fieldType == TYPE_MONTH) {
            int bound = 12;
            if (date > bound) {
                s.replace(0, s.length(), String.valueOf(bound));
                date = bound;
            }
        } else if (fieldType == TYPE_YEAR && isUseYearCurrent) {
            int bound = Calendar.getInstance().get(Calendar.YEAR);
            if (date > bound) {
                s.replace(0, s.length(), String.valueOf(bound));
                date = bound;
            }
        }

        if (listener != null && date != 0) {
            listener.onDateChanged(fieldType, date);
        }
        editText.setSelection(editText.getText().length());
    }

    private int getMaxDayOfMonth(int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, month - 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
