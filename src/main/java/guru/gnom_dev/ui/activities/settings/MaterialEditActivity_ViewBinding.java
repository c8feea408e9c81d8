/*
 * Binds the views of a material-editing screen into fields of the activity and routes their
 * clicks, plus one checkbox's state change, to the activity's handler methods. The two-argument
 * constructor first lets the base binding attach its own views, then looks each view up by id
 * inside the given root. Most lookups are optional: a missing id leaves the field null and
 * attaches no listener. Every view that received a listener is remembered in a private field, so
 * unbind can detach exactly those listeners, clear the activity's fields and then hand over to the
 * base class.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.GnomActionBarOkActivity_ViewBinding;

/**
 * One instance serves one activity instance. unbind may run once per binding, and a second call
 * throws.
 */
public class MaterialEditActivity_ViewBinding extends GnomActionBarOkActivity_ViewBinding {
  /**
   * Non-null from construction until unbind; unbind also uses it as the marker that bindings are
   * still live.
   */
  private MaterialEditActivity target;

  /**
   * Each of these holds the view that got a listener, or stays null when that optional view was
   * absent from the layout, which tells unbind to skip it.
   */
  private View historyButtonClickView;
  private View unitButtonClickView;
  private View portionPrimeClickView;
  private View minAmountCheckBoxView;
  private View materialTypePanelClickView;
  private View amountPanelClickView;
  private View categoriesPanelClickView;
  private View employeePanelClickView;
  private View portionCostButtonClickView;

  /**
   * Searches the whole window tree from the decor view, so the activity's content must already be
   * in the window. Otherwise the optional fields stay null and the required lookups throw.
   */
  public MaterialEditActivity_ViewBinding(MaterialEditActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MaterialEditActivity_ViewBinding(final MaterialEditActivity target, View source) {
    // The base binding runs first, so its fields are set before this class's lookups start.
    super(target, source);

    this.target = target;

    // findOptionalViewAsType returns null for an id not present under source, and casts a found
    // view to the given class.
    target.coordinatorLayout = Utils.findOptionalViewAsType(source, R.id.coordinatorLayout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.nameEditText = Utils.findOptionalViewAsType(source, R.id.nameEditText, "field 'nameEditText'", EditText.class);
    target.materialTypeLayout = Utils.findOptionalViewAsType(source, R.id.materialTypeLayout, "field 'materialTypeLayout'", LinearLayout.class);
    target.materialTypeTextView = Utils.findOptionalViewAsType(source, R.id.materialTypeTextView, "field 'materialTypeTextView'", TextView.class);
    target.materialTypeDescTextView = Utils.findOptionalViewAsType(source, R.id.materialTypeDescTextView, "field 'materialTypeDescTextView'", TextView.class);
    target.commentEditText = Utils.findOptionalViewAsType(source, R.id.commentEditText, "field 'commentEditText'", AppCompatEditText.class);
    target.amountLayout = Utils.findOptionalViewAsType(source, R.id.amountLayout, "field 'amountLayout'", LinearLayout.class);
    // Views that take a listener are fetched with findViewById and then castView, which lets a
    // null result pass through to the field.
    View historyButton = source.findViewById(R.id.historyButton);
    target.historyButton = Utils.castView(historyButton, R.id.historyButton, "field 'historyButton'", FrameLayout.class);
    // The listener is attached and remembered only when the view exists. This null check is paired
    // with the one in unbind.
    if (historyButton != null) {
      historyButtonClickView = historyButton;
      // The debouncing listener drops a rapid repeated click, so a double tap does not run the
      // handler twice.
      historyButton.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onLoadBookingsButtonClick();
        }
      });
    }
    target.amountTextView = Utils.findOptionalViewAsType(source, R.id.amountTextView, "field 'amountTextView'", TextView.class);
    target.portionLayout = Utils.findOptionalViewAsType(source, R.id.portionLayout, "field 'portionLayout'", LinearLayout.class);
    target.portionEditText = Utils.findOptionalViewAsType(source, R.id.portionEditText, "field 'portionEditText'", EditText.class);
    View unitButton = source.findViewById(R.id.unitButton);
    target.unitButton = Utils.castView(unitButton, R.id.unitButton, "field 'unitButton'", Button.class);
    if (unitButton != null) {
      unitButtonClickView = unitButton;
      unitButton.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          // The only click handler here that receives the clicked view as an argument.
          target.onUnitButtonClick(v);
        }
      });
    }
    // The field and the id differ: the view with id portionAmountTextView lands in
    // portionsCountTextView.
    target.portionsCountTextView = Utils.findOptionalViewAsType(source, R.id.portionAmountTextView, "field 'portionsCountTextView'", TextView.class);
    target.portionCostPanel = Utils.findOptionalViewAsType(source, R.id.portionCostPanel, "field 'portionCostPanel'", LinearLayout.class);
    target.costLayout = Utils.findOptionalViewAsType(source, R.id.costLayout, "field 'costLayout'", LinearLayout.class);
    target.commonCostLayout = Utils.findOptionalViewAsType(source, R.id.commonCostLayout, "field 'commonCostLayout'", LinearLayout.class);
    target.commonCostEditText = Utils.findOptionalViewAsType(source, R.id.commonCostEditText, "field 'commonCostEditText'", EditText.class);
    target.addMaterialCategoryTextView = Utils.findOptionalViewAsType(source, R.id.addMaterialCategoryTextView, "field 'addMaterialCategoryTextView'", TextView.class);
    target.categoriesLayoutDetailsContainer = Utils.findOptionalViewAsType(source, R.id.categoriesLayoutDetailsContainer, "field 'categoriesLayoutDetailsContainer'", LinearLayout.class);
    target.totalCostTextView = Utils.findOptionalViewAsType(source, R.id.totalCostTextView, "field 'totalCostTextView'", TextView.class);
    View portionPrimeTextView = source.findViewById(R.id.portionPrimeTextView);
    target.portionPrimeTextView = Utils.castView(portionPrimeTextView, R.id.portionPrimeTextView, "field 'portionPrimeTextView'", TextView.class);
    if (portionPrimeTextView != null) {
      portionPrimeClickView = portionPrimeTextView;
      portionPrimeTextView.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onPortionPrimeTextViewClick();
        }
      });
    }
    target.portionCostEditText = Utils.findOptionalViewAsType(source, R.id.portionCostEditText, "field 'portionCostEditText'", EditText.class);
    target.priceCategoryTableLayout = Utils.findOptionalViewAsType(source, R.id.priceCategoryTableLayout, "field 'priceCategoryTableLayout'", LinearLayout.class);
    target.isActiveCheckBox = Utils.findOptionalViewAsType(source, R.id.isActiveCheckBox, "field 'isActiveCheckBox'", CompoundButton.class);
    View view;
    // A required lookup that throws if minAmountCheckBox is missing, so any layout used with this
    // binding must contain it. The text names the handler for that error message.
    view = Utils.findRequiredView(source, R.id.minAmountCheckBox, "method 'onMinValCheckBoxClick'");
    target.minAmountCheckBox = Utils.castView(view, R.id.minAmountCheckBox, "field 'minAmountCheckBox'", CompoundButton.class);
    minAmountCheckBoxView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onMinValCheckBoxClick(isChecked);
      }
    });
    target.minAmountLayout = Utils.findOptionalViewAsType(source, R.id.minAmountLayout, "field 'minAmountLayout'", LinearLayout.class);
    target.minAmountEditText = Utils.findOptionalViewAsType(source, R.id.minAmountEditText, "field 'minAmountEditText'", EditText.class);
    target.purchaseSizeEditText = Utils.findOptionalViewAsType(source, R.id.purchaseSizeEditText, "field 'purchaseSizeEditText'", EditText.class);
    target.targetAmountEditText = Utils.findOptionalViewAsType(source, R.id.targetAmountEditText, "field 'targetAmountEditText'", EditText.class);
    target.unit2TextView = Utils.findOptionalViewAsType(source, R.id.unit2TextView, "field 'unit2TextView'", TextView.class);
    target.unit3TextView = Utils.findOptionalViewAsType(source, R.id.unit3TextView, "field 'unit3TextView'", TextView.class);
    target.unit4TextView = Utils.findOptionalViewAsType(source, R.id.unit4TextView, "field 'unit4TextView'", TextView.class);
    // Stored as a plain View with no cast, so any view type with this id is accepted. Its absence
    // gives null.
    target.materialAlarmPanel = source.findViewById(R.id.materialAlarmPanel);
    target.stockChangesListLayout = Utils.findOptionalViewAsType(source, R.id.stockChangesListLayout, "field 'stockChangesListLayout'", LinearLayout.class);
    target.employeeLayout = Utils.findOptionalViewAsType(source, R.id.employeeLayout, "field 'employeeLayout'", LinearLayout.class);
    // As above, the id employeesTextView fills the field targetEmployeesTextView.
    target.targetEmployeesTextView = Utils.findOptionalViewAsType(source, R.id.employeesTextView, "field 'targetEmployeesTextView'", TextView.class);
    // This panel and the two that follow are never stored on the activity; only their listeners
    // matter here.
    View materialTypePanel = source.findViewById(R.id.materialTypePanel);
    if (materialTypePanel != null) {
      materialTypePanelClickView = materialTypePanel;
      materialTypePanel.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onMaterialTypePanelClick();
        }
      });
    }
    View amountPanel = source.findViewById(R.id.amountPanel);
    if (amountPanel != null) {
      amountPanelClickView = amountPanel;
      amountPanel.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onAmountPanelClick();
        }
      });
    }
    View categoriesPanel = source.findViewById(R.id.categoriesPanel);
    if (categoriesPanel != null) {
      categoriesPanelClickView = categoriesPanel;
      categoriesPanel.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onMaterialCategoryPanelClick();
        }
      });
    }
    // The second required view. Because the lookup throws when it is absent, its listener is
    // attached without a null check.
    employeePanelClickView = Utils.findRequiredView(source, R.id.employeePanel, "method 'onChooseTargetEmployeeClick'");
    employeePanelClickView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChooseTargetEmployeeClick();
      }
    });
    View portionCostButton = source.findViewById(R.id.portionCostButton);
    if (portionCostButton != null) {
      portionCostButtonClickView = portionCostButton;
      portionCostButton.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onPortionCostButtonClick();
        }
      });
    }
  }

  /**
   * Clears everything the constructor set up in this class, then lets the base binding clear its
   * part.
   */
  @Override
  public void unbind() {
    MaterialEditActivity target = this.target;
    // Reading target into a local and nulling the field before the clearing work means a repeated
    // call reaches this check and fails.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's fields drops its references to the bound views, so they are not
    // reached through the activity after unbinding.
    target.coordinatorLayout = null;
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
    target.stockChangesListLayout = null;
    target.employeeLayout = null;
    target.targetEmployeesTextView = null;

    // Optional views are cleared only when a listener was actually attached, mirroring the
    // constructor.
    if (historyButtonClickView != null) {
      historyButtonClickView.setOnClickListener(null);
      historyButtonClickView = null;
    }
    if (unitButtonClickView != null) {
      unitButtonClickView.setOnClickListener(null);
      unitButtonClickView = null;
    }
    if (portionPrimeClickView != null) {
      portionPrimeClickView.setOnClickListener(null);
      portionPrimeClickView = null;
    }
    ((CompoundButton) minAmountCheckBoxView).setOnCheckedChangeListener(null);
    minAmountCheckBoxView = null;
    if (materialTypePanelClickView != null) {
      materialTypePanelClickView.setOnClickListener(null);
      materialTypePanelClickView = null;
    }
    if (amountPanelClickView != null) {
      amountPanelClickView.setOnClickListener(null);
      amountPanelClickView = null;
    }
    if (categoriesPanelClickView != null) {
      categoriesPanelClickView.setOnClickListener(null);
      categoriesPanelClickView = null;
    }
    // Like the checkbox, this view was required, so its field is non-null at this point.
    employeePanelClickView.setOnClickListener(null);
    employeePanelClickView = null;
    if (portionCostButtonClickView != null) {
      portionCostButtonClickView.setOnClickListener(null);
      portionCostButtonClickView = null;
    }

    // The base class unbinds last, the reverse of the constructor, where it bound first.
    super.unbind();
  }
}
