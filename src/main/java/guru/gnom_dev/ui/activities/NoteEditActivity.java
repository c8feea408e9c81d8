/*
 * Runs the screen that shows and edits one note: a title field, a rich-text body, and a panel of
 * attached notepads (categories) and linked clients. onCreate loads the note from the launching
 * intent and builds the screen. initEditForm then sets up the popup menu and the editor, and loads
 * linked clients on a background task to fill the panel. The panel keeps containerAttachedList and
 * the attachedViews list in step, and hiddenBtn collapses everything after the first three items.
 * Saving goes through validateData and saveData, which rely on formToEntity having copied widget
 * text into currentEntity first. saveData writes the note, starts a sync, returns the note in the
 * result intent and finishes.
 */
package guru.gnom_dev.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.NoteServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.NoteCategoryEntity;
import guru.gnom_dev.entities_pack.NoteSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.adapters.RichEditContainerHelper;
import guru.gnom_dev.ui.controls.FlowLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.wasabeef.richeditor.RichEditor;

/**
 * Edits the NoteSynchEntity held in the base class's currentEntity. initialEntity, also from the
 * base class, is what equalsFull compares against to decide whether anything changed.
 */
public class NoteEditActivity extends ColoredEntityEditActivity<NoteSynchEntity> {

    public final static int NOTE_EDIT_ACTIVITY = 2022;

    /**
     * Request code for the client search screen started by searchClients, matched again in
     * onActivityResult.
     */
    private final static int CLIENTS_SELECT_ACTIVITY = 11;

    /**
     * Link kind stored as the second value of a note's linked-id pairs; getLinkedClients keeps
     * only pairs with this kind and addLinkedId writes it for newly chosen clients.
     */
    private static final int ATTACHED_CLIENT  = 2;

    @BindView(R.id.editorContainer)
    ViewGroup editorContainer;
    @BindView(R.id.parentLayout)
    ViewGroup parentLayout;

    @BindView(R.id.titleEditText)
    AppCompatEditText titleEditText;

    @BindView(R.id.containerAttachedList)
    FlowLayout containerAttachedList;

    @BindView(R.id.menuBtn)
    ImageButton menuButton;

    @BindView(R.id.action_redo)
    ImageButton action_redo;

    @BindView(R.id.action_redo_bottom)
    ImageButton action_redo_bottom;

    @BindView(R.id.action_undo)
    ImageButton action_undo;

    @BindView(R.id.action_undo_bottom)
    ImageButton action_undo_bottom;

    @BindView(R.id.snackContainer)
    View snackContainer;

    /**
     * Kept as a field so onDestroy can dismiss it if it is still showing.
     */
    private PopupMenu popupMenu;
    /**
     * True while panel items after the first three are collapsed (GONE); hiddenBtn resets it to
     * true whenever three or fewer items remain.
     */
    private boolean hiddenPanel = true;
    /**
     * Created in initEditForm, so it stays null until the edit form exists; the null checks in
     * validateData, formToEntity and entityToForm depend on that.
     */
    private RichEditContainerHelper richEditContainerHelper;
    /**
     * The "+N" / "..." toggle appended after the panel items; hiddenBtn removes and recreates it
     * on every change, so at most one is in the container.
     */
    private TextView hiddenItemsTextView;
    /**
     * Panel item views in the order they were added, without the toggle text view; deleteView
     * indexes into this list, not into the container.
     */
    private List<View> attachedViews = new ArrayList<>();

    /**
     * Read from the "saveNewOnClose" extra, default true; when false, saveData does not persist a
     * new note but still returns it in the result intent.
     */
    private boolean _saveOnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before isNewEntity() is read on the next line, because it sets the new/existing
        // flag from the intent.
        initializeEntity();
        if (!isNewEntity())
            setDefMode(0, true);
        build();
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(android.R.id.content, android.R.id.content);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void initializeEntity() {
        // The caller may pass the note under "entity"; with no extra a blank note is created.
        currentEntity = getIntent().getParcelableExtra("entity");
        if (currentEntity == null)
            currentEntity = new NoteSynchEntity();
        // A note with no id is always new; the "isNew" extra can force a note that has an id to be
        // treated as new as well.
        boolean isNew = TextUtils.isEmpty(currentEntity.id) || getIntent().getBooleanExtra("isNew", false);
        setIsNewEntity(isNew);

        // Only new notes with no categories get the default category ids; existing notes keep an
        // empty category list.
        if (isNew && currentEntity.getCategories().size() == 0)
            currentEntity.setCategories(NoteCategoryEntity.getDefaultIds());

        _saveOnClose = getIntent().getBooleanExtra("saveNewOnClose", true);

        String str;
        // A note whose title equals its body (as saveData can produce for short texts) shows the
        // generic note caption instead of repeating the body.
        if (TextUtils.isEmpty(currentEntity.title) || TextUtils.equals(currentEntity.title, currentEntity.body))
            str = getString(R.string.note_text);
        else
            str = currentEntity.title;

        setTitle(str);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_edit_entity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Copy and delete from the toolbar menu are handled here; every other item falls through
        // to the base class.
        switch (id)
        {
            case R.id.action_copy:
                copyEntity();
                return true;
            case R.id.action_delete:
                onDeleteItem();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onDeleteItem() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ensure_data_delete_message);
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
        // The status is set before saveData so the note is stored as deleted; saveData itself
        // finishes the activity with the result.
        builder.setPositiveButton(R.string.yes, (dialog, id) -> {
            currentEntity.status = NoteSynchEntity.STATUS_DELETED;
            saveData();
            discardEntity();
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (popupMenu != null)
            popupMenu.dismiss();
    }

    @Override
    public boolean validateData() {
        formToEntity();
        // formToEntity runs first so the checks below see what is on screen; a note with neither
        // title nor body fails validation silently.
        if (TextUtils.isEmpty(currentEntity.title) && TextUtils.isEmpty(currentEntity.body))
            return false;

        // content is limited to 64K bytes
        if (richEditContainerHelper != null && !TextUtils.isEmpty(richEditContainerHelper.getContent())
                && richEditContainerHelper.getContent().getBytes(StandardCharsets.UTF_8).length >= 65536) {
            GUIUtils.makeSnack(this, getText(R.string.too_much_data_to_keep).toString());
            return false;
        }
        return true;
    }

    @Override
    public void saveData() {
        // set title from content
        if (titleEditText != null && TextUtils.isEmpty(titleEditText.getText()))
        {
            String title = richEditContainerHelper.removeHtmlTags(richEditContainerHelper.getContent());
            // Words are split on single spaces only. For "Buy milk and bread today" this gives
            // five parts, so the title becomes "Buy milk and bread"; with three words or fewer the
            // whole stripped text becomes the title.
            String[] arr = title.split(" ");
            if (arr.length > 3)
            {
                StringBuilder sb = new StringBuilder();
                // Since arr.length is already above 3 here, amount is always 4.
                int amount = Math.min(4, arr.length);
                for (int i = 0; i < amount; i++){
                    sb.append(arr[i]);
                    if (i < amount-1)
                        sb.append(" ");
                }
                currentEntity.title = sb.toString();
            } else {
                currentEntity.title = title;
            }
        }

        // Unchanged notes are not written and the caller gets RESULT_CANCELED. The title
        // derivation above has already run, so a derived title counts as a change if it differs
        // from the stored one.
        if ((initialEntity != null) && initialEntity.equalsFull(currentEntity))
        {
            setResult(RESULT_CANCELED, getIntent());
        }
        else
        {
            // Existing notes are always written; new notes only when _saveOnClose allows. The
            // edited stamp is in seconds since the epoch.
            if (!currentEntity._isNew || _saveOnClose) {
                currentEntity.edited = System.currentTimeMillis() / 1000;
                new NoteServices().insertOrUpdate(currentEntity);
                // запустить обмен с сервером
                DataSynchService.start(this);
            }

            // RESULT_OK is returned even when a new note was not persisted, so the caller can take
            // the note from the "entity" extra.
            setResult(RESULT_OK, getIntent());
        }

        /* hide keyboard */
        GUIUtils.hideKeyboard(titleEditText);
        // Both result paths put the current note back into the launching intent that was passed to
        // setResult, so the caller reads it from there.
        getIntent().putExtra("entity", currentEntity);
        finish();
    }

    @Override
    protected IEntity getEntityDuplicate() {
        // The copy has its id cleared so it is treated as a new note when saved.
        NoteSynchEntity newJust = (NoteSynchEntity) currentEntity.fullCopy();
        newJust.id = null;
        return newJust;
    }

    @Override
    public IEntity getCurrentEntity()
    {
        return currentEntity;
    }

    @Override
    public void formToEntity() {
        // Widget text is copied into the entity only in mode 1. In any other mode the entity is
        // left as it is, which is what the equality checks in saveData and onBackPressed then
        // compare.
        if (getMode() == 1)
        {
            currentEntity.title = titleEditText.getText().toString();
            if (richEditContainerHelper != null)
                currentEntity.body = richEditContainerHelper.getContent();
        }
    }

    @Override
    protected void fillBrowseViewList(final LayoutInflater inflater, final ArrayList<View> viewGroupList) {
        try {
            List<NoteCategoryEntity> categories = currentEntity.getCategories();
            if (categories.size() > 0) {
                ViewGroup item = getBrowseItemContainer(inflater, R.drawable.book_open);
                // A copy of the category list is passed so the rows cannot change the note's own
                // list.
                fillCategoriesList(null, item.findViewById(R.id.containerLayout), new ArrayList<>(categories));
                viewGroupList.add(item);
            }

            // Clients come from a lookup by note id here, not from the note's linked ids as in the
            // edit panel.
            List<ClientSynchEntity> clients = ClientServices.getClientsByNote(currentEntity.id);
            List<ViewGroup> clientViewList;
            if (clients.size() > 0) {
                clientViewList = new ArrayList<>();
                for (final ClientSynchEntity client : clients) {
                    ViewGroup list = (ViewGroup) inflater.inflate(R.layout.item_attached_list_note, null);
                    ((TextView) list.findViewById(R.id.titleTextView)).setText(client.getName(this));
                    if (client.getCategories() != null && client.getCategories().size() > 0) {
                        ImageView imageView = list.findViewById(R.id.imageData);
                        GUIUtils.setImageColor(imageView, client.getCategories().get(0).getColor());
                        imageView.setVisibility(View.VISIBLE);
                    }
                    // Tapping a client opens its edit screen with the "hideDelete" flag set.
                    list.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(DBTools.getContext(), ClientEditActivity.class);
                            intent.putExtra("client", client);
                            intent.putExtra("hideDelete", 1);
                            startActivity(intent);
                        }
                    });
                    clientViewList.add(list);
                }
                viewGroupList.add(getBrowseItemSimpleFlow(inflater, R.drawable.user, clientViewList));
            }
            if (!TextUtils.isEmpty(currentEntity.body))
                viewGroupList.add(getBrowseItemSimpleWebView(inflater, currentEntity.body, false));
        }
        catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    protected void initEditForm() {
        // The steps below use bound views such as editorContainer, menuButton and titleEditText,
        // so they run after the note layout is built.
        super.initEditForm();
        removeScrollBuildEditLayout(R.layout.activity_note_content);

        // initialize buttons in the bar
        initMenu();

        // initialize the rich text editor
        richEditContainerHelper = new RichEditContainerHelper(editorContainer);

        // hide save button
        hideSaveButton();

        // While the title has focus the bottom undo/redo buttons show and the top ones hide; when
        // focus leaves, the two sets swap back.
        titleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                action_undo.setVisibility(b ? View.GONE : View.VISIBLE);
                action_redo.setVisibility(b ? View.GONE : View.VISIBLE);
                action_undo_bottom.setVisibility(b ? View.VISIBLE : View.GONE);
                action_redo_bottom.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });

        // The panel is filled later by the background task, not within this call.
        configurationNewNote();
        executeClientEntityTask();
    }

    private void configurationNewNote() {
        // A new note opens with the keyboard on the editor and without the menu button, so delete
        // is not offered before the note exists.
        if (isNewEntity()) {
            GUIUtils.showKeyboard((RichEditor) findViewById(R.id.editor), false);
            menuButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // If reading the form fails, the screen closes without saving rather than risking a
        // partial note.
        try {
            if (getMode() == 1)
                formToEntity();
        } catch (Exception ex) {
            finishCancel();
            return;
        }

        // With no initial copy to compare against, or no change, the screen closes without asking.
        if (initialEntity == null || initialEntity.equalsFull(currentEntity))
            finishCancel();
        else
        {
            // A changed note that is now completely empty is dropped without the save prompt.
            if (TextUtils.isEmpty(currentEntity.title) && TextUtils.isEmpty(currentEntity.body))
            {
                finishCancel();
            }
            else
            {
                new UserDialog().setCancelable(true)
                        .setShowImage(false)
                        .setHeader(getString(R.string.attention))
                        .show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.no, 0, R.string.yes}, getString(R.string.data_is_changed_need_save), new DialogListener() {
                            @Override
                            public void onPositiveClick(Object param) {
                                // "Yes" goes through the base class's main action; "no" closes
                                // without saving.
                                onMainActionButton();
                            }

                            @Override
                            public void onNegativeClick(Object param) {
                                finishCancel();
                            }
                        }, true);
            }
        }
    }

    private void initMenu() {
        // The popup menu replaces the toolbar, which is hidden here.
        mActionBarToolbar.setVisibility(View.GONE);

        // initialize the buttons in the bar
        popupMenu = new PopupMenu(this, menuButton);
        // Reflection reads PopupMenu's private "mPopup" helper and calls setForceShowIcon(true) on
        // it so the items show their icons. Any failure is only printed, and the menu still works
        // without icons.
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> cls = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = cls.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.activity_popup_menu_note_rich_edit, popupMenu.getMenu());
        // Hides delete for an already deleted note and always hides copy, before the menu is first
        // shown.
        onPrepareOptionsPopupMenu(popupMenu);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu.show();
            }
        });
        // Only delete is handled; returning false lets other items fall through.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_delete) {
                    onDeleteItem();
                    return true;
                }

                return false;
            }
        });
    }

    private void showAttachedPanel(List<ClientSynchEntity> clients, List<NoteCategoryEntity> notepads) {
        // The container is cleared, but attachedViews is not. This matches use at startup, when
        // attachedViews is still empty.
        containerAttachedList.removeAllViews();
        // fill a category
        addNoteCategoryPanel(notepads);
        // fill a clients
        addNewClientViews(clients);
    }

    /**
     * Recreates the collapse toggle to match attachedViews. Above three items it shows "+N" (N =
     * items beyond three), or "..." in bold once there are more than six. For example, 5 items
     * give "+2" and 8 items give "...".
     */
    private void hiddenBtn() {
        // The old toggle is removed first so a fresh one can be appended at the end, after the
        // newest item.
        if (hiddenItemsTextView != null)
            containerAttachedList.removeView(hiddenItemsTextView);
        if (attachedViews.size() > 3) {
            hiddenItemsTextView = new TextView(NoteEditActivity.this);
            int margin = (int) getResources().getDimension(R.dimen.dPanel_margin_half);
            // The counts are captured as finals, so the click handler keeps using the sizes from
            // when this toggle was built.
            final int hiddenItemsSize = attachedViews.size();
            final int countHiddenView = hiddenItemsSize - 3;
            if (hiddenItemsSize > 6) {
                hiddenItemsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                hiddenItemsTextView.setTypeface(Typeface.DEFAULT_BOLD);
                hiddenItemsTextView.setGravity(Gravity.CENTER);
                hiddenItemsTextView.setPadding(margin, 1, margin, 1);
                // An expanded panel shows "<<", or "-N" for seven or fewer items, so the label
                // always offers the opposite action.
                hiddenItemsTextView.setText(hiddenPanel ? "..." : "<<");
            } else {
                hiddenItemsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                hiddenItemsTextView.setPadding(margin, margin, margin, 0);
                hiddenItemsTextView.setText(hiddenPanel ? ("+" + countHiddenView) : ("-" + countHiddenView));
            }

            hiddenItemsTextView.setTextColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(DBTools.getContext(), R.attr.fore_color_descr_def)));
            hiddenItemsTextView.setVisibility(View.VISIBLE);
            hiddenItemsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hiddenPanel) {
                        hiddenPanel = false;
                        // Expanding shows every GONE child of the container.
                        for (int i = 0; i < containerAttachedList.getChildCount(); i++) {
                            View v = containerAttachedList.getChildAt(i);
                            if (v.getVisibility() == View.GONE)
                                v.setVisibility(View.VISIBLE);
                        }
                        hiddenItemsTextView.setText(hiddenItemsSize > 6 ? "<<" : ("-" + countHiddenView));
                    } else {
                        hiddenPanel = true;
                        // Collapsing hides visible children at container index 3 and above. That
                        // includes this toggle itself when it sits there; for example, with 5
                        // items it is at index 5.
                        for (int i = 0; i < containerAttachedList.getChildCount(); i++) {
                            View v = containerAttachedList.getChildAt(i);
                            if (v.getVisibility() == View.VISIBLE && i > 2) {
                                v.setVisibility(View.GONE);
                            }
                        }
                        hiddenItemsTextView.setText(hiddenItemsSize > 6 ? "..." : ("+" + countHiddenView));
                    }
                    // Re-shows the toggle, which the collapse loop above may have just hidden.
                    hiddenItemsTextView.setVisibility(View.VISIBLE);
                }
            });

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hiddenItemsTextView.setLayoutParams(lp);

            containerAttachedList.addView(hiddenItemsTextView);
        } else
            hiddenPanel = true;
    }

    private void addNoteCategoryPanel(List<NoteCategoryEntity> categoryNote){
        // Any existing category rows are removed before the given list is added, so calling this
        // again replaces them instead of duplicating them.
        List<Integer> categoryPosition = new ArrayList<>();
        for(int i = 0; i < attachedViews.size(); i++)
            if (TextUtils.equals(attachedViews.get(i).getTag().toString(), "category"))
                categoryPosition.add(i);

        // Deletion runs from the highest index down so the indices still waiting in
        // categoryPosition stay valid as earlier rows are removed.
        for (int i = categoryPosition.size()-1; i >= 0; i--)
            deleteView(categoryPosition.get(i));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int position = attachedViews.size();
        // One unchecked flag per entry of the note_entity_setting array, passed to setMultiple for
        // the item dialog.
        ArrayList<Boolean> selected = new ArrayList<>();
        final List<String> setting = Arrays.asList(getResources().getStringArray(R.array.note_entity_setting));
        for (String str: setting)
            selected.add(false);

        // fill a category
        if (categoryNote.size() > 0) {
            for (int i = 0; i < categoryNote.size(); i++) {
                ConstraintLayout itemLayout = (ConstraintLayout) inflater.inflate(R.layout.item_attached_list_note, null);
                TextView titleTextView = itemLayout.findViewById(R.id.titleTextView);
                titleTextView.setTextColor(getColor(R.color.btn_green_txt));

                final ConstraintLayout panel = itemLayout.findViewById(R.id.panelData);
                final int finalI = i;
                titleTextView.setText(categoryNote.get(i).getTitle());
                // Colored categories tint the row with their theme-adjusted color and keep green
                // text; a category with color 0 gets no tint and uses the theme's text color.
                if (categoryNote.get(i).getColor() != 0)
                    panel.setBackgroundTintList(ColorStateList.valueOf(GUIUtils.getThemedColor(DBTools.getContext(), categoryNote.get(i).getColor())));
                else
                    titleTextView.setTextColor(getColor(GUIUtils.getThemeColor(this, R.attr.fore_color_new)));

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (setting.size() > 0) {
                            CustomAlertDialog dialog = new CustomAlertDialog()
                                    .setUp(NoteEditActivity.this, setting, list -> {})
                                    .setTitle(categoryNote.get(finalI).getTitle())
                                    .onItemClick((s) -> {
                                        // The chosen entry's position in the setting array picks
                                        // the action: 0 unlinks this category and removes its row,
                                        // 1 reopens the notepad picker. Any other position does
                                        // nothing.
                                        int id = setting.indexOf(s);
                                        switch (id) {
                                            case 0:
                                                currentEntity.removeCategory(categoryNote.get(finalI).id);
                                                // indexOf returns -1 if the row was already removed,
                                                // for example by "delete all"; deleteView ignores
                                                // that.
                                                deleteView(attachedViews.indexOf(itemLayout));
                                                return true;
                                            case 1:
                                                selectNotepads();
                                                return true;
                                        }
                                        return true;
                                    });
                            dialog.setNeutralButton(getString(R.string.delete_all), () -> {
                                deleteAllNote(categoryNote);
                            })
                                    .setMultiple(selected)
                                    .show();
                            dialog.hideNegativeButton();
                        }
                    }
                });

                // The tag lets later passes find category rows among client rows in attachedViews.
                itemLayout.setTag("category");
                containerAttachedList.addView(itemLayout);
                attachedViews.add(itemLayout);
                // Rows after the third are added hidden while the panel is collapsed.
                if (attachedViews.size() > 3) {
                    if (hiddenPanel) {
                        itemLayout.setVisibility(View.GONE);
                    }
                }
            }

            // Runs once after the loop so the toggle ends up after the last new row with the final
            // count.
            hiddenBtn();
        }
    }

    /**
     * Appends rows for the given clients without removing existing ones, so callers pass only
     * clients not yet shown. A null or empty list changes nothing.
     */
    private void addNewClientViews(List<ClientSynchEntity> clients) {
        if (clients != null && clients.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int position = attachedViews.size();
            // clients
            for (int i = 0; i < clients.size(); i++){
                ConstraintLayout itemLayout = (ConstraintLayout) inflater.inflate(R.layout.item_attached_list_note, null);
                TextView tv = itemLayout.findViewById(R.id.titleTextView);
                tv.setText(clients.get(i).getName(this));
                if (clients.get(i).getCategories() != null && clients.get(i).getCategories().size() > 0) {
                    ImageView imageView = itemLayout.findViewById(R.id.imageData);
                    GUIUtils.setImageColor(imageView, clients.get(i).getCategories().get(0).getColor());
                    imageView.setVisibility(View.VISIBLE);
                }

                ArrayList<Boolean> selected = new ArrayList<>();
                final List<String> setting = Arrays.asList(getResources().getStringArray(R.array.note_entity_setting));
                for (String str: setting)
                    selected.add(false);

                final int finalI = i;
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (setting.size() > 0) {
                            CustomAlertDialog dialog = new CustomAlertDialog()
                                    .setUp(NoteEditActivity.this, setting, list -> {})
                                    .setTitle(clients.get(finalI).getName(DBTools.getContext()))
                                    .onItemClick((s) -> {
                                        // Entry 0 unlinks the client from the note and removes its
                                        // row; entry 1 opens the client's edit screen.
                                        int id = setting.indexOf(s);
                                        switch (id) {
                                            case 0:
                                                currentEntity.removeLinkedId(clients.get(finalI).getId());
                                                deleteView(attachedViews.indexOf(itemLayout));
                                                return true;
                                            case 1:
                                                Intent intent = new Intent(DBTools.getContext(), ClientEditActivity.class);
                                                intent.putExtra("client", (Parcelable) clients.get(finalI));
                                                startActivity(intent);
                                                return true;
                                        }
                                        return true;
                                    });
                            dialog.setNeutralButton(getString(R.string.delete_all), () -> {
                                deleteAllClients(clients);
                            })
                                    .setMultiple(selected)
                                    .show();
                            dialog.hideNegativeButton();
                        }
                    }
                });

                // Tagged so deleteAllClients can find client rows.
                itemLayout.setTag("client");
                containerAttachedList.addView(itemLayout);
                attachedViews.add(itemLayout);
                if (attachedViews.size() > 3) {
                    if (hiddenPanel) {
                        itemLayout.setVisibility(View.GONE);
                    }
                }
            }

            hiddenBtn();
        }
    }

    private void deleteView(int position) {
        // Out-of-range positions, including -1 from indexOf, are ignored.
        if (position < 0 || position >= attachedViews.size())
            return;

        final View v = attachedViews.get(position);
        containerAttachedList.removeView(v);
        attachedViews.remove(v);
        // Rebuilds the toggle so its count and visibility follow the removal.
        hiddenBtn();
    }

    private void deleteAllClients(List<ClientSynchEntity> clients){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.delete_all) + " " + getString(R.string.clients));
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
        // Removes client rows from the end so earlier indices stay valid, then unlinks every
        // client linked to the note, not only those in the given list.
        builder.setPositiveButton(R.string.yes, (dialog, id) -> {
            for (int i = attachedViews.size()-1; i >= 0; i--)
                if (TextUtils.equals(attachedViews.get(i).getTag().toString(), "client"))
                    deleteView(i);
            List<ClientSynchEntity> linkedClients = getLinkedClients();
            for (int i = 0; i < linkedClients.size(); i++)
                currentEntity.removeLinkedId(linkedClients.get(i).getId());
        });
        builder.show();
    }

    private void deleteAllNote(List<NoteCategoryEntity> categories){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.delete_all) + " " + getString(R.string.notepads));
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
        // Removes all category rows, then removes from the note the categories in the given list.
        builder.setPositiveButton(R.string.yes, (dialog, id) -> {
            for (int i = attachedViews.size()-1; i >= 0; i--)
                if (TextUtils.equals(attachedViews.get(i).getTag().toString(), "category"))
                    deleteView(i);
            for (int i = 0; i < categories.size(); i++)
                currentEntity.removeCategory(categories.get(i).id);
        });
        builder.show();
    }

    public boolean onPrepareOptionsPopupMenu(PopupMenu menu)
    {
        MenuItem deleteItem = menu.getMenu().findItem(R.id.action_delete);
        MenuItem copyItem = menu.getMenu().findItem(R.id.action_copy);

        if (deleteItem != null && currentEntity.isDeleted())
            deleteItem.setVisible(false);
        if (copyItem != null) {
            copyItem.setVisible(false);
        }

        return true;
    }

    @Optional
    @OnClick({R.id.mainActionButton, R.id.mainButton})
    @Override
    public void onMainActionButtonClick() {
        super.onMainActionButtonClick();
        if (getMode() == 1)
            hideSaveButton();
    }

    @Optional
    @OnClick(R.id.btnSave)
    public void  onSaveButtonClick() {
        super.onMainActionButtonClick();
    }

    @Optional
    @OnClick(R.id.itemClients)
    public void selectClient(){
        searchClients();
    }

    @Optional
    @OnClick(R.id.itemNotepads)
    public void selectNotepads() {
        // Copies typed text into the entity first, because confirming the dialog calls
        // entityToForm, which would otherwise overwrite the editor with the stored body.
        formToEntity();
        final List<NoteCategoryEntity> categoryNote = NoteServices.getCategoryEntities();

        // When no notepads exist yet, the user is sent to the notepad list screen instead of an
        // empty picker.
        if (categoryNote.size() == 0)
        {
            Intent intent = new Intent(this, PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_NOTE_CATEGORIES);
            startActivity(intent);
            return;
        }
        List<NoteCategoryEntity> attached = currentEntity.getCategories();
        List<Boolean> selected = new ArrayList<>();
        // Each available notepad is pre-checked when the note already has a category with the same
        // id.
        for (NoteCategoryEntity ce: categoryNote)
        {
            boolean eq = false;
            if (attached != null)
                for (NoteCategoryEntity ca: attached)
                    if (ca.id == ce.id) {
                        eq = true;
                        break;
                    }
            selected.add(eq);
        }

        new CustomAlertDialog<NoteCategoryEntity>()
                .setUp(this, categoryNote, (entity, view) -> {
                    final TextView textView = view.findViewById(R.id.titleTextView);
                    textView.setText(entity.getTitle());
                    // Colored notepads get green text, their own color as background and the light
                    // check icon; uncolored ones use theme text and background and the dark check
                    // icon.
                    textView.setTextColor(ContextCompat.getColor(this,
                            (entity.getColor() == 0) ?
                                    GUIUtils.getThemeColor(this, R.attr.fore_color_new) : R.color.btn_green_txt));

                    view.setBackgroundColor((entity.getColor() == 0) ?
                            ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.background_main)) : entity.getColor());

                    final ImageView imageView = view.findViewById(R.id.valueOnCheckBox);
                    imageView.setImageDrawable(ContextCompat.getDrawable(this, (entity.getColor() == 0) ?
                            R.drawable.icon_check_black: R.drawable.icon_check));

                }, (items) -> {
                    // The checked items replace the note's categories, and the panel's category
                    // rows are rebuilt to match.
                    currentEntity.setCategories(items);
                    entityToForm();
                    addNoteCategoryPanel(items);
                })
                .setMultiple(selected)
                .setNeutralButton(getString(R.string.change), () -> {
                    Intent intent = new Intent(this, PlainListActivity.class);
                    intent.putExtra("kind", PlainListActivity.KIND_NOTE_CATEGORIES);
                    startActivity(intent);
                })
                .show();
    }

    @Override
    public void entityToForm() {
        super.entityToForm();

        titleEditText.setText(currentEntity.title);
        if (richEditContainerHelper != null)
            richEditContainerHelper.setContent(currentEntity.body == null ? "" : currentEntity.body);
        updateFormColor();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful client searches are handled; any other result leaves the note unchanged.
        if (resultCode == RESULT_OK)
            switch (requestCode)
            {
                case CLIENTS_SELECT_ACTIVITY:
                {
                    if (data == null)
                        break;
                    try {
                        if (data.hasExtra("clients")) {
                            // Typed text is captured before the linked ids change.
                            formToEntity();
                            Parcelable[] clientArray = (Parcelable[]) data.getExtras().get("clients");
                            List<ClientSynchEntity> clients = getClientListFromParcelableArray(clientArray);
                            // The returned clients are stored locally first, so getLinkedClients
                            // can load them later by id.
                            new ClientServices().insertOrUpdate(clients);
                            List<ClientSynchEntity> linkedClients = getLinkedClients();
                            List<ClientSynchEntity> clientsNew = new ArrayList<>();
                            // Clients already linked to the note are skipped by id. For example,
                            // if A and B come back and A is linked, only B is linked and gets a
                            // row.
                            for (int i = 0; i < clients.size(); i++) {
                                boolean eq = false;
                                for (ClientSynchEntity linked: linkedClients)
                                    if (TextUtils.equals(linked.id, clients.get(i).id)) {
                                        eq = true;
                                        break;
                                    }
                                if (!eq) {
                                    currentEntity.addLinkedId(clients.get(i).id, ATTACHED_CLIENT);
                                    clientsNew.add(clients.get(i));
                                }
                            }

                            addNewClientViews(clientsNew);
                            break;
                        }
                    } catch (Exception ex) {
                        ErrorServices.save(ex);
                    }
                }
            }
    }

    private void searchClients() {
        // The result comes back through onActivityResult under CLIENTS_SELECT_ACTIVITY.
        Intent intent = new Intent(DBTools.getContext(), ClientSearchActivity.class);
        intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
        intent.putExtra("searchStart", ClientSearchActivity.CATEGORY_DEFAULT);
        intent.putExtra("searchEventClient", true);
        startActivityForResult(intent, CLIENTS_SELECT_ACTIVITY);
    }

    private List<ClientSynchEntity> getLinkedClients() {
        List<ClientSynchEntity> clients = new ArrayList<>();
        // Returns an empty list when the note has no linked ids. Each matching id is loaded by a
        // separate lookup.
        if (currentEntity.getLinkedIds() != null && currentEntity.getLinkedIds().size() > 0) {
            List<Pair<String, Integer>> linkedIds = currentEntity.getLinkedIds();
            for (int i = 0; i < linkedIds.size(); i++)
                if (linkedIds.get(i).second == ATTACHED_CLIENT) {
                    ClientSynchEntity client = ClientServices.getClientById(linkedIds.get(i).first);
                    clients.add(client);
                }
        }

        return clients;
    }

    /**
     * Hides both the floating main action button and the save button panel.
     */
    private void hideSaveButton() {
        ImageView imageView = findViewById(R.id.mainActionButton);
        imageView.setVisibility(View.GONE);
        View btnPanel = findViewById(R.id.saveButtonPanel);
        btnPanel.setVisibility(View.GONE);
    }

    /**
     * A null array gives an empty list; each element is cast, so a non-client Parcelable throws
     * ClassCastException.
     */
    public static synchronized List<ClientSynchEntity> getClientListFromParcelableArray(final Parcelable[] clientArray) {
        List<ClientSynchEntity> entities = new ArrayList<>();
        if (clientArray == null)
            return entities;
        for (Parcelable entity : clientArray)
            entities.add((ClientSynchEntity) entity);
        return entities;
    }

    /**
     * Loads the linked clients off the UI thread, then builds the attachment panel on the UI
     * thread with them and a copy of the note's categories.
     */
    private class ClientEntityTask extends AsyncTask<Void, Void, List<ClientSynchEntity>>
    {
        @Override
        protected List<ClientSynchEntity> doInBackground(Void... v) {
            return getLinkedClients();
        }

        @Override
        protected void onPostExecute(List<ClientSynchEntity> entities) {
            showAttachedPanel(entities, new ArrayList<>(currentEntity.getCategories()));
        }
    }

    private void executeClientEntityTask () {
        new ClientEntityTask().execute();
    }

    private void clientsAddDialog() {
        // Asks whether to add clients; "yes" opens the client search.
        new UserDialog().setCancelable(true)
                .setShowImage(false)
                .setHeader(getString(R.string.attention))
                .show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.no, 0, R.string.yes}, getString(R.string.add) + " " + getString(R.string.notification_exact_at) + " " + getString(R.string.clients), new DialogListener() {
                    @Override
                    public void onPositiveClick(Object param) {
                        searchClients();
                    }
                }, true);
    }
}
