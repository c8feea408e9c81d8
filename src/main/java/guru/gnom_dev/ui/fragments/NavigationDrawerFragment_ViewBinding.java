/*
 * Wires the navigation drawer's views into NavigationDrawerFragment and forwards their events to
 * the fragment's handler methods. The constructor looks up each view in the source hierarchy,
 * assigns it to the matching fragment field and attaches a listener. The same view is also kept in
 * a private field of its own here. unbind later uses those private fields to detach the listeners,
 * after it has already nulled the fragment's fields. The binding is meant to be built once and
 * unbound once; a second unbind throws.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

/**
 * ButterKnife binding of NavigationDrawerFragment. Every view is required in
 * fragment_navigation_drawer1. Both menu lists get item click and long click handlers (a long
 * click is always reported as handled); the profile, settings, sync, upgrade, help and support
 * views get click handlers.
 */
public class NavigationDrawerFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null value marks the binding as cleared, which
   * is how a second unbind is detected.
   */
  private NavigationDrawerFragment target;

  /**
   * Kept apart from the fragment's own field so that unbind can still reach this view to remove
   * its listeners after it has set the fragment's fields to null.
   */
  private View navItemsListItemView;

  private View navItemsListFooterItemView;

  private View settingsButtonClickView;

  private View profileDataLayoutClickView;

  private View supportWAImageViewClickView;

  private View supportTGImageViewClickView;

  private View supportMAXImageViewClickView;

  private View upgradeButtonClickView;

  private View synchLayoutClickView;

  private View synchImageViewClickView;

  private View helpTextViewClickView;

  private View helpImageViewClickView;

  @UiThread
  public NavigationDrawerFragment_ViewBinding(final NavigationDrawerFragment target, View source) {
    this.target = target;

    View view;
    // The description string only feeds the error message; it does not select the view.
    view = Utils.findRequiredView(source, R.id.navItemsList, "field 'mDrawerListView', method 'onItemListClick', and method 'onItemListLongClick'");
    // castView also checks the class, so a view with this id that is not a ListView makes binding
    // fail.
    target.mDrawerListView = Utils.castView(view, R.id.navItemsList, "field 'mDrawerListView'", ListView.class);
    navItemsListItemView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // Only the row view and position reach the fragment; the adapter view and row id are
        // dropped.
        target.onItemListClick(p1, p2);
      }
    });
    ((AdapterView<?>) view).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onItemListLongClick(p1, p2);
        return true;
      }
    });
    // The footer list gets the same pair of listeners as the main list, routed to the footer
    // handlers.
    view = Utils.findRequiredView(source, R.id.navItemsListFooter, "field 'fDrawerListView', method 'onItemListClickFooter', and method 'onItemListLongClickFooter'");
    target.fDrawerListView = Utils.castView(view, R.id.navItemsListFooter, "field 'fDrawerListView'", ListView.class);
    navItemsListFooterItemView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onItemListClickFooter(p1, p2);
      }
    });
    ((AdapterView<?>) view).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onItemListLongClickFooter(p1, p2);
        return true;
      }
    });
    view = Utils.findRequiredView(source, R.id.settingsButton, "field 'settingsButton' and method 'onSettingsClick'");
    // Stored as a plain View with no cast, so any view type with this id is accepted.
    target.settingsButton = view;
    settingsButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Clicks pass through ButterKnife's DebouncingOnClickListener, which drops rapid repeat
        // clicks before they reach the handler.
        target.onSettingsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.profileDataLayout, "field 'profileDataLayout' and method 'onProfileDataLayoutClick'");
    target.profileDataLayout = Utils.castView(view, R.id.profileDataLayout, "field 'profileDataLayout'", LinearLayout.class);
    profileDataLayoutClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProfileDataLayoutClick();
      }
    });
    // These views get no listener, so no private click-view is kept for them and unbind only nulls
    // the fragment field.
    target.avatarImage = Utils.findRequiredViewAsType(source, R.id.avatarImage, "field 'avatarImage'", ImageView.class);
    target.defImage = Utils.findRequiredViewAsType(source, R.id.defImage, "field 'defImage'", ImageView.class);
    target.containerAvatar = Utils.findRequiredViewAsType(source, R.id.containerAvatar, "field 'containerAvatar'", CardView.class);
    target.supportButtonsPanel = Utils.findRequiredView(source, R.id.supportButtonsPanel, "field 'supportButtonsPanel'");
    view = Utils.findRequiredView(source, R.id.supportWAImageView, "field 'supportWAImageView' and method 'onSupportClick'");
    target.supportWAImageView = view;
    supportWAImageViewClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All three support icons call the same handler with the clicked view, which is the only
        // way the handler can tell them apart.
        target.onSupportClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.supportTGImageView, "field 'supportTGImageView' and method 'onSupportClick'");
    target.supportTGImageView = view;
    supportTGImageViewClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSupportClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.supportMAXImageView, "field 'supportMAXImageView' and method 'onSupportClick'");
    target.supportMAXImageView = view;
    supportMAXImageViewClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSupportClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.upgradeButton, "field 'upgradeButton' and method 'onUpgradeButtonClick'");
    target.upgradeButton = view;
    upgradeButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpgradeButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.synchLayout, "field 'synchLayout' and method 'onSynchLayoutClick'");
    target.synchLayout = view;
    synchLayoutClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSynchLayoutClick();
      }
    });
    // This icon is bound separately from synchLayout, and its clicks go to onUpgradeButtonClick,
    // the same handler as upgradeButton.
    view = Utils.findRequiredView(source, R.id.synchImageView, "field 'synchImage' and method 'onUpgradeButtonClick'");
    target.synchImage = Utils.castView(view, R.id.synchImageView, "field 'synchImage'", AppCompatImageView.class);
    synchImageViewClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpgradeButtonClick();
      }
    });
    target.synchTextView = Utils.findRequiredViewAsType(source, R.id.synchTextView, "field 'synchTextView'", TextView.class);
    target.userNameTextView = Utils.findRequiredViewAsType(source, R.id.userNameTextView, "field 'userNameTextView'", TextView.class);
    target.userEmailTextView = Utils.findRequiredViewAsType(source, R.id.userEmailTextView, "field 'userEmailTextView'", TextView.class);
    target.errorTextView = Utils.findRequiredViewAsType(source, R.id.errorTextView, "field 'errorTextView'", TextView.class);
    // The help views have no fragment field, only a listener; their description therefore names
    // just the method.
    view = Utils.findRequiredView(source, R.id.helpTextView, "method 'onHelpClick'");
    helpTextViewClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHelpClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.helpImageView, "method 'onHelpClick'");
    helpImageViewClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHelpClick();
      }
    });
  }

  @Override
  public void unbind() {
    NavigationDrawerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are nulled first; the listeners can still be removed afterwards because the private
    // click-view fields hold their own references.
    target.mDrawerListView = null;
    target.fDrawerListView = null;
    target.settingsButton = null;
    target.profileDataLayout = null;
    target.avatarImage = null;
    target.defImage = null;
    target.containerAvatar = null;
    target.supportButtonsPanel = null;
    target.supportWAImageView = null;
    target.supportTGImageView = null;
    target.supportMAXImageView = null;
    target.upgradeButton = null;
    target.synchLayout = null;
    target.synchImage = null;
    target.synchTextView = null;
    target.userNameTextView = null;
    target.userEmailTextView = null;
    target.errorTextView = null;

    ((AdapterView<?>) navItemsListItemView).setOnItemClickListener(null);
    ((AdapterView<?>) navItemsListItemView).setOnItemLongClickListener(null);
    // Both listeners come off the main list before its reference is dropped; the footer and click
    // views below follow the same pattern.
    navItemsListItemView = null;
    ((AdapterView<?>) navItemsListFooterItemView).setOnItemClickListener(null);
    ((AdapterView<?>) navItemsListFooterItemView).setOnItemLongClickListener(null);
    navItemsListFooterItemView = null;
    settingsButtonClickView.setOnClickListener(null);
    settingsButtonClickView = null;
    profileDataLayoutClickView.setOnClickListener(null);
    profileDataLayoutClickView = null;
    supportWAImageViewClickView.setOnClickListener(null);
    supportWAImageViewClickView = null;
    supportTGImageViewClickView.setOnClickListener(null);
    supportTGImageViewClickView = null;
    supportMAXImageViewClickView.setOnClickListener(null);
    supportMAXImageViewClickView = null;
    upgradeButtonClickView.setOnClickListener(null);
    upgradeButtonClickView = null;
    synchLayoutClickView.setOnClickListener(null);
    synchLayoutClickView = null;
    synchImageViewClickView.setOnClickListener(null);
    synchImageViewClickView = null;
    helpTextViewClickView.setOnClickListener(null);
    helpTextViewClickView = null;
    helpImageViewClickView.setOnClickListener(null);
    helpImageViewClickView = null;
  }
}
