/*
 * Reads and writes typed "extra" rows through ExtrasDA, and hooks into the sync base class to
 * supply changed rows and to handle downloaded ones. Deleting never removes a row: each one is
 * given STATUS_DELETED and written through insertOrUpdate. Notification template text is stored
 * per regTaskId as type-4 rows. Until the "first_dataload_done" preference is true, downloaded
 * type-999 rows are dropped before insert. Once it is true, each inserted type-999 row is parsed
 * from JSON and handed to PushMessagingService on a background thread after two seconds.
 */
package guru.gnom_dev.bl;

import android.text.TextUtils;
import android.util.Log;

import guru.gnom_dev.PushMessagingService;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.ExtrasDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.EventHeader;
import guru.gnom_dev.entities_pack.ExtraSynchEntity;
import guru.gnom_dev.entities_pack.IExtraSynchEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.SmsTemplateEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.ExtendedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ExtrasServices extends SynchService {

    /**
     * Type code for notification template rows; regTaskId is passed to getByType and is also
     * written into pos.
     */
    private static final int TEMPLATES_NOTIFICATIONS = 4;
    /**
     * Type code for rows whose value holds a JSON object of push message fields.
     */
    private static final int PUSH_MESSAGE = 999;

    public static void convertToExtra1() {
        EventHeader.convertToExtras();
        SmsTemplateEntity.convertToExtras();
        StatisticsSynchEntity.convertToExtras();
    }

    /*** Shortcuts **/
    public static void saveDefaultNotifications(String value, int regTaskId) {
        Log.d("GNOM_NOTIFICATION", "saveDefaultNotifications: " + value + "###" + regTaskId);
        List<ExtraSynchEntity> list = ExtrasDA.getInstance().getByType(ExtrasServices.TEMPLATES_NOTIFICATIONS, regTaskId);
        // An empty value clears existing rows. For a non-empty value, rows beyond the first for one
        // regTaskId are deleted and the first one keeps the value.
        if (TextUtils.isEmpty(value) && list != null && list.size() > 0) {
            delete(list);
        } else {
            if (list.size() > 1) {
                delete(new ArrayList<ExtraSynchEntity>(list.subList(1, list.size())));
            }
            // With no stored row, a new type-4 entity is added so that list.get(0) below always
            // finds an item.
            if (list.size() == 0) {
                list.add(new ExtraSynchEntity(ExtrasServices.TEMPLATES_NOTIFICATIONS));
            }
            ExtraSynchEntity entity = list.get(0);
            entity.pos = regTaskId;
            entity.status = 0;
            entity.value = value;
            // The whole list is written, so rows marked deleted above are saved again with their
            // deleted status. For example, with three rows, two deleted rows and the updated first
            // row go out together.
            save(list);
        }
    }

    /**
     * Returns the value of the first type-4 row for regTaskId, or null when there is none.
     */
    public static String getDefaultNotifications(int regTaskId) {
        List<ExtraSynchEntity> list = ExtrasDA.getInstance().getByType(ExtrasServices.TEMPLATES_NOTIFICATIONS, regTaskId);
        if (list != null && list.size() > 0) {
            return list.get(0).value;
        }
        return null;
    }

    @Override
    protected List<BaseSynchEntity> getChanges(){
        ExtrasDA da = new ExtrasDA();
        return da.getChanged();
    }

    @Override
    public BaseSynchDA getEntityDA() {
        return new ExtrasDA();
    }

    public static void savePositions(int type, List<PlainListEntityBase> list) {
        ExtrasDA.getInstance().updatePositions(type, list);
    }


    /*** Common **/
    public static void save(IExtraSynchEntity item) {
        List<ExtraSynchEntity> newItem = new ArrayList<ExtraSynchEntity>();
        ExtraSynchEntity e = item.toExtraEntity();
        newItem.add(e);
        ExtrasDA.getInstance().insertOrUpdate(newItem);
        item.setUID(e.id);
    }

    public static void save(ExtraSynchEntity item) {
        List<ExtraSynchEntity> newItem = new ArrayList<ExtraSynchEntity>();
        newItem.add(item);
        save(newItem);
    }

    public static void save(List<ExtraSynchEntity> items) {
        ExtrasDA.getInstance().insertOrUpdate(items);
    }

    public static void delete(IExtraSynchEntity item) {
        delete(item.toExtraEntity());
    }

    public static void delete(ExtraSynchEntity item) {
        List<ExtraSynchEntity> list = new ArrayList<ExtraSynchEntity>();
        list.add(item);
        delete(list);
    }

    public static void delete(List<ExtraSynchEntity> items) {
        for (ExtraSynchEntity item : items) {
            item.status = ExtraSynchEntity.STATUS_DELETED;
        }
        ExtrasDA.getInstance().insertOrUpdate(items);
    }

    @Override
    protected void processDownloadedEntitiesBeforeInsert(List<BaseSynchEntity> entities,
                                                         boolean isFirstDataLoad) {
        // Only runs before the first data load is done. In that phase, push rows are removed from
        // the batch so they are never inserted; afterwards the batch is left untouched.
        if(ExtendedPreferences.getBool("first_dataload_done",false)) return;
        try {
            // Walking backwards keeps indices of unvisited items stable. Removing index 3 of 5
            // leaves indices 0 to 2 unchanged.
            for (int i = entities.size()-1; i >=0 ; i--) {
                ExtraSynchEntity e = (ExtraSynchEntity) entities.get(i);
                if (e.type == PUSH_MESSAGE) {
                    entities.remove(i);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

    }

    @Override
    protected void onAfterDownloadedEntitiesInserted(List<BaseSynchEntity> entities,
                                                     boolean isFirstDataLoad) {
        // The opposite gate from the pre-insert hook: push rows are acted on only after the first
        // data load is done.
        if(!ExtendedPreferences.getBool("first_dataload_done",false)) return;
        try {
            for (BaseSynchEntity entity : entities) {
                ExtraSynchEntity e = (ExtraSynchEntity) entity;
                if (e.type == ExtrasServices.PUSH_MESSAGE) {

                    Map<String, String> data = new HashMap<>();
                    // A value that is not a JSON object throws into the outer catch, which skips
                    // every remaining entity in the batch.
                    JSONObject json = new JSONObject(e.value);
                    @SuppressWarnings("unchecked")
                    Iterator<String> iter = json.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        data.put(key, json.getString(key));
                    }
                    // Put after the JSON keys, so it replaces any "rowVersion" key that came from
                    // the value.
                    data.put("rowVersion", ""+e.rowVersion);

                    // The worker thread waits two seconds and then processes the message; the loop
                    // does not wait for it. Its failures are only printed.
                    new Thread(() -> {
                        try {
                            Thread.sleep(2000);

                            PushMessagingService.processGcmMessage(
                                    getContext(),
                                    data
                            );

                            // Only the main device marks the row deleted and writes it; on other
                            // devices its status stays as downloaded.
                            if (DeviceServices.isMainDevice()) {
                                e.status = ExtraSynchEntity.STATUS_DELETED;
                                ExtrasDA da = ExtrasDA.getInstance();
                                da.insertOrUpdate(List.of(e));
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }).start();

                    // Runs right after the thread starts, so tracking usually fires before
                    // processGcmMessage does.
                    TrackUtils.onAction("EXTRAS_INFO", "Push processed", data);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

    }

}
