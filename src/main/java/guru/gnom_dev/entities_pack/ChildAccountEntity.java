/*
 * Keeps the list of employee and resource accounts as one JSON list in settings under
 * "child_accs", and answers lookups, permission checks, display labels and salary sums for them.
 * getAll rebuilds fresh objects from settings on each call and, as a side effect, recomputes MaxId
 * and employeeCount. saveAll gives new accounts ids, removes duplicates, sorts by position and
 * writes the list back. After a successful write it resets the static caches and rebuilds the id
 * map and the calendar selection. The current account, the selected ids, the totals and the id map
 * are cached in static fields until reset or saveAll clears them. Salary settings are parsed
 * lazily from salaryData and written back into it only when toJson or writeToParcel run.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.FileStoredSettings;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One employee or resource account; the static members act as a process-wide registry over the
 * stored list and its caches.
 */
public class ChildAccountEntity extends PlainListParcelableEntity
{
	/**
	 * Highest account id seen by the last updateMaxId or createAdminAccount; -1 means not yet
	 * computed, and checkIds pre-increments it to hand out new ids.
	 */
	public static int MaxId = -1;
	/**
	 * Counts non-resource accounts other than id 0; only as current as the last getAll or checkIds
	 * call.
	 */
	public static int employeeCount;
	/**
	 * Filled by getSelectedAsArray in position order; getSelectedAccounts hands out this same
	 * list, so callers see later rebuilds.
	 */
	private static volatile List<ChildAccountEntity> selectedAccounts = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set once getSelectedAsArray has built the selection; reset and setSelected clear it so the
	 * next call rebuilds.
	 */
	private static volatile boolean selectedEmployeesIdInitiated;
	/**
	 * -1 means the id has not yet been parsed from the user GUID; reset puts it back to -1.
	 */
	private static volatile int currentAccountId = -1;
	/**
	 * Id-to-account lookup behind get(); created on first use and refilled by saveAll, but reset
	 * leaves it untouched.
	 */
	private static volatile Map<Integer, ChildAccountEntity> allAccountsMap;
	private static volatile int[] selectedAccountIds;
	/**
	 * Cached result of getCurrent; cleared by reset.
	 */
	private static volatile ChildAccountEntity currentAccountEntity;
	/**
	 * Cached {employees, resources} counts from getTotalCounts; null until first asked and again
	 * after reset.
	 */
	private static volatile int[] totalCount = null;

	public boolean trackAllEvents;
	public boolean notifyMe;
	public boolean notifyCreator;
	public boolean hasSpecialMaterials;
	public boolean hasSpecialGoods;
	public String phone;
	public String email;
	public String password;
	public String descr;
	public String header;
	/**
	 * Branch ids delimited by ";" on both ends as written by setBranches, e.g. ";3;7;".
	 */
	public String branches;
	public boolean privateEvents;

	/**
	 * Travels only through the parcel; toJson does not write it.
	 */
	public boolean _isNew = false;

	public boolean isResource = false;
	public String shortcut;
	public String webDescriptionText;
	/**
	 * Indexed by permission id; a null slot means no stored value, so hasPermission falls back to
	 * its default. The array itself stays null until loadPermissions runs.
	 */
	private Integer[] permissions;
	/**
	 * True only for the no-arg constructor; the JSON and parcel constructors set it to false
	 * before reading.
	 */
	public boolean availableForOnline = true;
	/**
	 * Not part of the JSON form; filled lazily by initSchedule or carried through the parcel.
	 */
	public String scheduleRule = null;

	/**
	 * Null means not loaded yet; otherwise ids joined with ";" and ending in ";", as addService
	 * appends them.
	 */
	private String serviceList = null;
	/**
	 * Parsed from salaryData on first use; updateSalary writes it back to salaryData.
	 */
	private SalaryInfo salaryInfo;
	public String salaryData;

	public ChildAccountEntity()
	{
	}

	/**
	 * Keys "t" and "i" are required. If one is missing, getString/getInt throws, the error is
	 * logged, and every field after it keeps its default.
	 */
	public ChildAccountEntity(JSONObject jo)
	{
		// Preset so that an early exception leaves the account unavailable online rather than at
		// the field's true default.
		availableForOnline = false;
		try
		{
			setTitle(jo.getString("t"));
			id = jo.getInt("i");
			position = jo.optInt("p", 0);
			setColor(jo.optInt("c", 0));
			// A null default keeps serviceList null when "s" is absent, so getAvailableServices
			// falls back to the per-account setting.
			serviceList = jo.optString("s", null);
			availableForOnline = jo.optBoolean("a", false);
			isResource = jo.optBoolean("f", false);
			trackAllEvents = jo.optBoolean("tr", false);
			notifyMe = jo.optBoolean("n", false);
			notifyCreator = jo.optBoolean("r", false);
			privateEvents = jo.optBoolean("h", false);
			hasSpecialMaterials = jo.optBoolean("m", false);
			hasSpecialGoods = jo.optBoolean("g", false);

			webDescriptionText = jo.optString("w", "");
			descr = jo.optString("d", "");
			email = jo.optString("e", "");
			password = jo.optString("pw", "");
			phone = jo.optString("o", "");
			header = jo.optString("b", "");
			shortcut = jo.optString("u", "");
			branches = jo.optString("br", "");
			salaryData = jo.optString("sl", "");
		}
		catch (JSONException e)
		{
			ErrorServices.save(e);
		}
	}



	public ChildAccountEntity(int accId, String name)
	{
		this();
		id = accId;
		this.setTitle(name);
	}

  /**
   * Returns "" for an unknown id; each call reloads the full list through getById.
   */
  public static String getNameById(int accId)
	{
		ChildAccountEntity acc = getById(accId);
		return acc == null ? "" : acc.getTitle();
	}

	/**
	 * All four must hold: the "employee_salary" setting, the premium check, an admin current
	 * account, and some stored id above 0.
	 */
	public static boolean canUseSalary()
	{
		return SettingsServices.getBool("employee_salary", false)
						&& PaymentLogic.canUsePremiumFeature(null)
						&& ChildAccountEntity.getCurrent().isAdmin() && getMaxId() > 0;
	}

	/**
	 * Joins titles with ", ", skipping null and unknown ids, and loads the list once for all
	 * lookups. Example: ids [1, 5, 9] where 5 is unknown gives "Ann, Max".
	 */
	public static String getNamesListText(List<Integer> ids)
	{
		if(ids == null)
			return "";
		List<ChildAccountEntity> accs = getAll();
		StringBuilder res = new StringBuilder();
		for (Integer id : ids)
		{
			if(id == null)
				continue;
			ChildAccountEntity acc = getById(id, accs);
			if(acc != null)
			{
				res.append(acc.getTitle()).append(", ");
			}
		}
		// Drops the trailing ", " left after the last name.
		if(res.length() > 0)
			res.setLength(res.length() - 2);
		return res.toString();
	}

	/**
	 * Splits on ";" and skips empty parts, so "1;2;" and ";1;2" both work; a non-numeric part
	 * makes parseInt throw.
	 */
	public static String getNamesListText(String ids)
	{
		if(ids == null)
			return "";
		String[] parts = ids.split(";");
		List<Integer> idsList = new ArrayList<Integer>();
		for (String part : parts)
		{
			if(!TextUtils.isEmpty(part))
				idsList.add(Integer.parseInt(part));
		}
		return getNamesListText(idsList);
	}

	/**
	 * Returns false with fewer than two accounts, even if the single account has the flags set.
	 */
	public static boolean hasSpecialMaterialEmployee()
	{
		List<ChildAccountEntity> all = getAll();
		if(all.size() < 2)
			return false;
		for (ChildAccountEntity acc : all)
		{
			if(acc.hasSpecialMaterials || acc.hasSpecialGoods)
				return true;
		}
		return false;
	}

	/**
	 * Builds the id-0 root account and sets MaxId to 0 as a side effect. setPermission returns
	 * early for id 0, so the admin flag is not stored; id 0 passes every hasPermission check
	 * anyway.
	 */
	public static ChildAccountEntity createAdminAccount(Context context)
	{
		ChildAccountEntity ae = new ChildAccountEntity();
		MaxId = 0;
		ae.id = MaxId;
		ae.setPermission(AccountPermission.PERMISSION_ADMIN, true);
		ae.isResource = true;
		ae.shortcut = "A";
		ae.setColor(ContextCompat.getColor(context, R.color.ev_color29));
		ae.setTitle(context.getString(R.string.administrator));
		ae.header = TextUtilsExt.cutToLength(context.getString(R.string.administrator), 5, false, true);
		return ae;
	}

	/**
	 * Runs only when no account has id 0; the list it saves holds just the new admin account.
	 */
	public static void ensureHasAdminAccount(Context context)
	{
		ChildAccountEntity acc = getInitialAdmin();
		if(acc == null)
		{
			List<ChildAccountEntity> all = new ArrayList<>();
			all.add(createAdminAccount(context));
			saveAll(all);
		}

	}

	/**
	 * Gives the number of calendar employee columns: the count of selected ids when there is more
	 * than one and "admin_show_all_events" is off, otherwise 0. Example: selection [2, 5, 7] gives
	 * 3, and a single id gives 0.
	 */
	public static int getShowCalendarEmployeeColumnsCount()
	{
		int[] cnt = getSelectedAsArray();
		if (cnt != null && cnt.length > 1
						&&!ExtendedPreferences.getBool("admin_show_all_events", false))
			return cnt.length;
		else
			return 0;

	}
	public static String getConditionText(int[] ids, String delim)
	{
		// The incoming delim only picks the word: exactly "and" selects the localized "and",
		// anything else the localized "or", padded with spaces.
		delim = " " + DBTools.getContext().getString("and".equals(delim) ? R.string.and : R.string.or) + " ";
		return TextUtilsExt.join(Arrays.stream(ids).boxed().collect(Collectors.toList()), delim, p -> {

			// Uses the cached map through get(); an unknown id adds an empty title to the join.
			ChildAccountEntity res = ChildAccountEntity.get(p);
			return res == null ? "" : res.getTitle();
		});
	}


	public static final Parcelable.Creator<ChildAccountEntity> CREATOR =
				new Parcelable.Creator<ChildAccountEntity>()
				{
					@Override
					public ChildAccountEntity createFromParcel(Parcel parcel)
					{
						return new ChildAccountEntity(parcel);
					}

					@Override
					public ChildAccountEntity[] newArray(int size)
					{
						return new ChildAccountEntity[size];
					}
				};

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a field added to one must be
	 * added to the other at the same spot.
	 */
	private ChildAccountEntity(Parcel parcel) {
		super();
		availableForOnline = false;
		this.id = parcel.readInt();
		this.setTitle(parcel.readString());
		this.setColor(parcel.readInt());
		this.position = parcel.readInt();
		this.scheduleRule = parcel.readString();
		this.serviceList = parcel.readString();
		// Booleans travel as ints, 1 for true and 0 for false.
		this.availableForOnline = parcel.readInt() == 1;
		this.isResource = parcel.readInt() == 1;
		this.trackAllEvents = parcel.readInt() == 1;
		this.notifyMe = parcel.readInt() == 1;
		this.notifyCreator = parcel.readInt() == 1;
		this.privateEvents = parcel.readInt() == 1;
		this.hasSpecialMaterials = parcel.readInt() == 1;
		this.hasSpecialGoods = parcel.readInt() == 1;
		this.webDescriptionText = parcel.readString();
		this.descr = parcel.readString();
		this.email = parcel.readString();
		this.password = parcel.readString();
		this.phone = parcel.readString();
		this.header = parcel.readString();
		this.shortcut = parcel.readString();
		this.branches = parcel.readString();
		this.salaryData = parcel.readString();
		this._isNew = parcel.readInt() == 1;
	}

	/**
	 * The write order here is the contract for the parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeInt(id);
		parcel.writeString(getTitle());
		parcel.writeInt(getColor());
		parcel.writeInt(position);
		parcel.writeString(scheduleRule);
		parcel.writeString(serviceList);
		parcel.writeInt(availableForOnline ? 1 : 0);
		parcel.writeInt(isResource ? 1 : 0);
		parcel.writeInt(trackAllEvents ? 1 : 0);
		parcel.writeInt(notifyMe ? 1 : 0);
		parcel.writeInt(notifyCreator ? 1 : 0);
		parcel.writeInt(privateEvents ? 1 : 0);
		parcel.writeInt(hasSpecialMaterials ? 1 : 0);
		parcel.writeInt(hasSpecialGoods ? 1 : 0);

		parcel.writeString(webDescriptionText);
		parcel.writeString(descr);
		parcel.writeString(email);
		parcel.writeString(password);
		parcel.writeString(phone);
		parcel.writeString(header);
		parcel.writeString(shortcut);
		parcel.writeString(branches);
		// Folds any edits made through getSalaryInfo into salaryData first, since only salaryData
		// is written; the receiver re-parses it lazily.
		updateSalary();
		parcel.writeString(salaryData);
		parcel.writeInt(_isNew ? 1 : 0);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}



	/**
	 * With forMe set, the current account shows its shortcut or the localized "me". Otherwise an
	 * empty header is built from the title cut to 6 characters and stored in the field, so the
	 * next toJson saves it.
	 */
	public String getHeader(boolean forMe)
	{
		if(forMe)
		{
			if(id == ChildAccountEntity.getCurrentAccountId())
			{
				return TextUtils.isEmpty(shortcut) ? DBTools.getContext().getString(R.string.me) : shortcut;
			}
		}
		if(TextUtils.isEmpty(header))
			header = TextUtilsExt.cutToLength(getTitle(), 6, false, true).trim();
		return TextUtils.isEmpty(header) ? "" : header;
	}

	public String getHeader()
	{
		return getHeader(true);
	}

	public String getShortcut()
	{
		return getShortcut(true);
	}

	/**
	 * Same rule for the current account as getHeader. Otherwise an empty shortcut is built from
	 * the non-"me" header cut to 2 characters, which may also fill header, and is cached in the
	 * field.
	 */
	public String getShortcut(boolean forMe)
	{
		if(forMe)
		{
			if(id == ChildAccountEntity.getCurrentAccountId())
			{
				return TextUtils.isEmpty(shortcut) ? DBTools.getContext().getString(R.string.me) : shortcut;
			}
		}
		String header = getHeader(false);
		if(TextUtils.isEmpty(shortcut))
			shortcut = TextUtilsExt.cutToLength(header, 2, false, true).trim();
		return TextUtils.isEmpty(shortcut) ? "" : shortcut;
	}

	/**
	 * Builds new objects on each call, so edits to the returned list reach other callers only
	 * after a save. It also refreshes MaxId and employeeCount.
	 */
	public static List<ChildAccountEntity> getAll()
	{
		final List<ChildAccountEntity> all = new ArrayList<>();
		SettingsServices.getEntityListFromSettings("child_accs", jo -> {
			all.add(new ChildAccountEntity(jo));
		}, "");
		updateMaxId(all);
		return all;
	}

	public static List<ChildAccountEntity> getAllResources()
	{
		List<ChildAccountEntity> all = getAll();
		// Walks backwards so that remove(i) does not shift unvisited elements.
		for (int i = all.size() - 1; i >= 0; i--)
		{
			if(!all.get(i).isResource)
			{
				all.remove(i);
			}
		}
		return all;
	}

	public static List<ChildAccountEntity> getAllEmployees()
	{
		List<ChildAccountEntity> all = getAll();
		for (int i = all.size() - 1; i >= 0; i--)
		{
			if(all.get(i).isResource)
			{
				all.remove(i);
			}
		}
		return all;
	}

	/**
	 * Example: ids 0 and 3 as employees and 5 as a resource give MaxId 5 and employeeCount 1,
	 * because id 0 is not counted.
	 */
	private static void updateMaxId(List<ChildAccountEntity> all)
	{
		MaxId = -1;
		employeeCount = 0;
		for (ChildAccountEntity child : all)
		{
			if(child.id > MaxId)
				MaxId = child.id;
			if(!child.isResource && child.id != 0)
				employeeCount++;
		}
	}

	/**
	 * Loads the list only when MaxId is still -1; an empty stored list leaves it at -1.
	 */
	private static int getMaxId()
	{
		if(MaxId == -1)
			getAll();
		return MaxId;
	}

	/**
	 * Not lazy: returns 0 until something has called getAll or saveAll.
	 */
	public static int getEmployeeCount()
	{
		return employeeCount;
	}


	/**
	 * Order matters. checkIds mutates the given list first (ids, duplicates, sort), then each
	 * account is serialized, and toJson also saves that account's permissions and schedule. Only
	 * when the write succeeds are the selection, the schedule and the service settings refreshed.
	 * Elements are cast to ChildAccountEntity.
	 */
	public static void saveAll(List all)
	{
		checkIds(all);
		boolean success = SettingsServices.putEntityListToSettings("child_accs", all, json -> {}, ent -> {
			// A null from toJson marks an account whose JSON could not be built.
			JSONObject jo = ((ChildAccountEntity) ent).toJson();
			if(jo != null)
				return jo;
			return null;
		});
		if (success)
		{
			updateSelected(all);
			// обновляем настройки рабочего времени
			ScheduleSettings.reset();

			ServiceServices.checkOnEmployeeChanges(); // проверяем (сбрасываем) настройки услуг которые предоставляются сотрудниками
		}
	}

	/**
	 * Merges the given employees with the stored resources. The given list comes first, so
	 * checkIds keeps its version of any duplicate id.
	 */
	public static void saveAllEmps(List<ChildAccountEntity> emps)
	{
		List<ChildAccountEntity> fullList = new ArrayList<>(emps);
		fullList.addAll(getAllResources());
		saveAll(fullList);
	}

	/**
	 * Mirror of saveAllEmps: the given resources come first and win over stored copies with the
	 * same id.
	 */
	public static void saveAllResources(List<ChildAccountEntity> resources)
	{
		List<ChildAccountEntity> fullList = new ArrayList<>(resources);
		fullList.addAll(getAllEmployees());
		saveAll(fullList);
	}

	/**
	 * Keys "t", "i", "p" and "c" are always written; the rest only when true or non-empty. This
	 * matches the opt defaults in the JSON constructor, so an account survives a round trip. Side
	 * effects: salary sync, saving permissions and saving the schedule.
	 */
	private JSONObject toJson()
	{
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("t", getTitle());
			jo.put("i", id);
			jo.put("p", position);
			jo.put("c", getColor());

			if(availableForOnline)
				jo.put("a", availableForOnline);
			// The resource flag is never written for id 0, so the root account reloads as
			// non-resource even though createAdminAccount marks it as one.
			if(isResource && id != 0)
				jo.put("f", isResource);
			if(trackAllEvents)
				jo.put("tr", trackAllEvents);
			if(notifyMe)
				jo.put("n", notifyMe);
			if(notifyCreator)
				jo.put("r", notifyCreator);
			if(privateEvents)
				jo.put("h", privateEvents);
			if(hasSpecialMaterials)
				jo.put("m", hasSpecialMaterials);
			if(hasSpecialGoods)
				jo.put("g", hasSpecialGoods);

			if(!TextUtils.isEmpty(webDescriptionText))
				jo.put("w", webDescriptionText);
			if(!TextUtils.isEmpty(descr))
				jo.put("d", descr);
			if(!TextUtils.isEmpty(phone))
				jo.put("o", phone);
			if(!TextUtils.isEmpty(email))
				jo.put("e", email);
			if(!TextUtils.isEmpty(password))
				jo.put("pw", password);
			if(!TextUtils.isEmpty(header))
				jo.put("b", header);
			if(!TextUtils.isEmpty(shortcut))
				jo.put("u", shortcut);
			if(!TextUtils.isEmpty(branches))
				jo.put("br", branches);
			// salaryData becomes "" when both salary values are zero, which leaves "sl" out.
			updateSalary();
			if(!TextUtils.isEmpty(salaryData))
				jo.put("sl", salaryData);
			// Reached only if every put succeeded; both calls write to their own settings, apart
			// from the "child_accs" list.
			savePermissions();
			saveSchedule();
		}
		catch (JSONException e)
		{
			ErrorServices.save(e);
			return null;
		}
		return jo;
	}

	/**
	 * Clears the caches, then drops the stored selection entirely when no accounts remain.
	 * Otherwise it refills the id map from the saved objects and clears the stored selection if
	 * any selected id no longer exists.
	 */
	private static void updateSelected(List<ChildAccountEntity> all)
	{
		reset();
		if (all == null || all.size() == 0)
		{
			ExtendedPreferences.set("child_to_show", null);
			return;
		}
		ChildAccountEntity.fillMap(all);
		//удаляем из списка выбранных удаленные аккаунты
		int[] selIds = getSelectedAsArray();
		if (selIds != null)
		{
			for (int sel : selIds)
			{
				boolean found = false;
				for (int i = 0; i < all.size(); i++)
				{
					ChildAccountEntity acc = all.get(i);
					if (sel == acc.id)
					{
						found = true;
						break;
					}
				}
				if (!found)
				{
					ExtendedPreferences.set("child_to_show", "");
					break;
				}
			}
		}
		else
		{
			ExtendedPreferences.set("child_to_show", "");
		}
	}


	/**
	 * Creates the synchronized map once and then clears and refills it; a later entry with a
	 * duplicate id overwrites an earlier one.
	 */
	private static synchronized void fillMap(List<ChildAccountEntity> all)
	{
		if (ChildAccountEntity.allAccountsMap == null)
		{
			ChildAccountEntity.allAccountsMap = Collections.synchronizedMap(new HashMap<Integer, ChildAccountEntity>());
		}
		ChildAccountEntity.allAccountsMap.clear();
		for (ChildAccountEntity acc : all)
		{
			ChildAccountEntity.allAccountsMap.put(acc.id, acc);
		}

	}

	/**
	 * If MaxId is unknown it is taken from this list; an empty list drops it back to -1. Each
	 * negative id gets ++MaxId. Example: MaxId 4 and two new accounts with id -1 become 5 and 6.
	 */
	private static void checkIds(List<ChildAccountEntity> all)
	{
		if(MaxId == -1)
			updateMaxId(all);
		if (all.size() == 0) //required to reset
			MaxId = -1;
		// When the signed-in user is the root account, an empty root email is filled from the
		// stored user name.
		boolean isCurUser = getCurrentAccountId() == 0;

		for (ChildAccountEntity acc : all)
		{
			if (acc.id < 0)
			{
				acc.id = ++MaxId;
			}
			if(acc.id == 0 && isCurUser && TextUtils.isEmpty(acc.email))
				acc.email = FileStoredSettings.get("__USER_NAME__", "");
		}


		// Removes later duplicates in place and keeps the first occurrence. Example: ids [0, 2, 2,
		// 3] become [0, 2, 3].
		Set<Integer> uniqueAccIds = new HashSet<>();
		for (int i = 0; i < all.size(); )
		{
			ChildAccountEntity acc = all.get(i);
			if (uniqueAccIds.contains(acc.id))
				all.remove(i);
			else
			{
				uniqueAccIds.add(acc.id);
				i++;
			}
		}
		// Collections.sort is stable, so accounts with equal positions keep their list order.
		Collections.sort(all, (lhs, rhs) -> Integer.compare(lhs.position, rhs.position));
	}

	@Override
	public String getSubtitle()
	{
		return "";
	}

	/**
	 * Reloads all accounts on each call; in loops, load once and use the two-argument form.
	 */
	public static ChildAccountEntity getById(int id)
	{
		return getById(id, getAll());
	}



	public static ChildAccountEntity getById(int id, List<ChildAccountEntity> all)
	{
		for (ChildAccountEntity acc : all)
		{
			if (id == acc.id)
				return acc;
		}
		return null;
	}

	/**
	 * The initial admin is by definition the account with id 0.
	 */
	public static ChildAccountEntity getInitialAdmin()
	{
		List<ChildAccountEntity> all = getAll();
		for (ChildAccountEntity acc : all)
		{
			if(acc.id == 0)
				return acc;
		}
		return null;
	}


	public static int getTotalCount()
	{
		int[] aCounts = getTotalCounts();
		return aCounts[0] + aCounts[1];
	}

	/**
	 * Computed once and kept until reset; a plain getAll does not refresh it.
	 */
	public synchronized static int[] getTotalCounts()
	{
		if (totalCount == null)
		{
			totalCount = getTotalCounts(getAll());
		}
		return totalCount;
	}

	/**
	 * Index 0 counts employees and index 1 counts resources. Example: two employees and one
	 * resource give {2, 1}.
	 */
	public static int[] getTotalCounts(List<ChildAccountEntity> all)
	{
		int[] aCounts = new int[2];
		for (ChildAccountEntity acc : all)
		{
			if(acc.isResource) //resources
				aCounts[1]++;
			else
				aCounts[0]++;
		}
		return aCounts;
	}

	/**
	 * With no stored accounts, returns {0}, so callers always get at least one id.
	 */
	public static int[] getAllIdsAsArray()
	{
		List<ChildAccountEntity> acs = getAll();
		if (acs.size() == 0)
		{
			ChildAccountEntity acc = new ChildAccountEntity();
			acc.id = 0;
			acs.add(acc);
		}
		int[] ids = new int[acs.size()];
		for (int i = 0; i < acs.size(); i++)
		{
			ids[i] = acs.get(i).id;
		}
		return ids;
	}

	/**
	 * Lazily built and cached until reset() or setSelected(). Users who have neither PERMISSION_CREATE_EVENT_FOR_OTHER_EMP
	 * nor PERMISSION_VIEW_EVENT_FOR_OTHER_EMP and are not admin or marketolog lose any stored selection, so they see only
	 * themselves.
	 */
	public synchronized static int[] getSelectedAsArray()
	{
		// First call after a reset: reads "child_to_show", parses it, and caches both the accounts
		// and their ids.
		if (!selectedEmployeesIdInitiated)
		{
			ChildAccountEntity cAcc = getCurrent();
			if (cAcc != null && !cAcc.hasPermission(AccountPermission.PERMISSION_CREATE_EVENT_FOR_OTHER_EMP) &&
							!cAcc.hasPermission(AccountPermission.PERMISSION_VIEW_EVENT_FOR_OTHER_EMP, false) &&
							!cAcc.isAdmin() && !cAcc.isMarketolog())
				ExtendedPreferences.set("child_to_show", "");

			// An empty stored selection falls back to the current account id only when hasItems
			// allows seeing others; otherwise the else branch below uses the current account.
			String childs = ExtendedPreferences.get("child_to_show", null);
			if (TextUtils.isEmpty(childs) && hasItems())
				childs = getCurrentAccountId() + "";

			selectedAccounts.clear();
			selectedAccountIds = null;

			if (!TextUtils.isEmpty(childs))
			{
				String[] seld = TextUtilsExt.split(childs, ";");
				List<ChildAccountEntity> all = getAll();
				for (int i = 0; i < seld.length; i++)
				{
					// safeParse turns a non-numeric token into 0; ids with no matching account are
					// dropped.
					ChildAccountEntity acc = getById(GUIUtils.safeParse(seld[i], 0), all);
					if (acc != null)
						selectedAccounts.add(acc);
				}
				// Ascending by position. Example: stored "7;3" with positions 2 and 1 yields ids
				// [3, 7].
				Collections.sort(selectedAccounts, (acc1, acc2) -> {
					if (acc1.position > acc2.position)
						return 1;
					else if (acc1.position == acc2.position)
						return 0;
					else
						return -1;
				});
				// May be empty when none of the stored ids matched an account.
				selectedAccountIds = new int[selectedAccounts.size()];
				for (int i = 0; i < selectedAccounts.size(); i++)
				{
					selectedAccountIds[i] = selectedAccounts.get(i).id;
				}
			}
			else
			{
				selectedAccountIds = new int[]{cAcc.id};
			}
			selectedEmployeesIdInitiated = true;
		}
		return selectedAccountIds;
	}

	public static List<ChildAccountEntity> getSelectedAccounts()
	{
		return selectedAccounts;
	}

	/**
	 * Unlike getById, returns the shared objects held in the map; null for unknown ids. The map is
	 * built from getAll only on first use.
	 */
	public static synchronized ChildAccountEntity get(int id)
	{
		if (allAccountsMap == null)
		{
			fillMap(getAll());
		}
		return allAccountsMap.get(id);
	}

	/**
	 * Joins non-null ids with ";" and no trailing delimiter. Example: accounts 3 and 7 give "3;7",
	 * and an empty list gives "".
	 */
	public static void setSelected(List<ChildAccountEntity> selected)
	{
		StringBuilder sb = new StringBuilder();
		for (ChildAccountEntity other : selected)
		{
			if(other == null)
				continue;
			sb.append(other.id).append(";");
		}
		if (sb.length() > 0)
		{
			sb.setLength(sb.length() - 1);
		}
		setSelected(sb.toString());
	}

	/**
	 * Clears the caches, stores the new value, then rebuilds at once so selectedAccounts and the
	 * ids reflect it right away.
	 */
	public synchronized static void setSelected(String selected)
	{
		reset();
		ExtendedPreferences.set("child_to_show", "");
		selectedEmployeesIdInitiated = false;

		ExtendedPreferences.set("child_to_show", selected);


		getSelectedAsArray();
	}

	/**
	 * Clears only the current account, the selection flag and the totals; allAccountsMap and MaxId
	 * stay as they are.
	 */
	public synchronized static void reset()
	{
		selectedEmployeesIdInitiated = false;
		currentAccountId = -1;
		totalCount = null;
		currentAccountEntity = null;
	}



	/**
	 * Takes the digits after the last "_" of the user GUID, but only when that underscore sits
	 * past index 21; otherwise the id is 0. Example: a GUID that ends in "_7" past that point
	 * gives 7.
	 */
	public static int getCurrentAccountId()
	{
		if (currentAccountId == -1)
		{
			// Set to 0 before parsing so that a short GUID or a failed parse leaves 0 cached.
			currentAccountId = 0;
			String user = AccountUtils.getUserGUID();
			String validPart;
			int index;
			if ((index = user.lastIndexOf("_")) > 21)
			{
				validPart = user.substring(index + 1);
				try
				{
					currentAccountId = Integer.parseInt(validPart);
				}
				catch (Exception e)
				{
					ErrorServices.save(e, "initial: " + user);
				}
			}
		}
		return currentAccountId;
	}

	/**
	 * When the stored list has no account with the current id, an id-0 account with its schedule
	 * loaded is used; being id 0, it passes every permission check.
	 */
	public synchronized static ChildAccountEntity getCurrent()
	{
		if(currentAccountEntity == null)
		{
			currentAccountEntity = getById(ChildAccountEntity.getCurrentAccountId());
			if (currentAccountEntity == null)
			{
				currentAccountEntity = new ChildAccountEntity();
				currentAccountEntity.id = 0;
				currentAccountEntity.initSchedule();
				currentAccountEntity.setPermission(AccountPermission.PERMISSION_ADMIN, true);
			}
		}
		return currentAccountEntity;
	}

	public static boolean isCurrentAccount(int childId)
	{
		return childId == getCurrentAccountId();
	}

	/**
	 * Fills scheduleRule on first use when it is null or empty.
	 */
	public String getScheduleString()
	{
		if (TextUtils.isEmpty(scheduleRule))
		{
			initSchedule();
		}
		return scheduleRule;
	}

	public boolean isDefaultSchedule()
	{
		// The root account is always treated as having the default schedule; others compare their
		// string with account 0's.
		if(this.id == 0)
			return true;
		return getScheduleString().equals(ScheduleSettings.getScheduleSettingsString(0, null));
	}

	/**
	 * Fallback chain: this account's settings, then account 0's, then the built-in default.
	 */
	private void initSchedule()
	{
		scheduleRule = ScheduleSettings.getScheduleSettingsString(this.id, null);
		if (scheduleRule == null)
		{
			scheduleRule = ScheduleSettings.getScheduleSettingsString(0, null);
			if (scheduleRule == null)
				scheduleRule = ScheduleSettings.getScheduleDefaultSettingsString();
		}
	}

	public static int[] getSelectedFirstEmployeeIdA()
	{
		return new int[]{getSelectedFirstEmployee()};
	}

	/**
	 * Uses only the cached ids and does not build them. Returns the current account when nothing
	 * is selected, or when several are selected and "admin_show_all_events" is on; otherwise
	 * returns the first id, which has the lowest position.
	 */
	public synchronized static int getSelectedFirstEmployee()
	{
		if (selectedAccountIds == null || selectedAccountIds.length == 0)
			return getCurrentAccountId();
		else if(selectedAccountIds.length > 1
						&& ExtendedPreferences.getBool("admin_show_all_events", false))
			return getCurrentAccountId();
		else
			return selectedAccountIds[0];
	}

	/**
	 * Requires another account to exist and any of the permissions PERMISSION_ADMIN, PERMISSION_MARKETOLOG or PERMISSION_CREATE_EVENT_FOR_OTHER_EMP (default allowed) or
	 * PERMISSION_VIEW_EVENT_FOR_OTHER_EMP (default denied).
	 */
	public static boolean hasItems()
	{
		// For the root account every permission check is true, so only the getMaxId part can fail.
		ChildAccountEntity cAcc = getCurrent();
		return getMaxId() > 0
						&& (cAcc.hasPermission(AccountPermission.PERMISSION_ADMIN)
						|| cAcc.hasPermission(AccountPermission.PERMISSION_MARKETOLOG)
						|| cAcc.hasPermission(AccountPermission.PERMISSION_CREATE_EVENT_FOR_OTHER_EMP)
						|| cAcc.hasPermission(AccountPermission.PERMISSION_VIEW_EVENT_FOR_OTHER_EMP, false)
		);
	}

	/**
	 * Replaces the stored account with the same id by this object; if none matches, the list is
	 * saved unchanged and this account is not added.
	 */
	public void saveMe()
	{
		List<ChildAccountEntity> all = getAll();
		for (int i = 0; i < all.size(); i++)
		{
			if(all.get(i).id == this.id)
			{
				all.set(i, this);
				break;
			}
		}
		saveAll(all);
	}

	/**
	 * Sized MAX_PERMISSION. Resources keep every slot null, so each check on them returns the
	 * default.
	 */
	public void loadPermissions()
	{
		permissions = new Integer[AccountPermission.MAX_PERMISSION];
		if(isResource)
			return;
		List<AccountPermission> perms = AccountPermission.getAll(id);
		for (AccountPermission perm: perms) {
			// perm.id is used as an index and must be below MAX_PERMISSION.
			permissions[perm.id] = perm.value;
		}
	}


	public boolean hasPermission(int permissionId)
	{
		return hasPermission(permissionId, true);
	}

	/**
	 * Id 0 always passes. Otherwise a stored 1 is true, and an unset slot uses defaultValue.
	 * Example: unset with default false gives false; stored 0 with default true gives false.
	 */
	public boolean hasPermission(int permissionId, boolean defaultValue)
	{
		if(this.id == 0)
			return true;
		if(permissions == null)
			loadPermissions();

		Integer res = permissions[permissionId];
		int resInt = (res == null ? defaultValue ? 1 : 0 : res);
		return resInt == 1;
	}

	public boolean isAdmin()
	{
		// The one-argument hasPermission defaults to true, so an account without a stored admin
		// value counts as admin.
		return this.isRootAdmin() || hasPermission(AccountPermission.PERMISSION_ADMIN);
	}

	public boolean isMarketolog()
	{
		// The root account is never a marketolog.
		if(id == 0)
			return false;
		return hasPermission(AccountPermission.PERMISSION_MARKETOLOG, false);
	}

	/**
	 * A marketolog may book only for themself. Others need PERMISSION_EDIT_EVENT for themselves or a
	 * resource, and PERMISSION_CREATE_EVENT_FOR_OTHER_EMP for other employees. An unknown id is refused.
	 */
	public boolean canCreateEvents(int resId)
	{
		if(isAdmin())
			return true;
		int currId = getCurrentAccountId();
		if(isMarketolog())
			return resId == currId;//marketologist could create events only self
		// Both defaults are false here, unlike the one-argument checks used elsewhere.
		boolean primary = hasPermission(AccountPermission.PERMISSION_EDIT_EVENT, false);
		boolean others = hasPermission(AccountPermission.PERMISSION_CREATE_EVENT_FOR_OTHER_EMP, false);
		ChildAccountEntity resource = ChildAccountEntity.get(resId);
		if(resource == null)
			return false;
		// Another non-resource employee needs the "others" permission; oneself and any resource
		// need the primary one. Example: the current id is 4 and resId 9 is an employee, so the
		// result is the "others" value.
		return  (resId != currId && !resource.isResource) ? others : primary;
	}


	public boolean isRootAdmin()
	{
		return this.id == 0;
	}

	public void setPermission(int permissionId, boolean allow)
	{
		setPermission(permissionId, allow ? 1 : 0);
	}

	private void setPermission(int permissionId, int value)
	{
		// Root permissions are never stored; loading first keeps the other stored values when one
		// slot changes.
		if(id == 0)//not need to control currentAccount
			return;
		if(permissions == null)
			loadPermissions();
		permissions[permissionId] = value;
	}

	/**
	 * Does nothing if permissions were never loaded; only non-null slots are saved.
	 */
	public void savePermissions()
	{
		if(permissions == null)
			return;
		List<AccountPermission> res = new ArrayList<>();
		for (int i = 0; i < permissions.length; i++)
		{
			Integer p = permissions[i];
			if(p == null)
				continue;

			AccountPermission ap = new AccountPermission(i, p);
			res.add(ap);
		}
		AccountPermission.saveAll(res, id);
	}

	public ScheduleSettings getSchedule()
	{
		return ScheduleSettings.getInstance(id);
	}

	public void saveSchedule()
	{
		// An empty rule on a non-root account deletes its schedule setting; a null rule takes the
		// else branch and saves the instance.
		if("".equals(scheduleRule) && id > 0)
			SettingsServices.set(id + "_pref_schedule_settings", null);
		else
			getSchedule().save();
	}

	public String getAvailableServices()
	{
		int curVer = GUIUtils.getApplicationVersionCode();

		// On builds with a version code above 832 the list is computed from ServiceServices and
		// joined with ";". Older builds read "<id>_acc_servs" once and cache it.
		if (curVer > 832)
			return TextUtilsExt.join(ServiceServices.getAllServicesForEmployee(id, new boolean[]{true}), ";", p -> "" + p.id);
		if (serviceList == null)
			serviceList = SettingsServices.get(id + "_acc_servs", "");
		return serviceList;
	}

	@Override
	public <T extends IEntity> boolean equalsFull(T item)
	{
		if(item instanceof ChildAccountEntity)
		{
			ChildAccountEntity cae = (ChildAccountEntity)item;
			// Compares the JSON forms; building them also saves permissions and schedules for both
			// accounts.
			return TextUtils.equals(this.toJson().toString(), cae.toJson().toString());
		}
		return false;
	}

	public static void resetEmployee(int employeeId)
	{
		// Negative ids are ignored; otherwise the services, schedule and permission settings of
		// that account are cleared.
		if(employeeId < 0)
			return;
		SettingsServices.set(employeeId + "_acc_servs", "");
		SettingsServices.set(employeeId + "_pref_schedule_settings", null);
		SettingsServices.set(employeeId + "_acc_perm", null);
	}

	/**
	 * Joins shortcuts with ","; an unknown id shows the root account's shortcut, and the current
	 * account shows its own shortcut or "me". Each id reloads the list.
	 */
	public static String getShortcutFor(int[] ids)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.length; i++)
		{
			int id =  ids[i];
			ChildAccountEntity emp = ChildAccountEntity.getById(id);
			if(emp == null)
			{
				emp = ChildAccountEntity.getById(0);
			}
			if(emp != null)
				sb.append(emp.getShortcut()).append(",");
		}
		if(sb.length() > 0)
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Color of the first id, falling back to the root account, or 0 when neither exists.
	 */
	public static int getColorFor(int[] ids)
	{
		ChildAccountEntity emp;
		if(ids == null || ids.length == 0)
		{
			emp = ChildAccountEntity.getById(0);
		}
		else
		{
			int id =  ids[0];
			emp = ChildAccountEntity.getById(id);
		}
		if(emp == null)
		{
			emp = ChildAccountEntity.getById(0);
		}
		return emp != null ? emp.getColor() : 0;
	}

	/**
	 * An empty selection stores null; otherwise ids are wrapped in ";" on both sides, e.g.
	 * ";3;7;".
	 */
	public void setBranches(List<CompanyBranchEntity> selected)
	{
		if(selected == null || selected.size() == 0)
			branches = null;
		else
		{
			StringBuilder sb = new StringBuilder(";");
			for (CompanyBranchEntity s: selected)
			{
				sb.append(s.id).append(";");
			}
			branches = sb.toString();
		}
	}

	public String getBranchesText()
	{
		if(TextUtils.isEmpty(branches))
			return "";
		StringBuilder sb = new StringBuilder();
		String[] sel = branches.split(";");
		// Keys are branch ids as strings, matching the split parts; unknown ids are skipped.
		HashMap<String, CompanyBranchEntity> data = CompanyBranchEntity.getAllAsHash();
		for (String s: sel)
		{
			if(TextUtils.isEmpty(s))
				continue;
			CompanyBranchEntity br = data.get(s);
			if(br != null)
				sb.append(br.getTitle()).append(", ");
		}
		if(sb.length() > 0)
			sb.setLength(sb.length() - 2);
		return sb.toString();
	}

	/**
	 * Returns the first stored id that still resolves to a branch, or null.
	 */
	public CompanyBranchEntity getFirstBranch()
	{
		if(TextUtils.isEmpty(branches))
			return null;
		String[] sel = branches.split(";");
		HashMap<String, CompanyBranchEntity> data = CompanyBranchEntity.getAllAsHash();
		for (String s: sel)
		{
			if(TextUtils.isEmpty(s))
				continue;
			CompanyBranchEntity br = data.get(s);
			if(br != null)
				return br;
		}
		return null;
	}

	/**
	 * Values of SalaryInfo.type, chosen in calculateSalaryOfEvent.
	 */
	public static final int SALARY_TYPE_PERCENT_OF_EVENT_PROFIT = 0;
	public static final int SALARY_TYPE_FIXED = 1;
	public static final int SALARY_TYPE_HOURLY = 2;
	public static final int SALARY_TYPE_PER_CLIENT = 3;
	public static final int SALARY_TYPE_PERCENT_OF_INCOME = 4;
	public static final int SALARY_TYPE_PERCENT_OF_SERVICES_PROFIT = 5;
	public static final int SALARY_TYPE_PERCENT_OF_SERVICES_INCOME = 6;
	/**
	 * Values of SalaryInfo.goodsSalaryType, used by calculateGoodsSalary.
	 */
	private static final int GOODS_SALARY_TYPE_PERCENT_OF_PROFIT = 0;
	private static final int GOODS_SALARY_TYPE_PERCENT_OF_INCOME = 1;

	public int getSalaryType()
	{
		return getSalaryInfo().type;
	}

	public double getSalaryValue()
	{
		return getSalaryInfo().value;
	}

	public int getGoodsSalaryType()
	{
		return getSalaryInfo().goodsSalaryType;
	}

	public double getGoodsSalaryValue()
	{
		return getSalaryInfo().goodsSalaryValue;
	}


	public double[] getSalaryRangeValue()
	{
		SalaryInfo info = getSalaryInfo();
		// Index 0 is the minimum and index 1 the maximum; 0 means no limit.
		return new double[]{info.minValue, info.maxValue};
	}

	/**
	 * Expects at least two elements, {min, max}.
	 */
	public void setSalaryRangeValue(double[] range)
	{
		SalaryInfo info = getSalaryInfo();
		info.minValue = range[0];
		info.maxValue = range[1];
	}

	/**
	 * Edits made through the returned object reach salaryData only when toJson or writeToParcel
	 * call updateSalary.
	 */
	public SalaryInfo getSalaryInfo()
	{
		if(salaryInfo == null)
			salaryInfo = new SalaryInfo(salaryData);
		return this.salaryInfo;
	}

	private void updateSalary()
	{
		salaryData = getSalaryInfo().toString();

	}

	public void setSalaryValue(double value)
	{
		getSalaryInfo().value = value;
	}

	public void setGoodsSalaryValue(double value)
	{
		getSalaryInfo().goodsSalaryValue = value;
	}

	/**
	 * The new object replaces the parsed one; salaryData follows at the next serialization.
	 */
	public void setSalaryInfo(SalaryInfo salInfo)
	{
		salaryInfo = salInfo;

	}

	/**
	 * The first three checks look at the current account, not this one. Contacts are allowed for
	 * the root account, for an admin, or for an event the current account created; otherwise this
	 * account's contact permission decides, default false.
	 */
	public boolean canSeeContacts(BookingSynchEntity event)
	{
		if(ChildAccountEntity.getCurrentAccountId() == 0)
			return true;
		if(ChildAccountEntity.getCurrent().isAdmin())
			return true;
		if (event != null && event.creatorId == getCurrentAccountId())
			return true;
		return hasPermission(AccountPermission.PERMISSION_SEE_CONTACTS, false);
	}
	public boolean canViewBooking(BookingSynchEntity booking)
	{
		// The view-others permission defaults to true here. A null booking passes at isCreator
		// before getEmployeeArray is reached.
		return isMarketolog() || isAdmin() || isCreator(booking)
						|| hasPermission(AccountPermission.PERMISSION_VIEW_EVENT_FOR_OTHER_EMP)
						|| TextUtilsExt.contains(booking.getEmployeeArray(), getCurrentAccountId());
	}

	private boolean isCreator(BookingSynchEntity booking)
	{
		// New or unsaved bookings count as created by the current account.
		return booking == null || booking.isNew() || booking.creatorId == getCurrentAccountId();
	}

	/**
	 * The stored JSON is an array of {"e": employee id, "v": amount}. An empty string or empty
	 * array means the salary is calculated; a non-empty array without this id, or a parse error,
	 * gives 0.
	 */
	public double getSalaryForBooking(BookingSynchEntity booking)
	{
		String s = booking.getSalaryJSON();
		if(TextUtils.isEmpty(s))
			return calculateSalaryOfEvent(booking);
		try
		{
			JSONArray ja = new JSONArray(s);
			if(ja.length() == 0)
				return calculateSalaryOfEvent(booking);
			else
			{
				for (int i=0; i < ja.length(); i++)
				{
					JSONObject jo = ja.getJSONObject(i);
					if(jo.getInt("e") == id)
					{
						return jo.getDouble("v");
					}
				}
			}
		}
		catch (JSONException e)
		{
			ErrorServices.save(e);
		}
		return 0;
	}

	/**
	 * Pays only when income exceeds outcome; otherwise the result is 0. The two plain percent
	 * types skip goods salary; all other types add it.
	 */
	public double calculateSalaryOfEvent(BookingSynchEntity booking)
	{
		double res = 0;
		double income = booking.getIncome();
		double outcome = booking.getOutcome();
		if(income > outcome)
		{
			switch (getSalaryType())
			{
				case SALARY_TYPE_PERCENT_OF_EVENT_PROFIT:
					// Example: value 10, income 500 and outcome 200 give 10 / 100 × 300 = 30.
					res = getSalaryValue() / 100 * (booking.getIncome() - booking.getOutcome());
					break;
				case SALARY_TYPE_FIXED:
					return getSalaryValue() + calculateGoodsSalary(booking);
				case SALARY_TYPE_HOURLY:
					// Timestamps are in milliseconds. Example: 90 minutes at a value of 20 gives
					// 1.5 × 20 = 30, plus goods.
					double hours = (booking.endDt - booking.startDt) / (1000 * 60 * 60.0);
					return getSalaryValue() * hours + calculateGoodsSalary(booking);
				case SALARY_TYPE_PER_CLIENT:
					double cnt = booking.getClientsCount();
					double perClientSalary = this.getSalaryValue() * cnt;
					double[] minMax = getSalaryRangeValue();
					// A limit of zero is ignored. Example: value 5 × 3 clients = 15, raised to a
					// minimum of 20.
					if(minMax[0] > 0)
						perClientSalary = Math.max(perClientSalary, minMax[0]);
					if(minMax[1] > 0)
						perClientSalary = Math.min(perClientSalary, minMax[1]);
					return perClientSalary + calculateGoodsSalary(booking);
				case SALARY_TYPE_PERCENT_OF_INCOME:
					res = getSalaryValue() / 100 * (booking.getIncome());
					break;
				case SALARY_TYPE_PERCENT_OF_SERVICES_PROFIT:
					return getSalaryValue() / 100 * BookingServices.getProfitOnServices(booking) + calculateGoodsSalary(booking);
				case SALARY_TYPE_PERCENT_OF_SERVICES_INCOME:
					return getSalaryValue() / 100 * BookingServices.getIncomeOnServices(booking) + calculateGoodsSalary(booking);
			}
		}
		return res;
	}

	private double calculateGoodsSalary(BookingSynchEntity booking)
	{
		// Goods salary applies only when the "prefs_use_sells" setting is on; an unknown goods
		// type gives 0.
		if(!SettingsServices.getBool("prefs_use_sells", false))
			return 0;
		switch (getGoodsSalaryType())
		{
			case GOODS_SALARY_TYPE_PERCENT_OF_PROFIT:
				return getGoodsSalaryValue() / 100 * BookingServices.getProfitOnGoods(booking);
			case GOODS_SALARY_TYPE_PERCENT_OF_INCOME:
				return getGoodsSalaryValue() / 100 * BookingServices.getIncomeOnGoods(booking);
		}
		return 0;
	}

	/**
	 * Salary settings held as compact JSON with keys "t", "v", "min", "max", "gt" and "gv".
	 */
	public static class SalaryInfo
	{
		int type;
		double value;
		double minValue;
		double maxValue;

		int goodsSalaryType;
		double goodsSalaryValue;

		/**
		 * A missing or unparseable string leaves every field at 0.
		 */
		public SalaryInfo(String salaryData)
		{
			try
			{
				JSONObject jo;
				if(TextUtils.isEmpty(salaryData))
					jo = new JSONObject();
				else
					jo = new JSONObject(salaryData);
				type = jo.optInt("t", 0);
				value = jo.optDouble("v", 0);
				minValue = jo.optDouble("min", 0);
				maxValue = jo.optDouble("max", 0);

				goodsSalaryType = jo.optInt("gt", 0);
				goodsSalaryValue = jo.optDouble("gv", 0);
			}
			catch (Exception ignored) {}
		}

		@Override
		public String toString()
		{
			String res = "";
			// Writes nothing when both salary values are zero, so a type or range set without
			// values is not kept.
			if(value != 0 || goodsSalaryValue != 0)
			{
				try
				{
					JSONObject jo = new JSONObject();
					jo.put("t", type);
					jo.put("v", value);
					if(minValue != 0)
						jo.put("min", minValue);
					if(maxValue != 0)
						jo.put("max", maxValue);

					if(goodsSalaryType != 0)
						jo.put("gt", goodsSalaryType);
					if(goodsSalaryValue != 0)
						jo.put("gv", goodsSalaryValue);
					res = jo.toString();
				}
				catch (Exception ignored)
				{
				}
			}
			return res;
		}

		public void setSalaryType(int type)
		{
			this.type = type;
		}

		public void setGoodsSalaryType(int type)
		{
			this.goodsSalaryType = type;
		}
	}

	public boolean addService(ServiceSynchEntity service)
	{
		// Returns false without adding when the list is null or empty.
		if(TextUtils.isEmpty(serviceList))
			return false;
		// Prefixing ";" makes the first id match too. Example: "4;9;" with id 9 is a duplicate; id
		// 12 makes it "4;9;12;".
		if((";" + serviceList).contains(";" + service.getId() + ";"))
			return false;
		serviceList += service.getId() + ";";
		return true;
	}

	public int getAvailableServicesCount()
	{
		List<ServiceSynchEntity> services = ServiceServices.getAllServicesForEmployee(id, new boolean[]{true});
		// 0 when ServiceServices returns null.
		return services != null ? services.size() : 0;
	}
	public int getAvailableMaterialCount(int employeeId)
	{
		// Counts for the employeeId passed in, not for this account's id.
		return (new MaterialServices()).getAllMaterialsForPlainEntities(employeeId);
	}
}
