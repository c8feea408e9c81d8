/*
 * Builds the client settings screen. onCreate sets the title, takes a snapshot of the
 * client-search choices and recreates the blacklist category if it is missing. fillWithContent
 * then builds six groups of rows through SettingsBuilder; some define methods return null for some
 * accounts. Each row either flips a stored setting through a checkbox listener or opens another
 * screen, often after a tariff or permission check, and several listeners return false when that
 * check fails. The phonebook rows share targetContactBookButton: the save-to-phonebook checkbox
 * shows or hides it, onActivityResult refreshes its subtitle after an account is picked, and
 * onDestroy clears the stored contact book when saving to the phonebook is off.
 */
package guru.gnom_dev.ui.activities.settings;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.google.android.gms.common.AccountPicker;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.ClientTreeFragmentActivity;
import guru.gnom_dev.ui.activities.MainActivityUserMessages;
import guru.gnom_dev.ui.activities.WebViewActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.tutorial.HelpActivity;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;

public class PreferenceContactsActivity extends PreferenceBaseActivity{

	/**
	 * Request code for the account picker started by the target-contact-book row; onActivityResult
	 * matches on it.
	 */
	private static final int REQUEST_CODE_PICK_ACCOUNT = 102;
	/**
	 * Kept as a field so the save-to-phonebook listener and onActivityResult can reach it after
	 * fillWithContent has built it in defineTargetPhoneContactBook.
	 */
	private ViewGroup targetContactBookButton;
	/**
	 * Filled once in onCreate and read by defineClientListDefaultCategory to find the label for
	 * the stored start value.
	 */
	ArrayList<Pair<Integer, String>> clientSearchValues;
	private LayoutInflater inflater;
	/**
	 * Request code handed to PhoneUtils.checkPermissionForPopup when the channel row asks for the
	 * overlay permission.
	 */
	private static final int SETUP_OVERLAY = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.clients);
		// This snapshot is not refreshed later, while the chooser dialog in
		// defineClientListDefaultCategory builds a fresh list each time it opens.
		clientSearchValues = getClientSearchValues();
		checkBlackListCategory();
	}

	/**
	 * The && chain short-circuits from left to right, so the category lookup runs only after the
	 * device, setting and tariff checks pass.
	 */
	private void checkBlackListCategory(){
		// blacklist is switched on but its category is missing: create it
		if (DeviceServices.isMainDevice() && SettingsServices.getBool("use_blacklist", false) &&
				PaymentLogic.canUseClientGroups(this) && !ClientCategory.hasBlackListCategory())
			ClientCategory.useBlackList(true);
	}

	@Override
	protected void fillWithContent() {
		super.fillWithContent();

		// Must be set before the define calls below, because every one of them passes inflater to
		// addButtonPreference or addCheckBoxPreference.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rows are added to each group in the order written; nothing is attached to mainLayout
		// until the final setContainer(...).build() call.
		SettingsBuilder builder = new SettingsBuilder(this);

		builder.addGroup(getString(R.string.client_form))
				.add(defineFormFields())
				.add(defineAppeal())
				.add(defineCategories())
				.add(defineSocialChannelsMenuItem())
				.add(defineDefaultPrefix());

		builder.addGroup(getString(R.string.activity_pref_fastbooking_choose_client))
				.add(defineContactListFields())
				.add(defineSearchContactsInSms());

		builder.addGroup(getString(R.string.notepads))
				.add(defineCategoriesNotes());

		builder.addGroup(getString(R.string.showcase_head_messages_features))
				.add(defineAwaitingList())
				.add(defineClientStructure())
				.add(defineAdditionalContacts())
				.add(defineWishes())
				.add(defineBlacklist())
;

		builder.addGroup(getString(R.string.phonebook))
				.add(defineSaveToPhonebook())
				.add(defineTargetPhoneContactBook())
				.add(defineCopyChangesFromPhoneContacts())
				.add(defineCopyContactDataFromPhoneContactBook())
				.add(defineImportFromPhoneBook());

		// A group with an empty title that holds only the import/export row.
		builder.addGroup("")
				.add(defineSetClientsFromExcel());

		builder.setContainer(mainLayout).build();
	}

	private ViewGroup defineSocialChannelsMenuItem(){
		ArrayList<SimplePlainListEntity> msgChannels = (ArrayList<SimplePlainListEntity>) SettingsServices.getActiveMessageChannelsOrder();
		// Stored pipe setting, 0 when unset; it is passed with each channel id to
		// MessageServices.usesPipe.
		int usePipeDefaultValue = SettingsServices.getInt("msg_pipes", 0);
		String cantUse = null;
		// cantUse stays null when extended messaging is allowed; otherwise it holds the tariff
		// message, and a non-empty value keeps every channel out of the list below.
		if (!PaymentLogic.canUseMessagesExt(null))
			cantUse = String.format(getString(R.string.need_xx_tariff), getString(R.string.payment_feature_tarif_business));
		StringBuilder channelsStr = new StringBuilder();

		for (SimplePlainListEntity e : msgChannels) {
			// A channel is listed only if it has a title, its pipe is in use, and the tariff
			// allows extended messaging.
			if (!TextUtils.isEmpty(e.getTitle()) && MessageServices.usesPipe(usePipeDefaultValue, e.id)&& TextUtils.isEmpty(cantUse)){
				channelsStr.append(e.getTitle()).append(", ");
			}
		}
		// Removes the trailing ", " after the last title, so "A, B, " becomes "A, B"; with no
		// titles the subtitle shows the tariff message, or the prompt to choose channels when
		// allowed.
		if (channelsStr.length() > 0) channelsStr.setLength(channelsStr.length()-2);
		else channelsStr.append(TextUtils.isEmpty(cantUse)? getString(R.string.activity_settings_choose_channels): cantUse);

		ViewGroup root = addButtonPreference(inflater, getString(R.string.client_form) + ", " + getString(R.string.channels_in_use)
				, channelsStr.toString(), 0);
		// The channel chooser is reached through checkPermissionForPopup, which gets
		// SETUP_OVERLAY, startChooseManualChannels as the action and the overlay prompt text.
		root.setOnClickListener(v-> PhoneUtils.checkPermissionForPopup(this, SETUP_OVERLAY, this::startChooseManualChannels, R.string.ask_for_overlay_permission_for_msg));

		return root;
	}
	private void startChooseManualChannels(){
		Intent intent = new Intent(this, PlainListActivity.class);
		intent.putExtra("kind", PlainListActivity.KIND_MSG_PIPES_ORDER);
		// Request code 16 has no case in onActivityResult, so this row's subtitle is not rebuilt
		// when the chooser returns.
		startActivityForResult(intent, 16);
	}

	private ViewGroup defineCopyContactDataFromPhoneContactBook() {
		// Returns null, so no row is built, when the current child account isMarketolog.
		if (ChildAccountEntity.getCurrent().isMarketolog()) return null;
		ViewGroup root = addButtonPreference(inflater, getString(R.string.copy_contact_data_by_phone)
				, null, R.drawable.copy);
		// The copy flow starts only from the ensureHavePermission callback for READ_CONTACTS.
		root.setOnClickListener(v-> ensureHavePermission(new String[]{Manifest.permission.READ_CONTACTS}, R.string.permissions_contacts_denied,
				R.string.define_contact_permissions_in_settings,  o-> startCopyClientsByContacts()));
		return root;
	}

	private void startCopyClientsByContacts(){
		// Asks for confirmation first; the copy itself runs inside the progress dialog's factory
		// only after OK.
		new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.cancel, 0,
						R.string.ok}, getString(R.string.copy_contact_data_by_phone_desc),
				new DialogListener() {
					@Override
					public void onPositiveClick(Object payload) {
						final Activity activity = PreferenceContactsActivity.this;
						// A one-element array lets the factory lambda write the count, since a
						// captured local must be effectively final.
						int[] copiedCount = {0};
						new CustomProgressDialog(PreferenceContactsActivity.this).setText(activity.getString(R.string.wait))
								.setCancelableDialog(false)
								.setFactory(() -> {
									try {
										// If copying throws, the exception is saved and the count
										// stays 0, so the snack still appears and reports 0.
										copiedCount[0] = ClientServices.copyNamesByPhone(activity);
									} catch (Exception e) {
										ErrorServices.save(e);
									} finally {
										// The finally block shows the result snack whether the
										// copy succeeded or failed, posting it with runOnUiThread.
										if (activity!=null)
											try {
												activity.runOnUiThread(() -> {
													try {
														// The count is turned into a String with +"" to fill
														// the contacts_changed format.
														GUIUtils.makeSnack(activity, String.format(PreferenceContactsActivity.this.getString(R.string.contacts_changed), copiedCount[0]+""));
													}catch (Exception ex){}
												});
											} catch (Exception e) {
												ErrorServices.save(e);
											}
									}
								}).show();
					}
				}, true);
	}

	private ViewGroup defineSearchContactsInSms(){
		// Stored under use_last_sms and off by default; this row has no listener of its own.
		ViewGroup root = addCheckBoxPreference(inflater
				, getString(R.string.show_search_last_sms)
				, "use_last_sms"
				, false
				, R.drawable.message_chats, (String) null);

		return root;
	}

	private ViewGroup defineContactListFields(){
		ViewGroup root = null;
		// Shown only when custom fields are allowed and the current child account id is 0;
		// otherwise null is returned.
		if (PaymentLogic.canUseCustomFields(null)&&ChildAccountEntity.getCurrentAccountId()==0){
			root = addButtonPreference(inflater, getString(R.string.client_list)+", "+getString(R.string.fields)
					, null, R.drawable.layout_list);
			root.findViewById(R.id.helpImage).setTag("item_fields");
			root.setOnClickListener(v -> {
					Intent intent = new Intent(this, PlainListActivity.class);
					intent.putExtra("kind", PlainListActivity.KIND_CUSTOM_FIELD);
					// Opens the same KIND_CUSTOM_FIELD list as defineFormFields, but with target
					// view_client_list instead of client.
					intent.putExtra("target", "view_client_list");
					startActivity(intent);
			});
		}
		return root;
	}

	private ViewGroup defineTargetPhoneContactBook(){
		targetContactBookButton = addButtonPreference(inflater, getString(R.string.prefs_target_contact_book)
				, ClientServices.getTargetContactBookText(this)
				, 0);
		targetContactBookButton.setOnClickListener(v-> {
			// Uses default chooser options; the chosen account name comes back in onActivityResult
			// under REQUEST_CODE_PICK_ACCOUNT.
			Intent intent = AccountPicker.newChooseAccountIntent(new AccountPicker.AccountChooserOptions.Builder()
					.build());
			startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
		});
		// Hidden while save_contact_to_phone is off; the save-to-phonebook listener toggles it
		// after that.
		targetContactBookButton.setVisibility(!SettingsServices.getBool("save_contact_to_phone", false)?View.GONE:View.VISIBLE);

		return targetContactBookButton;
	}
	private ViewGroup defineSaveToPhonebook(){
		ViewGroup root = addCheckBoxPreference(inflater
				, getString(R.string.save_new_contacts_to_phonebook)
				, "save_contact_to_phone"
				, false
				, 0
				, (c,b)-> {
					// WRITE_CONTACTS is checked on each toggle in either direction. Without it,
					// the listener requests it and returns false, and the button's visibility
					// stays as it was.
					int perm = checkSelfPermission(Manifest.permission.WRITE_CONTACTS);
					if (perm==PackageManager.PERMISSION_GRANTED) {
						targetContactBookButton.setVisibility(!b ? View.GONE : View.VISIBLE);
						return true;
					} else {
						ensureHavePermission(new String[]{Manifest.permission.WRITE_CONTACTS}
								, R.string.extra_permission_required_contact, 0, null, null);
						return false;
					}
				});
		return root;
	}

	private ViewGroup defineCopyChangesFromPhoneContacts(){
		// The box shows as ticked only if READ_CONTACTS is granted and copy_phone_names is true,
		// so a revoked permission shows it unticked even though the setting is still true.
		boolean canUse = checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && SettingsServices.getBool("copy_phone_names", false);

		ViewGroup root = addCheckBoxPreference(inflater
				, getString(R.string.copy_phonebook_changes)
				, ""
				, canUse
				, 0
				, (c,b)->{
					// Turning the option off never needs the permission; turning it on writes
					// copy_phone_names only when READ_CONTACTS is already granted.
					if (!b || checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
						SettingsServices.setBool("copy_phone_names", b);
						return true;
					} else {
						// Without the permission, an explanation is shown and agreeing requests
						// READ_CONTACTS; the listener returns false, so the user must tick the box
						// again after granting.
						new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.cancel, 0,
										R.string.agree}, getString(R.string.info_contacts_upload),
								new DialogListener() {
									@Override
									public void onPositiveClick(Object payload) {
										ensureHavePermission(new String[]{Manifest.permission.READ_CONTACTS}
												, R.string.extra_permission_required_contact, 0, null, null);
									}
								}, false);
						return false;
					}
				});

		return root;
	}


	private ViewGroup defineClientStructure(){
		ViewGroup root = addButtonPreference(inflater
				, getString(R.string.prefs_show_client_network)
				, null
				, R.drawable.git_fork);
		root.setOnClickListener(v -> ClientTreeFragmentActivity.start(this));
		return root;
	}

	private ViewGroup defineAdditionalContacts(){
		ViewGroup root = addCheckBoxPreference(this,
				inflater, getString(R.string.info_contacts),
				"client_info_contacts",
				false,
				R.drawable.bullhorn,
				getString(R.string.info_clients_descr), (v,b) -> {
					// The premium check applies only when enabling; disabling always goes through.
					if (b && !PaymentLogic.canUsePremiumFeature(this)) return false;
					// info-contact fields of the client form follow this checkbox
					List<CustomFieldEntity> fields = CustomFieldEntity.getAll("client");
					for (CustomFieldEntity f : fields){
						if (f.fldType==CustomFieldEntity.FLD_TYPE_CLIENT_INFO_CONTACTS) f.setHidden(!b);
					}
					CustomFieldEntity.saveAll(fields, "client");

					return true;
				});
		return root;
	}

	private ViewGroup defineBlacklist(){
		ViewGroup root = addCheckBoxPreference(this,
				inflater, getString(R.string.black_list),
				"use_blacklist", false, 0, getString(R.string.pref_blacklist_help), (v,b) -> {
						// The tariff check and the info dialog apply only when enabling; the
						// dialog has only an OK button and no listener.
						if (b)	{
							if (!PaymentLogic.canUseClientGroups(this)) return false;
							new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_HI, new String[]{null, null, getString(R.string.ok)},
									getString(R.string.blacklist_info), null, true);
						}
						// Runs for both true and false, so the blacklist category follows the
						// checkbox each time its change is accepted.
						ClientCategory.useBlackList(b);

						return true;
					});
		return root;
	}

	private ViewGroup defineWishes(){
		ViewGroup root = addCheckBoxPreference(this,
				inflater, getString(R.string.wishes), "wishes",
				true, R.drawable.party_popper, null, (button, b) -> {
					// Enabled by default; the wishes tariff check applies only when switching the
					// option on.
					if (b && !PaymentLogic.canUseWishes(this)) return false;
					return true;
				});
		return root;
	}

	private ViewGroup defineAwaitingList(){
		ViewGroup root = null;

		if (!ChildAccountEntity.getCurrent().isMarketolog()) {
			root = this.addButtonPreference(inflater, getString(R.string.awaiting_clients), null, R.drawable.users);
			root.setOnClickListener(
					v -> {
						// The tariff is checked on each tap, so the row stays visible even when
						// the list can't be opened.
						if (!PaymentLogic.canUseClientGroups(this)) return;
						Intent intent = new Intent(PreferenceContactsActivity.this, PlainListActivity.class);
						intent.putExtra("kind", PlainListActivity.KIND_AWAITING_CLIENTS);
						startActivity(intent);
					}
			);
		}

		return root;
	}

	private ViewGroup defineCategories(){
		ViewGroup root = this.addButtonPreference(inflater, getString(R.string.prefs_client_groups_list), null, R.drawable.category);
		root.setOnClickListener(
				v -> {
					Intent intent = new Intent(PreferenceContactsActivity.this, PlainListActivity.class);
					intent.putExtra("kind", PlainListActivity.KIND_USER_GROUP);
					startActivity(intent);
				}
		);

		return root;
	}

	private ViewGroup defineDefaultPrefix(){
		// A one-element array so the dialog callback can replace the value that the next dialog
		// starts from.
		final String[] prefix = {SettingsServices.getPhonePrefix(this)};
		ViewGroup root = addButtonPreference(inflater, getString(R.string.country_code), prefix[0], R.drawable.vector_text);
		root.setOnClickListener( v-> GUIUtils.getValueFromDialog(this, getString(R.string.country_code), InputType.TYPE_CLASS_TEXT, prefix[0]+"", getString(R.string.second_suffix_short), (s) -> {
			// Input without a leading "+" is dropped silently: "7" changes nothing, while "+7" is
			// stored under wp and shown as the subtitle.
			if (!s.startsWith("+")) return;
			prefix[0] = s;
			SettingsServices.set("wp", s);
			TextView key = root.findViewById(R.id.subtitleTextView);
			key.setText(prefix[0]);
		}, null, null));

		return root;
	}

	private ViewGroup defineCategoriesNotes(){
		ViewGroup root = addButtonPreference(inflater,
				getString(R.string.notepads),
				null,
				R.drawable.template);
		root.setOnClickListener(view -> {
			if(PaymentLogic.canUseNotes(this)) {
				Intent myIntent = new Intent(this, PlainListActivity.class);
				myIntent.putExtra("kind", PlainListActivity.KIND_NOTE_CATEGORIES);
				startActivity(myIntent);
			}

		});
		return root;
	}

	private ViewGroup defineAppeal(){
		// Ticked only when extended messaging is allowed and prefs_use_name_in_msg is true, which
		// is its default.
		boolean canUse = PaymentLogic.canUseMessagesExt(null) && SettingsServices.getBool("prefs_use_name_in_msg", true);
		return addCheckBoxPreference(inflater,
				getString(R.string.prefs_use_name_in_msg),
				null,
				canUse, R.drawable.user, (v,b) -> {
					// Tapping opens the system templates screen and returns false, the same value
					// other listeners here return when they refuse a change.
					Intent intent = new Intent(this, PreferenceNotificationSystemTemplatesActivity.class);
					startActivity(intent);
					return false;
				});
	}

	private ViewGroup defineFormFields(){
		ViewGroup root = this.addButtonPreference(inflater, getString(R.string.prefs_client_custom_fields), null, R.drawable.list_checks);
		root.setOnClickListener(
				v -> {
					// The tariff check happens on each tap before the client custom-field list
					// opens.
					if (!PaymentLogic.canUseCustomFields(this)) return;
					Intent intent = new Intent(PreferenceContactsActivity.this, PlainListActivity.class);
					intent.putExtra("kind", PlainListActivity.KIND_CUSTOM_FIELD);
					intent.putExtra("target", "client");
					startActivity(intent);
				}
		);

		return root;
	}

	/**
	 * Built-in sources get fixed negative ids (-2, -1, -6, -7, and -8 only when the Telegram API
	 * check passes), followed by each client category under its own id.
	 */
	private ArrayList<Pair<Integer, String>> getClientSearchValues(){
		ArrayList<Pair<Integer, String>> clientSearchValues = new ArrayList<>();

		clientSearchValues.add(new Pair<>(-2, getString(R.string.menu_action_list_lastcalls)));
		clientSearchValues.add(new Pair<>(-1, getString(R.string.menu_action_list_clients)));
		clientSearchValues.add(new Pair<>(-6, getString(R.string.menu_action_last_visits)));
		clientSearchValues.add(new Pair<>(-7, getString(R.string.phonebook)));

		if (PhoneUtils.isGnomApiOkForTelegram(this, false))
			clientSearchValues.add(new Pair<>(-8, "Telegram, "+getString(R.string.last_chats)));
		for (ClientCategory group : ClientServices.getClientCategoryEntities()) {
			clientSearchValues.add(new Pair<>(group.id, group.getTitle()));
		}

		return clientSearchValues;
	}

	private ViewGroup defineClientListDefaultCategory(){
		final String[] title = {getString(R.string.menu_action_list_lastcalls)};
		// Defaults to -2, the last-calls entry, which also matches the default title above.
		final int[] startValue = {SettingsServices.getInt("search_client_start", -2)};
		for (Pair<Integer, String> e : clientSearchValues) {
			// e.first is an Integer, so == against the int unboxes it and compares values; if no
			// entry matches, the last-calls title is kept.
			if (e.first == startValue[0]){
				title[0] = e.second;
			}
		}

		ViewGroup root = addButtonPreference(inflater, getString(R.string.booking_form)
				, String.format(getString(R.string.at_first), title[0])
				, R.drawable.search);
		TextView key = root.findViewById(R.id.subtitleTextView);
		root.setOnClickListener(v -> {
			new CustomAlertDialog<Pair<Integer, String>>()
					.setUp(this, getClientSearchValues(), (item, v1) -> {
						TextView title1 = v1.findViewById(R.id.titleTextView);
						title1.setText(item.second);
					}, list -> {
						// Only the first selected item is used; a null or empty selection leaves
						// both the setting and the subtitle unchanged.
						if (list != null && list.size() > 0) {
							key.setText(String.format(getString(R.string.at_first), list.get(0).second));
							SettingsServices.setInt("search_client_start", list.get(0).first);
						}
					})
					.show();
		});

		return root;
	}

	private ViewGroup defineImportFromPhoneBook(){
		String action = String.format("%s %s", getString(R.string.import_text), TextUtilsExt.toLowerCase(getString(R.string.add_from_phonebook)));
		ViewGroup root  = this.addButtonPreference(inflater, action, null, R.drawable.vector_book);
		root.setOnClickListener(
				v -> checkContactPermissions(this::startImportFromPhoneBook)
		);
		return root;
	}

	private void startImportFromPhoneBook(){
		Intent intent = new Intent(PreferenceContactsActivity.this, ClientsImportPhoneBookActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns true only when the permission is already granted and the action has run; otherwise
	 * it shows the explanation and returns false, even though the action may still run later from
	 * the permission callback.
	 */
	private boolean checkContactPermissions(Action0 actionAfterCheck){
		if (PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_CONTACTS)) {
			if (actionAfterCheck!=null) actionAfterCheck.call();
			return true;
		}

		new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.cancel, 0,
						R.string.agree}, getString(R.string.info_contacts_upload),
				new DialogListener() {
					@Override
					public void onPositiveClick(Object payload) {
						ensureHavePermission(new String[]{Manifest.permission.READ_CONTACTS}, R.string.permissions_contacts_denied,
								R.string.define_contact_permissions_in_settings, (o)->{
									if (actionAfterCheck!=null) actionAfterCheck.call();
								}, null);
					}
				}, false);

		return false;
	}

	private ViewGroup defineSetClientsFromExcel(){
		if (ChildAccountEntity.getCurrent().isMarketolog()) return null;

		String action = String.format("%s, %s / %s", getString(R.string.clients), getString(R.string.import_text), getString(R.string.export_text));
		ViewGroup root = this.addButtonPreference(inflater, action, null, R.drawable.vector_import);
		root.setOnClickListener(v-> {
			// With an unfilled profile, the general settings screen opens instead; a negative
			// request code means no result comes back to onActivityResult.
			if (!AccountServices.isProfileFilled()) {
				startActivityForResult(new Intent(this, PreferenceGeneralActivity.class), -1);
				return ;
			}

			// Stops here whenever showChangePasswordDialog returns true.
			if (MainActivityUserMessages.showChangePasswordDialog(this, true)) return;

			Intent intent = new Intent(this, WebViewActivity.class);
			// Opens the client import page in the in-app web view.
			intent.putExtra("target", HelpActivity.WEB_IMPORT_CLIENT_PAGE);
			startActivity(intent);
		});
		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case REQUEST_CODE_PICK_ACCOUNT :
				if (Activity.RESULT_OK==resultCode){
					// The account name from the picker is stored as the target contact book, then
					// the subtitle is recomputed from ClientServices rather than set to the raw
					// name.
					SettingsServices.set("phone_contact_book", intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
					TextView key = targetContactBookButton.findViewById(R.id.subtitleTextView);
					key.setText(ClientServices.getTargetContactBookText(this));
				}
				break;
			default: break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When saving to the phonebook is off, a leftover phone_contact_book value is cleared on
		// leaving the screen.
		if (!SettingsServices.getBool("save_contact_to_phone", false) && !TextUtils.isEmpty(SettingsServices.get("phone_contact_book", null)))
			SettingsServices.set("phone_contact_book", null);
	}
}
