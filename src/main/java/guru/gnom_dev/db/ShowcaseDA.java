/*
 * Seeds and queries a guided hint sequence kept in two SQLite tables. showcase_heads holds a tree
 * of topics linked by parentId, with an empty parentId at the top, and showcase holds the
 * individual steps, each tied to a head by headId and optionally to an earlier step by parentId.
 * Both tables are recreated and filled only when upgradeTableTo runs for version 1007. At run time
 * setActive puts every step of one head into status 1, getList and hasActive read the active steps
 * whose parent step is not itself active, and setComplete or dismissSequence move steps out of
 * status 1 by id prefix. updateTutorialHeadStatus marks heads complete from step status, and
 * getShowcaseCounts sums that progress over the head tree.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.ShowcaseEntity;
import guru.gnom_dev.entities_pack.ShowcaseHeadEntity;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.MaterialEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceNotificationsActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceScheduleActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceServicesActivity;
import guru.gnom_dev.ui.activities.settings.ServiceEditActivity;
import guru.gnom_dev.ui.activities.settings.SettingsActivity;

import java.util.List;

public class ShowcaseDA extends BaseDA {
    /**
     * Returns a fresh instance on each call rather than a shared one, so callers must not rely on
     * per-instance state.
     */
    public static ShowcaseDA getInstance() {
        return new ShowcaseDA();
    }

    /**
     * Intentionally creates nothing; both tables are built in upgradeTableTo when the version
     * reaches 1007.
     */
    @Override
    protected void createTable(SQLiteDatabase db) {
    }

    /**
     * The heads table name is derived from this value with the "_heads" suffix, so changing it
     * renames both tables in every query below.
     */
    @Override
    public String getTablename() {
        return "showcase";
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int version) {
        // Any other version is a no-op; at 1007 both tables are dropped and rebuilt, so any step
        // or head status saved earlier is discarded before reseeding.
        if (version == 1007) {
            execSQL(db, "drop table if exists showcase_heads");
            execSQL(db, "create table showcase_heads (id text primary key, parentId text, status integer, title text, targetCommand text)");
            execSQL(db, "drop table if exists showcase");
            execSQL(db, "create table showcase (id text primary key, headId text, parentId text, status integer, controlId text, shape int, title text, content text, showPointer integer)");
            // Seeding runs on the same db handle inside the upgrade, so the rows exist as soon as
            // the new schema does.
            initializeData(db);
        }
    }

    /**
     * Call order only sets insertion order. Ids are primary keys, so each id must be unique across
     * all parts, or SQLiteDatabase.insert returns -1 and that row is silently lost.
     */
    private void initializeData(SQLiteDatabase db) {
        Context context = DBTools.getContext();
        addIntroPart(db, context);
        addSchedulePart(db, context);
        addEventsPart(db, context);
        addMessagesPart(db, context);
        addServicesPart(db, context);
        addContactsPart(db, context);
        addComponentsPart(db, context);
        addOnlineBookingPart(db, context);
        addCompanyManagementPart(db, context);
        addAccountGeneralPart(db, context);
    }

    private void addAccountGeneralPart(SQLiteDatabase db, Context context) {
        // Top-level heads use an empty parentId, so getHeadList("") finds them. An empty
        // targetCommand makes a head a group node in getShowcaseCounts.
        insertHead(db, "ACCOUNT", "", context.getString(R.string.showcase_account_info), "");
    }

    private void addCompanyManagementPart(SQLiteDatabase db, Context context) {
        insertHead(db, "COMPANY_MANAGE", "", context.getString(R.string.activity_company_manage_text), "");
    }

    private void addOnlineBookingPart(SQLiteDatabase db, Context context) {
        insertHead(db, "ONLINE_BOOKING", "", context.getString(R.string.online_booking), "");
    }

    private void addComponentsPart(SQLiteDatabase db, Context context) {
        insertHead(db, "COMPONENTS", "", context.getString(R.string.activity_settings_fastbook_text), "");
    }

    private void addContactsPart(SQLiteDatabase db, Context context) {
        insertHead(db, "CONTACTS", "", context.getString(R.string.clients), "");
    }

    private void addServicesPart(SQLiteDatabase db, Context context) {
        // Group head whose children below each carry an activity class name as targetCommand, so
        // getShowcaseCounts counts them as leaves: six leaves here.
        insertHead(db, "SERVICES_SALES", "", context.getString(R.string.activity_settings_services_text), "");

        insertHead(db, "SERVICE_FORM", "SERVICES_SALES", context.getString(R.string.showcase_title_service_form)
                , ServiceEditActivity.class.getName());

        insertHead(db, "MATERIALS", "SERVICES_SALES", context.getString(R.string.materials)
                , MaterialEditActivity.class.getName());
        // GOODS shares its target activity with MATERIALS, so the target alone does not identify a
        // head.
        insertHead(db, "GOODS", "SERVICES_SALES", context.getString(R.string.goods)
                , MaterialEditActivity.class.getName());
        insertHead(db, "BALANCE", "SERVICES_SALES", context.getString(R.string.prefs_track_payments)
                , PreferenceServicesActivity.class.getName());
        insertHead(db, "BONUSES", "SERVICES_SALES", context.getString(R.string.prefs_use_bonus) + ", " +
                        context.getString(R.string.bonuses)
                , PreferenceServicesActivity.class.getName());

        insertHead(db, "GROUP_SERVICES", "SERVICES_SALES", context.getString(R.string.addGroupServices)
                , PreferenceServicesActivity.class.getName());

    }

    private void addEventsPart(SQLiteDatabase db, Context context) {
        // EVENTS is a group head; its steps hang off the child heads, not off EVENTS itself.
        insertHead(db, "EVENTS", "", context.getString(R.string.full_month_widget_name), "");

        insertHead(db, "EVENTS_SETUP", "EVENTS", context.getString(R.string.booking_form) + ", " + context.getString(R.string.action_settings)
                , SettingsActivity.class.getName());
        // Step ids share a prefix before '#', so a prefix tag such as "events_setup_settings2"
        // matches #0, #1 and #2 together in setComplete, hasActive and dismissSequence, while
        // "events_setup_settings" matches all five steps of this head.
        insert(db, "events_setup_settings0#0", "EVENTS_SETUP", "", "item_event", 1, context.getString(R.string.showcase_press_here), "", 1);
        insert(db, "events_setup_settings1#0", "EVENTS_SETUP", "", "item_fields", 1, context.getString(R.string.showcase_setup_event_form), "", 1);
        insert(db, "events_setup_settings2#0", "EVENTS_SETUP", "", "item_drag", 0, context.getString(R.string.sorting), context.getString(R.string.list_start_help_text), 0);
        insert(db, "events_setup_settings2#1", "EVENTS_SETUP", "", "item_drag", -1, context.getString(R.string.showcase_event_choose_fields), "", 0);
        insert(db, "events_setup_settings2#2", "EVENTS_SETUP", "", "addButton", 0, context.getString(R.string.showcase_add_extra_fields), "", 0);

        insertHead(db, "EVENTS_HEADERS", "EVENTS", context.getString(R.string.header_templates)
                , EventActivity.class.getName());
        insert(db, "events_headers#0", "EVENTS_HEADERS", "", "title_headers", 0, context.getString(R.string.header_templates), context.getString(R.string.add_headers_hint), 1);

        insertHead(db, "EVENTS_TASKS_PANEL", "EVENTS", context.getString(R.string.show_task_panel)
                , MainActivity.class.getName());
        insertHead(db, "EVENTS_RESULTS", "EVENTS", context.getString(R.string.prefs_result_list)
                , EventActivity.class.getName());
        // The title is taken from position 1 of a string array resource, so the array must have at
        // least two entries or getStringArray indexing throws.
        insertHead(db, "EVENTS_SET", "EVENTS", context.getResources().getStringArray(R.array.repeat_event_types)[1]
                , EventActivity.class.getName());
    }

    private void addMessagesPart(SQLiteDatabase db, Context context) {
        insertHead(db, "MESSAGES", "", context.getString(R.string.activity_settings_notifications_text), "");

        insertHead(db, "MESSAGES_SETUP", "MESSAGES", context.getString(R.string.showcase_head_messages_setup)
                , PreferenceNotificationsActivity.class.getName());
        // These steps have an empty parentId and are listed as soon as the head is activated.
        insert(db, "messages_setup#diagnostics", "MESSAGES_SETUP", "", "diagnostics", 1, context.getString(R.string.showcase_msg_diagnostics), "", 0);
        insert(db, "messages_setup#autochannels", "MESSAGES_SETUP", "", "autochannels", 1
                , context.getString(R.string.showcase_messages_define_channels)
                , context.getString(R.string.showcase_messages_channels_desc), 0);
        insert(db, "messages_setup#default_texts", "MESSAGES_SETUP", "", "default_texts", 1
                , context.getString(R.string.showcase_messages_define_texts), "", 1);
        // The "messages_set_setup" prefix differs from "messages_setup", so prefix calls with
        // "messages_setup" do not reach the two define_set steps even though they belong to the
        // same head.
        insert(db, "messages_set_setup#define_set", "MESSAGES_SETUP", "messages_setup#default_texts", "", -1
                , context.getString(R.string.showcase_messages_define_set), "", 0);
        insert(db, "messages_set_setup#define_set2", "MESSAGES_SETUP", "messages_setup#default_texts", "", -1
                , context.getString(R.string.showcase_messages_define_set2), "", 0);
        // Parent chain: personalization waits on define_set, which waits on default_texts. getList
        // hides each step while its parent still has status 1.
        insert(db, "messages_setup#personalization", "MESSAGES_SETUP", "messages_set_setup#define_set", "personalization", 1
                , context.getString(R.string.showcase_messages_use_appeal)
                , context.getString(R.string.showcase_messages_use_appeal_desc), 0);

        insertHead(db, "MESSAGES_FOR_EVENT", "MESSAGES"
                , context.getString(R.string.showcase_head_manage_messages) + ", " +
                        context.getString(R.string.booking_form)
                , MainActivity.class.getName());

        insertHead(db, "MESSAGES_FOR_CLIENT", "MESSAGES"
                , context.getString(R.string.showcase_head_manage_messages) + ", " +
                        context.getString(R.string.client_form)
                , ClientSearchActivity.class.getName());
        // An empty controlId is stored as is; how an empty control is shown is left to the reader
        // of ShowcaseEntity.
        insert(db, "messages_for_client0#chooseClient", "MESSAGES_FOR_CLIENT", "", "", 1
                , context.getString(R.string.event_form_pick_contact_title), "", 1);
        insert(db, "messages_for_client1#channel", "MESSAGES_FOR_CLIENT", "", "choose_channel", 1
                , context.getString(R.string.showcase_messages_client_channel)
                , context.getString(R.string.showcase_messages_client_channel_desc), 0);
        insert(db, "messages_for_client1#name", "MESSAGES_FOR_CLIENT", "", "appeal", 1, context.getString(R.string.showcase_messages_client_appeal), "", 0);
        insert(db, "messages_for_client1#tabpage", "MESSAGES_FOR_CLIENT", "", "msg_page", 1
                , context.getString(R.string.showcase_messages_client_tabpage), "", 1);
        // Both children of tabpage stay hidden in getList until tabpage leaves status 1.
        insert(db, "messages_for_client1#messagesTab", "MESSAGES_FOR_CLIENT", "messages_for_client1#tabpage", "templates", 0
                , context.getString(R.string.showcase_messages_client_templates), "", 0);
        insert(db, "messages_for_client1#startSend", "MESSAGES_FOR_CLIENT", "messages_for_client1#tabpage", "send_options", 0
                , context.getString(R.string.showcase_messages_client_send_options)
                , context.getString(R.string.showcase_messages_client_send_options_desc), 1);

        insertHead(db, "MESSAGES_MASS_SENDING", "MESSAGES"
                , context.getString(R.string.showcase_head_mass_sending)
                , ClientSearchActivity.class.getName());
        insert(db, "messages_mass_sending#chooseGroup", "MESSAGES_MASS_SENDING", "", "chooseGroup", 1
                , context.getString(R.string.showcase_messages_mass_choose_group), "", 0);
        insert(db, "messages_mass_sending#chooseClients", "MESSAGES_MASS_SENDING", "", "mainView", 1
                , context.getString(R.string.frame_pref4_choose_clients), context.getString(R.string.showcase_messages_mass_choose_clients_desc), 0);
        insert(db, "messages_mass_sending#startSend", "MESSAGES_MASS_SENDING", "", "action_menu", 0
                , context.getString(R.string.showcase_messages_mass_start_send), "", 1);

        // Heads without step rows, like this one, make hasContent return false.
        insertHead(db, "MESSAGES_FEATURES", "MESSAGES"
                , context.getString(R.string.showcase_head_messages_features)
                , MainActivity.class.getName());
    }

    private void addSchedulePart(SQLiteDatabase db, Context context) {
        insertHead(db, "SCHEDULE_SETUP", "", context.getString(R.string.PreferenceScheduleTitle), "");

        insertHead(db, "SCHEDULE_SETUP_SETTINGS", "SCHEDULE_SETUP", context.getString(R.string.showcase_head_schedule_general) + ", " +
                        context.getString(R.string.action_settings)
                , PreferenceScheduleActivity.class.getName());
        // Two steps here point at the same control "work_time" with different ids, so the control
        // id is not unique per head.
        insert(db, "schedule_setup#general", "SCHEDULE_SETUP_SETTINGS", "", "work_time", -1, context.getString(R.string.showcase_head_schedule_info), context.getString(R.string.showcase_head_schedule_info_desc), 0);
        insert(db, "schedule_setup#work_time", "SCHEDULE_SETUP_SETTINGS", "", "work_time", 1, context.getString(R.string.showcase_head_schedule_rule), "", 0);
        insert(db, "schedule_setup#timezone", "SCHEDULE_SETUP_SETTINGS", "", "timezone", 1, context.getString(R.string.showcase_head_schedule_timezone), context.getString(R.string.showcase_head_schedule_timezone_desc), 0);
        insert(db, "schedule_setup#details", "SCHEDULE_SETUP_SETTINGS", "", "details", 1, context.getString(R.string.showcase_head_schedule_details), "", 1);
        insert(db, "schedule_details_setup#general", "SCHEDULE_SETUP_SETTINGS", "", "general", -1, "", context.getString(R.string.showcase_head_schedule_details_howto), 0);

        insertHead(db, "SCHEDULE_CHANGES", "SCHEDULE_SETUP", context.getString(R.string.showcase_head_schedule_changes), MainActivity.class.getName());
        // These two steps read strings through getContext() rather than the context parameter
        // passed in.
        insert(db, "schedule_changes#contextmenu", "SCHEDULE_CHANGES", "", "calendar_center", -1, "", getContext().getString(R.string.calendar_resize_hint), 0);
        insert(db, "schedule_changes#day", "SCHEDULE_CHANGES", "", "day2", 0, "", getContext().getString(R.string.calendar_schedule_manage_hint), 2);
    }

    private void addIntroPart(SQLiteDatabase db, Context context) {
        // WORK_START has a non-empty targetCommand at the top level, so getShowcaseCounts counts
        // it as a single leaf of its own.
        insertHead(db, "WORK_START", "", context.getString(R.string.showcase_title_intro), MainActivity.class.getName());
        // Short overload: shape 0, empty title, showPointer 0.
        insert(db, "start_guide_start#caltypes", "WORK_START", "", "menu_caltypes", context.getString(R.string.main_form2), "");
        // Title overload: shape 0 and showPointer 0 with the given title and content.
        insert(db, "start_guide_start#date", "WORK_START", "", "toolbar_title", context.getString(R.string.month_view_desc), "");
        insert(db, "start_guide_start#week_scroll", "WORK_START", "", "calendar_weeks", 1, context.getString(R.string.main_form_week_scroll_title), context.getString(R.string.main_form_week_scroll_desc2), 0);
        insert(db, "start_guide_start#create_first_meeting", "WORK_START", "", "calendar_choose_time", -1, context.getString(R.string.lets_create_first_event_title), context.getString(R.string.lets_create_first_event), 0);

        insert(db, "create_first_event#date", "WORK_START", "", "title_field", 1, context.getString(R.string.event_form_field_title), context.getString(R.string.event_form_field_desc), 0);
        insert(db, "create_first_event#title_image", "WORK_START", "", "title_image", 0, context.getString(R.string.event_form_help_icon_title), context.getString(R.string.event_form_help_icon_desc), 0);
        insert(db, "create_first_event#add_client", "WORK_START", "", "add_client", 1, context.getString(R.string.event_form_pick_contact_title), context.getString(R.string.event_form_pick_contact), 1);

        insert(db, "search_client_start#add_client", "WORK_START", "", "add_new_client", 0, "", context.getString(R.string.search_client_start_desc), 0);
        insert(db, "search_client_start#find_client", "WORK_START", "", "mainActionButton", 0, context.getString(R.string.menu_action_search), context.getString(R.string.search_client_find_desc), 1);

        insert(db, "client_first_picked#change_msg_txt", "WORK_START", "", "change_msg_txt", 1, context.getString(R.string.activity_settings_notifications_text), context.getString(R.string.client_first_picked_desc2), 0);
        insert(db, "client_first_picked#save_button", "WORK_START", "", "save_button", 1, context.getString(R.string.event_show_save_title), context.getString(R.string.event_show_save2), 1);

        // The finishing step is listed only once the save_button step is no longer active.
        insert(db, "start_guide_finished#", "WORK_START", "client_first_picked#save_button", "menu", 0, "", context.getString(R.string.menu_press), 1);

        // All four navigation_menu steps wait on start_guide_start#caltypes and become visible
        // together once it leaves status 1.
        insert(db, "navigation_menu#profile", "WORK_START", "start_guide_start#caltypes", "profile_head", 1, context.getString(R.string.activity_settings_profile_text), context.getString(R.string.main_form_profile_desc), 0);
        insert(db, "navigation_menu#items_drag", "WORK_START", "start_guide_start#caltypes", "item_first", 1, context.getString(R.string.main_form_setup_menu_title), context.getString(R.string.main_form_setup_menu_desc), 0);
        insert(db, "navigation_menu#item_help", "WORK_START", "start_guide_start#caltypes", "item_help", 0, context.getString(R.string.help), context.getString(R.string.main_form_menu_help_desc), 0);
        insert(db, "navigation_menu#settings", "WORK_START", "start_guide_start#caltypes", "settings", 0, context.getString(R.string.action_settings), context.getString(R.string.main_form_settings_desc), 0);
    }

    /**
     * Column order here fixes the cursor indexes read in getFilledEntity; the trailing space lets
     * callers append an alias or a where clause.
     */
    protected String getSelectQuery() {
        return "Select id, headId, parentId, status, controlId, shape, title, content, showPointer from " +
                getTablename() + " ";
    }

    /**
     * Column order matches the indexes in getFilledHeadEntity; the table name is the steps table
     * name plus "_heads".
     */
    protected String getSelectHeadQuery() {
        return "Select id, parentId, status, title, targetCommand from " +
                getTablename() + "_heads ";
    }

    private void insert(SQLiteDatabase db, String id, String headId, String parentId, String controlId, String content) {
        insert(db, id, headId, parentId, controlId, 0, "", content, 0);
    }

    private void insert(SQLiteDatabase db, String id, String headId, String parentId, String controlId, String title, String content) {
        insert(db, id, headId, parentId, controlId, 0, title, content, 0);
    }

    /**
     * Heads always start at status 0; only updateTutorialHeadStatus moves them, setting status 2.
     */
    private void insertHead(SQLiteDatabase db, String id, String parentId, String title, String targetCommand) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("parentId", parentId);
        cv.put("status", 0);
        cv.put("title", title);
        cv.put("targetCommand", targetCommand);
        db.insert(getTablename() + "_heads", null, cv);
    }

    /**
     * Steps always start at status 0 and appear in getList only after setActive sets their head's
     * steps to 1.
     */
    private void insert(SQLiteDatabase db, String id, String headId, String parentId, String controlId, int shape, String title, String content, int showPointer) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("headId", headId);
        cv.put("parentId", parentId);
        cv.put("status", 0);
        cv.put("controlId", controlId);
        cv.put("shape", shape);
        cv.put("title", title);
        cv.put("content", content);
        cv.put("showPointer", showPointer);
        db.insert(getTablename(), null, cv);
    }

    /**
     * An empty or null filterId lists active steps of every head; otherwise only ids starting with
     * the filter are listed.
     */
    public List<ShowcaseEntity> getList(String filterId) {
        // "where 1=1" lets each optional condition start with "and" whatever came before it.
        String query = getSelectQuery() +
                "sc where 1=1 ";
        if (!TextUtils.isEmpty(filterId)) {
            query += " and sc.id like '" + filterId + "%'";
        }
        // A step is visible only if it has no parent or its parent is not active. For example,
        // with default_texts at status 1, define_set is excluded; after
        // setComplete("messages_setup#default_texts") sets it to 2, define_set is listed.
        query += " and (sc.parentId ='' or not exists (select id from showcase where id=sc.parentId and status=1))";
        query += " and sc.status = 1";
        return runListQuery(query, null, this::getFilledEntity);
    }

    /**
     * Reads columns by position, so it only works with cursors built from getSelectQuery.
     */
    protected ShowcaseEntity getFilledEntity(Cursor cursor) {
        ShowcaseEntity entity = new ShowcaseEntity();
        entity.id = cursor.getString(0);
        entity.headId = cursor.getString(1);
        entity.parentId = cursor.getString(2);
        entity.status = cursor.getInt(3);
        entity.controlId = cursor.getString(4);
        entity.shape = cursor.getInt(5);
        entity.title = cursor.getString(6);
        entity.content = cursor.getString(7);
        entity.showPointer = cursor.getInt(8);
        return entity;
    }

    /**
     * Reads columns by position, so it only works with cursors built from getSelectHeadQuery.
     */
    protected ShowcaseHeadEntity getFilledHeadEntity(Cursor cursor) {
        ShowcaseHeadEntity entity = new ShowcaseHeadEntity();
        entity.id = cursor.getString(0);
        entity.parentId = cursor.getString(1);
        entity.status = cursor.getInt(2);
        entity.title = cursor.getString(3);
        entity.targetCommand = cursor.getString(4);
        return entity;
    }

    /**
     * Sets status 2 on every step whose id starts with tag, whatever its current status, which
     * also releases child steps in getList.
     */
    public void setComplete(String tag) {
        execute((db) -> {
            ContentValues cv = new ContentValues();
            cv.put("status", 2);
            db.update(getTablename(), cv, " id like '" + tag + "%'", null);
        });
    }

    /**
     * Applies the same parent-visibility rule as getList, so it is true exactly when getList with
     * this tag would be non-empty.
     */
    public boolean hasActive(String tag) {
        String query = "select count(id) from " +
                getTablename() + " sc where id like '" + tag + "%' and status = 1";
        query += " and (sc.parentId ='' or not exists (select id from showcase where id=sc.parentId and status=1))";
        return runSingleQuery(query, null, cursor -> cursor.getInt(0)) > 0;
    }

    /**
     * Counts rows at any status, so the result reflects seeded steps rather than progress.
     */
    public boolean hasContent(String headId) {
        String query = "select count(id) from " +
                getTablename() + " sc where headId = '" + headId + "' ";
        return runSingleQuery(query, null, cursor -> cursor.getInt(0)) > 0;
    }

    /**
     * Resets completed and dismissed steps of the head back to 1, then records the head as current
     * in preferences after the update is issued.
     */
    public void setActive(String headId) {
        execute((db) -> {
            execSQL(db, "update " +
                    getTablename() + " set status = 1 where headId = ? ", new String[]{headId});
        });
        ExtendedPreferences.set("CURRENT_SHOWCASE", headId);
    }

    /**
     * Only steps at status 1 are reset to 0; completed steps keep status 2. The current-head
     * preference is cleared.
     */
    public void dismissAll() {
        execute((db) -> {
            execSQL(db, "update " +
                    getTablename() + " set status = 0 where status=1");
        });
        ExtendedPreferences.set("CURRENT_SHOWCASE", null);
    }

    /**
     * Returns the direct children only; pass "" for top-level heads.
     */
    public List<ShowcaseHeadEntity> getHeadList(String parentId) {
        String query = getSelectHeadQuery() +
                " where parentId = '" + parentId + "'";
        return runListQuery(query, null, this::getFilledHeadEntity);
    }

    /**
     * Builds the query for a single head row by id, read through getFilledHeadEntity.
     */
    public ShowcaseHeadEntity getHeadById(String id) {
        String query = getSelectHeadQuery() +
                " where id = '" + id + "'";
        return runSingleQuery(query, null, this::getFilledHeadEntity);
    }

    /**
     * Returns {leaf heads, completed leaf heads} for the subtree under head. For example,
     * SERVICES_SALES gives {6, n}, where n is how many of its six children have the complete
     * status.
     */
    public int[] getShowcaseCounts(ShowcaseHeadEntity head) {
        int[] result = new int[]{0, 0};
        getShowcaseCounts(head, result);
        return result;
    }

    // result[0] counts leaf heads, result[1] counts completed leaf heads
    private void getShowcaseCounts(ShowcaseHeadEntity head, int[] result) {
        // A head with an empty targetCommand is treated as a group: only its children are counted,
        // never the group itself.
        if (TextUtils.isEmpty(head.targetCommand)) {
            for (ShowcaseHeadEntity child : getHeadList(head.id))
                getShowcaseCounts(child, result);
        } else {
            result[0]++;
            if (head.status == ShowcaseHeadEntity.STATUS_COMPLETE) {
                result[1]++;
            }
        }
    }

    /**
     * Sets the matching steps to 0 at any status, so unlike setComplete it can also undo
     * completion; heads are left unchanged.
     */
    public void dismissSequence(String tag) {
        execute((db) -> {
            execSQL(db, "update " +
                    getTablename() + " set status = 0 where id like '" + tag + "%'");
        });
    }

    /**
     * Looks at every head that owns a step matching tag. If none of those heads still has an
     * active step, all of them get status 2; otherwise the heads keep their status.
     */
    public void updateTutorialHeadStatus(String tag) {
        String query1 = "select count(id) from " + getTablename() + " where status = 1 and headId in " +
                " ( select headId from " + getTablename() + " where id like '" + tag + "%')";
        int count = runSingleQuery(query1, null, cursor -> cursor.getInt(0));
        if (count == 0) {
            execute((db) -> {
                execSQL(db, "update " + getTablename() + "_heads set status = 2 where id in " +
                        " ( select headId from " + getTablename() + " where id like '" + tag + "%')");
            });
        } else {
            // The active ids are gathered here only; no head row is updated on this branch.
            query1 = "select id from " + getTablename() + " where status = 1 and headId in " +
                    " ( select headId from " + getTablename() + " where id like '" + tag + "%')";
            List<String> activeItems = runListQuery(query1, null, cursor -> cursor.getString(0));
        }
    }
}
