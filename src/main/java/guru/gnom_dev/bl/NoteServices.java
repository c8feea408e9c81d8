/*
 * Links notes to bookings and clients, and keeps note categories in settings. A link type maps to
 * a two-character prefix ("n#", "b#", "c#"), and getPrefix and getLinkedType invert each other.
 * onSaveLinkedEntity loads the notes that the database links to an entity through fillWithNotes
 * and compares them with the entity's edited notes. It saves the new or changed notes with the
 * link added, then unlinks the notes that were dropped. Categories are read from the
 * "note_categories" setting and sorted by position, and the static NoteCategoryEntity.MaxId is set
 * on load and written back by saveAllNoteCategories.
 */
package guru.gnom_dev.bl;

import android.text.TextUtils;

import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.NoteDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.NoteCategoryEntity;
import guru.gnom_dev.entities_pack.NoteSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteServices extends SynchService
{
    /**
     * Link-type codes passed to addLinkedId and mapped to prefixes by getPrefix and getLinkedType.
     */
    public static final int LINKED_TYPE_NOTE = 0;
    public static final int LINKED_TYPE_BOOKING = 1;
    public static final int LINKED_TYPE_CLIENT = 2;

    /**
     * The text is a ";"-separated list of category ids. Unparseable parts become -1 and unknown
     * ids are dropped, while the order of the text is kept. Example: "3;x;9" with only category 3
     * known gives [category 3].
     */
    public static List<NoteCategoryEntity> getCategoriesByText(String text)
    {
        if (TextUtils.isEmpty(text)) return new ArrayList<>();

        HashMap<Integer, NoteCategoryEntity> allCategoryEntities = getAllCategoriesAsHashMap();
        List<NoteCategoryEntity> list = new ArrayList<>();

        for (String part : TextUtilsExt.split(text, ";"))
        {
            if (TextUtils.isEmpty(part)) continue;
            int categoryId = GUIUtils.safeParse(part, -1);
            NoteCategoryEntity categoryEntity = allCategoryEntities.get(categoryId);
            if (categoryEntity != null)
                list.add(categoryEntity);
        }

        return list;
    }

    public static List<NoteSynchEntity> getAllByLinkedId(String linkedId)
    {
        // An empty or null id returns a new empty list without querying the database.
        if (TextUtils.isEmpty(linkedId)) return new ArrayList<>();

        return NoteDA.getInstance().getByLinked(linkedId);
    }

    public static String getPrefix(int linkedType)
    {
        // Only the three LINKED_TYPE codes are valid; any other value throws
        // IllegalArgumentException.
        switch (linkedType)
        {
            case LINKED_TYPE_NOTE: return "n#";
            case LINKED_TYPE_BOOKING: return "b#";
            case LINKED_TYPE_CLIENT: return "c#";
            default:
                throw new IllegalArgumentException();
        }
    }

    public static int getLinkedType(String prefix)
    {
        // Exact, case-sensitive match; null or any other string throws IllegalArgumentException.
        if ("n#".equals(prefix)) return LINKED_TYPE_NOTE;
        else if ("b#".equals(prefix)) return LINKED_TYPE_BOOKING;
        else if ("c#".equals(prefix)) return LINKED_TYPE_CLIENT;
        else throw new IllegalArgumentException();
    }

    /**
     * Compares note ids position by position, so the same notes in a different order count as
     * unequal. Note contents are not compared.
     */
    public static boolean equalNotes(BookingSynchEntity fromEntity, BookingSynchEntity toEntity)
    {
        if (fromEntity.getNotesCount() != toEntity.getNotesCount()) return false;

        for (int i = 0; i < fromEntity.getNotesCount(); i++)
        {
            if (!TextUtils.equals(fromEntity.getNoteAt(i).id, toEntity.getNoteAt(i).id))
                return false;
        }

        return true;
    }

    /**
     * Same positional id comparison as the booking overload, applied to clients.
     */
    public static boolean equalNotes(ClientSynchEntity fromEntity, ClientSynchEntity toEntity)
    {
        if (fromEntity.getNotesCount() != toEntity.getNotesCount()) return false;

        for (int i = 0; i < fromEntity.getNotesCount(); i++)
        {
            if (!TextUtils.equals(fromEntity.getNoteAt(i).id, toEntity.getNoteAt(i).id))
                return false;
        }

        return true;
    }

    public static void onSaveLinkedEntity(BookingSynchEntity fromEntity, BookingSynchEntity toOldEntity)
    {
        // A null old entity is replaced by a blank booking. In every case fillWithNotes overwrites
        // its note list with the ids the database links to its id, so the caller's old note list
        // is not used.
        if (toOldEntity == null) toOldEntity = new BookingSynchEntity();
        fillWithNotes(toOldEntity);

        // mapAfterSaveEntity holds the currently linked (old) notes and mapBeforeSaveEntity holds
        // the edited (new) notes, both keyed by note id. A duplicate id keeps the last note.
        HashMap<String, NoteSynchEntity> mapAfterSaveEntity = new HashMap<>();
        HashMap<String, NoteSynchEntity> mapBeforeSaveEntity = new HashMap<>();

        // fill map with old notes which related for this entity
        for (int i = 0; i < toOldEntity.getNotesCount(); i++)
        {
            NoteSynchEntity note = toOldEntity.getNoteAt(i);
            mapAfterSaveEntity.put(note.id, note);
        }

        // fill map with new notes which will be related for this entity
        for (int i = 0; i < fromEntity.getNotesCount(); i++)
        {
            NoteSynchEntity newEntity = fromEntity.getNoteAt(i);
            mapBeforeSaveEntity.put(newEntity.id, newEntity);
        }

        List<NoteSynchEntity> entitiesForSave = new ArrayList<>();
        for (int i = 0; i < fromEntity.getNotesCount(); i++)
        {
            NoteSynchEntity newEntity = fromEntity.getNoteAt(i);
            NoteSynchEntity oldEntity = mapAfterSaveEntity.get(newEntity.id);

            // Every edited note gets the booking link, whether or not it is saved below.
            newEntity.addLinkedId(fromEntity.id, LINKED_TYPE_BOOKING);

            // Only notes that are new to this booking, or that differ by equalsFull from their
            // stored version, are written.
            if (oldEntity == null || !newEntity.equalsFull(oldEntity))
                entitiesForSave.add(newEntity);
        }

        // save
        NoteDA.getInstance().insertOrUpdate(entitiesForSave);

        // remove old notes if needed which present in old note but not new note.
        for (int i = 0; i < toOldEntity.getNotesCount(); i++)
        {
            NoteSynchEntity oldEntity = toOldEntity.getNoteAt(i);
            NoteSynchEntity newEntity = mapBeforeSaveEntity.get(oldEntity.id);
            // A note that was linked before but is absent from the edited list only loses its
            // pairing with this booking, through deleteEntityForNote(booking id, note id).
            if (newEntity == null)
            {
                // remove old booking from note1 if needed
                NoteDA.getInstance().deleteEntityForNote(fromEntity.id, oldEntity.id);
            }
        }
    }

    /**
     * Mirrors the booking overload step for step, but adds LINKED_TYPE_CLIENT links and unlinks by
     * client id.
     */
    public static void onSaveLinkedEntity(ClientSynchEntity fromEntity, ClientSynchEntity toOldEntity)
    {
        if (toOldEntity == null) toOldEntity = new ClientSynchEntity();
        fillWithNotes(toOldEntity);

        HashMap<String, NoteSynchEntity> mapAfterSaveEntity = new HashMap<>();
        HashMap<String, NoteSynchEntity> mapBeforeSaveEntity = new HashMap<>();

        // fill map with old notes which related for this entity
        for (int i = 0; i < toOldEntity.getNotesCount(); i++)
        {
            NoteSynchEntity note = toOldEntity.getNoteAt(i);
            mapAfterSaveEntity.put(note.id, note);
        }

        // fill map with new notes which will be related for this entity
        for (int i = 0; i < fromEntity.getNotesCount(); i++)
        {
            NoteSynchEntity newEntity = fromEntity.getNoteAt(i);
            mapBeforeSaveEntity.put(newEntity.id, newEntity);
        }

        List<NoteSynchEntity> entitiesForSave = new ArrayList<>();

        for (int i = 0; i < fromEntity.getNotesCount(); i++)
        {
            NoteSynchEntity newEntity = fromEntity.getNoteAt(i);
            NoteSynchEntity oldEntity = mapAfterSaveEntity.get(newEntity.id);

            newEntity.addLinkedId(fromEntity.id, LINKED_TYPE_CLIENT);

            if (oldEntity == null || !newEntity.equalsFull(oldEntity))
                entitiesForSave.add(newEntity);
        }

        // save
        NoteDA.getInstance().insertOrUpdate(entitiesForSave);

        // remove old notes if needed which present in old note but not new note.
        for (int i = 0; i < toOldEntity.getNotesCount(); i++)
        {
            NoteSynchEntity oldEntity = toOldEntity.getNoteAt(i);
            NoteSynchEntity newEntity = mapBeforeSaveEntity.get(oldEntity.id);
            if (newEntity == null)
            {
                // remove old client from note1 if needed
                NoteDA.getInstance().deleteEntityForNote(fromEntity.id, oldEntity.id);
            }
        }
    }

    public static void fillWithNotes(BookingSynchEntity booking)
    {
        // Replaces the booking's note ids with those the database links to its id.
        booking.setNoteIds(NoteDA.getInstance().getNoteIdsByLinked(booking.id));
    }

    public static void fillWithNotes(ClientSynchEntity client)
    {
        client.setNoteIds(NoteDA.getInstance().getNoteIdsByLinked(client.id));
    }

    @Override
    protected List<BaseSynchEntity> getChanges()
    {
        // Unlike some services, this sync source has no settings gate: every changed note is
        // reported.
        return NoteDA.getInstance().getChangedNotes();
    }

    @Override
    public BaseSynchDA getEntityDA(){ return NoteDA.getInstance(); }

    public void insertOrUpdate(NoteSynchEntity note)
    {
        List<NoteSynchEntity> list = new ArrayList<>();
        list.add(note);
        NoteDA.getInstance().insertOrUpdate(list);
    }

    public void insertOrUpdate(List<NoteSynchEntity> list)
    {
        NoteDA.getInstance().insertOrUpdate(list);
    }

    //------------ categories
    private static HashMap<Integer, NoteCategoryEntity> getAllCategoriesAsHashMap()
    {
        List<NoteCategoryEntity> list = getCategoryEntities();
        HashMap<Integer, NoteCategoryEntity> map = new HashMap<>();
        for (NoteCategoryEntity note : list)
            map.put(note.id, note);
        return map;
    }

    public static List<NoteCategoryEntity> getCategoryEntities()
    {
        final List<NoteCategoryEntity> result = new ArrayList<>();

        // The lambda turns each stored JSON object into a category. The return value is the stored
        // max id, or -1 when none was stored.
        int maxIdFromSettings = SettingsServices.getEntityListFromSettings("note_categories",
            jsonObject -> result.add(new NoteCategoryEntity(jsonObject)));

        // no stored max id: take the largest category id
        if (maxIdFromSettings == -1)
            for (int i = 0; i < result.size(); i++)
                if (maxIdFromSettings < result.get(i).id)
                    maxIdFromSettings = result.get(i).id;

        // MaxId is static and shared. saveAllNoteCategories writes whatever it holds at call time,
        // so it reflects the last load or any later change to it.
        NoteCategoryEntity.MaxId = maxIdFromSettings;

        // Ascending by position. Collections.sort is stable, so categories with equal positions
        // keep their stored order.
        Collections.sort(result, new Comparator<NoteCategoryEntity>() { @Override public int compare(NoteCategoryEntity p0, NoteCategoryEntity p1) { return p0.position < p1.position ? -1 : p0.position > p1.position ? 1 : 0; }});

        return result;
    }

    /**
     * The list is raw, and each element is cast to NoteCategoryEntity, so any other element type
     * throws ClassCastException.
     */
    public static void saveAllNoteCategories(List categories)
    {
        // Copied into a final local so the lambda can capture it; it is stored under "maxId" next
        // to the list.
        final int maxId = NoteCategoryEntity.MaxId;
        SettingsServices.putEntityListToSettings("note_categories", categories,
            map -> map.put("maxId", maxId),
            entity ->
            {
                JSONObject obj;
                NoteCategoryEntity noteCategory = (NoteCategoryEntity) entity;
                try
                {
                    obj = new JSONObject();
                    obj.put("t", noteCategory.getTitle());
                    obj.put("i", noteCategory.id);
                    obj.put("p", noteCategory.position);
                    // Optional keys are written only when they differ from the default: a color of
                    // 0, isDefault false and an empty description are omitted.
                    if (noteCategory.getColor() != 0) obj.put("c", noteCategory.getColor());
                    if (noteCategory.isDefault) obj.put("a", 1);
                    if (!TextUtils.isEmpty(noteCategory.description)) obj.put("d", noteCategory.description);
                } catch (JSONException e)
                {
                    // On a JSON error the exception is logged and this category yields null
                    // instead of an object.
                    ErrorServices.save(e);
                    return null;
                }
                return obj;
            }
        );
    }

    public NoteSynchEntity getById(String id)
    {
        return NoteDA.getInstance().getById(id);
    }

    public List<NoteSynchEntity> getAllNotes()
    {
        return NoteDA.getInstance().getAll();
    }

    public List<NoteSynchEntity> getByCategory(int categoryId)
    {
        return NoteDA.getInstance().getByCategory(categoryId);
    }

    public static void removeClientsByNote(String clientId, String noteId)
    {
        // A no-op unless both ids are non-empty.
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(noteId)) return;

        NoteDA.getInstance().deleteEntityForNote(clientId, noteId);
    }
}
