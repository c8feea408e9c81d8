/*
 * Binds the custom-field edit screen's views to fields on the activity and wires their click and
 * check-change callbacks, after the base edit-activity binding has bound its own views. Lookups
 * are optional, so a layout that lacks some of these ids leaves the matching field null and
 * attaches no listener for it. The views that get listeners are also kept here, so that unbind can
 * detach each listener before clearing the activity's fields and then handing off to the base
 * class. One instance binds one activity, and it can be unbound only once.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.EntityEditActivity_ViewBinding;

public class CustomFieldEditActivity_ViewBinding extends EntityEditActivity_ViewBinding {
  /**
   * Held so unbind can clear the activity's fields; it is set to null during unbind, which marks
   * the binding as already cleared.
   */
  private CustomFieldEditActivity target;

  /**
   * These view references exist only so unbind can remove the listeners set in the constructor;
   * each stays null when its view is not in the layout.
   */
  private View view860;

  private View view923;

  private View view967;

  private View view3329;

  private View view1148;

  private View view883;

  public CustomFieldEditActivity_ViewBinding(CustomFieldEditActivity target) {
    // Uses the window's decor view as the root to search, so the activity's content view must
    // already be set or none of the lookups will find anything.
    this(target, target.getWindow().getDecorView());
  }

  public CustomFieldEditActivity_ViewBinding(final CustomFieldEditActivity target, View source) {
    // The base binding runs first and fills the fields shared by all entity edit screens before
    // this class binds its own.
    super(target, source);

    this.target = target;

    // findOptionalViewAsType returns null instead of throwing when the id is absent, so every
    // field below may be null for a given layout.
    target.titleEditText = Utils.findOptionalViewAsType(source, R.id.titleEditText, "field 'titleEditText'", AppCompatEditText.class);
    target.typeSpinner = Utils.findOptionalViewAsType(source, R.id.typeSpinner, "field 'typeSpinner'", Spinner.class);
    target.commentEditText = Utils.findOptionalViewAsType(source, R.id.commentEditText, "field 'commentEditText'", AppCompatEditText.class);
    target.helpTextEditText = Utils.findOptionalViewAsType(source, R.id.helpTextEditText, "field 'helpTextEditText'", AppCompatEditText.class);
    target.precisionLayout = Utils.findOptionalViewAsType(source, R.id.precisionLayout, "field 'precisionLayout'", ViewGroup.class);
    target.precisionEditText = Utils.findOptionalViewAsType(source, R.id.precisionEditText, "field 'precisionEditText'", EditText.class);
    View view;
    // This view is looked up directly rather than through the optional helper because the raw view
    // is also needed to attach a listener; castView passes a null view through as a null field.
    view = source.findViewById(R.id.listValuesLayout);
    target.listValuesLayout = Utils.castView(view, R.id.listValuesLayout, "field 'listValuesLayout'", ViewGroup.class);
    if (view != null) {
      view860 = view;
      // The debouncing listener drops clicks that arrive in quick succession, so a double tap
      // calls listValuesLinkClick once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.listValuesLinkClick();
        }
      });
    }
    target.listValuesLinkTextView = Utils.findOptionalViewAsType(source, R.id.listValuesLinkTextView, "field 'listValuesLinkTextView'", TextView.class);
    view = source.findViewById(R.id.multiSelectSwitcher);
    target.multiSelectSwitcher = Utils.castView(view, R.id.multiSelectSwitcher, "field 'multiSelectSwitcher'", SwitchCompat.class);
    if (view != null) {
      view923 = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.onMultiSelectCheckedChanged(p0);
        }
      });
    }
    target.messageSuffixLayout = Utils.findOptionalViewAsType(source, R.id.messageSuffixLayout, "field 'messageSuffixLayout'", ViewGroup.class);
    target.messageNowLabelTextView = Utils.findOptionalViewAsType(source, R.id.messageNowLabelTextView, "field 'messageNowLabelTextView'", TextView.class);
    view = source.findViewById(R.id.messageNowTextView);
    target.messageNowTextView = Utils.castView(view, R.id.messageNowTextView, "field 'messageNowTextView'", TextView.class);
    if (view != null) {
      view967 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // Both message text views call the same handler, which tells them apart by the view
          // passed in.
          target.messageTextClick(p0);
        }
      });
    }
    target.messageReminderLabelTextView = Utils.findOptionalViewAsType(source, R.id.messageReminderLabelTextView, "field 'messageReminderLabelTextView'", TextView.class);
    view = source.findViewById(R.id.messageReminderTextView);
    target.messageReminderTextView = Utils.castView(view, R.id.messageReminderTextView, "field 'messageReminderTextView'", TextView.class);
    if (view != null) {
      view3329 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.messageTextClick(p0);
        }
      });
    }
    target.imagePreview = Utils.findOptionalViewAsType(source, R.id.imagePreview, "field 'imagePreview'", ImageView.class);
    target.imageLinkEdit = Utils.findOptionalViewAsType(source, R.id.imageLink, "field 'imageLinkEdit'", EditText.class);
    // The preview button and the default button are bound for their clicks only and get no
    // activity field, so unbind just detaches their listeners.
    view = source.findViewById(R.id.btnImagePreview);
    if (view != null) {
      view1148 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onEnterEmojiIcon();
        }
      });
    }
    view = source.findViewById(R.id.defaultButton);
    if (view != null) {
      view883 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.imageDefaultOnClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    CustomFieldEditActivity target = this.target;
    // A second unbind on the same binding throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleEditText = null;
    target.typeSpinner = null;
    target.commentEditText = null;
    target.helpTextEditText = null;
    target.precisionLayout = null;
    target.precisionEditText = null;
    target.listValuesLayout = null;
    target.listValuesLinkTextView = null;
    target.multiSelectSwitcher = null;
    target.messageSuffixLayout = null;
    target.messageNowLabelTextView = null;
    target.messageNowTextView = null;
    target.messageReminderLabelTextView = null;
    target.messageReminderTextView = null;
    target.imagePreview = null;
    target.imageLinkEdit = null;

    // Listeners are detached because each anonymous listener captures the activity, and a view
    // that outlives the binding would otherwise keep it reachable.
    if (view860 != null) {
      view860.setOnClickListener(null);
      view860 = null;
    }
    if (view923 != null) {
      ((CompoundButton) view923).setOnCheckedChangeListener(null);
      view923 = null;
    }
    if (view967 != null) {
      view967.setOnClickListener(null);
      view967 = null;
    }
    if (view3329 != null) {
      view3329.setOnClickListener(null);
      view3329 = null;
    }
    if (view1148 != null) {
      view1148.setOnClickListener(null);
      view1148 = null;
    }
    if (view883 != null) {
      view883.setOnClickListener(null);
      view883 = null;
    }

    // The base class is unbound last, after this class has cleared everything it added.
    super.unbind();
  }
}
