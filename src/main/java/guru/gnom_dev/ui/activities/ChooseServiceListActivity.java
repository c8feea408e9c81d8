/*
 * Shows the services the user can pick, grouped and filterable, lets the user set a count for each
 * one, and returns the choice as a JSON array string. An incoming selection string is parsed into
 * a map keyed by service id. List rows then add or update entries holding a count "c" through
 * addSelectedValue and removeSelectedValue. getResultSelection writes back only the entries with a
 * positive count, ordered by service position. Intent extras set the participant count, employee
 * filter, group-only mode and count visibility, while allItems and serviceRanks are cached and
 * loaded lazily.
 */
package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.ServiceDA;
import guru.gnom_dev.entities_pack.ServiceCategoryEntity;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.GnomChooseListActivity;
import guru.gnom_dev.ui.activities.base.GnomChooseListAdapter;
import guru.gnom_dev.ui.activities.settings.ServiceEditActivity;
import guru.gnom_dev.ui.controls.ColorBadgeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseServiceListActivity extends GnomChooseListActivity<ServiceSynchEntity, ServiceCategoryEntity> {

  /**
   * Pseudo category id for ordering services by how often the client used them; sortByLoadType
   * matches it in its string form "-3".
   */
  private static final int LOAD_TYPE_SERVICE_RANK = -3;
  /**
   * Semicolon-delimited employee ids passed to getAllServices as a filter; ";0;" is used when no
   * extra is supplied.
   */
  private String employeeIds = ";0;";
  private String clientId = null;
  private boolean usePriceCategories = SettingsServices.getBool("prefs_price_cat", false);
  /**
   * changeFromCode is true only while onBindViewHolder writes the count text, so the TextWatcher
   * can tell binding apart from a user change.
   */
  private boolean changeFromCode, groupServicesOnly;
  /**
   * Loaded on the first frequency sort and then reused for the life of the activity.
   */
  private HashMap<String, Long> serviceRanks;
  /**
   * Cache for getAllItems; it is set back to null after a service is added, so the next call
   * reloads it from storage.
   */
  private List<ServiceSynchEntity> allItems;
  private boolean showAll;
  /**
   * When true, count controls stay hidden and validateData skips the group/single mixing check.
   */
  private boolean suppressCount;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // Without a "participants" extra the count defaults to 1.
      setParticipantsCount(extras.getInt("participants", 1));
      employeeIds = extras.getString("employeeIds", ";0;");
      groupServicesOnly = extras.getInt("groupServicesOnly", 0) == 1;
      clientId = extras.getString("clientId", null);
      showAll = extras.getInt("showAll", 0) == 1;
      // Group-only mode overrides any participants extra with 1.
      if (groupServicesOnly)
        setParticipantsCount(1);
      suppressCount = extras.getInt("suppressCount", 0) == 1;
    }
    // Extras are read before the base onCreate so these fields are already set when the base setup
    // runs.
    super.onCreate(savedInstanceState);
    // Stays hidden until the count text changes other than through binding (see
    // dataChangeListener).
    setMainActionButtonVisible(false);
  }

  @Override
  protected List<Object> getTitles() {
    List<ServiceCategoryEntity> categories = ServiceServices.getServiceCategoryEntities();

    // Order is fixed: all services, alphabetical, the optional frequency tab, then the stored
    // categories.
    List<Object> titles = new ArrayList<Object>(categories.size() + 1);
    ServiceCategoryEntity allCategory = new ServiceCategoryEntity(LOAD_TYPE_ALL, getString(R.string.services_text));
    titles.add(allCategory);
    titles.add(new ServiceCategoryEntity(LOAD_TYPE_ALPHABETICALY, getString(R.string.alphabetically)));
    // The frequency tab needs a client, because ratings are loaded per clientId.
    if (!TextUtils.isEmpty(clientId)) {
      titles.add(new ServiceCategoryEntity(LOAD_TYPE_SERVICE_RANK, getString(R.string.by_frequency)));
    }
    titles.addAll(categories);
    return titles;
  }

  @Override
  protected HashMap<String, JSONObject> getItemsMapFromString(String value) {
    // The legacy id format is converted to JSON first; an empty value gives an empty map.
    value = ServiceServices.convertOldServicesIdsToJson(value);
    HashMap<String, JSONObject> selectedServices = new HashMap<>();
    try {
      JSONArray jsonArray;
      if (TextUtils.isEmpty(value)) {
        jsonArray = new JSONArray();
      } else {
        jsonArray = new JSONArray(value);
      }
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);

        // If an id appears twice, the later object replaces the earlier one.
        selectedServices.put(jsonObject.getString("id"), jsonObject);
      }
    } catch (JSONException e) {

    }
    return selectedServices;
  }

  @Override
  protected String getResultSelection() {
    HashMap<ServiceSynchEntity, JSONObject> selectedItems = getSelectedItems();
    List<ServiceSynchEntity> serviceOrderedList = new ArrayList<>(selectedItems.keySet());
    // Sorting by position keeps the output order independent of HashMap iteration.
    Collections.sort(serviceOrderedList, (service1, service2) -> Integer.compare(service1.position, service2.position));

    JSONArray jsonArray = new JSONArray();

    for (ServiceSynchEntity serviceSynchEntity : serviceOrderedList) {
      JSONObject serviceJsonObject = selectedItems.get(serviceSynchEntity);
      // A missing "c" counts as 1, and zero or negative counts are dropped; for example
      // {"id":"a","c":0} is left out while {"id":"b"} is kept.
      if (serviceJsonObject == null || serviceJsonObject.optInt("c", 1) <= 0)
        continue;
      jsonArray.put(serviceJsonObject);
    }

    return jsonArray.toString();
  }

  @Override
  protected void sortByLoadType(List<ServiceSynchEntity> items, String loadType) {
    if ("-2".equals(loadType)) {
      Collections.sort(items, (r1, r2) -> {
        // Plain compareTo, so the title order is case-sensitive.
        return r1.title.compareTo(r2.title);
      });
    }
    if ("-3".equals(loadType)) {
      if (serviceRanks == null) {
        serviceRanks = ServiceServices.getServiceRatings(clientId);
      }
      // highest client rating first, unrated services last
      Collections.sort(items, (r1, r2) -> {
        Long rank1 = serviceRanks.get(r1.id);
        Long rank2 = serviceRanks.get(r2.id);
        // Unrated services map to Long.MIN_VALUE, and the result is negated for descending order;
        // ranks 5, none, 2 sort as 5, 2, none.
        return Long.compare(rank1 == null ? Long.MIN_VALUE : rank1, rank2 == null ? Long.MIN_VALUE : rank2) * -1;
      });
    }
  }

  @Override
  protected ServiceSynchEntity getDummyItem() {
    return new ServiceSynchEntity();
  }

  @Override
  protected boolean isItemMatchToFilter(ServiceSynchEntity currentItem, String filter) {
    // Only the title is lowercased, so the match ignores case only if the filter is already
    // lowercase.
    return currentItem.title.toLowerCase().contains(filter);
  }

  @Override
  protected GnomChooseListAdapter getChooseListAdapter(List<ServiceSynchEntity> items) {
    return new CustomAdapter(this, items);
  }

  @Override
  protected boolean checkItemCategory(ServiceSynchEntity item, String loadType) {
    return item.hasCategory(loadType);
  }

  @Override
  protected List<ServiceSynchEntity> getAllItems() {
    // showAll passes a null employee filter instead of employeeIds.
    if (allItems == null)
      allItems = new ServiceServices().getAllServices(showAll ? null : employeeIds, groupServicesOnly);
    return allItems;
  }

  @Override
  protected boolean processEditedItem(String id) {
    // Reloads the edited service from the database and copies it into the existing editingItem, so
    // the list row shows the new data; returns false if no row is found.
    ServiceSynchEntity editedEntity = ServiceDA.getInstance().getServiceById(id, false);
    if (editedEntity != null) {
      editedEntity.copyTo(editingItem);
      editingItem.resetDescriptionForList();
      return true;
    }
    return false;
  }

  @Override
  public void startEditItem(ServiceSynchEntity clientEntity) {
    super.startEditItem(clientEntity);
    Intent intent = new Intent(this, ServiceEditActivity.class);
    intent.putExtra("entity", clientEntity);
    // ADD_ITEM_ACTIVITY means a new service and EDIT_ITEM_ACTIVITY editing an existing one. Only ADD_ITEM_ACTIVITY forces the
    // list to reload.
    startActivityForResult(intent, clientEntity == null ? ADD_ITEM_ACTIVITY : EDIT_ITEM_ACTIVITY);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      // Only a successful add that returns data clears the cache, before the base class handles
      // the result.
      if (requestCode == ADD_ITEM_ACTIVITY && resultCode == RESULT_OK && data != null) {
        allItems = null;
      }
      super.onActivityResult(requestCode, resultCode, data);
    } catch (Exception ex) {
      // Exceptions are stored through ErrorServices instead of reaching the framework.
      ErrorServices.save(ex);
    }
  }

  @Override
  public boolean validateData() {
    HashMap<ServiceSynchEntity, JSONObject> selected = getSelectedItems();
    List<String> dependTimeServices = new ArrayList<>();
    int groupServices = 0;
    int singleServices = 0;
    for (ServiceSynchEntity serviceSynchEntity : selected.keySet()) {
      if (serviceSynchEntity.isDependOnTime() && serviceSynchEntity.duration > 0) {
        dependTimeServices.add(serviceSynchEntity.title);
      }
      // A missing "c" counts as 1, as in getResultSelection.
      int count = selected.get(serviceSynchEntity).optInt("c", 1);
      // Entries with count 0 (deselected rows) count as neither kind; one group service with c=2
      // plus one single service with c=1 shows the dialog and returns false.
      if (serviceSynchEntity.getGroupSize() > 0 && count > 0) {
        groupServices++;
      } else if (count > 0) {
        singleServices++;
      }
    }
    if (!suppressCount) {
      // group and single services cannot be chosen together
      if (groupServices > 0 && singleServices > 0) {
        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialog.setCancelable(true);
        alertDialog.setTitle(R.string.attention);
        alertDialog.setNegativeButton(R.string.ok, (dialog, id) -> dialog.cancel());
        alertDialog.setMessage(getString(R.string.group_services_limit));
        alertDialog.show();
        return false;
      }
    }
    return true;
  }

  private boolean isJustCreatedFirstService() {
    // True only when the list started empty and now holds one item, meaning the first service was
    // just created here; onBindViewHolder then selects it automatically.
    return getItemsCount() == 1 && initialItemsCount == 0;
  }

  /**
   * Binds service rows; tapping the amount or name area toggles the row's selection, and the count
   * area opens a dialog for a custom amount.
   */
  private class CustomAdapter extends GnomChooseListAdapter<CustomAdapter.ViewHolder> {

    private List<ServiceSynchEntity> items;

    public class ViewHolder extends RecyclerView.ViewHolder {

      private ViewGroup categoriesLayout;
      private ColorBadgeView colorBadgeView;
      private TextView nameTextView;
      private TextView commentsTextView;
      private TextView infoTextView;
      private TextView countTextView;
      private final SwitchCompat valueSwitch;
      private FrameLayout countLayout;
      private ViewGroup nameLayout;
      private ViewGroup amountLayout;

      public ViewHolder(View itemView) {
        super(itemView);
        categoriesLayout = itemView.findViewById(R.id.categoriesContainerLayout);
        nameTextView = itemView.findViewById(R.id.nameTextView);
        colorBadgeView = itemView.findViewById(R.id.colorBadgeView);
        commentsTextView = itemView.findViewById(R.id.commentTextView);
        infoTextView = itemView.findViewById(R.id.infoTextView);
        countTextView = itemView.findViewById(R.id.countTextView);
        valueSwitch = itemView.findViewById(R.id.valueSwitch);
        countLayout = itemView.findViewById(R.id.countLayout);
        nameLayout = itemView.findViewById(R.id.nameLayout);
        amountLayout = itemView.findViewById(R.id.amountLayout);
        // The watcher is attached once per holder, not once per bind.
        dataChangeListener(countTextView);
      }
    }

    public CustomAdapter(GnomChooseListActivity activity, List<ServiceSynchEntity> items) {
      super(activity);
      this.items = items;
    }

    @Override
    public CustomAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      View approvedDesignItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_service_selecting, viewGroup, false);
      return new CustomAdapter.ViewHolder(approvedDesignItem);
    }

    @Override
    public void onBindViewHolder(CustomAdapter.ViewHolder viewHolder, int i) {
      final ServiceSynchEntity currentItem = items.get(i);
      if (currentItem == null)
        return;
      // Hidden items collapse (GONE); an item with a null id keeps its space (INVISIBLE). Binding
      // stops for both.
      viewHolder.itemView.setVisibility(currentItem._isHidden ? View.GONE : (currentItem.id == null ? View.INVISIBLE : View.VISIBLE));
      if (viewHolder.itemView.getVisibility() != View.VISIBLE)
        return;
      // Auto-selects the only service with a count equal to the participant count.
      if (isJustCreatedFirstService()) {
        JSONObject object = new JSONObject();
        try {
          object.put("id", currentItem.id);
          object.put("c", getParticipantsCount());
        } catch (JSONException e) {}
        addSelectedValue(currentItem.id, object);
      }
      GUIUtils.fillWithVerticalLines(currentItem.getCategories(), viewHolder.categoriesLayout);
      viewHolder.nameTextView.setText(currentItem.getTitleForList());
      viewHolder.nameTextView.setTag(currentItem);
      viewHolder.colorBadgeView.setColor(currentItem.getColor());
      String[] details = currentItem.getDescriptionForList(viewHolder.itemView.getContext(), usePriceCategories);
      viewHolder.commentsTextView.setText(details[0]);
      viewHolder.commentsTextView.setVisibility(TextUtils.isEmpty(details[0]) ? View.GONE : View.VISIBLE);
      // Puts the group-service label in front of the info line for group services.
      details[1] = TextUtilsExt.append(currentItem.getGroupSize() > 0 ? getString(R.string.group_service) + "\n" : "", details[1], ", ");
      viewHolder.infoTextView.setText(details[1]);
      viewHolder.infoTextView.setVisibility(!TextUtils.isEmpty(details[1]) ? View.VISIBLE : View.GONE);
      viewHolder.countLayout.setOnClickListener(r -> showChooseCountDialog(currentItem, viewHolder.countTextView, viewHolder.valueSwitch, viewHolder.countLayout));
      double countForSelected = getCountForSelected(currentItem.id);
      viewHolder.valueSwitch.setChecked(countForSelected > 0);
      // The count editor appears only for selected non-group services, and only when counts are
      // not suppressed.
      viewHolder.countLayout.setVisibility(currentItem.getGroupSize() == 0 && countForSelected > 0 && !suppressCount ? View.VISIBLE : View.GONE);
      // The tag holds the total count as a Double; showChooseCountDialog reads it.
      viewHolder.countLayout.setTag(countForSelected);
      try {
        // The flag stays up only around setText, and finally resets it even if formatting throws.
        changeFromCode = true;
        viewHolder.countTextView.setText("" + TextUtilsExt.toMoneyText(countForSelected));
      } finally {
        changeFromCode = false;
      }
      // Selecting sets "c" to the participant count; deselecting keeps the entry with "c" 0, which
      // getResultSelection and validateData then ignore.
      viewHolder.amountLayout.setOnClickListener(r -> {
        final SwitchCompat select = viewHolder.itemView.findViewById(R.id.valueSwitch);
        final boolean selected = !select.isChecked();
        select.setChecked(selected);
        viewHolder.countLayout.setVisibility(select.isChecked() && currentItem.getGroupSize() == 0 && !suppressCount ? View.VISIBLE : View.GONE);
        final int participantsCount = getParticipantsCount();
        viewHolder.countLayout.setTag(Double.valueOf(select.isChecked() ? participantsCount : 0));
        // This text change is not wrapped in changeFromCode, so the watcher treats it as a user
        // change and can reveal the main action button.
        viewHolder.countTextView.setText(select.isChecked() ? "" + participantsCount : "0");
        JSONObject object = new JSONObject();
        try {
          object.put("id", currentItem.id);
          object.put("c", select.isChecked() ? participantsCount : 0);
        } catch (JSONException e) {}
        addSelectedValue(currentItem.id, object);
      });
      // Same toggle as amountLayout, so a tap on the name behaves like a tap on the amount.
      viewHolder.nameLayout.setOnClickListener(r -> {
        final SwitchCompat select = viewHolder.itemView.findViewById(R.id.valueSwitch);
        final boolean selected = !select.isChecked();
        select.setChecked(selected);
        viewHolder.countLayout.setVisibility(select.isChecked() && currentItem.getGroupSize() == 0 && !suppressCount ? View.VISIBLE : View.GONE);
        final int participantsCount = getParticipantsCount();
        viewHolder.countLayout.setTag(Double.valueOf(select.isChecked() ? participantsCount : 0));
        viewHolder.countTextView.setText(select.isChecked() ? "" + participantsCount : "0");
        JSONObject object = new JSONObject();
        try {
          object.put("id", currentItem.id);
          object.put("c", select.isChecked() ? participantsCount : 0);
        } catch (JSONException e) {}
        addSelectedValue(currentItem.id, object);
        View view = (View) r.getParent();
      });
      viewHolder.itemView.setTag(currentItem);
      // Only the last row gets the extra bottom inset; bottom padding is recalculated on every
      // bind, so recycled rows do not keep an old inset.
      viewHolder.itemView.setPadding(viewHolder.itemView.getPaddingLeft(), viewHolder.itemView.getPaddingTop(), viewHolder.itemView.getPaddingRight(), viewHolder.itemView.getPaddingTop() + (i == items.size() -1 ? getBottomInset() : 0));
    }

    private void showChooseCountDialog(final ServiceSynchEntity currentItem, final TextView countTextView, final SwitchCompat valueSwitch, final FrameLayout countLayout) {
      // The tag holds the total across participants, so it is divided to show a per-participant
      // value; a tag of 6.0 with 3 participants shows 2, and a null tag becomes 1 divided by the
      // participant count.
      final Double countTag = (Double) countLayout.getTag();
      Double value = (countTag == null ? 1 : countTag) / getParticipantsCount();
      final String eachClientText = getParticipantsCount() > 1 ? ", " + ChooseServiceListActivity.this.getString(R.string.for_each_client) : "";
      // Decimal input is allowed only when paymentBase is 1.
      int inputType = currentItem.paymentBase == 1 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER;
      GUIUtils.getValueFromDialog(ChooseServiceListActivity.this, getString(R.string.amount_hint) + eachClientText, inputType, "" + TextUtilsExt.toMoneyText(value), "0", v -> {
        // Starts at 1, so input that fails to parse keeps 1; empty input gives 0.
        double amount = 1d;
        try {
          if (TextUtils.isEmpty(v))
            amount = 0d;
          else
            amount = GUIUtils.safeParseD(v);
        } catch (Exception ex) {

        }
        // The cap of 999 applies per participant before multiplying; 600 entered with 2
        // participants is stored as 1998.
        amount = amount > 999 ? 999 : amount;
        // A zero or negative amount removes the entry entirely, unlike the toggles, which keep it
        // with count 0.
        if (amount > 0) {
          if (getParticipantsCount() > 1)
            amount *= getParticipantsCount();
          JSONObject object = new JSONObject();
          try {
            object.put("id", currentItem.id);
            object.put("c", amount);
          } catch (JSONException e) {}
          addSelectedValue(currentItem.id, object);
        } else {
          removeSelectedValue(currentItem.id);
        }

        valueSwitch.setChecked(amount > 0);
        countLayout.setTag(amount);
        countTextView.setText("" + TextUtilsExt.toMoneyText(amount));
        // This ignores suppressCount and group size; the dialog opens only from countLayout, which
        // is visible only when both allow it.
        countLayout.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
      }, null, null);
    }

    private void dataChangeListener(TextView countTextView) {
      countTextView.addTextChangedListener(new TextWatcher() {

        // Holds the text captured just before each change, for comparison in afterTextChanged.
        String originalData;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          originalData = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
          String changedData = s.toString();
          // Shows the main action button only after a real text change that did not come from
          // binding, and only if the button exists and is currently GONE.
          if (!TextUtils.equals(originalData, changedData) && findViewById(R.id.mainActionButton) != null && findViewById(R.id.mainActionButton).getVisibility() == View.GONE && !changeFromCode) {
            setMainActionButtonVisible(true);
          }
        }
      });
    }

    @Override
    public int getItemCount() {
      // Includes hidden rows and rows with a null id, since those are bound as GONE or INVISIBLE
      // rather than removed.
      return items.size();
    }

  }
}
