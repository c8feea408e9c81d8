package guru.gnom_dev.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.core.util.Pair;

import butterknife.BindView;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.NoteServices;
import guru.gnom_dev.bl.NotificationServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.NoteSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GoogleMapHelper;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityFormWithCustomFields;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.adapters.ImageViewerHelper;
import guru.gnom_dev.ui.adapters.NotesViewHelper;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class EventActivity extends ColoredEntityEditActivity<BookingSynchEntity> implements IEntityFormWithCustomFields, IHelpDialogActivity {
	@BindView(R.id.buttonTimeFrom)
	View buttonTimeFrom;

	private ImageViewerHelper imageViewHelper;
	private boolean isClientInitiatedOnOpen;
	private boolean isFewDaysLongEvent;
	boolean isReadOnly = false;
	private boolean hasRightsToSave = true;

	private boolean initialForceSave = false;
	private boolean initialFastCreate;
	private String autoAction;
	private long moveToTime;
	private boolean skipSmsReminder;
	private OrderSynchEntity currentOrder;
	private boolean useSalary;
	private boolean useDefaultNotifications = true;
	private boolean suppressClientEdit;
	/**
	 * Reads the launch options. A booking passed in "bookingBundle" takes priority. A lookup by
	 * "bookingId" happens only when no booking was passed in and "isExternal" is 1. If neither
	 * supplies one, a new non-scheduled booking is created. Flags that are absent fall back to the
	 * defaults given here.
	 */
	private void getParamsFromBundle(Bundle params) {
		if (params != null) {
			Bundle bundle = getIntent().getBundleExtra("bookingBundle");
			if (bundle != null) {
				currentEntity = bundle.getParcelable("booking");
				String copySourceBookingId = getIntent().getStringExtra("copySourceBookingId");
				// Custom field values are copied only when a booking came with the bundle and a
				// copy source id is also set. An unknown source id is ignored.
				if (currentEntity != null && !TextUtils.isEmpty(copySourceBookingId)) {
					BookingSynchEntity copySrc = BookingDA.getInstance().getById(copySourceBookingId);
					if (copySrc != null)
						currentEntity.copyCustomFieldsValuesFrom(copySrc);
				}
			}

			if (currentEntity == null && params.getInt("isExternal", 0) == 1) {
				String bookingId = params.getString("bookingId");
				currentEntity = BookingDA.getInstance().getById(bookingId);
			}

			isClientInitiatedOnOpen = "1".equals(params.getString("clientInitiated", "0"));
			// This is evaluated before the fallback entity is created, so it stays false whenever
			// no booking was found.
			isFewDaysLongEvent = currentEntity != null && currentEntity.isFewDaysEvent();
			initialForceSave = "1".equals(params.getString("forceSave", "0"));
			initialFastCreate = "1".equals(params.getString("fastCreate", "0"));
			autoAction = params.getString("autoAction", "");
			// A non-numeric "moveToTime" makes parseLong throw, so callers must pass digits or
			// leave it out.
			moveToTime = Long.parseLong(params.getString("moveToTime", "0"));
			skipSmsReminder = "1".equals(params.getString("skipSmsReminder", "0"));
			isReadOnly = "1".equals(params.getString("readOnly", "0"));
			hasRightsToSave = !isReadOnly;
			// Saving needs all three: not read-only, permission 11, and an account that is not a
			// marketolog.
			hasRightsToSave = hasRightsToSave && ChildAccountEntity.getCurrent().hasPermission(11) && !ChildAccountEntity.getCurrent().isMarketolog();
			// The default here is "1", so default notifications stay on unless the caller passes a
			// value other than "1".
			useDefaultNotifications = "1".equals(params.getString("useDefaultNotifications", "1"));
			suppressClientEdit = "1".equals(params.getString("suppressClientEdit", "0"));
		}

		// This is read from the intent even when params is null, so an order can be attached to a
		// freshly created booking.
		String orderId = getIntent().getStringExtra("orderId");
		if (!TextUtils.isEmpty(orderId))
			currentOrder = OrderDA.getInstance().getOrderById(orderId);

		//if no booking entity found - create new
		if (currentEntity == null) {
			currentEntity = new BookingSynchEntity();
			currentEntity.initNonScheduled();
		}

		if (params != null && "1".equals(params.getString("resetId", "0"))) {
			((BookingSynchEntity) currentEntity).id = null;
			initialEntity.removeAllClients();
		}
	}

	/**
	 * Params are applied first. The saved entities then overwrite the ones getParamsFromBundle
	 * set, so restored state wins over the launch extras.
	 */
	private void initFromSavedState(Bundle savedInstanceState) {
		Bundle paramsBundle = savedInstanceState.getBundle("savedParamsBundle");
		getParamsFromBundle(paramsBundle);
		initialEntity = savedInstanceState.getParcelable("initialEntity");
		currentEntity = savedInstanceState.getParcelable("currentEntity");
	}

	@Override
	protected void fillBrowseViewList(LayoutInflater inflater, ArrayList<View> viewList) {
		// Standard fields (negative fldType) are always offered. Custom fields are added only when
		// enabled and the event is not an original Google Calendar event. Rows appear in
		// getCustomFields order, and hidden fields are skipped.
		boolean addCustomFields = getUseCustomFields() && !currentEntity.isOriginalGoogleCalEvent();
		for (CustomFieldEntity customField : ((BookingSynchEntity) currentEntity).getCustomFields()) {
			if (customField.hidden)
				continue;
			if (customField.fldType < 0) {
				addBrowseViewByStandardFieldType(viewList, inflater, customField.fldType);
				continue;
			}
			if (addCustomFields) {
				ViewGroup customFieldBrowseItem = CustomFieldsService.addBrowseViewByCustomFieldType(this, currentEntity, inflater, customField);
				if (customFieldBrowseItem != null)
					viewList.add(customFieldBrowseItem);
			}
		}
	}

	private void addBrowseViewByStandardFieldType(ArrayList<View> viewList, LayoutInflater inflater, int fieldType) {
		if (!canUsePanel(fieldType))
			return;
		// Taken once so both notification rows filter against the same moment.
		long nowTime = System.currentTimeMillis();
		switch (fieldType) {
			case -2:
				// Status 1000 uses the happened text and a check mark. Status 10 uses the canceled
				// text and an X. Other statuses show no result row.
				if (currentEntity.getStatus() == 1000 || currentEntity.getStatus() == 10) {

					// SHOW OPERATION RESULT
					View resultRow = getBrowseItemSimple(inflater, getString(currentEntity.getStatus() == 1000 ? R.string.event_happened_text : R.string.event_canceled_text), ((BookingSynchEntity) currentEntity).result,
							currentEntity.getStatus() == 1000 ? R.drawable.check_mark : R.drawable.vector_x, null, null, 3);
					viewList.add(resultRow);
				}
				break;
			case -1:
				// With no title and no clients, a "no header" placeholder is shown instead.
				if (TextUtils.isEmpty(((BookingSynchEntity) currentEntity).title) && currentEntity.getClientsCount() > 0) {// no header when the title is empty and clients are shown
					break;
				}

				// SHOW HEADER
				View headerRow = getBrowseItemHeader(inflater,
						TextUtils.isEmpty(((BookingSynchEntity) currentEntity).title) ? getString(R.string.no_header) : ((BookingSynchEntity) currentEntity).title, null,
						currentEntity.getColor(false));
				viewList.add(headerRow);
				break;
			case -3:
				// Indexes 1, 2 and 4 are used below, so the event_types array must hold at least
				// five entries.
				String[] typesArray = getResources().getStringArray(R.array.event_types);
				String headerText;
				String descr = "";
				if (currentEntity.isNonScheduled()) {
					headerText = typesArray[2];
				} else if (currentEntity.isNoTimeEvent()) {
					headerText = DateUtils.toLongDateString(this, ((BookingSynchEntity) currentEntity).startDt);
					descr = typesArray[1];
				} else {
					// A multi-day event shows a short date-time range. A same-day event shows the
					// long date, then the time range on a new line.
					headerText = currentEntity.isFewDaysEvent() ? DateUtils.toShortDateTimeString(((BookingSynchEntity) currentEntity).startDt) + " - "
							+ DateUtils.toShortDateTimeString(((BookingSynchEntity) currentEntity).endDt) :
							DateUtils.toLongDateString(this, ((BookingSynchEntity) currentEntity).startDt) + ",\n" +
									DateUtils.toTimeString(((BookingSynchEntity) currentEntity).startDt)+" - "+ DateUtils.toTimeString(((BookingSynchEntity) currentEntity).endDt);
				}

				// SCHEDULED HEADER AND ADDITIONAL INFO
				viewList.add(getBrowseItemSimple(inflater, headerText, descr, R.drawable.calendar_schedule,
						null, currentEntity.isNoTimeEvent() ? null : new BrowseItemAction(R.drawable.edit_2, (view -> {
							onMainActionButton();
							onTimeButtonClick(buttonTimeFrom);
						}))));

				String repeatText = currentEntity.getRecurringText(this);
				if (!TextUtils.isEmpty(repeatText))
					viewList.add(getBrowseItemSimple(inflater, repeatText, null, R.drawable.repeat, null, null, 2));

				if (((BookingSynchEntity) currentEntity).eventType == 10 || ((BookingSynchEntity) currentEntity).eventType == 13)
					viewList.add(getBrowseItemSimple(inflater, typesArray[4], null, R.drawable.eye_off));
				break;
			case -4:
				if (currentEntity.getClientsCount() > 0) {

					//VISIT: CLIENTS BROWSE BLOCK
					for (int i = 0; i < currentEntity.getClientsCount(); i++) {
						ClientSynchEntity client = currentEntity.getClientAt(i);
						if (client == null)
							continue;
						String phone = client.getDescr();
						Bitmap photo = PhoneUtils.getPhotoByPhone(this, client.getSinglePhone());
						// Confirmation belongs to the booking, so the same mark is appended to
						// every client's name.
						String confirmationMark = currentEntity.isConfirmed() ? getString(R.string.ok_sign) : "";
						viewList.add(getBrowseItemHeader(inflater, client.getName(this) + confirmationMark, phone, 0,
								R.drawable.user, photo, new BrowseItemAction(R.drawable.book_open, v -> {
									// Accounts that cannot see this booking's contacts get the
									// history dialog instead of full details.
									if (ChildAccountEntity.getCurrent().canSeeContacts(currentEntity))
										EventClientListActivity.ViewHolder.showClientDetails(this, client, (BookingSynchEntity) currentEntity);
									else
										EventClientListActivity.showClientHistoryDialog(this, client, (BookingSynchEntity) currentEntity);
								})));
					}
					// Extra client fields are shown only when there is exactly one client.
					if (currentEntity.getClientsCount() == 1)
						addBrowseFieldsForClient(viewList, inflater);
				}
				break;
			case -5:
				// Services are listed only when the first one is non-null and at least one client
				// exists.
				if (currentEntity.getServicesCount() > 0 && currentEntity.getServiceAt(0) != null && currentEntity.getClientsCount() > 0) {
					ViewGroup serviceList = getBrowseItemContainer(inflater, R.drawable.wrench);
					fillServiceList(this, currentEntity,
							(LinearLayout) serviceList.findViewById(R.id.containerLayout),
							null);

					viewList.add(serviceList);
				}
				break;
			case -6:
				String outcomeText;
				String message;
				// Costs show when income or outcome is nonzero, or when salary is enabled and has
				// text. With salary, the title becomes "<income label>: <income>, <outcome label>:
				// <outcome>" and the message holds the salary list. The ", " is added only when
				// outcome is nonzero.
				boolean showCosts = currentEntity.getIncome() != 0 || currentEntity.getOutcome() != 0;
				String incomeText = "" + MathUtils.round(currentEntity.getIncome(), 2);
				outcomeText = currentEntity.getOutcome() == 0 ? "": getString(R.string.event_outcome_text) + ": " + MathUtils.round(currentEntity.getOutcome(), 2);

				String salary = EventActivitySalaryHelper.getSalaryText(EventActivitySalaryHelper.getSalaryList(currentEntity), currentEntity.getIncome() != 0, true);
				if (useSalary && !TextUtils.isEmpty(salary)) {
					showCosts = true;
					incomeText = getString(R.string.event_income_text) + ": " + incomeText + (TextUtils.isEmpty(outcomeText) ? "" : ", ") + outcomeText;
					message = getString(R.string.salary_short) + ":\n" + salary + "\n";
				} else
					message = outcomeText;
				if (showCosts) {
					viewList.add(getBrowseItemSimple(inflater,
							incomeText,
							message, R.drawable.banknote, null, new BrowseItemAction(R.drawable.vector_align_left, v -> onCostsListClick())));
					// The discount row appears only together with the costs row.
					if (currentEntity.getDiscountPercent() != 0)
						viewList.add(getBrowseItemSimple(inflater, TextUtilsExt.toMoneyText(currentEntity.getDiscountPercent()), null, R.drawable.percent));
				}
				break;
			case -7:
				// Type 2 notifications are listed only when the booking has clients.
				if (currentEntity.getClientsCount() > 0) { // show reminder messages only for bookings with clients
					ArrayList<NotificationEntity> smsNotificationList = NotificationServices.getNotificationsByType(((BookingSynchEntity) currentEntity).getNotifications(),
							2, nowTime);
					if (!smsNotificationList.isEmpty()) {
						message = NotificationServices.getNotificationTextForList(this, smsNotificationList, currentEntity);
						viewList.add(getBrowseItemSimple(inflater, null, message, R.drawable.vector_sms));
					}
				}
				break;
			case -8:
				if (!TextUtils.isEmpty(((BookingSynchEntity) currentEntity).comments)) {
					// SHOW COMMENTS
					viewList.add(getBrowseItemSimple(inflater, ((BookingSynchEntity) currentEntity).comments , null, R.drawable.long_txt, null, null, 10));
				}
				break;
			case -9:
				// Type 0 notifications have no client requirement.
				ArrayList<NotificationEntity> notificationList = NotificationServices.getNotificationsByType(((BookingSynchEntity) currentEntity).getNotifications(),
						0, nowTime);
				if (!notificationList.isEmpty()) {
					message = NotificationServices.getNotificationTextForList(this, notificationList, currentEntity);
					viewList.add(getBrowseItemSimple(inflater, message, null, R.drawable.bell_ring));
				}
				break;
			case -10:
				if (!((BookingSynchEntity) currentEntity).getAttachmentsList().isEmpty()) {
					ViewGroup attachmentContainerWithTitle = getBrowseItemContainer(inflater, R.drawable.vector_attachment);
					ViewGroup container = attachmentContainerWithTitle.findViewById(R.id.containerLayout);
					ViewGroup attachmentContainer = (ViewGroup) inflater.inflate(R.layout.activity_attachment_grid_layout, null);
					container.addView(attachmentContainer);
					// The helper is replaced each time this row is built. Original Google Calendar
					// events pass false to build.
					imageViewHelper = new ImageViewerHelper(this, attachmentContainerWithTitle, 2);
					imageViewHelper.setCurrentEntity(currentEntity).build(!currentEntity.isOriginalGoogleCalEvent());
					viewList.add(attachmentContainerWithTitle);
				}
				break;
			case -12:
				// Returns rather than breaks, which has the same effect because nothing follows
				// the switch.
				if (currentEntity.isOriginalGoogleCalEvent())
					return;

				// CREATOR AND CREATION TIME
				ChildAccountEntity childAccount = ChildAccountEntity.get(((BookingSynchEntity) currentEntity).creatorId);
				String creator = childAccount == null ? getString(R.string.me) : childAccount.getTitle();

				// With more than one account, the title names the creator and the description
				// holds the creation time. Otherwise the title holds the creation time alone. A
				// creator id with no account is shown as "me".
				viewList.add(getBrowseItemSimple(inflater, getString(R.string.created1) + ": " +
						(ChildAccountEntity.getTotalCount() > 1? creator : DateUtils.toShortDateTime(((BookingSynchEntity) currentEntity).createdDt)), (ChildAccountEntity.getTotalCount() > 1? DateUtils.toShortDateTime(((BookingSynchEntity) currentEntity).createdDt) : null), R.drawable.created));
				break;
			case -14:
				if (ChildAccountEntity.getTotalCount() > 1) {
					ViewGroup employeeContainerWithTitle = getBrowseItemContainer(inflater, R.drawable.employee2);
					viewList.add(employeeContainerWithTitle);

					int[] eventEmployeeArray = currentEntity.getEmployeeArray();
					// An empty or null employee list is treated as account 0. Ids with no account
					// are skipped, so the container may end up with no badges.
					if (eventEmployeeArray == null || eventEmployeeArray.length == 0) {
						eventEmployeeArray = new int[]{0};
					}

					ViewGroup employeeContainer = employeeContainerWithTitle.findViewById(R.id.containerLayout);
					for (int i = 0; i < eventEmployeeArray.length; i++) {
						ChildAccountEntity employeeChildAccount = ChildAccountEntity.get(eventEmployeeArray[i]);
						if (employeeChildAccount != null) {
							ViewGroup employeeItemContainer = createBadgedItemToContainer(inflater, employeeChildAccount.getHeader(true), employeeChildAccount.getColor());
							employeeContainer.addView(employeeItemContainer);
						}
					}
				}
				break;
			case -15:
				if (!TextUtils.isEmpty(currentEntity.getGeoObject().getText())) {
					// SHOW GEO POINT

					View geoPointRow = getBrowseItemSimple(inflater, currentEntity.getGeoObject().getText(), null, R.drawable.map_pin, null, new BrowseItemAction(R.drawable.show_map, view -> {
						GoogleMapHelper.gotoGeoPointExternalApp(EventActivity.this, ((BookingSynchEntity) currentEntity).getGeoObject());
					}));
					viewList.add(geoPointRow);
				}
				break;
			case -16:
				// SHOW NOTES
				List<NoteSynchEntity> notesIn = NoteServices.getAllByLinkedId(((BookingSynchEntity) currentEntity).id);

				if (notesIn == null || notesIn.size() <= 0)
					break;

				ViewGroup notesContainerWithTitle = getBrowseItemContainer(inflater, R.drawable.edit_2);
				ViewGroup notesContainer = notesContainerWithTitle.findViewById(R.id.containerLayout);
				NotesViewHelper.fillContainer(this, inflater, notesContainer, notesIn, false, null);

				viewList.add(notesContainerWithTitle);
				break;
			case -17:
			case -18:
				// -17 shows materialsData and -18 shows goodsData. The raw data is parsed here
				// only to skip empty lists, then passed again to fillMaterialList.
				int itemsId = fieldType == -17 ? R.drawable.vector_soap : R.drawable.products;
				String itemsData = fieldType == -17 ? ((BookingSynchEntity) currentEntity).materialsData : ((BookingSynchEntity) currentEntity).goodsData;
				List<Pair<MaterialSynchEntity, JSONObject>> itemsList = MaterialServices.materialsDataToList(itemsData, -1);
				if (itemsList == null || itemsList.size() == 0)
					break;
				ViewGroup itemsContainer = getBrowseItemContainer(inflater, itemsId);
				fillMaterialList(null, (LinearLayout) itemsContainer.findViewById(R.id.containerLayout), itemsData, false);
				viewList.add(itemsContainer);
				break;
		}
	}

}
