/*
 * Loads the notes linked to a client, either all of them or only those in one category, and
 * publishes them through notesData. It remembers the chosen category for getSelectedCategoryData.
 * Loading runs on the calling thread and uses setValue, so it must be called from the main thread.
 */
package guru.gnom_dev.view_model;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import guru.gnom_dev.bl.NoteServices;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.NoteCategoryEntity;
import guru.gnom_dev.entities_pack.NoteSynchEntity;

import java.util.ArrayList;
import java.util.List;

public class ClientEditNotesViewModel extends ViewModel {

    /**
     * A category with this id means no filtering by category.
     */
    private static final int LOAD_TYPE_ALL = -1;
    private NoteCategoryEntity selectedCategory;
    private MutableLiveData<List<NoteSynchEntity>> notesData = new MutableLiveData<>();

    public MutableLiveData<List<NoteSynchEntity>> getNotesData() {
        return notesData;
    }

    private void setSelectCategory(NoteCategoryEntity category) {
        this.selectedCategory = category;
    }

    public NoteCategoryEntity getSelectedCategoryData() {
        return selectedCategory;
    }

    public void getEntities(NoteCategoryEntity category, ClientSynchEntity client) {
        setSelectCategory(category);
        Log.d("NotesViewModel", "getEntities");
        List<NoteSynchEntity> notes;
        // With LOAD_TYPE_ALL, every linked note is published; otherwise a note is kept only if
        // hasCategory matches the category id.
        if (category.id == LOAD_TYPE_ALL) {
            NoteServices nl = new NoteServices();
            notes = nl.getAllByLinkedId(client.id);
        } else {
            notes = new ArrayList<>();
            NoteServices nl = new NoteServices();
            List<NoteSynchEntity> temp = nl.getAllByLinkedId(client.id);
            // An empty note list skips the loop and publishes an empty list.
            if (temp.size() > 0) {
                for (NoteSynchEntity note : temp) {
                    if (note.hasCategory(category.id))
                        notes.add(note);
                }
            }
        }
        notesData.setValue(notes);
    }
}
