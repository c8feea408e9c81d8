package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleMapHelper;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityFormWithCustomFields;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceEventsActivity;
import guru.gnom_dev.ui.adapters.ICustomFieldBinder;
import java.util.ArrayList;
import java.util.List;

public class EventActivity extends ColoredEntityEditActivity<BookingSynchEntity> implements IEntityFormWithCustomFields, IHelpDialogActivity {

    @BindView(R.id.buttonTimeFrom)
    View buttonTimeFrom;

    @BindView(R.id.dateFromTextView)
    TextView dateFromTextView;

    @BindView(R.id.dateTimeLayout)
    ViewGroup dateTimeLayout;

    private EventActivityBalanceHelper clientBalanceHelper;

    @BindView(R.id.titleEditText)
    TextView titleEditText;

    @BindView(R.id.resultActionTextView)
    TextView resultActionTextView;

    @BindView(R.id.commentEditText)
    AppCompatEditText commentEditText;

    @BindView(R.id.costEditText)
    EditText costEditText;

    @BindView(R.id.financesLayout)
    ViewGroup financesLayout;

    @BindView(R.id.dateFewDaysLayout)
    View dateFewDaysLayout;

    @BindView(R.id.dateInfoTextView)
    TextView dateInfoTextView;

    @BindView(R.id.eventCanceledSwitch)
    TextView eventCanceledSwitch;

    @BindView(R.id.eventHappenedSwitch)
    TextView eventHappenedSwitch;

    @BindView(R.id.addMaterialTextView)
    TextView addMaterialTextView;

    @BindView(R.id.addSellsTextView)
    TextView addSellsTextView;

    @BindView(R.id.timeIntersectionImageView)
    ImageView timeIntersectionImageView;

    @BindView(R.id.timeImageView)
    ImageView timeImageView;

    @BindView(R.id.resultEditText)
    AppCompatEditText resultEditText;

    @BindView(R.id.outcomeEditText)
    EditText outcomeEditText;

    @BindView(R.id.incomeEditText)
    EditText incomeEditText;

    private boolean isFewDaysLongEvent;
    private boolean useDefaultNotifications = true;
    private EventNotificationHelper notificationHelper;
    private boolean ignoreEventIntersections;
    private GoogleMapHelper googleMapHelper;
    private List<ICustomFieldBinder> cfBinders;

    /**
     * Does nothing when the "follow_mtng_intersect" setting is off (default on). Otherwise it
     * shows either the plain clock or the rotating warning icon, and stores the overlapping
     * bookings in the warning icon's tag for the click handler.
     */
    private void checkForTimeIntersections() {
        if(!SettingsServices.getBool("follow_mtng_intersect", true))
            return;
        List<BookingSynchEntity> corellatedList = new BookingServices().getBookingIntersection(currentEntity);
        // The edited booking can come back from its own overlap query. Removing it keeps it from
        // counting as a conflict with itself.
        corellatedList.remove(currentEntity);
        // Once the user has chosen ignore in the dialog, every overlap is dropped, which keeps the
        // warning hidden for the rest of this screen.
        if(ignoreEventIntersections)
            corellatedList.clear();

        // INVISIBLE rather than GONE keeps the clock icon's space.
        timeImageView.setVisibility(corellatedList.size() == 0?View.VISIBLE:View.INVISIBLE);
        timeIntersectionImageView.setVisibility(corellatedList.size() > 0?View.VISIBLE:View.GONE);
        if (corellatedList.size() > 0) {
            TrackUtils.onAction(this,"TimeIntersection");
            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.tween);
            timeIntersectionImageView.startAnimation(rotation);
            timeIntersectionImageView.setTag(R.string.timeImageIntersectionsTag, corellatedList);
        } else {
            timeIntersectionImageView.clearAnimation();
            // Clearing the tag makes the click handler find no list, so the dialog stays closed.
            timeIntersectionImageView.setTag(R.string.timeImageIntersectionsTag, null);
        }
    }

    @OnClick(R.id.outcomeLinkLabel)
    @Optional
    public void onOutcomeLinkLabelClick() {
        // Pending edits are saved to the entity first, so entityToForm in the callback does not
        // overwrite them.
        formToEntity();
        GUIUtils.getValueFromDialog(this,
                getString(R.string.event_outcome_text),
                InputType.TYPE_CLASS_NUMBER,
                MathUtils.toMoney(currentEntity.getOutcome()),
                "0",
                getString(R.string.ok),
                (text) -> {
                    // Unparsable text keeps the previous outcome.
                    currentEntity.setOutcome(GUIUtils.safeParseD(text, currentEntity.getOutcome()));
                    entityToForm();
                }, getString(R.string.cancel), null, null, null);
    }

    @OnClick(R.id.timeIntersectionImageView)
    @Optional
    public void onTimeIntersectionImageViewClick() {

        // The tag holds the overlap list stored by checkForTimeIntersections, or null when there
        // is none. A null title means nothing to show, so no dialog opens.
        final String infoTitle = getIntersectionInfoTitle((List<BookingSynchEntity>) timeIntersectionImageView.getTag(R.string.timeImageIntersectionsTag), true);

        if (infoTitle == null)
            return;

        List<Long> options = new ArrayList<>();
        List<String> optionsTexts = new BookingServices().getTimeOptions(currentEntity.getStartDt(), currentEntity.endDt, options);
        if (optionsTexts == null)
            return;
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(EventActivity.this);
        builder.setCancelable(true);
        builder.setTitle(infoTitle);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        // Slot 0 is the ignore entry, so text i of optionsTexts sits at index i + 1. The selection
        // handler subtracts 1 to read the matching start time from options.
        String[] arr = new String[optionsTexts.size() + 1];
        arr[0] = getString(R.string.ignore);
        for (int i = 0; i < optionsTexts.size(); i++)
            arr[i + 1] = optionsTexts.get(i);
        builder.setSingleChoiceItems(arr, -1, (dialog, selected) -> {
            if(selected == 0){
                ignoreEventIntersections = true;
                checkForTimeIntersections();
                dialog.cancel();
                return;
            }
            // The duration is taken before the start moves so the booking keeps its length. For
            // example, 10:00–11:00 moved to a 15:00 option becomes 15:00–16:00.
            long duration = currentEntity.endDt - currentEntity.getStartDt();
            currentEntity.setStartDt(options.get(selected-1));
            currentEntity.setEndDt(currentEntity.getStartDt() + duration);
            currentEntity.setDateChanged();
            entityToForm();
            dialog.cancel();
        });
        builder.setNeutralButton(R.string.setup_short_title, (dialog, which) -> {
            startActivity(new Intent(EventActivity.this, PreferenceEventsActivity.class));
        });
        builder.show();
    }

    /**
     * Returns null for an empty or missing list. When alwaysShow is false, it also returns null if
     * start and end still match initialEntity, so an unmoved booking raises no prompt. When
     * alwaysShow is true, the title gets an "available:" heading for the options that follow.
     */
    private String getIntersectionInfoTitle(List<BookingSynchEntity> corellatedList, boolean alwaysShow) {
        if (corellatedList == null || corellatedList.size() == 0)
            return null;
        if (!alwaysShow && initialEntity != null && initialEntity.startDt == currentEntity.startDt && initialEntity.endDt == currentEntity.endDt)
            return null;
        return getString(R.string.ensure_booking_intersection_message2) + ". " + (alwaysShow ? getString(R.string.available) + ":" : "");
    }

    @OnClick({R.id.addDateTimeLabel, R.id.addDateTimeLabel1})
    @Optional
    public void onAddDateShortcutLayoutClick() {
        TrackUtils.onActionSpecial(this, "BtnAddDate");
        makeNoTimeEvent();
    }

    @OnClick(R.id.makeRegularDateTextView)
    @Optional
    public void onMakeRegularTextViewClick() {
        makeRegularDateEvent();
        onTimeButtonClick(this.buttonTimeFrom);
    }

    @OnClick(R.id.dateInfoTextView)
    @Optional
    public void onDateInfoTextViewClick() {
        boolean btnClicked = true;
        Object tagSelect = this.dateInfoTextView.getTag(R.string.value1);
        if (tagSelect != null) {
            if ((boolean) tagSelect) {
                btnClicked = false;
            }
        }

        // Tag value1 records the expanded state, and each click toggles between 20 and 2 lines. A
        // missing tag counts as collapsed, so the first click expands.
        this.dateInfoTextView.setMaxLines(btnClicked ? 20 : 2);
        this.dateInfoTextView.setTag(R.string.value1, btnClicked);
    }

    @OnClick({R.id.dateImageView, R.id.movesImageView, R.id.btnAddTime, R.id.changeDateTypeTextView})
    @Optional
    public void onDeleteDateImageClick() {
        TrackUtils.onAction(this,"BtnDateType");
        List<Pair<String, Integer>> options = new ArrayList<>();

        String[] eventTypes = getResources().getStringArray(R.array.event_length_type);

        // A recurring booking (recurringId not 0) is offered only the switch between the 0/3 and
        // 10/13 type pairs. Each option carries the case number handled below, so its position in
        // the list does not matter.
        if(currentEntity.recurringId == 0) {
            if(!currentEntity.isNonScheduled())
                options.add(new Pair<>(eventTypes[0], 0));
            if (currentEntity.eventType == 1)
                options.add(new Pair<>(eventTypes[1], 1));
            if (currentEntity.eventType % 10 == 0)
                options.add(new Pair<>(eventTypes[2], 2));
            if (isFewDaysLongEvent)
                options.add(new Pair<>(eventTypes[3], 3));
            if (!isFewDaysLongEvent && currentEntity.eventType % 10 == 0)
                options.add(new Pair<>(eventTypes[4], 4));
            if (currentEntity.eventType == 1)
                options.add(new Pair<>(eventTypes[5], 5));
        }
        // Types 10 and 13 switch back through option 7, and types 0 and 3 through option 6.
        // onSetWebIgnore picks within each pair by isFewDaysLongEvent.
        if (currentEntity.eventType == 10 || currentEntity.eventType == 13)
            options.add(new Pair<>(eventTypes[7], 7));
        else if(currentEntity.eventType == 0 || currentEntity.eventType == 3)
            options.add(new Pair<>(eventTypes[6], 6));


        new CustomAlertDialog<Pair<String, Integer>>().setUp(this, options, (option, view) ->
                ((TextView) view.findViewById(R.id.titleTextView)).setText(option.first), (selectedOptions) -> {
            if (selectedOptions != null && selectedOptions.size() > 0) {
                switch (selectedOptions.get(0).second) {
                    case 0:
                        isFewDaysLongEvent = false;
                        makeNonScheduledEvent();
                        break;
                    case 1:
                        isFewDaysLongEvent = false;
                        makeRegularDateEvent();
                        break;
                    case 2:
                        isFewDaysLongEvent = false;
                        makeNoTimeEvent();
                        break;
                    // Cases 1 and 3 both give a single-day timed event. Case 4 sets the few-days
                    // flag before converting, so the end lands one day after the start.
                    case 3:
                        isFewDaysLongEvent = false;
                        makeRegularDateEvent();
                        break;
                    case 4:
                        isFewDaysLongEvent = true;
                        makeRegularDateEvent();
                        break;
                    case 5:
                        onSetRepeatButtonClick(this.titleEditText);
                        break;
                    case 6:
                        onSetWebIgnore(true);
                        break;
                    case 7:
                        onSetWebIgnore(false);
                        break;
                }
            }
        }).show();
    }

    private void onSetWebIgnore(boolean ignore) {
        formToEntity();
        // Few-days events map to 13 or 3, all others to 10 or 0.
        if(ignore)
            currentEntity.eventType = isFewDaysLongEvent ? 13 : 10;
        else
            currentEntity.eventType = isFewDaysLongEvent ? 3 : 0;
        entityToForm();
    }

    /**
     * A timed event keeps its start and gets a new end: one day (86400000 ms) for a few-days
     * event, otherwise the "duration" setting in minutes. With the default of 60 that is 3600000
     * ms.
     */
    private void makeRegularDateEvent() {
        formToEntity();
        GUIUtils.hideKeyboard(this.titleTextView);
        if(currentEntity.eventType != 1 && !currentEntity.isNoTimeEvent()){
            if(isFewDaysLongEvent)
                currentEntity.endDt = currentEntity.getStartDt() + 86400000L;
            else
                currentEntity.endDt = currentEntity.getStartDt() + SettingsServices.getInt("duration", 60, 10) * 60000L;
        }else{
            // Event without time: start at 14:00 of its day
            currentEntity.setStartDt(DateUtils.getDayStart(currentEntity.getStartDt()) + 50400000L);
            // With a duration of 60, a no-time event becomes 14:00–15:00 on its own day.
            currentEntity.endDt = currentEntity.getStartDt() + SettingsServices.getInt("duration", 60, 10) * 60000L;
        }


        // The default notifications and the extra built notification are added only when
        // converting from another type. An event already of type 0 keeps its notifications as they
        // are.
        if(currentEntity.eventType != 0){
            if(useDefaultNotifications)
                currentEntity.initializeWithDefaultNotifications();
            currentEntity.eventType = 0;

        NotificationEntity notification = NotificationEntity.build(1, 0L, 3);
        notification.entityType = 0;
        notification.entityId = currentEntity.id;
        currentEntity.addNotification(notification);
    }
        setupTimeFields();

        entityToForm();
    }

    private void setupTimeFields() {
        if(dateTimeLayout==null)
            return;

        ArrayList<View> fewDaysViews = GUIUtils.getViewsByTag(dateTimeLayout, "FEW_DAYS");
        ArrayList<View> oneDayViews = GUIUtils.getViewsByTag(dateTimeLayout, "ONE_DAY");
        ArrayList<View> noTimeViews = GUIUtils.getViewsByTag(dateTimeLayout, "NO_TIME");

        // A type 1 event, or one whose start equals its end, counts as one day and shows the
        // NO_TIME views. Few-days mode hides both the ONE_DAY and NO_TIME groups.
        boolean oneDay = currentEntity.eventType == 1 || currentEntity.startDt==currentEntity.endDt;

        for (View v : fewDaysViews) {
            v.setVisibility(isFewDaysLongEvent ? View.VISIBLE : View.GONE);
        }
        for (View v : oneDayViews) {
            v.setVisibility(!isFewDaysLongEvent && !oneDay ? View.VISIBLE : View.GONE);
        }
        for (View v : noTimeViews) {
            v.setVisibility(!isFewDaysLongEvent && oneDay ? View.VISIBLE : View.GONE);
        }

        // This reads dateFewDaysLayout's visibility after the loops, so any visibility they set is
        // taken into account. It must stay after them.
        dateFromTextView.setVisibility(dateFewDaysLayout.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void makeNonScheduledEvent() {
        formToEntity();
        GUIUtils.hideKeyboard(this.titleTextView);

        currentEntity.makeNonScheduled();

        entityToForm();
    }

    private void makeNoTimeEvent() {
        formToEntity();

        GUIUtils.hideKeyboard(this.titleTextView);

        currentEntity.makeNoTime();
        // Converting to no time always leaves few-days mode.
        this.isFewDaysLongEvent = false;

        setupTimeFields();

        entityToForm();
    }

    @Override
    public void formToEntity() {
        // Fields are copied into the entity only in mode 1. In any other mode, or with no entity,
        // the entity is left as it is.
        if(getMode()!=1)
            return;
        if(currentEntity == null)
            return;

        if(commentEditText!=null)
            currentEntity.comments = this.commentEditText.getText().toString().trim();
        if(titleEditText != null)
            currentEntity.title = this.titleEditText.getText().toString().trim();

        if(addMaterialTextView != null)
            currentEntity.materialsData = (String) addMaterialTextView.getTag();

        if(addSellsTextView != null)
            currentEntity.goodsData = (String) addSellsTextView.getTag();

        notificationHelper.updateNotificationData();

        // The status is reset to 0 first. It becomes 1000 when only the happened switch is
        // visible, 10 when only the cancelled switch is visible, and stays 0 when both or neither
        // are visible.
        int code = 0;
        setStatus(code);
        if(eventHappenedSwitch.getVisibility() == View.VISIBLE && eventCanceledSwitch.getVisibility() == View.VISIBLE)
            setStatus(0);
        else {
            if(eventHappenedSwitch.getVisibility() == View.VISIBLE)
                code = 1000;
            else if (eventCanceledSwitch.getVisibility() == View.VISIBLE)
                code = 10;

            setStatus(code);
        }

        if(financesLayout!=null){
            // With at least one client plus services or goods, the cost field becomes income and
            // outcome is left unchanged. Otherwise the separate income and outcome fields are
            // used. Empty or unparsable text gives 0.0.
            if(currentEntity.getClientsCount()>0 && (currentEntity.getServicesCount()>0 || !TextUtils.isEmpty(currentEntity.goodsData))) {
                currentEntity.setIncome(GUIUtils.safeParseD(costEditText.getText().toString(), 0.0));
            } else {
                currentEntity.setOutcome(GUIUtils.safeParseD(outcomeEditText.getText().toString(), 0.0));
                currentEntity.setIncome(GUIUtils.safeParseD(incomeEditText.getText().toString(), 0.0));
            }

            if(clientBalanceHelper!=null)
                currentEntity.payStatus = clientBalanceHelper.getPayStatus();
        }

        currentEntity.result = this.resultEditText.getText().toString().trim();
        if(googleMapHelper!=null)
            currentEntity.updateGeoObject(googleMapHelper.getAddressText());

        // An exception from a binder is logged, not thrown. Binders after the failing one are not
        // updated.
        try {
            if (cfBinders != null)
                for (ICustomFieldBinder binder : cfBinders) {
                    if (binder != null)
                        binder.updateSource();
                }
        }catch (Exception e){
            ErrorServices.save(e);
        }
    }

    @OnClick(R.id.titleListImageView)
    @Optional
    public void onTitleListClick() {
        TrackUtils.onAction(this, "BtnHeaderList");
        onListButton(this.titleEditText, 3, this::onPlainItemSelected);
    }

    @OnClick(R.id.resultActionTextView)
    @Optional
    public void onResultActionButtonClick(){
        TrackUtils.onAction(this,"BtnResultList");
        onListButton(resultActionTextView, 9, this::onPlainItemSelected);
    }

    @OnClick(R.id.resultTemptListImageView)
    @Optional
    public void onResultListClick() {
        TrackUtils.onAction(this,"BtnResultTxtList");
        // The template list opens only when PaymentLogic.canUseBusiness allows it. Otherwise the
        // click does nothing.
        if(PaymentLogic.canUseBusiness(this))
            onListButton(resultEditText, 8, this::onPlainItemSelected);
    }


}
