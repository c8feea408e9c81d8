/*
 * Builds a column of note rows inside a container view, one inflated row per note that has a title
 * or a body. fillContainer clears the container and asks createItemForContainer for each note,
 * adding only the rows it returns. Tapping a row opens the note editor for that note. When a
 * callback is supplied, the row's remove button sends it the delete command with the note's id.
 */
package guru.gnom_dev.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.NoteSynchEntity;
import guru.gnom_dev.ui.activities.NoteEditActivity;

import java.util.List;

import rx.functions.Func2;

public class NotesViewHelper {

    /**
     * Command strings passed as the first argument of the callback; only COMMAND_DELETE is sent
     * from this class.
     */
    public static final String COMMAND_SHOW = "show";
    public static final String COMMAND_DELETE = "delete";
    public static final String COMMAND_SEARCH = "search";

    public static void fillContainer(
            Activity activity, LayoutInflater inflater, ViewGroup container, List<NoteSynchEntity> list, boolean allowDelete,
            Func2<String, String, Boolean> deleteFunc) {
        // Clearing first makes repeated calls replace the rows instead of appending a second copy.
        container.removeAllViews();
        for (NoteSynchEntity entity : list) {
            ViewGroup noteLayout = createItemForContainer(activity, inflater, entity, allowDelete, deleteFunc);
            if (noteLayout != null) {
                container.addView(noteLayout);
            }
        }
    }

    private static ViewGroup createItemForContainer(
            Activity activity, LayoutInflater inflater, NoteSynchEntity entity, boolean allowDelete, Func2<String, String, Boolean> deleteFunc) {
        String title = entity.title;
        String body = entity.body;
        // A note with both title and body empty gets no row; fillContainer skips the null.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
            return null;
        }
        ViewGroup layout = (ConstraintLayout) inflater.inflate(R.layout.item_note_button, null);
        TextView titleText = layout.findViewById(R.id.titleTextView);
        TextView bodyText = layout.findViewById(R.id.subtitleTextView);
        View remove = layout.findViewById(R.id.removeButton);
        // Visibility follows allowDelete, while the click handler depends only on deleteFunc being
        // non-null; the two are set independently.
        remove.setVisibility(allowDelete ? View.VISIBLE : View.GONE);
        // Title and body views are made visible only when their text is non-empty; otherwise they
        // keep the layout's visibility.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(body)) {
            // The body is treated as HTML and rendered in compact mode, so markup becomes styled
            // text.
            bodyText.setText(Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT));
            bodyText.setVisibility(View.VISIBLE);
        }
        layout.setOnClickListener(v -> {
            Intent intent = new Intent(activity, NoteEditActivity.class);
            intent.putExtra("entity", entity);
            intent.putExtra("saveNewOnClose", false);
            // The result returns to the activity's onActivityResult under
            // NoteEditActivity.NOTE_EDIT_ACTIVITY.
            activity.startActivityForResult(intent, NoteEditActivity.NOTE_EDIT_ACTIVITY);
        });
        if (deleteFunc != null) {
            // The Boolean the callback returns is ignored here.
            remove.setOnClickListener(v -> deleteFunc.call(COMMAND_DELETE, entity.id));
        }
        return layout;
    }
}
