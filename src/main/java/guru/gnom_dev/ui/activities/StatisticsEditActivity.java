/*
 * Edits one statistics report definition held in a StatisticsSynchEntity: its subject, client
 * type, operation, date range, client group conditions, filter rows, completion status, color and
 * title. onCreate restores or loads the entity. initForm then builds every spinner, and
 * entityToForm pushes the entity into the widgets, calling the spinner handlers directly along the
 * way. Widget tags carry chosen dates, id lists, category lists and status flags between these
 * steps. On save, formToEntity reads the widgets back, and buildReportFormula turns them into two
 * things: a readable title and a formula of KEY:value tokens joined by "@#@", which is handed to
 * ExtrasServices.save. The userInteraction flag gates the spinner handlers, so selection callbacks
 * that arrive after setup don't reset the values that were just restored.
 */
package guru.gnom_dev.ui.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.ExtrasServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.EventHeader;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.GnomActionBarOkActivity;
import guru.gnom_dev.ui.activities.dialogs.ChooseColorDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.controls.ColorPickerPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import rx.functions.Action1;

public class StatisticsEditActivity extends GnomActionBarOkActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Request code for ChooseServiceListActivity, matched in onActivityResult. The result is
     * written into whichever view targetTextView points at when that activity was started.
     */
    private static final int SERVICES_SELECT_ACTIVITY = 1101;
    @BindView(R.id.titleLayout)
    LinearLayout titleLayout;

    @BindView(R.id.titleEditText)
    EditText titleEditText;

    @BindView(R.id.subjectSpinner)
    Spinner subjectSpinner;

    @BindView(R.id.subSubjectSpinner)
    Spinner subSubjectSpinner;

    @BindView(R.id.operationSpinnerLayout)
    LinearLayout operationSpinnerLayout;

    @BindView(R.id.clientGroupLayout)
    LinearLayout clientGroupLayout;

    @BindView(R.id.operationTextView)
    TextView operationTextView;

    @BindView(R.id.appointCountSuffixSpinner)
    Spinner appointCountSuffixSpinner;

    @BindView(R.id.clientGroupLayoutContainer)
    LinearLayout clientGroupLayoutContainer;

    @BindView(R.id.operationSpinner)
    Spinner operationSpinner;

    @BindView(R.id.operationLayout)
    LinearLayout operationLayout;

    @BindView(R.id.dateLayout)
    View dateLayout;

    @BindView(R.id.appointmentCountTextNumber)
    EditText appointmentCountTextNumber;

    @BindView(R.id.appointmentSpinner)
    Spinner appointmentSpinner;

    @BindView(R.id.extraClientFilterView)
    TextView extraClientFilterView;

    @BindView(R.id.filterLayout)
    LinearLayout filterLayout;

    @BindView(R.id.orderLayout)
    LinearLayout orderLayout;

    @BindView(R.id.colorLayout)
    LinearLayout colorLayout;

    @BindView(R.id.buttonDateFrom)
    Button buttonDateFrom;

    @BindView(R.id.buttonDateTo)
    Button buttonDateTo;

    @BindView(R.id.dateRangeSpinner)
    Spinner dateRangeSpinner;

    @BindView(R.id.lastPeriodTextNumber)
    EditText lastPeriodTextNumber;

    @BindView(R.id.dateLastPeriodChooserLayout)
    LinearLayout dateLastPeriodChooserLayout;

    @BindView(R.id.lastPeriodTypeSpinner)
    Spinner lastPeriodTypeSpinner;

    @BindView(R.id.thisPeriodTypeSpinner)
    Spinner thisPeriodTypeSpinner;

    @BindView(R.id.dateThisPeriodChooserLayout)
    LinearLayout dateThisPeriodChooserLayout;

    @BindView(R.id.orderBySpinner)
    Spinner orderBySpinner;

    @BindView(R.id.filterListLayout)
    LinearLayout filterListLayout;

    @BindView(R.id.addFilterView)
    TextView addFilterView;

    @BindView(R.id.dateFromToLayout)
    View dateFromToLayout;

    @BindView(R.id.colorChooserPanel)
    ColorPickerPanel colorChooserPanel;
    @BindView(R.id.extraClientStartDateView)
    Button extraClientStartDateView;
    @BindView(R.id.extraClientStartDateViewLayout)
    LinearLayout extraClientStartDateViewLayout;

    @BindView(R.id.completedLayout)
    LinearLayout completedLayout;

    @BindView(R.id.selectStatusTextView)
    TextView selectStatusTextView;

    @BindView(R.id.meetingHappenedLayout)
    LinearLayout meetingHappenedLayout;

    @BindView(R.id.meetingCountLayout)
    LinearLayout meetingCountLayout;
    /**
     * The report being edited. onSaveInstanceState parcels it, formToEntity fills it from the
     * form, and onDestroy drops the reference.
     */
    private StatisticsSynchEntity currentEntity;
    /**
     * Gates the spinner handlers. It is true during onCreate, so the handler calls made from
     * initForm and entityToForm take effect. Afterwards it is false, so selection callbacks that
     * Android delivers after the first layout are ignored until onUserInteraction sets it again on
     * the first touch.
     */
    private boolean userInteraction = false;
    /**
     * JSON of the entity as it was when the screen opened; saveData compares the edited entity's
     * JSON against it to tell whether the formula changed.
     */
    private String initialFormula = null;
    /**
     * Title as it was when the screen opened. Together with initialFormula, it decides whether
     * saveData offers to regenerate the name.
     */
    private String initialTitle = "";
    /**
     * View that receives the ChooseServiceListActivity result. selectEntitiesDialogShow sets it
     * just before startActivityForResult, and onActivityResult writes the label and tag into it.
     */
    private TextView targetTextView;
    /**
     * Formula produced by the last buildReportFormula call. formToEntity resets it to an empty
     * string before rebuilding, then copies it into the entity.
     */
    private String currentFormula;
    /**
     * Client group condition panels in display order. Index 0 is created with its joiner spinner
     * hidden, and addClientConditionJson walks this list in order to build both the text and the
     * JSON.
     */
    private ArrayList<ViewGroup> clientConditionPanels = new ArrayList<>();
    boolean state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics_edit);

        // A parcel saved by onSaveInstanceState takes precedence over the "report" extra, so a
        // recreated screen keeps unsaved edits.
        if (savedInstanceState != null && savedInstanceState.getParcelable("currentEntity") != null) {
            currentEntity = savedInstanceState.getParcelable("currentEntity");
        } else {
            initEntity();
        }

        setTitle(getString(R.string.report_for));
        // The snapshots are taken before the form is built, so they reflect the stored entity, not
        // anything the handlers change during setup.
        initialFormula = currentEntity.toJSON().toString();
        initialTitle = currentEntity.title;
        // Turned on so that the handler calls inside initForm and entityToForm reset and show the
        // dependent widgets.
        userInteraction = true;
        initForm();
        entityToForm();

        // Turned off once setup is done, so the selection callbacks the spinners fire after layout
        // don't clear the restored filters, title or meeting choice.
        userInteraction = false;
    }

    /**
     * The entity is stored only once a subject other than SUBJECT_NONE is set. formToEntity first
     * copies the widget state into it, so the recreated activity reopens with the user's edits.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        state = true;
        if (currentEntity.subjectType != StatisticsSynchEntity.SUBJECT_NONE) {
            formToEntity();
            outState.putParcelable("currentEntity", currentEntity);
        }
    }

    /**
     * Detaches listeners and empties adapters of the activity's own spinners, then removes every
     * filter row through removeFilterLine, which disposes each row's spinners too.
     */
    @Override
    protected void onDestroy() {
        disposeSpinner(subjectSpinner);
        disposeSpinner(subSubjectSpinner);
        disposeSpinner(operationSpinner);
        disposeSpinner(appointCountSuffixSpinner);
        disposeSpinner(appointmentSpinner);
        disposeSpinner(dateRangeSpinner);
        disposeSpinner(lastPeriodTypeSpinner);
        disposeSpinner(thisPeriodTypeSpinner);
        disposeSpinner(orderBySpinner);
        removeAllFilterLines();
        currentEntity = null;
        super.onDestroy();
    }

    /**
     * Any touch or key event re-enables the spinner handlers; from then on, a selection change
     * resets the widgets that depend on it.
     */
    @Override
    public void onUserInteraction() {
        userInteraction = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_ok_discard, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_discard);

        if (menuItem != null) {
            // Discard is offered only for a report that already has a uid; a report not stored yet
            // has nothing to delete.
            menuItem.setVisible(currentEntity.uid != null);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the base class's canProcessMenuClick refuses, the click goes straight to the
        // superclass and no discard happens.
        if (!canProcessMenuClick()) {
            return super.onOptionsItemSelected(item);
        }

        int id = item.getItemId();

        switch (id) {
            case R.id.action_discard:
                onDiscard();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The service chooser returns its selection as JSON under "selectedJSON". The JSON becomes
        // the target view's tag, which getSelectedFilters and the CNTE token in buildReportFormula
        // read, and which selectEntitiesDialogShow passes back as the preselection next time.
        if (requestCode == SERVICES_SELECT_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                String selectedServicesJSON = data.getStringExtra("selectedJSON");
                targetTextView.setTag(selectedServicesJSON);

                // A throwaway booking converts the JSON into the readable service titles shown on
                // the target view; the booking itself is not kept.
                BookingSynchEntity tempBooking = new BookingSynchEntity();
                tempBooking.setServicesJson(selectedServicesJSON);

                targetTextView.setText(GUIUtils.getUnderlinedString(tempBooking.getServicesTitles()));
            }
        }
    }

    /**
     * Deletes right away with no confirmation step, then reports success through onDiscardDone so
     * the caller gets RESULT_OK.
     */
    private void onDiscard() {
        GUIUtils.hideKeyboard(titleEditText);
        ExtrasServices.delete(currentEntity);
        onDiscardDone(RESULT_OK);
    }

    private void onDiscardDone(int res) {
        // Only RESULT_OK sets the result, shows the deleted snack and closes the screen; any other
        // code just records the action with "0" as its result.
        if (res == RESULT_OK) {
            setResult(RESULT_OK);
            GUIUtils.makeSnack(subjectSpinner, R.string.report_deleted);
            finish();
        }
        TrackUtils.onAction(this, "Discard", "Res", res == RESULT_OK ? "1" : "0");
    }

    private void onSubSubjectSpinnerItemSelected(int subSubjectPosition) {
        // Skipped while the handlers are gated, so a layout-time callback doesn't change the
        // meeting rows.
        if (!userInteraction) {
            return;
        }
        // Both meeting rows apply only to CLIENT_TYPE_ALL of SUBJECT_CLIENTS.
        meetingCountLayout.setVisibility(isClientRelated() ? View.VISIBLE : View.GONE);
        meetingHappenedLayout.setVisibility(!isClientRelated() ? View.GONE : View.VISIBLE);
    }

    private void onSubjectSpinnerItemSelected(int subjectPosition) {
        // Skipped while gated; otherwise a late layout callback would clear the filter rows and
        // the title restored by entityToForm.
        if (!userInteraction) {
            return;
        }

        // The argument is an adapter position. Entries hidden by getAccessFilter leave gaps, so
        // the subject value is taken from the ItemPair rather than the position.
        ItemPair selectedSubject = (ItemPair) subjectSpinner.getItemAtPosition(subjectPosition);

        // The client type spinner appears only for SUBJECT_CLIENTS. It is rebuilt on every subject
        // change, so its selection returns to the first entry.
        subSubjectSpinner.setVisibility(selectedSubject.value == StatisticsSynchEntity.SUBJECT_CLIENTS ? View.VISIBLE : View.GONE);
        setupSpinner(subSubjectSpinner, R.array.statistics_client_types, null);

        // The appointment count suffix is reset together with the subject, and setupOperationPanel
        // then seeds the default operation for the new subject.
        setupSpinner(appointCountSuffixSpinner, R.array.appointment_count_suffix, null);
        setupOperationPanel(selectedSubject);

        // SUBJECT_CLIENTS and SUBJECT_AVG_INVOICE are the client subjects and get the client group conditions.
        boolean clientRelated = selectedSubject.value == StatisticsSynchEntity.SUBJECT_CLIENTS || selectedSubject.value == StatisticsSynchEntity.SUBJECT_AVG_INVOICE;
        clientGroupLayout.setVisibility(clientRelated ? View.VISIBLE : View.GONE);

        // Existing filter rows are dropped because the set of filter types offered depends on the
        // subject; see addFilterLine.
        clearFilters();

        // The completion status row is shown only for these six subjects, and buildReportFormula
        // writes a CMPL token only while the row is visible.
        completedLayout.setVisibility(selectedSubject.value == StatisticsSynchEntity.SUBJECT_OUTCOME_INCOME ||
                selectedSubject.value == StatisticsSynchEntity.SUBJECT_ACTIONS ||
                selectedSubject.value == StatisticsSynchEntity.SUBJECT_SERVICES ||
                selectedSubject.value == StatisticsSynchEntity.SUBJECT_GOODS_PROFIT ||
                selectedSubject.value == StatisticsSynchEntity.SUBJECT_MAT_PROFIT ||
                selectedSubject.value == StatisticsSynchEntity.SUBJECT_SERVICES_TIME ? View.VISIBLE : View.GONE);

        // A report without a uid whose subject shows the status row starts with flag 1, which
        // requires status 1 (see onSelectStatusTextViewClick). Stored reports keep their own
        // flags.
        if(currentEntity.uid == null && completedLayout.getVisibility() ==View.VISIBLE) {
            currentEntity.setCompleteFlag(1);
            updateCompleteField();
        }


        // Clearing the title means ensureHasTitle will generate one unless the user types it. This
        // is why entityToForm restores the stored title only at its very end.
        titleEditText.setText("");
    }

    private void setupOperationPanel(ItemPair selectedSubject) {
        // Subjects SERVICES_TIME, MATERIALS, GOODS and AVG_INVOICE use OPERATION_SUM and the rest
        // OPERATION_LIST. Only OUTCOME_INCOME and SERVICES let the user choose, from OPERATION_LIST
        // onward.
        int operationResIndex = (selectedSubject.value == StatisticsSynchEntity.SUBJECT_SERVICES_TIME ||
                selectedSubject.value == StatisticsSynchEntity.SUBJECT_MATERIALS ||
                selectedSubject.value == StatisticsSynchEntity.SUBJECT_GOODS ||
                selectedSubject.value == StatisticsSynchEntity.SUBJECT_AVG_INVOICE)
                ? StatisticsSynchEntity.OPERATION_SUM
                : StatisticsSynchEntity.OPERATION_LIST;
        boolean showSpinner = selectedSubject.value == StatisticsSynchEntity.SUBJECT_SERVICES || selectedSubject.value == StatisticsSynchEntity.SUBJECT_OUTCOME_INCOME;
        String[] operationArray = getResources().getStringArray(R.array.statistics_operation);

        // Average invoice and clients subjects show their own fixed labels in place of an
        // operation name. Other subjects without the spinner show the statistics_operation entry
        // at operationResIndex.
        if (selectedSubject.value == StatisticsSynchEntity.SUBJECT_AVG_INVOICE) {
            operationTextView.setText(getString(R.string.client_list_from1));
        } else {
            if (selectedSubject.value == StatisticsSynchEntity.SUBJECT_CLIENTS) {
                operationTextView.setText(getString(R.string.client_list_from));
            } else {
                operationTextView.setText(operationArray[operationResIndex]);
            }
        }

        // The spinner drops OPERATION_NONE and OPERATION_SUM. initForm's listener turns a position
        // back into an operation value by adding 2, so the spinner's positions and this filtered
        // list must stay in step.
        if (showSpinner) {
            HashSet<Integer> ignoreItems = new HashSet<>();
            ignoreItems.add(StatisticsSynchEntity.OPERATION_NONE);
            ignoreItems.add(StatisticsSynchEntity.OPERATION_SUM);

            setupSpinner(operationSpinner, R.array.statistics_operation, ignoreItems);
        }

        // Exactly one of the operation spinner and the fixed operation text is visible. The whole
        // operation row hides while no subject is chosen.
        operationSpinnerLayout.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
        operationTextView.setVisibility(!showSpinner ? View.VISIBLE : View.GONE);
        operationLayout.setVisibility(selectedSubject.value != StatisticsSynchEntity.SUBJECT_NONE ? View.VISIBLE : View.GONE);
        // Puts the default operation into operationLayout's tag, which formToEntity reads as the
        // report type. For OUTCOME_INCOME and SERVICES the spinner's selection later replaces it.
        onOperationSpinnerItemSelected(operationResIndex);
    }

    /**
     * Inflates one client group condition panel and appends it both to the container and to
     * clientConditionPanels, keeping the two in the same order. setAsOr true is passed for the
     * first panel and hides the joiner spinner, since there is no earlier panel to join. With
     * settings, the saved joiner, in-group condition and categories are restored. Without
     * settings, the in-group spinner is left INVISIBLE, keeping its space, until categories are
     * picked.
     */
    private void addClientGroupFilterLine(StatisticsSynchEntity.ClientCategoryFilter settings, boolean setAsOr) {
        Spinner groupConditionSpinner;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup clientGroupPanel = (ViewGroup) inflater.inflate(R.layout.item_statistics_condition, null);

        clientGroupLayoutContainer.addView(clientGroupPanel);
        clientConditionPanels.add(clientGroupPanel);
        groupConditionSpinner = clientGroupPanel.findViewById(R.id.groupConditionSpinner);
        groupConditionSpinner.setVisibility(setAsOr ? View.GONE : View.VISIBLE);
        Spinner inGroupsConditionSpinner = clientGroupPanel.findViewById(R.id.inGroupsConditionSpinner);
        // The activity itself listens to both spinners; its onItemSelected reacts only to the
        // in-group spinner, re-rendering the label.
        groupConditionSpinner.setOnItemSelectedListener(this);
        inGroupsConditionSpinner.setOnItemSelectedListener(this);
        setupSpinner(groupConditionSpinner, R.array.statistics_condition1, null);

        // The in-group choices come from statistics_condition, with each entry wrapped in
        // brackets.
        setupSpinner(inGroupsConditionSpinner, R.array.statistics_condition, null, true, new ArrayList<>());

        if (settings != null) {
            groupConditionSpinner.setSelection(settings.condition);
            inGroupsConditionSpinner.setSelection(settings.inGroupCondition);
            setupClientCategoriesPanel(clientGroupPanel, settings.getClientCategoryList());
        }

        inGroupsConditionSpinner.setVisibility(settings != null ? View.VISIBLE : View.INVISIBLE);
        TextView clientGroupTextView = clientGroupPanel.findViewById(R.id.clientGroupTextView);

        // A tap on the label opens the category chooser in onClick, which finds the panel through
        // the label's parent.
        clientGroupTextView.setOnClickListener(this);
    }

    private void removeClientGroupFilterLine(ViewGroup clientGroupPanel) {
        // The last remaining panel is kept, so there is always one panel to pick groups in. The
        // panel is detached first, then its two spinners are disposed.
        if (clientConditionPanels.size() > 1) {
            ViewGroup parent = (ViewGroup) clientGroupPanel.getParent();

            parent.removeView(clientGroupPanel);
            disposeSpinner(clientGroupPanel.findViewById(R.id.groupConditionSpinner));
            disposeSpinner(clientGroupPanel.findViewById(R.id.inGroupsConditionSpinner));
            clientConditionPanels.remove(clientGroupPanel);
        }
    }

    /**
     * Removes only the LinearLayout children, which are the rows added by addFilterLine, and hides
     * the list. It walks backwards so each removal doesn't shift the children still to be visited.
     */
    private void clearFilters() {
        for (int i = filterListLayout.getChildCount() - 1; i >= 0; i--) {
            View child = filterListLayout.getChildAt(i);

            if (child instanceof LinearLayout) {
                filterListLayout.removeView(child);
            }
        }

        filterListLayout.setVisibility(View.GONE);
    }

    private void onOperationSpinnerItemSelected(int operationResId) {
        // The tag is written even while the handler is gated, so formToEntity and
        // buildReportFormula see the latest operation. This includes the default that
        // setupOperationPanel seeds during setup.
        operationLayout.setTag(operationResId);

        if (!userInteraction) {
            return;
        }
        // Resets the meeting filter to APPOINTMENT_DOES_NOT_MATTER, which hides the extra client filter rows.
        appointmentSpinner.setSelection(StatisticsSynchEntity.APPOINTMENT_DOES_NOT_MATTER, false);
        // The meeting rows need an operation other than OPERATION_NONE and clients of
        // CLIENT_TYPE_ALL. With OPERATION_NONE, the date, filter, title and color rows hide as
        // well.
        meetingCountLayout.setVisibility(operationResId != StatisticsSynchEntity.OPERATION_NONE && isClientRelated() ? View.VISIBLE : View.GONE);
        meetingHappenedLayout.setVisibility(operationResId != StatisticsSynchEntity.OPERATION_NONE && isClientRelated() ? View.VISIBLE : View.GONE);
        dateLayout.setVisibility(operationResId == StatisticsSynchEntity.OPERATION_NONE ? View.GONE : View.VISIBLE);
        filterLayout.setVisibility(operationResId == StatisticsSynchEntity.OPERATION_NONE || !hasFilter() ? View.GONE : View.VISIBLE);
        // The sort row is hidden for every operation here; buildReportFormula still records ORDR
        // from orderBySpinner for the list and monthly operations.
        orderLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(operationResId == StatisticsSynchEntity.OPERATION_NONE ? View.GONE : View.VISIBLE);

        colorLayout.setVisibility(operationResId == StatisticsSynchEntity.OPERATION_NONE ? View.GONE : View.VISIBLE);
    }

    private void onDateRangeSpinnerItemSelected(int dateResId) {
        if (!userInteraction) {
            return;
        }

        ItemPair item = (ItemPair) dateRangeSpinner.getItemAtPosition(dateResId);

        // Shows the chooser that fits the range kind: the period type spinner for this, previous
        // and next; a number and unit for last N; and from/to buttons for a fixed period.
        // thisPeriodTypeSpinner is shared by the three relative kinds.
        dateThisPeriodChooserLayout.setVisibility(item.value == StatisticsSynchEntity.DATE_RANGE_THIS || item.value == StatisticsSynchEntity.DATE_RANGE_PREV || item.value == StatisticsSynchEntity.DATE_RANGE_NEXT ? View.VISIBLE : View.GONE);
        dateLastPeriodChooserLayout.setVisibility(item.value == StatisticsSynchEntity.DATE_RANGE_LAST_PERIOD ? View.VISIBLE : View.GONE);
        dateFromToLayout.setVisibility(item.value == StatisticsSynchEntity.DATE_RANGE_PERIOD ? View.VISIBLE : View.GONE);
    }

    private void initForm() {
        // Wires listeners and fills defaults. It must run before entityToForm, because
        // setSpinnerValue returns without selecting anything while a spinner has no adapter.
        subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                onSubjectSpinnerItemSelected(position);
                // The adapter position is recorded as the entity's subjectType, which
                // onSaveInstanceState checks against SUBJECT_NONE. This runs even while the
                // handler itself is gated.
                currentEntity.subjectType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        subSubjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                onSubSubjectSpinnerItemSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        operationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Adding 2 turns a position in the filtered operation list back into an operation
                // value, as described in setupOperationPanel.
                onOperationSpinnerItemSelected(position + 2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        dateRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                onDateRangeSpinnerItemSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        appointmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // APPOINTMENT_DOES_NOT_MATTER hides the service filter and the start date; the service filter
                // also needs the prefs_serv_type setting.
                extraClientFilterView.setVisibility(position == StatisticsSynchEntity.APPOINTMENT_DOES_NOT_MATTER || !SettingsServices.getBool("prefs_serv_type", false) ? View.GONE : View.VISIBLE);
                extraClientStartDateViewLayout.setVisibility(position == StatisticsSynchEntity.APPOINTMENT_DOES_NOT_MATTER ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The default last-period count is 1. With the unit spinner at position 2, treated as
        // months by buildReportFormula, the default range is one month, stored as LAST:30.
        lastPeriodTextNumber.setText("1");

        // 31 days ago
        long lastMonth = System.currentTimeMillis() - 2678400000L;
        // The offset is 31 × 86,400,000 ms = 2,678,400,000 ms. The default start date is day 1 of
        // the year and month that instant falls in, as DateUtils reports them.
        setButtonDate(extraClientStartDateView, DateUtils.getTicksOfDate(DateUtils.getYear(lastMonth), DateUtils.getMonth(lastMonth), 1));


        extraClientFilterView.setText(GUIUtils.getUnderlinedString(getString(R.string.byServices)));

        // The to-date starts as the start of today and the from-date as one calendar month
        // earlier; onButtonDateRangeClick and buildReportFormula read both from the button tags
        // set by setButtonDate.
        Calendar calendar = DateUtils.getTodayStartCalendar();

        setButtonDate(buttonDateTo, calendar.getTimeInMillis());
        calendar.add(Calendar.MONTH, -1);
        setButtonDate(buttonDateFrom, calendar.getTimeInMillis());

        // Subjects hidden by access are skipped, so subject spinner positions can differ from
        // subject values from here on.
        setupSpinner(subjectSpinner, R.array.statistics_subjects, getAccessFilter());
        setupSpinner(appointmentSpinner, R.array.statistics_had_meeting, null);
        setupSpinner(dateRangeSpinner, R.array.statistics_dateRange, null);
        setupSpinner(lastPeriodTypeSpinner, R.array.rdata_freq3, null);

        // Position 2 of rdata_freq3 is the unit that buildReportFormula multiplies by 30.
        lastPeriodTypeSpinner.setSelection(2, false);

        setupSpinner(thisPeriodTypeSpinner, R.array.statistics_dateRange_this, null);
        thisPeriodTypeSpinner.setSelection(0, false);
        setupSpinner(orderBySpinner, R.array.statistics_orderby, null);
        String filterText = getString(R.string.addFilter);

        addFilterView.setText(GUIUtils.getUnderlinedString(filterText));

        // Picked colors go to onColorChoosed, which keeps only the first one.
        colorChooserPanel.setOnColorSelectedListener(this::onColorChoosed);
    }

    /**
     * Subject entries hidden by access: SUBJECT_SALARY without the employee_salary setting, and
     * SUBJECT_BALANCE_INCOME unless use_balance is non-zero.
     */
    private HashSet<Integer> getAccessFilter() {
        HashSet<Integer> ignoreItems = new HashSet<>();

        boolean hasSalaryAccess = SettingsServices.getBool("employee_salary", false);

        if (!hasSalaryAccess) {
            ignoreItems.add(StatisticsSynchEntity.SUBJECT_SALARY);
        }

        boolean hasUseBalance = SettingsServices.getInt("use_balance", 0) != ClientBalanceServices.TYPE_NONE;

        if (!hasUseBalance) {
            ignoreItems.add(StatisticsSynchEntity.SUBJECT_BALANCE_INCOME);
        }

        return ignoreItems;
    }

    @Override
    public void onClick(View view) {
        // Only client group labels are handled here; other views registered with this listener
        // fall through with no action.
        if (view.getId() == R.id.clientGroupTextView) {
            List<ClientCategory> clientCategories = ClientServices.getClientCategoryEntities();

            // With no client groups defined, the group list editor opens in place of an empty
            // chooser.
            if (clientCategories.size() == 0) {
                Intent intent = new Intent(this, PlainListActivity.class);

                intent.putExtra("kind", PlainListActivity.KIND_USER_GROUP);
                startActivity(intent);
                return;
            }

            // Each category is preselected when its id matches an entry in the list that
            // setupClientCategoriesPanel stored in the label's tag. A missing tag preselects
            // nothing.
            List<Boolean> selected = new ArrayList<>();
            @SuppressWarnings("unchecked")
            List<ClientCategory> selectedList = (List<ClientCategory>) view.getTag();

            for (ClientCategory category : clientCategories) {
                boolean clientSelected = false;

                if (selectedList != null) {
                    for (ClientCategory selectedItem : selectedList) {
                        if (selectedItem.id == category.id) {
                            clientSelected = true;
                            break;
                        }
                    }
                }

                selected.add(clientSelected);
            }

            new CustomAlertDialog<ClientCategory>().setUp(this, clientCategories, (clientCategory, layout) -> {
                TextView title = layout.findViewById(R.id.titleTextView);

                title.setText(clientCategory.getTitle());
                // Categories with a color get green text on a background of their own color;
                // uncolored ones use the theme's foreground and background, with a black check
                // icon.
                title.setTextColor(ContextCompat.getColor(this, clientCategory.getColor() == 0 ? GUIUtils
                        .getThemeColor(this, R.attr.fore_color_new) : R.color.btn_green_txt));
                layout.setBackgroundColor(clientCategory.getColor() == 0 ? ContextCompat.getColor(this, GUIUtils
                        .getThemeColor(this, R.attr
                                .background_main)) : clientCategory
                        .getColor());

                ImageView checkIcon = layout.findViewById(R.id.valueOnCheckBox);

                checkIcon.setImageDrawable(ContextCompat.getDrawable(this, clientCategory.getColor() == 0 ? R.drawable
                        .icon_check_black : R.drawable.icon_check));

            }, selectedCategories -> onSelectCategories(selectedCategories, (TextView) view)).setMultiple(selected).setNeutralButton(getString(R.string.change), () -> {
                Intent intent = new Intent(this, PlainListActivity.class);

                intent.putExtra("kind", PlainListActivity.KIND_USER_GROUP);
                startActivity(intent);
            }).show();
        }
    }

    @OnClick(R.id.extraClientFilterView)
    @Optional
    public void onExtraClientFilterViewClick() {
        // Passes entityType -1, so nothing opens when no service exists. Because the list holds
        // services, selectEntitiesDialogShow starts ChooseServiceListActivity, and
        // onActivityResult then sets this view's label and tag.
        selectEntitiesDialogShow(new ServiceServices().getAllServices(), extraClientFilterView, -1,
                selectedServices -> {
                    extraClientFilterView.setText(GUIUtils.getUnderlinedString(getString(R.string.byServices) + " " + selectedServices));

                });
    }

    private String onSelectCategories(List<ClientCategory> selectedCategories, TextView clientGroupTextView) {
        // An empty selection shows the "all groups" label; setupSelectedClientGroups leaves the
        // label alone for an empty list.
        if (selectedCategories.size() == 0) {
            clientGroupTextView.setText(GUIUtils.getUnderlinedString(getString(R.string.client_all_groups1)));
        }

        ViewGroup panel = (ViewGroup) clientGroupTextView.getParent();

        setupClientCategoriesPanel(panel, selectedCategories);

        // Keeps one empty trailing panel. Picking groups in the last panel appends a new empty
        // one, and emptying a panel removes it while another remains. With panels A and B where B
        // is last, picking in B adds C, and clearing A leaves B and C.
        if (clientConditionPanels.indexOf(panel) == clientConditionPanels.size() - 1 && selectedCategories.size() > 0) {
            addClientGroupFilterLine(null, false);
        } else if (selectedCategories.size() == 0 && clientConditionPanels.size() > 1) {
            removeClientGroupFilterLine(panel);
        }

        // Returns null; the dialog result is used only for these side effects.
        return null;
    }

    private void setupSelectedClientGroups(TextView clientGroupTextView, List<ClientCategory> clientCategories, int groupCondition) {
        StringBuilder collectedGroups = new StringBuilder();
        // Condition 0 joins groups with "or" and any other value with "and"; condition 2 also puts
        // "not" before every group. With condition 2 and groups X and Y, the label reads: not "X"
        // and not "Y".
        String s = groupCondition == 0 ? getString(R.string.condition_or) : getString(R.string.condition_and);
        String condition = " " + s + " ";
        String notParams = " ";

        if (groupCondition == 2) {
            notParams = getString(R.string.condition_not) + " ";
        }

        for (ClientCategory category : clientCategories) {
            collectedGroups.append(notParams).append("\"").append(category.getTitle()).append("\"").append(condition);
        }

        if (collectedGroups.length() > 0) {
            // Cuts the joiner appended after the last group, leaving the text ending with that
            // group's closing quote.
            collectedGroups.setLength(collectedGroups.length() - condition.length());
            clientGroupTextView.setText(GUIUtils.getUnderlinedString(collectedGroups.toString()));
        }
    }

    /**
     * Shared by the main from/to buttons, the extra client start date and the filter rows' date
     * buttons, which addFilterLine and entityToForm wire to this method. The view's tag must hold
     * the long millis that setButtonDate stored.
     */
    @OnClick({R.id.buttonDateFrom, R.id.buttonDateTo, R.id.extraClientStartDateView})
    @Optional
    public void onButtonDateRangeClick(View v) {
        long date = (long) v.getTag();
        Calendar calendar = DateUtils.mkCalendar(date);

        DatePickerDialog dialog = new DatePickerDialog(GUIUtils.getContextForDatePicker(this), (view, year, month, dayOfMonth) -> {
            // The picker reports a 0-based month, so month + 1 is passed to DateUtils.mkCalendar,
            // while the picker is opened with Calendar.MONTH unchanged.
            long selectedDate = DateUtils.mkCalendar(year, month + 1, dayOfMonth).getTimeInMillis();

            ((Button) v).setText(DateUtils.toVeryShortDateString(selectedDate));
            // The new millis replace the tag, which FROM, TOTO, CNTS and the filter date params in
            // buildReportFormula and getSelectedFilters read.
            v.setTag(selectedDate);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        dialog.show();
    }

    @OnClick(R.id.selectStatusTextView)
    @Optional
    public void onSelectStatusTextViewClick() {
        // Bits 1 and 2 require status 1 or 2; bits 4 and 8 (the status id × 4) exclude them. Each
        // status is three-state in the dialog: null when neither bit is set, true when required,
        // false when excluded. For example, flags 9 (1 | 8) give [true, false].
        int complete = currentEntity.getCompleteFlags();
        List<Integer> container = new ArrayList<>(Arrays.asList(1, 2));
        List<Boolean> checkeds = new ArrayList<>();

        if ((complete & 1) == 0 && (complete & 4) == 0) {
            checkeds.add(null);
        } else {
            checkeds.add((complete & 1) != 0);
        }

        if ((complete & 2) == 0 && (complete & 8) == 0) {
            checkeds.add(null);
        } else {
            checkeds.add((complete & 2) != 0);
        }

        // Each row shows its check icon only when it has a state; excluded rows get the "not"
        // prefix before the status name.
        new CustomAlertDialog<Integer>().setUp3State(this, container, (completeFlag, layout, state) -> {
            ImageView checkIcon = layout.findViewById(R.id.valueOnCheckBox);

            checkIcon.setVisibility(state != null ? View.VISIBLE : View.GONE);

            ImageView checkIcon2 = layout.findViewById(R.id.valueOffCheckBox);

            checkIcon2.setVisibility(View.GONE);

            String s = state != null && !state ? getString(R.string.not) + " " : "";
            TextView titleView = layout.findViewById(R.id.titleTextView);

            titleView.setText(s + StatisticsSynchEntity.getStatusById(this, completeFlag));
        }, (checks, unchecks) -> {
            // Required statuses add their own bit and excluded ones add four times it. With checks
            // [1] and unchecks [2], the result is 1 | 8 = 9, the same flags that opened the dialog
            // in the example above.
            int comp = 0;

            for (Integer value : checks) {
                comp |= value;
            }
            for (Integer value : unchecks) {
                comp |= value * 4;
            }
            currentEntity.setCompleteFlag(comp);
            // Refreshes the label and its tag, which formToEntity copies back into the entity.
            updateCompleteField();

        }).setMultiple(checkeds).show();
    }

    @OnClick(R.id.addFilterView)
    @Optional
    public void onAddFilterViewClick() {
        addFilterLine();
    }

    /**
     * Inflates a filter row, fills its type spinner with the filter types allowed for the current
     * subject and the data that exists, and wires its editors. It returns the row so entityToForm
     * can fill it from a saved filter. The row is added to filterListLayout, which
     * getSelectedFilters scans in child order.
     */
    private LinearLayout addFilterLine() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout filerLine = (LinearLayout) inflater.inflate(R.layout.item_statistics_filter, null);

        @SuppressWarnings("unchecked")
        Spinner filterSpinner = filerLine.findViewById(R.id.filterSpinner);
        // The counts are read again for every new row, so services or materials added in the list
        // editors show up the next time a row is created.
        int servicesCount = new ServiceServices().getAllServices().size();
        int productTypesCount = new MaterialServices().getAllMaterials(0).size();
        int materialTypesCount = new MaterialServices().getAllMaterials(1).size();
        int currentSubject = ((ItemPair) subjectSpinner.getSelectedItem()).value;
        HashSet<Integer> ignoreItems = new HashSet<>();

        // The services filter needs at least one service and is not offered for SUBJECT_ACTIONS.
        if (servicesCount == 0 || currentSubject == StatisticsSynchEntity.SUBJECT_ACTIONS) {
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_SERVICE);
        }

        // FILTER_BY_MATERIAL is offered only for clients, materials and materials profit, and only when products
        // exist.
        if (productTypesCount == 0 || currentSubject == StatisticsSynchEntity.SUBJECT_SALARY || (currentSubject != StatisticsSynchEntity.SUBJECT_MATERIALS && currentSubject != StatisticsSynchEntity.SUBJECT_MAT_PROFIT && currentSubject != StatisticsSynchEntity.SUBJECT_CLIENTS)) {
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_MATERIAL);
        }

        // FILTER_BY_GOOD is offered only for clients, goods and goods profit, and only when materials
        // exist.
        if (materialTypesCount == 0 || currentSubject == StatisticsSynchEntity.SUBJECT_SALARY || (currentSubject != StatisticsSynchEntity.SUBJECT_GOODS && currentSubject != StatisticsSynchEntity.SUBJECT_GOODS_PROFIT && currentSubject != StatisticsSynchEntity.SUBJECT_CLIENTS)) {
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_GOOD);
        }

        // These subjects drop most of the other entries; SUBJECT_SALARY keeps FILTER_BY_EMPLOYEE.
        if (currentSubject == StatisticsSynchEntity.SUBJECT_MATERIALS || currentSubject == StatisticsSynchEntity.SUBJECT_GOODS || currentSubject == StatisticsSynchEntity.SUBJECT_SALARY || currentSubject == StatisticsSynchEntity.SUBJECT_MAT_PROFIT || currentSubject == StatisticsSynchEntity.SUBJECT_GOODS_PROFIT) {
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_SERVICE);
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_HEADER);
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_TEXT_COMMENT);
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_TEXT_HEADER);
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_TEXT_RESULTS);
            if (currentSubject != StatisticsSynchEntity.SUBJECT_SALARY) {
                ignoreItems.add(StatisticsSynchEntity.FILTER_BY_EMPLOYEE);
            }
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_CREATOR);
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_CREATION_DATE);
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_COLOR);
        }

        // The employee, creator and creation date filters need child accounts.
        if (!ChildAccountEntity.hasItems()) {
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_EMPLOYEE);
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_CREATOR);
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_CREATION_DATE);
        }

        // FILTER_BY_CLIENT_INCOME is offered only for SUBJECT_CLIENTS; FILTER_BY_COLOR for every other subject.
        if (currentSubject != StatisticsSynchEntity.SUBJECT_CLIENTS) {
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_CLIENT_INCOME);
        }

        if (currentSubject == StatisticsSynchEntity.SUBJECT_CLIENTS) {
            ignoreItems.add(StatisticsSynchEntity.FILTER_BY_COLOR);
        }

        List<ItemPair> list = new ArrayList<>();

        // Custom field filters use the field id offset by 10000 (booking) or 20000 (client)
        if (PaymentLogic.canUseBusiness(null)) {
            // Booking fields are offered for OUTCOME_INCOME and ACTIONS and client fields for CLIENTS,
            // both only when PaymentLogic.canUseBusiness returns true.
            if (currentSubject == StatisticsSynchEntity.SUBJECT_ACTIONS || currentSubject == StatisticsSynchEntity.SUBJECT_OUTCOME_INCOME) {
                addCustomFields(CustomFieldEntity.getAll("book"), list, StatisticsSynchEntity.FILTER_BY_CUSTOM_FIELD_BOOKING);
            }

            if (currentSubject == StatisticsSynchEntity.SUBJECT_CLIENTS) {
                addCustomFields(CustomFieldEntity.getAll("client"), list, StatisticsSynchEntity.FILTER_BY_CUSTOM_FIELD_CLIENT);
            }
        }

        // The array entries come first, then the custom field entries, each carrying its field so
        // the type listener can choose a text or date editor.
        setupSpinner(filterSpinner, R.array.statistics_filter, ignoreItems, false, list);
        LinearLayout filterTextEditLayout = filerLine.findViewById(R.id.filterTextEditLayout);
        Spinner filterContainsSpinner = filerLine.findViewById(R.id.filterContainButton);
        Spinner filterNumberSpinner = filerLine.findViewById(R.id.filterNumberTextSpinner);
        LinearLayout filterNumberEditLayout = filerLine.findViewById(R.id.filterNumberTextEditLayout);
        EditText editText = filerLine.findViewById(R.id.valueEditText);
        TextView filterTextView = filerLine.findViewById(R.id.valueTextView);
        GridLayout colorGridLayout = filerLine.findViewById(R.id.colorGridLayout);
        View filterDateEditLayout = filerLine.findViewById(R.id.filterDateEditLayout);
        Button buttonDateFrom = filerLine.findViewById(R.id.buttonDateFrom);
        Button buttonDateTo = filerLine.findViewById(R.id.buttonDateTo);

        // The list is made visible here because clearFilters hides it when the subject changes.
        filterListLayout.setVisibility(View.VISIBLE);
        filterListLayout.addView(filerLine);

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Gated, so the selection callback that follows entityToForm's setSpinnerValue
                // doesn't wipe the values it just restored. On a real change, the editors are
                // cleared.
                if (!userInteraction) {
                    return;
                }
                ItemPair pair = (ItemPair) filterSpinner.getItemAtPosition(position);
                int value = pair.value;
                // Editor per filter type: the text filters and non-date custom fields get text; the
                // client income a number; the list filters and color a picker; the creation date and
                // date custom fields (fldType 5) a date range.
                int visibility = value == StatisticsSynchEntity.FILTER_BY_TEXT_HEADER ||
                        value == StatisticsSynchEntity.FILTER_BY_TEXT_COMMENT ||
                        value == StatisticsSynchEntity.FILTER_BY_TEXT_RESULTS ||
                        (pair.field != null && pair.field.fldType != CustomFieldEntity.FLD_TYPE_DATE)
                        ? View
                        .VISIBLE
                        : View.GONE;

                filterTextEditLayout.setVisibility(visibility);

                // The number editor belongs only to the client income filter.
                int visibility2 = value == StatisticsSynchEntity.FILTER_BY_CLIENT_INCOME ? View.VISIBLE : View.GONE;

                filterNumberEditLayout.setVisibility(visibility2);

                // The tappable picker text is for the list filters and color; onFilterSelectClick
                // chooses the source list from the selected type.
                int visibility3 = value == StatisticsSynchEntity.FILTER_BY_SERVICE ||
                        value == StatisticsSynchEntity.FILTER_BY_MATERIAL ||
                        value == StatisticsSynchEntity.FILTER_BY_GOOD ||
                        value == StatisticsSynchEntity.FILTER_BY_HEADER ||
                        value == StatisticsSynchEntity.FILTER_BY_EMPLOYEE ||
                        value == StatisticsSynchEntity.FILTER_BY_CREATOR ||
                        value == StatisticsSynchEntity.FILTER_BY_COLOR ? View.VISIBLE : View.GONE;

                filterTextView.setVisibility(visibility3);

                int visibility4 = value == StatisticsSynchEntity.FILTER_BY_CREATION_DATE ||
                        (pair.field != null && pair.field.fldType == CustomFieldEntity.FLD_TYPE_DATE) ? View.VISIBLE : View.GONE;

                filterDateEditLayout.setVisibility(visibility4);
                // Clears the previous type's text; the picker view's tag is left as it was.
                editText.setText("");
                filterTextView.setText("");

                // A fresh filter supplies the default from/to dates, so switching types resets the
                // date buttons and re-wires them to onButtonDateRangeClick.
                StatisticsSynchEntity.StatisticsReportFilter filter = new StatisticsSynchEntity.StatisticsReportFilter();

                setButtonDate(buttonDateFrom, filter.getDateFromValue());
                buttonDateFrom.setOnClickListener(v -> onButtonDateRangeClick(v));
                setButtonDate(buttonDateTo, filter.getDateToValue());
                buttonDateTo.setOnClickListener(v -> onButtonDateRangeClick(v));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // The contains spinner's position 0 means "contains" and writes no "^" prefix in
        // getSelectedFilters; the number spinner's positions 0 to 3 map to >=, >, <= and <.
        setupSpinner(filterContainsSpinner, R.array.contains, null);
        setupSpinner(filterNumberSpinner, R.array.numConditions, null);

        filterTextView.setOnClickListener(v -> onFilterSelectClick(filterSpinner, (TextView) v));
        // A tap on the color grid reopens the color chooser through the same path as a tap on the
        // picker text.
        colorGridLayout.setOnClickListener(v -> onFilterSelectClick(filterSpinner, filterTextView));

        ImageView deleteImage = filerLine.findViewById(R.id.deleteImage);

        // The delete icon removes only this row, disposing its spinners first.
        deleteImage.setOnClickListener(view -> removeFilterLine(filerLine));

        return filerLine;
    }

    /**
     * Adds one spinner entry per custom field whose fldType is above -1. The entry's value is the
     * field id plus mapOffset, so entityToForm can later tell booking from client fields and
     * recover the id; for example, client field 7 becomes 20007.
     */
    private void addCustomFields(List<CustomFieldEntity> customFields, List<ItemPair> list, int mapOffset) {
        if (customFields != null) {
            for (CustomFieldEntity customField : customFields) {
                if (customField.fldType > -1) {
                    list.add(new ItemPair(customField.getTitle(), customField.id + mapOffset, customField));
                }
            }
        }
    }

    private void removeFilterLine(View filterLine) {
        // Listeners and adapters are detached before the row leaves the layout; the null checks
        // let removeAllFilterLines pass any child of filterListLayout.
        Spinner filterSpinner = filterLine.findViewById(R.id.filterSpinner);
        Spinner filterContainsSpinner = filterLine.findViewById(R.id.filterContainButton);
        TextView filterTextView = filterLine.findViewById(R.id.valueTextView);
        ImageView deleteImage = filterLine.findViewById(R.id.deleteImage);

        disposeSpinner(filterSpinner);
        disposeSpinner(filterContainsSpinner);
        if (filterTextView != null) {
            filterTextView.setOnClickListener(null);
        }
        if (deleteImage != null) {
            deleteImage.setOnClickListener(null);
        }

        filterListLayout.removeView(filterLine);
    }

    private void disposeSpinner(Spinner spinner) {
        // Null-safe. The listener is removed first, then the adapter is emptied and detached. The
        // cast holds because every adapter here comes from setSpinnerData.
        if (spinner != null) {
            spinner.setOnItemSelectedListener(null);
            @SuppressWarnings({"unchecked", "rawtypes"})
            ArrayAdapter<ItemPair> adapter = (ArrayAdapter) spinner.getAdapter();

            if (adapter != null) {
                adapter.clear();
                spinner.setAdapter(null);
            }
        }
    }

    private void removeAllFilterLines() {
        // Walks backwards so each removal doesn't shift the children still to be visited.
        for (int i = filterListLayout.getChildCount() - 1; i >= 0; i--) {
            View line = filterListLayout.getChildAt(i);

            removeFilterLine(line);
        }
    }

    private void onFilterSelectClick(Spinner filterSpinner, TextView filterTextView) {
        // Chooses the source list from the selected filter type. Header and account lists carry a
        // PlainListActivity kind, so an empty list opens the editor, while service, material and
        // good lists pass -1. Types not listed here leave list null and return without action.
        ItemPair filterItem = (ItemPair) filterSpinner.getSelectedItem();
        List<? extends IEntity> list = null;
        int entityType = -1;

        if (filterItem.value == StatisticsSynchEntity.FILTER_BY_SERVICE) {
            list = new ServiceServices().getAllServices();
        } else if (filterItem.value == StatisticsSynchEntity.FILTER_BY_HEADER) {
            list = EventHeader.getAll();
            entityType = 3;
        } else if (filterItem.value == StatisticsSynchEntity.FILTER_BY_MATERIAL) {
            list = new MaterialServices().getAllMaterials(0);
        } else if (filterItem.value == StatisticsSynchEntity.FILTER_BY_GOOD) {
            list = new MaterialServices().getAllMaterials(1);
        } else if (filterItem.value == StatisticsSynchEntity.FILTER_BY_EMPLOYEE ||
                filterItem.value == StatisticsSynchEntity.FILTER_BY_CREATOR) {
            list = ChildAccountEntity.getAll();
            entityType = 14;
        } else if (filterItem.value == StatisticsSynchEntity.FILTER_BY_COLOR) {
            // The current colors are kept in the tag as a ";" list. The chooser's result goes to
            // setFilterColorViewValue, which redraws the grid in the same row and rewrites the
            // tag.
            String colors = (String) filterTextView.getTag();

            new ChooseColorDialog().setSelectMultiple(true).setSelected(TextUtilsExt.
                    splitToIntArray(colors)).show(this, result -> setFilterColorViewValue(filterTextView, (GridLayout) ((ViewGroup) filterTextView.getParent()).findViewById(R.id.colorGridLayout), result));
            return;
        }

        if (list == null) {
            return;
        }

        selectEntitiesDialogShow(list, filterTextView, entityType, null);
    }

    private <T extends IEntity> void selectEntitiesDialogShow(List<T> list, TextView targetTextView, int entityType, Action1<String> callback) {
        // An empty list does nothing when entityType is -1. Otherwise, it opens the list editor of
        // that kind so the user can create entries.
        if (list == null || list.size() == 0) {
            if (entityType == -1) {
                return;
            }

            Intent intent = new Intent(this, PlainListActivity.class);

            intent.putExtra("kind", entityType);
            startActivity(intent);
            return;
        }

        // The tag holds service JSON for service pickers and a ";"-separated id list for the
        // others; a missing tag counts as no selection.
        String selectedJSON = targetTextView.getTag() == null ? "" : targetTextView.getTag().toString();

        // Services are chosen in ChooseServiceListActivity. targetTextView is stashed so
        // onActivityResult knows where to write. The callback is not called on this path.
        if (list.get(0) instanceof ServiceSynchEntity) {
            Intent intent = new Intent(this, ChooseServiceListActivity.class);

            intent.putExtra("selected", selectedJSON);
            intent.putExtra("participants", 1);
            intent.putExtra("groupServicesOnly", 0);
            intent.putExtra("suppressCount", 1);
            intent.putExtra("showAll", 1);
            this.targetTextView = targetTextView;
            startActivityForResult(intent, SERVICES_SELECT_ACTIVITY);
        } else {
            List<Boolean> checked = new ArrayList<>();
            // Items are preselected by exact match of their id against the stored ids.
            String[] values = TextUtils.isEmpty(selectedJSON) ? new String[]{""} : selectedJSON.split(";");
            List<String> checkedValues = Arrays.asList(values);

            for (T item : list) {
                boolean isChecked = checkedValues.contains(item.getId());

                checked.add(isChecked);
            }

            CustomAlertDialog<T> dialog = new CustomAlertDialog<T>().setUp(this, list, (plainListEntity, layout) -> {
                // List entities with a color get green text on their color, like the client group
                // chooser; materials show their name with a black check icon.
                if (plainListEntity instanceof PlainListEntityBase) {
                    PlainListEntityBase plainListEntity1 = (PlainListEntityBase) plainListEntity;
                    TextView eventName = layout.findViewById(R.id.titleTextView);

                    eventName.setText(plainListEntity1.getTitle());
                    eventName.setTextColor(ContextCompat.getColor(this, plainListEntity1.getColor() == 0 ? GUIUtils
                            .getThemeColor(this, R.attr.fore_color_new) : R.color.btn_green_txt));
                    layout.setBackgroundColor(plainListEntity1.getColor() == 0 ? ContextCompat.getColor(this, GUIUtils
                            .getThemeColor(this, R.attr
                                    .background_main)) : plainListEntity1
                            .getColor());
                    ImageView checkIcon = layout.findViewById(R.id.valueOnCheckBox);

                    checkIcon.setImageDrawable(ContextCompat.getDrawable(this, plainListEntity1.getColor() != 0 ? R.drawable.icon_check : R.drawable.icon_check_black));
                } else if (plainListEntity instanceof MaterialSynchEntity) {
                    MaterialSynchEntity material = (MaterialSynchEntity) plainListEntity;
                    TextView textView = layout.findViewById(R.id.titleTextView);

                    textView.setText(material.name);

                    ImageView checkIcon = layout.findViewById(R.id.valueOnCheckBox);

                    checkIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_check_black));
                }
            }, selectedItems -> {
                // Builds the label and the tag. Selecting items with ids 5 and 9, titled X and Y,
                // gives the text "X", "Y" and the tag 5;9.
                StringBuilder titles = new StringBuilder();
                StringBuilder ids = new StringBuilder();

                for (int i = 0; i < selectedItems.size(); i++) {
                    titles.append("\"").append(selectedItems.get(i).toString()).append("\", ");
                    ids.append(selectedItems.get(i).getId());
                    ids.append(";");
                }

                // Drops the trailing ", " and, for the ids, the trailing ";". An empty selection
                // gives an empty label and a null tag.
                String value = titles.length() == 0 ? "" : titles.substring(0, titles.length() - 2);

                targetTextView.setText(GUIUtils.getUnderlinedString(value));
                targetTextView.setTag(ids.length() == 0 ? null : ids.substring(0, ids.length() - 1));
                // The callback receives the label text without the underline.
                if (callback != null) {
                    callback.call(value);
                }
            }).setMultiple(checked);

            // The Change button appears only when a list editor kind exists for the entity type.
            if (entityType != -1) {
                dialog.setNeutralButton(getString(R.string.change), () -> {
                    Intent intent = new Intent(this, PlainListActivity.class);

                    intent.putExtra("kind", entityType);
                    startActivity(intent);
                });
            }

            dialog.show();
        }
    }

    /**
     * Builds the picker label and tag from a selection mask, with titles joined by "," and no
     * quotes. For items A (id 3), B (id 5) and C (id 8) with mask [true, false, true] and prefix
     * "", the text is A,C and the tag is 3;8. The prefix is added even when nothing is selected.
     */
    private void setFilterTextViewValue(TextView filterTextView, List<?> list, boolean[] selected, String prefix) {
        StringBuilder titles = new StringBuilder();
        StringBuilder ids = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            if (selected[i]) {
                titles.append(list.get(i).toString());
                titles.append(",");
                ids.append(((IEntity) list.get(i)).getId());
                ids.append(";");
            }
        }

        String value = prefix + (titles.length() == 0 ? "" : titles.substring(0, titles.length() - 1));

        filterTextView.setText(GUIUtils.getUnderlinedString(value));
        filterTextView.setTag(ids.length() == 0 ? null : ids.substring(0, ids.length() - 1));
    }

    private void setFilterColorViewValue(TextView filterTextView, GridLayout colorGridLayout, List<Integer> colors) {
        // The grid replaces the picker text whenever colors exist. The tag is rewritten as the
        // colors joined by ";".
        colorGridLayout.setVisibility(colors.size() == 0 ? View.GONE : View.VISIBLE);
        filterTextView.setVisibility(colors.size() > 0 ? View.GONE : View.VISIBLE);
        filterTextView.setTag(TextUtilsExt.join(colors, ";", s -> s.toString()));
        // Old swatches are removed before the empty check, so an empty list leaves the grid empty
        // and hidden.
        colorGridLayout.removeAllViews();
        if (colors.size() == 0) {
            return;
        }

        int maxWidth = getMaxGridWidth(colorGridLayout);

        // Before the first layout, the parent width is 0. The grid is retried once after 700 ms;
        // if the width is still not positive, showColorsInFilterGrid draws nothing.
        if (maxWidth <= 0) {
            new Handler().postDelayed(() -> {
                int maxWidth2 = getMaxGridWidth(colorGridLayout);

                showColorsInFilterGrid(colorGridLayout, colors, maxWidth2);
            }, 700);
        } else {
            showColorsInFilterGrid(colorGridLayout, colors, maxWidth);
        }
    }

    private int getMaxGridWidth(GridLayout colorGridLayout) {
        ViewGroup group = ((ViewGroup) colorGridLayout.getParent());

        // The usable width is the parent's width minus activity_horizontal_margin on each side.
        return (int) (group.getWidth() - getResources().getDimension(R.dimen.activity_horizontal_margin) * 2);
    }

    private void showColorsInFilterGrid(GridLayout colorGridLayout, List<Integer> colors, int maxWidth) {
        if (maxWidth <= 0) {
            return;
        }

        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            float dividerWidth = getResources().getDimension(R.dimen.dPanel_margin_half);
            float itemWidth = getResources().getDimension(R.dimen.color_chooser_item_width_small0);
            // The column count is how many swatches plus dividers fit, rounded down. With a width
            // of 600 px, swatches of 40 and dividers of 8, this is 600 / 48 = 12.5, so 12 columns.
            int panelWidthWithDivider = (int) (maxWidth / (itemWidth + dividerWidth));

            colorGridLayout.setColumnCount(panelWidthWithDivider);
            for (Integer color : colors) {
                ImageView imageView = (ImageView) inflater.inflate(R.layout.item_image_color_small, null);

                GUIUtils.setImageColor(imageView, color);
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();

                lp.rightMargin = lp.bottomMargin = (int) dividerWidth;
                lp.width = lp.height = (int) itemWidth;
                imageView.setLayoutParams(lp);
                colorGridLayout.addView(imageView);
            }
        } catch (Exception e) {
            // Any exception while filling the grid is handed to ErrorServices.save instead of
            // propagating to the caller.
            ErrorServices.save(e);
        }
    }

    private void setButtonDate(Button button, long date) {
        button.setText(DateUtils.toVeryShortDateString(date));
        // The tag keeps the raw millis; onButtonDateRangeClick casts it to long, and
        // buildReportFormula and getSelectedFilters write it into the formula.
        button.setTag(date);
    }

    /**
     * True only for SUBJECT_CLIENTS with CLIENT_TYPE_ALL.
     */
    private boolean isClientRelated() {
        // Both spinners must have an adapter and a selection, because their selected items are
        // cast and read without a null check.
        ItemPair selectedSubject = (ItemPair) subjectSpinner.getSelectedItem();

        if (selectedSubject.value != StatisticsSynchEntity.SUBJECT_CLIENTS) {
            return false;
        }

        ItemPair selectedClientType = (ItemPair) subSubjectSpinner.getSelectedItem();

        return selectedClientType.value == StatisticsSynchEntity.CLIENT_TYPE_ALL;
    }

    /**
     * SUBJECT_SMS, SUBJECT_AVG_INVOICE and SUBJECT_BALANCE_INCOME have no filter section.
     */
    private boolean hasFilter() {
        ItemPair selectedSubject = (ItemPair) subjectSpinner.getSelectedItem();

        return selectedSubject.value != StatisticsSynchEntity.SUBJECT_SMS && selectedSubject.value != StatisticsSynchEntity.SUBJECT_AVG_INVOICE && selectedSubject.value != StatisticsSynchEntity.SUBJECT_BALANCE_INCOME;
    }

    private void setupSpinner(Spinner spinner, int entriesName, HashSet<Integer> ignoreItems) {
        // Builds the spinner without brackets and with no extra entries.
        setupSpinner(spinner, entriesName, ignoreItems, false, new ArrayList<>());
    }

    /**
     * Each ItemPair's value is its index in the resource array, and ignored indices are skipped.
     * Positions and values therefore diverge once anything is skipped: ignoring {1} from [a, b, c]
     * gives positions 0 and 1 with values 0 and 2. moreValues are appended as given.
     */
    private void setupSpinner(Spinner spinner, int entriesID, HashSet<Integer> ignoreItems, boolean addBrackets, List<ItemPair> moreValues) {
        String[] sub = getResources().getStringArray(entriesID);
        List<ItemPair> subAdapt = new ArrayList<>(sub.length);

        for (int i = 0; i < sub.length; i++) {
            if (ignoreItems == null || !ignoreItems.contains(i)) {
                String value = (addBrackets ? "(" : "") + sub[i] + (addBrackets ? ")" : "");

                subAdapt.add(new ItemPair(value, i));
            }
        }
        subAdapt.addAll(moreValues);
        setSpinnerData(spinner, subAdapt);
    }

    private void setSpinnerData(Spinner spinner, List<ItemPair> subAdapt) {
        // Uses the platform's simple spinner layouts; ItemPair.toString supplies the text shown.
        ArrayAdapter<ItemPair> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, subAdapt);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }

    /**
     * The order matters here. The subject, client type, operation and date handlers are called
     * directly right after each spinner is set, because they reset dependent widgets: they clear
     * filter rows, the title and the meeting choice. Filters, meeting type, status, color and
     * title are restored only after those handlers have run.
     */
    private void entityToForm() {
        initClientCategoriesPanel();
        // setSpinnerValue matches by ItemPair value, so a stored subject is found even when access
        // rules have shifted positions.
        setSpinnerValue(subjectSpinner, currentEntity.getSubjectType());
        onSubjectSpinnerItemSelected(subjectSpinner.getSelectedItemPosition());
        setSpinnerValue(subSubjectSpinner, currentEntity.getSubSubjectType());
        onSubSubjectSpinnerItemSelected(subSubjectSpinner.getSelectedItemPosition());
        setSpinnerValue(appointCountSuffixSpinner, currentEntity.getAppointmentCountSuffix());
        setSpinnerValue(operationSpinner, currentEntity.getOperationType());
        // The tag is set from the entity directly, so a stored operation counts even when it isn't
        // among the operation spinner's entries.
        operationLayout.setTag(currentEntity.getOperationType());
        onOperationSpinnerItemSelected(currentEntity.getOperationType());
        appointmentCountTextNumber.setText(currentEntity.getAppointmentsCount() + "");
        // Set after the operation handler, which resets the meeting spinner to its neutral entry.
        setSpinnerValue(appointmentSpinner, currentEntity.getAppointmentType());
        long dateStart = currentEntity.getExtraClientDateStart();

        // A report without a stored start date gets the same default as initForm.
        if (dateStart == 0) {
            // 31 days ago
            long lastMonth = System.currentTimeMillis() - 2678400000L;

            dateStart = DateUtils.getTicksOfDate(DateUtils.getYear(lastMonth), DateUtils.getMonth(lastMonth), 1);
        }

        setButtonDate(extraClientStartDateView, dateStart);
        setExtraClientFilter();

        int dateRangeType = currentEntity.getDateRangeType();

        setSpinnerValue(dateRangeSpinner, dateRangeType);
        onDateRangeSpinnerItemSelected(dateRangeSpinner.getSelectedItemPosition());
        // Only the values for the stored range kind are loaded. THIS, PREV and NEXT each read
        // their own stored type into the shared spinner.
        if (dateRangeType == StatisticsSynchEntity.DATE_RANGE_LAST_PERIOD) {
            lastPeriodTextNumber.setText(currentEntity.getLastPeriodValue() + "");
            setSpinnerValue(lastPeriodTypeSpinner, currentEntity.getLastPeriodType());
        } else if (dateRangeType == StatisticsSynchEntity.DATE_RANGE_PERIOD) {
            long dateFrom = currentEntity.getFromPeriodValue();
            long dateTo = currentEntity.getToPeriodValue();

            buttonDateFrom.setText(DateUtils.toVeryShortDateString(dateFrom));
            buttonDateFrom.setTag(dateFrom);
            buttonDateTo.setText(DateUtils.toVeryShortDateString(dateTo));
            buttonDateTo.setTag(dateTo);
        } else if (dateRangeType == StatisticsSynchEntity.DATE_RANGE_THIS) {
            setSpinnerValue(thisPeriodTypeSpinner, currentEntity.getThisPeriodType());
        } else if (dateRangeType == StatisticsSynchEntity.DATE_RANGE_PREV) {
            setSpinnerValue(thisPeriodTypeSpinner, currentEntity.getPrevPeriodType());
        } else if (dateRangeType == StatisticsSynchEntity.DATE_RANGE_NEXT) {
            setSpinnerValue(thisPeriodTypeSpinner, currentEntity.getNextPeriodType());
        }

        // Each saved filter gets a new row from addFilterLine, with its values set directly. The
        // row spinner's later selection callback arrives while userInteraction is false, so these
        // values stay.
        for (StatisticsSynchEntity.StatisticsReportFilter filter : currentEntity.getFilters()) {
            LinearLayout filerLine = addFilterLine();
            Spinner filterSpinner = filerLine.findViewById(R.id.filterSpinner);
            LinearLayout filterTextEditLayout = filerLine.findViewById(R.id.filterTextEditLayout);
            Spinner filterContainsSpinner = filerLine.findViewById(R.id.filterContainButton);
            EditText editText = filerLine.findViewById(R.id.valueEditText);
            TextView filterTextView = filerLine.findViewById(R.id.valueTextView);
            GridLayout colorGridLayout = filerLine.findViewById(R.id.colorGridLayout);
            LinearLayout filterNumberEditLayout = filerLine.findViewById(R.id.filterNumberTextEditLayout);
            Spinner filterNumberSpinner = filerLine.findViewById(R.id.filterNumberTextSpinner);
            EditText editNumberText = filerLine.findViewById(R.id.valueEditNumberText);
            View filterDateEditLayout = filerLine.findViewById(R.id.filterDateEditLayout);
            int filterType = filter.getFilterType();

            setSpinnerValue(filterSpinner, filterType);

            // Editor kind: 4 - text, 5 - date range, 0 - number, -1 - none
            int filterCategory = filterType == StatisticsSynchEntity.FILTER_BY_TEXT_HEADER ||
                    filterType == StatisticsSynchEntity.FILTER_BY_TEXT_COMMENT ||
                    filterType == StatisticsSynchEntity.FILTER_BY_TEXT_RESULTS ? 4 :
                    filterType == StatisticsSynchEntity.FILTER_BY_CREATION_DATE ? 5 :
                            filterType == StatisticsSynchEntity.FILTER_BY_CLIENT_INCOME ? 0 :
                                    -1;

            // Custom field types start at the booking offset, and anything at or above the client
            // offset reads client fields. % 10_000 recovers the field id, so 20007 becomes client
            // field 7. A field that is no longer found leaves the category at -1, and no value
            // editor is shown.
            if (filterType >= StatisticsSynchEntity.FILTER_BY_CUSTOM_FIELD_BOOKING) {
                CustomFieldEntity field = (filterType >= StatisticsSynchEntity.FILTER_BY_CUSTOM_FIELD_CLIENT ? CustomFieldsService.getClientFieldsHash() : CustomFieldsService
                        .getBookingFieldsHash()).get(filterType % 10_000);

                if (field != null) {
                    filterCategory = field.fldType == CustomFieldEntity.FLD_TYPE_DATE ? 5 : 4;
                }
            }

            if (filterType == StatisticsSynchEntity.FILTER_BY_SERVICE) {
                List<ServiceSynchEntity> serviceEntities = new ServiceServices().getAllServices();
                boolean[] selected = new boolean[serviceEntities.size()];
                String selectedJSON = filter.getValue();

                for (int i = 0; i < serviceEntities.size(); i++) {
                    // Service selections are matched by a substring search for each service id in
                    // the stored JSON.
                    if (selectedJSON.contains(serviceEntities.get(i).id)) {
                        selected[i] = true;
                    }
                }

                setFilterTextViewValue(filterTextView, serviceEntities, selected, "");
            } else if (filterType == StatisticsSynchEntity.FILTER_BY_HEADER) {
                List<EventHeader> events = EventHeader.getAll();
                boolean[] selected = new boolean[events.size()];
                List<String> ids = Arrays.asList(filter.getValue().split(";"));

                for (int i = 0; i < events.size(); i++) {
                    EventHeader eventHeader = events.get(i);

                    // Headers match either their uid or their old-style id, so filters saved with
                    // either form are still preselected.
                    if (ids.contains(eventHeader.uid) || ids.contains(eventHeader.getOldStyleId())) {
                        selected[i] = true;
                    }
                }

                setFilterTextViewValue(filterTextView, events, selected, "");
            } else if (filterType == StatisticsSynchEntity.FILTER_BY_MATERIAL ||
                    filterType == StatisticsSynchEntity.FILTER_BY_GOOD) {
                List<MaterialSynchEntity> materialEntities = new MaterialServices().
                        getAllMaterials(
                                filterType == StatisticsSynchEntity.FILTER_BY_MATERIAL ? 0 : 1);
                boolean[] selected = new boolean[materialEntities.size()];
                List<String> ids = Arrays.asList(filter.getValue().split(";"));

                for (int i = 0; i < materialEntities.size(); i++) {
                    if (ids.contains(materialEntities.get(i).getId())) {
                        selected[i] = true;
                    }
                }

                setFilterTextViewValue(filterTextView, materialEntities, selected, "");
            } else if (filterType == StatisticsSynchEntity.FILTER_BY_EMPLOYEE ||
                    filterType == StatisticsSynchEntity.FILTER_BY_CREATOR) {
                List<ChildAccountEntity> childs = ChildAccountEntity.getAll();
                boolean[] selected = new boolean[childs.size()];
                List<String> ids = Arrays.asList(filter.getValue().split(";"));

                for (int i = 0; i < childs.size(); i++) {
                    if (ids.contains(childs.get(i).getId())) {
                        selected[i] = true;
                    }
                }

                setFilterTextViewValue(filterTextView, childs, selected, "");
            } else if (filterType == StatisticsSynchEntity.FILTER_BY_COLOR) {
                // The color list is parsed from the stored value and drawn as swatches; the picker
                // text stays hidden once colors exist.
                setFilterColorViewValue(filterTextView, colorGridLayout, TextUtilsExt.splitToIntList(filter.getValue()));
            } else if (filterCategory == 0) {
                filterNumberSpinner.setSelection(filter.getNumberConditionId());
                editNumberText.setText(filter.getDisplayValue());
            } else if (filterCategory == 5) {
                Button buttonDateFrom = filterDateEditLayout.findViewById(R.id.buttonDateFrom);

                setButtonDate(buttonDateFrom, filter.getDateFromValue());
                buttonDateFrom.setOnClickListener(v -> onButtonDateRangeClick(v));

                Button buttonDateTo = filterDateEditLayout.findViewById(R.id.buttonDateTo);

                setButtonDate(buttonDateTo, filter.getDateToValue());
                buttonDateTo.setOnClickListener(v -> onButtonDateRangeClick(v));
            } else if (filterCategory == 4) {
                // Position 0 of the contains spinner means "contains" and position 1 the negated
                // form, which getSelectedFilters writes with a "^" prefix.
                filterContainsSpinner.setSelection(filter.getTextIsContainValue() ? 0 : 1);
                editText.setText(filter.getDisplayValue());
            }
            // Picker text is shown for list types; colors (FILTER_BY_COLOR) are handled by
            // setFilterColorViewValue.
            filterTextView.setVisibility(filterType == StatisticsSynchEntity.FILTER_BY_SERVICE ||
                    filterType == StatisticsSynchEntity.FILTER_BY_HEADER ||
                    filterType == StatisticsSynchEntity.FILTER_BY_MATERIAL ||
                    filterType == StatisticsSynchEntity.FILTER_BY_EMPLOYEE ||
                    filterType == StatisticsSynchEntity.FILTER_BY_CREATOR ||
                    filterType == StatisticsSynchEntity.FILTER_BY_GOOD ? View.VISIBLE : View.GONE);
            // Only the editor for the row's category is shown; the list types use the picker text
            // set just above.
            filterTextEditLayout.setVisibility(filterCategory == 4 ? View.VISIBLE : View.GONE);
            filterNumberEditLayout.setVisibility(filterCategory == 0 ? View.VISIBLE : View.GONE);
            filterDateEditLayout.setVisibility(filterCategory == 5 ? View.VISIBLE : View.GONE);
        }

        // Status and color are shown after the subject handler, which can set a default status
        // flag for a new report.
        updateFormColor();
        updateCompleteField();
        // The title comes last because onSubjectSpinnerItemSelected, called earlier in this
        // method, clears it.
        titleEditText.setText(currentEntity.title);
    }

    private void setExtraClientFilter() {
        // Marks the services whose id appears in the entity's ";"-separated extra client filter.
        // The label becomes the "by services" text plus their titles, and the tag their ids, which
        // buildReportFormula writes as CNTE.
        List<ServiceSynchEntity> serviceEntities = new ServiceServices().getAllServices();
        boolean[] selected = new boolean[serviceEntities.size()];
        List<String> ids = Arrays.asList(currentEntity.getExtraClientFilter().split(";"));

        for (int i = 0; i < serviceEntities.size(); i++) {
            if (ids.contains(serviceEntities.get(i).id)) {
                selected[i] = true;
            }
        }

        setFilterTextViewValue(extraClientFilterView, serviceEntities, selected, getString(R.string.byServices) + " ");
    }

    private void updateCompleteField() {
        String completeFlagText = currentEntity.getCompleteFlagText(this);

        selectStatusTextView.setText(GUIUtils.getUnderlinedString(completeFlagText));
        // The tag mirrors the entity's flags; formToEntity reads it back before building the
        // formula.
        selectStatusTextView.setTag(currentEntity.getCompleteFlags());
    }

    private void initClientCategoriesPanel() {
        // One panel is created per saved condition, the first with its joiner hidden, plus a
        // trailing empty panel for new groups. Two saved conditions give three panels; none give a
        // single panel with its joiner hidden.
        int index = 0;
        for (StatisticsSynchEntity.ClientCategoryFilter settings : currentEntity.getClientCategoriesFilters()) {
            addClientGroupFilterLine(settings, index == 0);
            index++;
        }

        addClientGroupFilterLine(null, index == 0);
    }

    private void setupClientCategoriesPanel(ViewGroup clientGroupPanel, List<ClientCategory> clientCategories) {
        TextView clientGroupTextView = clientGroupPanel.findViewById(R.id.clientGroupTextView);

        // The list in the tag is what onClick preselects, what addClientConditionJson saves and
        // what onItemSelected re-renders. The in-group condition spinner's current position
        // decides the "or", "and" or "not" wording.
        clientGroupTextView.setTag(clientCategories);
        Spinner inGroupsConditionSpinner = clientGroupPanel.findViewById(R.id.inGroupsConditionSpinner);
        int condition = inGroupsConditionSpinner.getSelectedItemPosition();

        // With no categories, the in-group spinner is hidden but keeps its space; the label text
        // is left for the caller to set.
        if (clientCategories != null && clientCategories.size() > 0) {
            setupSelectedClientGroups(clientGroupTextView, clientCategories, condition);
            inGroupsConditionSpinner.setVisibility(View.VISIBLE);
        } else {
            inGroupsConditionSpinner.setVisibility(View.INVISIBLE);
        }
    }

    private void setSpinnerValue(Spinner spinner, int value) {
        // Selects the first entry whose ItemPair value equals value. Nothing changes when the
        // spinner has no adapter yet or no entry matches.
        SpinnerAdapter adapter = spinner.getAdapter();

        if (adapter == null) {
            return;
        }
        for (int j = 0; j < adapter.getCount(); j++) {
            if (((ItemPair) spinner.getItemAtPosition(j)).value == value) {
                spinner.setSelection(j, false);
                spinner.performItemClick(null, j, j);
                break;
            }
        }
    }

    private void formToEntity() {
        // The status flags are copied from their tag before buildReportFormula runs, because it
        // reads the entity's flags for the CMPL token. buildReportFormula also rewrites the
        // entity's client category conditions and may clear its filters.
        currentEntity.title = titleEditText.getText().toString().trim();

        currentFormula = "";
        currentEntity.setCompleteFlag((Integer) selectStatusTextView.getTag());
        buildReportFormula();
        currentEntity.setFormula(currentFormula);

        // A missing operation tag becomes type 0, which saveData treats as nothing to save.
        Integer operationType = (Integer) operationLayout.getTag();

        currentEntity.type = operationType == null ? 0 : operationType;
        // The client type and date range are stored as spinner positions; neither of these
        // spinners is filtered, so positions equal the array indices.
        currentEntity.subSubjectType = subSubjectSpinner.getSelectedItemPosition();

        currentEntity.dateRangeType = dateRangeSpinner.getSelectedItemPosition();
    }

    @OnClick(R.id.makeNameButton)
    @Optional
    public void onMakeNameButtonClick() {
        // Rebuilding the name also refreshes currentFormula and the entity's client category and
        // filter state as side effects of buildReportFormula.
        String name = buildReportFormula();

        titleEditText.setText(name);
        GUIUtils.makeSnack(titleTextView, R.string.report_name_generated);
        TrackUtils.onAction(this, "BtnGenName", "Res", name);
    }

    private void onColorChoosed(List<Integer> colors) {
        // A null list means the chooser was closed without a pick; otherwise only the first color
        // is kept.
        if (colors == null) {
            return;
        }

        currentEntity.setColor(colors.get(0));
        updateFormColor();
    }

    protected void updateFormColor() {
        int color = currentEntity.getColor();
        ColorPickerPanel colorChooserPanel = this.colorChooserPanel;

        // Skips the update when the color panel view is not bound.
        if (colorChooserPanel != null) {
            colorChooserPanel.setPickedColor(color);
        }
    }

    /**
     * Returns the human-readable report name and, as a side effect, sets currentFormula to the
     * KEY:value tokens joined by "@#@". Tokens follow the order of the steps below. For clients,
     * for example, they run SSBJ, OPER, SUBJ, CNCJ, APCN, ACSF, RNGE, then the range, meeting,
     * extra client, FLTR, CMPL and ORDR tokens where they apply.
     */
    private String buildReportFormula() {
        StringBuilder result = new StringBuilder();
        List<String> formulaList = new ArrayList<>();
        Integer operationId = (Integer) operationLayout.getTag();
        ItemPair selectedSubject = (ItemPair) subjectSpinner.getSelectedItem();

        // SUBJECT_NONE, or an operation of OPERATION_NONE or none, means no report has been configured.
        if (selectedSubject.value == StatisticsSynchEntity.SUBJECT_NONE || operationId == null || operationId == StatisticsSynchEntity.OPERATION_NONE) {
            // With nothing configured, the screen closes with RESULT_CANCELED, even when this is
            // reached through onSaveInstanceState or the name button.
            setResult(RESULT_CANCELED);
            finish();
            return "";
        }

        ItemPair selectedAppointType = (ItemPair) appointmentSpinner.getSelectedItem();

        if (selectedSubject.value == StatisticsSynchEntity.SUBJECT_AVG_INVOICE) {
            result.append(getString(R.string.report_for));
            // For average invoice, the name starts with report_for minus its last character,
            // followed by a space.
            result.deleteCharAt(result.length() - 1).append(" ");
        } else if (selectedSubject.value == StatisticsSynchEntity.SUBJECT_CLIENTS) {
            ItemPair selectedClientType = (ItemPair) subSubjectSpinner.getSelectedItem();
            // The client type label is looked up by the ItemPair value, and SSBJ records the same
            // value.
            String clientTypeText = getResources().getStringArray(R.array.statistics_client_types)[selectedClientType.value];

            result.append(String.format(getString(R.string.report_for_clients), clientTypeText)).
                    append(" ");
            formulaList.add("SSBJ:" + selectedClientType.value);
        } else {
            // Other subjects start with the operation's name from statistics_operation at the
            // operation value.
            String operation = getResources().getStringArray(R.array.statistics_operation)[operationId];

            result.append(operation);
            result.append(" ");
        }

        formulaList.add("OPER:" + operationId);

        // The subject noun comes from statistics_subjects2 by subject value; client subjects use
        // the client type label instead.
        String data = getResources().getStringArray(R.array.statistics_subjects2)[selectedSubject.value];

        formulaList.add("SUBJ:" + selectedSubject.value);

        if (selectedSubject.value == StatisticsSynchEntity.SUBJECT_AVG_INVOICE) {
            addClientConditionJson(result, formulaList);
        }

        if (selectedSubject.value == StatisticsSynchEntity.SUBJECT_CLIENTS) {
            ItemPair clientSubSubjectType = (ItemPair) subSubjectSpinner.getSelectedItem();
            ItemPair appointmentCountSuffix = (ItemPair) appointCountSuffixSpinner.getSelectedItem();
            String apCount = appointmentCountTextNumber.getText().toString();

            // An empty count is recorded as "0" in both the name and APCN.
            if (TextUtils.isEmpty(apCount)) {
                apCount = "0";
            }

            // Only CLIENT_TYPE_ALL adds the appointment count phrase to the name; APCN and ACSF
            // are recorded for every client type.
            if (clientSubSubjectType.value == StatisticsSynchEntity.CLIENT_TYPE_ALL) {
                String apCountSuffix = getResources().getStringArray(R.array.appointment_count_suffix)[appointmentCountSuffix.value];

                result.append(",\n").append(getString(R.string.appointment_count_prefix)).append(" ").append(apCount).append(" ").append(apCountSuffix);
            }

            addClientConditionJson(result, formulaList);

            formulaList.add("APCN:" + apCount);
            formulaList.add("ACSF:" + appointmentCountSuffix.value);
        } else {
            result.append(data);
        }

        ItemPair dateRange = (ItemPair) dateRangeSpinner.getSelectedItem();

        formulaList.add("RNGE:" + dateRange.value);
        if (dateRange.value == StatisticsSynchEntity.DATE_RANGE_LAST_PERIOD) {
            result.append(" ").append(dateRange.title);
            result.append(" ");
            result.append(lastPeriodTextNumber.getText());
            result.append(" ");
            result.append(lastPeriodTypeSpinner.getSelectedItem().toString());
            result.append(" ");
            // The period is converted to days with fixed lengths: "2" weeks gives LAST:14 and "1"
            // month LAST:30. Text that doesn't parse counts as 0.
            int daysCount = GUIUtils.safeParse(lastPeriodTextNumber.getText().toString(), 0);

            switch (lastPeriodTypeSpinner.getSelectedItemPosition()) {
                case 0: // Days
                    break;
                case 1: // Weeks
                    daysCount *= 7;
                    break;
                case 2: // Months
                    daysCount *= 30;
                    break;
                case 3: // Years
                    daysCount *= 365;
                    break;
                default:
                    daysCount = 0;
            }
            formulaList.add("LAST:" + daysCount);
        } else if (dateRange.value == StatisticsSynchEntity.DATE_RANGE_PERIOD) {
            result.append(" ").append(dateRange.title);
            result.append(" ");
            result.append(buttonDateFrom.getText());
            result.append("-");
            result.append(buttonDateTo.getText());
            result.append(" ");
            // FROM and TOTO carry the button tags as millis, while the name shows the buttons'
            // short date text.
            formulaList.add("FROM:" + buttonDateFrom.getTag());
            formulaList.add("TOTO:" + buttonDateTo.getTag());
        } else if (dateRange.value == StatisticsSynchEntity.DATE_RANGE_THIS) {
            result.append(" ").append(dateRange.title);
            result.append(" ");
            result.append(thisPeriodTypeSpinner.getSelectedItem().toString());
            result.append(" ");
            formulaList.add("THIS:" + ((ItemPair) thisPeriodTypeSpinner.getSelectedItem()).value);
        } else if (dateRange.value == StatisticsSynchEntity.DATE_RANGE_PREV) {
            result.append(" ").append(dateRange.title);
            result.append(" ");
            result.append(thisPeriodTypeSpinner.getSelectedItem().toString());
            result.append(" ");
            formulaList.add("PREV:" + ((ItemPair) thisPeriodTypeSpinner.getSelectedItem()).value);
        } else if (dateRange.value == StatisticsSynchEntity.DATE_RANGE_NEXT) {
            result.append(" ").append(dateRange.title);
            result.append(" ");
            result.append(thisPeriodTypeSpinner.getSelectedItem().toString());
            result.append(" ");
            formulaList.add("NEXT:" + ((ItemPair) thisPeriodTypeSpinner.getSelectedItem()).value);
        }

        // Meeting type is recorded only for CLIENT_TYPE_ALL, and not for APPOINTMENT_DOES_NOT_MATTER.
        if (selectedSubject.value == StatisticsSynchEntity.SUBJECT_CLIENTS) {
            // The meeting type joins the name only for clients of type all with a meeting choice
            // other than "does not matter".
            if (((ItemPair) subSubjectSpinner.getSelectedItem()).value == StatisticsSynchEntity.CLIENT_TYPE_ALL &&
                    selectedAppointType.value != StatisticsSynchEntity.APPOINTMENT_DOES_NOT_MATTER) {
                result.append(", ");
                result.append(selectedAppointType.title);
                result.append(" ");
                formulaList.add("APTM:" + selectedAppointType.value);
            }
        } else {
            result.append(" ");
        }

        // The extra client conditions count only while both the service filter view and the
        // meeting row are visible. CNTS is skipped when the start tag is 0, and CNTE when no
        // services are chosen.
        if (extraClientFilterView.getVisibility() == View.VISIBLE &&
                meetingHappenedLayout.getVisibility() == View.VISIBLE) {
            if ((long) extraClientStartDateView.getTag() != 0) {
                result.append(" " + getString(R.string.time_from_text) + " " + extraClientStartDateView.getText());
                formulaList.add("CNTS:" + extraClientStartDateView.getTag());
            }
            if (!TextUtils.isEmpty((String) extraClientFilterView.getTag())) {
                result.append(" " + extraClientFilterView.getText());
                formulaList.add("CNTE:" + (String) extraClientFilterView.getTag());
            }
        }

        // getSelectedFilters adds the FLTR token itself; when it returns no text, the entity's
        // stored filters are cleared.
        String conditions = getSelectedFilters(formulaList);

        if (conditions.length() > 0) {
            result.append(", ");
            result.append(conditions);
        } else {
            currentEntity.clearFilters();
        }

        // CMPL is written only while the status row is visible and at least one flag is set.
        if (completedLayout.getVisibility() == View.VISIBLE && currentEntity.getCompleteFlags() != 0) {
            result.append(", ");
            result.append(getString(R.string.status)).append(": ").append(currentEntity.getCompleteFlagText(this));
            result.append(" ");
            formulaList.add("CMPL:" + currentEntity.getCompleteFlags());
        }

        // Sort order is recorded only for the list and monthly operations.
        if (operationId == StatisticsSynchEntity.OPERATION_LIST || operationId == StatisticsSynchEntity.OPERATION_LIST_MONTHLY || operationId == StatisticsSynchEntity.OPERATION_TABLE_MONTHLY) {
            formulaList.add("ORDR:" + ((ItemPair) orderBySpinner.getSelectedItem()).value);
        }

        // The tokens are joined with "@#@"; the KEY:value order above is the order they appear in.
        currentFormula = TextUtils.join("@#@", formulaList);

        // The name is lowercased, then its first letter is capitalized and " , " is collapsed to
        // ", ". For example, "Sum Services , status" becomes "Sum services, status".
        String s = result.toString().toLowerCase();

        if (s.length() > 0) {
            return s.substring(0, 1).toUpperCase() + s.substring(1).replace(" , ", ", ");
        } else {
            return "";
        }
    }

    /**
     * Rebuilds the entity's client category conditions from the panels, appends their text to
     * result and adds a CNCJ token to listResult.
     */
    private synchronized void addClientConditionJson(StringBuilder result, List<String> listResult) {
        currentEntity.clearClientCategoriesFilters();
        int i = 0;

        for (ViewGroup clientGroupPanel : clientConditionPanels) {
            TextView clientGroupTextView = clientGroupPanel.findViewById(R.id.clientGroupTextView);
            String categoriesText = clientGroupTextView.getText().toString();
            @SuppressWarnings("unchecked")
            List<ClientCategory> categoryList = (List<ClientCategory>) clientGroupTextView.getTag();

            // Panels with no label text or no chosen categories are skipped and don't count toward
            // the joiner index.
            if (TextUtils.isEmpty(categoriesText) || categoryList == null || categoryList.size() <= 0) {
                continue;
            }

            Spinner groupConditionSpinner = clientGroupPanel.findViewById(R.id.groupConditionSpinner);
            int groupConditionType = groupConditionSpinner.getSelectedItemPosition();

            // Every counted panel after the first is preceded by its joiner word from
            // statistics_condition1. Panels A and B with joiner position 1 give " (A)  <joiner 1>
            // (B) ".
            if (i > 0) {
                result.append(" ").append(getResources().getStringArray(R.array.statistics_condition1)[groupConditionType]);
            }
            result.append(" (").append(categoriesText).append(") ");

            Spinner inGroupsConditionSpinner = clientGroupPanel.findViewById(R.id.inGroupsConditionSpinner);
            int inGroupConditionType = inGroupsConditionSpinner.getSelectedItemPosition();

            currentEntity.addClientCategoriesFilter(categoryList, inGroupConditionType, groupConditionType);
            i++;
        }
        String categoriesJson = currentEntity.getClientCategoriesJSON().toString();

        // The CNCJ token is added whenever the JSON text is non-empty.
        if (categoriesJson.length() > 0) {
            listResult.add("CNCJ:" + categoriesJson);
        }
    }

    private String getSelectedFilters(List<String> list) {
        StringBuilder result = new StringBuilder();
        StringBuilder resultParams = new StringBuilder("FLTR:");

        for (int i = 0; i < filterListLayout.getChildCount(); i++) {
            View filterLine = filterListLayout.getChildAt(i);

            if (filterLine instanceof LinearLayout) {
                Spinner filterSpinner = filterLine.findViewById(R.id.filterSpinner);

                // A row still at its first spinner entry is skipped.
                if (filterSpinner.getSelectedItemPosition() <= 0) {
                    continue;
                }

                Spinner containsSpinner = filterLine.findViewById(R.id.filterContainButton);
                EditText editText = filterLine.findViewById(R.id.valueEditText);
                Spinner filterNumberSpinner = filterLine.findViewById(R.id.filterNumberTextSpinner);
                EditText editNumberText = filterLine.findViewById(R.id.valueEditNumberText);
                TextView filterTextView = filterLine.findViewById(R.id.valueTextView);
                ItemPair selectedFilter = (ItemPair) filterSpinner.getSelectedItem();
                boolean append = true;
                String params = "";

                // For types 1, 6, 4 and 5, an empty picker text adds neither readable text nor a
                // token.
                if (selectedFilter.value == 1 &&
                        filterTextView.getText().length() == 0) {
                    append = false;
                } else if (selectedFilter.value == 6 &&
                        filterTextView.getText().length() == 0) {
                    append = false;
                } else if (selectedFilter.value == 4 &&
                        filterTextView.getText().length() == 0) {
                    append = false;
                } else if (selectedFilter.value == 5 &&
                        filterTextView
                                .getText().length() == 0) {
                    append = false;
                } else if (selectedFilter.value == 12) {
                    params = (String) filterTextView.getTag();
                    result.append(", ");
                } else {
                    result.append(filterSpinner.getSelectedItem().toString());
                    result.append(": ");

                    String textValue = editText.getText().toString().trim();
                    String numberValue = editNumberText.getText().toString().trim();

                    // A row's value source is checked in this order: text, then number, then
                    // picker text, then the date range for type 10 or date custom fields.
                    if (textValue.length() != 0) {
                        int position = containsSpinner.getSelectedItemPosition();

                        // "^" marks the negated text match and is stored in front of the text.
                        params = (position == 0 ? "" : "^") + textValue;
                        if (position != 0) {
                            result.append(getResources().getStringArray(R.array.contains)[position]).append(" ");
                        }
                        result.append("'").append(textValue).append("'");
                    } else if (numberValue.length() != 0) {
                        // Double.MAX_VALUE stands for "did not parse", and such a row is left out
                        // of the FLTR token.
                        double number = GUIUtils.safeParseD(numberValue, Double.MAX_VALUE);

                        if (number == Double.MAX_VALUE) {
                            continue;
                        }
                        int position = filterNumberSpinner.getSelectedItemPosition();

                        // The number spinner positions map to >=, >, <= and <. Position 1 with 100
                        // gives ">100.0", since the parsed double is appended.
                        params = (position == 0 ? ">=" : (position == 1 ? ">" : (position == 2 ?
                                "<=" :
                                "<"))) + number;
                        result.append(getResources().getStringArray(R.array.numConditions)[position]).append(" ");
                        result.append(numberValue);
                    } else if (filterTextView.getText().length() != 0) {
                        params = (String) filterTextView.getTag();
                        result.append(filterTextView.getText());
                    } else if (selectedFilter.value == 10 || (selectedFilter.field != null && selectedFilter.field.fldType == CustomFieldEntity.FLD_TYPE_DATE)) {
                        Button filterDateFrom = filterLine.findViewById(R.id.buttonDateFrom);
                        Button filterDateTo = filterLine.findViewById(R.id.buttonDateTo);

                        result.append(filterDateFrom.getText());
                        result.append("-");
                        result.append(filterDateTo.getText());
                        result.append(" ");
                        // A date range is stored as "from;to" in millis, taken from the row's
                        // button tags.
                        params = filterDateFrom.getTag() + ";" + filterDateTo.getTag();
                    }
                    result.append(", ");
                }
                if (append) {
                    resultParams.append("{").append(selectedFilter.value).append("@%@").append(params).append("}@");
                }
            }
        }

        // Cuts the trailing ", " from the text and the final "@" from the token. The token is
        // added only when some readable text exists.
        if (result.length() > 0) {
            result.setLength(result.length() - 2);
            resultParams.setLength(resultParams.length() - 1);
            list.add(resultParams.toString());
        }

        return result.toString();
    }

    private void initEntity() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // A report passed in the "report" extra is edited in place.
            currentEntity = (StatisticsSynchEntity) extras.get("report");
        }

        if (currentEntity == null) {
            // A new report starts requiring status 1, the same default
            // onSubjectSpinnerItemSelected applies for new reports.
            currentEntity = new StatisticsSynchEntity();
            currentEntity.setCompleteFlag(1);
        }
    }

    @Override
    public boolean validateData() {
        // Generates a name when the title is empty; validation itself always passes.
        ensureHasTitle();
        return true;
    }

    @Override
    public void saveData() {
        // The widgets are copied into the entity first. Type 0 means no operation was set, and the
        // screen closes with RESULT_CANCELED.
        formToEntity();

        if (currentEntity.type == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The user is asked only when the formula changed but the title didn't, since the old name
        // may no longer describe the report. "Ignore" saves as is; "correct" regenerates the name
        // first.
        if (!TextUtils.equals(currentEntity.toJSON().toString(), initialFormula) && currentEntity.title.equals(initialTitle)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setCancelable(true);
            builder.setTitle(R.string.attention);
            builder.setMessage(getString(R.string.report_formula_changed_not_title));

            builder.setNegativeButton(getString(R.string.ignore), (dialog, which) -> {
                doSave();
                TrackUtils.onAction(this, "SaveOldName");
                dialog.cancel();
            });
            builder.setPositiveButton(getString(R.string.correct_it), (dialog, which) -> {
                onMakeNameButtonClick();
                // formToEntity runs again so the regenerated title reaches the entity before
                // doSave.
                formToEntity();
                doSave();
                dialog.cancel();
            });

            builder.show();
        } else {
            doSave();
        }
    }

    private void ensureHasTitle() {
        if (TextUtils.isEmpty(titleEditText.getText())) {
            onMakeNameButtonClick();
        }
    }

    private void doSave() {
        if (TextUtils.isEmpty(currentEntity.uid)) {
            // A report without a uid gets position -1 before it is handed to ExtrasServices.save.
            currentEntity.position = -1;
        }

        ExtrasServices.save(currentEntity);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> view, View spinner, int itemId, long l) {
        // The second argument is the selected item's view, whose parent is the Spinner; that
        // parent's id tells which spinner fired. A null view is ignored.
        if (spinner == null) {
            return;
        }

        ViewGroup parent = (ViewGroup) spinner.getParent();

        // Only an in-group condition change is handled: the panel's label is re-rendered with the
        // new "or", "and" or "not" wording.
        if (parent.getId() == R.id.inGroupsConditionSpinner) {
            ViewGroup panel = (ViewGroup) parent.getParent();
            TextView clientGroupTextView = panel.findViewById(R.id.clientGroupTextView);

            @SuppressWarnings("unchecked")
            List<ClientCategory> categoryList = (List<ClientCategory>) clientGroupTextView.getTag();

            setupClientCategoriesPanel(panel, categoryList);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Spinner entry whose toString gives the title that ArrayAdapter shows. value is the entry's
     * index in the resource array, or a custom field id plus its offset. field is set only for
     * custom field entries.
     */
    private static class ItemPair {
        public String title;
        public int value;
        private final CustomFieldEntity field;

        public ItemPair(String title, int value) {
            this(title, value, null);
        }

        public ItemPair(String title, int value, CustomFieldEntity field) {
            this.title = title;
            this.value = value;
            this.field = field;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
