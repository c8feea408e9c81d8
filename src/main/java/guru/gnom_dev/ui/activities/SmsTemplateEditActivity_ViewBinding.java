/*
 * Binds the activity's views to its fields with ButterKnife helpers and wires its click and
 * checked-change handlers. The one-argument constructor binds against the window's decor view, and
 * the base class binding runs first. Each view that gets a listener is kept in a field so unbind
 * can detach it. unbind clears every field and listener once; a second call throws.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.EntityEditActivity_ViewBinding;

public class SmsTemplateEditActivity_ViewBinding extends EntityEditActivity_ViewBinding {
  /**
   * Set by the constructor and cleared by unbind; null marks bindings that were already released.
   */
  private SmsTemplateEditActivity target;

  /**
   * Views kept only so unbind can remove the listeners attached here.
   */
  private View view7f0902fb;

  private View view7f0901ab;

  private View view7f0902fa;

  private View view7f090109;

  public SmsTemplateEditActivity_ViewBinding(SmsTemplateEditActivity target) {
    // Without an explicit source view, lookups search the whole window.
    this(target, target.getWindow().getDecorView());
  }

  public SmsTemplateEditActivity_ViewBinding(final SmsTemplateEditActivity target, View source) {
    // The base binding runs first, so fields declared in the base activity are set before these.
    super(target, source);

    this.target = target;

    View view;
    target.titleEditText = Utils.findOptionalViewAsType(source, R.id.titleEditText, "field 'titleEditText'", AppCompatEditText.class);
    target.commentEditText = Utils.findOptionalViewAsType(source, R.id.commentEditText, "field 'commentEditText'", AppCompatEditText.class);
    view = source.findViewById(R.id.attachmentsLayout);
    target.attachmentsLayout = Utils.castView(view, R.id.attachmentsLayout, "field 'attachmentsLayout'", ViewGroup.class);
    // A listener is attached only when the layout actually has this view.
    if (view != null) {
      view7f090109 = view;
      // Clicks go through a debouncing listener, so rapid repeated taps do not call the handler
      // again at once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onaAtachmentsLayoutClick();
        }
      });
    }
    target.addPhotoButton = source.findViewById(R.id.addPhotoButton);
    target.typeSpinner = Utils.findOptionalViewAsType(source, R.id.typeSpinner, "field 'typeSpinner'", Spinner.class);
    target.timeContainer = Utils.findOptionalViewAsType(source, R.id.timeContainer, "field 'timeContainer'", ViewGroup.class);
    view = source.findViewById(R.id.exactTimeSwitch);
    target.exactTimeSwitch = Utils.castView(view, R.id.exactTimeSwitch, "field 'exactTimeSwitch'", SwitchCompat.class);
    if (view != null) {
      view7f0902fb = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.onExactTimeSwitchCheckedChanged();
        }
      });
    }
    view = source.findViewById(R.id.exactTimePicker);
    target.exactTimePicker = Utils.castView(view, R.id.exactTimePicker, "field 'exactTimePicker'", Button.class);
    if (view != null) {
      view7f0902fa = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onExactTimePickerClick();
        }
      });
    }
    target.timeAtTextView = Utils.findOptionalViewAsType(source, R.id.timeAtTextView, "field 'timeAtTextView'", TextView.class);
    target.timeEditText = Utils.findOptionalViewAsType(source, R.id.timeEditText, "field 'timeEditText'", EditText.class);
    target.timePrefixSpinner = Utils.findOptionalViewAsType(source, R.id.timePrefixSpinner, "field 'timePrefixSpinner'", Spinner.class);
    target.unitSpinner = Utils.findOptionalViewAsType(source, R.id.unitSpinner, "field 'unitSpinner'", Spinner.class);
    target.colorLayout = Utils.findOptionalViewAsType(source, R.id.colorLayout, "field 'colorLayout'", ViewGroup.class);
    target.parentLayout = Utils.findOptionalViewAsType(source, R.id.parentLayout, "field 'parentLayout'", ViewGroup.class);
    // This button has no field; it is looked up only to attach the click handler.
    view = source.findViewById(R.id.chooseFieldButton);
    if (view != null) {
      view7f0901ab = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onFieldButtonClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    SmsTemplateEditActivity target = this.target;
    // Guards against a second unbind after the target has already been released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleEditText = null;
    target.commentEditText = null;
    target.attachmentsLayout = null;
    target.addPhotoButton = null;
    target.typeSpinner = null;
    target.timeContainer = null;
    target.exactTimeSwitch = null;
    target.exactTimePicker = null;
    target.timeAtTextView = null;
    target.timeEditText = null;
    target.timePrefixSpinner = null;
    target.unitSpinner = null;
    target.colorLayout = null;
    target.parentLayout = null;

    // Listeners are removed so the views no longer call back into the released activity.
    if (view7f090109 != null) {
      view7f090109.setOnClickListener(null);
      view7f090109 = null;
    }
    if (view7f0902fb != null) {
      ((CompoundButton) view7f0902fb).setOnCheckedChangeListener(null);
      view7f0902fb = null;
    }
    if (view7f0902fa != null) {
      view7f0902fa.setOnClickListener(null);
      view7f0902fa = null;
    }
    if (view7f0901ab != null) {
      view7f0901ab.setOnClickListener(null);
      view7f0901ab = null;
    }

    // The base binding is released last, after this class's own fields and listeners.
    super.unbind();
  }
}
