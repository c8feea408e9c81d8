/*
 * Binds the activity's view fields by looking up each id under a root view and casting the result
 * to the field's type, and clears them again on unbind. The one-argument constructor uses the
 * window's decor view as the root, and the base binder handles the parent class's fields first.
 * With the optional lookups, an id missing from the layout leaves its field null instead of
 * failing. unbind nulls every field it set and then lets the base binder clear its own.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.EntityEditActivity_ViewBinding;

public class ClientDateCategoryEditActivity_ViewBinding extends EntityEditActivity_ViewBinding {
  /**
   * Kept until unbind, where setting it to null marks the bindings as cleared.
   */
  private ClientDateCategoryEditActivity target;

  public ClientDateCategoryEditActivity_ViewBinding(ClientDateCategoryEditActivity target) {
    // Searches the whole window, so the layout must already be set on the activity.
    this(target, target.getWindow().getDecorView());
  }

  public ClientDateCategoryEditActivity_ViewBinding(ClientDateCategoryEditActivity target,
      View source) {
    // The base binder runs first, so the parent class's fields are bound before these.
    super(target, source);

    this.target = target;

    // Each findOptionalViewAsType call casts the found view to the given class and leaves the
    // field null when the id is absent; the quoted field name is used in its error message.
    target.container = Utils.findOptionalViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
    target.untilDateButton = Utils.findOptionalViewAsType(source, R.id.untilDateButton, "field 'untilDateButton'", Button.class);
    target.buttonTime = Utils.findOptionalViewAsType(source, R.id.buttonTime, "field 'buttonTime'", Button.class);
    // The field type is plain View, so a direct findViewById is enough and gives null when the id
    // is absent.
    target.clientDateControlsParent = source.findViewById(R.id.clientDateControlsParent);
    target.dateButton = Utils.findOptionalViewAsType(source, R.id.dateButton, "field 'dateButton'", Button.class);
    target.parentLayout = Utils.findOptionalViewAsType(source, R.id.theParentLayout, "field 'parentLayout'", ViewGroup.class);
    target.notifyMeSwitch = Utils.findOptionalViewAsType(source, R.id.notifyMeSwitch, "field 'notifyMeSwitch'", SwitchCompat.class);
    target.sendSmsSwitch = Utils.findOptionalViewAsType(source, R.id.sendSmsSwitch, "field 'sendSmsSwitch'", SwitchCompat.class);
    target.daysBeforeNotifyEdit = Utils.findOptionalViewAsType(source, R.id.daysBeforeNotifyEdit, "field 'daysBeforeNotifyEdit'", EditText.class);
    target.daysBeforeSendSmsEdit = Utils.findOptionalViewAsType(source, R.id.daysBeforeSendSmsEdit, "field 'daysBeforeSendSmsEdit'", EditText.class);
    target.subTitleInput = Utils.findOptionalViewAsType(source, R.id.subtitleEditText, "field 'subTitleInput'", AppCompatEditText.class);
    target.isHolidaySwitch = Utils.findOptionalViewAsType(source, R.id.isHolidaySwitch, "field 'isHolidaySwitch'", SwitchCompat.class);
    target.untilSwitch = Utils.findOptionalViewAsType(source, R.id.untilSwitch, "field 'untilSwitch'", SwitchCompat.class);
    target.input = Utils.findOptionalViewAsType(source, R.id.inputEditText, "field 'input'", AppCompatEditText.class);
    target.errorTextView = Utils.findOptionalViewAsType(source, R.id.errorTextView, "field 'errorTextView'", TextView.class);
    target.priceDiscountLayout = Utils.findOptionalViewAsType(source, R.id.priceDiscountLayout, "field 'priceDiscountLayout'", ViewGroup.class);
    target.discountEditText = Utils.findOptionalViewAsType(source, R.id.discountEditText, "field 'discountEditText'", EditText.class);
    target.discountBeforeEdit = Utils.findOptionalViewAsType(source, R.id.discountBeforeEdit, "field 'discountBeforeEdit'", EditText.class);
    target.discountAfterEdit = Utils.findOptionalViewAsType(source, R.id.discountAfterEdit, "field 'discountAfterEdit'", EditText.class);
  }

  @Override
  public void unbind() {
    ClientDateCategoryEditActivity target = this.target;
    // A second unbind on the same binder throws rather than clearing fields silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is cleared before the fields, so the check above catches any later
    // call.
    this.target = null;

    target.container = null;
    target.untilDateButton = null;
    target.buttonTime = null;
    target.clientDateControlsParent = null;
    target.dateButton = null;
    target.parentLayout = null;
    target.notifyMeSwitch = null;
    target.sendSmsSwitch = null;
    target.daysBeforeNotifyEdit = null;
    target.daysBeforeSendSmsEdit = null;
    target.subTitleInput = null;
    target.isHolidaySwitch = null;
    target.untilSwitch = null;
    target.input = null;
    target.errorTextView = null;
    target.priceDiscountLayout = null;
    target.discountEditText = null;
    target.discountBeforeEdit = null;
    target.discountAfterEdit = null;

    // The base binder clears the parent class's fields after this class's own fields.
    super.unbind();
  }
}
