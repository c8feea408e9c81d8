/*
 * Dialog operations that callers use on either time dialog, including a title that later setTitle
 * calls cannot replace.
 */
package guru.gnom_dev.ui.controls.time_picker;

import android.content.DialogInterface;

public interface TimePickerDialogInterface {
    void dismiss();
    void setOnCancelListener(DialogInterface.OnCancelListener dialogInterface);
    void show();
    void setTitle(CharSequence title);
    void setPermanentTitle(CharSequence title);
}
