/*
 * Describes one step of an on-screen guide: its title and text, the view it points at, the shape
 * used to highlight that view and what happens when it is dismissed. The string constants are step
 * ids ending in '#', and the int constants are the codes stored in the shape and showPointer
 * fields. getShape turns the stored shape code into a new shape object on each call, while the
 * other accessors return the raw fields.
 */
package guru.gnom_dev.entities_pack;

import guru.gnom_dev.showview.shapes.CircleShape;
import guru.gnom_dev.showview.shapes.NoShape;
import guru.gnom_dev.showview.shapes.OvalShape;
import guru.gnom_dev.showview.shapes.Shape;

public class ShowcaseEntity {
    public static final String EVENTS_HEADERS_START = "events_headers#";
    public static final String CLIENT_FIRST_PICKED = "client_first_picked#";
    public static final String START_GUIDE = "start_guide_start#";
    public static final String START_GUIDE_FINISHED = "start_guide_finished#";
    public static final String CREATE_FIRST_EVENT = "create_first_event#";
    public static final String NAVIGATION_MENU = "navigation_menu#";
    public static final String CALENDAR_SCHEDULE_MANAGEMENT = "calendar_schedule_management#";
    public static final String MESSAGES_SETUP = "messages_setup#";
    public static final String MESSAGES_SET_SETUP = "messages_set_setup#";
    public static final String SEARCH_CLIENT_START = "search_client_start#";
    public static final String MESSAGES_FOR_CLIENT = "messages_for_client#";
    public static final String MESSAGES_FOR_CLIENT0 = "messages_for_client0#";
    public static final String MESSAGES_FOR_CLIENT1 = "messages_for_client1#";
    public static final String MESSAGES_FOR_CLIENT2 = "messages_for_client1#";
    public static final String MESSAGES_MASS_SENDING = "messages_mass_sending#";

    public static final String EVENTS_SETUP_SETTINGS0 = "events_setup_settings0#";
    public static final String EVENTS_SETUP_SETTINGS1 = "events_setup_settings1#";
    public static final String EVENTS_SETUP_SETTINGS2 = "events_setup_settings2#";

    public static final String DRAGGABLE_LIST = "first_draggable_list#";
    public static final String SCHEDULE_SETUP_SETTINGS = "schedule_setup#";
    public static final String SCHEDULE_SETUP_SETTINGS_DETAILS = "schedule_details_setup#";
    public static final String SCHEDULE_CHANGES = "schedule_changes#";

    /**
     * Codes for showPointer, which getActionOnDismiss returns.
     */
    public static final int ACTION_SHOW_NONE = 0;
    public static final int ACTION_SHOW_POINTER = 1;
    public static final int ACTION_SHOW_FINISH_DIALOG = 2;

    /**
     * Codes for the shape field, which getShape maps to shape objects.
     */
    public static final int SHAPE_NONE = -1;
    public static final int SHAPE_CIRCLE = 0;
    public static final int SHAPE_OVAL = 1;

    public String id;
    public String title;
    public String content;
    public String parentId;
    public String controlId;
    public String headId;
    /**
     * Holds a SHAPE_ code; any value other than the three known ones is drawn as a circle.
     */
    public int shape;
    /**
     * Returned as the dismiss action; the ACTION_SHOW_ constants name its values.
     */
    public int showPointer;
    public int status;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * The view key is simply the controlId field.
     */
    public String getViewKey() {
        return controlId;
    }

    public Shape getShape() {
        // A new shape object is built on every call: SHAPE_NONE gives NoShape, SHAPE_OVAL an
        // OvalShape, and SHAPE_CIRCLE or any unknown code such as 5 a CircleShape.
        Shape shape;
        switch (this.shape) {
            case SHAPE_NONE:
                shape = new NoShape();
                break;
            case SHAPE_CIRCLE:
                shape = new CircleShape();
                break;
            case SHAPE_OVAL:
                shape = new OvalShape();
                break;
            default:
                shape = new CircleShape();
        }
        return shape;
    }

    public int getShapeId() {
        return shape;
    }

    /**
     * The dismiss action lives in showPointer, so a stored 2 means ACTION_SHOW_FINISH_DIALOG.
     */
    public int getActionOnDismiss() {
        return showPointer;
    }
}
