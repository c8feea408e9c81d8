/*
 * Connects a client-edit fragment to its inflated layout. The constructor looks up each widget by
 * resource ID inside the given root, stores it in a field of the fragment, and attaches click or
 * focus listeners that forward to the fragment's handler methods. Every lookup tolerates a missing
 * ID, so one binding serves layouts that leave out some widgets; an absent widget leaves its field
 * null and gets no listener. Widgets that received a listener are also remembered in this object's
 * own fields, so unbind can later detach exactly those listeners. unbind runs once, after the
 * constructor; it clears the fragment's view fields, removes the listeners and throws on a second
 * call.
 */
package guru.gnom_dev.ui.activities.clients;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.helper.widget.Flow;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.makeramen.roundedimageview.RoundedImageView;

import guru.gnom_dev.R;

public class ClientEditCommonPageFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; non-null from construction until unbind, and a null value is how unbind
   * detects that bindings were already cleared.
   */
  private ClientEditCommonPageFragment target;

  /**
   * Each View field below remembers a widget that got a listener in the constructor, or stays null
   * if that ID was not in the layout; unbind reads them to remove only the listeners that were
   * actually registered.
   */
  private View nameEditTextView;

  private View reminderTypeLayoutView;

  private View appealEditTextView;

  private View addLeadTextViewView;

  private View leadViewButtonView;

  private View leadRemoveButtonView;

  private View addPhoneButtonView;

  private View addSocialTextViewView;

  private View infoPhonePanelView;

  private View priceCategoryLayoutView;

  private View showBalanceButtonView;

  private View addInfoContactsLayoutView;

  private View infoContactRemoveButtonView;

  /**
   * From this field on, the tracked widgets only receive a click listener; the fragment has no
   * field of its own for them, so this object holds the only reference needed for cleanup.
   */
  private View addWishLayoutView;

  private View categoriesPanelView;

  private View appealListButtonView;

  private View addNotesTextView;

  private View addNewNoteButtonView;

  private View searchNoteButtonView;

  private View showBonusHistoryView;

  private View balanceLayoutView;

  private View bonusPanelView;

  private View geoShowButtonView;

  private View editMessengersView;

  /**
   * source must be the inflated root containing these IDs, since every lookup searches only it and
   * its descendants. target is final because the anonymous listeners below capture it and call
   * back into it for as long as they stay registered.
   */
  public ClientEditCommonPageFragment_ViewBinding(final ClientEditCommonPageFragment target,
      View source) {
    this.target = target;

    // findOptionalViewAsType returns null when the ID is absent instead of throwing, and casts a
    // found view to the given class; the quoted field text only appears in the error raised when
    // the found view has the wrong type.
    target.clientScrollView = Utils.findOptionalViewAsType(source, R.id.clientScrollView, "field 'clientScrollView'", ViewGroup.class);
    target.parentLayout = Utils.findOptionalViewAsType(source, R.id.parentLayout, "field 'parentLayout'", LinearLayout.class);
    // Scratch variable reused for every widget that needs a listener, so the same found instance
    // is both stored in the fragment and registered with the listener and tracked for unbind.
    View view;
    view = source.findViewById(R.id.nameEditText);
    // castView only casts an already-found view; a null view passes through as null without error,
    // which is why the listener block below checks for null on its own.
    target.nameEditText = Utils.castView(view, R.id.nameEditText, "field 'nameEditText'", AppCompatEditText.class);
    if (view != null) {
      nameEditTextView = view;
      // A focus listener fires on both gaining and losing focus; p1 is the hasFocus flag, so the
      // handler receives true on gain and false on loss and must tell the two apart itself.
      view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View p0, boolean p1) {
          target.onNameEditTextFocusLost(p1);
        }
      });
    }
    target.clientImageView = Utils.findOptionalViewAsType(source, R.id.clientImageView, "field 'clientImageView'", RoundedImageView.class);
    target.imgHelp1 = Utils.findOptionalViewAsType(source, R.id.imgHelp1, "field 'imgHelp1'", ImageView.class);
    target.reminderTypeImage = Utils.findOptionalViewAsType(source, R.id.reminderTypeImage, "field 'reminderTypeImage'", ImageView.class);
    target.reminderTypeTextView = Utils.findOptionalViewAsType(source, R.id.reminderTypeTextView, "field 'reminderTypeTextView'", TextView.class);
    view = source.findViewById(R.id.reminderTypeLayout);
    target.reminderTypeLayout = Utils.castView(view, R.id.reminderTypeLayout, "field 'reminderTypeLayout'", ViewGroup.class);
    if (view != null) {
      reminderTypeLayoutView = view;
      // DebouncingOnClickListener ignores a click that arrives before the previous debounced click
      // has been released on the main thread, and that state is shared by every such listener, so
      // a fast double tap on one or two of these widgets runs only the first handler.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onReminderTypePanelClick();
        }
      });
    }
    target.appealLayout = Utils.findOptionalViewAsType(source, R.id.appealLayout, "field 'appealLayout'", ViewGroup.class);
    view = source.findViewById(R.id.appealEditText);
    target.appealEditText = Utils.castView(view, R.id.appealEditText, "field 'appealEditText'", AppCompatEditText.class);
    if (view != null) {
      appealEditTextView = view;
      // Passes hasFocus to the same fragment handler the name field uses, so that handler runs for
      // focus changes on either text field and cannot tell from its argument which field changed.
      view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View p0, boolean p1) {
          target.onNameEditTextFocusLost(p1);
        }
      });
    }
    target.addFileTextView = Utils.findOptionalViewAsType(source, R.id.addFileTextView, "field 'addFileTextView'", TextView.class);
    target.addPhotoButton = Utils.findOptionalViewAsType(source, R.id.addPhotoButton, "field 'addPhotoButton'", ImageView.class);
    target.addCategoriesTextView = Utils.findOptionalViewAsType(source, R.id.addCategoriesTextView, "field 'addCategoriesTextView'", TextView.class);
    target.categoriesLayoutDetailsContainer = Utils.findOptionalViewAsType(source, R.id.categoriesLayoutDetailsContainer, "field 'categoriesLayoutDetailsContainer'", LinearLayout.class);
    view = source.findViewById(R.id.addLeadTextView);
    target.addLeadTextView = Utils.castView(view, R.id.addLeadTextView, "field 'addLeadTextView'", TextView.class);
    if (view != null) {
      addLeadTextViewView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddLeadLayoutClick();
        }
      });
    }
    view = source.findViewById(R.id.leadViewButton);
    target.leadViewButton = Utils.castView(view, R.id.leadViewButton, "field 'leadViewButton'", ImageView.class);
    if (view != null) {
      leadViewButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onLeadViewButtonClick();
        }
      });
    }
    view = source.findViewById(R.id.leadRemoveButton);
    target.leadRemoveButton = Utils.castView(view, R.id.leadRemoveButton, "field 'leadRemoveButton'", ImageView.class);
    if (view != null) {
      leadRemoveButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onLeadRemoveButtonClick();
        }
      });
    }
    target.phonesListContainer = Utils.findOptionalViewAsType(source, R.id.phonesListContainer, "field 'phonesListContainer'", ViewGroup.class);
    target.onePhoneEditText = Utils.findOptionalViewAsType(source, R.id.onePhoneEditText, "field 'onePhoneEditText'", EditText.class);
    // These assign the plain findViewById result with no type check by Utils; a missing ID leaves
    // the field null, and none of these widgets gets a listener here.
    target.onePhoneCallButton = source.findViewById(R.id.onePhoneCallButton);
    target.phoneInfoTextView = source.findViewById(R.id.phoneInfoTextView);
    target.phoneButton = source.findViewById(R.id.phoneButton);
    target.searchFirstPhoneButton = source.findViewById(R.id.searchFirstPhoneButton);
    target.changePosButton = source.findViewById(R.id.changePosButton);
    view = source.findViewById(R.id.addPhoneButton);
    // Stored without castView, so any view type found under this ID is accepted; the listener is
    // still registered on the same instance that the fragment field holds.
    target.addPhoneButton = view;
    if (view != null) {
      addPhoneButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddNewPhoneClient();
        }
      });
    }
    target.notesEditPanel = Utils.findOptionalViewAsType(source, R.id.notesEditPanel, "field 'notesEditPanel'", ViewGroup.class);
    // Flow is the ConstraintLayout helper that arranges referenced views; it is bound like any
    // other optional widget and may be null in layouts without it.
    target.socialsFlow = Utils.findOptionalViewAsType(source, R.id.socialsFlow, "field 'socialsFlow'", Flow.class);
    view = source.findViewById(R.id.addSocialTextView);
    target.addSocialTextView = Utils.castView(view, R.id.addSocialTextView, "field 'addSocialTextView'", TextView.class);
    if (view != null) {
      addSocialTextViewView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddSocialsTextViewClick();
        }
      });
    }
    target.addClientDateTextView = Utils.findOptionalViewAsType(source, R.id.addClientDateTextView, "field 'addClientDateTextView'", TextView.class);
    target.commentEditText = Utils.findOptionalViewAsType(source, R.id.commentEditText, "field 'commentEditText'", EditText.class);
    // Plain lookup, like the phone widgets above: no cast check and no listener, only the
    // reference kept on the fragment.
    target.infoPhoneLayout = source.findViewById(R.id.infoPhoneLayout);
    view = source.findViewById(R.id.infoPhonePanel);
    target.infoPhonePanel = Utils.castView(view, R.id.infoPhonePanel, "field 'infoPhonePanel'", TextView.class);
    if (view != null) {
      infoPhonePanelView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onInfoPhoneClick();
        }
      });
    }
    view = source.findViewById(R.id.priceCategoryLayout);
    target.priceCategoryLayout = Utils.castView(view, R.id.priceCategoryLayout, "field 'priceCategoryLayout'", ViewGroup.class);
    if (view != null) {
      priceCategoryLayoutView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onPriceCategoryLayoutClick();
        }
      });
    }
    target.priceDiscountLayout = Utils.findOptionalViewAsType(source, R.id.priceDiscountLayout, "field 'priceDiscountLayout'", ViewGroup.class);
    target.priceCategoryImageView = Utils.findOptionalViewAsType(source, R.id.priceCategoryImageView, "field 'priceCategoryImageView'", ImageView.class);
    target.priceCategoryTextView = Utils.findOptionalViewAsType(source, R.id.priceCategoryTextView, "field 'priceCategoryTextView'", TextView.class);
    target.discountEditText = Utils.findOptionalViewAsType(source, R.id.discountEditText, "field 'discountEditText'", EditText.class);
    target.bonusLayout = Utils.findOptionalViewAsType(source, R.id.bonusLayout, "field 'bonusLayout'", ViewGroup.class);
    // Cast to TextView; since EditText extends TextView, the layout may declare either widget
    // under this ID and the cast still succeeds.
    target.bonusEditText = Utils.findOptionalViewAsType(source, R.id.bonusEditText, "field 'bonusEditText'", TextView.class);
    target.balanceTextView = Utils.findOptionalViewAsType(source, R.id.balanceTextView, "field 'balanceTextView'", TextView.class);
    target.totalBalanceTextView = Utils.findOptionalViewAsType(source, R.id.totalBalanceTextView, "field 'totalBalanceTextView'", TextView.class);
    // The balance button, the info-contacts layout and the remove button below follow the same
    // pattern as the phone button: stored uncast on the fragment and tracked here for listener
    // removal.
    view = source.findViewById(R.id.showBalanceButton);
    target.showBalanceButton = view;
    if (view != null) {
      showBalanceButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onShowBalanceClick();
        }
      });
    }
    view = source.findViewById(R.id.addInfoContactsLayout);
    target.addInfoContactsLayout = view;
    if (view != null) {
      addInfoContactsLayoutView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddInfoContactsClick();
        }
      });
    }
    target.infoContactsTextView = Utils.findOptionalViewAsType(source, R.id.infoContactsTextView, "field 'infoContactsTextView'", TextView.class);
    view = source.findViewById(R.id.infoContactRemoveButton);
    target.infoContactRemoveButton = view;
    if (view != null) {
      infoContactRemoveButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onInfoContactsRemoveClick();
        }
      });
    }
    target.geoLayout = source.findViewById(R.id.geoLayout);
    // No fragment field is set for this widget or any that follow; only the listener is attached,
    // so the fragment can react to the click but cannot reach the view through a field.
    view = source.findViewById(R.id.addWishLayout);
    if (view != null) {
      addWishLayoutView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddNotificationClick();
        }
      });
    }
    view = source.findViewById(R.id.categoriesPanel);
    if (view != null) {
      categoriesPanelView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onCategoriesClick();
        }
      });
    }
    view = source.findViewById(R.id.appealListButton);
    if (view != null) {
      appealListButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAppealListButtonClick();
        }
      });
    }
    // This widget and the add-note button below both call the same add-note handler; each has its
    // own tracked field so that both listeners are removed in unbind.
    view = source.findViewById(R.id.addNotesText);
    if (view != null) {
      addNotesTextView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddNoteClick();
        }
      });
    }
    view = source.findViewById(R.id.addNewNoteButton);
    if (view != null) {
      addNewNoteButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddNoteClick();
        }
      });
    }
    view = source.findViewById(R.id.searchNoteButton);
    if (view != null) {
      searchNoteButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSearchNoteClick();
        }
      });
    }
    view = source.findViewById(R.id.showBonusHistory);
    if (view != null) {
      showBonusHistoryView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onShowBonusHistoryClick();
        }
      });
    }
    // The balance panel and the bonus panel below have their own handlers, separate from the
    // balance button and the bonus-history widget, so a tap on a nested widget and on its panel
    // reach different methods.
    view = source.findViewById(R.id.balanceLayout);
    if (view != null) {
      balanceLayoutView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBalancePanelClick();
        }
      });
    }
    view = source.findViewById(R.id.bonusPanel);
    if (view != null) {
      bonusPanelView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBonusLayoutClick();
        }
      });
    }
    view = source.findViewById(R.id.geoShowButton);
    if (view != null) {
      geoShowButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onGeoShowButtonClick();
        }
      });
    }
    view = source.findViewById(R.id.editMessengers);
    if (view != null) {
      editMessengersView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onEditMessengers();
        }
      });
    }
  }

  /**
   * After this returns, the fragment's view fields are null and every listener registered in the
   * constructor, each of which holds the fragment, is detached from its view.
   */
  @Override
  public void unbind() {
    ClientEditCommonPageFragment target = this.target;
    // A second call throws; the target field is cleared before any other work so that repeated
    // calls fail at once instead of running the cleanup again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every fragment field set in the constructor is cleared, including ones that were already
    // null because the layout lacked them, so the fragment keeps no reference to these views after
    // unbinding.
    target.clientScrollView = null;
    target.parentLayout = null;
    target.nameEditText = null;
    target.clientImageView = null;
    target.imgHelp1 = null;
    target.reminderTypeImage = null;
    target.reminderTypeTextView = null;
    target.reminderTypeLayout = null;
    target.appealLayout = null;
    target.appealEditText = null;
    target.addFileTextView = null;
    target.addPhotoButton = null;
    target.addCategoriesTextView = null;
    target.categoriesLayoutDetailsContainer = null;
    target.addLeadTextView = null;
    target.leadViewButton = null;
    target.leadRemoveButton = null;
    target.phonesListContainer = null;
    target.onePhoneEditText = null;
    target.onePhoneCallButton = null;
    target.phoneInfoTextView = null;
    target.phoneButton = null;
    target.searchFirstPhoneButton = null;
    target.changePosButton = null;
    target.addPhoneButton = null;
    target.notesEditPanel = null;
    target.socialsFlow = null;
    target.addSocialTextView = null;
    target.addClientDateTextView = null;
    target.commentEditText = null;
    target.infoPhoneLayout = null;
    target.infoPhonePanel = null;
    target.priceCategoryLayout = null;
    target.priceDiscountLayout = null;
    target.priceCategoryImageView = null;
    target.priceCategoryTextView = null;
    target.discountEditText = null;
    target.bonusLayout = null;
    target.bonusEditText = null;
    target.balanceTextView = null;
    target.totalBalanceTextView = null;
    target.showBalanceButton = null;
    target.addInfoContactsLayout = null;
    target.infoContactsTextView = null;
    target.infoContactRemoveButton = null;
    target.geoLayout = null;

    // Listeners are removed only where a view was found, as a null tracked field means nothing was
    // registered; the two text fields had focus listeners, so they are cleared with
    // setOnFocusChangeListener rather than setOnClickListener.
    if (nameEditTextView != null) {
      nameEditTextView.setOnFocusChangeListener(null);
      nameEditTextView = null;
    }
    if (reminderTypeLayoutView != null) {
      reminderTypeLayoutView.setOnClickListener(null);
      reminderTypeLayoutView = null;
    }
    if (appealEditTextView != null) {
      appealEditTextView.setOnFocusChangeListener(null);
      appealEditTextView = null;
    }
    if (addLeadTextViewView != null) {
      addLeadTextViewView.setOnClickListener(null);
      addLeadTextViewView = null;
    }
    if (leadViewButtonView != null) {
      leadViewButtonView.setOnClickListener(null);
      leadViewButtonView = null;
    }
    if (leadRemoveButtonView != null) {
      leadRemoveButtonView.setOnClickListener(null);
      leadRemoveButtonView = null;
    }
    if (addPhoneButtonView != null) {
      addPhoneButtonView.setOnClickListener(null);
      addPhoneButtonView = null;
    }
    if (addSocialTextViewView != null) {
      addSocialTextViewView.setOnClickListener(null);
      addSocialTextViewView = null;
    }
    if (infoPhonePanelView != null) {
      infoPhonePanelView.setOnClickListener(null);
      infoPhonePanelView = null;
    }
    if (priceCategoryLayoutView != null) {
      priceCategoryLayoutView.setOnClickListener(null);
      priceCategoryLayoutView = null;
    }
    if (showBalanceButtonView != null) {
      showBalanceButtonView.setOnClickListener(null);
      showBalanceButtonView = null;
    }
    if (addInfoContactsLayoutView != null) {
      addInfoContactsLayoutView.setOnClickListener(null);
      addInfoContactsLayoutView = null;
    }
    if (infoContactRemoveButtonView != null) {
      infoContactRemoveButtonView.setOnClickListener(null);
      infoContactRemoveButtonView = null;
    }
    // Widgets without a fragment field still need their click listener removed here, since the
    // anonymous listener captures the fragment and the view would otherwise keep referencing it.
    if (addWishLayoutView != null) {
      addWishLayoutView.setOnClickListener(null);
      addWishLayoutView = null;
    }
    if (categoriesPanelView != null) {
      categoriesPanelView.setOnClickListener(null);
      categoriesPanelView = null;
    }
    if (appealListButtonView != null) {
      appealListButtonView.setOnClickListener(null);
      appealListButtonView = null;
    }
    if (addNotesTextView != null) {
      addNotesTextView.setOnClickListener(null);
      addNotesTextView = null;
    }
    if (addNewNoteButtonView != null) {
      addNewNoteButtonView.setOnClickListener(null);
      addNewNoteButtonView = null;
    }
    if (searchNoteButtonView != null) {
      searchNoteButtonView.setOnClickListener(null);
      searchNoteButtonView = null;
    }
    if (showBonusHistoryView != null) {
      showBonusHistoryView.setOnClickListener(null);
      showBonusHistoryView = null;
    }
    if (balanceLayoutView != null) {
      balanceLayoutView.setOnClickListener(null);
      balanceLayoutView = null;
    }
    if (bonusPanelView != null) {
      bonusPanelView.setOnClickListener(null);
      bonusPanelView = null;
    }
    if (geoShowButtonView != null) {
      geoShowButtonView.setOnClickListener(null);
      geoShowButtonView = null;
    }
    // Last tracked widget; any listener added to the constructor needs a matching tracked field
    // and removal block in this list, or that view keeps a path back to the fragment after unbind.
    if (editMessengersView != null) {
      editMessengersView.setOnClickListener(null);
      editMessengersView = null;
    }
  }
}
