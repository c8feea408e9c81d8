/*
 * Handles service records: which employees and resources each service targets, filtering services
 * by employee, bulk price edits across price categories, service categories stored in settings,
 * and JSON conversion of service id lists. Most static methods load every non-hidden service
 * through ServiceDA.getInstance().getAllServices(false) and change the entities in memory. They
 * collect only the changed ones and write them in a single insertOrUpdate batch. Several then call
 * DataSynchService.start so the changes are synced. As a SynchService subclass it also gives the
 * sync layer its data access object and its changed services.
 */
package guru.gnom_dev.bl;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.common.primitives.Ints;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ServiceDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.entities_pack.ServiceCategoryEntity;
import guru.gnom_dev.entities_pack.ServiceDataContainer;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.entities_pack.UnitEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Func1;

/**
 * Declares no fields, so callers create a throwaway instance (new ServiceServices()) just to reach
 * the instance insertOrUpdate methods.
 */
public class ServiceServices extends SynchService {

	/**
	 * Moves service availability from each account's availableServices string into each service's
	 * own target employee and target resource lists; an account with an empty availableServices
	 * string is counted as serving every service.
	 */
	public static void moveServiceEmployeesDataFromEmployeesToService(){
		List<ChildAccountEntity> childAccounts = ChildAccountEntity.getAll();
		if(childAccounts.size() == 0)
			return;

		// Total counts are compared below against the employee list at index 0 and the resource
		// list at index 1, matching the order defineEmpResArrays returns.
		int[] totalEmpRes = ChildAccountEntity.getTotalCounts();
		HashMap<ServiceSynchEntity, ArrayList<ChildAccountEntity>> servEmpsMap = new HashMap<>();
		List<ServiceSynchEntity> services = ServiceDA.getInstance().getAllServices(false);
		for (ServiceSynchEntity entity : services) {
			for (ChildAccountEntity childAccount : childAccounts) {
				String availableServices = childAccount.getAvailableServices();
				// Wrapping both sides in semicolons forces whole-id matches: for "3;12" the text
				// becomes ";3;12;", so service 1 (";1;") does not match, although a plain
				// substring test on "1" would.
				if(!TextUtils.isEmpty(availableServices) && !(";" + availableServices + ";").contains(";" + entity.getId() + ";"))
					continue;
				ArrayList<ChildAccountEntity> empRes = servEmpsMap.get(entity);
				if(empRes == null){
					empRes = new ArrayList<>();
					servEmpsMap.put(entity, empRes);
				}
				empRes.add(childAccount);
			}
		}

		List<ServiceSynchEntity> toSave = new ArrayList<>();
		// Services that no account matched never enter the map, so their target lists are left as
		// they are.
		for (ServiceSynchEntity entity : servEmpsMap.keySet()) {
			List<ChildAccountEntity>[] empResAccounts = defineEmpResArrays(servEmpsMap.get(entity));
			boolean hasChanged = false;
			// Only a proper, non-empty subset becomes the target list. With 3 employees in total,
			// 2 matching employees are stored; if all 3 or none match, any existing target list is
			// cleared instead.
			if(empResAccounts[0].size() > 0 && empResAccounts[0].size() < totalEmpRes[0]) {
				entity.updateConditionOnEmpsChanged(empResAccounts[0], true);
				hasChanged = true;
			}
			else if(entity.getTargetEmployees().size() > 0) {
				entity.updateConditionOnEmpsChanged(new ArrayList<>(), true);
				hasChanged = true;
			}
			if(empResAccounts[1].size() > 0 && empResAccounts[1].size() < totalEmpRes[1]) {
				entity.updateConditionOnEmpsChanged(empResAccounts[1], false);
				hasChanged = true;
			}
			else if(entity.getTargetResources().size() > 0) {
				entity.updateConditionOnEmpsChanged(new ArrayList<>(), false);
				hasChanged = true;
			}
			if(hasChanged)
				toSave.add(entity);
		}
		// Written as one batch even when nothing changed; the tracked count is the number of
		// services rewritten.
		ServiceDA.getInstance().insertOrUpdate(toSave);
		TrackUtils.onAction("Workplaces", "moveServiceEmployeesDataFromEmployeesToService", "count", toSave.size() + "");
	}

	/**
	 * Гарантия наличия в возвращаемом массиве двух списков, даже если один из них пустой
	 * @param tempArray исходный массив
	 * @return список сотрудников [0], список ресурсов [1]
	 */
	public static List<Integer>[] defineEmpResArrays(List<Integer> tempArray, List<ChildAccountEntity> childAccounts) {
		List<Integer> emps = new ArrayList<>();
		List<Integer> res = new ArrayList<>();

		for (Integer temp : tempArray) {
			ChildAccountEntity child = ChildAccountEntity.getById(temp, childAccounts);
			// Ids with no matching account in childAccounts are dropped, so the two lists together
			// can be shorter than tempArray; the input order is kept within each list.
			if(child != null)
				(child.isResource ? res : emps).add(temp);
		}
		return new List[]{emps, res};
	}

	/**
	 * Гарантия наличия в возвращаемом массиве двух списков, даже если один из них пустой
	 * @param tempArray исходный массив
	 * @return список сотрудников [0], список ресурсов [1]
	 */
	public static List<ChildAccountEntity>[] defineEmpResArrays(ArrayList<ChildAccountEntity> tempArray) {
		List<ChildAccountEntity> emps = new ArrayList<>();
		List<ChildAccountEntity> res = new ArrayList<>();

		for (ChildAccountEntity temp : tempArray) {
			// Null entries are skipped rather than sorted into either list.
			if(temp != null)
				(temp.isResource ? res : emps).add(temp);
		}
		return new List[]{emps, res};
	}

	/**
	 * Посмотреть услуги записи и добавить в комбинацию требуемых сотрудников и ресурсов, если она не пуста.
	 * @param entity запись в которой ищем услуги
	 */
	public static void checkTargetEmployeesAndRes(BookingSynchEntity entity, long[] deltaMinutes) {
		List<ChildAccountEntity> all = ChildAccountEntity.getAll();
		// если нет ни сотрудников ни ресурсов, то нет смысла проверять
		if(all.size() <2)
			return;
		List<Integer> employeeIds = entity.getEmployeeList();
		List<ServiceDataContainer> services = entity.getAllServices();
		boolean hasChanged = false;
		for (ServiceDataContainer item : services) {
			// The lookup takes the id as a string, so the numeric container id is concatenated
			// onto an empty string.
			ServiceSynchEntity serviceById = ServiceDA.getInstance().getServiceById("" + item.id, true);
			if(serviceById != null){
				// The same employeeIds list is passed for every service and is what gets written
				// back below. The call is placed before || so it still runs for each service after
				// an earlier one has reported a change.
				hasChanged = serviceById.addRequiredEmpsAndRes(employeeIds, all, deltaMinutes) || hasChanged;
			}
		}
		if(hasChanged)
			entity.setEmployeeIds(";" + TextUtilsExt.join(Ints.toArray(employeeIds), ";") + ";");
	}

    /**
	 * Получить список услуг, которые может оказать сотрудник. На основе текущего наличия у услуг сотрудников и ресурсов
	 * @param employeeId идентификатор сотрудника, услуги которого надо получить
	 * @param isAll признак того, доступны ли все услуги сотруднику
	 * @return список доступных услуг
	 */
	public static List<ServiceSynchEntity> getAllServicesForEmployee(int employeeId, boolean[] isAll) {
		// isAll is a one-element out parameter: it is set to true, then becomes false as soon as
		// any service is filtered out for this employee.
		List<ServiceSynchEntity> serviceList = ServiceDA.getInstance().getAllServices(false);
		List<Integer> employeeIds = new ArrayList<>();
		employeeIds.add(employeeId);
		isAll[0] = true;
		List<ChildAccountEntity> all = ChildAccountEntity.getAll();
		// Walks backwards so that remove(i) does not shift entries that have not been checked yet.
		for (int i = serviceList.size() - 1; i >= 0; i--) {
			if(!serviceList.get(i).availableForEmpsOrRes(employeeIds, all)){
				serviceList.remove(i);
				isAll[0] = false;
			}
		}
		return serviceList;
	}

	/**
	 * Сохранить для сотрудника набор услуг, которые он оказывает на основе массива идентификаторов.
	 * @param empId идентификатор сотрудника или ресурса
	 * @param ids идентификаторы услуг
	 */
	public static void setServicesForEmployeeOrRes(int empId, List<String> ids) {
		List<ServiceSynchEntity> allServices = ServiceDA.getInstance().getAllServices(false);
		List<ServiceSynchEntity> toSave = new ArrayList<>();
		List<Integer> empOrRes = new ArrayList<>();
		empOrRes.add(empId);
		List<ChildAccountEntity> all = ChildAccountEntity.getAll();
		// The id must belong to a known account, since its isResource flag decides whether the
		// employee or the resource target list is edited.
		boolean isEmp = !ChildAccountEntity.getById(empId, all).isResource;
		for (ServiceSynchEntity service : allServices) {
			boolean inSelectedList = ids.contains(service.id);
			boolean inTarget = service.availableForEmpsOrRes(empOrRes, all);
			// Only services whose membership actually changes are saved. A removal is saved only
			// when removeTargetEmployeeOrResource reports it changed something; an addition is
			// always saved.
			if(!inSelectedList && inTarget){
				if(service.removeTargetEmployeeOrResource(empId, isEmp))
					toSave.add(service);
			}
			else if(inSelectedList && !inTarget){
				service.addTargetEmployeeOrResource(empId, isEmp);
				toSave.add(service);
			}
		}
		new ServiceServices().insertOrUpdate(toSave);
	}

	/**
	 * Проверить каждую услугу и удалить из неё отсутствующих сотрудников и ресурсы.
	 */
	public static void checkOnEmployeeChanges() {
		List<ServiceSynchEntity> serviceList = ServiceDA.getInstance().getAllServices(false);
		List<ServiceSynchEntity> toCorrect = new ArrayList<>();
		List<ChildAccountEntity> all = ChildAccountEntity.getAll();
		// Indexes current accounts by id so each target id can be checked for existence in
		// constant time.
		HashMap<Integer, ChildAccountEntity> map = new HashMap<>();
		for (ChildAccountEntity childAccount : all) {
			map.put(childAccount.id, childAccount);
		}
		// исключительный случай, когда все удалили
		boolean isAll = all.size() == 0 || (all.size() == 1 && all.get(0).id == 0);
		for (ServiceSynchEntity serviceEntity : serviceList) {
			if(isAll){
				if(!TextUtils.isEmpty(serviceEntity.getEmpsAndResourceString())) {
					serviceEntity.setEmpsAndResourceString(null);
					toCorrect.add(serviceEntity);
				}
				continue;
			}
			boolean requiresCorrect = false;
			List<Integer> empIds = serviceEntity.getTargetEmployees();
			// Every target id that no longer matches a current account is removed; requiresCorrect
			// flips only when the removal reports a change.
			for (int i = empIds.size() - 1; i >= 0; i--) {
				Integer id = empIds.get(i);
				if(!map.containsKey(id)){
					if(serviceEntity.removeTargetEmployeeOrResource(id, true))
						requiresCorrect = true;
				}
			}
			// Same pass over the resource targets, with the employee flag set to false.
			empIds = serviceEntity.getTargetResources();
			for (int i = empIds.size() - 1; i >= 0; i--) {
				Integer id = empIds.get(i);
				if(!map.containsKey(id)){
					if(serviceEntity.removeTargetEmployeeOrResource(id, false))
						requiresCorrect = true;
				}
			}
			if(requiresCorrect)
				toCorrect.add(serviceEntity);
		}
		new ServiceServices().insertOrUpdate(toCorrect);
		// The sync run is started after the corrections have been written.
		DataSynchService.start(getContext());
	}

	public static void updateServiceRating() {
		BookingDA da = BookingDA.getInstance();
		// Min and max long bounds with a null filter request bookings across the whole time range,
		// and all of them feed the rating calculation.
		List<BookingSynchEntity> bookings = da.getBookings(Long.MIN_VALUE, Long.MAX_VALUE, null);
		ServiceDA.getInstance().fillServiceRating(bookings);
	}

	public static HashMap<String,Long> getServiceRatings(String clientId) {
		return ServiceDA.getInstance().getServiceRatings(clientId);
	}

	public static boolean isAnyGroupService() {
		return ServiceDA.getInstance().hasAnyGroupService();
	}

	public static void removeGroupFlagForAllServices() {
		ServiceDA.getInstance().deleteGroupServices();
	}

	public static void uploadServices() {
		// Marks every service as changed so the sync started next sends them all; getChanges
		// reports them only while the prefs_serv_type setting is on.
		ServiceDA.getInstance().setAllChanged();
		DataSynchService.start(getContext());
	}

	/**
	 * In each service's price list, the first entry with category 0 is moved to category id at the
	 * same position with the same price. For example, [(0,50),(2,70)] with id 5 becomes
	 * [(5,50),(2,70)]. Every loaded service is written back, including unchanged ones.
	 */
	public static void correctZeroPrice(int id) {
		List<ServiceSynchEntity> services = ServiceDA.getInstance().getAllServices(false);
		for (ServiceSynchEntity service : services) {
			List<Pair<Integer, Double>> array = service.getPriceArray();
			if(array == null)
				continue;
			for (int i = 0; i < array.size(); i++) {
				Pair<Integer, Double> pair = array.get(i);
				if(pair.first == 0){
					array.remove(i);
					array.add(i, new Pair<>(id, pair.second));
					break;
				}
			}
			service.setPriceArray(array);
		}
		ServiceDA.getInstance().insertOrUpdate(services);
	}

	/**
	 * Applies a percentage per price category to the services in memory and returns the same list;
	 * nothing is saved here, and with price categories off the list comes back untouched.
	 */
	public static List<ServiceSynchEntity> changeCostPercent(List<ServiceSynchEntity> services, EditText[] values, boolean increase) {
		if(SettingsServices.getBool("prefs_price_cat", false)){
			List<Pair<Integer, Double>> costs = new ArrayList<>();
			for (EditText value : values) {
				int tag = (int) value.getTag();
				// An unparseable field counts as 0 percent. The value is rounded to 2 decimals,
				// and the field's tag holds its category id.
				double safeParse = MathUtils.round(GUIUtils.safeParseD(value.getText().toString(), 0), 2);
				costs.add(new Pair<>(tag, safeParse));
			}
			for (ServiceSynchEntity service : services) {
				List<Pair<Integer, Double>> prices = service.getPriceArray();
				// Inputs are paired with price entries by position, so a service whose price list
				// length differs from the number of fields is skipped.
				if(prices == null || prices.size() != costs.size())
					continue;
				List<Pair<Integer, Double>> tempPrice = new ArrayList<>();
				for (int i = 0; i < costs.size(); i++) {
					Pair<Integer, Double> pair = prices.get(i);
					double percent = costs.get(i).second;
                    if(increase){
                        // Only increases are capped, at 100 percent (at most doubling); decreases
                        // are not capped.
                        if(percent > 100){
                            percent = 100;
                        }
                    }
					// For example, price 200 with 15 percent gives 200 × 1.15 = 230 on increase
					// and 200 × 0.85 = 170 on decrease.
					double multBy = 1 + (increase ? +1 : -1) * percent / 100;
					double cost = pair.second * multBy;
					// A result of zero or less, e.g. a 100 percent decrease, drops that category's
					// entry from the new price list.
					if(cost > 0){
                        double costMath = MathUtils.round(cost, 2);
						tempPrice.add(new Pair<>(pair.first, costMath));
					}
				}
				service.setPriceArray(tempPrice);
			}
		}
		return services;
	}

	/**
	 * Из списка услуг получить JSON-массив идентификаторов
	 * @param arr массив услуг
	 * @return JSON-массив
	 */
	public static JSONArray getListAsJson(List<ServiceSynchEntity> arr) {
		JSONArray res = new JSONArray();
		try {
			// Each service becomes {"id": id}; an exception ends the loop quietly and returns
			// whatever was added so far.
			for (ServiceSynchEntity serviceSynchEntity : arr) {
				JSONObject child = new JSONObject();
				child.put("id", serviceSynchEntity.id);
				res.put(child);
			}
		}
		catch (Exception e){
		}
		return res;
	}

	/**
	 * Получить массив идентификаторов из JSON-строки
	 * @param json JSON-строка
	 * @return массив идентификаторов
	 */
	public static String[] getJsonAsIdArray(String json){
		// Reverses getListAsJson; any parse failure, including a null or malformed string, yields
		// an empty array rather than an exception.
		try {
			JSONArray array = new JSONArray(json);
			String[] res = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				res[i] = array.getJSONObject(i).getString("id");
			}
			return res;
		}
		catch (Exception e){
			return new String[]{};
		}
	}

	@Override
	protected List<BaseSynchEntity> getChanges() {
		List<BaseSynchEntity> dat = new ArrayList<>();
		// When the prefs_serv_type setting is off, the sync layer sees no changed services at all.
		if(SettingsServices.getBool("prefs_serv_type", false))
			dat.addAll(ServiceDA.getInstance().getChangedServices());
		return dat;
	}

	@Override
	public BaseSynchDA getEntityDA() {
		return ServiceDA.getInstance();
	}

	/**
	 * Возвращает все услуги
	 * @return массив услуг
	 */
	public List<ServiceSynchEntity> getAllServices() {
		return ServiceDA.getInstance().getAllServices(false);
	}

    /**
	 * Вернуть все услуги на основании переданного набора Сотрудников.
	 *
	 * @param employeeIds набор Сотрудников, может быть пустым
	 * @return массив объектов услуг
	 */
	public List<ServiceSynchEntity> getAllServices(String employeeIds, boolean showHidden) {
		List<ServiceSynchEntity> serviceList = ServiceDA.getInstance().getAllServices(showHidden);
		// No filtering happens when employeeIds is null, or when there are fewer than two
		// employees and no resources; the full list is returned.
		if(employeeIds == null || (ChildAccountEntity.getTotalCounts()[0] < 2 && ChildAccountEntity.getTotalCounts()[1] == 0))
			return serviceList;

		List<ChildAccountEntity> all = ChildAccountEntity.getAll();
		List<Integer> empIds = Ints.asList(TextUtilsExt.splitToIntArray(employeeIds));
		for (int i = serviceList.size() - 1; i >= 0; i--) {
			ServiceSynchEntity service = serviceList.get(i);
			if(!service.availableForEmpsOrRes(empIds, all))
				serviceList.remove(service);
		}
		return serviceList;
	}

	public List<ServiceSynchEntity> getAllServicesOld(String employeeIds, boolean showHidden) {
		// The full list is returned for an empty id string or one containing the token ";0;".
		if(TextUtils.isEmpty(employeeIds) || employeeIds.contains(";0;"))
			return ServiceDA.getInstance().getAllServices(showHidden);
		else {
			int[] empIds = TextUtilsExt.splitToIntArray(employeeIds);
			HashSet<String> uniqueServiceIds = new HashSet<>();
			for (int empId : empIds) {
				ChildAccountEntity account = ChildAccountEntity.getById(empId);
				if(account == null)
					account = ChildAccountEntity.getCurrent();
				String availableServices = account.getAvailableServices();
				// One account with no availableServices restriction makes every service available,
				// which ends the search early.
				if(TextUtils.isEmpty(availableServices))
					return ServiceDA.getInstance().getAllServices(showHidden);
				// The service ids of all listed accounts are merged into a set, so a service
				// shared by several accounts is requested once.
				Collections.addAll(uniqueServiceIds, availableServices.split(";"));
			}
			if(uniqueServiceIds.size() > 0){
				String[] array = new String[uniqueServiceIds.size()];
				return ServiceDA.getInstance().getServiceList(uniqueServiceIds.toArray(array), showHidden);
			}
		}
		return ServiceDA.getInstance().getAllServices(showHidden);
	}

	public List<PlainListEntityBase> getAllServicesAsPlainEntities(int empOrResId) {
		List<PlainListEntityBase> services = new ArrayList<>();
		// The all-services flag from the filter is not needed here, so a throwaway array receives
		// it.
		List<ServiceSynchEntity> accountServices = getAllServicesForEmployee(empOrResId, new boolean[]{true});
		HashMap<String, String> availableServices = new HashMap<>();
		for (ServiceSynchEntity service : accountServices) {
			availableServices.put(service.getId(), "");
		}
		for (ServiceSynchEntity service : getAllServices()) {
			SimplePlainListEntity entity = new SimplePlainListEntity();
			entity.idString = service.id;
			entity.setColor(service.getColor());
			entity.setTitle(service.getTitleForList());
			// Builds one list entry per service, switched on when the given employee or resource
			// can provide that service.
			entity.isOn = availableServices.containsKey(service.id);
			services.add(entity);
		}
		return services;
	}

	public void insertOrUpdate(ServiceSynchEntity serviceSynchEntity) {
		ArrayList<ServiceSynchEntity> data = new ArrayList<>();
		data.add(serviceSynchEntity);
		insertOrUpdate(data);
	}

	public static void updateOnChildAccountDelete(ChildAccountEntity child) {
		List<ServiceSynchEntity> serviceList = ServiceDA.getInstance().getAllServices(false);
		List<ServiceSynchEntity> toCorrect = new ArrayList<>();
		for (ServiceSynchEntity serviceEntity : serviceList) {
			// Removes the deleted account from the employee or the resource target list, depending
			// on its isResource flag, and saves only the services that changed.
			if(serviceEntity.removeTargetEmployeeOrResource(child.id, !child.isResource))
				toCorrect.add(serviceEntity);
		}
		new ServiceServices().insertOrUpdate(toCorrect);
	}

	public void insertOrUpdate(List<ServiceSynchEntity> serviceSynchEntityList) {
		ServiceDA.getInstance().insertOrUpdate(serviceSynchEntityList);
	}

	public void onDiscardService(Activity activity, ServiceSynchEntity entity, Func1<Integer,String> actOnEndListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.ensure_service_delete_message);
		// Cancel reports 0 to the listener.
		builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
			actOnEndListener.call(0);
			dialog.cancel();
		});
		builder.setPositiveButton(R.string.yes, (dialog, which) -> {
			// Deletion only sets the status to STATUS_DELETED and saves the record; the listener
			// then receives -1.
			entity.status = ServiceSynchEntity.STATUS_DELETED;
			insertOrUpdate(entity);
			actOnEndListener.call(-1);
			dialog.cancel();
		});
		builder.show();
	}


	/**
	 * Static synchronized locks on the class, so concurrent position updates run one after another
	 * before each sync start.
	 */
	public synchronized static void updatePosition(List<ServiceSynchEntity> result) {
		ServiceDA.getInstance().updatePositions(result);
		DataSynchService.start(getContext());
	}

	/**
	 * Returns the first non-zero colour among the containers' services, skipping null containers
	 * and unresolved services; 0 means none was found.
	 */
	public static int getColor(ArrayList<ServiceDataContainer> serviceArrayData) {
		if (serviceArrayData == null)
			return 0;
		for (ServiceDataContainer container : serviceArrayData) {
			if(container == null)
				continue;
			ServiceSynchEntity service = container.getEntity(true);
			if (service == null)
				continue;
			int color = service.color;
			if (color != 0) {
				return color;
			}
		}
		return 0;
	}

	public static List<Integer> getAllColors(ArrayList<ServiceDataContainer> serviceArrayData){
		// Null or empty input gives null rather than an empty list; otherwise every non-zero
		// colour is returned in order, duplicates included.
		if(serviceArrayData == null || serviceArrayData.size() == 0)
			return null;
		List<Integer> colors = new ArrayList<>();
		for (ServiceDataContainer container : serviceArrayData) {
			if(container == null)
				continue;
			ServiceSynchEntity service = container.getEntity(true);
			if (service == null)
				continue;
			int color = service.color;
			if (color != 0) {
				colors.add(color);
			}
		}
		return colors;
	}

	public static List<ServiceCategoryEntity> getServiceCategoryEntities() {
		final List<ServiceCategoryEntity> res = new ArrayList<>();

		// Each stored JSON object becomes a category; a return of -1 means no maximum id was
		// stored.
		int maxId = SettingsServices.getEntityListFromSettings("servCats", object -> res.add(new ServiceCategoryEntity(object)));
		// если максимальный id не сохранён, вычислить его по списку
		if(maxId == -1){
			// Falls back to the largest listed id, e.g. ids 2, 7, 4 give 7; an empty list leaves
			// -1.
			for (int i = 0; i < res.size(); i++) {
				if(maxId < res.get(i).id)
					maxId = res.get(i).id;
			}
		}
		// Stores the result in the static MaxId, which saveAllServiceCategories writes back into
		// settings.
		ServiceCategoryEntity.MaxId = maxId;
		// отсортировать по позиции
		Collections.sort(res, (serviceCategoryEntity1, serviceCategoryEntity2) -> {
            if (serviceCategoryEntity1.position < serviceCategoryEntity2.position)
                return -1;
            else if (serviceCategoryEntity1.position > serviceCategoryEntity2.position)
                return +1;
            return 0;
        });
		return res;
	}

	private static HashMap<Integer, ServiceCategoryEntity> getAllCategoriesAsHashMap(){
		List<ServiceCategoryEntity> serviceCategoryEntities = getServiceCategoryEntities();
		HashMap<Integer, ServiceCategoryEntity> res = new HashMap<>();
		for (ServiceCategoryEntity entity : serviceCategoryEntities) {
			// With duplicate ids, the later category replaces the earlier one.
			res.put(entity.id, entity);
		}
		return res;
	}

	/**
	 * получение списка категорий по строке их идентификаторов
	 * @param categoryString текстовые идентификаторы категорий
	 * @return список категорий
	 */
	public static List<ServiceCategoryEntity> getCategoriesByText(String categoryString) {
		HashMap<Integer, ServiceCategoryEntity> allCategories = getAllCategoriesAsHashMap();
		List<ServiceCategoryEntity> res = new ArrayList<>();
		String[] split = categoryString.split(";");
		for (String s : split) {
			// интересуют только непустые поля
			if(!TextUtils.isEmpty(s)){
				// Unparseable tokens map to -1 and are dropped unless a category has that id. For
				// example, "3;x;5" yields categories 3 and 5 when they exist.
				ServiceCategoryEntity category = allCategories.get(GUIUtils.safeParse(s, -1));
				if(category != null)
					res.add(category);
			}
		}
		return res;
	}

	/**
	 * Сохранить категории услуг в настройках
	 * @param serviceCategoryEntityList список категорий услуг
	 */
	public static void saveAllServiceCategories(List<?> serviceCategoryEntityList){
		// сохраняется также максимальный идентификатор, каждая категория преобразуется в JSON
		SettingsServices.putEntityListToSettings("servCats", serviceCategoryEntityList,
				entity -> entity.put("maxId", ServiceCategoryEntity.MaxId),
				serviceCategory -> {
			// Keys are short: t for title, i for id, p for position, and c for colour only when it
			// is non-zero. A JSONException is logged and null is returned for that category.
			ServiceCategoryEntity category = (ServiceCategoryEntity) serviceCategory;
			// создание объекта
			JSONObject categoryJson = new JSONObject();
			try {
				categoryJson.put("t", category.getTitle());
				categoryJson.put("i", category.id);
				categoryJson.put("p", category.position);
				if(category.getColor() != 0)
					categoryJson.put("c", category.getColor());
				return categoryJson;
			} catch (JSONException e) {
				ErrorServices.save(e);
				return null;
			}
		});
	}

	public static int getCount() {
		return ServiceDA.getInstance().getAllServicesCount();
	}

	/**
	 * Creates one default service, with fixed duration, income, strings and colour, only when no
	 * service exists; the sync run is started in both cases.
	 */
	public static void ensureInitialServiceCreated() {
		if(getCount() == 0){
			ServiceSynchEntity entity = new ServiceSynchEntity();
			entity.duration = 80;
			entity.income = 100;
			entity.title = getContext().getString(R.string.initialServiceTitle);
			entity.name = getContext().getString(R.string.initialServiceName);
			entity.color = ContextCompat.getColor(getContext(), R.color.ev_color7);
			entity.isPrivate = false;
			new ServiceServices().insertOrUpdate(entity);
		}
		DataSynchService.start(getContext());
	}

	/**
	 * Brings the plain income and the default price category's price into line, depending on
	 * whether price categories are switched on.
	 */
	public static void checkCosts() {
		// если включены категории цен
		if(SettingsServices.getBool("prefs_price_cat", false)){
			ArrayList<ServiceSynchEntity> toSave = new ArrayList<>();
			List<ServiceSynchEntity> allServices = ServiceDA.getInstance().getAllServices(false);
			for (ServiceSynchEntity service : allServices) {
				double defCategoryPrice = service.getPriceByPriceCategory(PriceCategory.getDefaultId());
				// цена категории по умолчанию нулевая, а общая не нулевая
				if(defCategoryPrice == 0 && service.income != 0){
					List<Pair<Integer, Double>> array = service.getPriceArray();
					if(array == null)
						continue;
					for (int i = 0; i < array.size(); i++) {
						Pair<Integer, Double> pair = array.get(i);
						int categoryId = pair.first;
						if(categoryId == PriceCategory.getDefaultId()) {
							array.set(i, new Pair<>(PriceCategory.getDefaultId(), service.income));
						}
					}
					service.setPriceArray(array);
					toSave.add(service);
				}
			}
			new ServiceServices().insertOrUpdate(toSave);
		}
		// категории цен выключены
		else {
			ArrayList<ServiceSynchEntity> toSave = new ArrayList<>();
			List<ServiceSynchEntity> allServices = ServiceDA.getInstance().getAllServices(false);
			for (ServiceSynchEntity service : allServices) {
				double defCategoryPrice = service.getPriceByPriceCategory(PriceCategory.getDefaultId());
				// цена категории по умолчанию не нулевая, а общая нулевая
				if(defCategoryPrice != 0 && service.income == 0){
					service.income = defCategoryPrice;
					toSave.add(service);
				}
			}
			new ServiceServices().insertOrUpdate(toSave);
		}
	}

	/**
	 * Преобразовать строку вида "id:количество;..." в JSON-массив
	 * @param servicesText исходная строка
	 * @return строка с форматированным JSON
	 */
	public static String convertOldServicesIdsToJson(String servicesText) {
		// Strings that are empty or already start with "[" are returned unchanged. For example,
		// "5:2;7;" becomes [{"id":"5","c":2},{"id":"7"}].
		if(!TextUtils.isEmpty(servicesText) && !servicesText.startsWith("[")){
			JSONArray res = new JSONArray();
			try {
				String[] serviceArray = TextUtilsExt.split(servicesText, ";");
				for (String ss : serviceArray) {
					if(!TextUtils.isEmpty(ss)){
						String[] comps = TextUtilsExt.split(ss, ":");
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("id", comps[0]);
						int count = 1;
						if(comps.length > 1)
							count = Integer.parseInt(comps[1]);
						// A count of 1 is the default and is left out of the object.
						if(count > 1)
							jsonObject.put("c", count);
						res.put(jsonObject);
					}
				}
			}
			catch (JSONException ignore){
			}
			// If no entries were produced, the result is an empty string rather than "[]".
			if(res.length() == 0)
				servicesText = "";
			else
				servicesText = res.toString();
		}
		return servicesText;
	}

	public static void updateServicesUnit() {
		List<ServiceSynchEntity> serviceList = ServiceDA.getInstance().getAllServices(false);
		if(serviceList.size() == 0)
			return;
		// Units for services are indexed by id; each service refreshes its own unit string from
		// this map, and only services that report a change are saved.
		HashMap<Integer, UnitEntity> quantBoxes = new HashMap<>();
		for (UnitEntity unit : UnitEntity.getAllForServices()) {
			quantBoxes.put(unit.id, unit);
		}
		List<ServiceSynchEntity> toSave = new ArrayList<>();
		for (ServiceSynchEntity service : serviceList) {
			if(service.updateUnitString(quantBoxes))
				toSave.add(service);
		}
		ServiceDA.getInstance().insertOrUpdate(toSave);
	}
}
