/*
 * Builds the services settings screen. fillWithContent creates collapsible groups for services,
 * materials, goods and price categories, plus an optional discount schedule, optional bonuses and
 * a features group, and passes them to a SettingsBuilder attached to mainLayout. Each define
 * method builds one preference row with base-class helpers, usually tied to a settings key. Rows
 * that open sub-screens get click listeners that start activities. The checkbox fields let one
 * row's listener change another row: autocomplete and set-end-on-complete turn each other off, and
 * autocomplete and use-bonus exclude each other.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.Arrays;

public class PreferenceServicesActivity extends PreferenceBaseActivity implements IHelpDialogActivity
{
    /**
     * Set in fillWithContent before any define method runs; every row helper needs it.
     */
    private LayoutInflater inflater;
    /**
     * Read by the bonus listener and the set-end listener after the screen is built.
     */
    private CompoundButton autoCompleteServices;
    /**
     * Remains null when the bonuses group is not built, so readers must check it.
     */
    private CompoundButton useBonusCheckBox;
    private CompoundButton setEndOnComplete;
    private ViewGroup discountScheduleLayoutItem;

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setTitle(R.string.activity_settings_services_text);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();

        // Must come before the group definitions below, because each define call inflates its row
        // with this inflater.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        SettingsBuilder settingsBuilder = new SettingsBuilder(this);

        SettingsGroup services = new SettingsCollapsableGroup()
                .addKeySwitcher("prefs_serv_type", defineUseServices(), null)
                .add(defineServiceList())
                .add(defineServiceCategories())
                .add(defineServiceDurationByServices())
                .add(defineServiceColor());

        SettingsGroup materials = new SettingsCollapsableGroup()
                .addKeySwitcher("prefs_use_materials", defineUseMaterials(),
                        (buttonView, isChecked) -> {
                            // Keeps custom field -17 of the "book" kind visible only while
                            // materials are switched on.
                            CustomFieldsService.setFieldVisible
                                    ("book", -17, isChecked);
                            return true;
                        })
                .add(defineMaterialList())
                .add(defineMaterialCategories())
                .add(defineUseDiscountForMaterials());

        SettingsGroup inventory = new SettingsCollapsableGroup()
                .addKeySwitcher("prefs_use_sells", defineUseGoods(), null)
                .add(defineGoodsList())
                .add(defineGoodsCategories())
                .add(defineUseDiscountForGoods());

        SettingsGroup priceCategories = new SettingsCollapsableGroup()
                .addKeySwitcher("prefs_price_cat", defineUsePriceCategories(),
                        (buttonView, isChecked) -> {
                    // Costs are rechecked whenever price categories are switched on or off.
                    ServiceServices.checkCosts();
                    return true;
                })
                .add(definePriceCategoriesList());

        // Remains null for non-admins; addGroup and the dependant-group list then receive null.
        SettingsGroupBase discountSchedule = null;
        if (ChildAccountEntity.getCurrent().isAdmin()){
            discountSchedule = new SettingsGroupBase("", defineDiscountSchedule());
        }
        SettingsGroup bonuses = null;

        // Forces the stored balance setting off when client balance is unavailable, so it cannot
        // stay on from earlier.
        if (!PaymentLogic.canUseClientBalance(null)){
            SettingsServices.setInt("use_balance", 0);
        }

        // The bonuses group exists only when both client balance and bonuses are available.
        if (PaymentLogic.canUseClientBalance(null) && PaymentLogic.canUseBonuses(null)) {
            bonuses = new SettingsCollapsableGroup()
                    .addKeySwitcher("use_bonus", defineUseBonuses(), (buttonView, isChecked) -> {
                        if (isChecked) {
                            // Checked again with this activity as the argument, and false is
                            // returned to the switcher when bonuses are not allowed.
                            if (!PaymentLogic.canUseBonuses(this))
                                return false;
                            // autoCompleteServices is assigned later, in defineAutocomplete. That
                            // works because this listener runs only on a user click after the
                            // build, when the field is set. Turning bonuses on unchecks
                            // autocomplete.
                            setUseBonus(autoCompleteServices);
                        }
                        ServiceServices.checkCosts();
                        return true;
                    })
                    .add(defineBonusSettings());
        }

        settingsBuilder.addGroup(services);
        settingsBuilder.addGroup(materials);
        settingsBuilder.addGroup(inventory);
        settingsBuilder.addGroup(priceCategories);
        settingsBuilder.addGroup(discountSchedule);
        settingsBuilder.addGroup(bonuses);

        ((SettingsCollapsableGroup)services).addDependantGroups(Arrays.asList(new SettingsGroup[]
                {inventory, priceCategories, bonuses}));

        settingsBuilder.addGroup(getString(R.string.showcase_head_messages_features))
                .add(defineBalanceButton())
                .add(defineAutocomplete())
                .add(defineSetEndOnComplete());

        // Build runs only after every group has been added.
        settingsBuilder.setContainer(mainLayout).build();
    }

    private View defineDiscountSchedule() {
        discountScheduleLayoutItem = addButton(inflater,
                getString(R.string.discount_schedule), null, 0, () ->{
                    saveData();
                    if (PaymentLogic.canUseSchedule(PreferenceServicesActivity.this)) {
                        Intent intent = new Intent(PreferenceServicesActivity.this, PreferenceDiscountScheduleActivity.class);
                        intent.putExtra("employeeId", getEmployeeId());
                        startActivity(intent);
                    }
                },
                getResources().getDimensionPixelSize(R.dimen.layout_margin_setting_section));
        // Elevation goes on the inner button, not on the row container.
        discountScheduleLayoutItem.findViewById(R.id.button).setElevation(getResources().getDimension(R.dimen.cardview_default_elevation));

        return discountScheduleLayoutItem;
    }

    private View defineSetEndOnComplete() {
        View result = addCheckBoxPreference(inflater,
                getString(R.string.activity_settings_services_and_sells_set_end_on_complete),
                "prefs_serv_setEnd", false, R.drawable.clock,
                (buttonView, isChecked) -> {
                    // Checking this row unchecks autocomplete, so the two options never stay on
                    // together.
                    if (isChecked){
                        autoCompleteServices.setChecked(false);
                    }
                    return true;
                });
        setEndOnComplete = result.findViewById(R.id.checkBoxView);
        return result;
    }

    private View defineAutocomplete() {
        View result = addCheckBoxPreference(inflater,
                getString(R.string.activity_settings_services_and_sells_autodone),
                "prefs_serv_autodone", true, R.drawable.tariff,
                (buttonView, isChecked) -> {
                    if (isChecked) {
                        setEndOnComplete.setChecked(false);
                        // The bonus checkbox exists only when the bonuses group was built.
                        if (useBonusCheckBox != null) {
                            useBonusCheckBox.setChecked(false);
                        }
                    }
                    return true;
                });
        autoCompleteServices = result.findViewById(R.id.checkBoxView);
        return result;
    }

    private View defineBonusSettings(){
        View view = addButtonPreference(inflater,
                getString(R.string.prefs_loyalty_program), null,
                R.drawable.loyalty_program,
                getString(R.string.help_client_bonus)
        );
        // Opens the loyalty program screen without a permission check.
        view.setOnClickListener(v -> startActivity(new Intent(PreferenceServicesActivity.this, PreferenceBonusesActivity.class)));
        return view;
    }

    private View defineUseBonuses(){
        // No listener is passed here; the group's key switcher in fillWithContent handles changes.
        ViewGroup layout = addCheckBoxPreference(this, inflater, 1,
                getString(R.string.prefs_use_bonus),
                "use_bonus", false, 0, null, null);

        useBonusCheckBox = layout.findViewById(R.id.checkBoxView);
        return layout;
    }

    private View definePriceCategoriesList(){
        View view = addButtonPreference(inflater,
                getString(R.string.prefs_goods_price_list), null,
                R.drawable.price_list,
                getString(R.string.discounts_info)
        );
        view.setOnClickListener(v -> {
            Intent intent = new Intent(PreferenceServicesActivity.this, PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_PRICE_CATEGORY);
            startActivity(intent);
        });
        return view;
    }

    private View defineUsePriceCategories(){
        // The (String) null cast picks the overload that takes a help text.
        return addCheckBoxPreference(inflater, 1,
                getString(R.string.activity_settings_use_price_cat),
                "prefs_price_cat", false, 0, (String) null);
    }

    private View defineUseDiscountForGoods(){
        return addCheckBoxPreference(inflater,
                getString(R.string.apply_discount),
                "use_goods_discount", false, R.drawable.percent,
                getString(R.string.help_pref_material_discount));
    }

    private View defineGoodsCategories(){
        View view = addButtonPreference(inflater,
                getString(R.string.prefs_good_categories_list), null,
                R.drawable.category);
        view.setOnClickListener(v -> {
            Intent intent = new Intent(PreferenceServicesActivity.this, PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_GOOD_CATEGORY);
            startActivity(intent);
        });
        return view;
    }

    private View defineGoodsList(){
        View view = addButtonPreference(inflater,
                getString(R.string.prefs_goods_list), null,
                R.drawable.products
        );
        view.setOnClickListener(v -> {
            Intent intent = new Intent(PreferenceServicesActivity.this, PreferenceMaterialListActivity.class);
            // Kind 1 opens the shared list screen for goods; defineMaterialList passes 0 for
            // materials.
            intent.putExtra("kind", 1);
            startActivity(intent);
        });
        return view;
    }

    private View defineUseGoods(){
        return addCheckBoxPreference(inflater, 1,
                getString(R.string.goods),
                "prefs_use_sells", false, 0, (String) null);
    }

    private View defineUseDiscountForMaterials(){
        return addCheckBoxPreference(inflater,
                getString(R.string.apply_discount),
                "use_mat_discount", false, R.drawable.percent,
                getString(R.string.help_pref_material_discount));
    }

    private View defineServiceCategories(){
        View view = addButtonPreference(inflater,
                getString(R.string.prefs_service_categories_list), null,
                R.drawable.category);
        view.setOnClickListener(v -> {
            Intent intent = new Intent(PreferenceServicesActivity.this, PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_SERVICE_CATEGORY);
            startActivity(intent);
        });
        return view;
    }

    private View defineMaterialCategories(){
        View view = addButtonPreference(inflater,
                getString(R.string.prefs_material_categories_list), null,
                R.drawable.category);
        view.setOnClickListener(v -> {
            Intent intent = new Intent(PreferenceServicesActivity.this, PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_MATERIAL_CATEGORY);
            startActivity(intent);
        });
        return view;
    }

    private View defineMaterialList(){
        View view = addButtonPreference(inflater,
                getString(R.string.prefs_expenses_list), null,
                R.drawable.vector_soap
        );
        view.setOnClickListener(v -> {
            Intent intent = new Intent(PreferenceServicesActivity.this, PreferenceMaterialListActivity.class);
            intent.putExtra("kind", 0);
            startActivity(intent);
        });
        return view;
    }

    private View defineUseMaterials(){
        return addCheckBoxPreference(inflater, 1,
                getString(R.string.addMaterial),
                "prefs_use_materials", false, 0, (String) null);
    }

    private View defineServiceColor()
    {
        return addColorPickerPreference(inflater,
                getString(R.string.activity_pref_fastbooking_service_default_color) + ", "
                        + TextUtilsExt.toLowerCase(getString(R.string.by_default)),
                "defcolor_serv", R.drawable.color_palette);
    }

    private View defineServiceDurationByServices()
    {
        return addCheckBoxPreference(inflater,
                getString(R.string.activity_settings_services_calc_time),
                "serv_calc_end", true, R.drawable.clock, (String) null);
    }

    private View defineServiceList(){
        View view = addButtonPreference(inflater,
                getString(R.string.prefs_services_list), null,
                R.drawable.wrench
        );
        view.setOnClickListener(v -> {
            Intent intent = new Intent(PreferenceServicesActivity.this, PreferenceServiceListActivity.class);
            startActivity(intent);
        });
        return view;
    }

    private View defineUseServices(){
        return addCheckBoxPreference(inflater, 1,
                getString(R.string.addServices),
                "prefs_serv_type", false, 0, (buttonView, isChecked) -> {
                    // Only switching services on is gated by canUseBusiness; switching off is
                    // always allowed.
                    if (isChecked && !PaymentLogic.canUseBusiness(PreferenceServicesActivity.this))
                        return false;
                    return true;
                });
    }

    private View defineBalanceButton() {
        // A one-element array so the listener lambda can update the captured state. Example: the
        // state starts as TYPE_NONE, the row starts unchecked, and the user checks it. If balance
        // is allowed, use_balance becomes 1, checkClientBalance runs and the state becomes
        // TYPE_SIMPLE, so later re-checks skip checkClientBalance.
        final int[] balanceState = new int[1];
        balanceState[0] = SettingsServices.getUseBalance();
        // The key is null, so the listener stores the setting itself through use_balance. The row
        // starts checked only when the stored state equals TYPE_SIMPLE.
        return addCheckBoxPreference(this, inflater,
                getString(R.string.prefs_track_payments),
                null, balanceState[0] == ClientBalanceServices.TYPE_SIMPLE, R.drawable.scale,
                getString(R.string.help_client_balance),
                (buttonView, isChecked) -> {
                    if (isChecked) {
                        if (!PaymentLogic.canUseClientBalance(PreferenceServicesActivity.this))
                            return  false;
                        SettingsServices.setInt("use_balance", 1);
                        if (balanceState[0] == ClientBalanceServices.TYPE_NONE) {
                            ClientBalanceServices.checkClientBalance(PreferenceServicesActivity.this);
                            balanceState[0] = ClientBalanceServices.TYPE_SIMPLE;
                        }
                    } else {
                        SettingsServices.setInt("use_balance", 0);
                    }
                    return true;
                });
    }

    /**
     * Unchecks the given button in every case. When it was checked, it first shows a dialog
     * explaining the limitation that applies when tracking balance.
     */
    private void setUseBonus(CompoundButton buttonView)
    {
        boolean isChecked = buttonView.isChecked();
        if (isChecked)
        {
            // The button labels leave the first two slots null and give only an OK label.
            new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_HI, new String[] {null, null, getString(R.string.ok)},
                    getString(R.string.track_balance_limitation), null, true);
        }
        buttonView.setChecked(false);
    }

    @Override
    public DialogListener getHelpDialogListener(View view, String physicalPath) {
        // Both handlers are empty, so dialog clicks have no effect on this screen.
        return new DialogListener() {
            @Override
            public void onPositiveClick(Object userData) {

            }

            @Override
            public void onNegativeClick(Object userData) {

            }
        };
    }

    @Override
    public void onShowHelpDialog(View view, String physicalPath) {

    }
}
