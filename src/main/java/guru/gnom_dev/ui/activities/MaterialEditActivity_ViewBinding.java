/*
 * Binds MaterialEditActivity's views for editing a material into its fields, and sends their
 * clicks and one checkbox change to handler methods on the activity, on top of what
 * EntityEditActivity_ViewBinding binds. The superclass constructor runs first and super.unbind
 * runs last, so the base bindings outlive this class's own. Every lookup here is optional: a view
 * absent from the layout leaves its field null and gets no listener. Each view that gets a
 * listener is kept in a field so unbind can detach it later; unbind may run once, and a second
 * call throws.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.EntityEditActivity_ViewBinding;

public class MaterialEditActivity_ViewBinding extends EntityEditActivity_ViewBinding {
  /**
   * Shadows the superclass's target with the concrete activity type; it becomes null after unbind,
   * which is how a repeated unbind is detected.
   */
  private MaterialEditActivity target;

  /**
   * Each of these fields holds a view that received a listener, or stays null when that view was
   * absent, which is why unbind checks each one before detaching.
   */
  private View view7f0801bc;

  private View view7f0801d0;

  private View view7f080091;

  private View view7f080237;

  private View view7f0801bb;

  private View view7f0800f0;

  private View view7f0800eb;

  private View view7f08016c;

  private View view7f080075;

  public MaterialEditActivity_ViewBinding(MaterialEditActivity target) {
    // Views are looked up under the decor view, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  public MaterialEditActivity_ViewBinding(final MaterialEditActivity target, View source) {
    // The base binder binds its own views from the same root before any field here is set.
    super(target, source);

    this.target = target;

    View view;
    target.nameEditText = Utils.findOptionalViewAsType(source, R.id.nameEditText, "field 'nameEditText'", EditText.class);
    // The lookup uses findViewById plus castView instead of findOptionalViewAsType because the raw
    // view is also needed for the listener; castView passes a null view through and throws only
    // when a present view has the wrong type.
    view = source.findViewById(R.id.materialTypeLayout);
    target.materialTypeLayout = Utils.castView(view, R.id.materialTypeLayout, "field 'materialTypeLayout'", ViewGroup.class);
    // Example: a layout without materialTypeLayout leaves the field null and view7f0801bc null,
    // attaches no listener, and unbind later skips it.
    if (view != null) {
      view7f0801bc = view;
      // The debouncing listener drops rapid repeat clicks, so a double tap does not run the
      // handler twice.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onMaterialTypePanelClick();
        }
      });
    }
    target.materialTypeTextView = Utils.findOptionalViewAsType(source, R.id.materialTypeTextView, "field 'materialTypeTextView'", TextView.class);
    target.materialTypeDescTextView = Utils.findOptionalViewAsType(source, R.id.materialTypeDescTextView, "field 'materialTypeDescTextView'", TextView.class);
    target.commentEditText = Utils.findOptionalViewAsType(source, R.id.commentEditText, "field 'commentEditText'", AppCompatEditText.class);
    target.amountLayout = Utils.findOptionalViewAsType(source, R.id.amountLayout, "field 'amountLayout'", ViewGroup.class);
    // The history button follows the same pattern: the field and the listener are both set only
    // when the view exists.
    view = source.findViewById(R.id.historyButton);
    target.historyButton = Utils.castView(view, R.id.historyButton, "field 'historyButton'", ImageView.class);
    if (view != null) {
      view7f080091 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onLoadBookingsButtonClick();
        }
      });
    }
    target.amountTextView = Utils.findOptionalViewAsType(source, R.id.amountTextView, "field 'amountTextView'", TextView.class);
    target.portionLayout = Utils.findOptionalViewAsType(source, R.id.portionLayout, "field 'portionLayout'", ViewGroup.class);
    target.portionEditText = Utils.findOptionalViewAsType(source, R.id.portionEditText, "field 'portionEditText'", EditText.class);
    view = source.findViewById(R.id.unitButton);
    target.unitButton = Utils.castView(view, R.id.unitButton, "field 'unitButton'", Button.class);
    if (view != null) {
      view7f080237 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          // Unlike the other handlers, this one receives the clicked view, which is the unit
          // button itself.
          target.onUnitButtonClick(clicked);
        }
      });
    }
    // The field name and the id differ here: portionsCountTextView is bound to
    // portionAmountTextView, and targetEmployeesTextView is bound to employeesTextView. Renaming
    // either side must keep each pair matched.
    target.portionsCountTextView = Utils.findOptionalViewAsType(source, R.id.portionAmountTextView, "field 'portionsCountTextView'", TextView.class);
    target.portionCostPanel = Utils.findOptionalViewAsType(source, R.id.portionCostPanel, "field 'portionCostPanel'", ViewGroup.class);
    target.costLayout = Utils.findOptionalViewAsType(source, R.id.costLayout, "field 'costLayout'", ViewGroup.class);
    target.commonCostLayout = Utils.findOptionalViewAsType(source, R.id.commonCostLayout, "field 'commonCostLayout'", ViewGroup.class);
    target.commonCostEditText = Utils.findOptionalViewAsType(source, R.id.commonCostEditText, "field 'commonCostEditText'", EditText.class);
    target.addMaterialCategoryTextView = Utils.findOptionalViewAsType(source, R.id.addMaterialCategoryTextView, "field 'addMaterialCategoryTextView'", TextView.class);
    target.categoriesLayoutDetailsContainer = Utils.findOptionalViewAsType(source, R.id.categoriesLayoutDetailsContainer, "field 'categoriesLayoutDetailsContainer'", LinearLayout.class);
    target.totalCostTextView = Utils.findOptionalViewAsType(source, R.id.totalCostTextView, "field 'totalCostTextView'", TextView.class);
    view = source.findViewById(R.id.portionPrimeTextView);
    target.portionPrimeTextView = Utils.castView(view, R.id.portionPrimeTextView, "field 'portionPrimeTextView'", TextView.class);
    if (view != null) {
      view7f0801d0 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onPortionPrimeTextViewClick();
        }
      });
    }
    target.portionCostEditText = Utils.findOptionalViewAsType(source, R.id.portionCostEditText, "field 'portionCostEditText'", EditText.class);
    target.priceCategoryTableLayout = Utils.findOptionalViewAsType(source, R.id.priceCategoryTableLayout, "field 'priceCategoryTableLayout'", LinearLayout.class);
    target.isActiveCheckBox = Utils.findOptionalViewAsType(source, R.id.isActiveCheckBox, "field 'isActiveCheckBox'", CompoundButton.class);
    view = source.findViewById(R.id.minAmountCheckBox);
    // The view is bound as a CompoundButton, so the cast on the next lines succeeds whenever the
    // view is non-null.
    target.minAmountCheckBox = Utils.castView(view, R.id.minAmountCheckBox, "field 'minAmountCheckBox'", CompoundButton.class);
    if (view != null) {
      // This is a checked-change listener rather than a click listener. It reports the new state
      // on every change, including setChecked calls made from code, and unlike the click handlers
      // it is not debounced.
      view7f0801bb = view;
      ((CompoundButton) view).setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton button, boolean checked) {
            target.onMinValCheckBoxClick(checked);
          }
        });
    }
    target.minAmountLayout = Utils.findOptionalViewAsType(source, R.id.minAmountLayout, "field 'minAmountLayout'", ViewGroup.class);
    target.minAmountEditText = Utils.findOptionalViewAsType(source, R.id.minAmountEditText, "field 'minAmountEditText'", EditText.class);
    target.purchaseSizeEditText = Utils.findOptionalViewAsType(source, R.id.purchaseSizeEditText, "field 'purchaseSizeEditText'", EditText.class);
    target.targetAmountEditText = Utils.findOptionalViewAsType(source, R.id.targetAmountEditText, "field 'targetAmountEditText'", EditText.class);
    target.unit2TextView = Utils.findOptionalViewAsType(source, R.id.unit2TextView, "field 'unit2TextView'", TextView.class);
    target.unit3TextView = Utils.findOptionalViewAsType(source, R.id.unit3TextView, "field 'unit3TextView'", TextView.class);
    target.unit4TextView = Utils.findOptionalViewAsType(source, R.id.unit4TextView, "field 'unit4TextView'", TextView.class);
    // This field is assigned straight from findViewById without a type check, so its declared type
    // must accept whatever view carries this id.
    target.materialAlarmPanel = source.findViewById(R.id.materialAlarmPanel);
    view = source.findViewById(R.id.employeeLayout);
    target.employeeLayout = Utils.castView(view, R.id.employeeLayout, "field 'employeeLayout'", ConstraintLayout.class);
    if (view != null) {
      view7f0800f0 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onChooseTargetEmployeeClick();
        }
      });
    }
    target.targetEmployeesTextView = Utils.findOptionalViewAsType(source, R.id.employeesTextView, "field 'targetEmployeesTextView'", TextView.class);
    target.parentLayout = Utils.findOptionalViewAsType(source, R.id.parentLayout, "field 'parentLayout'", ViewGroup.class);
    target.addFileTextView = Utils.findOptionalViewAsType(source, R.id.addFileTextView, "field 'addFileTextView'", TextView.class);
    target.addPhotoButton = Utils.findOptionalViewAsType(source, R.id.addPhotoButton, "field 'addPhotoButton'", ImageView.class);
    // These three views get handlers but no activity field, so the activity reaches them only
    // through their listeners.
    view = source.findViewById(R.id.amountPanel);
    if (view != null) {
      view7f080075 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onAmountPanelClick();
        }
      });
    }
    view = source.findViewById(R.id.categoriesPanel);
    if (view != null) {
      view7f0800eb = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onMaterialCategoryPanelClick();
        }
      });
    }
    view = source.findViewById(R.id.portionCostButton);
    if (view != null) {
      view7f08016c = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onPortionCostButtonClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    MaterialEditActivity target = this.target;
    // A second call throws here before super.unbind runs, so the base bindings are not cleared
    // twice either.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else so that any later call stops at the guard.
    this.target = null;

    // Nulling the fields stops the activity from holding references to views of a layout that is
    // being torn down.
    target.nameEditText = null;
    target.materialTypeLayout = null;
    target.materialTypeTextView = null;
    target.materialTypeDescTextView = null;
    target.commentEditText = null;
    target.amountLayout = null;
    target.historyButton = null;
    target.amountTextView = null;
    target.portionLayout = null;
    target.portionEditText = null;
    target.unitButton = null;
    target.portionsCountTextView = null;
    target.portionCostPanel = null;
    target.costLayout = null;
    target.commonCostLayout = null;
    target.commonCostEditText = null;
    target.addMaterialCategoryTextView = null;
    target.categoriesLayoutDetailsContainer = null;
    target.totalCostTextView = null;
    target.portionPrimeTextView = null;
    target.portionCostEditText = null;
    target.priceCategoryTableLayout = null;
    target.isActiveCheckBox = null;
    target.minAmountCheckBox = null;
    target.minAmountLayout = null;
    target.minAmountEditText = null;
    target.purchaseSizeEditText = null;
    target.targetAmountEditText = null;
    target.unit2TextView = null;
    target.unit3TextView = null;
    target.unit4TextView = null;
    target.materialAlarmPanel = null;
    target.employeeLayout = null;
    target.targetEmployeesTextView = null;
    target.parentLayout = null;
    target.addFileTextView = null;
    target.addPhotoButton = null;

    // Each listener view is null-checked because any optional view may have been absent at bind
    // time.
    if (view7f0801bc != null) {
      view7f0801bc.setOnClickListener(null);
      view7f0801bc = null;
    }
    if (view7f080091 != null) {
      view7f080091.setOnClickListener(null);
      view7f080091 = null;
    }
    if (view7f080237 != null) {
      view7f080237.setOnClickListener(null);
      view7f080237 = null;
    }
    if (view7f0801d0 != null) {
      view7f0801d0.setOnClickListener(null);
      view7f0801d0 = null;
    }
    if (view7f0801bb != null) {
      ((CompoundButton) view7f0801bb).setOnCheckedChangeListener(null);
      view7f0801bb = null;
    }
    if (view7f0800f0 != null) {
      view7f0800f0.setOnClickListener(null);
      view7f0800f0 = null;
    }
    if (view7f080075 != null) {
      view7f080075.setOnClickListener(null);
      view7f080075 = null;
    }
    if (view7f0800eb != null) {
      view7f0800eb.setOnClickListener(null);
      view7f0800eb = null;
    }
    if (view7f08016c != null) {
      view7f08016c.setOnClickListener(null);
      view7f08016c = null;
    }

    // Runs last, clearing the base class's fields and listeners after this class's; the superclass
    // applies its own already-cleared guard to its target.
    super.unbind();
  }
}
