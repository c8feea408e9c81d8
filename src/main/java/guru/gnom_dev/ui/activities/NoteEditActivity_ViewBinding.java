/*
 * Connects NoteEditActivity's fields and click handlers to views found under a source view, and
 * disconnects them again in unbind. The constructor first lets the superclass bind its own views,
 * then fills the fields with optional lookups and attaches debouncing click listeners that call
 * the activity's handlers. It remembers each view that got a listener so unbind can remove exactly
 * those. unbind can run once per binding: it clears the target, nulls the fields, detaches the
 * listeners and then unbinds the superclass.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatEditText;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.EntityEditActivity_ViewBinding;
import guru.gnom_dev.ui.controls.FlowLayout;

/**
 * ButterKnife binding of NoteEditActivity. Every lookup is optional: the activity is first bound
 * right after activity_entity_edit is set, and only the later bind after the edit layout
 * (activity_note_content) is added finds the editor views. A missing click view gets no listener.
 */
public class NoteEditActivity_ViewBinding extends EntityEditActivity_ViewBinding {
  /**
   * Set to null by unbind; a second unbind sees null and throws.
   */
  private NoteEditActivity target;

  /**
   * This and the following four fields hold only views that were found and given a listener; they
   * stay null otherwise.
   */
  private View mainActionButtonClickView;

  private View mainButtonClickView;

  private View btnSaveClickView;

  private View itemClientsClickView;

  private View itemNotepadsClickView;

  @UiThread
  public NoteEditActivity_ViewBinding(NoteEditActivity target) {
    // Binds against the whole window, so any view in the activity's current layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NoteEditActivity_ViewBinding(final NoteEditActivity target, View source) {
    // The superclass binds its own fields first, before this class fills the note editor fields.
    super(target, source);

    this.target = target;

    View view;
    // An optional lookup returns null when the id is absent instead of throwing; the description
    // names the field in the error raised if the view has the wrong type.
    target.editorContainer = Utils.findOptionalViewAsType(source, R.id.editorContainer, "field 'editorContainer'", ViewGroup.class);
    target.parentLayout = Utils.findOptionalViewAsType(source, R.id.parentLayout, "field 'parentLayout'", ViewGroup.class);
    target.titleEditText = Utils.findOptionalViewAsType(source, R.id.titleEditText, "field 'titleEditText'", AppCompatEditText.class);
    target.containerAttachedList = Utils.findOptionalViewAsType(source, R.id.containerAttachedList, "field 'containerAttachedList'", FlowLayout.class);
    target.menuButton = Utils.findOptionalViewAsType(source, R.id.menuBtn, "field 'menuButton'", ImageButton.class);
    target.action_redo = Utils.findOptionalViewAsType(source, R.id.action_redo, "field 'action_redo'", ImageButton.class);
    target.action_redo_bottom = Utils.findOptionalViewAsType(source, R.id.action_redo_bottom, "field 'action_redo_bottom'", ImageButton.class);
    target.action_undo = Utils.findOptionalViewAsType(source, R.id.action_undo, "field 'action_undo'", ImageButton.class);
    target.action_undo_bottom = Utils.findOptionalViewAsType(source, R.id.action_undo_bottom, "field 'action_undo_bottom'", ImageButton.class);
    // Looked up with plain findViewById, so unlike the fields above it gets no type check with a
    // field description.
    target.snackContainer = source.findViewById(R.id.snackContainer);
    view = source.findViewById(R.id.mainActionButton);
    if (view != null) {
      mainActionButtonClickView = view;
      // ButterKnife's debouncing listener drops further clicks until the main thread has handled
      // the first, so a quick double tap fires the handler once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onMainActionButtonClick();
        }
      });
    }
    // mainButton and mainActionButton both run onMainActionButtonClick, so either view in the
    // layout triggers the same action.
    view = source.findViewById(R.id.mainButton);
    if (view != null) {
      mainButtonClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onMainActionButtonClick();
        }
      });
    }
    view = source.findViewById(R.id.btnSave);
    if (view != null) {
      btnSaveClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSaveButtonClick();
        }
      });
    }
    view = source.findViewById(R.id.itemClients);
    if (view != null) {
      itemClientsClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.selectClient();
        }
      });
    }
    // Each handler listed here must exist on NoteEditActivity and be reachable from this package.
    view = source.findViewById(R.id.itemNotepads);
    if (view != null) {
      itemNotepadsClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.selectNotepads();
        }
      });
    }
  }

  @Override
  public void unbind() {
    NoteEditActivity target = this.target;
    // Guards against a repeated unbind, which would otherwise null fields a newer binding has set.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to views that are being torn down.
    target.editorContainer = null;
    target.parentLayout = null;
    target.titleEditText = null;
    target.containerAttachedList = null;
    target.menuButton = null;
    target.action_redo = null;
    target.action_redo_bottom = null;
    target.action_undo = null;
    target.action_undo_bottom = null;
    target.snackContainer = null;

    // Only views that received a listener are touched; removing the listeners stops them from
    // keeping the activity reachable.
    if (mainActionButtonClickView != null) {
      mainActionButtonClickView.setOnClickListener(null);
      mainActionButtonClickView = null;
    }
    if (mainButtonClickView != null) {
      mainButtonClickView.setOnClickListener(null);
      mainButtonClickView = null;
    }
    if (btnSaveClickView != null) {
      btnSaveClickView.setOnClickListener(null);
      btnSaveClickView = null;
    }
    if (itemClientsClickView != null) {
      itemClientsClickView.setOnClickListener(null);
      itemClientsClickView = null;
    }
    if (itemNotepadsClickView != null) {
      itemNotepadsClickView.setOnClickListener(null);
      itemNotepadsClickView = null;
    }

    // The superclass unbinds last, clearing the fields it bound in its own constructor.
    super.unbind();
  }
}
