/*
 * Lets the user pick materials or goods, depending on kind, and set a count and cost for each. It
 * starts from a JSON selection passed in the intent and returns a JSON array of the picked
 * entries. onCreate reads the extras and parses the selection into currentValuesMap, which the
 * base list activity then uses for the titles, items and adapter. Each row change, whether from
 * the plus and minus buttons, a long press, the switch or the count dialog, ends in
 * setTotalCostForItem, which hands an {id, c, p} object to addSelectedValue. getResultSelection
 * serializes the map's entries, and the shared changeFromCode flag tells the text watchers which
 * updates came from code.
 */
package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.entities_pack.MaterialCategoryEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.entities_pack.ServiceCategoryEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.GnomChooseListActivity;
import guru.gnom_dev.ui.activities.base.GnomChooseListAdapter;
import guru.gnom_dev.ui.activities.dialogs.SelectMaterialCountDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseMaterialListActivity extends GnomChooseListActivity<MaterialSynchEntity,MaterialCategoryEntity> {

    /**
     * Only onBindViewHolder sets this flag, and setTotalCostForItem clears it. Updates from the
     * buttons, switch or dialog therefore run with it false and count as user edits, which reveals
     * the main action button.
     */
    private boolean changeFromCode;
    /**
     * showRests turns on the portions comment, commonOnly is passed to the material query, and
     * suppressCount swaps the plus and minus controls for a switch, so counts become only 0 or 1.
     */
    private boolean showRests, commonOnly=false, suppressCount=false;
    /**
     * kind picks the "all" title text and the material query, decides whether the total panel is
     * hidden, and is passed to the edit activity and back into the intent on save.
     */
    private int kind;
    private int[] employeeIds;
    private PriceCategory priceCategory;
    /**
     * A value above 1 shows the "for each client" or "for the event" label on every row.
     */
    private int clientsCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With no extras, the defaults stand: kind 0, an empty selection string, one client and a
        // count-based editor.
        Bundle extras = getIntent().getExtras();
        String values="";
        if (extras != null) {
            values = extras.getString("selectedJSON", "");
            showRests = extras.getBoolean("showRests",false);
            kind = extras.getInt("kind", 0);
            priceCategory = PriceCategory.getCategoryById(extras.getInt("priceCat", -1), true);
            clientsCount = extras.getInt("clientsCount", 1);
            commonOnly = extras.getBoolean("commonOnly", false);
            // The extra comes as an int, and only the value 1 turns the switch mode on.
            suppressCount = extras.getInt("suppressCount", 0)==1;
            employeeIds = extras.getIntArray("employeeIds");
        }
        super.onCreate(savedInstanceState);
        setMainActionButtonVisible(false);
        // The map is built after super.onCreate. It comes from the selection string, which is
        // empty when no extras were given.
        currentValuesMap = MaterialServices.materialsDataToHashMap(values);
    }

    @Override
    protected List<Object> getTitles() {
        // Two pseudo-categories come first, "all" and "alphabetically", followed by the real
        // categories for this kind.
        List<MaterialCategoryEntity> materialCategoryEntities = MaterialServices.getMaterialCategoryEntities(kind);
        List<Object> res = new ArrayList<>(materialCategoryEntities.size()+1);
        res.add(new MaterialCategoryEntity(LOAD_TYPE_ALL, getString(kind==MaterialSynchEntity.KIND_MATERIAL?R.string.all_expenses:R.string.all_goods)));
        res.add(new ServiceCategoryEntity(LOAD_TYPE_ALPHABETICALY, getString(R.string.alphabetically)));
        res.addAll(materialCategoryEntities);
        return res;
    }

    @Override
    protected HashMap<String, JSONObject> getItemsMapFromString(String currentList) {
        return MaterialServices.materialsDataToHashMap(currentList);
    }

    @Override
    protected MaterialSynchEntity getDummyItem() {
        return new MaterialSynchEntity();
    }

    @Override
    protected  boolean isItemMatchToFilter(MaterialSynchEntity m, String STextLCS) {
        // Null items never match. Only the item name is lowercased, so the filter text must
        // already be lowercase. For example, "oi" matches "Olive Oil".
        if (m==null)return false;
        return m.name.toLowerCase().contains(STextLCS);
    }

    protected  boolean checkItemCategory(MaterialSynchEntity m, String strCategoryId){
        return m.hasCategory(strCategoryId);
    }

    @Override
    protected List<MaterialSynchEntity> getAllItems() {
        // The current selection map and the employee ids are passed along, together with kind and
        // commonOnly.
        return new MaterialServices().getAllActiveMaterials(kind, currentValuesMap, employeeIds, commonOnly);
    }

    /**
     * Keeps row state in view tags. The name view holds the entity, the value view holds the count
     * as a Double, and the total view holds the cost. The click handlers read these tags back
     * instead of the map.
     */
    private class CustomAdapter extends GnomChooseListAdapter<CustomAdapter.ViewHolder> {
        private List<MaterialSynchEntity> items;

        public CustomAdapter(GnomChooseListActivity activity, List<MaterialSynchEntity> items) {
            super(activity);
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_material_selecting, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            MaterialSynchEntity item = this.items.get(position);
            // A row with id 0 becomes INVISIBLE, so it keeps its space, and binding stops there.
            int visibility = (item.id == 0 ? View.INVISIBLE : View.VISIBLE);
            holder.itemView.setVisibility(visibility);
            if (visibility != View.VISIBLE)
                return;
            GUIUtils.fillWithVerticalLines(item.getCategories(), holder.categoriesLayout);
            holder.nameTextView.setText(item.name);
            holder.nameTextView.setTag(item);
            boolean showComment = showRests && item.includedType!=MaterialSynchEntity.TYPE_COMMON_EXPENSE;
            holder.commentsTextView.setVisibility(showComment?View.VISIBLE:View.GONE);
            if (showComment)
                holder.commentsTextView.setText(item.getPortionsComment(holder.commentsTextView.getContext()));

            holder.comments2TextView.setVisibility(clientsCount > 1 ? View.VISIBLE:View.GONE);
            if (clientsCount > 1) {
                holder.comments2TextView.setText(item.getType()==MaterialSynchEntity.TYPE_COMMON_EXPENSE?R.string.for_the_event:R.string.for_each_client);
            }
            // With no map entry, the count is 0 and the price is -1, so setTotalCostForItem works
            // the cost out from the price. With an entry, a missing "c" counts as 1 and a missing
            // "p" as 0.
            double c=0, p=-1;
            if (currentValuesMap != null) {
                JSONObject valueForItem = currentValuesMap.get("" + item.id);
                if (valueForItem != null) {
                    c = valueForItem.optDouble("c", 1);
                    p = valueForItem.optDouble("p", 0);
                }

                // highlight selected
                holder.valueSwitch.setChecked(valueForItem!=null && c > 0);
                // The comment turns to the error color when the chosen count exceeds the item's
                // available amount.
                holder.commentsTextView.setTextColor(ContextCompat.getColor(
                        holder.commentsTextView.getContext(),
                        c > item.amount ? GUIUtils.getThemeColor(holder.commentsTextView.getContext(), R.attr.error)
                                : GUIUtils.getThemeColor(holder.commentsTextView.getContext(), R.attr.fore_color_descr_def)));
            }

            holder.valueLayout.setOnClickListener(this::changeItemValue);
            // The value layout's grandparent is the row layout that setTotalCostForItem searches
            // for its views.
            View pLayout = (View) holder.valueLayout.getParent().getParent();
            // This marks the text updates below as programmatic. Binding also writes an entry for
            // each shown item through setTotalCostForItem, even when its count is zero.
            changeFromCode=true;
            setTotalCostForItem(c, pLayout, p);

            // A long press on minus resets the count to zero. It returns false, so the long press
            // isn't consumed; any click that follows only clamps again at zero.
            holder.minusAmountButton.setOnLongClickListener(view -> {
                changeEditorValue(view, Integer.MIN_VALUE);
                return false;
            });

            holder.minusAmountButton.setOnClickListener(view -> changeEditorValue(view, -1));
            holder.plusAmountButton.setOnClickListener(view -> changeEditorValue(view, 1));
            holder.nameLayout.setOnClickListener(this::startEditItem);
            holder.actionLinearLayout.setVisibility(suppressCount ? View.GONE : View.VISIBLE);
            holder.valueSwitch.setVisibility(suppressCount ? View.VISIBLE : View.GONE);
            if (suppressCount) {
                // The step argument is ignored in switch mode. The count becomes 1 when the switch
                // is checked and 0 when it isn't.
                holder.valueSwitch.setOnCheckedChangeListener((compoundButton, b) ->
                        changeEditorValue(compoundButton, -1));
            }

            holder.itemView.setTag(item);

            // The bottom padding is rebuilt from the top padding, so a recycled view doesn't keep
            // the last row's extra inset.
            holder.itemView.setPadding(
                    holder.itemView.getPaddingLeft(),holder.itemView.getPaddingTop(),holder.itemView.getPaddingRight(),
                    holder.itemView.getPaddingTop()+(position == items.size()-1?getBottomInset():0));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Opens the count dialog with count, price and total taken from the row tags. A zero count
         * starts at one portion. With no stored total, the price comes from the price category or
         * the cost, or from prime for items that aren't payable, and the total is price times
         * count. Otherwise the price is derived from the total: a total of 30 with a count of 3
         * gives a price of 10.
         */
        private void changeItemValue(View view) {
            // начальные значения для диалога получим из карточек
            TextView valueTextView = view.findViewById(R.id.valueTextView);
            ViewGroup pLayout = (ViewGroup)view.getParent().getParent();
            TextView totalTextView = pLayout.findViewById(R.id.totalTextView);
            TextView nameTextView = pLayout.findViewById(R.id.nameTextView);
            MaterialSynchEntity item = (MaterialSynchEntity)nameTextView.getTag();
            // The tag must already hold the Double set by setTotalCostForItem during binding.
            double c = (double)valueTextView.getTag();

            if (c==0)
                c = item.portion;
            double p;
            Double v = (Double)totalTextView.getTag();
            if (v==null || v==0) {
                p = priceCategory==null?item.cost: item.getPriceByPriceCategory(priceCategory.id);
                if (item.includedType != MaterialSynchEntity.TYPE_PAYABLE)
                    p = item.prime;
                v = p * c;
            }
            else
                p = v/c;

            // начальные значения
            new SelectMaterialCountDialog().show(ChooseMaterialListActivity.this, item, pLayout, new double[]{c, p, v}, this::onValueChanged);
        }

        /**
         * param follows the dialog's order of count, price and total. Only the count and the total
         * are applied.
         */
        private String onValueChanged(View pLayout, double[] param) {
            setTotalCostForItem(param[0], pLayout, param[2]);
            return null;
        }

        /**
         * editingItem is recorded so that processEditedItem can copy the saved changes into this
         * same object.
         */
        protected boolean startEditItem(View v) {
            TextView nameTextView = v.findViewById(R.id.nameTextView);
            MaterialSynchEntity item = (MaterialSynchEntity)nameTextView.getTag();
            editingItem = item;
            ChooseMaterialListActivity.this.startEditItem(item);
            return true;
        }

        /**
         * Moves the count by whole portions. Integer.MIN_VALUE means reset. With a portion of 0.5,
         * a count of 1.5 goes to 1.0 after one minus, and 0.5 goes to 0 after two minuses, because
         * of the clamp. Passing -1 as the cost discards any manual total and works it out from the
         * price again.
         */
        private void changeEditorValue(View v, int i) {
            View pLayout = GUIUtils.getParentById(v, R.id.parentLayout);
            TextView nameTextView = pLayout.findViewById(R.id.nameTextView);
            MaterialSynchEntity item = (MaterialSynchEntity)nameTextView.getTag();
            TextView valueTextView = pLayout.findViewById(R.id.valueTextView);
            TextView commentTextView = pLayout.findViewById(R.id.commentTextView);
            TextView comment2TextView = pLayout.findViewById(R.id.comment2TextView);
            double c = 0;
            if (!suppressCount) {
                c = (double) valueTextView.getTag();
                if (i == Integer.MIN_VALUE)
                    c = 0;
                else
                    c += i * item.portion;
                if (c < 0)
                    c = 0;

                commentTextView.setTextColor(ContextCompat.getColor(
                        commentTextView.getContext(),
                        c > item.amount ? GUIUtils.getThemeColor(commentTextView.getContext(), R.attr.error)
                                : GUIUtils.getThemeColor(commentTextView.getContext(), R.attr.fore_color_new)));
                commentTextView.setText(item.getPortionsComment(v.getContext()));
            } else if (((CompoundButton)v).isChecked()) {
                c = 1;
            }

            setTotalCostForItem(c, pLayout, -1);
        }

        /**
         * A negative cost means count times price, rounded to 2 places. For example, a count of 3
         * at a price of 2.5 gives 7.5. Zero-count entries are stored too, and getResultSelection
         * drops them later.
         */
        private void setTotalCostForItem(double c, View pLayout2, double cost) {
            TextView valueTextView = pLayout2.findViewById(R.id.valueTextView);
            TextView totalTextView = pLayout2.findViewById(R.id.totalTextView);
            TextView nameTextView = pLayout2.findViewById(R.id.nameTextView);
            MaterialSynchEntity item = (MaterialSynchEntity)nameTextView.getTag();
            ((View)totalTextView.getParent()).setVisibility(kind==MaterialSynchEntity.KIND_MATERIAL && item.includedType != MaterialSynchEntity.TYPE_PAYABLE ? View.GONE:View.VISIBLE);
            // Unlike changeItemValue, this price never falls back to prime for items that aren't
            // payable.
            double p = priceCategory==null?item.cost: item.getPriceByPriceCategory(priceCategory.id);
            cost = cost < 0 ? c * p : cost;
            cost = MathUtils.round(cost, 2);
            try {
                // The flag, set by onBindViewHolder, marks these text updates as programmatic and
                // is cleared even if one of them throws.
                valueTextView.setText((c == 0 ? "0" : TextUtilsExt.toMoneyText(c) + " " + item.getUnitString()));
                valueTextView.setTag(c);
                // The background marks rows with a positive count as selected.
                pLayout2.setBackgroundColor(ContextCompat.getColor(pLayout2.getContext(),
                        c > 0 ? GUIUtils.getThemeColor(pLayout2.getContext(), R.attr.background_main) :
                                GUIUtils.getThemeColor(pLayout2.getContext(),R.attr.background_white_panel)));

                totalTextView.setText("" + cost);
                totalTextView.setTag(cost);
            } finally {
                changeFromCode=false;
            }
            // записать в json
            JSONObject ob = new JSONObject();
            try {
                ob.put("id", item.id);
                ob.put("c", c);
                ob.put("p", cost);
            } catch (JSONException e) {
            }
            addSelectedValue(""+item.id, ob);
        }

        /**
         * Reveals the hidden main action button after the first text change that differs from the
         * previous text while changeFromCode is false.
         */
        private void dataChangeListener(TextView textView) {
            textView.addTextChangedListener(new TextWatcher() {
                String originalData;
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    this.originalData = charSequence.toString();
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String s = editable.toString();
                    if (!changeFromCode && !TextUtils.equals(originalData, s)) {
                        if (findViewById(R.id.mainActionButton) != null &&
                            findViewById(R.id.mainActionButton).getVisibility() == View.GONE) {
                        setMainActionButtonVisible(true);
                        }
                    }
                }
            });
        }

        /**
         * The constructor adds the text watchers, so each holder gets them only once, however
         * often it is rebound.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView nameTextView;
            private ViewGroup categoriesLayout;
            private TextView commentsTextView;
            private TextView comments2TextView;
            private ViewGroup valueLayout;
            private ViewGroup actionLinearLayout;
            private View minusAmountButton;
            private View plusAmountButton;
            private View nameLayout;
            private CompoundButton valueSwitch;

            public ViewHolder(View view) {
                super(view);
                categoriesLayout = view.findViewById(R.id.categoriesContainerLayout);
                nameTextView = view.findViewById(R.id.nameTextView);
                commentsTextView = view.findViewById(R.id.commentTextView);
                comments2TextView = view.findViewById(R.id.comment2TextView);
                valueLayout = view.findViewById(R.id.valueLayout);
                actionLinearLayout = view.findViewById(R.id.actionLinearLayout);
                minusAmountButton = view.findViewById(R.id.minusAmountButton);
                plusAmountButton = view.findViewById(R.id.plusAmountButton);
                nameLayout = view.findViewById(R.id.nameLayout);
                valueSwitch = view.findViewById(R.id.valueSwitch);
                dataChangeListener(view.findViewById(R.id.valueTextView));
                dataChangeListener(view.findViewById(R.id.totalTextView));
            }
        }

    }

    @Override
    protected GnomChooseListAdapter getChooseListAdapter(List<MaterialSynchEntity> items) {
        return (new ChooseMaterialListActivity.CustomAdapter(ChooseMaterialListActivity.this, items));
    }

    @Override
    protected boolean processEditedItem(String data) {
        // data is looked up as an item id. The reloaded item is copied into editingItem so the
        // list's object changes in place; false means no such item was found.
        MaterialSynchEntity item = MaterialDA.getInstance().getById(data);
        if (item != null) {
            item.copyTo(editingItem);
            return true;
        }
        else
            return false;
    }

    @Override
    public void startEditItem(MaterialSynchEntity dataItem) {
        super.startEditItem(dataItem);
        Intent intent = new Intent(this, MaterialEditActivity.class);
        intent.putExtra("entity", dataItem);
        intent.putExtra("kind", kind);
        // A null item starts the "add" request and any other item starts the "edit" request.
        startActivityForResult(intent,dataItem==null?ADD_ITEM_ACTIVITY:EDIT_ITEM_ACTIVITY );
    }

    /**
     * Keeps entries whose count is above zero, where a missing "c" counts as 1. Each count is
     * rounded to 2 places, so 1.256 becomes 1.26, and the price is zeroed for common expenses.
     * These objects in currentValuesMap are changed in place. A JSON error stops the loop but
     * still returns the entries gathered so far.
     */
    @Override
    protected String getResultSelection() {
        JSONArray res = new JSONArray();
        JSONObject ob;
        try {
            MaterialDA materialDA = MaterialDA.getInstance();
            for (String id : currentValuesMap.keySet()) {
                ob = currentValuesMap.get(id);
                if (ob != null && ob.optDouble("c", 1) > 0) {
                    double c = MathUtils.round(ob.optDouble("c", 1), 2);
                    MaterialSynchEntity m = materialDA.getById(id);
                    ob.put("c", c);
                    ob.put("p", m!=null && m.includedType == MaterialSynchEntity.TYPE_COMMON_EXPENSE? 0:ob.optDouble("p", 0));
                    res.put(ob);
                }
            }
        } catch (JSONException e) {
        }
        return res.toString();
    }


    @Override
    protected void sortByLoadType(List<MaterialSynchEntity> result, String SCategory) {
        // Sorts by name with case-sensitive compareTo only for the "-2" category string; any other
        // load type keeps the current order.
        if ("-2".equals(SCategory)) {
            Collections.sort(result, (d1, d2) -> d1.name.compareTo(d2.name));
        }
    }

    @Override
    public void saveData() {
        // kind is put back into the intent before the base class saves its data.
        getIntent().putExtra("kind", kind);
        super.saveData();
    }


}
