package guru.gnom_dev.bl;

import android.app.Activity;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientBalanceDA;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.CustomFieldValuesDA;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import rx.functions.Action1;

public class ClientServices extends SynchService {
    private ClientsDataHolder clientsDataHolder = new ClientsDataHolder();
    private static HashMap<String, String> appealHashMap = null;

    private String addOrDeleteSelectedContacts(Object extra) {
        ArrayList<ClientSynchEntity> result = new ArrayList<>();

        List<ClientCategory> defaultCats = getDefaultCategories();
        boolean setPriceCat = SettingsServices.getBool("prefs_price_cat", false);

        ClientSynchEntity contact;
        // values[0] is never read: values[i] belongs to contacts.get(i - 1), so values holds one
        // more entry than contacts. With 4 values, contacts 0 to 2 are checked.
        for (int i = 1; i < clientsDataHolder.values.length; i++) {
            boolean value = clientsDataHolder.values[i];
            contact = clientsDataHolder.contacts.get(i - 1);
            // A checked contact that already has an id, or an unchecked one without an id, already
            // matches the selection and is left alone.
            if (value == (contact.id != null)) // if ==, than already saved
                continue;

            if (value) {
                contact.setCategories(defaultCats);
                contact.setupDiscount(setPriceCat);

                // When the lookup returns null, the email and note are left as they are.
                String[] emailAndnote = PhoneUtils.getEmailAndNoteByPhone(contact.getPhone());
                if (emailAndnote != null) {
                    contact.setEmail(emailAndnote[0]);
                    contact.descr = emailAndnote[1];
                }

                result.add(contact);
            }
        }

        insertOrUpdate(result);

        clientsDataHolder.clear();
        return null;
    }

    private String addOrDeleteSelectedContactsToGroup(Object extra) {
        // extra must be an Integer group id.
        int groupId = (Integer) extra;
        ArrayList<ClientSynchEntity> result = new ArrayList<>();

        ClientSynchEntity contact;
        for (int i = 1; i < clientsDataHolder.values.length; i++) {
            boolean value = clientsDataHolder.values[i];
            contact = clientsDataHolder.contacts.get(i - 1);

            // Only contacts whose membership differs from the selection are saved. The category is
            // removed only from contacts that have an id.
            if (value != contact.hasCategory(groupId)) {
                if (value)
                    contact.addCategory(groupId);
                else if (contact.id != null)
                    contact.removeCategory(groupId);
                result.add(contact);
            }
        }

        insertOrUpdate(result);

        clientsDataHolder.clear();
        return null;
    }

    public void insertOrUpdate(List<ClientSynchEntity> data) {
        insertOrUpdate(data, true);
    }

    /**
     * With andNotify false, the list goes to storage without the phone-based id reuse.
     */
    public void insertOrUpdate(List<ClientSynchEntity> data, boolean andNotify) {
        ClientsDA da = ClientsDA.getInstance();

        if (andNotify) {
            // reuse the id of an existing client with the same phone
            ClientSynchEntity sameClient;
            for (ClientSynchEntity client : data) {
                // Only new clients, those without an id or flagged _isNewAndNeedToSave, are
                // matched by phone.
                if (client.id != null && !client._isNewAndNeedToSave)
                    continue;

                sameClient = da.getSamePhoneClientByRawPhone(client.getSinglePhone());

                // Taking over the existing client's id and setting status 0 makes the save target
                // that record, so no second client with the same phone is created.
                if (sameClient != null) {
                    client.id = sameClient.id;
                    client.status = 0;
                }
            }
        }

        da.insertOrUpdate(data);
    }

    /**
     * Deletion is soft: status -1 is saved. The callback gets 0 on cancel and -1 after the delete.
     */
    public void onDiscardClient(Activity activity, ClientSynchEntity client, Action1<Integer> onResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.ensure_client_delete_message);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            onResult.call(0);
            dialog.cancel();
            TrackUtils.onActionSpecial(this, "ClientDeleteCancel");
        });
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            client.status = -1;
            insertOrUpdate(client);
            onResult.call(-1);
            dialog.cancel();
            TrackUtils.onAction(this, "ClientDeleteOk", "id", client.id);
        });
        builder.show();
    }

    /**
     * Only the in-memory status is reset; nothing is saved here.
     */
    public void onRestoreClient(ClientSynchEntity client, Action1<Integer> onResult) {
        client.status = 0;
        onResult.call(-1);
    }

    public void insertOrUpdate(ClientSynchEntity data) {
        insertOrUpdate(data, true);
    }

    /**
     * The email and note lookup by phone runs only for new entities.
     */
    public void insertOrUpdate(ClientSynchEntity entity, boolean andNotify) {
        if (entity.id == null || entity._isNewAndNeedToSave)
            defineEmailForNewClient(entity);

        // Integer.MIN_VALUE marks "never stored", so -999 is written at most once, and only while
        // SMS is off.
        if (!MessageServices.isSMSSettingOn() && SettingsServices.getInt("search_client_start", Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            SettingsServices.setInt("search_client_start", -999);
        }

        List<ClientSynchEntity> list = new ArrayList<>();
        list.add(entity);
        insertOrUpdate(list, andNotify);
    }

    private void defineEmailForNewClient(ClientSynchEntity entity) {
        String[] emailAndnote = PhoneUtils.getEmailAndNoteByPhone(entity.getPhone());
        if (emailAndnote != null) {
            entity.setEmail(emailAndnote[0]);
            entity.descr = emailAndnote[1];
        }
    }

    /**
     * With no server id, income and outcome are both 0.
     */
    public double[] getIncomeAndOutcome(String clientServerId) {
		if (clientServerId == null)
			return new double[] { 0, 0 };
		
		return ClientsDA.getInstance().getIncomeAndOutcome(clientServerId, System.currentTimeMillis());
	}

    public boolean hasClients() {
        return ClientsDA.getInstance().hasClients();
    }

    public int getCount(StatisticsSynchEntity statRequest) {
        return ClientsDA.getInstance().getCount(statRequest);
    }

    public List getList(StatisticsSynchEntity statRequest) {
        return ClientsDA.getInstance().getList(statRequest);
    }

    public List<ClientSynchEntity> getClientsWithoutAppealInFutureBookings() {
        long now = System.currentTimeMillis();
        return ClientsDA.getInstance().getClientsWithoutAppealInBookings(now);
    }

    public ClientSynchEntity checkForAppeal(BookingSynchEntity booking) {
        return checkForAppeal(booking.getAllClientsList());
    }

    /**
     * Clients that are null, have no phone or already have an appeal are skipped. The others get
     * an appeal from their name. The return value is null in every case.
     */
    public ClientSynchEntity checkForAppeal(List<ClientSynchEntity> clients) {
        // With the setting off (it defaults to on), no client is changed.
        if (!SettingsServices.getBool("prefs_use_name_in_msg", true))
            return null;

        ClientSynchEntity client;
        for (int i = 0; i < clients.size(); i++) {
            client = clients.get(i);
            if (client == null || TextUtils.isEmpty(client.phone) || !TextUtils.isEmpty(client.appeal))
                continue;
			
			String name = client.getName(getContext());
			client.appeal = getAppealFromName(name);
		}
		return null;
	}

	/**
	 * For "X, Y (Z)" the words become X Y Z. The options are then X, Y, Z, "X Y Z", "X Y" and "Y
	 * Z", followed by the common appeal and, if asked for, the edit entry, whose key is null.
	 */
	public static ArrayList<Pair<Object,String>> getAppealOptions(String clientName, boolean addEditButton) {
        ArrayList<Pair<Object,String>> options = new ArrayList<>();
        if (!TextUtils.isEmpty(clientName)) {
            // Punctuation turns into spaces, so the split yields words only.
            clientName = StringUtils.replaceEach(clientName, new String[] { ",", ";", "(", ")", "." }, new String[] { " ", " ", " ", " ", " " });
            clientName = TextUtilsExt.capitalize(clientName.trim(), true);
			String[] parts = clientName.split("\\s+");
			for (int i = 0; i < parts.length; i++) {
                String clientNamePart = parts[i];
                options.add(new Pair<>((Object) clientNamePart, clientNamePart));
            }
			if (parts.length > 1)
				options.add(new Pair<>((Object) clientName, clientName));
			if (parts.length > 2) {
				options.add(new Pair<>((Object) (parts[0] + " " + parts[1]), parts[0] + " " + parts[1]));
				options.add(new Pair<>((Object) (parts[1] + " " + parts[2]), parts[1] + " " + parts[2]));
			}
		}
		String common = SettingsServices.get("common_appeal", getContext().getString(R.string.prefs_sendSMS_notification_common_appeal_text));
		if (!TextUtils.isEmpty(common))
			options.add(new Pair<Object, String>(common, common));

		if (addEditButton)
			options.add(new Pair<Object, String>(null, getContext().getString(R.string.edit_title)));
		return options;
	}

	public static List<ClientCategory> getClientCategoryEntities() {
		final List<ClientCategory> res = new ArrayList<ClientCategory>();
		// When -1 comes back, the highest loaded id is used instead. With no categories it stays
		// -1.
		int maxId = SettingsServices.getEntityListFromSettings("clientCats", item -> {
			ClientCategory cat = new ClientCategory(item);
			res.add(cat);
			if (cat.isBlackList())
				cat.setColor(ContextCompat.getColor(getContext(), R.color.black_list));
		});
		if (maxId == -1) {
			for (int i = 0; i < res.size(); i++) {
				if (maxId < res.get(i).id)
					maxId = res.get(i).id;
			}
		}
		ClientCategory.MaxId = maxId;
		// Sorted by ascending position; equal positions keep the order in which they were loaded.
		Collections.sort(res, (one, two) -> one.position < two.position ? -1 : (one.position > two.position ? 1 : 0));

		if (!PaymentLogic.canUseClientGroups(null)) { // without client groups the black list is hidden
			for (int i = 0; i < res.size(); i++) {
				if (res.get(i).id == ClientCategory.BlackListId) {
					res.remove(i);
					break;
				}
			}
		}
		return res;
	}

	private static HashMap<Integer, ClientCategory> getAllCategoriesAsHashMap() {
		List<ClientCategory> allClientCats = getClientCategoryEntities();
		HashMap<Integer, ClientCategory> allCategories = new HashMap<Integer, ClientCategory>();
		for (ClientCategory clientCat : allClientCats)
			allCategories.put(clientCat.id, clientCat);
		return allCategories;
	}

	/**
	 * Ids are separated by ";". Unparseable parts become -1, and ids with no matching category are
	 * dropped. The result follows the order of the text.
	 */
	public static List<ClientCategory> getCategoriesByText(String idsAsString) {
		if (TextUtils.isEmpty(idsAsString))
			return new ArrayList<ClientCategory>();
		HashMap<Integer, ClientCategory> allCategories = getAllCategoriesAsHashMap();
		String[] serviceStrings = TextUtilsExt.split(idsAsString, ";");
		List<ClientCategory> cats = new ArrayList<ClientCategory>();

		for (String serviceId : serviceStrings) {
			if (!TextUtils.isEmpty(serviceId)) {
				int id = GUIUtils.safeParse(serviceId, -1);
				ClientCategory clientCat = allCategories.get(id);
				if (clientCat != null)
					cats.add(clientCat);
			}
		}
		return cats;
	}

	/**
	 * Each category is stored under short keys. Color is written only when nonzero, and "a" = 1
	 * only for default ones. If a JSONException occurs, the item yields null.
	 */
	public static void saveAllClientCategories(List<?> clientDep, boolean checkAndMovegroup) {
		boolean wasSaved = SettingsServices.putEntityListToSettings("clientCats", clientDep,
				keyValues -> keyValues.put("maxId", ClientCategory.MaxId), item -> {
				ClientCategory dep = (ClientCategory) item;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("t", dep.getTitle());
                    jsonObject.put("i", dep.id);
                    jsonObject.put("p", dep.position);
                    if (dep.getColor() != 0)
                        jsonObject.put("c", dep.getColor());
                    if (dep.isDefault)
                        jsonObject.put("a", 1);
					if (!TextUtils.isEmpty(dep.description))
						jsonObject.put("d", dep.description);
                    if (!TextUtils.isEmpty(dep.bonusSchema))
                        jsonObject.put("b", dep.bonusSchema);
                } catch (JSONException e) {
                    ErrorServices.save(e);
                    return null;
                }
                return jsonObject;
        });
		ClientCategory.useBlackList(SettingsServices.getBool("use_blacklist", false));
		// Client groups are cleaned up only after a successful save and only when asked.
		if (wasSaved && checkAndMovegroup)
			checkGroupsForAllClients();
	}

	/**
	 * Each client keeps only category ids that still exist, and the string is kept in the form
	 * ";1;3;". With only group 1 left, ";1;7;" becomes ";1;", and an empty result becomes ""
	 * rather than ";". When client groups are not allowed, the black list is missing from the map,
	 * so its id is stripped too.
	 */
	public static void checkGroupsForAllClients() {
		HashMap<Integer, ClientCategory> allCategories = getAllCategoriesAsHashMap();
		HashSet<String> allGroupIds = new HashSet<String>();
		for (Integer i : allCategories.keySet())
			allGroupIds.add(i + "");

		List<ClientSynchEntity> result = new ArrayList<ClientSynchEntity>();
		for (ClientSynchEntity client : ClientsDA.getInstance().getAll()) {
			if (TextUtils.isEmpty(client.categories))
				continue;

			String[] serviceStrings = TextUtilsExt.split(client.categories, ";");
			StringBuilder newCategories = new StringBuilder(";");
			for (String catId : serviceStrings) {
				if (allGroupIds.contains(catId))
					newCategories.append(catId).append(";");
			}
			if (newCategories.length() == 1)
				newCategories.setLength(0);

			// The comparison is on the raw text, so an equal set written differently is also
			// saved.
			if (!TextUtils.equals(client.categories, newCategories.toString())) {
				client.categories = newCategories.toString();
				result.add(client);
			}
		}
		ClientsDA.getInstance().insertOrUpdate(result);
	}

	public static List<ClientCategory> getDefaultCategories() {
		List<ClientCategory> dflt = new ArrayList<>();
		for (ClientCategory cat: getClientCategoryEntities()) {
			if (cat.isDefault)
				dflt.add(cat);
		}
		return dflt;
	}
	
	/**
	 * The map is built once from allAppeals, keyed in lower case. The name is split at every
	 * non-letter, and the first part that matches a known appeal is returned with its stored
	 * casing.
	 */
	public static String getAppealFromName(String clientName) {
		if (appealHashMap == null) {
			appealHashMap = new HashMap<String, String>();
			for (String appeal : allAppeals)
				appealHashMap.put(appeal.toLowerCase(), appeal);
		}

		// The placeholder name for unknown clients never yields an appeal.
		if (!TextUtils.isEmpty(clientName) && !getContext().getResources().getString(R.string.client_name_unknown).equals(clientName)) {
			for (String namePart : clientName.toLowerCase().split("[^\\p{L}]")) {
				String rightAppeal = appealHashMap.get(namePart);
				if (rightAppeal != null)
					return rightAppeal;
			}
		}
		return null;
	}

	/**
	 * Only clients that have an id are saved; new ones just get the appeal set in memory.
	 */
	public static void checkAndPickAppeals(List<ClientSynchEntity> listForAppealChecking) {
		List<ClientSynchEntity> needToSave = new ArrayList<ClientSynchEntity>();

		for (ClientSynchEntity client: listForAppealChecking) {
			if (TextUtils.isEmpty(client.appeal)) {
				String appealByClientName = getAppealFromName(client.name);
				if (appealByClientName != null) {
					client.appeal = appealByClientName;
					if (client.id != null)
						needToSave.add(client);
				}
			}

			new ClientServices().insertOrUpdate(needToSave);
		}
	}

	public static List<ClientDateSynchEntity> getAllClientDates(ClientSynchEntity client) {
        return new ClientDatesDA().getActiveDatesByClientId(client.id);
    }

    public void saveMergeContacts(ClientSynchEntity mergeTarget, ArrayList<ClientSynchEntity> list) {
        StringBuilder sb = new StringBuilder("Merge contacts, target=");
        StringBuilder ids = new StringBuilder();
        sb.append(mergeTarget.id).append("--");
        // The list is walked from the end so that remove(i) does not shift entries that are still
        // to be visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            ClientSynchEntity contact = list.get(i);
            if (contact == null || TextUtils.equals(contact.id, mergeTarget.id)) {
                list.remove(i);
                continue;
            }

            sb.append(contact.id + "**" + contact.phone + "**" + contact.name + ";");
            // The merged contact keeps its record but loses its phone and is marked deleted with
            // status -1, as in onDiscardClient.
            contact.phone = "";
            contact.status = -1;
            // The ids become a quoted, comma-separated list, such as 'a','b'. The trailing comma
            // is cut off after the loop.
            ids.append("'").append(contact.id).append("',");
        }

		new ClientServices().insertOrUpdate(list);

		if (ids.length() > 0)
			ids.setLength(ids.length() - 1);

		String clientId = mergeTarget.id;
        String idsStr = ids.toString();
        BookingDA.getInstance().replaceTargetClientId(idsStr, clientId);
        new ClientDatesDA().replaceTargetClientId(idsStr, clientId);
        new MessageDA().replaceTargetClientId(idsStr, clientId);
        new ClientBalanceDA().replaceTargetClientId(idsStr, clientId);
		// Custom field values of the merged clients are deleted, not moved to the target.
		new CustomFieldValuesDA().removeByClientId(idsStr);

        TrackUtils.onAction(this, "MergeContacts", "log", sb.toString());
    }

	/**
	 * Merges only in memory; nothing is saved here. Phones are combined with the target's first,
	 * skipping empty and repeated ones. The appeal and extras are taken only while the target has
	 * none. Descriptions are joined with "; " and emails with ";".
	 */
	public static synchronized void mergeClients(ClientSynchEntity target, ArrayList<ClientSynchEntity> list) {
        List<String> allPhones = new ArrayList<>();
        allPhones.addAll(Arrays.asList(target.getAllPhones()));
        for (ClientSynchEntity client : list) {
            if (client == null || TextUtils.equals(client.id, target.id))
                continue;

            for (String phone: client.getAllPhones()) {
				if (!TextUtils.isEmpty(phone) && !allPhones.contains(phone))
					allPhones.add(phone);
			}

			if (TextUtils.isEmpty(target.appeal))
				target.appeal = client.appeal;

            target.descr = TextUtilsExt.append(target.descr, client.descr, "; ");
            target.setEmail(TextUtilsExt.append(target.getEmail(), client.getEmail(), ";"));

			if (!TextUtils.isEmpty(client.categories)) {
				List<ClientCategory> clientCats = target.getCategories();
				String clientRawCats = target.categories;
				for (ClientCategory cat: client.getCategories()) {
					// A category already present in the target's raw ";id;" string is not added
					// again.
					if (clientRawCats != null && clientRawCats.contains(";" + cat.getId() + ";"))
						continue;
					clientCats.add(cat);
				}
				target.setCategories(clientCats);
			}

			if (TextUtils.isEmpty(target.getExtras()) && ! TextUtils.isEmpty(client.getExtras()))
				target.setExtras(client.getExtras());
		}
		target.phone = TextUtils.join(";", allPhones.toArray());
    }

    public static synchronized void fixProblemOfDuplicateUsers() {
	}

    /**
     * This applies to each phone shared by two or more clients. If one of them has only that
     * phone, every other client with several phones gives that phone up. Changed clients are
     * collected in forSave; saving is left to the caller.
     */
    private static void removeIncorrectDuplicatePhones(HashMap<String, ArrayList<ClientSynchEntity>> collisions, HashSet<ClientSynchEntity> forSave) {
		StringBuilder  info = new StringBuilder ();
        for (String phone : collisions.keySet()) {
            ArrayList<ClientSynchEntity> list = collisions.get(phone);
			// Phones with a single owner are left alone.
			if (list.size() < 2)
				continue;

            int itemWithOnlyOnePhoneIdx = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAllPhones().length == 1) {
                    itemWithOnlyOnePhoneIdx = i;
                    break;
                }
            }
			if (itemWithOnlyOnePhoneIdx > -1) {
				for (int i = 0; i < list.size(); i++) {
					if (i != itemWithOnlyOnePhoneIdx) {
						ClientSynchEntity entity = list.get(i);
						if (entity.getAllPhones().length > 1) {
							entity.removePhone(phone);
							list.remove(entity);
							forSave.add(entity);
							info.append(	entity	.id	).append(" del:").append(phone).append("\n");
						}
					}
				}
			} else {
				for (int i = 0; i < list.size(); i++) {
					if (i != itemWithOnlyOnePhoneIdx) {
						ClientSynchEntity entity = list.get(i);
						entity.removePhone(phone);
						list.remove(entity);
						forSave.add(entity);
						info.append(	entity	.id	).append(" del2:").append(phone).append("\n");
					}
				}
			}
        }

		// An action is tracked only when some phone was removed.
		if (info.length() > 0) {
			TrackUtils.onAction(new ClientServices(), "FixPhones", "v", info.toString());
		}
	}
}
