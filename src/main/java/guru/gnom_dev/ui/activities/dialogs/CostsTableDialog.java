/*
 * Builds and shows an alert dialog that breaks a booking's price into services, materials and
 * goods, with a total and a profit figure (total minus prime costs). show() picks one of two panel
 * builders: a read-only itemised breakdown for a single client, or a list of editable per-client
 * income fields followed by each client's share of services and materials. Both builders fill the
 * shared expenses field and the total and profit text views, then call updateTotalViews. In the
 * multi-client panel, text watchers keep each field's parsed value in its tag and recalculate the
 * total. dispose() writes those tags back into the booking when edits were made and editing is
 * allowed, then detaches every listener.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BonusServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.db.ServiceDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.entities_pack.ServiceDataContainer;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.EventActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import rx.functions.Func0;

public class CostsTableDialog {
    /**
     * Called by dispose() after edited client incomes have been stored and bonuses recalculated;
     * its returned string is ignored.
     */
    Func0<String> afterCloseFactory;
    private BookingSynchEntity currentEntity;

    /**
     * Read once per instance from settings; the single-client builder reads the same setting again
     * into a local variable.
     */
    private boolean usePriceCategories = SettingsServices.getBool("prefs_price_cat", false);
    private AlertDialog dialog;
    private ViewGroup panel;
    private TextView totalValueTextView;
    private TextView profitValueTextView;
    private ColorStateList totalDefaultColors;
    private ColorStateList profitDefaultColors;
    private View moreInfoHideField;
    /**
     * Sum of prime costs of all listed materials and goods; updateTotalViews subtracts it from the
     * total to get the profit, so it must be set before that call.
     */
    private double expenses;
    /**
     * Set by the text watcher on the first valid edit; dispose() copies edited values back only
     * when this is true.
     */
    private boolean costsChanged = false;
    /**
     * Per-client income fields keyed by client id, so dispose() can match each field to that
     * client's cost entry.
     */
    private HashMap<String, EditText> clientsCostsViews = new HashMap<>();
    /**
     * Watcher attached to each income field, kept so dispose() can detach it and clear its field
     * reference.
     */
    private HashMap<EditText, MyTextWatcher> textChangeListeners = new HashMap<>();
    /**
     * Views that showMoreInfo makes visible: every prime-cost label created by addLine, plus the
     * material rows that carry no price of their own.
     */
    private List<View> showMoreFields = new ArrayList<>();
    private boolean showAllInfo;
    private boolean canEdit;

    /**
     * Stores the arguments in fields before building the panel, because the builders and the
     * button callbacks read them from there.
     */
    public void show(final Activity context, BookingSynchEntity entity, Func0<String> afterCloseFactory, boolean showAllInfo, boolean canEdit) {
        this.canEdit = canEdit;
        this.currentEntity = entity;
        this.afterCloseFactory = afterCloseFactory;
        this.showAllInfo = showAllInfo;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setCancelable(true);

        // With exactly one client the itemised breakdown is built; any other count, zero included,
        // takes the per-client path.
        boolean printing = entity.getClientsCount() == 1;

        panel = printing ? getPanelForSingleClient(context) : getPanelForMultipleClients(context);
        alertDialogBuilder.setView(panel);
        // The invoice button is offered only for a single client, an EventActivity host and a
        // booking that is not new.
        if (printing && context instanceof EventActivity && !entity.isNew()) {
            alertDialogBuilder.setNeutralButton(R.string.invoice, (dialog, id) -> {
                ((EventActivity) context).onGenerateInvoice();
                dispose();
            });
        }
        alertDialogBuilder.setNegativeButton(R.string.ok, (dialog, which) -> dispose());

        dialog = alertDialogBuilder.create();
        // Cancel, OK and the invoice button all end up in dispose(); because dispose() clears
        // dialog at the end, later calls hit its null check and return at once.
        dialog.setOnDismissListener(dialog1 -> dispose());

        // Resize mode lets the dialog shrink above the keyboard so the per-client income fields
        // remain reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        GUIUtils.hideKeyboard(panel);
        dialog.show();
    }

    @SuppressLint("InflateParams")
    private ViewGroup getPanelForSingleClient(Activity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup panel = (ViewGroup) inflater.inflate(R.layout.dialog_costs_list, null);
        LinearLayout servicesLayout = panel.findViewById(R.id.servicesLayout);
        LinearLayout materialsLayout = panel.findViewById(R.id.materialsLayout);
        LinearLayout goodsLayout = panel.findViewById(R.id.goodsLayout);
        boolean isServices = currentEntity.getServicesCount() > 0;
        int attendeesCount = currentEntity.getClientsAndTheirPartnersCount();
        boolean isMaterials = !TextUtils.isEmpty(currentEntity.materialsData);
        boolean isGoods = !TextUtils.isEmpty(currentEntity.goodsData);
        boolean usePriceCategories = SettingsServices.getBool("prefs_price_cat", false);

        servicesLayout.setVisibility(isServices ? View.VISIBLE : View.GONE);
        goodsLayout.setVisibility(isGoods ? View.VISIBLE : View.GONE);

        double primes = 0;
        double total = 0;

        PriceCategory category = null;

        LinearLayout servicesContainer = servicesLayout.findViewById(R.id.servicesContainer);
        if (isServices) {
            List<ServiceDataContainer> services = currentEntity.getAllServices();
            ServiceSynchEntity entity;
            double sum = 0;
            double localTotal = 0;
            ServiceDA.getInstance();
            ClientSynchEntity client = currentEntity.getAllClientsList().get(0);
            client.getPriceCategoryId(usePriceCategories);
            for (ServiceDataContainer serviceDesc : services) {
                entity = serviceDesc.getEntity(true);
                double countValue = serviceDesc.getCount();
                // With several attendees each service is counted once per attendee; for example a
                // service stored with count 1 and 3 attendees shows " x 3" and three times the
                // base cost.
                if (attendeesCount > 1) {
                    countValue = attendeesCount;
                }

                if (entity != null) {
                    int duration = 0;
                    if (entity.isDependOnTime()) {
                        duration = serviceDesc.getDuration();
                    }
                    // The base cost is the second element of the array returned for this client,
                    // service and duration, read from a fresh booking object.
                    double baseCosts = new BookingSynchEntity().calculateClientCosts(client, entity, usePriceCategories, duration, false)[1];
                    // A time-based service is priced for its duration, so its count is reset to 1
                    // and the line shows the duration instead, e.g. 90 minutes becomes " x " plus
                    // the formatted duration.
                    if (duration != 0) {
                        countValue = 1;
                    }
                    String msg = "";

                    if (countValue > 1) {
                        msg = " x " + TextUtilsExt.toMoneyText(countValue);
                    }

                    if (entity.isDependOnTime() && duration > 0) {
                        msg = " x " + DateUtils.millisecondsToString(context, duration * 60 * 1000L, false, true);
                    }

                    addLine(servicesContainer, inflater, entity.title + msg,
                            baseCosts * countValue, null);
                    // sum is the undiscounted figure shown in the services header; localTotal gets
                    // the booking's discount percent only for services that allow discounts, and
                    // only localTotal enters the total.
                    sum += baseCosts * countValue;
                    localTotal += BookingSynchEntity.getDiscountedResult(baseCosts * countValue, 0,
                            entity.isApplyDiscount() ? currentEntity.getDiscountPercent() : 0);
                }
            }
            TextView servicesValue = servicesLayout.findViewById(R.id.servicesValueTextView);
            servicesValue.setText(MathUtils.toMoney(sum));
            total += localTotal;
        }

        // The first client's price category, if categories are on, sets the material and goods
        // unit prices below; with no category the plain cost is used.
        if (usePriceCategories && currentEntity.getClientAt(0) != null) {
            category = currentEntity.getClientAt(0).getPriceCategory(true);
        }
        double materialsTotal = 0;
        if (isMaterials) {
            double d, primeCost, c, p;
            boolean locProfit = false;
            MaterialSynchEntity materialSynchEntity;
            TextView addMaterialTitleTextView = materialsLayout.findViewById(R.id.addMaterialTitleTextView);
            addMaterialTitleTextView.setText(R.string.not_included_materials);
            LinearLayout materialsContainer = materialsLayout.findViewById(R.id.materialsContainer);
            HashMap<String, JSONObject> data = MaterialServices.materialsDataToHashMap(currentEntity.materialsData);

            // The "Including:" header row is added only when the materials data yields names;
            // showMoreInfo hides it again.
            if (!TextUtils.isEmpty(MaterialServices.materialsDataToNames(currentEntity.materialsData))) {
                moreInfoHideField = addLine(servicesContainer, inflater, context.getString(R.string.including) + ":", null, null);
                TextView textView = moreInfoHideField.findViewById(R.id.nameTextView);
                int idx = GUIUtils.getThemeColor(context, R.attr.fore_color_descr_def);
                textView.setTextColor(ContextCompat.getColor(context, idx));
            }

            MaterialDA materialDA = MaterialDA.getInstance();
            for (String materialId : data.keySet()) {
                materialSynchEntity = materialDA.getById(materialId);
                if (materialSynchEntity != null) {
                    JSONObject q = data.get(materialId);
                    c = q.optDouble("c", 1);
                    // Stored quantities are per attendee, so they are multiplied by the attendee
                    // count; a resulting zero skips the material entirely.
                    c *= attendeesCount;
                    if (c == 0) {
                        continue;
                    }
                    p = q.optDouble("p", 0);
                    // A stored price above -1 is the price for the whole quantity and is divided
                    // into a unit price; otherwise the category or default unit price is used. For
                    // example a stored c of 2 with 3 attendees gives c = 6, and a stored p of 12
                    // gives unit price 2 and d = 12.
                    p = p > -1 ? (p / c) : (category == null ? materialSynchEntity.cost : materialSynchEntity.getPriceByPriceCategory(category.id));
                    d = p * c;
                    primeCost = materialSynchEntity.prime * c;
                    // Payable materials are listed in the materials section and charged; any other
                    // type goes under services with only its prime cost and becomes visible
                    // through showMoreInfo.
                    if (materialSynchEntity.includedType == MaterialSynchEntity.TYPE_PAYABLE) {
                        addLine(materialsContainer, inflater, materialSynchEntity.name
                                + (c != 1 ? " x " + TextUtilsExt.toMoneyText(c) : ""), d, primeCost);
                        materialsTotal += d;
                        locProfit = true;
                    } else {
                        View moreInfo = addLine(servicesContainer, inflater, materialSynchEntity.name
                                + (c != 1 ? " x " + TextUtilsExt.toMoneyText(c) : ""), null, primeCost);
                        showMoreFields.add(moreInfo);
                    }
                    // Prime cost counts toward expenses whether or not the material is charged to
                    // the client.
                    primes += materialSynchEntity.prime * c;
                }
            }

            // The materials section is shown only if at least one payable material was listed.
            materialsLayout.setVisibility(locProfit ? View.VISIBLE : View.GONE);

            TextView servicesValue = materialsLayout.findViewById(R.id.materialsValueTextView);
            servicesValue.setText(MathUtils.toMoney(materialsTotal));
            // The header shows the undiscounted materials sum; the booking discount percent
            // reaches the total only when the use_mat_discount setting is on.
            if (SettingsServices.getBool("use_mat_discount", false)) {
                materialsTotal = BookingSynchEntity.getDiscountedResult(materialsTotal, 0,
                        currentEntity.getDiscountPercent());
            }
            total += materialsTotal;
        }

        if (isGoods) {
            double goodsTotal = 0;
            LinearLayout container = goodsLayout.findViewById(R.id.goodsContainer);
            HashMap<String, JSONObject> data = MaterialServices.materialsDataToHashMap(currentEntity.goodsData);
            JSONObject q;
            double c, p, d, primeCost;
            MaterialSynchEntity materialSynchEntity;
            MaterialDA materialDA = MaterialDA.getInstance();
            for (String materialId : data.keySet()) {
                materialSynchEntity = materialDA.getById(materialId);
                if (materialSynchEntity != null) {
                    q = data.get(materialId);
                    // Goods quantities are not multiplied by attendees, unlike materials.
                    c = q.optDouble("c", 1);
                    p = q.optDouble("p", 0);
                    // Without a stored price (p of -1 or less, or NaN) the unit price times the
                    // quantity is used; e.g. c = 2 and a unit price of 5 gives 10. A stored price
                    // is taken as the line amount unchanged.
                    if (!(p > -1)) {
                        p = category == null ? materialSynchEntity.cost : materialSynchEntity.getPriceByPriceCategory(category.id);
                        p *= c;
                        d = materialSynchEntity.cost;
                    }

                    d = p;
                    primeCost = materialSynchEntity.prime * c;

                    addLine(container, inflater, materialSynchEntity.name + (c != 1 ? " x " + TextUtilsExt.toMoneyText(c) : ""), d, primeCost);

                    goodsTotal += d;
                    primes += materialSynchEntity.prime * c;
                }
            }

            TextView servicesValue = goodsLayout.findViewById(R.id.goodsValueTextView);
            servicesValue.setText(MathUtils.toMoney(goodsTotal));
            // As with materials, the goods discount percent is applied to the total only when its
            // own setting is on.
            if (SettingsServices.getBool("use_goods_discount", false)) {
                goodsTotal = BookingSynchEntity.getDiscountedResult(goodsTotal, 0,
                        currentEntity.getDiscountPercent());
            }

            total += goodsTotal;
        }


        final TextView showMoreTextView = panel.findViewById(R.id.showMoreTextView);
        showMoreTextView.setOnClickListener((view) -> showMoreInfo(panel));

        // An absolute discount takes precedence over a percentage for the label; the shown text
        // uses the absolute value, e.g. -50 shows "50".
        double discount = currentEntity.getDiscountValue();
        String discountText = null;
        if (discount != 0) {
            discountText = MathUtils.toMoney(Math.abs(discount));
        } else {
            discount = currentEntity.getDiscountPercent();
            if (discount != 0) {
                discountText = MathUtils.toMoney(Math.abs(discount)) + "%";
            }
        }

        final LinearLayout discountLayout = panel.findViewById(R.id.discountLayout);
        discountLayout.setVisibility(discount != 0 ? View.VISIBLE : View.GONE);

        // A negative discount is labelled as a trade margin, a positive one as a discount.
        if (discount != 0) {
            ((TextView) panel.findViewById(R.id.discountTextView))
                    .setText(context.getString(discount < 0 ? R.string.trade_margin : R.string.discount0));

            ((TextView) panel.findViewById(R.id.discountValueTextView))
                    .setText(discountText);
        }

        totalValueTextView = panel.findViewById(R.id.totalValueTextView);
        profitValueTextView = panel.findViewById(R.id.profitValueTextView);

        // Service, material and goods amounts already include percentage discounts where allowed;
        // here the booking's absolute discount is applied to their sum.
        double localCosts = BookingSynchEntity.getDiscountedResult(total, currentEntity.getDiscountValue(), 0);

        ImageView discountImageView = panel.findViewById(R.id.discountImageView);
        // The warning-coloured icon marks a percentage discount only; an absolute discount leaves
        // it hidden.
        discountImageView.setVisibility(currentEntity.getDiscountPercent() == 0 ? View.GONE : View.VISIBLE);
        discountImageView.setColorFilter(ContextCompat.getColor(discountImageView.getContext(), R.color.warning));

        expenses = primes;

        updateTotalViews(localCosts);

        showMoreTextView.setText(
                GUIUtils.getUnderlinedString(context.getString(R.string.action_overflow)));

        // Warns when materials are charged but none of the listed items has a prime cost, since
        // the profit would then equal the full total.
        if (isMaterials && materialsTotal != 0 && expenses == 0) {
            TextView warning = panel.findViewById(R.id.warningTextView);
            warning.setText(R.string.material_not_fully_defined_warning);
        }

        return panel;
    }

    /**
     * Reveals the profit row and all registered detail views, hides the "show more" link and the
     * "Including:" header; it can run from the link or automatically from updateTotalViews.
     */
    private void showMoreInfo(ViewGroup panel) {
        final TextView showMoreTextView = panel.findViewById(R.id.showMoreTextView);
        final LinearLayout profitLayout = panel.findViewById(R.id.profitLinearLayout);

        profitLayout.setVisibility(View.VISIBLE);
        showMoreTextView.setVisibility(View.GONE);

        for (View v : showMoreFields) {
            v.setVisibility(View.VISIBLE);
        }

        if (moreInfoHideField != null) {
            moreInfoHideField.setVisibility(View.GONE);
        }
    }

    @SuppressLint("InflateParams")
    private ViewGroup getPanelForMultipleClients(Activity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup panel = (ViewGroup) inflater.inflate(R.layout.dialog_costs_list, null);
        LinearLayout multipleClientsContainer = panel.findViewById(R.id.multipleClientsContainerLayout);
        FrameLayout readOnlyCover = panel.findViewById(R.id.readOnlyCover);
        // When editing is not allowed the cover is shown over the panel.
        if (readOnlyCover != null) {
            readOnlyCover.setVisibility(canEdit ? View.GONE : View.VISIBLE);
        }
        boolean isServices = currentEntity.getServicesCount() > 0;
        int eventMembersCount = currentEntity.getClientsAndTheirPartnersCount();
        multipleClientsContainer.setVisibility(View.VISIBLE);

        expenses = 0;
        ClientSynchEntity client;
        final HashMap<String, BookingSynchEntity.ClientData> costs = currentEntity.getClientsCosts();
        double total = 0;
        MaterialDA materialDA = MaterialDA.getInstance();
        HashMap<String, JSONObject> materialsNeeded = MaterialServices.materialsDataToHashMap(currentEntity.materialsData);
        boolean isReportSameMaterials = false;

        for (int n = 0; n < currentEntity.getAllClientsList().size(); n++) {
            client = currentEntity.getAllClientsList().get(n);
            int countOfClient = currentEntity.getCountOfClient(client);
            // Client costs are looked up by client id and each client's income is added to the
            // total.
            BookingSynchEntity.ClientData cosTs = costs.get(client.getId());
            addClientInfoPanel(context, multipleClientsContainer, inflater, client, cosTs);
            total += cosTs.income;

            // -1 means no price category, and is then passed to the cost lookups as such.
            int priceCategory = -1;
            if (usePriceCategories) {
                priceCategory = client.getPriceCategoryId(usePriceCategories);
            }

            if (isServices) {
                int cnt;
                double locProfit;
                for (ServiceDataContainer serviceDesc : currentEntity.getAllServices()) {
                    ServiceSynchEntity entity;
                    entity = serviceDesc.getEntity(true);
                    if (entity == null) {
                        continue;
                    }
                    double count = serviceDesc.getCount();
                    String msg = entity.getNameForList();
                    locProfit = entity.getCostByDuration(priceCategory,
                            currentEntity.getDiscountPercent(client), entity.duration, true);
                    // The client's share of a service count is the count divided among all members
                    // and multiplied by the client's own places, truncated: count 4, 4 members, 2
                    // places gives 2; count 1 with 3 members and 1 place gives 0, so no
                    // multiplier.
                    cnt = (int) (count / eventMembersCount * countOfClient);
                    if (cnt > 1) {
                        msg += " x " + cnt;
                        locProfit *= cnt;
                    } else {
                        // For a single-unit time-based service the line is scaled by the booking's
                        // length, counted in hours when paymentBase is 1 and in minutes otherwise;
                        // e.g. a two-hour booking gives 2 or 120.
                        if (entity.isDependOnTime()) {
                            // hourly or per-minute payment base
                            double realQuantity = (currentEntity.endDt - currentEntity.startDt)
                                    / (entity.paymentBase == 1 ? 3600000L : 60000L);
                            msg += " x " + ((int) realQuantity);
                            locProfit *= realQuantity;
                        }
                    }
                    addLine(multipleClientsContainer, inflater, msg, locProfit, null);
                }

                double p, c, primeCost;
                Double d;

                // calculate materials percentage for client
                for (String materialId : materialsNeeded.keySet()) {
                    MaterialSynchEntity materialSynchEntity = materialDA.getById(materialId);
                    if (materialSynchEntity == null) {
                        continue;
                    }

                    // Common-expense materials are not split between clients; the flag makes the
                    // shared section below list them once.
                    if (materialSynchEntity.getType() == MaterialSynchEntity.TYPE_COMMON_EXPENSE) {
                        // not included
                        isReportSameMaterials = true;

                    } else {
                        JSONObject q = materialsNeeded.get(materialId);
                        c = q.optDouble("c", 1);
                        // Each client's quantity is the stored count shared per member, e.g. c =
                        // 6, 3 members, 1 place gives 2.
                        c = (c / (double) eventMembersCount) * countOfClient;

                        if (materialSynchEntity.includedType == MaterialSynchEntity.TYPE_INCLUDED) {
                            p = 0;
                        } else {
                            p = priceCategory == -1 ? materialSynchEntity.cost :
                                    materialSynchEntity.getPriceByPriceCategory(priceCategory);
                        }
                        // A zero price (included material or zero cost) leaves the value column
                        // blank so only the prime cost appears.
                        d = (p == 0 ? null : Double.valueOf(p * c));
                        primeCost = materialSynchEntity.prime * c;

                        addLine(multipleClientsContainer, inflater, materialSynchEntity.name
                                + (c != 1 ? " x " + TextUtilsExt.toMoneyText(c) : ""), d, primeCost);

                        // Per-client prime costs add up to the whole material's prime cost across
                        // all clients.
                        expenses += materialSynchEntity.prime * c;
                    }
                }
            }
        }

        // Common-expense materials appear once, at full quantity, with only a prime cost, and
        // their prime cost is added to expenses.
        if (isReportSameMaterials) {
            final LinearLayout materialsLayout = panel.findViewById(R.id.materialsLayout);
            LinearLayout materialsContainer = panel.findViewById(R.id.materialsContainer);
            materialsLayout.setVisibility(View.VISIBLE);
            TextView addMaterialTitleTextView = materialsLayout.findViewById(R.id.addMaterialTitleTextView);
            addMaterialTitleTextView.setText(R.string.not_included_materials);

            double c, primeCost;
            MaterialSynchEntity materialSynchEntity;
            for (String materialId : materialsNeeded.keySet()) {
                materialSynchEntity = materialDA.getById(materialId);
                if (materialSynchEntity == null) {
                    continue;
                }
                if (materialSynchEntity.getType() == MaterialSynchEntity.TYPE_COMMON_EXPENSE) {
                    // not included
                    JSONObject q = materialsNeeded.get(materialId);
                    c = q.optDouble("c", 1);
                    primeCost = materialSynchEntity.prime * c;

                    addLine(materialsContainer, inflater, materialSynchEntity.name
                            + (c != 1 ? " x" + TextUtilsExt.toMoneyText(c) : ""), null, primeCost);
                    expenses += materialSynchEntity.prime * c;
                }
            }
        }

        final TextView showMoreTextView = panel.findViewById(R.id.showMoreTextView);
        showMoreTextView.setOnClickListener((view) -> showMoreInfo(panel));


        final LinearLayout discountLayout = panel.findViewById(R.id.discountLayout);
        // The discount row is always hidden in the per-client view.
        discountLayout.setVisibility(View.GONE);

        totalValueTextView = panel.findViewById(R.id.totalValueTextView);
        profitValueTextView = panel.findViewById(R.id.profitValueTextView);

        // expenses now holds both per-client and shared prime costs, so the profit is correct on
        // first display.
        updateTotalViews(total);

        showMoreTextView.setText(
                GUIUtils.getUnderlinedString(context.getString(R.string.action_overflow)));

        return panel;
    }

    /**
     * Shows the total and the profit, total minus expenses; e.g. total 100 and expenses 130 gives
     * -30, both shown in the theme's error colour and the detail views revealed.
     */
    private void updateTotalViews(double total) {
        totalValueTextView.setText(MathUtils.toMoney(total));
        double profit = total - expenses;
        profitValueTextView.setText(MathUtils.toMoney(profit));
        // The original colours are captured on the first call, before any error colour is applied,
        // so they can be restored when the profit becomes non-negative again.
        if (totalDefaultColors == null) {
            totalDefaultColors = totalValueTextView.getTextColors();
            profitDefaultColors = profitValueTextView.getTextColors();
        }
        // The red colour is applied only when profit is negative; otherwise the original colours
        // are restored.
        if (profit < 0) {
            totalValueTextView.setTextColor(ContextCompat.getColor(totalValueTextView.getContext(),
                    GUIUtils.getThemeColor(totalValueTextView.getContext(), R.attr.error)));
            profitValueTextView.setTextColor(ContextCompat.getColor(totalValueTextView.getContext(),
                    GUIUtils.getThemeColor(totalValueTextView.getContext(), R.attr.error)));
        } else {
            totalValueTextView.setTextColor(totalDefaultColors);
            profitValueTextView.setTextColor(profitDefaultColors);
        }

        // The panel is reached by walking four parents up from the total view, which ties this to
        // the nesting in dialog_costs_list; the panel field cannot be used because it is assigned
        // only after the builder returns.
        if (profit < 0 || showAllInfo) {
            showMoreInfo((ViewGroup) totalValueTextView.getParent().getParent().getParent().getParent());
        }
    }

    @SuppressLint("SetTextI18n")
    private void addClientInfoPanel(Context context, LinearLayout parent, LayoutInflater inflater, ClientSynchEntity client,
                                    BookingSynchEntity.ClientData cost) {

        LinearLayout item;
        TextView view;
        item = (LinearLayout) inflater.inflate(R.layout.item_costs_client, null);

        view = item.findViewById(R.id.nameTextView);
        view.setText(client.getName(context));
        EditText valueEditText = item.findViewById(R.id.valueTextView);
        // The income is rounded to two decimals; the tag keeps the last valid number, which
        // recalculateCosts and dispose() use instead of the raw text.
        double incomeValue = MathUtils.round(cost.income, 2);
        valueEditText.setText(incomeValue + "");
        valueEditText.setTag(incomeValue);
        MyTextWatcher watcher = new MyTextWatcher(valueEditText);
        valueEditText.addTextChangedListener(watcher);
        textChangeListeners.put(valueEditText, watcher);
        clientsCostsViews.put(client.getId(), valueEditText);

        ImageView discountImageView = item.findViewById(R.id.discountImageView);

        boolean visible = false;
        // With price categories, the icon is tinted with the category colour if one is set;
        // without them it appears when the client has a positive discount.
        if (usePriceCategories) {
            PriceCategory priceCategory = client.getPriceCategory(usePriceCategories);
            if (priceCategory != null && priceCategory.getColor() != 0) {
                discountImageView.setColorFilter(priceCategory.getColor(), PorterDuff.Mode.SRC_ATOP);
                visible = true;
            }
        } else {
            if (client.getDiscount(usePriceCategories, 0) > 0) {
                visible = true;
            }
        }

        // INVISIBLE rather than GONE keeps the icon's space.
        discountImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        parent.addView(item);
    }

    /**
     * Adds a name, value and prime-cost row and returns it; a null value or prime cost leaves that
     * column empty, and the prime label is registered for showMoreInfo.
     */
    private View addLine(LinearLayout layout, LayoutInflater inflater, String name, Double total, Double primeCost) {
        LinearLayout item;
        TextView view;
        item = (LinearLayout) inflater.inflate(R.layout.item_costs, null);

        view = item.findViewById(R.id.nameTextView);
        view.setText(name);
        view = item.findViewById(R.id.valueTextView);
        view.setText(total == null ? "" : MathUtils.toMoney(total));
        view = item.findViewById(R.id.primeTextView);
        // The prime cost is shown in parentheses with a minus sign, e.g. 12 becomes " (-12)", as a
        // cost deducted from the value.
        view.setText(primeCost == null ? "" : " (-" + MathUtils.toMoney(primeCost) + ")");
        showMoreFields.add(view);
        layout.addView(item);
        return item;
    }

    private void dispose() {
        if (dialog == null) {
            return;
        }

        // The dialog is cancelled first; dialog is cleared only at the end of this method.
        dialog.cancel();


        // Edited incomes are copied from the field tags into the booking's cost entries; ids with
        // no field are left as they were.
        if (costsChanged) {
            final HashMap<String, BookingSynchEntity.ClientData> costs = currentEntity.getClientsCosts();
            EditText valueEditText;
            for (String id : costs.keySet()) {
                valueEditText = clientsCostsViews.get(id);
                if (valueEditText != null) {
                    costs.get(id).income = (double) valueEditText.getTag();
                }
            }

            // Only an editable dialog stores the costs, recalculates bonuses and calls the close
            // callback.
            if (canEdit) {
                currentEntity.setClientCosts(costs);
                BonusServices.calculateEventBonuses(currentEntity);
                if (afterCloseFactory != null) {
                    afterCloseFactory.call();
                }
            }
        }

        // detach text watchers
        if (clientsCostsViews != null) {
            EditText valueEditText;
            for (String id : clientsCostsViews.keySet()) {
                valueEditText = clientsCostsViews.get(id);
                MyTextWatcher watcher = textChangeListeners.get(valueEditText);
                if (watcher != null) {
                    // Clearing the watcher's field reference first makes any late text event do
                    // nothing.
                    watcher.dispose();
                    valueEditText.removeTextChangedListener(watcher);
                }
            }
        }
        textChangeListeners.clear();
        clientsCostsViews.clear();
        // The panel's listeners and child views are released, and the view fields are cleared, so
        // this instance is not reused after closing.
        GUIUtils.removeAllListeners(panel);
        panel.removeAllViews();
        if (showMoreFields != null) {
            showMoreFields.clear();
            showMoreFields = null;
        }
        moreInfoHideField = null;
        totalValueTextView = null;
        profitValueTextView = null;
        dialog = null;
        panel = null;
        afterCloseFactory = null;
    }

    /**
     * Sums the tags rather than the text, so a field with unparsable text still counts its last
     * valid value.
     */
    private void recalculateCosts() {
        double localCosts = 0;
        EditText valueEditText;
        for (String id : clientsCostsViews.keySet()) {
            valueEditText = clientsCostsViews.get(id);
            if (valueEditText != null) {
                localCosts += (double) valueEditText.getTag();
            }
        }

        updateTotalViews(localCosts);
    }

    /**
     * Text watcher for one income field that stores each valid number in the field's tag and
     * recalculates the total; only afterTextChanged acts.
     */
    private class MyTextWatcher implements TextWatcher {
        private EditText parent;

        public MyTextWatcher(EditText parent) {
            this.parent = parent;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Double.MIN_VALUE is passed as the fallback and then treated as "not a number", so
            // invalid text leaves the tag, total and changed flag untouched.
            double localCost = GUIUtils.safeParseD(s.toString(), Double.MIN_VALUE);
            if (localCost != Double.MIN_VALUE) {
                if (parent != null) {
                    parent.setTag(localCost);
                    recalculateCosts();
                    costsChanged = true;
                }
            }
        }

        /**
         * After this the watcher ignores changes, since afterTextChanged checks for a null field.
         */
        public void dispose() {
            this.parent = null;
        }
    }
}
