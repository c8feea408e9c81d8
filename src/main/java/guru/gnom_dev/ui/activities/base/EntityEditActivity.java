/*
 * Abstract base for a screen that shows one entity (currentEntity) in either a read-only browse
 * mode or an editable form, plus static builders for the rows of the browse list. A subclass sets
 * currentEntity and the new-entity flag, then calls build(), which snapshots a full copy into
 * initialEntity and picks the starting mode; each mode change restyles the main action button and
 * either rebuilds the browse list through fillBrowseViewList or runs initEditForm and entityToForm
 * on the edit layout. The main action button switches browse to edit, and in edit mode runs
 * validateData then saveData, which in this class returns to browse. On back, formToEntity is
 * called in edit mode and the result is compared with the snapshot through equalsFull to decide
 * whether to ask about saving. currentEntity, initialEntity and the mode are written to the saved
 * instance state and read back on restore.
 */
package guru.gnom_dev.ui.activities.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.makeramen.roundedimageview.RoundedImageView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.controls.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import rx.functions.Action1;
import rx.functions.Action2;

/**
 * Generic over the entity type; currentEntity is cast to Parcelable when it is put into intents
 * and bundles, so every T used here must also implement Parcelable or those casts throw.
 */
public abstract class EntityEditActivity<T extends IEntity> extends GnomActionBarActivity implements IEntityForm {
    public static final int MODE_BROWSE = 0;
    public static final int MODE_EDIT = 1;
    @BindView(R.id.saveButtonPanel)
    View saveButtonPanel;
    @BindView(R.id.snackContainer)
    public View snackContainer;
    public T currentEntity;
    protected MenuItem overflowMenuItem;
    protected MenuItem deleteMenuItem;
    private MenuItem copyMenuItem;
    protected T initialEntity;
    /**
     * Starts at -1, which matches neither mode constant, so the first setMode call from build()
     * never short-circuits and always runs onModeChanged.
     */
    private int _mode = -1;
    /**
     * Bottom system inset recorded by the insets callback and later applied as the bottom margin
     * of containerToAddBottomInset.
     */
    private int _bottomInset;
    /**
     * Set through setDefMode; when true, build() leaves the mode chosen there instead of applying
     * getInitialMode.
     */
    private boolean isDefMode;
    private HelpDialogHelper helpDialogHelper;
    /**
     * The view that receives the bottom form padding and the inset margin: the browse list
     * container, the FrameLayout from buildEditLayout, or null after removeScrollBuildEditLayout.
     */
    private View containerToAddBottomInset;
    @BindView(R.id.mainActionButton)
    ImageView mainActionButton;
    /**
     * Read by getInitialMode and onPrepareOptionsMenu, so a subclass must set it before build()
     * for the starting mode to be chosen correctly.
     */
    private boolean isNewEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentResourceId());
    }

    @Override
    protected void defineScreenInsets() {
        // The callback records the bottom inset for updateFormOnModeChanged and returns the views
        // handed to setupInsets; containerToAddBottomInset is still null if no form or list has
        // been built yet.
        setupInsets(this, R.id.toolBarCover, 0, insets -> {
            _bottomInset = insets.bottom;
            View[] out = { mainActionButton, saveButtonPanel, containerToAddBottomInset };
            return out;
        });
    }

    protected void build() {
        // The snapshot is taken before the mode is applied, so entityToForm and any later edits
        // cannot change the copy that onBackPressed compares against.
        setupInitialClone();
        if (!isDefMode) setMode(getInitialMode());
    }

    protected int getInitialMode() {
        // Edit mode needs an editable entity plus either a new entity or the hide_empty_fields
        // setting off. For example, an existing entity with the setting on opens in browse mode,
        // the same entity with it off opens in edit mode, and a deleted entity always opens in
        // browse mode.
        return canEditEntity() && (isNewEntity() || !SettingsServices.getBool("hide_empty_fields", false)) ? MODE_EDIT : MODE_BROWSE;
    }

    protected boolean canEditEntity() {
        // A deleted entity is read-only; onModeChanged also uses this check to hide the main
        // action button.
        return !currentEntity.isDeleted();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The overflow item is hidden for new entities, delete for deleted entities, and copy when
        // getEntityDuplicate returns null; any item absent from the inflated menu is skipped.
        overflowMenuItem = menu.findItem(R.id.overflow);
        deleteMenuItem = menu.findItem(R.id.action_delete);
        copyMenuItem = menu.findItem(R.id.action_copy);
        if (overflowMenuItem != null) if (isNewEntity()) overflowMenuItem.setVisible(false);
        if (deleteMenuItem != null) if (currentEntity.isDeleted()) deleteMenuItem.setVisible(false);
        if (copyMenuItem != null) if (getEntityDuplicate() == null) copyMenuItem.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When canProcessMenuClick refuses, none of the three handled items run and the base class
        // gets the click.
        if (!canProcessMenuClick()) return super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == R.id.action_sys_list) {
            showJsonValuesDialog();
            return true;
        } else if (id == R.id.action_delete) {
            discardEntity();
            return true;
        } else if (id == R.id.action_copy) {
            copyEntity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showJsonValuesDialog() {
        // Only entities derived from BaseSynchEntity have their JSON shown; for any other entity
        // type the menu item does nothing visible.
        if (currentEntity instanceof BaseSynchEntity) {
            try {
                String json = ((BaseSynchEntity) currentEntity).toJSON().toString();
                new UserDialog().setShowImage(false).show(EntityEditActivity.this, UserDialog.GNOM_EXPRESSION_HI, json, null, false);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the form on return so the inputs show the current state of currentEntity.
        if (getMode() == MODE_EDIT) entityToForm();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Edits in the form are moved into currentEntity on pause; a failure is only printed, so
        // the pause always completes.
        if (getMode() == MODE_EDIT)
            try {
                formToEntity();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    protected void onDestroy() {
        // References are dropped and the help helper disposed before super.onDestroy, so nothing
        // keeps the entities or help dialogs alive with the destroyed activity.
        currentEntity = null;
        initialEntity = null;
        if (helpDialogHelper != null) {
            helpDialogHelper.dispose();
            helpDialogHelper = null;
        }
        super.onDestroy();
    }

    protected void setupInitialClone() {
        // Only the first call snapshots; if initialEntity was restored from saved state it is
        // kept, so the unsaved-changes check still compares against the state at first open.
        if (initialEntity == null) initialEntity = (T) currentEntity.fullCopy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Hides the soft keyboard whenever the screen stops.
        GUIUtils.hideKeyboard(this);
    }

    /* (non-Javadoc)
    * @see guru.gnom_dev.ui.activities.base.IEntityForm#getCurrentEntity()
    */
    @Override
    public IEntity getCurrentEntity() {
        return currentEntity;
    }

    // =============================================BASE
    // LOGIC=======================================
    @Override
    public void onBackPressed() {
        try {
            // If reading the form throws, the screen closes through finishCancel without the save
            // prompt.
            if (getMode() == MODE_EDIT) formToEntity();
        } catch (Exception e) {
            finishCancel();
            return;
        }
        // With changes, Yes runs onMainActionButton, which in edit mode validates and saves, and
        // No discards through finishCancel; with no snapshot or no changes the screen closes at
        // once.
        if (initialEntity != null && !initialEntity.equalsFull(currentEntity)) {
            new UserDialog().setCancelable(true).setShowImage(false).setHeader(getString(R.string.attention)).show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.no, 0, R.string.yes}, getString(R.string.data_is_changed_need_save), new DialogListener() {

                @Override
                public void onPositiveClick(Object context) {
                    onMainActionButton();
                }

                @Override
                public void onNegativeClick(Object context) {
                    finishCancel();

                }
            }, true);
        } else {
            finishCancel();
        }

    }

    /**
     * Closes with RESULT_OK and writes the entity under "result" and the flag 1 under "discard"
     * into the launching intent, so the caller can tell a discard from a normal result.
     */
    public void discardEntity() {
        GUIUtils.hideKeyboard(this);
        setResult(RESULT_OK, getIntent());
        getIntent().putExtra("result", (Parcelable) currentEntity);
        getIntent().putExtra("discard", 1);
        finish();
    }

    /**
     * Returning null here hides the copy menu item and makes copyEntity stop after saving.
     */
    protected IEntity getEntityDuplicate() {
        return null;
    }

    public void copyEntity() {
        // The current entity is validated and saved first; then a new instance of the same
        // activity class opens with the duplicate under "entity" and isNew set to true.
        if (validateData()) {
            saveData();
            IEntity dup = getEntityDuplicate();
            if (dup != null) {
                Intent intent = new Intent(this, getClass());
                intent.putExtra("entity", (Parcelable) dup);
                intent.putExtra("isNew", true);
                startActivity(intent);
            }
        }
    }

    public void saveData() {
        // In this class saving only switches to browse mode, which rebuilds the browse list from
        // currentEntity.
        setMode(MODE_BROWSE);
    }

    protected int getMode() {
        return _mode;
    }

    private void setMode(int mode) {
        // Setting the mode that is already active does nothing, so onModeChanged and the form
        // rebuild run only on a real change.
        if (_mode == mode) return;
        this._mode = mode;
        onModeChanged(mode);
    }

    protected void setDefMode(int mode, boolean isDefMode) {
        // Unlike setMode, this always runs onModeChanged, even for the current mode, and records
        // whether build() should keep this mode.
        this.isDefMode = isDefMode;
        _mode = mode;
        onModeChanged(mode);
    }

    protected void updateFormData() {
        // Re-runs the full mode handling with the current mode, rebuilding the browse list or
        // reinitialising the edit form.
        onModeChanged(getMode());
    }

    protected void onModeChanged(int mode) {
        if (mainActionButton != null) {
            // Edit mode shows a green background with a check mark; browse mode shows the rounded
            // background with an edit icon tinted in the theme subtitle color; padding is reset
            // because a new background can replace it.
            mainActionButton.setBackground(ContextCompat.getDrawable(this, mode == MODE_EDIT ? R.drawable.btn_green_r16 : R.drawable.fab_rounded));
            int padding = getResources().getDimensionPixelSize(R.dimen.dPanel_margin);
            mainActionButton.setPadding(padding, padding, padding, padding);
            // A tag of "ACTIVE_COLOR" forces the green background and green tint in either mode,
            // while the icon still follows the mode.
            if (mainActionButton.getTag() != null && mainActionButton.getTag().equals("ACTIVE_COLOR")) {
                mainActionButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_green_r16));
                mainActionButton.setColorFilter(ContextCompat.getColor(this, R.color.btn_green_txt));
            } else {
                mainActionButton.setColorFilter(ContextCompat.getColor(this, mode == MODE_EDIT ? R.color.btn_green_txt : GUIUtils.getThemeColor(this, R.attr.text_color_subtitle_new)));
            }
            mainActionButton.setImageDrawable(ContextCompat.getDrawable(this, mode == MODE_EDIT ? R.drawable.check_mark : R.drawable.edit_2));
            // The button is hidden for read-only entities, and in edit mode when hide_empty_fields
            // is on, because saveButtonPanel is shown in that case instead.
            mainActionButton.setVisibility(!canEditEntity() || mode == MODE_EDIT && SettingsServices.getBool("hide_empty_fields", false) ? View.GONE : View.VISIBLE);
        }
        if (saveButtonPanel != null)
            saveButtonPanel.setVisibility(mode == MODE_EDIT && SettingsServices.getBool("hide_empty_fields", false) ? View.VISIBLE : View.GONE);
        updateFormOnModeChanged();
    }

    protected void updateFormOnModeChanged() {
        // Order matters: initEditForm prepares the form views and help dialogs are reset before
        // entityToForm fills the inputs.
        if (getMode() == MODE_EDIT) {
            initEditForm();
            initHelpDialogs();
            entityToForm();
        } else {
            // Browse mode rebuilds the whole list from scratch, and the new container becomes the
            // target for bottom padding and inset.
            containerToAddBottomInset = fillBrowseList(getBrowseScrollContainer(), this::fillBrowseViewList);
        }
        if (containerToAddBottomInset != null) {
            // The bottom padding is dropped only when the save panel is shown (edit mode with
            // hide_empty_fields on); otherwise editable_form_bottom_padding is used. The margin
            // always equals the recorded bottom inset.
            boolean toRemovePadd = SettingsServices.getBool("hide_empty_fields", false) && getMode() == MODE_EDIT;
            containerToAddBottomInset.setPadding(containerToAddBottomInset.getPaddingStart(), containerToAddBottomInset.getPaddingTop(), containerToAddBottomInset.getPaddingEnd(), toRemovePadd ? 0 : getResources().getDimensionPixelSize(R.dimen.editable_form_bottom_padding));
            // The cast holds for both containers built here, since LinearLayout.LayoutParams and
            // FrameLayout.LayoutParams both extend MarginLayoutParams.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) containerToAddBottomInset.getLayoutParams();
            params.bottomMargin = _bottomInset;
            containerToAddBottomInset.setLayoutParams(params);
        }

    }

    @OnClick({R.id.mainActionButton, R.id.actionButton})
    @Optional
    public void onMainActionButtonClick() {
        TrackUtils.onActionSpecial(this, "BtnAction");
        GUIUtils.hideKeyboard(findViewById(R.id.mainActionButton));
        onMainActionButton();
    }

    public void onMainActionButton() {
        // The same button saves in edit mode (only if validation passes) and switches to edit mode
        // otherwise.
        if (getMode() == MODE_EDIT) {
            if (validateData()) {
                saveData();
            }
        } else setMode(MODE_EDIT);
    }

    /**
     * Clears viewGroup, adds a fresh vertical container, lets the callback append rows to a list,
     * then adds them in list order and returns the container so its padding and margin can be
     * adjusted.
     */
    public static View fillBrowseList(ViewGroup viewGroup, Action2<LayoutInflater, ArrayList<View>> vrit) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout container = addLinearLayoutToContainer(viewGroup);
        ArrayList<View> views = new ArrayList<>();
        vrit.call(inflater, views);
        for (View view : views) {
            container.addView(view);
        }
        ButterKnife.bind(viewGroup);
        return container;
    }

    public static LinearLayout addLinearLayoutToContainer(ViewGroup viewGroup) {
        // Removing the old children first keeps repeated mode switches from stacking lists inside
        // the scroll container.
        viewGroup.removeAllViews();
        Context ctx = viewGroup.getContext();
        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        ShapeDrawable divider = new ShapeDrawable();
        // The divider is a plain shape tinted with the theme separator color, sized by
        // calendar_separator_height, and drawn only between children, not before the first or
        // after the last.
        divider.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(ctx, GUIUtils.getThemeColor(ctx, R.attr.separator)), PorterDuff.Mode.SRC_IN));
        divider.setIntrinsicHeight(ctx.getResources().getDimensionPixelSize(R.dimen.calendar_separator_height));
        container.setDividerDrawable(divider);
        container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        viewGroup.addView(container);
        return container;
    }

    /**
     * Subclasses append their browse rows, in display order, to the given list, typically using
     * the static builders below.
     */
    protected abstract void fillBrowseViewList(LayoutInflater inflater, ArrayList<View> views);

    protected ViewGroup getBrowseScrollContainer() {
        return findViewById(R.id.mainScrollView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Form edits are pulled into the entity before saving, so unsaved input survives
        // recreation; the launching extras are stored under savedParamsBundle.
        if (getMode() == MODE_EDIT) formToEntity();
        outState.putParcelable("currentEntity", (Parcelable) currentEntity);
        outState.putParcelable("initialEntity", (Parcelable) initialEntity);
        outState.putBundle("savedParamsBundle", getIntent().getExtras());
        outState.putInt("mode", getMode());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Both entities are replaced with the saved copies; setMode then does nothing if the mode
        // already equals the saved one, and the keyboard is kept hidden after restore.
        currentEntity = (T) savedInstanceState.getParcelable("currentEntity");
        initialEntity = (T) savedInstanceState.getParcelable("initialEntity");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setMode(savedInstanceState.getInt("mode"));
    }

    /**
     * Replaces the scroll content with the inflated layout wrapped in a FrameLayout that receives
     * the bottom padding and inset; ButterKnife.bind(this) must follow the inflation so the
     * subclass's bound fields point at the new views.
     */
    protected void buildEditLayout(int resourceId) {
        ViewGroup scroll = getBrowseScrollContainer();
        scroll.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup view = (ViewGroup) inflater.inflate(resourceId, null);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        frameLayout.addView(view);
        containerToAddBottomInset = frameLayout;
        scroll.addView(frameLayout);
        ButterKnife.bind(this);
    }

    protected void removeScrollBuildEditLayout(int resourceId) {
        // Builds an edit layout that fills the parent without a scroll: the scroll container is
        // removed from its parent and the inflated layout is added there at full height.
        ConstraintLayout frameLayout = new ConstraintLayout(this);
        frameLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        frameLayout.setId(R.id.mainScrollView);
        ViewGroup vp = (ViewGroup) getBrowseScrollContainer().getParent();
        vp.removeView(getBrowseScrollContainer());
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup view = (ViewGroup) inflater.inflate(resourceId, null);
        FrameLayout frameLayout2 = new FrameLayout(this);
        frameLayout2.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        frameLayout2.addView(view);
        // Cleared so updateFormOnModeChanged applies no bottom padding or inset margin to this
        // layout.
        containerToAddBottomInset = null;
        vp.addView(frameLayout2);
        ButterKnife.bind(this);
    }

    private void initHelpDialogs() {
        // Each entry into edit mode disposes the previous helper before creating a new one, so
        // only one is active.
        if (helpDialogHelper != null) helpDialogHelper.dispose();
        helpDialogHelper = new HelpDialogHelper(this);
    }

    // Browse items=======================
    public static ViewGroup getBrowseItemContainer(LayoutInflater inflater, int iconResourceId) {
        // A zero icon id keeps the icon slot INVISIBLE, so it still takes space and rows stay
        // aligned.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.entity_browse_item_container, null);
        ImageView headerImage = (ImageView) view.findViewById(R.id.hImage);
        if (iconResourceId == 0) headerImage.setVisibility(View.INVISIBLE);
        else {
            headerImage.setImageDrawable(ContextCompat.getDrawable(inflater.getContext(), iconResourceId));
            headerImage.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public static ViewGroup getBrowseItemSimple(LayoutInflater inflater, CharSequence title, CharSequence subtitle, int iconResourceId) {
        // Convenience overloads: each passes null for the missing bitmap or action and 0 for
        // collapsedLines, so text is never collapsed through them.
        return getBrowseItemSimple(inflater, title, subtitle, iconResourceId, null, null);
    }

    public static ViewGroup getBrowseItemSimple(LayoutInflater inflater, CharSequence title, CharSequence subtitle, int iconResourceId, Bitmap bitmap) {
        return getBrowseItemSimple(inflater, title, subtitle, iconResourceId, bitmap, null);
    }

    public static ViewGroup getBrowseItemSimple(LayoutInflater inflater, CharSequence title, int iconResourceId) {
        // Passes a null subtitle, so fillBrowseItemBase hides the subtitle view.
        return getBrowseItemSimple(inflater, title, null, iconResourceId, null, null, 0);
    }

    public static ViewGroup getBrowseItemSimple(LayoutInflater inflater, CharSequence title, CharSequence subtitle, int iconResourceId, Bitmap bitmap, BrowseItemAction action) {
        return getBrowseItemSimple(inflater, title, subtitle, iconResourceId, bitmap, action, 0);
    }

    public static ViewGroup getBrowseItemSimple(LayoutInflater inflater, CharSequence title, CharSequence subtitle, int iconResourceId, Bitmap bitmap, BrowseItemAction action, int collapsedLines) {
        // Full form: inflates the base row layout and fills title, subtitle, icon or bitmap,
        // action and collapsing.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.entity_browse_item_base, null);
        return fillBrowseItemBase(inflater, view, title, subtitle, iconResourceId, bitmap, action, collapsedLines);
    }

    public static ViewGroup getBrowseItemSimpleFlow(LayoutInflater inflater, int iconResourceId, List<ViewGroup> items) {
        // Row whose icon is followed by the given views placed in a FlowLayout.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.entity_browse_item_flow, null);
        return fillBrowseItemBase(view, iconResourceId, items);
    }

    public static ViewGroup getBrowseItemSimpleListView(LayoutInflater inflater, int iconResourceId, Bitmap bitmap, List<ViewGroup> items) {
        // Row whose icon or bitmap is followed by the given views stacked in a LinearLayout.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.entity_browse_item_list, null);
        return fillBrowseItemBaseList(inflater.getContext(), view, iconResourceId, bitmap, items);
    }

    public static ViewGroup getBrowseItemSimpleWebView(LayoutInflater inflater, String html, boolean showImage) {
        // Row showing HTML; showImage is handed on as the preview flag of
        // fillBrowseItemWebViewBase.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.entity_browse_item_web_view, null);
        return fillBrowseItemWebViewBase(view, html, showImage);
    }

    public static ViewGroup getBrowseItemHeader(LayoutInflater inflater, CharSequence title, CharSequence subtitle, int color) {
        return getBrowseItemHeader(inflater, title, subtitle, color, 0);
    }

    public static ViewGroup getBrowseItemHeader(LayoutInflater inflater, CharSequence title, CharSequence subtitle, int color, int iconId) {
        // The cast picks the BrowseItemAction overload; a bare null would be ambiguous with the
        // Bitmap overload of the same arity.
        return getBrowseItemHeader(inflater, title, subtitle, color, iconId, (BrowseItemAction) null);
    }

    public static ViewGroup getBrowseItemHeader(LayoutInflater inflater, CharSequence title, CharSequence subtitle, int color, int iconId, Bitmap bitmap) {
        return getBrowseItemHeader(inflater, title, subtitle, color, iconId, bitmap, null);
    }

    public static ViewGroup getBrowseItemHeader(LayoutInflater inflater, CharSequence title, CharSequence subtitle, int color, int iconId, BrowseItemAction action) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.entity_browse_item_header, null);
        // The icon is first set by fillBrowseItemBase; color -1 means no tint and hides the slot
        // only when there is no icon, and any other non-zero color tints the slot with its themed
        // value.
        fillBrowseItemBase(inflater, view, title, subtitle, iconId, null, action, 0);
        ImageView headerImage = (ImageView) view.findViewById(R.id.hImage);
        if (color == -1) {
            if (iconId == 0) headerImage.setVisibility(View.INVISIBLE);
        } else if (color != 0) {
            GUIUtils.setImageColor(headerImage, GUIUtils.getThemedColor(inflater.getContext(), color));
            headerImage.setVisibility(View.VISIBLE);
        }
        // With an icon, the tint is set again: the default description color for 0 or -1,
        // otherwise the color value as given.
        if (iconId != 0) {
            headerImage.setImageDrawable(ContextCompat.getDrawable(inflater.getContext(), iconId));
            GUIUtils.setImageColor(headerImage, color == 0 || color == -1 ? ContextCompat.getColor(inflater.getContext(), GUIUtils.getThemeColor(inflater.getContext(), R.attr.fore_color_descr_def)) : color);
        }
        return view;
    }

    public static ViewGroup getBrowseItemHeader(LayoutInflater inflater, CharSequence title, CharSequence subtitle, int color, int iconId, Bitmap bitmap, BrowseItemAction action) {
        // Without a bitmap this is the plain action header above.
        if (bitmap == null)
            return getBrowseItemHeader(inflater, title, subtitle, color, iconId, action);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.entity_browse_item_header, null);
        fillBrowseItemBase(inflater, view, title, subtitle, iconId, null, action, 0);
        ImageView headerImage = (ImageView) view.findViewById(R.id.hImage);
        RoundedImageView photoImage = view.findViewById(R.id.photoImage);
        if (bitmap != null) {
            try {
                // The bitmap goes into the rounded photo view; a drawing failure is tracked and
                // the row is still returned.
                photoImage.setImageBitmap(bitmap);
                photoImage.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                TrackUtils.onAction(photoImage, "DrawBitmapError", e);
            }
        }
        // With a bitmap the header icon slot ends up visible only for a non-zero color other than
        // -1 with no icon id; every other combination hides it, either here or at the icon step
        // below.
        if (color == -1) {
            if (iconId == 0) if (bitmap == null) headerImage.setVisibility(View.INVISIBLE);
            else headerImage.setVisibility(View.GONE);
        } else if (color != 0) {
            GUIUtils.setImageColor(headerImage, GUIUtils.getThemedColor(inflater.getContext(), color));
            headerImage.setVisibility(View.VISIBLE);
        } else if (bitmap != null && iconId == 0) headerImage.setVisibility(View.GONE);
        if (iconId != 0) {
            headerImage.setImageDrawable(ContextCompat.getDrawable(inflater.getContext(), iconId));
            GUIUtils.setImageColor(headerImage, color == 0 || color == -1 ? ContextCompat.getColor(inflater.getContext(), GUIUtils.getThemeColor(inflater.getContext(), R.attr.fore_color_descr_def)) : color);
            if (bitmap != null) headerImage.setVisibility(View.GONE);
        }
        return view;
    }

    public static ViewGroup getBrowseItemHeader(LayoutInflater inflater, CharSequence title, CharSequence subtitle, int color, Drawable icon, boolean doColoring) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.entity_browse_item_header, null);
        fillBrowseItemBase(inflater, view, title, subtitle, 0, null, null, 0);
        ImageView headerImage = (ImageView) view.findViewById(R.id.hImage);
        // Color -1 hides the slot, INVISIBLE without an icon and GONE with one, though a given
        // icon makes it visible again below; a non-zero color tints it only when doColoring is
        // set.
        if (color == -1) {
            if (icon == null) headerImage.setVisibility(View.INVISIBLE);
            else headerImage.setVisibility(View.GONE);
        } else if (color != 0 && doColoring) {
            GUIUtils.setImageColor(headerImage, GUIUtils.getThemedColor(inflater.getContext(), color));
            headerImage.setVisibility(View.VISIBLE);
        } else if (icon == null)
            headerImage.setVisibility(View.GONE);
        if (icon != null) {
            try {
                // Without doColoring the transparent color is passed to setImageColor, so the
                // drawable is not tinted with the theme color.
                if (doColoring) {
                    GUIUtils.setImageColor(headerImage, color == 0 || color == -1 ? ContextCompat.getColor(inflater.getContext(), GUIUtils.getThemeColor(inflater.getContext(), R.attr.fore_color_descr_def)) : color);
                }
                else GUIUtils.setImageColor(headerImage, inflater.getContext().getColor(R.color.transparent));
                headerImage.setVisibility(View.VISIBLE);
                headerImage.setImageDrawable(icon);
            } catch (Exception e) {
                // A failure while tinting or setting the drawable is tracked and the row is still
                // returned.
                TrackUtils.onAction(headerImage, "DrawableError", e);
            }
        }
        return view;
    }

    private static ViewGroup fillBrowseItemBase(LayoutInflater inflater, ViewGroup view, CharSequence title, CharSequence subtitle, int iconResourceId, Bitmap bitmap, BrowseItemAction action, int collapsedLines) {
        // Title
        TextView textViewTitle = (TextView) view.findViewById(R.id.titleTextView);
        // An empty or null title or subtitle hides its view entirely.
        textViewTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        textViewTitle.setText(title);

        // Subtitle
        TextView textViewSubtitle = (TextView) view.findViewById(R.id.subtitleTextView);
        textViewSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        textViewSubtitle.setText(subtitle);

        ImageView imageView = (ImageView) view.findViewById(R.id.hImage);
        // A bitmap wins over the icon id; icon id 0 leaves the slot INVISIBLE (space kept), -1
        // makes it GONE (space removed).
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setColorFilter(ContextCompat.getColor(inflater.getContext(), R.color.transparent));
            imageView.setVisibility(View.VISIBLE);
        } else if (iconResourceId == 0) imageView.setVisibility(View.INVISIBLE);
        else if (iconResourceId == -1) imageView.setVisibility(View.GONE);
        else {
            imageView.setImageDrawable(ContextCompat.getDrawable(view.getContext(), iconResourceId));
            imageView.setVisibility(View.VISIBLE);
        }

        if (action != null) {
            ImageView actionButton = view.findViewById(R.id.actionButton);
            if (actionButton != null) {
                // An action with icon id 0 hides the action button.
                actionButton.setVisibility(action.getIconId() != 0 ? View.VISIBLE : View.GONE);
                if (action.getIconId() != 0) actionButton.setImageDrawable(ContextCompat
                        .getDrawable(inflater.getContext(), action.getIconId()));
                // With keepTextSelectable only the button reacts; otherwise text selection is
                // turned off and the button's parent takes the click, making the whole row the
                // target.
                if (action.keepTextSelectable) actionButton.setOnClickListener(v -> action.onClick.call(inflater.getContext()));
                else {
                    textViewTitle.setTextIsSelectable(false);
                    textViewSubtitle.setTextIsSelectable(false);
                    ((View) actionButton.getParent()).setOnClickListener(v -> action.onClick.call(inflater.getContext()));
                }
            }
        } else if (collapsedLines > 0 && ((title != null && title.length() > 100)
                || (subtitle != null && subtitle.length() > 100))) {
            textViewTitle.setEllipsize(TextUtils.TruncateAt.END);
            textViewSubtitle.setEllipsize(TextUtils.TruncateAt.END);
            // Rows start collapsed. The title's tag holds the current line limit, so a click
            // expands when it equals collapsedLines; with collapsedLines 3 the first click sees 3
            // and expands to 20 lines, the next sees 20 and collapses back to 3.
            setItemExpanded(textViewTitle, textViewSubtitle, collapsedLines, false);
            ((View) textViewTitle.getParent()).setOnClickListener(v ->
                    setItemExpanded(textViewTitle, textViewSubtitle, collapsedLines,
                            (Integer) textViewTitle.getTag(R.string.count_X) == collapsedLines));
        }
        return view;
    }

    private static void setItemExpanded(TextView tt, TextView ts, int lines, boolean isExpanded) {
        // Expanded rows show up to 20 lines and allow text selection; collapsed rows show the
        // given lines with selection off.
        if (isExpanded) lines = 20;
        tt.setTextIsSelectable(isExpanded);
        ts.setTextIsSelectable(isExpanded);
        tt.setMaxLines(lines);
        ts.setMaxLines(lines);
        // The tag on the title alone records the state for both views, read by the click handler
        // in fillBrowseItemBase.
        tt.setTag(R.string.count_X, lines);
    }

    private static ViewGroup fillBrowseItemBase(ViewGroup view, int iconResourceId, List<ViewGroup> items) {
        // Header Image
        ImageView headerImage = (ImageView) view.findViewById(R.id.hImage);
        // Same icon id rules as the base row: 0 keeps the space, -1 removes it.
        if (iconResourceId == 0) headerImage.setVisibility(View.INVISIBLE);
        else if (iconResourceId == -1) headerImage.setVisibility(View.GONE);
        else {
            headerImage.setImageDrawable(ContextCompat.getDrawable(view.getContext(), iconResourceId));
            headerImage.setVisibility(View.VISIBLE);
        }
        FlowLayout containerList = (FlowLayout) view.findViewById(R.id.containerList);
        // Items are added in list order; the FlowLayout arranges them.
        for (ViewGroup viewGroup : items) {
            containerList.addView(viewGroup);
        }
        return view;
    }

    private static ViewGroup fillBrowseItemBaseList(Context context, ViewGroup view, int iconResourceId, Bitmap bitmap, List<ViewGroup> items) {
        // Header Image
        ImageView headerImage = (ImageView) view.findViewById(R.id.hImage);
        // Same image rules as the base row: a bitmap is shown with a transparent color filter,
        // otherwise the icon id rules apply.
        if (bitmap != null) {
            headerImage.setImageBitmap(bitmap);
            headerImage.setColorFilter(ContextCompat.getColor(context, R.color.transparent));
            headerImage.setVisibility(View.VISIBLE);
        } else if (iconResourceId == 0) headerImage.setVisibility(View.INVISIBLE);
        else if (iconResourceId == -1) headerImage.setVisibility(View.GONE);
        else {
            headerImage.setImageDrawable(ContextCompat.getDrawable(view.getContext(), iconResourceId));
            headerImage.setVisibility(View.VISIBLE);
        }
        LinearLayout containerList = (LinearLayout) view.findViewById(R.id.containerList);
        for (ViewGroup viewGroup : items) {
            containerList.addView(viewGroup);
        }
        return view;
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private static ViewGroup fillBrowseItemWebViewBase(ViewGroup view, String body, Boolean isPreview) {
        // An empty or null body leaves the inflated web view unloaded.
        if (!TextUtils.isEmpty(body)) {
            WebView webView = view.findViewById(R.id.webView);
            int currentNightMode = ContextCompat.getColor(view.getContext(), GUIUtils.getThemeColor(view.getContext(), R.attr.fore_color_new));
            int backgroundColor = ContextCompat.getColor(view.getContext(), GUIUtils.getThemeColor(view.getContext(), R.attr.background_main));

            // Preview rows load the HTML unchanged; full rows get the body marked non-editable and
            // selection and touch rules inserted after the first opening style tag. replaceFirst
            // leaves the HTML unchanged where there is no matching tag.
            if (!isPreview) {
                // Add contenteditable="false" to the <body> tag
                String modifiedHtml = body.replaceFirst("<body(.*?)>", "<body$1 contenteditable=\"false\">");

                // Optionally, add additional CSS to prevent selection
                modifiedHtml = modifiedHtml.replaceFirst(
                        "<style(.*?)>",
                        "<style$1>\n" +
                                "    body {\n" +
                                "        touch-action: none;\n" +
                                "        user-select: none;\n" +
                                "        -webkit-user-select: none;\n" +
                                "        -webkit-touch-callout: none;\n" +
                                "    }\n" +
                                "</style>"
                );

                // Run after page load, the script applies the theme background and text colors as
                // #RRGGBB (the mask drops alpha, so 0xFF112233 becomes #112233) and cancels clicks
                // on checkboxes so they cannot be toggled.
                String script = "javascript:(function() { " +
                        "var body = document.body;" +
                        "body.style.backgroundColor = '" + String.format("#%06X", (0xFFFFFF & backgroundColor)) + "';" +
                        "body.style.color = '" + String.format("#%06X", (0xFFFFFF & currentNightMode)) + "';" +
                        "var checkboxes = document.querySelectorAll('input[type=\"checkbox\"]');" +
                        "checkboxes.forEach(function(checkbox) {" +
                        "   checkbox.addEventListener('click', function(event) {" +
                        "       event.preventDefault();" + // To make it non-interactive
                        "   });" +
                        "});" +
                        "})()";

                // JavaScript must be on for the javascript: URL loaded in onPageFinished to run.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        view.loadUrl(script);
                    }
                });
                // Loaded with no base URL, so the HTML is rendered from the string alone.
                webView.loadDataWithBaseURL(null, modifiedHtml, "text/html", "utf-8", null);
            } else {
                webView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
            }
        }
        return view;
    }

    public boolean isNewEntity() {
        return isNewEntity;
    }

    public void setIsNewEntity(boolean newEntity) {
        isNewEntity = newEntity;
    }

    @Override
    public void entityToForm() {
    }

    public boolean validateData() {
        // Default accepts everything, so saving and copying are never blocked unless a subclass
        // overrides this.
        return true;
    }

    protected int getContentResourceId() {
        // Layout passed to setContentView in onCreate; subclasses may supply another.
        return R.layout.activity_entity_edit;
    }

    /**
     * Hook run on each entry into edit mode, before help dialogs are reset and entityToForm is
     * called.
     */
    protected void initEditForm() {
    }

    /**
     * Rebuilds the list each call: a null or empty item list hides it and shows mainTextView
     * instead, otherwise each item becomes a badge with its title and color, in list order.
     */
    public static void fillCategoriesList(TextView mainTextView, LinearLayout list, List<PlainListEntityBase> items) {
        list.removeAllViews();
        if (mainTextView != null)
            mainTextView.setVisibility((items == null || items.size() == 0) ? View.VISIBLE : View.GONE);
        list.setVisibility((items == null || items.size() == 0) ? View.GONE : View.VISIBLE);
        if (items != null && items.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) list.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            for (PlainListEntityBase item : items) {
                list.addView(EventActivity.createBadgedItemToContainer(inflater, item.getTitle(), item.getColor(), null, null));
            }
        }
    }

    /**
     * Trailing button on a browse row: icon id 0 hides the button, and the callback receives the
     * inflater's context.
     */
    public static class BrowseItemAction {
        private final int iconId;
        private final boolean keepTextSelectable;
        private final Action1<Context> onClick;

        /**
         * The two-argument form turns text selection off, making the whole row the click target.
         */
        public BrowseItemAction(int iconId, Action1<Context> onClick) {
            this(iconId, false, onClick);
        }

        public BrowseItemAction(int iconId, boolean keepTextSelectable, Action1<Context> onClick) {
            this.iconId = iconId;
            this.keepTextSelectable = keepTextSelectable;
            this.onClick = onClick;
        }

        public int getIconId() {
            return iconId;
        }

        public Action1<Context> getOnClick() {
            return onClick;
        }
    }
}
