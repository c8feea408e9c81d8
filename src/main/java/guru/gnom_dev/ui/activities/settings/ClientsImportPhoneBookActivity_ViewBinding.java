/*
 * Connects `ClientsImportPhoneBookActivity` to its layout by looking up `parent`, `progressBar`
 * and `noResultTextView` by id, each of which may stay null. If `mainSaveButton` exists, clicks on
 * it call `importClient` through a debouncing listener. `unbind` clears these fields and the
 * button listener, and it can run only once.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class ClientsImportPhoneBookActivity_ViewBinding implements Unbinder {
  private ClientsImportPhoneBookActivity target;

  private View mainSaveButton;

  @UiThread
  public ClientsImportPhoneBookActivity_ViewBinding(ClientsImportPhoneBookActivity target) {
    // Uses the window's decor view as the root to search for the views.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ClientsImportPhoneBookActivity_ViewBinding(final ClientsImportPhoneBookActivity target, View source) {
    this.target = target;

    View view;
    target.parent = Utils.findOptionalViewAsType(source, R.id.parent, "field 'parent'", ViewGroup.class);
    target.progressBar = Utils.findOptionalViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.noResultTextView = Utils.findOptionalViewAsType(source, R.id.noResultTextView, "field 'noResultTextView'", TextView.class);
    // The button is optional. Without it no click handler is set and `mainSaveButton` stays null,
    // so `unbind` skips it.
    view = source.findViewById(R.id.mainSaveButton);
    if (view != null) {
      mainSaveButton = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.importClient();
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    ClientsImportPhoneBookActivity target = this.target;
    // A second `unbind` call throws, because `target` is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.parent = null;
    target.progressBar = null;
    target.noResultTextView = null;

    if (mainSaveButton != null) {
      mainSaveButton.setOnClickListener(null);
      mainSaveButton = null;
    }
  }
}
