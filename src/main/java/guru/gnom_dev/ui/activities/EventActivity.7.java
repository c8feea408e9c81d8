package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import butterknife.BindView;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.MaterialCategoryEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.ServiceDataContainer;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityFormWithCustomFields;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.adapters.NotesViewHelper;
import guru.gnom_dev.ui.controls.ColorPickerPanel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

/**
 * Edit form for a booking. The entityToForm_* helpers fill single panels from currentEntity. The
 * public static fill* methods take their context as parameters, so they need no instance of this
 * activity.
 */
public class EventActivity extends ColoredEntityEditActivity<BookingSynchEntity> implements IEntityFormWithCustomFields, IHelpDialogActivity {
    @BindView(R.id.makeRegularTextView)
    TextView makeRegularTextView;
    @BindView(R.id.dateFewDaysLayout)
    View dateFewDaysLayout;
    @BindView(R.id.dateInfoTextView1)
    TextView dateInfoTextViewFew;
    @BindView(R.id.dateInfoTextView)
    TextView dateInfoTextView;
    @BindView(R.id.setRepeatButton)
    View setRepeatButton;
    @BindView(R.id.dateFromTextView)
    TextView dateFromTextView;
    @BindView(R.id.timeFromTextView)
    TextView timeFromTextView;
    @BindView(R.id.timeFrom2TextView)
    TextView timeFrom2TextView;
    @BindView(R.id.timeToTextView)
    TextView timeToTextView;
    @BindView(R.id.deleteDateButton1)
    View deleteDateButton1;
    @BindView(R.id.deleteDateButton1Image)
    ImageView deleteDateButton1Image;
    @BindView(R.id.dateFrom2TextView)
    TextView dateFrom2TextView;
    @BindView(R.id.dateTo2TextView)
    TextView dateTo2TextView;
    @BindView(R.id.timeTo2TextView)
    TextView timeTo2TextView;
    @BindView(R.id.dateTimeLayout)
    ViewGroup dateTimeLayout;
    @BindView(R.id.addDateShortcutLayout)
    ViewGroup addDateShortcutLayout;
    @BindView(R.id.showSetEventsButton)
    View showSetEventsButton;
    @BindView(R.id.colorLayout)
    View colorLayout;
    @BindView(R.id.servicePanel)
    ViewGroup servicePanel;
    @BindView(R.id.serviceLayoutDetailsContainer)
    LinearLayout serviceLayoutDetailsContainer;
    @BindView(R.id.materialsPanel)
    ViewGroup materialsPanel;
    @BindView(R.id.meetingResults)
    ViewGroup meetingResults;
    @BindView(R.id.addServiceTextView)
    TextView addServiceTextView;
    @BindView(R.id.materialLayoutDetailsContainer)
    LinearLayout materialLayoutDetailsContainer;
    @BindView(R.id.addMaterialTextView)
    TextView addMaterialTextView;
    @BindView(R.id.sellsPanel)
    ViewGroup sellsPanel;
    @BindView(R.id.sellLayoutDetailsContainer)
    LinearLayout sellLayoutDetailsContainer;
    @BindView(R.id.addSellsTextView)
    TextView addSellsTextView;
    @BindView(R.id.createdInfoPanel)
    ColorPickerPanel createdInfoPanel;
    @BindView(R.id.notesEditPanel)
    ViewGroup notesEditPanel;
    private boolean canAddSells;
    private boolean isFewDaysLongEvent;
    private boolean useMaterialCounting;
    private boolean useGroupServices;

    @Override
    protected void updateFormColor() {
        if (currentEntity == null) return;

        // The colour is reset before the base class runs, so the base class and the code below
        // both work from the freshly reset colour.
        currentEntity.resetColor();

        super.updateFormColor();

        if (colorLayout != null) {
            // The colour picker is shown only while the event is neither done nor canceled.
            colorLayout.setVisibility(!currentEntity.isDone() && !currentEntity.isCanceled() ? View.VISIBLE : View.GONE);
        }

        int color = currentEntity.getColor(false);
        // The results panel is tinted only for done or canceled events. A colour of 0 or white
        // leaves the panel's own background in place.
        if (meetingResults != null && (currentEntity.isCanceled() || currentEntity.isDone()) && color!=0 && color != Color.WHITE) {

            meetingResults.setBackgroundColor(GUIUtils.getThemedColor(this, currentEntity.getColor(false)));
        }
    }

    /**
     * Fills the date, time and recurrence views as a side effect. Returns true only for eventType
     * 2.
     */
    private boolean entityToForm_for_dateTime() {

        boolean canDone = false;
        boolean isAllTimeDayDate = currentEntity.isNonScheduled() && (currentEntity.getStatus() != 1000 || currentEntity.getStatus() != 10);

        dateTimeLayout.setVisibility(isAllTimeDayDate ? View.GONE : View.VISIBLE);
        addDateShortcutLayout.setVisibility(isAllTimeDayDate ? View.VISIBLE : View.GONE);

        // A start value at or below the non-scheduled limit is not a real date, so the current
        // time is shown instead.
        long startDt = currentEntity.getStartDt() > DateUtils.getMaxNonScheduledTicks() ? currentEntity.getStartDt() : System.currentTimeMillis();
        dateFromTextView.setText(DateUtils.toLongNoYearDateString(this, startDt, isFewDaysLongEvent));
        long endDt;
        String recurringString = currentEntity.getRecurringText(this);
        // The start counts as happened for eventType 1, or for a non-scheduled entry with any
        // status other than 0.
        boolean startHapped = currentEntity.eventType == 1 || (currentEntity.isNonScheduled() && currentEntity.getStatus() != 0);
        if (startHapped) {
            endDt = currentEntity.getStartDt() > DateUtils.getMaxNonScheduledTicks() ? currentEntity.endDt : System.currentTimeMillis();
            // Status 1000 replaces the recurrence text with the "happened" text plus the end time,
            // and hides the "define" link.
            if (currentEntity.getStatus() == 1000) {
                recurringString = getString(R.string.event_happened_text) + " " + DateUtils.toNoYearDateTimeString(endDt);
                canDone = false;
            } else {
                makeRegularTextView.setText(getString(R.string.any_time) + GUIUtils.getUnderlinedString(" (" + getString(R.string.define) + ")"));
                canDone = true;
            }
        }
        makeRegularTextView.setVisibility(canDone ? View.VISIBLE : View.GONE);
        dateInfoTextView.setText(recurringString);
        dateInfoTextViewFew.setText(recurringString);
        dateInfoTextViewFew.setVisibility(TextUtils.isEmpty(recurringString) ? View.GONE : View.VISIBLE);
        // The few-days layout only gets its visibility further below. This check therefore sees
        // the state it had before this call.
        dateInfoTextView.setVisibility(TextUtils.isEmpty(recurringString) || dateFewDaysLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        setRepeatButton.setVisibility(View.VISIBLE);
        // A recurrence whose FREQ is "SET" swaps the repeat button for the set-events button. This
        // needs a non-zero recurringId and non-empty recurrence text.
        if (!TextUtils.isEmpty(recurringString) && currentEntity.recurringId != 0 && "SET".equals(currentEntity.getRecurringEntity().get("FREQ"))) {
            showSetEventsButton.setVisibility(View.VISIBLE);
            setRepeatButton.setVisibility(View.GONE);
        }

        endDt = currentEntity.endDt;
        // For no-time events the second start time and the few-days layout stay hidden.
        boolean isTimeEndDtEnabled = currentEntity.isNoTimeEvent();

        timeFromTextView.setText(DateUtils.toTimeString(startDt));
        timeFrom2TextView.setVisibility(isTimeEndDtEnabled ? View.GONE : View.VISIBLE);
        timeToTextView.setText(DateUtils.toTimeString(endDt));
        deleteDateButton1.setVisibility(currentEntity.isDone() ? View.GONE : View.VISIBLE);

        // The two-line date range is shown only for multi-day events that have times.
        dateFewDaysLayout.setVisibility(isFewDaysLongEvent && !isTimeEndDtEnabled ? View.VISIBLE : View.GONE);
        if (isFewDaysLongEvent && !isTimeEndDtEnabled) {

            timeFrom2TextView.setText(DateUtils.toTimeString(currentEntity.getStartDt()));
            timeTo2TextView.setText(DateUtils.toTimeString(currentEntity.endDt));
            dateFrom2TextView.setText(DateUtils.toLongNoYearDateString(this, currentEntity.startDt, isFewDaysLongEvent));
            dateTo2TextView.setText(DateUtils.toLongNoYearDateString(this, currentEntity.endDt, isFewDaysLongEvent));
        }
        // The icon reflects the web-ignore flag.
        deleteDateButton1Image.setImageResource(currentEntity.isWebIgnore() ? R.drawable.eye_off : R.drawable.options);
        return currentEntity.eventType == 2;
    }

    /**
     * When mode is above 0, services and sells can be shown. Mode 0 limits the material list to
     * hour-type materials. Sells need mode exactly 1.
     */
    private void entityToForm_services(boolean showHasEditForEmployee, int mode) {
        if (servicePanel != null) {
            // The service panel stays visible at mode 0 or below when group services are enabled,
            // and then uses the group-services hint.
            servicePanel.setVisibility(mode <= 0 && !useGroupServices ? View.GONE : View.VISIBLE);
            if (mode > 0 || useGroupServices) {
                addServiceTextView.setHint(mode > 0 ? R.string.addServices : R.string.addGroupServices);
                fillServiceList(this, currentEntity, serviceLayoutDetailsContainer, addServiceTextView);
                checkForTimeIntersections();
            }
        }
        if (materialsPanel != null) {
            // Needs material counting. With no clients, only common materials count. Otherwise any
            // service or common material is enough.
            boolean showMaterial = useMaterialCounting && (currentEntity.getClientsCount() == 0 ? MaterialServices.hasCommonMaterials() : (currentEntity.getServicesCount() > 0 || MaterialServices.hasCommonMaterials()));

            // The tag is set even when the panel is hidden, so the add view always carries the
            // current materials data.
            addMaterialTextView.setTag(currentEntity.materialsData);
            if (showMaterial) {
                fillMaterialList(addMaterialTextView, materialLayoutDetailsContainer, currentEntity.materialsData, mode == 0);
            }
            materialsPanel.setVisibility(showMaterial ? View.VISIBLE : View.GONE);
        }
        if (sellsPanel != null) {
            sellsPanel.setVisibility(mode != 1 || !canAddSells || showHasEditForEmployee ? View.GONE : View.VISIBLE);
            // The sells list is filled whenever sells are allowed, even when mode or the employee
            // flag hides the panel.
            if (canAddSells) {
                addSellsTextView.setTag(currentEntity.goodsData);
                fillMaterialList(addSellsTextView, sellLayoutDetailsContainer, currentEntity.goodsData, false);
            }
        }
    }

    /**
     * Creator info is shown only for entities that are not new.
     */
    private void entityToForm_for_creator() {
        if (createdInfoPanel != null) {
            if (!currentEntity.isNew()) {
                String colorAndCreatorTitle = "";
                // With a single account the creator name and colour are omitted. An unknown
                // creator falls back to account 0.
                if (ChildAccountEntity.getTotalCount() > 1) {
                    ChildAccountEntity child = ChildAccountEntity.get(((BookingSynchEntity) currentEntity).creatorId);
                    if (child == null) {
                        child = ChildAccountEntity.get(0);
                    }
                    if (child.getColor() == 0) {
                        createdInfoPanel.setShowColorImage(false);
                    } else {
                        createdInfoPanel.setPickedColor(child.getColor());
                    }
                    colorAndCreatorTitle = "\n" + child.getTitle();
                } else {
                    createdInfoPanel.setShowColorImage(false);
                }
                // A createdDt of 0 shows an empty date. The creator title, if any, follows on a
                // new line.
                colorAndCreatorTitle = getString(R.string.created1) + ": " + (((BookingSynchEntity) currentEntity).createdDt == 0 ? "" : DateUtils.toShortDateTime(((BookingSynchEntity) currentEntity).createdDt)) + colorAndCreatorTitle;
                createdInfoPanel.setTitleText(colorAndCreatorTitle);
            }
        }
    }

    private void entityToForm_for_notes() {
        if (notesEditPanel != null) {
            ViewGroup notesListView = notesEditPanel.findViewById(R.id.notesContainer);
            notesListView.setVisibility(currentEntity.getNotesCount() == 0 ? View.GONE : View.VISIBLE);

            if (currentEntity.getNotesCount() > 0) {
                // Cleared first because this method calls itself again after a delete, and rows
                // would otherwise duplicate.
                notesListView.removeAllViews();
                NotesViewHelper.fillContainer(this, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), notesListView, ((BookingSynchEntity) currentEntity).getAllNotes(), true, (s, eventId) -> {
                    // Only the "delete" action changes anything. Every action reports true to the
                    // helper.
                    if (TextUtils.equals(s, "delete")) {
                        ((BookingSynchEntity) currentEntity).removeNoteEvent(eventId, ((BookingSynchEntity) currentEntity).id);
                        entityToForm_for_notes();
                    }
                    return true;
                });
            }
        }
    }

    /**
     * Ids with no matching account are dropped. The sort decides the order, not the order of ids.
     * Duplicate ids give duplicate rows.
     */
    public static void fillEmployeesList(Activity activity, List<Integer> ids, ViewGroup servicesContainer, TextView emptyText) {
        servicesContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        List<ChildAccountEntity> entities = ChildAccountEntity.getAll();
        List<ChildAccountEntity> list = new ArrayList<>();
        for (Integer id : ids) {
            ChildAccountEntity e = ChildAccountEntity.getById(id, entities);
            if (e != null) {
                list.add(e);
            }
        }
        // Non-resource accounts first, then by position
        Collections.sort(list, (o1, o2) -> {
            if (o2.isResource == o1.isResource) {
                return Integer.compare(o1.position, o2.position);
            } else if (o1.isResource)
                return 1;
            else
                return -1;
        });
        for (ChildAccountEntity entity : list) {
            if (entity == null) continue;
            ConstraintLayout itemLayout = (ConstraintLayout) inflater.inflate(R.layout.item_service_display, null);
            ImageView image = itemLayout.findViewById(R.id.imageView);
            GUIUtils.setImageColor(image, GUIUtils.getThemedColor(activity, entity.getColor()));
            ((TextView) itemLayout.findViewById(R.id.nameTextView)).setText(entity.getTitle());
            servicesContainer.addView(itemLayout);
        }
        // The empty text and the list are mutually exclusive, decided by how many accounts
        // matched.
        emptyText.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
        servicesContainer.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Services without an entity are skipped and not counted, so the empty text can show even for
     * a non-empty list.
     */
    public static void fillServiceList(Activity activity, BookingSynchEntity entry, LinearLayout servicesContainer, TextView emptyText) {
        servicesContainer.removeAllViews();
        int count = 0;
        List<ServiceDataContainer> services = entry.getAllServices();

        if (services.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (ServiceDataContainer service : services) {
                ServiceSynchEntity serviceEntity = service.getEntity(true);
                if (serviceEntity == null) continue;
                double c = service.getCount();
                String countValue = null;
                String duration = null;
                // A count badge appears only for counts other than 1 on services that do not
                // depend on time. The count is truncated, so 2.5 shows "2".
                if (!MathUtils.isEqual(c, 1.0) && !serviceEntity.isDependOnTime()) {
                    countValue = "" + (int) c;
                }
                // Durations are shown only when there is more than one service
                if (services.size() != 1) {
                    // Duration is in minutes and is converted to milliseconds. For example, 90
                    // becomes 5400000 and shows "1:30".
                    int[] diffValues = DateUtils.ticksToHourAndMinutesAndSeconds(service.getDuration() * 60000);
                    duration = String.format("%d:%02d", diffValues[0], diffValues[1]);
                }
                servicesContainer.addView(createBadgedItemToContainer(inflater, serviceEntity.getTitleForList(), service.getEntity(true).getColor(), countValue, duration));
                count++;
            }
        }
        if (emptyText != null) {
            emptyText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        }
        servicesContainer.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Same item without count badge or duration.
     */
    public static ViewGroup createBadgedItemToContainer(LayoutInflater inflater, String title, int color) {
        return createBadgedItemToContainer(inflater, title, color, null, null);
    }

    /**
     * A colour of 0 keeps the layout's default image tint. A null badge or time leaves those views
     * as the layout defines them.
     */
    public static ViewGroup createBadgedItemToContainer(LayoutInflater inflater, String title, int color, String badgeValue, String time) {
        ConstraintLayout itemLayout = (ConstraintLayout) inflater.inflate(R.layout.item_service_display, null);
        ((TextView) itemLayout.findViewById(R.id.nameTextView)).setText(title);
        if (color != 0) {
            GUIUtils.setImageColor((ImageView) itemLayout.findViewById(R.id.imageView), GUIUtils.getThemedColor(inflater.getContext(), color));
        }
        if (badgeValue != null) {
            AppCompatButton button = itemLayout.findViewById(R.id.countButton);
            button.setVisibility(View.VISIBLE);
            button.setText(badgeValue);
        }
        if (time != null) {
            TextView textView = itemLayout.findViewById(R.id.durationTextView);
            textView.setVisibility(View.VISIBLE);
            textView.setText(time);
        }
        return itemLayout;
    }


    /**
     * Returns how many materials were shown one by one, at most 3. Visibility of the add text and
     * the container depends on the raw list size, before null entries and the hour filter are
     * applied.
     */
    public static int fillMaterialList(TextView addTextView, LinearLayout servicesContainer, String entry, boolean forHours) {
        servicesContainer.removeAllViews();
        Context context = servicesContainer.getContext();
        int count = 0;
        List<Pair<MaterialSynchEntity, JSONObject>> services = MaterialServices.materialsDataToList(entry, -1);

        if (addTextView != null) {
            addTextView.setVisibility(services == null || services.size() == 0 ? View.VISIBLE : View.GONE);
        }
        servicesContainer.setVisibility(services == null || services.size() == 0 ? View.GONE : View.VISIBLE);

        if (services != null && services.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) servicesContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (Pair<MaterialSynchEntity, JSONObject> dataHolder : services) {
                if (dataHolder.first == null) continue;
                // In hour mode only materials with includedType 2 are listed.
                if (forHours && dataHolder.first.includedType != 2) continue;
                ConstraintLayout itemLayout = (ConstraintLayout) inflater.inflate(R.layout.item_service_display, null);
                ImageView imageView = itemLayout.findViewById(R.id.imageView);
                TextView textView = itemLayout.findViewById(R.id.nameTextView);
                boolean isEnd = false;
                // After three materials the rest is summarized in one "and more" item
                if (count == 3) {
                    imageView.setVisibility(View.GONE);
                    textView.setTextColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.fore_color_descr_def)));
                    // The remainder is taken from the full list size. Five materials show "and
                    // more" with 2.
                    textView.setText(String.format(context.getString(R.string.and_more), "" + (services.size() - 3)));
                    isEnd = true;
                } else {
                    int color = 0;
                    // The first category with a non-zero colour decides the icon tint. Without one
                    // the default tint stays.
                    for (MaterialCategoryEntity e : dataHolder.first.getCategories()) {
                        if (e.getColor() != 0) {
                            color = e.getColor();
                            break;
                        }
                    }
                    if (color != 0) {
                        GUIUtils.setImageColor(imageView, GUIUtils.getThemedColor(inflater.getContext(), color));
                    }
                    textView.setText(dataHolder.first.getNameForList());
                    AppCompatButton countButton = itemLayout.findViewById(R.id.countButton);
                    // A missing "c" value counts as 1.
                    countButton.setText(MathUtils.toMoney(dataHolder.second.optDouble("c", 1.0)) + " " +dataHolder.first.getUnitString());
                    countButton.setVisibility(View.VISIBLE);
                    count++;
                }
                servicesContainer.addView(itemLayout);
                if (isEnd) {
                    break;
                }
            }
        }
        return count;
    }

}
