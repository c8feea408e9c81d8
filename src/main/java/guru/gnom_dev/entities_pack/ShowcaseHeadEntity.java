/*
 * Represents a heading in a list of guide sections, carrying a parent id, a status and a target
 * command. The string constants are section ids, and the int constants are the status codes.
 * Whether the head has content and how many child heads it has are not stored here but looked up
 * through the ShowcaseDA singleton by this head's id on every call, so they reflect the database
 * at call time.
 */
package guru.gnom_dev.entities_pack;

import guru.gnom_dev.db.ShowcaseDA;

public class ShowcaseHeadEntity {
    public static final String EVENTS = "EVENTS";
    public static final String EVENTS_HEADERS = "EVENTS_HEADERS";
    public static final String EVENTS_SETUP = "EVENTS_SETUP";
    public static final String EVENTS_SET = "EVENTS_SET";
    public static final String EVENTS_RESULTS = "EVENTS_RESULTS";
    public static final String MATERIALS = "MATERIALS";
    public static final String COMPONENTS = "COMPONENTS";
    public static final String CONTACTS = "CONTACTS";
    public static final String MESSAGES_FOR_EVENT = "MESSAGES_FOR_EVENT";
    public static final String MESSAGES_FOR_CLIENT = "MESSAGES_FOR_CLIENT";
    public static final String SERVICES_SALES = "SERVICES_SALES";

    public static final String GOODS = "GOODS";
    public static final String SERVICE_FORM = "SERVICE_FORM";
    public static final String EVENTS_TASKS_PANEL = "EVENTS_TASKS_PANEL";
    public static final String SCHEDULE_SETUP_SETTINGS = "SCHEDULE_SETUP_SETTINGS";
    public static final String GROUP_SERVICES = "GROUP_SERVICES";
    public static final String COMPANY_MANAGE = "COMPANY_MANAGE";
    public static final String BALANCE = "BALANCE";
    public static final String BONUSES = "BONUSES";
    public static final String MESSAGES = "MESSAGES";
    public static final String MESSAGES_FEATURES = "MESSAGES_FEATURES";
    public static final String MESSAGES_SETUP = "MESSAGES_SETUP";
    public static final String WORK_START = "WORK_START";
    public static final String MESSAGES_MASS_SENDING = "MESSAGES_MASS_SENDING";


    public static final String ONLINE_BOOKING = "ONLINE_BOOKING";
    public static final String SCHEDULE_CHANGES = "SCHEDULE_CHANGES";
    public static final String ACCOUNT = "ACCOUNT";
    public static final String SCHEDULE_SETUP = "SCHEDULE_SETUP";

    /**
     * Status codes for the status field, returned by getStatus.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_READY_TO_SHOW = 1;
    public static final int STATUS_COMPLETE = 2;

    public String id;
    public String title;
    public String parentId;
    public int status;
    public String targetCommand;
    public boolean _isExpanded;

    public int _treeLevel;

    public String getTitle() {
        return title;
    }

    public String getTargetCommand() {
        return targetCommand;
    }

    public int getStatus() {
        return status;
    }

    public boolean hasContent() {
        // Queries the database on every call; nothing is cached.
        return ShowcaseDA.getInstance().hasContent(this.id);
    }

    /**
     * Has no body; getChildrenCount reads children from the database on demand instead of holding
     * them here.
     */
    public void clearChildren() {
    }

    public int getChildrenCount() {

        // Loads the full list of heads under this id only to count it, so each call costs a
        // complete query.
        return ShowcaseDA.getInstance().getHeadList(this.id).size();
    }

    public String getId() {
        return id;
    }
}
