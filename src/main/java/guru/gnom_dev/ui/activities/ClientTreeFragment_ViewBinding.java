package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

/**
 * ButterKnife binding of ClientTreeFragment: the client list and its progress bar are both
 * required in fragment_client_tree.
 */
public class ClientTreeFragment_ViewBinding implements Unbinder {
  private ClientTreeFragment target;

  @UiThread
  public ClientTreeFragment_ViewBinding(ClientTreeFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ClientTreeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.progressBar = null;
  }
}
