/*
 * Shows a CustomTimePicker inside an AlertDialog with OK and Cancel buttons and passes the chosen
 * time to a framework OnTimeSetListener. The picker is created and set to the start time in the
 * constructor. OK goes through the overridable onPositiveButtonClick, and the picker's listener is
 * released when the dialog leaves the window.
 */
package guru.gnom_dev.ui.controls.time_picker;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import guru.gnom_dev.R;

public class BaseTimePickerDialog extends AlertDialog {

    private TimePickerDialog.OnTimeSetListener callback;
    private OnCancelListener cancelListener;
    public CustomTimePicker timePicker;

    public BaseTimePickerDialog(Context context, int themeId, TimePickerDialog.OnTimeSetListener callBack, int hours, int minutes, boolean is24 ) {
        super(context, themeId);
        this.callback = callBack;
        // The theme id becomes the picker's interfaceType. is24 must reach the picker here,
        // because the picker builds its hour and AM/PM columns from it while it is being
        // constructed.
        this.timePicker = new CustomTimePicker(context, themeId, is24);
        timePicker.setTime(hours, minutes);
        this.setView(timePicker);

        this.setButton(BUTTON_POSITIVE,context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Routed through the instance method so that subclasses overriding it take over OK
                // handling.
                BaseTimePickerDialog.this.onPositiveButtonClick(dialogInterface, i);
            }
        });
        this.setButton(BUTTON_NEGATIVE,context.getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // cancel() is used, not dismiss(), so the listener given to setOnCancelListener
                // fires.
                dialogInterface.cancel();
            }
        });
    }

    public void onAttachedToWindow () {
        super.onAttachedToWindow ();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Un-register callback
        if(timePicker!=null) {
            // After this the picker's columns are null, so its getters and setTime must not be
            // called.
            timePicker.cleanup();
        }
    }


    @Override
    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.cancelListener = onCancelListener;
        super.setOnCancelListener(onCancelListener);
    }

    public void onPositiveButtonClick(DialogInterface dialogInterface, int which) {
        if (callback != null && which == BUTTON_POSITIVE) {
            timePicker.clearFocus();
            callback.onTimeSet(timePicker.convertToTimePicker(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            dialogInterface.dismiss();
        }
    }

}
