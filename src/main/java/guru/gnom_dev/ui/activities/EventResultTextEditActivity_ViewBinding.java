/*
 * Connects the views of an event result text edit screen to fields of EventResultTextEditActivity
 * and sends their clicks and spinner selections to its handler methods, on top of the bindings
 * made by the base EntityEditActivity_ViewBinding. Every lookup is optional, so a layout that
 * lacks an id leaves that field null and attaches no listener, instead of failing. Views that
 * receive a listener are also kept in this object's own fields, so unbind can detach exactly those
 * listeners later. Call unbind once when the screen is torn down; a second call throws.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.EntityEditActivity_ViewBinding;

public class EventResultTextEditActivity_ViewBinding extends EntityEditActivity_ViewBinding {
  /**
   * Set by the constructor and cleared by unbind; a null value marks the binding as already
   * released.
   */
  private EventResultTextEditActivity target;

  /**
   * Each of the View fields below holds a view that received a listener, or stays null when the
   * layout lacks that id; unbind reads them to know which listeners to remove.
   */
  private View copyOrTemplateSpinnerView;

  private View addActionButtonView;

  private View deleteDateView;

  private View addRemindersLayoutView;

  private View addRemindersButtonView;

  private View addSmsRemindersLayoutView;

  private View addSmsRemindersButtonView;

  private View categoriesPanelAddView;

  private View categoriesPanelDelView;

  private View setupEventButtonView;

  /**
   * Uses the window's decor view as the search root, so any view in the activity's inflated
   * content can be found.
   */
  public EventResultTextEditActivity_ViewBinding(EventResultTextEditActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public EventResultTextEditActivity_ViewBinding(final EventResultTextEditActivity target,
      View source) {
    // The base class binds its own fields first; this constructor then fills the fields specific
    // to this screen.
    super(target, source);

    this.target = target;

    // findOptionalViewAsType returns null instead of throwing when the id is missing, so the
    // activity has to null-check these fields before use.
    target.titleEditText = Utils.findOptionalViewAsType(source, R.id.titleEditText, "field 'titleEditText'", AppCompatEditText.class);
    target.commentEditText = Utils.findOptionalViewAsType(source, R.id.commentEditText, "field 'commentEditText'", AppCompatEditText.class);
    target.setupNextDatePanel = Utils.findOptionalViewAsType(source, R.id.setupNextDatePanel, "field 'setupNextDatePanel'", ViewGroup.class);
    target.dateTitleTextView = Utils.findOptionalViewAsType(source, R.id.dateTitleTextView, "field 'dateTitleTextView'", TextView.class);
    target.dateEditText = Utils.findOptionalViewAsType(source, R.id.dateEditText, "field 'dateEditText'", EditText.class);
    target.notificationParentLayout = Utils.findOptionalViewAsType(source, R.id.notificationParentLayout, "field 'notificationParentLayout'", ViewGroup.class);
    target.smsRemindersPanel = Utils.findOptionalViewAsType(source, R.id.smsRemindersPanel, "field 'smsRemindersPanel'", ViewGroup.class);
    target.alertRemindersPanel = Utils.findOptionalViewAsType(source, R.id.alertRemindersPanel, "field 'alertRemindersPanel'", ViewGroup.class);
    target.colorLayout = Utils.findOptionalViewAsType(source, R.id.colorLayout, "field 'colorLayout'", ViewGroup.class);
    target.manageGroupsLayout = Utils.findOptionalViewAsType(source, R.id.manageGroupsLayout, "field 'manageGroupsLayout'", ViewGroup.class);
    target.addCategoryTextViewAdd = Utils.findOptionalViewAsType(source, R.id.addCategoryTextViewAdd, "field 'addCategoryTextViewAdd'", TextView.class);
    target.addCategoryTextViewDel = Utils.findOptionalViewAsType(source, R.id.addCategoryTextViewDel, "field 'addCategoryTextViewDel'", TextView.class);
    target.categoriesLayoutDetailsContainerAdd = Utils.findOptionalViewAsType(source, R.id.categoriesLayoutDetailsContainerAdd, "field 'categoriesLayoutDetailsContainerAdd'", LinearLayout.class);
    target.categoriesLayoutDetailsContainerDel = Utils.findOptionalViewAsType(source, R.id.categoriesLayoutDetailsContainerDel, "field 'categoriesLayoutDetailsContainerDel'", LinearLayout.class);
    target.eventDescrTextView = Utils.findOptionalViewAsType(source, R.id.eventDescrTextView, "field 'eventDescrTextView'", TextView.class);
    View view;
    // Found with a plain findViewById so the raw view is available for both the field and the
    // listener; castView then checks that it is a Spinner.
    view = source.findViewById(R.id.copyOrTemplateSpinner);
    target.copyOrTemplateSpinner = Utils.castView(view, R.id.copyOrTemplateSpinner, "field 'copyOrTemplateSpinner'", Spinner.class);
    // The listener is attached only when the spinner exists; otherwise the tracking field stays
    // null and unbind skips it.
    if (view != null) {
      copyOrTemplateSpinnerView = view;
      ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
          // Only the selected position is forwarded, e.g. choosing the second entry calls
          // onCopyOrTemplateSpinnerSelected(1); the view and row id are dropped.
          target.onCopyOrTemplateSpinnerSelected(p2);
        }

        // Clearing the selection is ignored, so the activity keeps whatever state the last
        // selection produced.
        @Override
        public void onNothingSelected(AdapterView<?> p0) {
        }
      });
    }
    target.copyLayout = Utils.findOptionalViewAsType(source, R.id.copyLayout, "field 'copyLayout'", ViewGroup.class);
    target.copyHeaderSwitch = Utils.findOptionalViewAsType(source, R.id.copyHeaderSwitch, "field 'copyHeaderSwitch'", SwitchCompat.class);
    target.copyCommentsSwitch = Utils.findOptionalViewAsType(source, R.id.copyCommentsSwitch, "field 'copyCommentsSwitch'", SwitchCompat.class);
    target.copyServicesSwitch = Utils.findOptionalViewAsType(source, R.id.copyServicesSwitch, "field 'copyServicesSwitch'", SwitchCompat.class);
    target.templateLayout = Utils.findOptionalViewAsType(source, R.id.templateLayout, "field 'templateLayout'", ViewGroup.class);
    view = source.findViewById(R.id.addActionButton);
    target.addActionButton = Utils.castView(view, R.id.addActionButton, "field 'addActionButton'", Button.class);
    if (view != null) {
      addActionButtonView = view;
      // DebouncingOnClickListener drops repeated clicks that arrive in quick succession, so a
      // double tap runs the handler once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddActionButtonClick();
        }
      });
    }
    target.parentLayout = Utils.findOptionalViewAsType(source, R.id.parentLayout, "field 'parentLayout'", ViewGroup.class);
    // deleteDate has no field on the activity; only its click listener is bound.
    view = source.findViewById(R.id.deleteDate);
    if (view != null) {
      deleteDateView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDeleteDateClick();
        }
      });
    }
    view = source.findViewById(R.id.addRemindersLayout);
    if (view != null) {
      addRemindersLayoutView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddRemindersClick();
        }
      });
    }
    // The reminders layout row and this button both call onAddRemindersClick, so tapping either
    // gives the same result.
    view = source.findViewById(R.id.addRemindersButton);
    if (view != null) {
      addRemindersButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddRemindersClick();
        }
      });
    }
    view = source.findViewById(R.id.addSmsRemindersLayout);
    if (view != null) {
      addSmsRemindersLayoutView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddSmsReminderClick();
        }
      });
    }
    // The SMS reminders layout and this button likewise share onAddSmsReminderClick.
    view = source.findViewById(R.id.addSmsRemindersButton);
    if (view != null) {
      addSmsRemindersButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddSmsReminderClick();
        }
      });
    }
    view = source.findViewById(R.id.categoriesPanelAdd);
    if (view != null) {
      categoriesPanelAddView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // Both category panels call the same handler and pass the clicked view, which is how the
          // activity can tell the add panel from the delete panel.
          target.onCategoriesPanelClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.categoriesPanelDel);
    if (view != null) {
      categoriesPanelDelView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onCategoriesPanelClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.setupEventButton);
    if (view != null) {
      setupEventButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSetupEventButtonClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    // Copied to a local before the field is cleared, so the rest of the method still has the
    // activity while this binding already reads as released.
    EventResultTextEditActivity target = this.target;
    // Guards against a double unbind: the first call sets target to null, so any later call throws
    // here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the view references lets the old view hierarchy be garbage collected even if the
    // activity object lives on.
    target.titleEditText = null;
    target.commentEditText = null;
    target.setupNextDatePanel = null;
    target.dateTitleTextView = null;
    target.dateEditText = null;
    target.notificationParentLayout = null;
    target.smsRemindersPanel = null;
    target.alertRemindersPanel = null;
    target.colorLayout = null;
    target.manageGroupsLayout = null;
    target.addCategoryTextViewAdd = null;
    target.addCategoryTextViewDel = null;
    target.categoriesLayoutDetailsContainerAdd = null;
    target.categoriesLayoutDetailsContainerDel = null;
    target.eventDescrTextView = null;
    target.copyOrTemplateSpinner = null;
    target.copyLayout = null;
    target.copyHeaderSwitch = null;
    target.copyCommentsSwitch = null;
    target.copyServicesSwitch = null;
    target.templateLayout = null;
    target.addActionButton = null;
    target.parentLayout = null;

    // Listeners are removed only from views that got one in the constructor, found through the
    // tracked fields; each field is then cleared.
    if (copyOrTemplateSpinnerView != null) {
      ((AdapterView<?>) copyOrTemplateSpinnerView).setOnItemSelectedListener(null);
      copyOrTemplateSpinnerView = null;
    }
    if (addActionButtonView != null) {
      addActionButtonView.setOnClickListener(null);
      addActionButtonView = null;
    }
    if (deleteDateView != null) {
      deleteDateView.setOnClickListener(null);
      deleteDateView = null;
    }
    if (addRemindersLayoutView != null) {
      addRemindersLayoutView.setOnClickListener(null);
      addRemindersLayoutView = null;
    }
    if (addRemindersButtonView != null) {
      addRemindersButtonView.setOnClickListener(null);
      addRemindersButtonView = null;
    }
    if (addSmsRemindersLayoutView != null) {
      addSmsRemindersLayoutView.setOnClickListener(null);
      addSmsRemindersLayoutView = null;
    }
    if (addSmsRemindersButtonView != null) {
      addSmsRemindersButtonView.setOnClickListener(null);
      addSmsRemindersButtonView = null;
    }
    if (categoriesPanelAddView != null) {
      categoriesPanelAddView.setOnClickListener(null);
      categoriesPanelAddView = null;
    }
    if (categoriesPanelDelView != null) {
      categoriesPanelDelView.setOnClickListener(null);
      categoriesPanelDelView = null;
    }
    if (setupEventButtonView != null) {
      setupEventButtonView.setOnClickListener(null);
      setupEventButtonView = null;
    }

    // Base bindings are released last, the reverse of the constructor, which bound them first.
    super.unbind();
  }
}
