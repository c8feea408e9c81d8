/*
 * Keeps user-defined fields of bookings and clients in step across storage, edit screens and
 * read-only views. saveCustomFields and removeCustomFields move a container's value map to and
 * from a JSON string and the local value table. createEditPanels builds one view per visible
 * field: built-in fields get a plain layout, and custom fields get a widget bound to their value
 * entity through an ICustomFieldBinder, which is collected for the caller. The browse methods
 * render stored values as read-only rows with tap actions. correctBookingEditFields rewrites the
 * stored field list for "book" and "client", and two static maps cache the definitions per table
 * until reset() clears them.
 */
package guru.gnom_dev.bl;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.statistics.FilterBase;
import guru.gnom_dev.db.BonusDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.CustomFieldValuesDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.CustomFieldListValueEntity;
import guru.gnom_dev.entities_pack.CustomFieldValueEntity;
import guru.gnom_dev.entities_pack.GeoObject;
import guru.gnom_dev.entities_pack.ICustomFieldsContainer;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.PlainListEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.misc.DateTextWatcher;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleMapHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SendMsgUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.RichEditActivity;
import guru.gnom_dev.ui.activities.base.EntityEditActivity;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.activities.base.IEntityForm;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.dialogs.ChooseImageDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.adapters.CustomFieldBinder;
import guru.gnom_dev.ui.adapters.ICustomFieldBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import rx.functions.Action1;
import rx.functions.Func1;

public class CustomFieldsService {
    /**
     * Booking field definitions keyed by field id. getBookingFieldsHash fills it on first use and
     * reset() sets it back to null. Both methods are synchronized on the class, so only one thread
     * builds it.
     */
    private static HashMap<Integer, CustomFieldEntity> bookingFieldsHash;
    /**
     * Client field definitions keyed by field id. It follows the same lazy build and reset rules
     * as bookingFieldsHash, filled from the "client" table.
     */
    private static HashMap<Integer, CustomFieldEntity> clientFieldsHash;

    /**
     * Request code that createPanelRichEdit passes to startActivityForResult when it opens
     * RichEditActivity. The hosting activity must check for the same number when the result comes
     * back.
     */
    public static final int START_ACTIVITY_RESULT = 2023;
    /**
     * Request code used by the contacts panel when no client is chosen yet and it opens
     * ClientSearchActivity to pick one.
     */
    public static final int START_ACTIVITY_FIND_CUSTOM_CONTACT = 2024;
    /**
     * Request code used by the contacts panel when a client is already chosen and it opens
     * ClientEditActivity for that client.
     */
    public static final int START_ACTIVITY_MANAGE_CUSTOM_CONTACT = 2025;

    /**
     * Returns the owner's non-empty custom values as a JSON array string and writes the whole
     * value map to the local table. Entries with a null or empty value are left out of the JSON,
     * and the owner id is set on them only when they are not empty. With no non-empty values the
     * result is "[]", which removeCustomFields treats as nothing to restore. A value whose toJSON
     * throws is printed and left out, and the rest are still serialized.
     */
    public static <T extends IEntity & ICustomFieldsContainer> String saveCustomFields(SQLiteDatabase db, T entity) {
        ICustomFieldsContainer customEntity = entity;
        Map<Integer, CustomFieldValueEntity> propertiesMap = customEntity.getCustomFieldsValues();
        // collect non-empty values as JSON
        JSONArray jsonArray = new JSONArray();
        // Every map value, empty or not, still goes to insertOrUpdate after this loop. Only the
        // JSON array is filtered here.
        for (CustomFieldValueEntity customValueEntity : propertiesMap.values()) {
            if (customValueEntity != null && !TextUtils.isEmpty(customValueEntity.getValue())) {
                // Stamp the owner id before serializing so that the JSON entry and the stored row
                // both point at this entity, even for a value created in createCustomPanel before
                // the entity had its final id.
                customValueEntity.objId = customEntity.getId();
                try {
                    jsonArray.put(customValueEntity.toJSON());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // store all values in the local database
        CustomFieldValuesDA.getInstance().insertOrUpdate(db, new ArrayList<CustomFieldValueEntity>(propertiesMap.values()));
        // The string holds only non-empty values, so a container with all fields cleared gives
        // "[]".
        return jsonArray.toString();
    }

    /**
     * Rolls the stored values back to the persisted JSON snapshot of the entity. When deleteEntity
     * is true, all rows for the entity id are deleted first. The snapshot from
     * getCustomValuesPersisted is then parsed, each element is stamped with the entity id, and the
     * list is written with insertOrUpdate. An element that fails to parse is printed and skipped.
     * If the whole string fails to parse, the outer catch prints it and the write still runs with
     * whatever was collected (possibly nothing). With deleteEntity false, rows missing from the
     * snapshot are left untouched, and matching ones are overwritten.
     */
    public static <T extends IEntity & ICustomFieldsContainer> void removeCustomFields(SQLiteDatabase db, T entity, boolean deleteEntity) {
        // delete the stored values of the entity
        if (deleteEntity)
            CustomFieldValuesDA.getInstance().delete(db, ((ICustomFieldsContainer)entity).getId());

        // The list is declared outside the try so that the final write after the catch still sees
        // the elements parsed before any failure.
        List<CustomFieldValueEntity> valuesList = new ArrayList<>();
        try {
            String jsonString = ((ICustomFieldsContainer) entity).getCustomValuesPersisted();
            // An empty or "[]" snapshot returns before the write. After a delete, this leaves the
            // entity with no stored values at all.
            if (TextUtils.isEmpty(jsonString) || "[]".equals(jsonString)) return;
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int valIndex = 0; valIndex < jsonArray.length(); valIndex++) {
                try {
                    // Each element is parsed in its own try. For example, in a three-element array
                    // where the second is malformed, the first and third are still restored.
                    CustomFieldValueEntity customValueEntity = new CustomFieldValueEntity(jsonArray.getJSONObject(valIndex));
                    customValueEntity.objId = ((ICustomFieldsContainer) entity).getId();
                    valuesList.add(customValueEntity);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception exc) {exc.printStackTrace();}
        // store the values restored from the persisted JSON
        CustomFieldValuesDA.getInstance().insertOrUpdate(db, valuesList);
    }

    /**
     * Returns true when the two containers hold the same custom values, and false when they differ
     * or either one is null. Only keys of the original map are visited, so a key present only in
     * the modified map is not compared. For example, original {5:"a"} and modified {5:"a", 7:"b"}
     * give true. A key that is null or empty on both sides is skipped, so original {5:""} against
     * modified {} also gives true.
     */
    public static boolean compareCustomFields(ICustomFieldsContainer original, ICustomFieldsContainer modified) {
        // containers differ if any non-empty value of the original keys does not match
        if (original == null || modified == null) return false;
        Map<Integer, CustomFieldValueEntity> propertiesOrigin = original.getCustomFieldsValues();
        Map<Integer, CustomFieldValueEntity> propertiesModif = modified.getCustomFieldsValues();

        // The loop unboxes Integer keys into int and then boxes them back for get, which works
        // because both maps use Integer keys.
        for (int propId : propertiesOrigin.keySet()) {
            CustomFieldValueEntity originValue = propertiesOrigin.get(propId);
            CustomFieldValueEntity modifiedValue = propertiesModif.get(propId);
            // Enter the check when at least one side has a non-empty value. Pairs that are empty
            // on both sides count as equal without further checks.
            if (modifiedValue != null && !TextUtils.isEmpty(modifiedValue.getValue()) || originValue != null && !TextUtils.isEmpty(originValue.getValue())) {
                // Equal text moves on to the next key. If either side is null while the other is
                // non-empty, the condition fails and the method returns false, as it does for any
                // text mismatch, such as "x" against "y".
                if(!(originValue == null || modifiedValue == null) && TextUtils.equals(originValue.getValue(), modifiedValue.getValue())) continue;
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds rootLayout with one view per field of the container, in the order returned by
     * getCustomFields. Hidden fields are skipped, and so are fields whose type fails fieldFilter;
     * a null filter accepts every type. Negative types get a plain layout with no binder. Other
     * types go through createCustomPanel, which adds a binder to the returned list. The list
     * therefore holds binders only for custom fields, and the built-in panels must be filled by
     * whoever hosts them.
     */
    public static  <T extends IEntity & ICustomFieldsContainer> List<ICustomFieldBinder> createEditPanels(T entity, LayoutInflater inflater, LinearLayout rootLayout, Func1<Integer, Boolean> fieldFilter) {
        List<ICustomFieldBinder> result = new ArrayList<>();
        // Clearing first makes repeated calls rebuild the panels instead of appending a second
        // copy under the old ones.
        rootLayout.removeAllViews();
        View fldView;
        for (CustomFieldEntity fieldEntity : ((ICustomFieldsContainer)entity).getCustomFields()) {
            // The filter is called with the field type, not the field id. For example, a filter
            // that returns true only for negative values keeps only built-in components.
            if (fieldEntity.hidden || (fieldFilter != null && !fieldFilter.call(fieldEntity.fldType))) continue;
            // A negative type selects a built-in component. A type that neither method knows gives
            // null, and that field is simply left out of the layout.
            if (fieldEntity.fldType < 0) fldView = createStandardPanel(inflater, fieldEntity);
            else {
                // custom binder
                fldView = createCustomPanel(entity, inflater, result, fieldEntity);
            }
            // A null view means the type had no matching layout or factory, so nothing is added
            // for that field.
            if (fldView != null)
                rootLayout.addView(fldView);
        }
        return result;
    }

    /**
     * Maps each built-in event or client type to its layout, inflated without a parent, and
     * returns null for any type not listed. No value is bound here. Event and client address
     * fields share one layout, as do notes and attachments.
     */
    private static View createStandardPanel(LayoutInflater inflater, CustomFieldEntity fieldEntity) {
        switch (fieldEntity.fldType) {
            // event fields
            case CustomFieldEntity.FLD_TYPE_EVENT_TITLE: {
                // Inflating with a null root means the root element's layout params are not
                // applied. The view gets default LinearLayout params when createEditPanels adds
                // it.
                return inflater.inflate(R.layout.activity_event_component_title_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_RESULT: {
                return inflater.inflate(R.layout.activity_event_component_result_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_DATE: {
                return inflater.inflate(R.layout.activity_event_component_date_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_CLIENT: {
                return inflater.inflate(R.layout.activity_event_component_client_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_SERVICE: {
                return inflater.inflate(R.layout.activity_event_component_services_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_FINANCE: {
                return inflater.inflate(R.layout.activity_event_component_financies_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_SMS: {
                return inflater.inflate(R.layout.activity_event_component_sms_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_COMMENT: {
                return inflater.inflate(R.layout.activity_event_component_comment_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_ALARM: {
                return inflater.inflate(R.layout.activity_event_component_alarm_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_ATTACHMENTS: {
                return inflater.inflate(R.layout.activity_edit_component_attachments_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_COLOR: {
                return inflater.inflate(R.layout.activity_event_component_color_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_CREATED: {
                return inflater.inflate(R.layout.activity_event_component_creator_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_EMPLOYEES: {
                return inflater.inflate(R.layout.activity_event_component_employees_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_ADDRESS: {
                return inflater.inflate(R.layout.activity_edit_component_address_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_NOTES: {
                return inflater.inflate(R.layout.activity_edit_component_notes_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_MATERIALS: {
                return inflater.inflate(R.layout.activity_event_component_materials_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_EVENT_GOODS: {
                return inflater.inflate(R.layout.activity_event_component_goods_layout, null);
            }

            // client fields
            case CustomFieldEntity.FLD_TYPE_CLIENT_TITLE: {
                return inflater.inflate(R.layout.activity_client_component_name_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_CLIENT_PHONE: {
                return inflater.inflate(R.layout.activity_client_component_phone_container_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_CLIENT_COMMENT: {
                return inflater.inflate(R.layout.activity_client_component_comment_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_CLIENT_DISCOUNT: {
                return inflater.inflate(R.layout.activity_client_component_discount_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_CLIENT_BALANCE: {
                return inflater.inflate(R.layout.activity_client_component_balance_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_CLIENT_CONTACT_DATA: {
                return inflater.inflate(R.layout.activity_client_component_contacts_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_CLIENT_GROUPS: {
                return inflater.inflate(R.layout.activity_client_component_groups_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_CLIENT_LEAD: {
                return inflater.inflate(R.layout.activity_client_component_network_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_CLIENT_CONGRATS: {
                return inflater.inflate(R.layout.activity_client_component_specialdates_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_CLIENT_ATTACHMENTS: {
                return inflater.inflate(R.layout.activity_edit_component_attachments_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_CLIENT_INFO_CONTACTS: {
                return inflater.inflate(R.layout.activity_client_component_info_contacts_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_CLIENT_ADDRESS: {
                return inflater.inflate(R.layout.activity_edit_component_address_layout, null);
            }
            case CustomFieldEntity.FLD_TYPE_CLIENT_NOTES: {
                return inflater.inflate(R.layout.activity_edit_component_notes_layout, null);
            }
        }
        return null;
    }

    /**
     * Builds the edit view for one custom field and adds its binder to panels. A missing value
     * entity is created with the field id and owner id and put into the entity's map. That new
     * entry is then saved by saveCustomFields, even if it stays empty. Each factory is called with
     * a null root, so it returns a detached view. Types without a factory give null. After that,
     * the panel's help icon is filled from the field's image name.
     */
    private static <T extends IEntity & ICustomFieldsContainer> View createCustomPanel(
            T entity, LayoutInflater inflater, List<ICustomFieldBinder> panels, CustomFieldEntity fieldEntity) {
        View result = null;
        // The map is keyed by the field id. The value entity shared with the binder is the same
        // object held in the map, so edits written by the binder change the entity directly.
        CustomFieldValueEntity valueEntity = entity.getCustomFieldsValues().get(fieldEntity.id);
        if (valueEntity == null) {
            valueEntity = new CustomFieldValueEntity();
            valueEntity.fldId = fieldEntity.getId();
            valueEntity.objId = entity.getId();
            entity.getCustomFieldsValues().put(fieldEntity.id, valueEntity);
        }
        switch (fieldEntity.fldType) {
            case CustomFieldEntity.FLD_TYPE_INT:
                result = createPanelInt(inflater, fieldEntity, valueEntity, panels, null);
                break;
            case CustomFieldEntity.FLD_TYPE_DOUBLE:
            case CustomFieldEntity.FLD_TYPE_MONEY:
                result = createPanelDouble(inflater, fieldEntity, valueEntity, panels, null);
                break;
            case CustomFieldEntity.FLD_TYPE_STRING:
                result = createPanelString(inflater, fieldEntity, valueEntity, panels, null);
                break;
            case CustomFieldEntity.FLD_TYPE_TEXT:
                result = createPanelText(inflater, fieldEntity, valueEntity, panels, null);
                break;
            case CustomFieldEntity.FLD_TYPE_DATE:
                result = createPanelDate(inflater, fieldEntity, valueEntity, panels, null);
                break;
            case CustomFieldEntity.FLD_TYPE_BOOL:
                result = createPanelBool(inflater, fieldEntity, valueEntity, panels, null);
                break;
            case CustomFieldEntity.FLD_TYPE_LIST:
                // The target table name decides which stored definition list the picker reads its
                // choices from: "client" for a client owner and "book" for anything else.
                result = createPanelList(inflater, fieldEntity, valueEntity, panels, null, entity instanceof ClientSynchEntity ? "client" : "book");
                break;
            case CustomFieldEntity.FLD_TYPE_LINK:
                result = createPanelLink(inflater, fieldEntity, valueEntity, panels, null);
                break;
            case CustomFieldEntity.FLD_TYPE_LOCATION:
                result = createPanelLocation(inflater, fieldEntity, valueEntity, panels, null);
                break;
            case CustomFieldEntity.FLD_TYPE_EMAIL:
                result = createPanelEmail(inflater, fieldEntity, valueEntity, panels, null);
                break;
            case CustomFieldEntity.FLD_TYPE_PHONE:
                result = createPanelPhone(inflater, fieldEntity, valueEntity, panels, null);
                break;
            case CustomFieldEntity.FLD_TYPE_STAGES:
                result = createPanelStages(inflater, fieldEntity, valueEntity, panels, null);
                break;
            case CustomFieldEntity.FLD_TYPE_CONTACTS:
                result = createPanelContacts(inflater, fieldEntity, valueEntity, panels, null);
                break;
            case CustomFieldEntity.FLD_TYPE_EDITABLE_SUBTASKS:
                result = createPanelEditableTasks(inflater, fieldEntity, valueEntity, panels, null);
                break;

        }
        // Only panels whose layout has an iconHolder get an icon. Layouts without one skip this
        // block.
        if (result != null) {
            ImageView imageHolder = (ImageView) result.findViewById(R.id.iconHolder);
            if (imageHolder != null) {
                // Names that resolve to a drawable resource use it directly. Any other name is
                // rendered to a bitmap, and the color filter is set to transparent so that the
                // layout's tint does not recolor the generated image.
                if (ChooseImageDialog.isImageResId(fieldEntity.imageName)) {
                    imageHolder.setImageResource(ChooseImageDialog.getImageResId(fieldEntity.imageName));
                } else {
                    imageHolder.setColorFilter(ContextCompat.getColor(inflater.getContext(), R.color.transparent));
                    imageHolder.setImageBitmap(GUIUtils.createBitmapFromString(inflater.getContext(), fieldEntity.imageName));
                }
                // The tag marks the icon so that it can be found by tag. Its content description
                // carries the field's help text, falling back to the comment when helpText is
                // empty.
                imageHolder.setTag("HELP_ICON");
                imageHolder.setContentDescription(TextUtils.isEmpty(fieldEntity.helpText) ? fieldEntity.comment : fieldEntity.helpText);
            }
        }
        return result;
    }

    private static View createPanelLink(LayoutInflater inflater, CustomFieldEntity fieldEntity, CustomFieldValueEntity valueEntity, List<ICustomFieldBinder> panels, LinearLayout root) {
        final View layout = inflater.inflate(R.layout.custom_field_link_edit, root);
        final View goToLinkBtn = layout.findViewById(R.id.gotoLinkButton);
        final EditText editor = (EditText) layout.findViewById(R.id.editor);
        // The hint uses the field comment and falls back to the title when the comment is empty.
        // The other text panels follow the same rule.
        editor.setHint(TextUtils.isEmpty(fieldEntity.comment) ? fieldEntity.getTitle() : fieldEntity.comment);

        // The watcher reads the editor itself rather than s. Both hold the same text, so
        // visibility follows every keystroke, including text set in code.
        TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                goToLinkBtn.setVisibility(TextUtils.isEmpty(editor.getText().toString()) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
        editor.addTextChangedListener(mTextWatcher);

        TextView titleLbl = layout.findViewById(R.id.title);
        titleLbl.setText(fieldEntity.getTitle());
        // updateSource trims the text before storing it, so "  site  " is saved as "site".
        // updateTarget shows the formatted value and resets the button visibility for the new
        // text.
        ICustomFieldBinder binder = CustomFieldBinder.createFor(valueEntity, editor)
                .onUpdateSource((entity, target) -> entity.setValue(target.getText().toString().trim()))
                .onUpdateTarget((entity, target) -> {
                    target.setText(entity.getFormattedText(inflater.getContext(), fieldEntity.fldType, false));
                    goToLinkBtn.setVisibility(TextUtils.isEmpty(target.getText().toString()) ? View.GONE : View.VISIBLE);
                })
                .onAttachListener((entity, target) -> goToLinkBtn.setOnClickListener(view -> {
                    String value = editor.getText().toString();
                    if (!TextUtils.isEmpty(value)) {
                        // The prefix check is a plain startsWith on "http", so both "http" and
                        // "https" values pass through unchanged.
                        if (!value.startsWith("http"))
                            value = "http://" + value;
                        GUIUtils.goToWebPage(inflater.getContext(), value);
                    }
                }))
                .onDettachListener((entity, target) -> {
                    goToLinkBtn.setOnClickListener(null);
                    editor.removeTextChangedListener(mTextWatcher);
                });
        // The editor is filled before the click listener is attached. The watcher added above is
        // already active, so this fill also sets the button visibility.
        binder.updateTarget();
        binder.attachListener();
        panels.add(binder);
        return layout;
    }

    /**
     * Builds an address field backed by a map helper and an auto-complete text box. The stored
     * value is parsed into a GeoObject that seeds the helper. updateSource copies the helper's
     * address text into that object and stores the helper's JSON, so the saved value comes from
     * the helper, not from the text box. Attaching wires the show button to the map and fills the
     * editor. Detaching clears the text box's click listener and disposes the helper.
     */
    private static View createPanelLocation(LayoutInflater inflater, CustomFieldEntity fieldEntity, final CustomFieldValueEntity valueEntity, List<ICustomFieldBinder> panels, LinearLayout root) {
        final View layout = inflater.inflate(R.layout.custom_field_address_edit, root);
        final View mapLayout = layout.findViewById(R.id.geoCustomLayout);
        final AppCompatAutoCompleteTextView geoText = (AppCompatAutoCompleteTextView) layout.findViewById(R.id.geoAutoCompleteText);
        ImageView geoShowButton = (ImageView) layout.findViewById(R.id.geoShowButton);
        TextView titleLbl = (TextView) layout.findViewById(R.id.title);
        titleLbl.setText(fieldEntity.getTitle());
        // The inflater's context is cast to GnomActivityBase, so this panel can only be built
        // inside such an activity; any other context throws ClassCastException here.
        final GoogleMapHelper geoHelper = new GoogleMapHelper((GnomActivityBase) inflater.getContext(), mapLayout);
        // The same geoObject instance is captured by the source and attach callbacks, so
        // fillEditor and updateSource work on one shared object for the life of the panel.
        final GeoObject geoObject = GoogleMapHelper.parse(valueEntity.getValue());
        geoHelper.initialize(geoObject);
        // The binder's target is the text box, but the stored value is JSON from the helper.
        // updateTarget shows the formatted text of that JSON, not the raw string.
        ICustomFieldBinder binder = CustomFieldBinder.createFor(valueEntity, geoText)
                .onUpdateSource((entity, target) -> {
                    // The helper's current address text is copied into the shared object before
                    // saving, so later fillEditor calls show the latest address.
                    geoObject.text = geoHelper.getAddressText();
                    entity.setValue(geoHelper.getGeoObjectJson());
                })
                .onUpdateTarget((entity, target) -> target.setText(entity.getFormattedText(inflater.getContext(), fieldEntity.fldType, false).toString()))
                .onAttachListener((entity, view) -> {
                    geoShowButton.setOnClickListener(v -> geoHelper.onShowGeo());
                    geoHelper.fillEditor(geoObject);
                })
                .onDettachListener((entity, view) -> {
                    // Here view is the auto-complete text box passed to createFor, so its click
                    // listener is the one cleared.
                    view.setOnClickListener(null);
                    geoHelper.dispose();
                });
        binder.updateTarget();
        binder.attachListener();
        panels.add(binder);
        return layout;
    }

    /**
     * Builds a pick-from-list field. The editor text is the value, and the binder target is the
     * whole layout. Each tap on the list button reloads the choices from the stored definitions
     * for params, so edits made in the setup screen show up on the next tap. Multi-select fields
     * preselect titles found in the comma-separated text and write back the chosen titles joined
     * with ", ". Single-select fields write the first chosen title. Both dialogs offer a setup
     * button that opens PlainListActivity to edit the choices.
     */
    private static View createPanelList(LayoutInflater inflater, CustomFieldEntity fieldEntity, final CustomFieldValueEntity valueEntity, List<ICustomFieldBinder> panels, LinearLayout root, final String params) {
        final View layout = inflater.inflate(R.layout.custom_field_list_edit, root);
        final EditText editor = (EditText) layout.findViewById(R.id.editor);
        editor.setHint(TextUtils.isEmpty(fieldEntity.comment) ? fieldEntity.getTitle() : fieldEntity.comment);
        // Using the layout as target lets the attach and detach callbacks find listButton inside
        // it, while the value itself is read from and written to the editor.
        ICustomFieldBinder binder = CustomFieldBinder.createFor(valueEntity, layout)
                .onUpdateSource((entity, target) -> entity.setValue(editor.getText().toString().trim()))
                .onUpdateTarget((entity, target) -> editor.setText(entity.getFormattedText(inflater.getContext(), fieldEntity.fldType, false)))
                .onAttachListener((entity, target) -> target.findViewById(R.id.listButton).setOnClickListener((view) -> {
                    // Choices are read at click time through getFieldListValuesList, not taken
                    // from fieldEntity.values, so they reflect the latest saved definitions.
                    final List<CustomFieldListValueEntity> entityListValues = getFieldListValuesList(fieldEntity, params);
                    // The field's specificParam decides the mode: FLD_PARAM_MULTILIST opens a
                    // multi-select dialog, and any other value opens a single-select one.
                    if (fieldEntity.specificParam == CustomFieldEntity.FLD_PARAM_MULTILIST) {
                        // checkedList gets exactly one flag per choice, in choice order, as
                        // setMultiple expects. For example, text "Red, Blue" against choices Red,
                        // Green, Blue gives true, false, true.
                        List<Boolean> checkedList = new ArrayList<>();
                        boolean isFound;
                        for (CustomFieldListValueEntity values : entityListValues) {
                            isFound = false;
                            // The editor text is split on commas and each part is trimmed before
                            // an exact title match, so "Red,Blue" and "Red, Blue" preselect the
                            // same items.
                            for (String value : editor.getText().toString().split(","))
                                if (TextUtils.equals(values.getTitle(), value.trim())) {
                                    isFound = true;
                                    checkedList.add(true);
                                    break;
                                }
                            // A choice with no matching part still gets a false flag, so the flag
                            // list stays aligned with the choice list.
                            if (!isFound) checkedList.add(false);
                        }
                        // Each dialog row shows the choice title and hides the subtitle view when
                        // the subtitle is empty.
                        new CustomAlertDialog<CustomFieldListValueEntity>()
                                .setUp((Activity) inflater.getContext(), entityListValues,
                                        (item, listItem) -> {
                                            ((TextView) listItem.findViewById(R.id.titleTextView)).setText(item.getTitle());
                                            String subTitle = item.getSubtitle();
                                            TextView subTitleView = ((TextView) listItem.findViewById(R.id.subtitleTextView));
                                            subTitleView.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
                                            subTitleView.setText(subTitle);
                                        }, filledList -> {
                                    // A null or empty selection returns without touching the
                                    // editor, so the current text stays as it was.
                                    if (filledList == null || filledList.isEmpty())
                                        return;
                                    // Titles are joined with ", ". For example, picking Red and
                                    // Blue gives "Red, Blue", which the next tap splits back into
                                    // the same two titles.
                                    StringBuilder titles = new StringBuilder();
                                    for (int fillIndex = 0; fillIndex < filledList.size(); fillIndex++) {
                                        if (fillIndex > 0)
                                            titles.append(", ");
                                        titles.append(filledList.get(fillIndex).getTitle());
                                    }
                                    editor.setText(titles.toString());
                                })
                                .setNeutralButton(inflater.getContext().getString(R.string.setup_title), () -> {
                                    // The setup screen gets the current choice JSON, the field id
                                    // and the table name, with saveChanges set to 1. It is started
                                    // without a result, and this panel picks up the new choices on
                                    // its next tap.
                                    Intent in = new Intent(inflater.getContext(), PlainListActivity.class);
                                    in.putExtra("kind", PlainListActivity.KIND_CUSTOM_FIELD_VALUES);
                                    in.putExtra("values", getFieldListValues(fieldEntity, params));
                                    in.putExtra("fieldId", fieldEntity.id);
                                    in.putExtra("targetType", params);
                                    // Every extra here is the same as in the multi-select branch,
                                    // so both modes open the setup screen the same way.
                                    in.putExtra("saveChanges", 1);
                                    inflater.getContext().startActivity(in);
                                })
                                .setMultiple(checkedList)
                                .show();
                    } else {
                        // The single-select dialog has no preselected item, whatever the editor
                        // currently holds.
                        new CustomAlertDialog<CustomFieldListValueEntity>()
                                .setUp((Activity) inflater.getContext(), entityListValues,
                                        (item, listItem) -> {
                                            ((TextView) listItem.findViewById(R.id.titleTextView)).setText(item.getTitle());
                                            String subTitle = item.getSubtitle();
                                            TextView subTitleView = ((TextView) listItem.findViewById(R.id.subtitleTextView));
                                            subTitleView.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
                                            subTitleView.setText(subTitle);
                                        }, filledList -> {
                                    // Only the first selected item is used. A null or empty
                                    // selection leaves the text unchanged.
                                    if (filledList != null)
                                        if (filledList.size() > 0) {
                                            editor.setText(filledList.get(0).getTitle());
                                        }
                                })
                                .setNeutralButton(inflater.getContext().getString(R.string.setup_title), () -> {
                                    Intent in = new Intent(inflater.getContext(), PlainListActivity.class);
                                    in.putExtra("kind", PlainListActivity.KIND_CUSTOM_FIELD_VALUES);
                                    in.putExtra("values", getFieldListValues(fieldEntity, params));
                                    in.putExtra("fieldId", fieldEntity.id);
                                    in.putExtra("targetType", params);
                                    in.putExtra("saveChanges", 1);
                                    inflater.getContext().startActivity(in);
                                })
                                .show();
                    }
                }))
                .onDettachListener((entity, target) -> {
                    // The null check keeps detaching harmless on a layout that has no list button.
                    View listButton = target.findViewById(R.id.listButton);
                    if (listButton != null) listButton.setOnClickListener(null);
                });
        binder.updateTarget();
        binder.attachListener();
        panels.add(binder);
        return layout;
    }

    /**
     * Builds a field that links to another client. The client id is kept in the container's tag
     * and in the value entity, and the editor shows the formatted text. With no id, the list
     * button is shown; tapping it or the editor opens ClientSearchActivity, but only when the
     * premium check passes. With an id, the delete button is shown instead, and a tap opens that
     * client in ClientEditActivity. Both screens are started for a result, and the hosting
     * activity must match them by the request codes above. Delete clears the text, tag and value
     * at once.
     */
    private static View createPanelContacts(LayoutInflater inflater, CustomFieldEntity fieldEntity, CustomFieldValueEntity customValueEntity, List<ICustomFieldBinder> customViews, LinearLayout rootLayout) {
        View container = inflater.inflate(R.layout.custom_field_contacts, rootLayout);
        final TextView editor = container.findViewById(R.id.editor);
        editor.setHint(TextUtils.isEmpty(fieldEntity.comment) ? fieldEntity.getTitle() : fieldEntity.comment);
        // The container is the binder target, so the tag it holds is what updateSource stores.
        ICustomFieldBinder binder = CustomFieldBinder.createFor(customValueEntity, container)
                .onUpdateSource((entity, target) -> entity.setValue(target.getTag() == null ? null : target.getTag().toString().trim()))
                .onUpdateTarget((entity, target) -> {
                    // After the formatted text is set, the two buttons are switched so that
                    // exactly one of them is visible. For example, an empty value shows the list
                    // button and hides delete.
                    editor.setText(entity.getFormattedText(inflater.getContext(), fieldEntity.fldType, false));
                    boolean isValueEmpty = TextUtils.isEmpty(entity.getValue());
                    target.findViewById(R.id.listButton).setVisibility(isValueEmpty ? View.VISIBLE : View.GONE);
                    target.findViewById(R.id.deleteButton).setVisibility(isValueEmpty ? View.GONE : View.VISIBLE);
                    // The tag mirrors the stored id, so calling updateSource without any user
                    // change writes the same id back.
                    target.setTag(entity.getValue());
                })
                .onAttachListener((entity, target) -> {
                    // One listener is shared by the list button and the editor, so a tap on either
                    // does the same thing.
                    View.OnClickListener listener = view -> {
                        // The value is read when the tap happens, so after delete sets it to null
                        // the next tap opens the search instead of the edit screen.
                        String currentValue = entity.getValue();
                        if (TextUtils.isEmpty(currentValue)) {
                            // When the premium check fails, the tap does nothing.
                            if (PaymentLogic.canUsePremiumFeature(((Activity)inflater.getContext()))) {
                                // no contact chosen yet: open the client search
                                Intent openForm = new Intent(((Activity) inflater.getContext()), ClientSearchActivity.class);
                                openForm.putExtra("fldId", fieldEntity.id);
                                openForm.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
                                openForm.putExtra("searchStart", ClientSearchActivity.CATEGORY_DEFAULT);
                                openForm.putExtra("singleClient", true);
                                // fieldEntity.values is parsed as an integer here, so a field
                                // whose values string is not a whole number throws
                                // NumberFormatException on tap.
                                openForm.putExtra("openType", Integer.parseInt(fieldEntity.values));
                                ((Activity) inflater.getContext()).startActivityForResult(openForm, START_ACTIVITY_FIND_CUSTOM_CONTACT);
                            }
                        } else {
                            new ClientServices();
                            // The client is looked up from the stored id and passed to the edit
                            // screen, with delete hidden there.
                            ClientSynchEntity currentClient = ClientServices.getClientById(currentValue);
                            Intent openForm = new Intent(((Activity) inflater.getContext()), ClientEditActivity.class);
                            openForm.putExtra("fldId", fieldEntity.id);
                            openForm.putExtra("client", currentClient);
                            openForm.putExtra("hideDelete", true);
                            ((Activity) inflater.getContext()).startActivityForResult(openForm, START_ACTIVITY_MANAGE_CUSTOM_CONTACT);
                        }
                    };
                    View listBtn = target.findViewById(R.id.listButton);
                    listBtn.setOnClickListener(listener);
                    editor.setOnClickListener(listener);
                    View deleteBtn = target.findViewById(R.id.deleteButton);
                    // Delete resets the text, swaps the buttons back, clears the tag, and writes
                    // null to the entity directly, without waiting for updateSource.
                    deleteBtn.setOnClickListener(view -> {
                        editor.setText("");
                        deleteBtn.setVisibility(View.GONE);
                        listBtn.setVisibility(View.VISIBLE);
                        target.setTag(null);
                        entity.setValue(null);
                    });
                })
                .onDettachListener((entity, target) -> {
                    // Only the list button listener is cleared here; the other listeners stay
                    // attached.
                    View listBtn = target.findViewById(R.id.listButton);
                    if (listBtn != null)
                        listBtn.setOnClickListener(null);
                });
        binder.updateTarget();
        binder.attachListener();
        customViews.add(binder);
        return container;
    }

    /**
     * Builds a checklist of stages from the field's own values JSON, shown as switches sorted by
     * position. Each switch carries its stage id as a string, stored under the R.id.editorSwitch
     * tag key. updateSource writes a JSON array of the checked ids in stage order, or null when
     * none are checked. updateTarget parses the stored array and checks the matching switches,
     * ignoring ids with no switch. Stored JSON that fails to parse leaves every switch unchecked.
     */
    private static View createPanelStages(LayoutInflater inflater, CustomFieldEntity fieldEntity, CustomFieldValueEntity customValueEntity, List<ICustomFieldBinder> customViews, LinearLayout rootLayout) {
        // Stages come from fieldEntity.values as passed in, not from a fresh read of the stored
        // definitions as the list panel does.
        final List<CustomFieldListValueEntity> valuesStages = CustomFieldListValueEntity.getListFromJson(fieldEntity.values);
        // The comparator sorts ascending by position. Because Collections.sort is stable, stages
        // with equal positions keep their JSON order.
        Collections.sort(valuesStages, (item1, item2) -> (item1.position == item2.position) ? 0 :
                (item1.position > item2.position) ? 1 : -1);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.custom_field_stages_edit, rootLayout);
        TextView titleLbl = (TextView) layout.findViewById(R.id.title);
        titleLbl.setText(TextUtils.isEmpty(fieldEntity.getTitle()) ? fieldEntity.comment : fieldEntity.getTitle());
        LinearLayout stagesContainer = layout.findViewById(R.id.stagesContainer);
        // Every switch starts unchecked. updateTarget only ever sets switches to checked, so it
        // relies on this clean start.
        for (CustomFieldListValueEntity stVal : valuesStages) {
            View subTaskLayout = inflater.inflate(R.layout.custom_field_stage_edit, null);
            if (subTaskLayout != null) {
                SwitchCompat stageSwitch = subTaskLayout.findViewById(R.id.editorSwitch);
                if (stageSwitch != null) {
                    stageSwitch.setText(stVal.getTitle());
                    stageSwitch.setChecked(false);
                    // The tag is stored under the R.id.editorSwitch key and looked up later by
                    // GUIUtils.getViewsByTag with the same key and string id.
                    stageSwitch.setTag(R.id.editorSwitch, "" + stVal.id);
                }
                stagesContainer.addView(subTaskLayout);
            }
        }
        // No attach or detach callbacks are set, because the switches change only their own
        // checked state. Reading them happens in updateSource.
        ICustomFieldBinder binder = CustomFieldBinder.createFor(customValueEntity, layout)
                .onUpdateSource((entity, target) -> {
                    // For example, with stages 3, 5 and 7 and the switches for 3 and 7 on, this
                    // builds [3,7].
                    JSONArray subTasks = new JSONArray();
                    for (CustomFieldListValueEntity stage : valuesStages) {
                        List stageView = GUIUtils.getViewsByTag(layout, R.id.editorSwitch, "" + stage.id);
                        if (stageView.size() > 0 && ((SwitchCompat) stageView.get(0)).isChecked()) {
                            subTasks.put(stage.id);
                        }
                    }
                    // With nothing checked the value is null rather than "[]". An empty value is
                    // then left out of the JSON in saveCustomFields, and
                    // addBrowseViewByCustomFieldType shows no row for it.
                    entity.setValue(subTasks.length() == 0 ? null : subTasks.toString());
                })
                .onUpdateTarget((entity, target) -> {
                    // An empty value becomes an empty array, so a new field starts with nothing
                    // checked.
                    JSONArray subTasks = null;
                    try {
                        // A stored value that is not valid JSON throws here, the empty catch below
                        // swallows it, and the switches stay as they were.
                        subTasks = TextUtils.isEmpty(entity.getValue()) ? new JSONArray() : new JSONArray(entity.getValue());
                        for (int subTaskIndex = 0; subTaskIndex < subTasks.length(); subTaskIndex++) {
                            // The array element is turned into a string to match the tags. "[3,7]"
                            // looks up tags "3" and "7", and an id with no switch is skipped.
                            List stageView = GUIUtils.getViewsByTag(layout, R.id.editorSwitch, "" + subTasks.get(subTaskIndex));
                            if (stageView.size() > 0) {
                                ((SwitchCompat)stageView.get(0)).setChecked(true);
                            }
                        }
                    } catch (JSONException e) {}
                });
        binder.updateTarget();
        binder.attachListener();
        customViews.add(binder);
        return layout;
    }

    /**
     * Builds the same switch checklist as createPanelStages, from the same layouts and with
     * identical source and target rules. The only difference is the field type that routes here.
     */
    private static View createPanelEditableTasks(LayoutInflater inflater, CustomFieldEntity fieldEntity, CustomFieldValueEntity customValueEntity, List<ICustomFieldBinder> customViews, LinearLayout rootLayout) {
        // The sort, tags and null-for-empty rule below match createPanelStages. A change to one
        // panel's format must be made in both, or values shared between the two types will not
        // round-trip.
        final List<CustomFieldListValueEntity> valuesStages = CustomFieldListValueEntity.getListFromJson(fieldEntity.values);
        Collections.sort(valuesStages, (item1, item2) -> (item1.position == item2.position) ? 0 :
                (item1.position > item2.position) ? 1 : -1);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.custom_field_stages_edit, rootLayout);
        TextView titleLbl = (TextView) layout.findViewById(R.id.title);
        titleLbl.setText(TextUtils.isEmpty(fieldEntity.getTitle()) ? fieldEntity.comment : fieldEntity.getTitle());
        LinearLayout stagesContainer = layout.findViewById(R.id.stagesContainer);
        for (CustomFieldListValueEntity stVal : valuesStages) {
            View subTaskLayout = inflater.inflate(R.layout.custom_field_stage_edit, null);
            if (subTaskLayout != null) {
                SwitchCompat stageSwitch = subTaskLayout.findViewById(R.id.editorSwitch);
                if (stageSwitch != null) {
                    stageSwitch.setText(stVal.getTitle());
                    stageSwitch.setChecked(false);
                    stageSwitch.setTag(R.id.editorSwitch, "" + stVal.id);
                }
                stagesContainer.addView(subTaskLayout);
            }
        }
        // The source writes the checked ids as a JSON array or null, and the target re-checks them
        // from that array, in the same way as the stages panel.
        ICustomFieldBinder binder = CustomFieldBinder.createFor(customValueEntity, layout)
                .onUpdateSource((entity, target) -> {
                    JSONArray subTasks = new JSONArray();
                    for (CustomFieldListValueEntity stage : valuesStages) {
                        List stageView = GUIUtils.getViewsByTag(layout, R.id.editorSwitch, "" + stage.id);
                        if (stageView.size() > 0 && ((SwitchCompat) stageView.get(0)).isChecked()) {
                            subTasks.put(stage.id);
                        }
                    }
                    // Storing null when nothing is checked keeps an empty checklist out of the
                    // saved JSON.
                    entity.setValue(subTasks.length() == 0 ? null : subTasks.toString());
                })
                .onUpdateTarget((entity, target) -> {
                    JSONArray subTasks = null;
                    try {
                        subTasks = TextUtils.isEmpty(entity.getValue()) ? new JSONArray() : new JSONArray(entity.getValue());
                        for (int subTaskIndex = 0; subTaskIndex < subTasks.length(); subTaskIndex++) {
                            List stageView = GUIUtils.getViewsByTag(layout, R.id.editorSwitch, "" + subTasks.get(subTaskIndex));
                            if (stageView.size() > 0) {
                                ((SwitchCompat)stageView.get(0)).setChecked(true);
                            }
                        }
                    } catch (JSONException e) {}
                });
        binder.updateTarget();
        binder.attachListener();
        customViews.add(binder);
        return layout;
    }

    /**
     * Builds a read-only preview of a long text that is edited in a separate screen. The preview
     * shows at most three lines. Tapping its parent opens RichEditActivity with the current value
     * and field id, but only when the hosting context is an IEntityForm. Before opening,
     * formToEntity is called so that pending edits in the other panels are written into the entity
     * first. The binder only copies text in both directions; the tap listener is set directly and
     * is not removed by any detach callback.
     */
    private static View createPanelRichEdit(LayoutInflater inflater, CustomFieldEntity fieldEntity, final CustomFieldValueEntity valueEntity, List<ICustomFieldBinder> panels, LinearLayout root) {
        View layout = inflater.inflate(R.layout.custom_field_text_edit, root);
        final TextView editor = (TextView) layout.findViewById(R.id.editor);
        // Three lines with a marquee ellipsis keep long text compact in the form.
        editor.setMaxLines(3);
        editor.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        editor.setHint(TextUtils.isEmpty(fieldEntity.comment) ? fieldEntity.getTitle() : fieldEntity.comment);
        GUIUtils.linkify(editor);
        final TextView label = (TextView) layout.findViewById(R.id.title);
        label.setText(fieldEntity.getTitle());
        // updateSource trims the preview text, so whatever was put into the preview last is what
        // gets stored.
        ICustomFieldBinder binder = CustomFieldBinder.createFor(valueEntity, editor)
                .onUpdateSource((entity, view) -> entity.setValue(view.getText().toString().trim()))
                .onUpdateTarget((entity, view) -> {
                    view.setText(entity.getFormattedText(inflater.getContext(), fieldEntity.fldType, false));
                });
        ((View) editor.getParent()).setOnClickListener((view) -> {
            // The value sent to the editor screen comes from valueEntity, not from the preview
            // text.
            Intent childActivity = new Intent(view.getContext(), RichEditActivity.class);
            childActivity.putExtra("value", valueEntity.getValue());
            childActivity.putExtra("fldId", valueEntity.fldId);
            // If the context is not an IEntityForm, the tap does nothing and no screen opens.
            if (inflater.getContext() instanceof IEntityForm) {
                ((IEntityForm) inflater.getContext()).formToEntity();
                ((Activity) inflater.getContext()).startActivityForResult(childActivity, START_ACTIVITY_RESULT);
            }
        });
        // Only updateTarget runs here; there is no attachListener call because the tap listener is
        // already set.
        binder.updateTarget();
        panels.add(binder);
        return layout;
    }

    /**
     * Builds a yes/no switch. updateSource stores "1" when checked and null when not, so an
     * unchecked switch leaves the field empty and out of the saved JSON. updateTarget checks the
     * switch only for an exact "1", so stored values such as "0", "true" or "" all show as
     * unchecked.
     */
    private static View createPanelBool(LayoutInflater inflater, CustomFieldEntity fieldEntity, final CustomFieldValueEntity valueEntity, List<ICustomFieldBinder> panels, LinearLayout root) {
        View layout = inflater.inflate(R.layout.custom_field_switch_edit, root);
        final SwitchCompat editorSwitch = layout.findViewById(R.id.editorSwitch);
        // The switch itself is the binder target, so both callbacks work on its checked state.
        ICustomFieldBinder binder = CustomFieldBinder.createFor(valueEntity, editorSwitch)
                .onUpdateSource((entity, view) -> entity.setValue(view.isChecked() ? "1" : null))
                .onUpdateTarget((entity, view) -> view.setChecked("1".equals(entity.getValue())));
        editorSwitch.setText(fieldEntity.getTitle());
        editorSwitch.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // There is no attachListener call; the state is read only when updateSource runs.
        binder.updateTarget();
        panels.add(binder);
        return layout;
    }

    /**
     * Builds a date editor with day, month and year boxes placed in the current locale's order,
     * plus a picker and a clear button. The date is kept as a millisecond string in the layout's
     * tag, which updateSource stores through correctDate. A change in any box rebuilds the date
     * from all three boxes and rewrites them, with the watchers paused so that the rewrite does
     * not trigger itself. updateTarget fills the boxes from the stored value. The picker and the
     * clear button also write the tag.
     */
    private static View createPanelDate(LayoutInflater inflater, CustomFieldEntity fieldEntity, final CustomFieldValueEntity valueEntity, List<ICustomFieldBinder> panels, LinearLayout root) {
        final View fieldLayout = inflater.inflate(R.layout.custom_field_date_edit, root);
        EditText firstPanel = fieldLayout.findViewById(R.id.firstEditPanel);
        EditText secondPanel = fieldLayout.findViewById(R.id.secondEditPanel);
        EditText thirdPanel = fieldLayout.findViewById(R.id.thirdEditPanel);
        // In a month-first locale the first box holds the month and the second the day. The year
        // always uses the third box.
        boolean isMonthFirst = DateUtils.isMonthFirstinCurrentLocale();
        // day, month and year editors in the order of the current locale
        EditText[] editTexts = {isMonthFirst ? secondPanel : firstPanel, !isMonthFirst ? secondPanel : firstPanel, thirdPanel};
        // editTexts is always ordered day, month, year, whatever the screen order. For example, in
        // a month-first locale editTexts[0] is the second box on screen.
        editTexts[0].setHint(inflater.getContext().getString(R.string.day_title));
        editTexts[1].setHint(inflater.getContext().getString(R.string.month_title));
        editTexts[2].setHint(inflater.getContext().getString(R.string.year_title));
        // Each box maps to its own watcher, so the listener can remove and re-add exactly those
        // watchers.
        final Map<EditText, TextWatcher> watchersMap = new HashMap<>();
        // One listener serves all three boxes. The id it receives is the editTexts index: 0 for
        // day, 1 for month, 2 for year.
        DateTextWatcher.DateChangeListener dateChangeListener = new DateTextWatcher.DateChangeListener() {
            @Override
            public void onDateChanged(int id, int value) {
                //disable listener
                for (EditText curView : editTexts) {
                    // The watchers are removed first because onDateChanged calls setText on all
                    // three boxes, which would otherwise fire the watchers again and recurse.
                    curView.removeTextChangedListener(watchersMap.get(curView));
                }
                // apply the changed date part
                int curSizeDay = firstPanel.getText().length();
                // Lengths are read before onDateChanged rewrites the boxes, so focus moves based
                // on what the user typed. For example, typing "12" into the first box gives length
                // 2, and focus moves on.
                int curSizeMonth = secondPanel.getText().length();
                // A date is built only when the other two parts are non-empty. Typing a day while
                // the month or year is blank changes nothing and leaves the tag as it was.
                if (id == 0 && !editTexts[1].getText().toString().isEmpty()
                        && !editTexts[2].getText().toString().isEmpty()) {
                    // The month box holds 1 to 12, and Calendar uses 0 to 11, so 1 is subtracted.
                    // For example, "3" becomes index 2, which is March.
                    int month = Integer.parseInt(editTexts[1].getText().toString()) - 1;
                    int year = Integer.parseInt(editTexts[2].getText().toString());
                    CustomFieldsService.onDateChanged(fieldLayout, value, month, year, editTexts);
                } else if (id == 1 && !editTexts[0].getText().toString().isEmpty()
                        && !editTexts[2].getText().toString().isEmpty()) {
                    int day = Integer.parseInt(editTexts[0].getText().toString());
                    int year = Integer.parseInt(editTexts[2].getText().toString());
                    // Here the changed value is the month, so it is converted to zero-based in the
                    // call.
                    CustomFieldsService.onDateChanged(fieldLayout, day, value - 1, year, editTexts);
                } else if (id == 2 && !editTexts[0].getText().toString().isEmpty()
                        && !editTexts[1].getText().toString().isEmpty()) {
                    int day = Integer.parseInt(editTexts[0].getText().toString());
                    int month = Integer.parseInt(editTexts[1].getText().toString()) - 1;
                    // Here the changed value is the year and is passed as typed. Two-digit years
                    // are corrected later by correctDate.
                    CustomFieldsService.onDateChanged(fieldLayout, day, month, value, editTexts);
                }
                //enable listener
                for (EditText curView : editTexts) {
                    // The watchers are re-attached after the rewrite so that the next keystroke is
                    // seen again.
                    curView.addTextChangedListener(watchersMap.get(curView));
                }
                // Focus moves forward on screen after two characters: from the first box to the
                // second, then from the second to the year.
                if (firstPanel.hasFocus() && curSizeDay == 2) {
                    secondPanel.requestFocus();
                } else if (secondPanel.hasFocus() && curSizeMonth == 2) {
                    thirdPanel.requestFocus();
                }
            }
        };

        // Each watcher gets the editTexts index that matches its box, which becomes the id
        // received by dateChangeListener.
        for (int dtPartIndex = 0; dtPartIndex < 3; dtPartIndex++) {
            DateTextWatcher textWatcher = new DateTextWatcher(editTexts[dtPartIndex], dtPartIndex, false);
            watchersMap.put(editTexts[dtPartIndex], textWatcher);
            textWatcher.setDateChangeListener(dateChangeListener);
            editTexts[dtPartIndex].addTextChangedListener(textWatcher);
        }
        TextView titleLbl = (TextView) fieldLayout.findViewById(R.id.title);
        titleLbl.setText(fieldEntity.getTitle());
        // The binder target is the whole layout, whose tag carries the date. A null tag stores
        // null, which clears the date.
        ICustomFieldBinder binder = CustomFieldBinder.createFor(valueEntity, fieldLayout)
                .onUpdateSource((entity, view) -> entity.setValue(view.getTag() == null ? null : correctDate(view.getTag().toString())))
                .onUpdateTarget((entity, view) -> {
                    // A zero result is treated as no date, and the boxes keep whatever they
                    // already hold.
                    long uix_seconds = entity.getDateFormattedEditText(fieldEntity.fldType);
                    if (uix_seconds != 0) {
                        editTexts[0].setText(String.valueOf(DateUtils.getDay(uix_seconds)));
                        editTexts[1].setText(String.valueOf(DateUtils.getMonth(uix_seconds)));
                        editTexts[2].setText(String.valueOf(DateUtils.getYear(uix_seconds)));
                    }
                    // The clear button is shown only while the day box has text.
                    ImageView btnCloseDate = view.findViewById(R.id.clearButton);
                    btnCloseDate.setVisibility(TextUtils.isEmpty(editTexts[0].getText().toString()) ? View.GONE : View.VISIBLE);
                })
                .onAttachListener((entity, view) -> {
                    // The picker opens on the stored date, or on today when the value is empty,
                    // not a number, or not positive.
                    view.findViewById(R.id.imgHelpDatePicker).setOnClickListener((imgView) -> {
                        // The stored value is parsed as a long and used as milliseconds by
                        // setTimeInMillis below. A non-numeric value falls back to 0.
                        long uix_seconds = GUIUtils.safeParseL(entity.getValue(), 0);
                        Calendar calendar = DateUtils.mkCalendar();
                        calendar.setTimeInMillis(uix_seconds <= 0 ? System.currentTimeMillis() : uix_seconds);
                        // The picker reports a zero-based month, which onDateChanged expects, so
                        // the chosen date is passed straight through and also writes the tag.
                        DatePickerDialog datePickerDialog = new DatePickerDialog(GUIUtils.getContextForDatePicker(inflater.getContext()),
                                (datePicker, year, month, day) -> onDateChanged(view, day, month, year, editTexts),
                                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                        datePickerDialog.show();
                    });
                    // Clearing empties all three boxes and the tag. The boxes fire their watchers,
                    // but with no complete date nothing is rebuilt, and the next updateSource
                    // stores null.
                    view.findViewById(R.id.clearButton).setOnClickListener(imgView -> {
                        for (EditText editText : editTexts) editText.setText("");
                        ImageView btnCloseDate = view.findViewById(R.id.clearButton);
                        btnCloseDate.setVisibility(TextUtils.isEmpty(editTexts[0].getText().toString()) ? View.GONE : View.VISIBLE);
                        // Without clearing the tag, the old date would still be saved even though
                        // the boxes look empty.
                        view.setTag(null);
                    });
                })
                .onDettachListener((entity, view) -> {
                    // Each listener is removed only if its view exists, and the text watchers are
                    // removed so that the boxes stop writing the tag.
                    View editPanel = view.findViewById(R.id.editPanel);
                    if (editPanel != null)
                        editPanel.setOnClickListener(null);
                    View clearBtn = view.findViewById(R.id.clearButton);
                    if (clearBtn != null)
                        clearBtn.setOnClickListener(null);
                    for (EditText editText : editTexts)
                        editText.removeTextChangedListener(watchersMap.get(editText));
                });
        // The order matters: updateTarget fills the boxes while the watchers are live, then
        // attachListener wires the buttons.
        binder.updateTarget();
        binder.attachListener();
        panels.add(binder);
        return fieldLayout;
    }

    /**
     * Fixes dates whose year was typed with two digits. The string is parsed as a millisecond
     * count, and only negative values, meaning dates before 1970, are checked. If their year is
     * below 100, 2000 is added and the day and month are kept. For example, a date built from year
     * "24" is 24 AD, which is far negative, and it comes back as the same day in 2024.
     * Non-negative values, and strings that are not numbers, are returned unchanged.
     */
    private static String correctDate(String uix_seconds) {
        try {
            long value = Long.parseLong(uix_seconds);
            // Non-negative values skip the fix, so years from 1970 on are never changed.
            if (value < 0) {
                Calendar calendar = DateUtils.mkCalendar();
                calendar.setTimeInMillis(value);
                int year = calendar.get(Calendar.YEAR);
                // Only years below 100 are shifted. A negative value whose year is 1950 is kept as
                // it is.
                calendar.set(Calendar.YEAR, (year < 100) ? (year + 2000) : year);
                uix_seconds = "" + calendar.getTimeInMillis();
            }
        } catch (Exception exc) {}
        // A parse failure is swallowed above, so the input string is returned as given.
        return uix_seconds;
    }

    /**
     * Sets the date in a date editor from a day, a zero-based month and a year. It stores the
     * result as milliseconds in the layout's tag and rewrites the three boxes from that instant,
     * so they show the date as the calendar resolved it. The clear button is then shown or hidden
     * from the day box. Both the typing listener and the date picker call this method.
     */
    public static void onDateChanged(View fieldLayout, int day, int month, int year, EditText[] editTexts) {
        Calendar calendar = DateUtils.mkCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month); // month is zero-based
        calendar.set(Calendar.DAY_OF_MONTH, day);

        // The time of day is whatever mkCalendar set, because only year, month and day are changed
        // here.
        long timeInMillis = calendar.getTimeInMillis();
        // Zero is stored as 1, so that a date landing exactly on the epoch is not mistaken for no
        // date by the picker's "<= 0 means today" check or the zero check in updateTarget.
        if (timeInMillis == 0) timeInMillis = 1;
        // The tag is the value that updateSource reads, so this line is what makes the new date
        // savable.
        fieldLayout.setTag(String.valueOf(timeInMillis));
        editTexts[0].setText(String.valueOf(DateUtils.getDay(timeInMillis)));
        editTexts[1].setText(String.valueOf(DateUtils.getMonth(timeInMillis)));
        editTexts[2].setText(String.valueOf(DateUtils.getYear(timeInMillis)));
        ImageView btnCloseDate = (ImageView) fieldLayout.findViewById(R.id.clearButton);
        // Once the boxes are rewritten the day is non-empty, so in practice the clear button
        // becomes visible.
        btnCloseDate.setVisibility(TextUtils.isEmpty(editTexts[0].getText().toString()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds an e-mail field with a send button that is shown only while the text is non-empty.
     * Validation accepts empty text and otherwise requires a match with the platform's e-mail
     * address pattern. The send button opens a chooser for an ACTION_SENDTO intent with a mailto
     * address. Detaching clears the button listener and removes the watcher.
     */
    private static View createPanelEmail(LayoutInflater inflater, CustomFieldEntity fieldEntity, final CustomFieldValueEntity valueEntity, List<ICustomFieldBinder> panels, LinearLayout root) {
        final View layout = inflater.inflate(R.layout.custom_field_email_edit, root);
        final View sendEmailBtn = layout.findViewById(R.id.sendEmailButton);
        final EditText editor = (EditText) layout.findViewById(R.id.editor);
        editor.setHint(TextUtils.isEmpty(fieldEntity.comment) ? fieldEntity.getTitle() : fieldEntity.comment);
        TextView titleLbl = layout.findViewById(R.id.title);
        titleLbl.setText(fieldEntity.getTitle());
        // The watcher shows or hides the send button on every text change, including text set by
        // updateTarget.
        TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendEmailBtn.setVisibility(TextUtils.isEmpty(editor.getText().toString()) ? View.GONE : View.VISIBLE);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        };
        editor.addTextChangedListener(mTextWatcher);
        // updateSource trims the address before storing it. Validation reads the untrimmed editor
        // text.
        ICustomFieldBinder binder = CustomFieldBinder.createFor(valueEntity, editor)
                .onUpdateSource((entity, view) -> entity.setValue(view.getText().toString().trim()))
                .onUpdateTarget((entity, view) -> {
                    view.setText(entity.getFormattedText(inflater.getContext(), fieldEntity.fldType, false));
                    sendEmailBtn.setVisibility(TextUtils.isEmpty(editor.getText().toString()) ? View.GONE : View.VISIBLE);
                })
                .onValidateListener((entity, view) -> {
                    // The untrimmed text is checked, so an address with leading or trailing spaces
                    // fails validation even though it would be stored trimmed.
                    String email = view.getText().toString();
                    // An empty address counts as valid, so the field is optional.
                    if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        return false;
                    }
                    return true;
                })
                .onAttachListener((entity, view) -> sendEmailBtn.setOnClickListener(v -> {
                    String email = editor.getText().toString();
                    if (!TextUtils.isEmpty(email)) {
                        // The address is placed in a mailto URI, so the mail app receives it as
                        // the recipient.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "" + email, null));
                        inflater.getContext().startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    }
                })).onDettachListener((entity, view) -> {
                    sendEmailBtn.setOnClickListener(null);
                    editor.removeTextChangedListener(mTextWatcher);
                });
        binder.updateTarget();
        binder.attachListener();
        panels.add(binder);
        return layout;
    }

    /**
     * Builds a phone field with call and SMS buttons, shown only while the text is non-empty.
     * updateSource stores the number after PhoneUtils.correctPhoneNumber and refreshes the
     * buttons. Both actions use only the first number when the text holds several separated by
     * ";". For example, "111;222" calls or texts "111". Detaching clears both listeners and
     * removes the watcher.
     */
    private static View createPanelPhone(LayoutInflater inflater, CustomFieldEntity fieldEntity, CustomFieldValueEntity valueEntity, List<ICustomFieldBinder> panels, LinearLayout root) {
        final View layout = inflater.inflate(R.layout.custom_field_phone_edit, root);
        final View callPhoneBtn = layout.findViewById(R.id.phoneButton);
        final View sendPhoneSmsBtn = layout.findViewById(R.id.sendSmsPhoneButton);
        final EditText editor = (EditText) layout.findViewById(R.id.editor);
        editor.setHint(TextUtils.isEmpty(fieldEntity.comment) ? fieldEntity.getTitle() : fieldEntity.comment);
        TextView titleLbl = layout.findViewById(R.id.title);
        titleLbl.setText(fieldEntity.getTitle());

        // The watcher keeps both buttons in step with the text as the user types.
        TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                callPhoneBtn.setVisibility(TextUtils.isEmpty(editor.getText().toString()) ? View.GONE : View.VISIBLE);
                sendPhoneSmsBtn.setVisibility(TextUtils.isEmpty(editor.getText().toString()) ? View.GONE : View.VISIBLE);
            }
            @Override
            public void afterTextChanged(Editable s) { }
        };
        editor.addTextChangedListener(mTextWatcher);
        ICustomFieldBinder binder = CustomFieldBinder.createFor(valueEntity, editor)
                .onUpdateSource((entity, view) -> {
                    // The stored value is the corrected number, while the editor keeps showing
                    // what the user typed until the next updateTarget.
                    entity.setValue(PhoneUtils.correctPhoneNumber(view.getText().toString().trim()));
                    callPhoneBtn.setVisibility(TextUtils.isEmpty(editor.getText().toString()) ? View.GONE : View.VISIBLE);
                    sendPhoneSmsBtn.setVisibility(TextUtils.isEmpty(editor.getText().toString()) ? View.GONE : View.VISIBLE);
                })
                .onUpdateTarget((entity, view) -> view.setText(entity.getFormattedText(inflater.getContext(), fieldEntity.fldType, false)))
                .onAttachListener((entity, view) -> {
                    callPhoneBtn.setOnClickListener(v -> {
                        String phones = editor.getText().toString();
                        if (!TextUtils.isEmpty(phones)) {
                            // Splitting on ";" lets one field hold several numbers. Only the first
                            // one is used by the buttons.
                            String[] split = TextUtilsExt.split(phones, ";");
                            if (split.length > 0)
                                PhoneUtils.makeCall(inflater.getContext(), split[0]);
                        }
                    });
                    // The SMS button opens the system messaging screen for the first number, with
                    // an empty message body.
                    sendPhoneSmsBtn.setOnClickListener(v -> {
                        if (!TextUtils.isEmpty(editor.getText())) {
                            String phones = editor.getText().toString();
                            if (!TextUtils.isEmpty(phones)) {
                                String[] split = TextUtilsExt.split(phones, ";");
                                if (split.length > 0)
                                    PhoneUtils.sendSmsSystemActivity(inflater.getContext(), split[0], "");
                            }
                        }
                    });
                })
                .onDettachListener((entity, view) -> {
                    callPhoneBtn.setOnClickListener(null);
                    sendPhoneSmsBtn.setOnClickListener(null);
                    editor.removeTextChangedListener(mTextWatcher);
                });
        binder.updateTarget();
        binder.attachListener();
        panels.add(binder);
        return layout;
    }

    /**
     * Builds a multi-line text field of up to ten lines, with links made clickable. updateSource
     * stores the trimmed text. updateTarget shows the formatted value and hides the title label
     * while the text is empty, so an empty field shows only its hint.
     */
    private static View createPanelText(LayoutInflater inflater, CustomFieldEntity fieldEntity, final CustomFieldValueEntity valueEntity, List<ICustomFieldBinder> panels, LinearLayout root) {
        View layout = inflater.inflate(R.layout.custom_field_text_edit, root);
        final EditText editor = (EditText) layout.findViewById(R.id.editor);
        // The multi-line flag is combined with the text class, so the keyboard offers new lines.
        editor.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
        editor.setHint(TextUtils.isEmpty(fieldEntity.comment) ? fieldEntity.getTitle() : fieldEntity.comment);
        editor.setMaxLines(10);
        GUIUtils.linkify(editor);
        final TextView titleLbl = (TextView) layout.findViewById(R.id.title);
        titleLbl.setText(fieldEntity.getTitle());
        ICustomFieldBinder binder = CustomFieldBinder.createFor(valueEntity, editor)
                .onUpdateSource((entity, view) -> entity.setValue(view.getText().toString().trim()))
                .onUpdateTarget((entity, view) -> {
                    CharSequence text = entity.getFormattedText(inflater.getContext(), fieldEntity.fldType, false);
                    view.setText(text);
                    // The label's visibility is decided only when updateTarget runs, not while
                    // typing.
                    titleLbl.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                });
        binder.updateTarget();
        panels.add(binder);
        return layout;
    }

    /**
     * Builds a single-line text field with links made clickable. It stores trimmed text and hides
     * the title when the formatted value is empty, in the same way as the multi-line panel.
     */
    private static View createPanelString(LayoutInflater inflater, CustomFieldEntity fieldEntity, final CustomFieldValueEntity valueEntity, List<ICustomFieldBinder> panels, LinearLayout root) {
        View layout = inflater.inflate(R.layout.custom_field_text_edit, root);
        final EditText editor = (EditText) layout.findViewById(R.id.editor);
        // The plain text class without the multi-line flag, together with setMaxLines(1), keeps
        // the input on one line.
        editor.setInputType(InputType.TYPE_CLASS_TEXT);
        editor.setMaxLines(1);
        editor.setHint(TextUtils.isEmpty(fieldEntity.comment) ? fieldEntity.getTitle() : fieldEntity.comment);
        GUIUtils.linkify(editor);
        final TextView titleLbl = (TextView) layout.findViewById(R.id.title);
        titleLbl.setText(fieldEntity.getTitle());
        ICustomFieldBinder binder = CustomFieldBinder.createFor(valueEntity, editor)
                .onUpdateSource((entity, view) -> entity.setValue(view.getText().toString().trim()))
                .onUpdateTarget((entity, view) -> {
                    CharSequence text = entity.getFormattedText(inflater.getContext(), fieldEntity.fldType, false);
                    view.setText(text);
                    titleLbl.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                });
        binder.updateTarget();
        panels.add(binder);
        return layout;
    }

    /**
     * Builds a decimal or money field. updateSource stores the number formatted with specificParam
     * decimal places and Locale.US, so the decimal separator is always a dot. For example, with
     * specificParam 2, "3.14159" is stored as "3.14". Empty text stores null, and non-empty text
     * that does not parse is stored as zero, for example "0.00".
     */
    private static View createPanelDouble(LayoutInflater inflater, CustomFieldEntity fieldEntity, final CustomFieldValueEntity valueEntity, List<ICustomFieldBinder> panels, LinearLayout root) {
        // The pattern is built once per panel. A specificParam of 0 gives "%.0f", so 2.6 is stored
        // as "3".
        final String roundedValuePattern = "%." + fieldEntity.specificParam + "f";
        View layout = inflater.inflate(R.layout.custom_field_text_edit, root);
        final EditText editor = (EditText) layout.findViewById(R.id.editor);
        editor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editor.setHint(TextUtils.isEmpty(fieldEntity.comment) ? fieldEntity.getTitle() : fieldEntity.comment);
        final TextView titleLbl = (TextView) layout.findViewById(R.id.title);
        titleLbl.setText(fieldEntity.getTitle());
        // safeParseD falls back to 0D, so bad input is never left unparsed, and the field cannot
        // fail on save.
        ICustomFieldBinder binder = CustomFieldBinder.createFor(valueEntity, editor)
                .onUpdateSource((entity, view) -> entity.setValue(
                        TextUtils.isEmpty(view.getText()) ? null : String.format(Locale.US, roundedValuePattern, GUIUtils.safeParseD(view.getText().toString(), 0D))
                ))
                .onUpdateTarget((entity, view) -> {
                    CharSequence text = entity.getFormattedText(inflater.getContext(), fieldEntity.fldType, false);
                    view.setText(text);
                    titleLbl.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                });
        binder.updateTarget();
        panels.add(binder);
        return layout;
    }

    /**
     * Builds a whole-number field. updateSource stores the parsed integer formatted with "%d" in
     * Locale.US, or null for empty text. Input that does not parse becomes "0". For example, "42"
     * is stored as "42". The title label hides while the formatted value is empty, as in the text
     * panels.
     */
    private static View createPanelInt(LayoutInflater inflater, CustomFieldEntity fieldEntity, final CustomFieldValueEntity valueEntity, List<ICustomFieldBinder> panels, LinearLayout root) {
        View layout = inflater.inflate(R.layout.custom_field_text_edit, root);
        final EditText editor = (EditText) layout.findViewById(R.id.editor);
        editor.setInputType(InputType.TYPE_CLASS_NUMBER);
        editor.setHint(TextUtils.isEmpty(fieldEntity.comment) ? fieldEntity.getTitle() : fieldEntity.comment);
        final TextView titleLbl = (TextView) layout.findViewById(R.id.title);
        titleLbl.setText(fieldEntity.getTitle());
        // The order in which onUpdateTarget and onUpdateSource are registered does not matter;
        // both are stored on the builder and used later.
        ICustomFieldBinder binder = CustomFieldBinder.createFor(valueEntity, editor)
                .onUpdateTarget((entity, view) -> {
                    CharSequence text = entity.getFormattedText(inflater.getContext(), fieldEntity.fldType, false);
                    view.setText(text);
                    titleLbl.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                })
                .onUpdateSource((entity, view) -> entity.setValue(TextUtils.isEmpty(view.getText())
                        ? null : String.format(Locale.US, "%d", GUIUtils.safeParse(view.getText().toString(), 0)))
                );
        binder.updateTarget();
        panels.add(binder);
        return layout;
    }

    /**
     * Maps a custom field type to a one-letter export code: "i" for integers, "m" for decimal and
     * money, "d" for dates, and "s" for every other type.
     */
    public static String customFldTypeToExportType(int fldType) {
        switch (fldType) {
            case CustomFieldEntity.FLD_TYPE_INT:
                return "i";

            case CustomFieldEntity.FLD_TYPE_DOUBLE:
            case CustomFieldEntity.FLD_TYPE_MONEY:
                return "m";

            case CustomFieldEntity.FLD_TYPE_DATE:
                return "d";

            default:
                return "s";
        }
    }

    /**
     * Returns the default booking field list with localized names and icon names. Positions run
     * from 0 to 16 in the order listed, and only the creator field is marked hidden.
     */
    public static List<CustomFieldEntity> getStandardFieldsForEvent() {
        // The order of this list becomes the field positions, so moving an id here changes where
        // its panel appears by default.
        return getFieldsByIds(Arrays.asList(
                CustomFieldEntity.FLD_TYPE_EVENT_TITLE, CustomFieldEntity.FLD_TYPE_EVENT_RESULT, CustomFieldEntity.FLD_TYPE_EVENT_DATE,
                CustomFieldEntity.FLD_TYPE_EVENT_EMPLOYEES, CustomFieldEntity.FLD_TYPE_EVENT_CLIENT, CustomFieldEntity.FLD_TYPE_EVENT_SERVICE,
                CustomFieldEntity.FLD_TYPE_EVENT_MATERIALS, CustomFieldEntity.FLD_TYPE_EVENT_GOODS, CustomFieldEntity.FLD_TYPE_EVENT_FINANCE,
                CustomFieldEntity.FLD_TYPE_EVENT_SMS, CustomFieldEntity.FLD_TYPE_EVENT_COMMENT, CustomFieldEntity.FLD_TYPE_EVENT_NOTES,
                CustomFieldEntity.FLD_TYPE_EVENT_ALARM, CustomFieldEntity.FLD_TYPE_EVENT_ADDRESS, CustomFieldEntity.FLD_TYPE_EVENT_ATTACHMENTS,
                CustomFieldEntity.FLD_TYPE_EVENT_COLOR, CustomFieldEntity.FLD_TYPE_EVENT_CREATED
        ), entity -> {
            // the creator field is hidden by default
            if (entity.fldType == CustomFieldEntity.FLD_TYPE_EVENT_CREATED)
                entity.setHidden(true);
        });
    }

    /**
     * Creates one field definition per id, in the list's order, using the application context from
     * DBTools for the names. Each new definition gets its index as the counter argument and is
     * then passed to actionEachItem, which must not be null. The list is returned with the same
     * length as the input.
     */
    public static List<CustomFieldEntity> getFieldsByIds(List<Integer> eventFieldIds, Action1<CustomFieldEntity> actionEachItem) {
        List<CustomFieldEntity> result = new ArrayList<>();
        // counter++ passes 0 for the first id, 1 for the second, and so on.
        int counter = 0;
        Context mainContext = DBTools.getContext();
        // The action runs after the entity has been added to result, so any change it makes shows
        // up in the returned list.
        for (int eventFieldId : eventFieldIds)
            actionEachItem.call(addEventField(mainContext, result, eventFieldId, counter++));
        return result;
    }

    /**
     * Creates a definition for fieldId, adds it to target, and returns it, so the caller can
     * adjust it after it is already in the list.
     */
    private static CustomFieldEntity addEventField(Context context, List<CustomFieldEntity> target, int fieldId, int counter) {
        CustomFieldEntity entity = new CustomFieldEntity(fieldId, counter, getEventFieldName(context, fieldId), getEventFieldImageName(fieldId));
        target.add(entity);
        return entity;
    }

    /**
     * Returns the localized display name for a built-in event field type, or null for any other
     * type, client types included.
     */
    public static String getEventFieldName(Context context, int fieldId) {
        switch (fieldId) {
            case CustomFieldEntity.FLD_TYPE_EVENT_TITLE:
                return context.getString(R.string.header_title);
            case CustomFieldEntity.FLD_TYPE_EVENT_DATE:
                return context.getString(R.string.clientWishEnterDate);
            case CustomFieldEntity.FLD_TYPE_EVENT_RESULT:
                return context.getString(R.string.status);
            case CustomFieldEntity.FLD_TYPE_EVENT_FINANCE:
                return context.getString(R.string.actions_title_tasks_income_outcome);
            case CustomFieldEntity.FLD_TYPE_EVENT_CLIENT:
                return context.getString(R.string.client);
            case CustomFieldEntity.FLD_TYPE_EVENT_EMPLOYEES:
                // The employees field name joins two strings with " / ".
                return context.getString(R.string.employees) + " / " + context.getString(R.string.subjects);
            case CustomFieldEntity.FLD_TYPE_EVENT_GOODS:
                return context.getString(R.string.goods);
            case CustomFieldEntity.FLD_TYPE_EVENT_MATERIALS:
                return context.getString(R.string.materials);
            case CustomFieldEntity.FLD_TYPE_EVENT_SERVICE:
                return context.getString(R.string.services_text);
            case CustomFieldEntity.FLD_TYPE_EVENT_SMS:
                return context.getString(R.string.client_messages);
            case CustomFieldEntity.FLD_TYPE_EVENT_COMMENT:
                return context.getString(R.string.comments_text);
            case CustomFieldEntity.FLD_TYPE_EVENT_NOTES:
                return context.getString(R.string.notes);
            case CustomFieldEntity.FLD_TYPE_EVENT_ALARM:
                return context.getString(R.string.alarmclock);
            case CustomFieldEntity.FLD_TYPE_EVENT_ADDRESS:
                return context.getString(R.string.address);
            case CustomFieldEntity.FLD_TYPE_EVENT_ATTACHMENTS:
                return context.getString(R.string.attach_text);
            case CustomFieldEntity.FLD_TYPE_EVENT_COLOR:
                return context.getString(R.string.color);
            case CustomFieldEntity.FLD_TYPE_EVENT_CREATED:
                return context.getString(R.string.created);
            // A null name means the id is not a built-in event field.
            default:
                return null;
        }
    }

    /**
     * Returns the icon name for a built-in event field type, or null for any other type.
     * createCustomPanel and the browse views test such names with ChooseImageDialog.isImageResId
     * before using them.
     */
    public static String getEventFieldImageName(int fieldId) {
        switch (fieldId) {
            case CustomFieldEntity.FLD_TYPE_EVENT_TITLE:
                return "text";
            case CustomFieldEntity.FLD_TYPE_EVENT_DATE:
                return "calendar";
            case CustomFieldEntity.FLD_TYPE_EVENT_RESULT:
                return "yes";
            case CustomFieldEntity.FLD_TYPE_EVENT_FINANCE:
                return "money";
            case CustomFieldEntity.FLD_TYPE_EVENT_CLIENT:
                return "user";
            case CustomFieldEntity.FLD_TYPE_EVENT_EMPLOYEES:
                return "target";
            case CustomFieldEntity.FLD_TYPE_EVENT_GOODS:
                return "shopping_cart";
            case CustomFieldEntity.FLD_TYPE_EVENT_MATERIALS:
                return "soap";
            case CustomFieldEntity.FLD_TYPE_EVENT_SERVICE:
                return "wrench";
            case CustomFieldEntity.FLD_TYPE_EVENT_SMS:
                return "sms";
            case CustomFieldEntity.FLD_TYPE_EVENT_COMMENT:
                return "comment";
            case CustomFieldEntity.FLD_TYPE_EVENT_NOTES:
                return "edit_2";
            case CustomFieldEntity.FLD_TYPE_EVENT_ALARM:
                return "bell";
            case CustomFieldEntity.FLD_TYPE_EVENT_ADDRESS:
                return "address";
            case CustomFieldEntity.FLD_TYPE_EVENT_ATTACHMENTS:
                return "attachment";
            case CustomFieldEntity.FLD_TYPE_EVENT_COLOR:
                return "palette";
            case CustomFieldEntity.FLD_TYPE_EVENT_CREATED:
                return "created";
            // Client types and custom types get no icon name from here.
            default:
                return null;
        }
    }

    /**
     * Builds a lookup from template placeholder to field for one table. Each custom field with a
     * non-empty title gets a key of its title in brackets, optionally with prefix and a dot in
     * front. For example, prefix "client" and title "Size" give "[client.Size]", and an empty
     * prefix gives "[Size]". Built-in fields, which have negative types, are left out. When two
     * fields share a title, the later one replaces the earlier.
     */
    public static HashMap<String, CustomFieldEntity> getCustomFieldHashForTemplates(String targetTable, String prefix) {
        List<CustomFieldEntity> fields = CustomFieldEntity.getAll(targetTable);
        // The dot is added here, so callers pass the prefix without it.
        if (!TextUtils.isEmpty(prefix))
            prefix = prefix + ".";
        else
            prefix = "";
        // A null field list gives an empty map.
        HashMap<String, CustomFieldEntity> results = new HashMap<>();
        if (fields != null) {
            for (CustomFieldEntity field : fields) {
                // Types above -1 are the custom ones; untitled fields cannot be referenced by a
                // placeholder.
                if (field.fldType > -1 && !TextUtils.isEmpty(field.getTitle()))
                    results.put(("[" + prefix + field.getTitle() + "]"), field);
            }
        }
        return results;
    }

    /**
     * Replaces the stored choices JSON of the field with id fldId in targetTable and saves the
     * whole list again. It returns true after saving, or false without saving when no field has
     * that id. Only the first matching field is changed.
     */
    public static boolean updateListField(int fldId, String targetTable, String newValue) {
        boolean bRes = false;
        // The list is read fresh from storage, so the save below writes back every other field as
        // it was stored.
        List<CustomFieldEntity> propEntity = CustomFieldEntity.getAll(targetTable);
        for (CustomFieldEntity v : propEntity) {
            if (v.id == fldId) {
                v.values = newValue;
                bRes = true;
                break;
            }
        }
        // Nothing is written when the id is not found.
        if (bRes) {
            CustomFieldEntity.saveAll(propEntity, targetTable);
        }
        return bRes;
    }

    /**
     * Returns the stored choices JSON for the field's id in targetTable, read fresh on every call,
     * or "" when no custom field with that id exists. Built-in fields, which have negative types,
     * never match.
     */
    private static String getFieldListValues(CustomFieldEntity field, String targetTable) {
        for (CustomFieldEntity propItem : CustomFieldEntity.getAll(targetTable))
            if (propItem.fldType >= 0 && field.id == propItem.id)
                return propItem.values;
        return "";
    }

    /**
     * Parses the choices string from getFieldListValues. The list panel calls this on every tap,
     * so it always shows the latest saved choices.
     */
    private static List<CustomFieldListValueEntity> getFieldListValuesList(CustomFieldEntity propToJoin, String targetTable) {
        return CustomFieldListValueEntity.getListFromJson(getFieldListValues(propToJoin, targetTable));
    }

    /**
     * Returns the cached booking definitions, built from the "book" table on the first call after
     * start-up or reset. The returned map is the cache itself, shared by every caller. Definitions
     * saved later are not seen until reset() runs.
     */
    public static synchronized HashMap<Integer, CustomFieldEntity> getBookingFieldsHash() {
        if (bookingFieldsHash == null) {
            bookingFieldsHash = new HashMap<>();
            for (CustomFieldEntity field : CustomFieldEntity.getAll("book")) {
                bookingFieldsHash.put(field.id, field);
            }
        }
        // Callers get the same map object each time, so a change made by one caller is seen by
        // all.
        return bookingFieldsHash;
    }

    /**
     * Same lazy cache as getBookingFieldsHash, built from the "client" table.
     */
    public static synchronized HashMap<Integer, CustomFieldEntity> getClientFieldsHash() {
        if (clientFieldsHash == null) {
            clientFieldsHash = new HashMap<>();
            for (CustomFieldEntity field : CustomFieldEntity.getAll("client")) {
                clientFieldsHash.put(field.id, field);
            }
        }
        return clientFieldsHash;
    }

    /**
     * Looks up a field title in the booking cache only. It returns "" for an unknown id, including
     * any id that exists only among client fields.
     */
    public static String getFieldName(int fieldId) {
        CustomFieldEntity field = getBookingFieldsHash().get(fieldId);
        return (field == null ? "" : field.getTitle());
    }

    /**
     * Drops both caches so that the next getter call reloads them from storage. It is needed after
     * definitions change, since the getters otherwise keep returning the old maps.
     */
    public static synchronized void reset() {
        bookingFieldsHash = null;
        clientFieldsHash = null;
    }

    /**
     * Loads the stored values for objId into customFields, keyed by field id parsed to int. An id
     * that does not parse falls back to key 0, so several such values overwrite one another and
     * the last one read wins. Existing entries with the same key are replaced.
     */
    public static void fillCustomFieldsValuesByObjId(String objId, HashMap customFields) {
        List<CustomFieldValueEntity> customValues = CustomFieldValuesDA.getInstance().getFieldValues(objId);
        for (CustomFieldValueEntity fld : customValues) {
            // safeParse turns the value's fldId into the Integer key used by the container maps,
            // for example "12" becomes 12.
            customFields.put(GUIUtils.safeParse(fld.fldId, 0), fld);
        }
    }

    public static Action1<Context> getAction(Context context, final CustomFieldValueEntity valueEntity, final CustomFieldEntity entity) {
        switch (entity.fldType) {
            case CustomFieldEntity.FLD_TYPE_LINK:
                // The value is read when the action runs, so it uses the value entity's state at
                // tap time.
                return (ctx) -> {
                    String value = valueEntity.getValue();
                    if (!TextUtils.isEmpty(value)) {
                        if (!value.startsWith("http"))
                            value = "http://" + value;
                        GUIUtils.goToWebPage(ctx, value);
                    }
                };
            // Permission is checked once, when the action is built. Without it, the break leads to
            // the final return of null, so the row has no action button.
            case CustomFieldEntity.FLD_TYPE_LOCATION: {
                // Both sides of this test check the same permission.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    return (ctx) -> {
                        GoogleMapHelper googleMapHelper = new GoogleMapHelper(ctx);
                        googleMapHelper.initialize(GoogleMapHelper.parse(valueEntity.getValue()));
                        googleMapHelper.onShowGeo();
                    };
                }
                // Reached only when the permission test fails.
                break;
            }
            // Starts an e-mail to the stored address with an empty subject and body.
            case CustomFieldEntity.FLD_TYPE_EMAIL:
                return (ctx) -> SendMsgUtils.startEmailIntent(ctx, valueEntity.getValue(), "", "", 0);
            case CustomFieldEntity.FLD_TYPE_PHONE:
                return (ctx) -> PhoneUtils.makeCall(ctx, valueEntity.getValue());
        }
        // For types with no action, addBrowseViewByCustomFieldType builds its row without an
        // action button.
        return null;
    }

    /**
     * Returns the action icon that goes with getAction for the same types, or 0 for others. A
     * location field gets its icon even when getAction returned null, but the browse code uses the
     * icon only when an action exists.
     */
    public static int getActionIconId(CustomFieldEntity entity) {
        switch (entity.fldType) {
            case CustomFieldEntity.FLD_TYPE_LINK:
                return R.drawable.globe;
            case CustomFieldEntity.FLD_TYPE_LOCATION:
                return R.drawable.map_pin;
            case CustomFieldEntity.FLD_TYPE_EMAIL:
                return R.drawable.send;
            case CustomFieldEntity.FLD_TYPE_PHONE:
                return R.drawable.phone;
        }
        // 0 stands for no drawable.
        return 0;
    }

    /**
     * Runs the stored-list cleanup for the booking table and then for the client table. Each table
     * is saved separately, and only if something changed.
     */
    public static void correctBookingEditFields() {
        correctBookingEditFields("book");
        correctBookingEditFields("client");
    }

    // removes obsolete fields, adds missing standard ones and renumbers positions
    private static void correctBookingEditFields(String targetTable) {
        // An empty list returns at once, so a table that was never set up gets no default fields
        // added.
        List<CustomFieldEntity> fields = CustomFieldEntity.getAll(targetTable);
        // Nothing after this runs for an empty table, including the address insert.
        if (fields.size() == 0)
            return;
        // These flags record which standard fields are already stored. A missing one is inserted
        // after the scan.
        boolean isAddressFound = false;
        boolean isNotesFound = false;
        boolean isMaterialsFound = false;
        boolean isGoodsFound = false;
        boolean isServicesHidden = false;
        boolean isUpdated = false;
        // If no attachment or comment field is found, these stay 0. The address is then inserted
        // at the front, and the notes at index 1.
        int attIndex = 0;
        int attPosition = 0;
        int commentIndex = 0;
        int commentPosition = 0;
        int servicesPosition = 0;
        // maxId is the highest stored id, including fields removed in this pass, so new ids never
        // reuse an old one.
        int maxId = 0;
        // The loop runs backwards so that remove(fldIndex) shifts only entries already visited,
        // and no field is skipped.
        for (int fldIndex = fields.size() - 1; fldIndex >= 0; fldIndex--) {
            CustomFieldEntity fld = fields.get(fldIndex);
            // maxId is updated before any removal, so removed fields still count.
            maxId = Math.max(maxId, fld.id);
            // Evernote fields of both kinds are dropped from the list. The whole list is
            // renumbered and saved at the end.
            if (fld.fldType == CustomFieldEntity.FLD_TYPE_EVENT_EVERNOTE || fld.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_EVERNOTE) {
                // delete unused field
                fields.remove(fldIndex);
                isUpdated = true;
            } else if (fld.fldType == CustomFieldEntity.FLD_TYPE_EVENT_ADDRESS || fld.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_ADDRESS) {
                isAddressFound = true;
            } else if (fld.fldType == CustomFieldEntity.FLD_TYPE_EVENT_NOTES) {
                isNotesFound = true;
            } else if (fld.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_NOTES) {
                // delete unused field
                fields.remove(fldIndex);
                isUpdated = true;
            } else if (fld.fldType == CustomFieldEntity.FLD_TYPE_EVENT_SERVICE) {
                // The services field's hidden flag and position are kept to place and hide the
                // materials and goods fields below.
                isServicesHidden = fld.hidden;
                servicesPosition = fld.position;
            } else if (fld.fldType == CustomFieldEntity.FLD_TYPE_EVENT_MATERIALS) {
                isMaterialsFound = true;
            } else if (fld.fldType == CustomFieldEntity.FLD_TYPE_EVENT_GOODS) {
                isGoodsFound = true;
            } else if (fld.fldType == CustomFieldEntity.FLD_TYPE_EVENT_ATTACHMENTS || fld.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_ATTACHMENTS) {
                // attIndex is the attachment field's list index at the time of the scan, and the
                // new address field is inserted at that index.
                attPosition = fld.position;
                attIndex = fldIndex;
            } else if (fld.fldType == CustomFieldEntity.FLD_TYPE_EVENT_COMMENT || fld.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_COMMENT) {
                commentPosition = fld.position;
                commentIndex = fldIndex;
            } else if (fld.fldType == CustomFieldEntity.FLD_TYPE_EVENT_CREATED && !"created".equals(fld.imageName)) {
                fld.imageName = "created";
                isUpdated = true;
            } else if (fld.fldType == CustomFieldEntity.FLD_TYPE_EVENT_COLOR && !"palette".equals(fld.imageName)) {
                fld.imageName = "palette";
                isUpdated = true;
            }
        }
        // A missing address field is added for either table, before the attachment field, with an
        // id of maxId plus one.
        if (!isAddressFound) {
            // insert the address before the attachments
            Context context = DBTools.getContext();
            // "book" selects the event address type and the event name and icon sources; any other
            // table uses the client ones.
            int fldType = targetTable == "book" ? CustomFieldEntity.FLD_TYPE_EVENT_ADDRESS : CustomFieldEntity.FLD_TYPE_CLIENT_ADDRESS;
            String fldName = targetTable == "book" ?
                    getEventFieldName(context, fldType) : ClientSynchEntity.getFieldName(context, fldType);
            String fldImage = targetTable == "book" ?
                    getEventFieldImageName(fldType) : ClientSynchEntity.getFieldImageName(fldType);
            // Inserting at attIndex pushes the attachment field one place down. attPosition is
            // only temporary, since every position is rewritten at the end.
            fields.add(attIndex, new CustomFieldEntity(fldType, ++maxId, attPosition, fldName, fldImage));
            isUpdated = true;
        }
        // Notes are added only to the booking table. A missing notes field is inserted hidden,
        // right after the comment field.
        if (!isNotesFound && targetTable == "book") {
            // insert hidden notes after the comment
            String fldName = getEventFieldName(DBTools.getContext(), CustomFieldEntity.FLD_TYPE_EVENT_NOTES);
            String fldImage = getEventFieldImageName(CustomFieldEntity.FLD_TYPE_EVENT_NOTES);
            // The new field takes the comment's position number for now; the final pass gives it
            // its own position.
            CustomFieldEntity entity = new CustomFieldEntity(CustomFieldEntity.FLD_TYPE_EVENT_NOTES, ++maxId, commentPosition, fldName, fldImage);
            entity.hidden = true;
            // commentIndex + 1 puts notes straight after the comment field in list order.
            fields.add(commentIndex + 1, entity);
            isUpdated = true;
        }
        // Missing materials are added only to the booking table, at list index servicesPosition +
        // 1. The services position number is used here as a list index.
        if (!isMaterialsFound && targetTable == "book") {
            String fldName = getEventFieldName(DBTools.getContext(), CustomFieldEntity.FLD_TYPE_EVENT_MATERIALS);
            String fldImage = getEventFieldImageName(CustomFieldEntity.FLD_TYPE_EVENT_MATERIALS);
            // For example, services at position 4 put materials at index 5.
            int materialsIndex = servicesPosition + 1;
            CustomFieldEntity entity =
                    new CustomFieldEntity(CustomFieldEntity.FLD_TYPE_EVENT_MATERIALS, ++maxId, materialsIndex, fldName, fldImage);
            // The new materials field starts hidden when there are no materials of kind 0, when
            // services are hidden, or when either the service-type or materials preference is off.
            entity.hidden = (MaterialDA.getInstance().getAllMaterialsCount(0) == 0 || isServicesHidden
                    || !SettingsServices.getBool("prefs_serv_type", false)
                    || !SettingsServices.getBool("prefs_use_materials", false));
            // Shifting by two makes a later goods insert land at servicesPosition + 3. For
            // example, services at 4 gives materials at 5 and goods at 7.
            servicesPosition += 2;
            fields.add(materialsIndex, entity);
            isUpdated = true;
        }
        // Missing goods are added only to the booking table, using servicesPosition as it stands
        // after any materials insert.
        if (!isGoodsFound && targetTable == "book") {
            String fldName = getEventFieldName(DBTools.getContext(), CustomFieldEntity.FLD_TYPE_EVENT_GOODS);
            String fldImage = getEventFieldImageName(CustomFieldEntity.FLD_TYPE_EVENT_GOODS);
            isUpdated = true;
            // Without a materials insert, goods land right after services. For example, services
            // at 4 gives goods at index 5.
            int goodsIndex = servicesPosition + 1;
            CustomFieldEntity entity =
                    new CustomFieldEntity(CustomFieldEntity.FLD_TYPE_EVENT_GOODS, ++maxId, goodsIndex, fldName, fldImage);
            // Goods start hidden when there are no materials of kind 1, when services are hidden,
            // or when either the service-type or sells preference is off.
            entity.hidden = (MaterialDA.getInstance().getAllMaterialsCount(1) == 0 || isServicesHidden
                    || !SettingsServices.getBool("prefs_serv_type", false)
                    || !SettingsServices.getBool("prefs_use_sells", false));
            fields.add(goodsIndex, entity);
        }

        // Any change renumbers every position as 0, 1, 2 and so on in list order, then saves the
        // whole list. When nothing changed, storage is not touched.
        if (isUpdated) {
            // positions follow the list order
            List<CustomFieldEntity> newFields = new ArrayList<>();
            // After this loop, position equals the list index for every field, which removes any
            // gaps or duplicates left by the inserts.
            for (int fldIndex = 0; fldIndex < fields.size(); fldIndex++) {
                CustomFieldEntity field = fields.get(fldIndex);
                field.position = fldIndex;
                newFields.add(field);
            }
            // saveAll gets the complete renumbered list for the table.
            CustomFieldEntity.saveAll(newFields, targetTable);
        }
    }

    /**
     * Shows or hides the stored field whose type equals fieldId; the match is on the type, not the
     * id. The list is searched from the end, and the last matching field is the one changed. If it
     * is already in the requested state, the method returns without saving. If no field matches,
     * the unchanged list is saved anyway.
     */
    public static void setFieldVisible(String targetTable, int fieldId, boolean isVisible) {
        List<CustomFieldEntity> fields = CustomFieldEntity.getAll(targetTable);
        for (int fldIndex = fields.size() - 1; fldIndex >= 0; fldIndex--) {
            CustomFieldEntity fld = fields.get(fldIndex);
            // fieldId is compared with fldType, so callers pass a type code such as a built-in
            // field type.
            if (fld.fldType != fieldId) continue;
            // hidden equal to !isVisible means nothing would change, so the save is skipped.
            if (fld.hidden == !isVisible) return;
            fld.hidden = !isVisible;
            break;
        }
        // The whole list is written back to the table.
        CustomFieldEntity.saveAll(fields, targetTable);
    }

    /**
     * Builds a read-only checklist row for a stages value. The switches are sorted by position,
     * tagged with their stage ids, and checked from the stored JSON array, as in the edit panel,
     * but they cannot be clicked. The container's own title and icon are hidden, and the field
     * icon is passed to the browse row wrapper instead. Stored JSON that fails to parse throws a
     * RuntimeException here, whereas the edit panel ignores it.
     */
    public static ViewGroup addCustomViewSubTasksBrowse(LayoutInflater inflater, CustomFieldEntity fld, CustomFieldValueEntity fldValue) {
        List<ViewGroup> items = new ArrayList<>();
        final List<CustomFieldListValueEntity> valuesStages = CustomFieldListValueEntity.getListFromJson(fld.values);
        Collections.sort(valuesStages, (item1, item2) -> (item1.position == item2.position) ? 0 :
                (item1.position > item2.position) ? 1 : -1);
        // The layout is inflated with no parent, since the browse row wrapper adds it to its own
        // container.
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.custom_field_stages_edit, null);
        TextView titleLbl = (TextView) container.findViewById(R.id.title);
        ImageView iconView = (ImageView) container.findViewById(R.id.iconHolder);
        // The title and icon are hidden so that they are not shown twice; the wrapper shows the
        // field icon.
        titleLbl.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
        LinearLayout stagesContainer = container.findViewById(R.id.stagesContainer);
        for (CustomFieldListValueEntity stVal : valuesStages) {
            View subTaskLayout = inflater.inflate(R.layout.custom_field_stage_edit, null);
            if (subTaskLayout != null) {
                SwitchCompat stageSwitch = subTaskLayout.findViewById(R.id.editorSwitch);
                if (stageSwitch != null) {
                    stageSwitch.setText(stVal.getTitle());
                    // Making the switches not clickable keeps the browse view from changing what
                    // it shows.
                    stageSwitch.setClickable(false);
                    stageSwitch.setChecked(false);
                    stageSwitch.setTag(R.id.editorSwitch, "" + stVal.id);
                }
                stagesContainer.addView(subTaskLayout);
            }
        }
        // The container is added to the item list before it is filled; the switches are checked in
        // place afterwards.
        items.add(container);
        JSONArray subTasks = null;
        try {
            // An empty value becomes an empty array, and all switches stay off.
            subTasks = TextUtils.isEmpty(fldValue.getValue()) ? new JSONArray() : new JSONArray(fldValue.getValue());
            for (int subTaskIndex = 0; subTaskIndex < subTasks.length(); subTaskIndex++) {
                List stageView = GUIUtils.getViewsByTag(container, R.id.editorSwitch, "" + subTasks.get(subTaskIndex));
                if (stageView.size() > 0) {
                    ((SwitchCompat)stageView.get(0)).setChecked(true);
                }
            }
        } catch (JSONException e) {
            // Invalid JSON is rethrown as a RuntimeException and stops the browse view from being
            // built.
            throw new RuntimeException(e);
        }
        Bitmap customImage = null;
        int customImageId = 0;
        // A name that resolves to a drawable is passed as a resource id; any other name is
        // rendered to a bitmap. Exactly one of the two is set.
        if (ChooseImageDialog.isImageResId(fld.imageName))
            customImageId = fld.getImageResourceId();
        else customImage = GUIUtils.createBitmapFromString(inflater.getContext(), fld.imageName);
        // The icon and the single container go to the shared browse row builder.
        return EntityEditActivity.getBrowseItemSimpleListView(inflater, customImageId, customImage, items);
    }

    /**
     * Returns one read-only browse row for a custom field, or null when the entity has no value
     * for it or the value is empty. Stages values get a switch checklist. Other types show the
     * formatted value, with an action button when getAction provides one.
     */
    public static ViewGroup addBrowseViewByCustomFieldType(Context context, ICustomFieldsContainer entity, LayoutInflater inflater, CustomFieldEntity fld) {
        ViewGroup buildView = null;
        // The lookup uses the field id, the same key that createCustomPanel uses.
        CustomFieldValueEntity fldValue = entity.getCustomFieldsValues().get(fld.id);
        // Null or empty values produce no row, so empty fields do not appear in browse mode.
        if (fldValue != null && !TextUtils.isEmpty(fldValue.getValue())) {
            // Only FLD_TYPE_STAGES gets the checklist view. Editable subtasks use the plain text
            // row like any other type.
            if (fld.fldType == CustomFieldEntity.FLD_TYPE_STAGES) {
                buildView = addCustomViewSubTasksBrowse(inflater, fld, fldValue);
            } else {
                EntityEditActivity.BrowseItemAction action = null;
                // A null action leaves the row without an action button.
                Action1<Context> fldAction = getAction(context, fldValue, fld);
                if (fldAction != null)
                    action = new EntityEditActivity.BrowseItemAction(getActionIconId(fld), fldAction);
                Bitmap customImage = null;
                int customImageId = 0;
                if (ChooseImageDialog.isImageResId(fld.imageName))
                    customImageId = fld.getImageResourceId();
                else customImage = GUIUtils.createBitmapFromString(inflater.getContext(), fld.imageName);
                // The formatted text is built with string concatenation, so a null result shows as
                // the text "null".
                buildView = EntityEditActivity.getBrowseItemSimple(inflater, "" + fldValue.getFormattedText(context, fld.fldType, false),
                        null, customImageId, customImage, action, 3);
            }
        }
        return buildView;
    }

    /**
     * Builds the read-only rows for one built-in client field, returning zero or more items.
     * Non-negative types are custom fields and give an empty list at once. Each case adds rows
     * only when the client has data for it, and types not listed add nothing.
     */
    public static List<ViewGroup> getBrowseViewByFieldType(LayoutInflater inflater, final ClientSynchEntity entity, final int fldType) {
        List<ViewGroup> result = new ArrayList<ViewGroup>();
        // Custom field types are handled by addBrowseViewByCustomFieldType, not here.
        if(fldType >= 0)
            return result;
        ViewGroup resultItem;
        switch (fldType) {
            // One row is added per phone number, each with a call action. Only the first row shows
            // the phone icon, so the group reads as one block.
            case CustomFieldEntity.FLD_TYPE_CLIENT_PHONE: {
                // phones
                if (!TextUtils.isEmpty(entity.getPhone())) {
                    // getAllPhones is read only when getPhone is non-empty, so a client with no
                    // main phone shows no phone rows.
                    final String[] phones = entity.getAllPhones();
                    for (int phoneIndex = 0; phoneIndex < phones.length; phoneIndex++) {
                        final String phoneFormatted  = phones[phoneIndex];
                        // Each number is captured in its own final variable, so each row calls its
                        // own number.
                        result.add(EntityEditActivity.getBrowseItemSimple(inflater, phoneFormatted, null, phoneIndex == 0 ? R.drawable.phone : 0, null,
                            new EntityEditActivity.BrowseItemAction(R.drawable.phone, true, (ctx) -> PhoneUtils.makeCall(ctx, phoneFormatted)))
                        );
                    }
                }
                break;
            }

            // The header shows the client name. The appeal text is added as a subtitle only for
            // the default channel and only when it differs from the name. For other channels, the
            // channel text gets its own row.
            case CustomFieldEntity.FLD_TYPE_CLIENT_TITLE: {
                // name
                String header = entity.getName(inflater.getContext());
                String address = entity.getAppeal();
                String subHeader = null;
                // When the appeal equals the name, the subtitle stays null, so the same text is
                // not shown twice.
                if (entity.getPipes() == MessageSynchEntity.PIPE_DEFAULT && !TextUtils.equals(header, address))
                    subHeader = address;
                // use the contact photo if the phone has one
                Bitmap bitmap = PhoneUtils.getPhotoByPhone(inflater.getContext(), entity.getSinglePhone());
                // A contact photo found by the client's phone replaces the default header icon.
                if (bitmap != null)
                    result.add(EntityEditActivity.getBrowseItemHeader(inflater, header, subHeader, 0, R.drawable.vector_text, bitmap));
                else result.add(EntityEditActivity.getBrowseItemHeader(inflater, header, subHeader, 0, R.drawable.vector_text));
                // For a non-default channel, the appeal goes into this row's subtitle, unless it
                // matches the name.
                if (entity.getPipes() != MessageSynchEntity.PIPE_DEFAULT)
                    result.add(EntityEditActivity.getBrowseItemSimple(inflater, entity.getPipesText(inflater.getContext()), !TextUtils.equals(header, address) ? address : null, R.drawable.send));
                break;
            }

            // Shows a balance row when balance processing is on and either the balance or the
            // total income is non-zero. A bonus row is shown when bonuses are on and the bonus
            // balance is non-zero. Each row opens its own history screen.
            case CustomFieldEntity.FLD_TYPE_CLIENT_BALANCE: {
                // balance menu
                boolean canProcessBalance = SettingsServices.getUseBalance() > ClientBalanceServices.TYPE_NONE;
                // Bonus rows depend only on this setting, not on whether balance processing is on.
                boolean canUseBonuses = BonusServices.useBonuses();
                // Balance processing is on when the configured type is above TYPE_NONE.
                if (canProcessBalance) {
                    double clientBalance = ClientBalanceServices.getClientAvailableBalance(entity.id, null);
                    double totalClientIncome = ClientBalanceServices.getClientTotalIncome(entity.id);
                    // A new client with zero balance and zero income gets no balance row.
                    if (clientBalance != 0 || totalClientIncome != 0) {
                        resultItem = EntityEditActivity.getBrowseItemSimple(inflater,
                                inflater.getContext().getString(R.string.totalBalance) + ": " + String.format(Locale.getDefault(), "%1$,.2f", clientBalance),
                                totalClientIncome == 0 ? null : inflater.getContext().getString(R.string.total_income) + ": " + String.format(Locale.getDefault(), "%1$,.2f", totalClientIncome),
                                R.drawable.scale, null, new EntityEditActivity.BrowseItemAction(R.drawable.book_open, (ctx) -> ClientServices.showBalanceRecords((Activity) ctx, entity)));
                        TextView title = (TextView) resultItem.findViewById(R.id.titleTextView);
                        // The title is colored by sign: zero or positive uses the normal
                        // foreground color, and negative uses the error color.
                        title.setTextColor(ContextCompat.getColor(inflater.getContext(), clientBalance >= 0 ?
                                GUIUtils.getThemeColor(inflater.getContext(), R.attr.fore_color_new) :
                                GUIUtils.getThemeColor(inflater.getContext(), R.attr.error)));
                        result.add(resultItem);
                    }
                }
                // The bonus balance is read for the client's id.
                if (canUseBonuses) {
                    double clientBonusBalance = BonusDA.getInstance().getBonusesForClient(entity.id);
                    // A zero bonus balance gives no row.
                    if (clientBonusBalance != 0) {
                        // bonus menu
                        resultItem = EntityEditActivity.getBrowseItemSimple(inflater, TextUtilsExt.toMoneyText(clientBonusBalance), null, R.drawable.gift, null,
                                new EntityEditActivity.BrowseItemAction(R.drawable.book_open, (ctx) -> ClientServices.showBonusHistoryRecords((Activity) ctx, entity)));
                        result.add(resultItem);
                    }
                }
                break;
            }

            // With price categories on, the client's price category is shown as a colored badge.
            // Otherwise, a non-zero discount is shown as a number.
            case CustomFieldEntity.FLD_TYPE_CLIENT_DISCOUNT: {
                // discount menu
                boolean isPriceByCategories = SettingsServices.getBool("prefs_price_cat", false);
                // This setting decides the branch and is also passed to getDiscount below.
                if (isPriceByCategories) {
                    // Passing true asks getPriceCategory for a category even when the client has
                    // none set; getTitle is called on the result right away.
                    PriceCategory priceCategory = entity.getPriceCategory(true);
                    priceCategory.getTitle();
                    resultItem = EntityEditActivity.getBrowseItemContainer(inflater, R.drawable.price_list);
                    ((ViewGroup) resultItem.findViewById(R.id.containerLayout)).addView(EventActivity.createBadgedItemToContainer(inflater, priceCategory.getTitle(), priceCategory.getColor(), null, null));
                    result.add(resultItem);
                } else {
                    // discount
                    if (entity.getDiscount(false, 0) != 0) {
                        // In this branch isPriceByCategories is false, so this is the same
                        // getDiscount(false, 0) call that was tested as non-zero above.
                        resultItem = EntityEditActivity.getBrowseItemSimple(inflater, String.valueOf(entity.getDiscount(isPriceByCategories, 0)), null, R.drawable.percent);
                        result.add(resultItem);
                    }
                }
                break;
            }

            // The client comment is shown with a line limit of three when it is non-empty.
            case CustomFieldEntity.FLD_TYPE_CLIENT_COMMENT: {
                // comment
                if (!TextUtils.isEmpty(entity.getDescr())) {
                    result.add(EntityEditActivity.getBrowseItemSimple(inflater, entity.getDescr(), null, R.drawable.long_txt, null, null, 3));
                }
                break;
            }

            // The address row opens the location in an external map app. The inflater's context
            // must be a GnomActivityBase for the cast in that action to work.
            case CustomFieldEntity.FLD_TYPE_CLIENT_ADDRESS: {
                // geo
                if (!TextUtils.isEmpty(entity.getGeoObject().getText())) {
                    result.add(EntityEditActivity.getBrowseItemSimple(inflater, entity.getGeoObject().getText(), null, R.drawable.map_pin, null,
                            new EntityEditActivity.BrowseItemAction(R.drawable.show_map, (ctx) -> GoogleMapHelper.gotoGeoPointExternalApp((GnomActivityBase) inflater.getContext(), entity.getGeoObject()))));
                }
                break;
            }

            // Groups are shown as a category list only when the client belongs to at least one
            // group.
            case CustomFieldEntity.FLD_TYPE_CLIENT_GROUPS: {
                // groups
                if (entity.getCategories().size() > 0) {
                    resultItem = EntityEditActivity.getBrowseItemContainer(inflater, R.drawable.category);
                    EntityEditActivity.fillCategoriesList(null, (LinearLayout) resultItem.findViewById(R.id.containerLayout), new
                            ArrayList<PlainListEntityBase>(entity.getCategories()));
                    result.add(resultItem);
                }
                break;
            }

            // The lead client is loaded by its id and shown with a link to the lead screen, unless
            // it is missing or is the client itself.
            case CustomFieldEntity.FLD_TYPE_CLIENT_LEAD: {
                // load the lead client of this client
                new ClientServices();
                // getClientById is given leadClientId, and a null result gives no row.
                final ClientSynchEntity networkClient = ClientServices.getClientById(entity.leadClientId);
                // this check is required, to prevent self source links ...
                if (networkClient != null && !TextUtils.equals(networkClient.id, entity.id)) {
                    result.add(EntityEditActivity.getBrowseItemSimple(inflater, networkClient.name, null, R.drawable.users, null, new EntityEditActivity.BrowseItemAction(R.drawable.vector_network,
                            (ctx) -> ClientServices.startLeadActivity((GnomActivityBase) inflater.getContext(), entity))));
                }
                break;
            }

            // Each special date is listed as its short date, then " - ", then its title, colored
            // by the date's own color. The row appears only when the client has at least one date.
            case CustomFieldEntity.FLD_TYPE_CLIENT_CONGRATS: {
                // special dates
                List<ClientDateSynchEntity> allDates = ClientServices.getAllClientDates(entity);
                if (allDates.size() > 0) {
                    ArrayList<PlainListEntityBase> specialDates = new ArrayList<>();
                    for (ClientDateSynchEntity clientDate : allDates) {
                        // For example, a date titled "Birthday" appears as the short date string
                        // followed by " - Birthday".
                        String title = DateUtils.toShortDateSystemString(clientDate.startDt) + " - " + clientDate.title;
                        specialDates.add(new PlainListEntity(title, clientDate.getColor()));
                    }
                    resultItem = EntityEditActivity.getBrowseItemContainer(inflater, R.drawable.party_popper);
                    EntityEditActivity.fillCategoriesList(null, (LinearLayout) resultItem.findViewById(R.id.containerLayout), specialDates);
                    result.add(resultItem);
                }
                break;
            }

            // Info contact ids are resolved to client names for a list row. Ids with no stored
            // client are skipped.
            case CustomFieldEntity.FLD_TYPE_CLIENT_INFO_CONTACTS: {
                // info contacts
                List<String> existingLeads = entity.getInfoContactIds();
                // The row is built whenever there is at least one id, even if none of them resolve
                // to a stored client.
                if (existingLeads.size() > 0) {
                    ArrayList<PlainListEntityBase> expandedLeads = new ArrayList<>();
                    ClientSynchEntity tempClient;
                    for (String leadId : existingLeads) {
                        tempClient = ClientsDA.getInstance().getClientById(leadId);
                        // Unresolved ids are dropped without notice, and the matched names get
                        // color 0.
                        if (tempClient != null) {
                            expandedLeads.add(new PlainListEntity(tempClient.name, 0));
                        }
                    }
                    // The resolved names are shown with the same list filler used for groups.
                    resultItem = EntityEditActivity.getBrowseItemContainer(inflater, R.drawable.bullhorn);
                    EntityEditActivity.fillCategoriesList(null, (LinearLayout) resultItem.findViewById(R.id.containerLayout), expandedLeads);
                    result.add(resultItem);
                }
                break;
            }
        }
        // An empty list means the built-in client field has nothing to show for this client.
        return result;
    }

    /**
     * Maps 0 to INPUT_TYPE_INT, 1 and 2 to INPUT_TYPE_DOUBLE, 5 to INPUT_TYPE_DATE, and 6 to
     * INPUT_TYPE_BOOLEAN. Every other type gives INPUT_TYPE_TEXT.
     */
    public static int getReportDataType(int fldType) {
        switch (fldType) {
            case CustomFieldEntity.FLD_TYPE_INT:
                return FilterBase.INPUT_TYPE_INT;
            case CustomFieldEntity.FLD_TYPE_DOUBLE:
            case CustomFieldEntity.FLD_TYPE_MONEY:
                return FilterBase.INPUT_TYPE_DOUBLE;
            case CustomFieldEntity.FLD_TYPE_DATE:
                return FilterBase.INPUT_TYPE_DATE;
            case CustomFieldEntity.FLD_TYPE_BOOL:
                return FilterBase.INPUT_TYPE_BOOLEAN;
        }
        return FilterBase.INPUT_TYPE_TEXT;
    }
}
