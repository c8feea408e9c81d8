/*
 * Lets the user pick an employee, a service and a start time, then runs a chain of checks that
 * tells whether an online booking for that slot would be accepted, and explains the first problem
 * found. CheckEntity holds the chosen values and is shared by every picker; each picker writes
 * into it and calls entityToForm to refresh the labels and hide the previous result. startCheck
 * builds a ResultChecker over the same CheckEntity, maps its code to a text and colour, and stores
 * the code in the result view's tag. Tapping an error result lets gotoProblem open the screen
 * where that problem can be changed.
 */
package guru.gnom_dev.ui.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.common.primitives.Ints;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.ServiceDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DiagnosticsResult;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceOnlineBookingActivity;
import guru.gnom_dev.ui.activities.settings.ServiceEditActivity;
import guru.gnom_dev.ui.controls.ColorBadgeView;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Activity for online schedule checking
 */
public class CheckOnlineScheduleActivity extends GnomActionBarActivity {
    /**
     * Request code for the service chooser; onActivityResult matches on it to read the
     * selectedJSON extra.
     */
    private static final int SERVICES_SELECT_ACTIVITY = 23;

    @BindView(R.id.employeeLayoutDiagnostics)
    LinearLayout employeeLayout;

    @BindView(R.id.employeesTextView)
    TextView employeesTextView;
    @BindView(R.id.serviceTextView)
    TextView serviceTextView;
    @BindView(R.id.dateFromTextView)
    TextView dateTextView;
    @BindView(R.id.timeFromTextView)
    TextView timeTextView;

    @BindView(R.id.actionButton)
    Button actionButton;
    @BindView(R.id.resultPanel)
    LinearLayout resultPanel;
    @BindView(R.id.resultTextView)
    TextView resultTextView;

    /**
     * Current selection shared by all click handlers and by ResultChecker; a new instance is
     * created only in init.
     */
    CheckEntity entity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_online_schedule);
        setTitle(getString(R.string.diagnostics));

        init();
        // Starts a data sync on open, because checkSynch reports SYNCH_PROBLEM whenever the last sync is
        // more than an hour old.
        DataSynchService.start(this, true);
    }

    private void init() {
        entity = new CheckEntity();

        // The employee row is shown only when at least one employee account exists; without it
        // employeeId keeps its default 0.
        employeeLayout.setVisibility(ChildAccountEntity.getEmployeeCount() == 0 ? View.GONE : View.VISIBLE);
        // tomorrow at 14:00
        entity.startDt = DateUtils.getTomorrowStart() + 50400000L;
        resultPanel.setVisibility(View.GONE);
        entityToForm();
    }

    @Optional
    @OnClick(R.id.employeePanel)
    public void onEmployeePanelClick(View caller) {
        formToEntity();

        final List<ChildAccountEntity> employees = ChildAccountEntity.getAllEmployees();
        (new CustomAlertDialog<ChildAccountEntity>()).setUp(this, employees,
                (childAccount, viewHolder) -> {
                    // Rows with a negative id show only the title, with no shortcut and no colour
                    // badge. Otherwise shortcut and title are joined with ", " when both are
                    // non-empty, e.g. shortcut "AB" and title "Main" give "AB, Main".
                    TextView titleTextView = (TextView) viewHolder.findViewById(R.id.titleTextView);
                    String shortcut = childAccount.getShortcut();
                    if (!TextUtils.isEmpty(shortcut) && !TextUtils.isEmpty(childAccount.getTitle()))
                        shortcut += ", ";
                    titleTextView.setText(((childAccount.id < 0) ? "" : shortcut) + childAccount.getTitle());

                    ColorBadgeView colorBadgeView = (ColorBadgeView) viewHolder.findViewById(R.id.colorBadgeView);
                    colorBadgeView.setVisibility(childAccount.id < 0 ? View.GONE : View.VISIBLE);
                    colorBadgeView.setShowColorIdx(false);
                    colorBadgeView.setColor(childAccount.getColor());
                },
                (selectedAccounts) -> {
                    // Only the first selected account is used. Re-applying the stored JSON passes
                    // the new employeeId into the service's employee list.
                    entity.employeeId = selectedAccounts.get(0).id;
                    entity.setServiceJson(entity.getServiceJson());
                    entityToForm();
                }
        ).show();
    }

    @Optional
    @OnClick(R.id.serviceLayout)
    public void onServiceLayoutClick(View caller) {
        formToEntity();

        Intent serviceIntent = new Intent(this, ChooseServiceListActivity.class);
        // The chooser gets showAll=1 and returns the picked service as JSON, read in
        // onActivityResult.
        serviceIntent.putExtra("showAll", 1);
        startActivityForResult(serviceIntent, SERVICES_SELECT_ACTIVITY);
    }

    @Optional
    @OnClick(R.id.dateFromLayout)
    public void onDateClick(View caller) {
        formToEntity();

        Calendar c = DateUtils.mkCalendar();
        c.setTimeInMillis(entity.startDt);
        DatePickerDialog datePickerDialog = new DatePickerDialog(GUIUtils.getContextForDatePicker(this),
                (picker, year, monOfYear, dayOfMonth) -> {
                    // The new date keeps the hour and minute of the current startDt. A choice less
                    // than one hour ahead of now is dropped without a message and the old date
                    // stays; e.g. at 13:30, picking today with a 14:00 start is only 30 minutes
                    // ahead and is ignored.
                    Calendar r = DateUtils.mkCalendar();
                    r.setTimeInMillis(entity.startDt);
                    r.set(Calendar.YEAR, year);
                    r.set(Calendar.MONTH, monOfYear);
                    r.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    long millis = r.getTimeInMillis();
                    if (millis - System.currentTimeMillis() > 3600000L) {
                        entity.startDt = millis;
                        entityToForm();
                    }
                },
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.show();
    }

    @Optional
    @OnClick(R.id.timeLayout)
    public void onTimeClick(View caller) {
        formToEntity();

        String title = getString(R.string.start_text);
        int[] mins = DateUtils.getHourAndMinute(entity.startDt);
        TimePickerDialogInterface timePickerDialogInterface = TimePickerDialogFactory.createTimePickerDialog(
                this,
                (view, hourOfDay, minute) -> {
                    // Minutes since midnight are turned into milliseconds on the current day:
                    // 14:30 gives (14*60+30)*60*1000 = 52,200,000 ms after day start. The int
                    // product fits, since 23:59 gives 86,340,000. The same one-hour rule as the
                    // date picker applies.
                    long millis = DateUtils.getDayStart(entity.startDt) + (hourOfDay * 60 + minute) * 60 * 1000;
                    if (millis - System.currentTimeMillis() > 3600000L) {
                        entity.startDt = millis;
                        entityToForm();
                    }
                },
                mins[0], mins[1]
        );
        timePickerDialogInterface.setPermanentTitle(title);
        timePickerDialogInterface.show();
    }

    @Optional
    @OnClick(R.id.actionButton)
    public void startCheck(View sender) {
        // The service is tested before anything else, so with no service only a snack is shown and
        // the result panel stays hidden.
        if (entity.getService() == null) {
            GUIUtils.makeSnack(this, getString(R.string.error_empty_field));
            return;
        }
        formToEntity();
        resultPanel.setVisibility(View.VISIBLE);
        final ResultChecker checker = new ResultChecker(entity);
        // check may start a data sync as a side effect when the last sync is stale.
        int check = checker.check();
        int resultColorId = ResultChecker.getResultColorId(check);
        String resultText = ResultChecker.getCheckString(this, check);

        // Error results are underlined and keep their check code in the tag so gotoProblem can
        // open the matching screen. Other results get tag -1, which gotoProblem ignores, so
        // neutral results such as TIME_IS_OCCUPIED lead nowhere when tapped.
        resultTextView.setText(resultColorId == GUIUtils.getThemeColor(this, R.attr.error) ?
                GUIUtils.getUnderlinedString(resultText) : resultText);
        resultTextView.setTextColor(ContextCompat.getColor(this, resultColorId));
        resultTextView.setTag(resultColorId != GUIUtils.getThemeColor(this, R.attr.error) ? -1 : check);
    }

    @Optional
    @OnClick(R.id.resultTextView)
    public void gotoProblem(View sender) {
        // The tag is written by startCheck: either a check code or -1.
        int checkCode = (int) sender.getTag();
        if (checkCode == -1)
            return; //hasn't problem

        Intent intent = ResultChecker.getTargetIntent(this, checkCode, entity);
        if (intent != null) {
            // For OVER_RANGE and SET_MAIN_DEVICE the target is PreferenceOnlineBookingActivity. This screen is then
            // closed with finishCancel instead of starting that intent.
            if (intent.getComponent().getClassName().contains("PreferenceOnlineBookingActivity"))
                finishCancel();
            else
                startActivity(intent);
        }
    }

    private void formToEntity() {

    }

    private void entityToForm() {
        // Rewrites every label from entity and hides the result, so a verdict for earlier inputs
        // is not left on screen.
        employeesTextView.setText(entity.getEmployeeText());
        serviceTextView.setText(entity.getServiceText());
        dateTextView.setText(DateUtils.toLongNoYearDateString(this, entity.startDt, false));
        timeTextView.setText(DateUtils.toTimeString(entity.startDt));
        resultPanel.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the service chooser's request with non-null data is handled; resultCode is not
        // examined. Any failure while applying the JSON is saved through ErrorServices and the
        // labels are not refreshed.
        if (requestCode == SERVICES_SELECT_ACTIVITY && data != null) {
            try {
                entity.setServiceJson(data.getStringExtra("selectedJSON"));
                entityToForm();
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }
    }

    /**
     * Mutable selection: employeeId (0 means no specific employee), serviceId taken from the
     * chosen JSON, and startDt in epoch milliseconds. serviceJson is kept so the employee picker
     * can apply it again, and currentServiceEmployees is the list checkEmployee tests for free
     * time.
     */
    private class CheckEntity {
        public int employeeId = 0;
        public String serviceId;
        public long startDt;

        private String serviceJson;
        private ArrayList currentServiceEmployees;

        public String getServiceText() {
            ServiceSynchEntity serviceSynchEntity = getService();
            if (serviceSynchEntity == null)
                return "";
            // The label is the service title plus its duration, which is stored in minutes and
            // converted to milliseconds for formatting; e.g. duration 90 becomes 5,400,000.
            String endDate = DateUtils.millisecondsToString(CheckOnlineScheduleActivity.this,
                    serviceSynchEntity.duration * 60 * 1000, false, true);
            return serviceSynchEntity.getTitleForList() + ", " + endDate;
        }

        public String getEmployeeText() {
            return ChildAccountEntity.getNameById(employeeId);
        }

        public void setServiceJson(String serviceJson) {
            this.serviceJson = serviceJson;

            // Null or empty JSON clears serviceId, so getService returns null and startCheck
            // refuses to run.
            if (!TextUtils.isEmpty(this.serviceJson)) {
                // The JSON is parsed through a BookingSynchEntity and only its first service is
                // used; a list with no services leaves serviceId null.
                BookingSynchEntity bookingEntity = new BookingSynchEntity();
                bookingEntity.setServicesJson(serviceJson );
                ServiceSynchEntity serviceSynchEntity =
                        bookingEntity.getServicesCount() > 0 ? bookingEntity.getServiceAt(0) : null;

                if (serviceSynchEntity == null) {
                    serviceId = null;
                    return;
                }

                currentServiceEmployees = new ArrayList();
                // The list is seeded with the employee chosen at this moment. Picking another
                // employee later rebuilds it, because the employee picker calls this method again.
                currentServiceEmployees.add(employeeId);

                // This local reads back the field filled just above.
                ArrayList currentServiceEmployees = getCurrentServiceEmployees();
                List<ChildAccountEntity> entities = ChildAccountEntity.getAll();
                // The interval is [startDt, startDt + duration minutes]; e.g. a 60-minute service
                // ends 3,600,000 ms after startDt. It uses startDt as it is at the moment of this
                // call; changing the date or time afterwards does not rebuild the list.
                serviceSynchEntity.addRequiredEmpsAndRes(currentServiceEmployees, entities,
                        new long[]{startDt, startDt + serviceSynchEntity.duration * 60 * 1000});

                serviceId = serviceSynchEntity.id;
            } else {
                serviceId = null;
            }
        }

        public String getServiceJson() {
            return serviceJson;
        }

        public ServiceSynchEntity getService() {
            if (serviceId == null)
                return null;
            // Looked up from ServiceDA on each call, so one check run reads the service several
            // times.
            return ServiceDA.getInstance().getServiceById(serviceId, false);
        }

        public ArrayList<Integer> getCurrentServiceEmployees() {
            return currentServiceEmployees;
        }
    }

    /**
     * Runs the ordered checks on one CheckEntity and maps a result code to text, colour and a
     * follow-up screen. The mapping methods are static, so startCheck and gotoProblem use them
     * without a checker instance.
     */
    private static class ResultChecker {
        private CheckEntity entity;

        public ResultChecker(CheckEntity entity) {
            this.entity = entity;
        }

        public static String getCheckString(Context context, int check) {
            try {
                switch (check) {
                    case DiagnosticsResult.OK:
                        return context.getString(R.string.available);
                    case DiagnosticsResult.SYNCH_PROBLEM:
                        return context.getString(R.string.no_synch);
                    case DiagnosticsResult.OVER_RANGE:
                        // The OVER_RANGE and SET_MAIN_DEVICE texts name the problem, then the
                        // settings path to the option to change, as settings/online
                        // booking/option.
                        return String.format("%s: %s\n\n%s\n%s/%s/%s",
                                context.getString(R.string.problem),
                                context.getString(R.string.action_settings),
                                context.getString(R.string.check),
                                context.getString(R.string.action_settings),
                                context.getString(R.string.activity_settings_onlinebook_text),
                                OrderServices.getBookingPeriodData().getTitle(context)
                                );

                    case DiagnosticsResult.SET_MAIN_DEVICE:
                        return String.format("%s: %s\n\n%s\n%s/%s/%s",
                                context.getString(R.string.problem),
                                context.getString(R.string.action_settings),
                                context.getString(R.string.check),
                                context.getString(R.string.action_settings),
                                context.getString(R.string.activity_settings_onlinebook_text),
                                context.getString(R.string.prefs_process_orders_this_device)
                                );
                    case DiagnosticsResult.EMPLOYEE_NOT_ONLINE:
                        return String.format("%s: %s\n\n%s %s %s",
                                context.getString(R.string.problem),
                                context.getString(R.string.employee),
                                context.getString(R.string.check),
                                context.getString(R.string.field),
                                context.getString(R.string.availableOnline)
                        );
                    case DiagnosticsResult.EMPLOYEE_NOT_FOR_SERVICE:
                        return String.format("%s: %s\n\n%s %s %s",
                                context.getString(R.string.problem),
                                context.getString(R.string.service),
                                context.getString(R.string.check),
                                context.getString(R.string.field),
                                context.getString(R.string.employees)
                        );
                    case DiagnosticsResult.SERVICE_NOT_ONLINE:
                        return String.format("%s: %s\n\n%s %s %s",
                                context.getString(R.string.problem),
                                context.getString(R.string.service),
                                context.getString(R.string.check),
                                context.getString(R.string.field),
                                context.getString(R.string.availableOnline)
                        );
                    case DiagnosticsResult.NO_EVENT_FOR_GROUP_SERVICE:
                        return String.format("%s: %s\n\n%s",
                                context.getString(R.string.problem),
                                context.getString(R.string.group_service),
                                context.getString(R.string.schedule_event_for_group_service));
                    case DiagnosticsResult.TIME_IS_OCCUPIED:
                        return String.format("%s: \n\n%s %s %s",
                                context.getString(R.string.activity_settings_schedule_text),
                                context.getString(R.string.time),
                                context.getString(R.string.not).toLowerCase(),
                                context.getString(R.string.available).toLowerCase());
                    case DiagnosticsResult.NO_SERVICE:
                        return String.format("%s %s",
                                context.getString(R.string.error_empty_field),
                                context.getString(R.string.service));
                    case DiagnosticsResult.NO_EMPLOYEE:
                        return String.format("%s %s",
                                context.getString(R.string.error_empty_field),
                                context.getString(R.string.employee));
                    default:
                        // Unknown codes show the generic failure text followed by the numeric
                        // code.
                        return context.getString(R.string.operation_failed) + ": " + check;
                }
            } catch (Exception ex) {
                // A failure while building the text is saved and its message is shown instead.
                ErrorServices.save(ex);
                return ex.getMessage();
            }
        }

        /**
         * OK uses the app accent, SYNCH_PROBLEM and TIME_IS_OCCUPIED a neutral colour, everything else the error colour.
         * startCheck compares against the error colour to decide underline and tap target.
         */
        public static int getResultColorId(int check) {
            switch (check) {
                case DiagnosticsResult.OK:
                    return R.color.apptheme_color;
                case DiagnosticsResult.SYNCH_PROBLEM:
                case DiagnosticsResult.TIME_IS_OCCUPIED:
                    return GUIUtils.getThemeColor(GnomApplication.getInstance().getApplicationContext(), R.attr.fore_color_descr_def);
                default:
                    return GUIUtils.getThemeColor(GnomApplication.getInstance().getApplicationContext(), R.attr.error);
            }
        }

        /**
         * OVER_RANGE and SET_MAIN_DEVICE open online booking settings. EMPLOYEE_NOT_ONLINE opens the list of kind 14. Codes
         * EMPLOYEE_NOT_FOR_SERVICE to NO_EVENT_FOR_GROUP_SERVICE open the editor for the current service. Any other code gives null, so a tap does
         * nothing.
         */
        public static Intent getTargetIntent(Context context, int checkCode, CheckEntity entity) {
            Intent intent = null;
            if (checkCode == DiagnosticsResult.OVER_RANGE) {
                intent = new Intent(context, PreferenceOnlineBookingActivity.class);
            } else if  (checkCode == DiagnosticsResult.SET_MAIN_DEVICE) {
                intent = new Intent(context, PreferenceOnlineBookingActivity.class);
            } else if  (checkCode == DiagnosticsResult.EMPLOYEE_NOT_ONLINE) {
                intent = new Intent(context, PlainListActivity.class);
                intent.putExtra("kind", PlainListActivity.KIND_EMPLOYEES);
            } else if  (checkCode == DiagnosticsResult.EMPLOYEE_NOT_FOR_SERVICE || checkCode == DiagnosticsResult.SERVICE_NOT_ONLINE || checkCode == DiagnosticsResult.NO_EVENT_FOR_GROUP_SERVICE ) {
                intent = new Intent(context, ServiceEditActivity.class);
                // The service is reloaded through getService and handed to the editor as the
                // entity extra.
                intent.putExtra("entity", entity.getService());
            }

            return intent;
        }

        /**
         * The first non-zero code wins, so the order sets which problem is reported. checkTime
         * runs last and reads service.duration without a null test. It depends on checkEmployee
         * and checkService having already returned NO_SERVICE for a missing service.
         */
        public int check() {
            int checkCode;
            // Sync is tested first, so a stale database hides every other problem until a newer
            // sync time is saved.
            checkCode = checkSynch();
            if (checkCode != DiagnosticsResult.OK)
                return checkCode;
            checkCode = checkDate(entity);
            if (checkCode != DiagnosticsResult.OK)
                return checkCode;
            checkCode = checkDevice();
            if (checkCode != DiagnosticsResult.OK)
                return checkCode;
            checkCode = checkEmployee(entity);
            if (checkCode != DiagnosticsResult.OK)
                return checkCode;
            checkCode = checkService(entity);
            if (checkCode != DiagnosticsResult.OK)
                return checkCode;

            checkCode = checkTime(entity);
            if (checkCode != DiagnosticsResult.OK)
                return checkCode;

            return DiagnosticsResult.OK;
        }

        private int checkService(CheckEntity entity) {
            ServiceSynchEntity service = entity.getService();
            if (service == null) {
                // The missing service id is tracked before returning NO_SERVICE.
                TrackUtils.onAction(this, "CheckError", "service", "" + entity.serviceId);
                return DiagnosticsResult.NO_SERVICE;
            }
            // A private service yields SERVICE_NOT_ONLINE before any group test.
            if (service.isPrivate)
                return DiagnosticsResult.SERVICE_NOT_ONLINE;
            // A group service needs an existing booking for this employee that contains the
            // service, has status 0 and has fewer clients than the group size. The search runs
            // from startDt to one hour after it.
            if (service.getGroupSize() > 0) {
                int[] empId = {entity.employeeId};
                List<BookingSynchEntity> bookings = BookingDA.getInstance().getBookings(entity.startDt,
                        entity.startDt + 3600000L, empId);
                boolean found = false;

                for (BookingSynchEntity bookingEntity : bookings) {
                    // A booking qualifies only if it contains this service, has STATUS_NONE and
                    // still has a free place; e.g. with group size 5, a booking with 4 clients
                    // qualifies and one with 5 does not.
                    if (bookingEntity.getServiceById(service.getId()) != null && bookingEntity.getStatus() == BookingSynchEntity.STATUS_NONE &&
                            bookingEntity.getClientsCount() < service.getGroupSize()) {
                        found = true;
                        break;
                    }
                }

                if (!found)
                    return DiagnosticsResult.NO_EVENT_FOR_GROUP_SERVICE;
            }
            return DiagnosticsResult.OK;
        }

        private int checkTime(CheckEntity entity) {
            ServiceSynchEntity service = entity.getService();

            // Only the chosen employee is tested here, while checkEmployee tested the whole list
            // built in setServiceJson.
            int duration = service.duration;
            List<Integer> currentBookEmployees = new ArrayList<>();
            currentBookEmployees.add(entity.employeeId);
            return ScheduleSettings.isAvailable(currentBookEmployees, entity.startDt, duration) ? DiagnosticsResult.OK : DiagnosticsResult.TIME_IS_OCCUPIED;
        }

        private int checkEmployee(CheckEntity entity) {
            ServiceSynchEntity service = entity.getService();
            if (service == null) {
                TrackUtils.onAction(this, "CheckError", "service", "" + entity.serviceId);
                return DiagnosticsResult.NO_SERVICE;
            }
            List<ChildAccountEntity> accountEntities =  ChildAccountEntity.getAll();
            // With fewer than two accounts the employee tests are skipped, e.g. a single-account
            // setup goes straight on to checkService.
            if (accountEntities.size() < 2)
                return DiagnosticsResult.OK;

            ChildAccountEntity bookEmployeeEntity = ChildAccountEntity.getById(entity.employeeId);

            // employeeId 0 with no matching account is accepted as "no specific employee". Any
            // other unknown id returns NO_EMPLOYEE.
            if (bookEmployeeEntity == null && entity.employeeId != 0) {
                TrackUtils.onAction(this, "CheckError", "emp", "" + entity.employeeId);
                return DiagnosticsResult.NO_EMPLOYEE;
            }

            if (bookEmployeeEntity != null) {
                if (!bookEmployeeEntity.availableForOnline)
                    return DiagnosticsResult.EMPLOYEE_NOT_ONLINE;
            }
            // Ints.asList wraps the single id as a List<Integer> for the service's assignment test
            // against all accounts.
            if (!service.availableForEmpsOrRes(Ints.asList(entity.employeeId), accountEntities))
                return DiagnosticsResult.EMPLOYEE_NOT_FOR_SERVICE;

            List<Integer> currentServiceEmployees = entity.getCurrentServiceEmployees();
            // Free time is tested for the list built in setServiceJson over the service's duration
            // in minutes.
            if (!ScheduleSettings.isAvailable(currentServiceEmployees, entity.startDt, service.duration))
                return DiagnosticsResult.TIME_IS_OCCUPIED;

            return DiagnosticsResult.OK;
        }

        private int checkDevice() {
            // When this device may not process online bookings, the result points the user to that
            // setting.
            if (!DeviceServices.canProcessOnlineBooking())
                return DiagnosticsResult.SET_MAIN_DEVICE;
            return DiagnosticsResult.OK;
        }

        /**
         * @param entity
         * @return OK - within the online booking period, OVER_RANGE - beyond it
         */
        private int checkDate(CheckEntity entity) {
            int entryDayId = DateUtils.getDayId(entity.startDt);
            // The comparison is inclusive: a start on the last allowed day is OK, the next day is
            // OVER_RANGE.
            return entryDayId <= OrderServices.getBookingPeriodData().getUntilDayId() ? DiagnosticsResult.OK: DiagnosticsResult.OVER_RANGE;
        }

        private int checkSynch() {
            // A missing preference reads as 0, so with no recorded sync time this is always stale.
            // It starts a sync and reports SYNCH_PROBLEM until a newer sync time is saved.
            if (System.currentTimeMillis() - ExtendedPreferences.getLong("lastDBSynchTime", 0) > 3600000L) {
                DataSynchService.start(DBTools.getContext(), true);
                return DiagnosticsResult.SYNCH_PROBLEM;
            }
            return DiagnosticsResult.OK;
        }
    }
}
