/*
 * Links records in the app to notes in a notebook of the Evernote service, through the Evernote
 * Android SDK. Construction checks the network, logs in if the Evernote app is installed, then
 * resolves the notebook asynchronously in a fixed order: the saved guid in settings is checked on
 * the server, a new notebook is created when no guid is saved, and on a name conflict the existing
 * notebook is found by name. A record's linked notes travel as a JSON string: entityToForm reads
 * it into the notes list and draws the panel, and getData writes it back. Note previews are
 * fetched on background threads and the panel is redrawn on the UI thread. The host activity has
 * to forward onActivityResult so picked and viewed notes are handled, and cleanupOnSave removes
 * notes created during the session according to the save outcome.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.SharedNotebook;
import com.evernote.edam.type.SharedNotebookPrivilegeLevel;
import com.evernote.thrift.transport.TTransportException;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.IEntityWithSharedData;
import guru.gnom_dev.ui.activities.base.IEntityForm;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action0;
import rx.functions.Action1;

public class EvernoteHelper {

    /**
     * Request codes used with startActivityForResult. onActivityResult dispatches on them:
     * EVERNOTE_SHOWN refreshes the preview of the last opened note, and EVERNOTE_PICK adds the
     * picked note.
     */
    public static final int EVERNOTE_PICK = 12002;
    public static final int EVERNOTE_SHOWN = 12001;
    /**
     * Process-wide session built by initEvernote. The static authenticate and deauthenticate
     * methods call it directly, so initEvernote must run before them.
     */
    public static EvernoteSession mEvernoteSession;
    private static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;
    private View findEvernoteButton;
    private ViewGroup evernoteContainer;
    private Activity parentActivity;
    /**
     * Stays null until the asynchronous lookup finishes. createNote, deleteNote and
     * updateShortText return early while it is null.
     */
    private Notebook notebook;
    private LayoutInflater inflater;
    /**
     * Set by showNote so the preview of that note can be refreshed when the viewer returns with
     * EVERNOTE_SHOWN.
     */
    private EvernoteInfo lastShownNoteInfo;
    /**
     * Compared with FLD_TYPE_CLIENT_EVERNOTE to choose the settings key, and with
     * FLD_TYPE_EVENT_EVERNOTE to choose the notebook name and the delete label.
     */
    private int notebookType;
    /**
     * Notes currently shown and serialized by getData. It may hold one placeholder with a null
     * guid, which updatePanel inserts so an empty panel still shows a row.
     */
    private List<EvernoteInfo> notes = new ArrayList<>();
    /**
     * Notes created through createNote in this session. cleanupOnSave may delete them from the
     * server.
     */
    private List<EvernoteInfo> newNotes = new ArrayList<>();
    private IEntityWithSharedData currentEntity;
    private long startTime;
    /**
     * When non-null, this message replaces the row hint and blocks the create-note dialog.
     * processInvalidNotebookGuid sets it, and removeNotebookIdFromSettings clears it once the user
     * confirms.
     */
    private String evernoteAccessProblem = null;

    /**
     * Offline construction leaves the helper without a notebook and never calls the callback.
     * Otherwise the callback runs asynchronously once the notebook is known, or at once if it is
     * already cached.
     */
    public EvernoteHelper(Activity parentActivity, int notebookType, Action1<Notebook> onNotebookInitiated) {
        this.parentActivity = parentActivity;
        this.notebookType = notebookType;
        if (!PhoneUtils.isNetworkAvailable(parentActivity)) {
            return;
        }
        authenticate(parentActivity);
        initNotebook(onNotebookInitiated);
    }

    /**
     * Form variant. It passes no callback, so the panel only learns about the notebook through
     * later calls.
     */
    public EvernoteHelper(Activity parentActivity, int notebookType, LayoutInflater inflater, IEntityWithSharedData currentEntity) {
        this(parentActivity, notebookType, null);
        this.inflater = inflater;
        this.currentEntity = currentEntity;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Drops the references to the activity, views and inflater and detaches the container and
     * button click listeners. Later callbacks that check parentActivity for null then do nothing.
     */
    public void dispose() {
        notebook = null;
        parentActivity = null;
        if (evernoteContainer != null) {
            evernoteContainer.setOnClickListener(null);
            evernoteContainer = null;
        }
        if (findEvernoteButton != null) {
            findEvernoteButton.setOnClickListener(null);
            findEvernoteButton = null;
        }
        inflater = null;
    }

    /**
     * asSingleton registers the session so EvernoteSession.getInstance() returns it everywhere
     * else in this class. Linked-notebook support is switched on for the session.
     */
    public static synchronized void initEvernote(Context context) {
        mEvernoteSession = new EvernoteSession.Builder(context)
                .setEvernoteService(EVERNOTE_SERVICE)
                .setSupportAppLinkedNotebooks(true)
                .build("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET")
                .asSingleton();
    }

    /**
     * Steps in order: offline shows a snack; a cached notebook is handed to the callback
     * synchronously; when not logged in it returns with no callback; an empty saved guid leads to
     * creation; otherwise the saved guid is verified on the server.
     */
    public synchronized void initNotebook(Action1<Notebook> onNotebookInitiated) {
        if (!PhoneUtils.isNetworkAvailable(parentActivity)) {
            showNoInternetSnack();
            return;
        }
        if (notebook != null) {
            if (onNotebookInitiated != null) {
                onNotebookInitiated.call(notebook);
            }
            return;
        }
        if (!EvernoteSession.getInstance().isLoggedIn()) {
            return;
        }
        String saveNotebookGuid = getNotebookGuidFromSettings();
        if (TextUtils.isEmpty(saveNotebookGuid)) {
            createNotebook(onNotebookInitiated);
        } else {
            ensureNotebookGuidIsOk(saveNotebookGuid, onNotebookInitiated);
        }
    }

    /**
     * A null notebook from the server leaves the field unset and skips the callback. On failure
     * the identifier "ensureNotebookGuidIsOk" is passed, and only that identifier lets a not-found
     * error be treated as a stale saved guid.
     */
    private synchronized void ensureNotebookGuidIsOk(String saveNotebookGuid, Action1<Notebook> onInitiatedCallback) {
        EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance()
                .getEvernoteClientFactory().getNoteStoreClient();
        noteStoreClient.getNotebookAsync(saveNotebookGuid, new EvernoteCallback<Notebook>() {

            @Override
            public void onSuccess(Notebook notebook) {
                if (notebook != null) {
                    EvernoteHelper.this.notebook = notebook;
                    if (onInitiatedCallback != null) {
                        onInitiatedCallback.call(notebook);
                    }
                }
            }

            @Override
            public void onException(Exception exception) {
                processEverNoteException(exception, "ensureNotebookGuidIsOk", onInitiatedCallback);
            }
        });
    }

    /**
     * Passes an empty identifier, so an EDAMNotFoundException from these callers is only tracked
     * and is not treated as a stale notebook guid.
     */
    private void processEverNoteException(Exception exception, Object param) {
        processEverNoteException(exception, "", param);
    }

    /**
     * The method identifier has two uses: it marks the guid-check path, and for creation it
     * carries the notebook name used in a conflict lookup. User exceptions go to
     * processEDAMException with param cast to the callback. Transport errors show the offline
     * snack. Any other exception is only tracked.
     */
    private void processEverNoteException(Exception exception, String methodIdentifier, Object param) {
        TrackUtils.onActionSpecial(EvernoteHelper.this, "EvernoteException", exception);
        if (exception instanceof EDAMUserException) {
            processEDAMException((EDAMUserException) exception, methodIdentifier, (Action1<Notebook>) param);
        } else
            if (exception instanceof EDAMNotFoundException && "ensureNotebookGuidIsOk".equals(methodIdentifier)) {
                processInvalidNotebookGuid();
            } else if (exception instanceof TTransportException) {
                showNoInternetSnack();
            }
    }

    /**
     * Child accounts (current account id other than 0) get the no-access message, and the main
     * account gets the no-notebook message. entityToForm(null) then rebuilds the panel from an
     * empty list so the placeholder row shows the message as its hint.
     */
    private void processInvalidNotebookGuid() {
        if (parentActivity == null) {
            return;
        }
        if (ChildAccountEntity.getCurrentAccountId() != 0) {
            evernoteAccessProblem = parentActivity.getString(R.string.no_assess_to_evernotebook);
        } else {
            evernoteAccessProblem = parentActivity.getString(R.string.no_evernotebook);
        }
        entityToForm(null);
    }

    private void showNoInternetSnack() {
        if (parentActivity != null) {
            GUIUtils.makeSnack(parentActivity, R.string.no_internet_connection, 0).show();
        }
    }

    /**
     * Child accounts never create a notebook. The name is the app name plus the events label for
     * the event type, and the clients label for any other type.
     */
    private void createNotebook(Action1<Notebook> onInitiatedCallback) {
        if (ChildAccountEntity.getCurrentAccountId() != 0) {
            return;
        }
        EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance()
                .getEvernoteClientFactory().getNoteStoreClient();
        Notebook notebook = new Notebook();
        final String name = DBTools.getContext().getString(R.string.app_name) + ", " + DBTools.getContext().getString(notebookType == CustomFieldEntity.FLD_TYPE_EVENT_EVERNOTE ? R.string.events : R.string.clients);
        notebook.setName(name);
        noteStoreClient.createNotebookAsync(notebook, new EvernoteCallback<Notebook>() {

            @Override
            public void onSuccess(Notebook notebook) {
                EvernoteHelper.this.notebook = notebook;
                saveNotebookGuid();
                if (onInitiatedCallback != null) {
                    onInitiatedCallback.call(notebook);
                }
            }

            @Override
            public void onException(Exception exception) {
                // The notebook name is the identifier, so a DATA_CONFLICT (a notebook with this
                // name already exists) makes findNotebookByName search for it. The callback passed
                // on is null, so a notebook found that way is stored and saved without calling
                // onInitiatedCallback.
                processEverNoteException(exception, name, null);
            }
        });
    }

    /**
     * The two checks are independent. AUTH_EXPIRED forces a new login even while the session
     * reports being logged in. DATA_CONFLICT looks the notebook up by the name carried in
     * methodIdentifier.
     */
    private void processEDAMException(EDAMUserException exception, String methodIdentifier, Action1<Notebook> onInitiatedCallback) {
        if (exception.getErrorCode() == EDAMErrorCode.AUTH_EXPIRED) {
            authenticate(parentActivity, true);
        }
        if (exception.getErrorCode() == EDAMErrorCode.DATA_CONFLICT) {
            findNotebookByName(methodIdentifier, onInitiatedCallback);
        }
    }

    /**
     * Lists every notebook of the account and takes the first one whose name matches exactly. That
     * notebook is stored, saved to settings and passed to the callback.
     */
    private void findNotebookByName(final String notebookName, final Action1<Notebook> onInitiatedCallback) {
        EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance()
                .getEvernoteClientFactory().getNoteStoreClient();
        noteStoreClient.listNotebooksAsync(new EvernoteCallback<List<Notebook>>() {

            @Override
            public void onSuccess(List<Notebook> notebooks) {
                for (Notebook notebook : notebooks) {
                    if (notebookName.equals(notebook.getName())) {
                        EvernoteHelper.this.notebook = notebook;
                        saveNotebookGuid();
                        if (onInitiatedCallback != null) {
                            onInitiatedCallback.call(EvernoteHelper.this.notebook);
                        }
                        break;
                    }
                }
                // When no name matched, the saved guid is cleared, so initNotebook finds an empty
                // guid and goes to createNotebook again.
                if (EvernoteHelper.this.notebook == null) {
                    resetNotebookGuidFromSettings();
                    initNotebook(onInitiatedCallback);
                }
            }

            @Override
            public void onException(Exception exception) {
                processEverNoteException(exception, null);
            }
        });
    }

    /**
     * Client notebooks use "evernotebook_clients" and every other type uses "evernotebook_events".
     * The save, get and reset methods use the same selection, so changing one key means changing
     * all three.
     */
    private void saveNotebookGuid() {
        if (notebook != null) {
            SettingsServices.set(notebookType == CustomFieldEntity.FLD_TYPE_CLIENT_EVERNOTE ? "evernotebook_clients" : "evernotebook_events", notebook.getGuid());
        }
    }

    private String getNotebookGuidFromSettings() {
        // Returns null when nothing is saved, and initNotebook then creates a notebook.
        return SettingsServices.get(notebookType == CustomFieldEntity.FLD_TYPE_CLIENT_EVERNOTE ? "evernotebook_clients" : "evernotebook_events", null);
    }

    private void resetNotebookGuidFromSettings() {
        SettingsServices.set(notebookType == CustomFieldEntity.FLD_TYPE_CLIENT_EVERNOTE ? "evernotebook_clients" : "evernotebook_events", null);
    }

    /**
     * Returns without starting a thread when offline or while the notebook is unresolved. For each
     * entry with a guid, the note is fetched with its content. Trashed notes are removed from
     * notes and changed previews are written into the entry. onComplete runs on the background
     * thread, and only if something changed. Any exception ends the loop and is saved.
     */
    private void updateShortText(final List<EvernoteInfo> list, final Action1<List<EvernoteInfo>> onComplete) {
        if (!PhoneUtils.isNetworkAvailable(parentActivity) || notebook == null) {
            return;
        }
        new Thread(() -> {
            try {
                EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance()
                        .getEvernoteClientFactory().getNoteStoreClient();
                boolean hasChanges = false;
                for (EvernoteInfo evernoteInfo : list) {
                    if (!TextUtils.isEmpty(evernoteInfo.guid)) {
                        Note note = noteStoreClient.getNote(evernoteInfo.guid, true, false, false, false);
                        if (!note.isActive()) {
                            // Removes from the notes field rather than from list, because callers
                            // pass a copy. The removal is posted to the UI thread.
                            GUIUtils.runOnUiThread(() -> notes.remove(evernoteInfo));
                        } else {
                            String shortText = getShortTextOfContent(note);
                            // An unchanged preview does not set hasChanges, so no redraw is
                            // triggered for it.
                            if (TextUtils.equals(shortText, evernoteInfo.shortText)) {
                                continue;
                            }
                            evernoteInfo.shortText = shortText;
                        }
                        hasChanges = true;
                    }
                }
                if (hasChanges && onComplete != null) {
                    onComplete.call(list);
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }).start();
    }


    /**
     * Converts the note's HTML content to plain text with newlines turned into spaces. The title
     * is prefixed only when the body does not already contain it, but ": " depends only on both
     * being non-empty. Example: title "Call" and body "Buy milk" give "Call: Buy milk"; body "Call
     * Bob" gives ": Call Bob". The body goes through cutToLength with 200.
     */
    private String getShortTextOfContent(Note note) {
        String fullText = Html.fromHtml(note.getContent()).toString().replaceAll("\n", " ");
        String noteTitle = note.getTitle();
        String result;
        String between = fullText.contains(noteTitle)
                ? ""
                : noteTitle;
        String colon = (!TextUtils.isEmpty(noteTitle) && !TextUtils.isEmpty(fullText))
                ? ": "
                : "";
        result = between + colon + TextUtilsExt.cutToLength(fullText, 200);
        return result;
    }

    /**
     * Does nothing while the notebook is unresolved. onComplete runs on the background thread and
     * only after a successful delete, so callers move to the UI thread themselves. A failure is
     * saved and the callback is skipped.
     */
    public void deleteNote(String guid, Action0 onComplete) {
        if (notebook == null) {
            return;
        }
        new Thread(() -> {
            try {
                EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance()
                        .getEvernoteClientFactory().getNoteStoreClient();
                noteStoreClient.deleteNote(guid);
                onComplete.call();
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }).start();
    }

    /**
     * Needs a non-null info and activity. The viewer intent is started from parentActivity.
     * lastShownNoteInfo is updated only after the launch succeeds, so a failed launch keeps the
     * previous value.
     */
    public void showNote(Activity activity, EvernoteInfo evernoteInfo) {
        if (evernoteInfo == null) {
            return;
        }
        if (activity != null) {
            try {
                Intent intent = new Intent("com.evernote.action.VIEW_NOTE");
                intent.putExtra("NOTE_GUID", evernoteInfo.guid);
                intent.putExtra("FULL_SCREEN", "true");
                parentActivity.startActivityForResult(intent, EVERNOTE_SHOWN);
                lastShownNoteInfo = evernoteInfo;
            } catch (Exception e) {
                GUIUtils.makeSnack(activity, R.string.operation_failed, 0).show();
                TrackUtils.onAction(EvernoteHelper.this, "ShowError", e);
            }
        }
    }

    /**
     * The content is placed inside the ENML envelope without escaping, so it must already be a
     * valid ENML body. On success the note is linked, marked new, opened, and recorded in newNotes
     * for cleanupOnSave.
     */
    public void createNote(String title, String content) {
        if (notebook == null) {
            return;
        }
        EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance()
                .getEvernoteClientFactory().getNoteStoreClient();

        Note note = new Note();
        note.setNotebookGuid(notebook.getGuid());
        note.setTitle(title);
        note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>"
                + content + "</en-note>");

        noteStoreClient.createNoteAsync(note, new EvernoteCallback<Note>() {

            @Override
            public void onSuccess(Note note) {
                // A note returned by the server carries a guid, so addNoteByGuid gives back the
                // linked entry rather than null.
                EvernoteInfo evernoteInfo = addNoteByGuid(note.getGuid());
                evernoteInfo.isNew = true;
                showNote(parentActivity, evernoteInfo);
                newNotes.add(evernoteInfo);
            }

            @Override
            public void onException(Exception exception) {
                processEverNoteException(exception, null);
            }
        });
    }

    public static boolean isLoggedIn() {
        return EvernoteSession.getInstance().isLoggedIn();
    }

    /**
     * Starts the login only when the Evernote package is installed.
     */
    public static void authenticate(Activity activity) {
        if (isEvernoteInstalled(activity)) {
            authenticate(activity, false);
        }
    }

    public static void deauthenticate() {
        if (EvernoteSession.getInstance().isLoggedIn()) {
            mEvernoteSession.logOut();
        }
    }

    /**
     * Checks for the package "com.evernote". NameNotFoundException means it is not installed.
     */
    private static boolean isEvernoteInstalled(Context context) {

        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.evernote", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * forceAction restarts the login even while logged in, which is used after AUTH_EXPIRED. Any
     * exception from the login call is swallowed.
     */
    public static synchronized void authenticate(Activity activity, boolean forceAction) {
        if (!EvernoteSession.getInstance().isLoggedIn() || forceAction) {
            try {
                mEvernoteSession.authenticate(activity);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The host activity must call this from its own onActivityResult. A return from the viewer
     * refreshes the preview whatever the result code. A pick is handled only with RESULT_OK and
     * non-null data.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == EVERNOTE_SHOWN) {
                if (lastShownNoteInfo != null) {
                    lastShownNoteInfo.updateShortText1();
                }
            } else
                if ((requestCode == EVERNOTE_PICK) && (resultCode == Activity.RESULT_OK) && (data != null)) {
                    addNoteByGuid(data.getStringExtra("NOTE_GUID"));
                }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Entries are deduplicated by guid: an existing entry is refreshed and returned, otherwise a
     * new one is appended and its preview is loaded asynchronously. A null or empty guid adds
     * nothing and returns null.
     */
    private EvernoteInfo addNoteByGuid(String noteGuid) {
        if (!TextUtils.isEmpty(noteGuid)) {
            // check if already added
            for (EvernoteInfo ei : notes) {
                if (noteGuid.equals(ei.guid)) {
                    ei.updateShortText1();
                    return ei;
                }
            }
            // add a new
            EvernoteInfo evernoteInfo = new EvernoteInfo(noteGuid, null);
            addNoteInfoToList(evernoteInfo);
            evernoteInfo.updateShortText1();
            return evernoteInfo;
        }
        return null;
    }

    /**
     * On a background thread, fetches each note and skips any without the "<gnomgurunew/>" marker.
     * Everything from the marker to the closing id tag is cut out and the note is updated.
     * Example: "A<gnomgurunew/><gnomguid>42</gnomguid>B" yields id "42" and content "AB". A note
     * whose id equals the current record's id is linked, the panel is redrawn and the loop stops.
     * Errors skip to the next note.
     */
    private void fetchJustCreatedNote(List<NoteMetadata> justCreatedNotesMetadata) {
        EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance()
                .getEvernoteClientFactory().getNoteStoreClient();
        if (justCreatedNotesMetadata.size() > 0) {
            new Thread(() -> {
                String content;
                int openingIndex;
                int closeTagIndex;
                int idStartIndex;
                for (NoteMetadata metadata : justCreatedNotesMetadata) {
                    try {
                        Note note = noteStoreClient.getNote(metadata.getGuid(), true, false, false, false);
                        content = note.getContent();

                        String magicTag = "<gnomgurunew/>";
                        openingIndex = content.indexOf(magicTag);
                        if (openingIndex == -1) {
                            continue;
                        }

                        noteStoreClient.updateNote(note);

                        String gnomIdTagOpening = "<gnomguid>";
                        String gnomIdTagClose = "</gnomguid>";
                        idStartIndex = content.indexOf(gnomIdTagOpening);
                        closeTagIndex = content.indexOf(gnomIdTagClose);
                        // A note missing either id tag is skipped after the first update, so its
                        // content keeps the marker.
                        if (idStartIndex <= -1 || closeTagIndex <= -1) {
                            continue;
                        }

                        String entityId = content.substring(idStartIndex + gnomIdTagOpening.length(), closeTagIndex);
                        String beginning = content.substring(0, openingIndex);
                        String ending = content.substring(closeTagIndex + gnomIdTagClose.length());
                        note.setContent(beginning + ending);
                        noteStoreClient.updateNote(note);

                        if (!entityId.equals(currentEntity.getId())) {
                            continue;
                        }

                        notes.add(new EvernoteInfo(note.getGuid(), getShortTextOfContent(note), true));
                        updatePanel(notes);
                    } catch (Exception e) {
                        TrackUtils.onActionSpecial(EvernoteHelper.this, "GetNoteFailed", e);
                        continue;
                    }
                    break;
                }
            }).start();
        }
    }

    /**
     * A lone placeholder (null guid) is dropped first. Otherwise updatePanel would draw an empty
     * first row above the real note.
     */
    private void addNoteInfoToList(EvernoteInfo evernoteInfo) {
        if (notes.size() == 1 && notes.get(0).guid == null) {
            notes.clear();
        }
        notes.add(evernoteInfo);
    }

    public void setEvernotePanel(ViewGroup evernoteContainer) {
        this.evernoteContainer = evernoteContainer;
    }

    /**
     * Does nothing until setEvernotePanel has been called. exchangeData is the JSON from getData
     * and replaces notes completely. The panel is drawn at once from the cached previews, then the
     * previews are refreshed in the background on a copy, with a redraw if any changed.
     */
    public void entityToForm(String exchangeData) {
        if (evernoteContainer != null) {
            notes = getInfoList(exchangeData);
            updatePanel(notes);
            updateShortText(new ArrayList<>(notes), this::updatePanel);
        }
    }

    /**
     * Redraws on the UI thread from the notes field. Listeners are detached from the old rows
     * before they are removed, and a placeholder is added when the list is empty, so at least one
     * row always shows.
     */
    private void updatePanel(List<EvernoteInfo> infoList) {
        GUIUtils.runOnUiThread(() -> {
            if (evernoteContainer != null) {
                traverseTree(evernoteContainer);
                evernoteContainer.removeAllViews();
                if (notes == null) {
                    notes = new ArrayList<>();
                }
                if (notes.size() == 0) {
                    notes.add(new EvernoteInfo(null, ""));
                }
                boolean firstOne = true;
                // At most 10 entries are drawn. An empty-guid entry is drawn only as the first
                // row. Example: [placeholder, A, B] shows three rows; [A, placeholder] shows only
                // A.
                for (int i = 0; (i < notes.size()) && i < 10; i++) {
                    if (TextUtils.isEmpty(notes.get(i).guid) && !firstOne) {
                        continue;
                    }
                    addNotePanel(notes.get(i), firstOne);
                    firstOne = false;
                }
            }
        });
    }

    /**
     * The row is inflated without a parent and tagged with its info. Only the first row shows the
     * icon, and INVISIBLE keeps the row alignment the same.
     */
    private void addNotePanel(EvernoteInfo evernoteInfo, boolean firstOne) {
        final LinearLayout evernoteEl = (LinearLayout) inflater.inflate(R.layout.activity_component_evernote_item, null);
        evernoteEl.setTag(evernoteInfo);
        evernoteContainer.addView(evernoteEl);
        if (!firstOne) {
            evernoteEl.findViewById(R.id.evernoteIcon).setVisibility(View.INVISIBLE);
        }
        new ViewHolder(evernoteEl).fill(evernoteInfo);
    }

    /**
     * Recursively clears click and long-click listeners on every ViewGroup in the tree. Views that
     * are not ViewGroups are left unchanged.
     */
    private void traverseTree(View rootView) {
        if (rootView instanceof ViewGroup) {
            ViewGroup rootGroup = ((ViewGroup) rootView);
            rootGroup.setOnLongClickListener(null);
            rootGroup.setOnClickListener(null);
            for (int i = 0; i < rootGroup.getChildCount(); i++) {
                traverseTree(rootGroup.getChildAt(i));
            }
        }
    }

    /**
     * Returns null when the list is empty or holds only placeholders.
     */
    public String getData() {
        return join(notes);
    }

    /**
     * Status 0 deletes every note created in this session. Status -1 deletes only those no longer
     * in notes, meaning unlinked by the user. Any other value keeps them all. This runs on a
     * background thread, and each failed delete is tracked and skipped.
     */
    public void cleanupOnSave(int savingStatus) {
        if ((newNotes != null) && (newNotes.size() > 0)) {
            new Thread(() -> {
                EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance()
                        .getEvernoteClientFactory().getNoteStoreClient();
                if (savingStatus == 0) {
                    for (EvernoteInfo evernoteInfo : newNotes) {
                        try {
                            noteStoreClient.deleteNote(evernoteInfo.guid);
                        } catch (Exception e) {
                            TrackUtils.onActionSpecial(EvernoteHelper.this, "GetNoteFailed", e);
                        }
                    }
                } else
                    if ((savingStatus == -1) && (notes != null)) {
                        // delete notes that were created but are no longer in the list
                        for (EvernoteInfo evernoteInfo : newNotes) {
                            // EvernoteInfo does not override equals, so this is an identity check.
                            // It matches because createNote puts the same instance into notes and
                            // newNotes.
                            if (!notes.contains(evernoteInfo)) {
                                try {
                                    noteStoreClient.deleteNote(evernoteInfo.guid);
                                } catch (Exception e) {
                                    TrackUtils.onActionSpecial(EvernoteHelper.this, "GetNoteFailed", e);
                                }
                            }
                        }
                    }
            }).start();
        }
    }

    /**
     * Builds a temporary helper whose callback runs once the notebook is resolved. It then shares
     * the notebook with one fixed address, with preview and modify rights, and reports the result
     * by snack. If the notebook never resolves, for example offline or logged out, nothing
     * happens.
     */
    public static void shareNotebook(final Activity activity, int notebookType) {
        new EvernoteHelper(activity, notebookType, notebook -> {
            if (notebook == null) {
                return;
            }

            SharedNotebook sharedNotebook = new SharedNotebook();
            sharedNotebook.setNotebookGuid(notebook.getGuid());
            sharedNotebook.setAllowPreview(true);
            sharedNotebook.setPrivilege(SharedNotebookPrivilegeLevel.MODIFY_NOTEBOOK_PLUS_ACTIVITY);
            sharedNotebook.setEmail("user@mail.example");

            EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance()
                    .getEvernoteClientFactory().getNoteStoreClient();
            noteStoreClient.createSharedNotebookAsync(sharedNotebook, new EvernoteCallback<SharedNotebook>() {

                @Override
                public void onSuccess(SharedNotebook shareInfo) {
                    GUIUtils.makeSnack(activity, R.string.successfully_saved, 0).show();
                }

                @Override
                public void onException(Exception exception) {
                    GUIUtils.makeSnack(activity, R.string.operation_failed, 0).show();
                }
            });
        });
    }

    /**
     * Lists every shared notebook of the account, not only this one, and collects their emails.
     * onPicked receives null on failure, and it is never called if the notebook never resolves.
     */
    public static void pickSharedEmails(final Activity activity, int notebookType, Action1<List<String>> onPicked) {
        new EvernoteHelper(activity, notebookType, notebook -> {
            if (notebook == null) {
                return;
            }
            EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance()
                    .getEvernoteClientFactory().getNoteStoreClient();
            noteStoreClient.listSharedNotebooksAsync(new EvernoteCallback<List<SharedNotebook>>() {

                @Override
                public void onSuccess(List<SharedNotebook> shareInfo) {
                    List<String> selectedShareEmailsList = new ArrayList<>();
                    for (SharedNotebook notebook : shareInfo) {
                        selectedShareEmailsList.add(notebook.getEmail());
                    }
                    onPicked.call(selectedShareEmailsList);
                }

                @Override
                public void onException(Exception exception) {
                    onPicked.call(null);
                }
            });
        });
    }

    /**
     * One linked note: its guid and cached preview text. A null guid marks the placeholder row.
     * The class is inner so updateShortText1 can reach the helper's methods.
     */
    private class EvernoteInfo {
        String guid;
        String shortText;
        private boolean isNew;

        /**
         * Reads keys "g" and "t", written by getJSON. A missing key gives null.
         */
        public EvernoteInfo(JSONObject element) {
            try {
                guid = element.optString("g", null);
                shortText = element.optString("t", null);
            } catch (Exception ignored) {
            }
        }

        public EvernoteInfo(String noteGuid, String shortText) {
            this(noteGuid, shortText, false);
        }

        public EvernoteInfo(String noteGuid, String shortText, boolean isNew) {
            this.guid = noteGuid;
            this.shortText = shortText;
            this.isNew = isNew;
        }

        /**
         * Placeholders serialize to null, which join leaves out.
         */
        public JSONObject getJSON() throws JSONException {
            if (guid == null) {
                return null;
            }
            JSONObject result = new JSONObject();
            result.put("g", guid);
            result.put("t", shortText);
            return result;
        }

        /**
         * Refreshes only this entry in the background. The panel is redrawn if its preview changed
         * or the note was trashed.
         */
        public void updateShortText1() {
            EvernoteInfo currentEvernoteInfo = this;
            updateShortText(new ArrayList<>(Arrays.asList(currentEvernoteInfo)), (list) -> {
                updatePanel(list);
            });
        }
    }

    /**
     * Example: [entry(g1,"x"), placeholder] gives [{"g":"g1","t":"x"}], and only placeholders
     * gives null. On a JSONException the stack trace is printed and the array built so far is
     * returned.
     */
    public String join(List<EvernoteInfo> evernoteInfoList) {
        if ((evernoteInfoList == null) || (evernoteInfoList.size() == 0)) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        try {
            for (EvernoteInfo evernoteInfo : evernoteInfoList) {
                JSONObject jsonObject = evernoteInfo.getJSON();
                if (jsonObject != null) {
                    jsonArray.put(jsonObject);
                }
            }
            if (jsonArray.length() == 0) {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * Reverse of join. Empty or invalid JSON yields the entries parsed so far, possibly none, and
     * never null.
     */
    public List<EvernoteInfo> getInfoList(String json) {
        List<EvernoteInfo> result = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    result.add(new EvernoteHelper.EvernoteInfo(jsonArray.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On confirmation it clears the saved guid and the access problem, so the next initNotebook
     * call goes on to createNotebook.
     */
    private void removeNotebookIdFromSettings() {
        if (parentActivity == null) {
            return;
        }
        new UserDialog().show(parentActivity, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.cancel, 0, R.string.ok},
                parentActivity.getString(R.string.create_new_evernotebook), new DialogListener() {
                    @Override
                    public void onPositiveClick(Object data) {
                        resetNotebookGuidFromSettings();
                        evernoteAccessProblem = null;
                    }
                }, true);
    }

    /**
     * Binds the views of one row and handles every button in one click handler, using the row's
     * entry.
     */
    private class ViewHolder implements View.OnClickListener {

        public View evernotePanel;
        final TextView evernoteTextView;
        final View moreButton;
        final View closeButton;
        final View findEvernoteButton2;
        final View addNewButton;
        final View removeButton;
        final View findEvernoteButton;
        private EvernoteInfo evernoteInfo;

        public ViewHolder(View itemView) {
            evernotePanel = itemView.findViewById(R.id.evernotePanel);
            evernoteTextView = (TextView) itemView.findViewById(R.id.evernoteTextView);
            moreButton = itemView.findViewById(R.id.moreButton);
            closeButton = itemView.findViewById(R.id.closeButton);
            findEvernoteButton2 = itemView.findViewById(R.id.findEvernoteButton2);
            addNewButton = itemView.findViewById(R.id.addNewButton);
            removeButton = itemView.findViewById(R.id.removeButton);
            findEvernoteButton = itemView.findViewById(R.id.findEvernoteButton);
        }

        /**
         * The hint shows the access problem if there is one, otherwise the add-notes prompt. A
         * placeholder row shows empty text.
         */
        public void fill(EvernoteInfo evernoteInfo) {
            this.evernoteInfo = evernoteInfo;
            evernoteTextView.setHint(evernoteAccessProblem == null ? evernoteTextView.getContext().getString(R.string.add_notes) : evernoteAccessProblem);
            if (evernoteInfo.guid == null) {
                evernoteTextView.setText("");
            } else {
                evernoteTextView.setText(evernoteInfo.shortText);
            }
            setButtonsVisibility();
            evernotePanel.setOnClickListener(this);
            moreButton.setOnClickListener(this);
            closeButton.setOnClickListener(this);
            removeButton.setOnClickListener(this);
            addNewButton.setOnClickListener(this);
            findEvernoteButton2.setOnClickListener(this);
            findEvernoteButton.setOnClickListener(this);
        }

        /**
         * The find button appears only on placeholder rows, and not while the problem is the
         * no-notebook message, which is compared as a resolved string. The more button appears
         * only on rows with a note.
         */
        private void setButtonsVisibility() {
            boolean isAErrorChildNotebookGuid = parentActivity.getString(R.string.no_evernotebook).equals(evernoteAccessProblem);
            findEvernoteButton.setVisibility(!isAErrorChildNotebookGuid && TextUtils.isEmpty(evernoteInfo.guid) ? View.VISIBLE : View.GONE);
            moreButton.setVisibility(TextUtils.isEmpty(evernoteInfo.guid) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.addNewButton:
                        onNewNote();
                        break;
                    case R.id.closeButton:
                        onCloseClientCommandPanel(v);
                        break;
                    case R.id.evernotePanel:
                        onShowNote();
                        break;
                    case R.id.findEvernoteButton:
                    case R.id.findEvernoteButton2:
                        onPickNote();
                        break;
                    case R.id.moreButton:
                        onShowCommandPanel(v);
                        break;
                    case R.id.removeButton:
                        onRemoveNote();
                        break;
                }
                // Every action except "more" then closes the command panel, which restores the
                // button visibility.
                if (v.getId() != R.id.moreButton) {
                    onCloseClientCommandPanel(v);
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }

        private void onNewNote() {
            askToCreateNote();
        }

        /**
         * parentActivity must implement IEntityForm. formToEntity copies unsaved form edits into
         * currentEntity before its description and text are used for the note.
         */
        private void askToCreateNote() {
            if (evernoteAccessProblem == null) { // show only if everything is fine
                new UserDialog().setShowImage(false).show(parentActivity, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.cancel, 0, R.string.create},
                        parentActivity.getString(R.string.create_new_evernote), new DialogListener() {
                            @Override
                            public void onPositiveClick(Object data) {
                                ((IEntityForm) parentActivity).formToEntity();
                                createNote(currentEntity.getShareShortDescription(), currentEntity.getShareFullText());
                            }
                        }, true);
            }
        }

        /**
         * While the no-notebook message is shown, a tap offers to reset the saved notebook
         * instead. Otherwise a row with a note opens it, and the placeholder offers to create one.
         */
        private void onShowNote() {
            if (parentActivity.getString(R.string.no_evernotebook).equals(evernoteAccessProblem)) {
                removeNotebookIdFromSettings();
                return;
            }
            TrackUtils.onAction(ViewHolder.this, "OpenEvernote");
            if ((evernoteInfo != null) && !TextUtils.isEmpty(evernoteInfo.guid)) {
                showNote(parentActivity, evernoteInfo);
            } else {
                askToCreateNote();
            }
        }

        /**
         * The picker result comes back through onActivityResult with EVERNOTE_PICK. A missing
         * picker activity shows a dialog asking the user to install the Evernote app.
         */
        private void onPickNote() {
            try {
                if (!PhoneUtils.isNetworkAvailable(parentActivity)) {
                    showNoInternetSnack();
                    return;
                }
                if (parentActivity != null) {
                    try {
                        Intent pickNoteIntent = new Intent("com.evernote.action.NOTE_PICKER");
                        parentActivity.startActivityForResult(pickNoteIntent, EVERNOTE_PICK);
                    } catch (ActivityNotFoundException ignored) {
                        new UserDialog().show(parentActivity, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok},
                                parentActivity.getString(R.string.evernote_to_install),
                                null, true);
                    }
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }

        /**
         * Negative deletes the note on the server and removes the row only after that succeeds.
         * Neutral only unlinks the row locally.
         */
        private void onRemoveNote() {
            int deleteLabelId = notebookType == CustomFieldEntity.FLD_TYPE_EVENT_EVERNOTE ? R.string.delete_note : R.string.delete_note_client;
            new UserDialog().show(parentActivity, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.delete, deleteLabelId, R.string.cancel},
                    parentActivity.getString(R.string.delete_note_confirm), new DialogListener() {
                        @Override
                        public void onNegativeClick(Object data) {
                            deleteNote(evernoteInfo.guid, () -> GUIUtils.runOnUiThread(() -> {
                                notes.remove(evernoteInfo);
                                updatePanel(notes);
                            }));
                        }

                        @Override
                        public void onNeutralClick(Object data) { // same as negative, but w/o deletion
                            notes.remove(evernoteInfo);
                            updatePanel(notes);
                        }
                    }, true);
        }

        /**
         * INVISIBLE rather than GONE keeps the space of the more button while the command panel is
         * open.
         */
        private void onShowCommandPanel(final View view) {
            evernotePanel.findViewById(R.id.commandPanel).setVisibility(View.VISIBLE);
            view.setVisibility(View.INVISIBLE);
        }

        /**
         * Calling setButtonsVisibility brings the more button back on rows that have a note.
         */
        private void onCloseClientCommandPanel(View view) {
            evernotePanel.findViewById(R.id.commandPanel).setVisibility(View.GONE);
            setButtonsVisibility();
        }
    }
}
