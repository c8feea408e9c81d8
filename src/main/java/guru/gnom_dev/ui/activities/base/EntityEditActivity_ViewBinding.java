package guru.gnom_dev.ui.activities.base;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

/**
 * ButterKnife binding of EntityEditActivity. saveButtonPanel, snackContainer and mainActionButton
 * are required, so the content layout must hold them; the main action button and the optional
 * save button (R.id.actionButton) both run onMainActionButtonClick.
 */
public class EntityEditActivity_ViewBinding implements Unbinder {
  private EntityEditActivity target;

  private View mainActionButtonClickView;

  private View actionButtonClickView;

  @UiThread
  public EntityEditActivity_ViewBinding(EntityEditActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EntityEditActivity_ViewBinding(final EntityEditActivity target, View source) {
    this.target = target;

    View view;
    target.saveButtonPanel = Utils.findRequiredView(source, R.id.saveButtonPanel, "field 'saveButtonPanel'");
    target.snackContainer = Utils.findRequiredView(source, R.id.snackContainer, "field 'snackContainer'");
    view = Utils.findRequiredView(source, R.id.mainActionButton, "field 'mainActionButton' and method 'onMainActionButtonClick'");
    target.mainActionButton = Utils.castView(view, R.id.mainActionButton, "field 'mainActionButton'", ImageView.class);
    mainActionButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainActionButtonClick();
      }
    });
    view = source.findViewById(R.id.actionButton);
    if (view != null) {
      actionButtonClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onMainActionButtonClick();
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    EntityEditActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.saveButtonPanel = null;
    target.snackContainer = null;
    target.mainActionButton = null;

    mainActionButtonClickView.setOnClickListener(null);
    mainActionButtonClickView = null;
    if (actionButtonClickView != null) {
      actionButtonClickView.setOnClickListener(null);
      actionButtonClickView = null;
    }
  }
}
