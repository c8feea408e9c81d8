/*
 * Assigns WebViewActivity's three view fields by id and clears them on unbind. Each lookup is
 * optional, so a missing id leaves its field null rather than throwing.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class WebViewActivity_ViewBinding implements Unbinder {
  private WebViewActivity target;

  public WebViewActivity_ViewBinding(WebViewActivity target) {
    // Uses the window's decor view as the root for the lookups.
    this(target, target.getWindow().getDecorView());
  }

  public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
    this.target = target;

    target.mainWebView = Utils.findOptionalViewAsType(source, R.id.mainWebView, "field 'mainWebView'", WebView.class);
    target.progressTextView = Utils.findOptionalViewAsType(source, R.id.progressTextView, "field 'progressTextView'", TextView.class);
    target.progressBar = Utils.findOptionalViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    WebViewActivity target = this.target;
    // unbind works only once; a second call throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainWebView = null;
    target.progressTextView = null;
    target.progressBar = null;
  }
}
