/*
 * Handles a material's stock-change history and the per-material statistics built from bookings.
 * The save overloads write straight to the history data-access singleton. getChanges gives the
 * sync machinery changed rows only when a setting is on. getStockChangeHistory merges stored
 * history rows with rows built from bookings that used the material, newest first. getStatistics
 * adds up quantity, turnover and profit per material over the filtered bookings, drops ids with no
 * known material, sorts by profit and puts a total row first when there are two or more entries.
 */
package guru.gnom_dev.bl;

import android.text.TextUtils;

import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.db.MaterialStockHistoryDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.MaterialStatisticsEntity;
import guru.gnom_dev.entities_pack.MaterialStockHistorySynchEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class MaterialStockHistoryServices extends SynchService
    {
        public void save(List<MaterialStockHistorySynchEntity> records)
        {
            MaterialStockHistoryDA.getInstance().insertOrUpdate(records);
        }

        /**
         * Wraps the single record in a one-element list so that both overloads go through the same
         * batch insertOrUpdate.
         */
        public void save(MaterialStockHistorySynchEntity record)
        {
            List<MaterialStockHistorySynchEntity> records = new ArrayList<MaterialStockHistorySynchEntity>();
            records.add(record);
            save(records);
        }

        @Override
        protected List<BaseSynchEntity> getChanges()
        {
            List<BaseSynchEntity> changedItems = new ArrayList<BaseSynchEntity>();

            // When the "prefs_serv_type" setting is false or missing (the default is false), the
            // empty list is returned and nothing is reported as changed.
            if (SettingsServices.getBool("prefs_serv_type", false))
                changedItems = MaterialStockHistoryDA.getInstance().getChangedItems(); 

            return changedItems;
        }

        @Override
        public BaseSynchDA getEntityDA(){ return MaterialStockHistoryDA.getInstance(); }

        public List<MaterialStockHistorySynchEntity> getStockChangeHistory(long materialId)
        {
            // Precondition: a material with this id must exist, because getKind is called on the
            // result without a check.
            MaterialSynchEntity material = MaterialDA.getInstance().getById(materialId + "");
            // Kind 0 reads each booking's materialsData; any other kind reads its goodsData, both
            // here and in the query below.
            int parcelType = material.getKind();

            List<MaterialStockHistorySynchEntity> materialChanges = MaterialStockHistoryDA.getInstance().getAllByMaterialId(materialId);

            for (BookingSynchEntity booking : BookingDA.getInstance().getBookingsForMaterial(parcelType, materialId))
            {
                // Parses the booking's data into a map keyed by material id string. The value is
                // null when this booking has no entry for the material.
                JSONObject parcelsJson = MaterialServices.materialsDataToHashMap(parcelType == 0 ? booking.materialsData : booking.goodsData).get(materialId + "");
                if (parcelsJson != null)
                {
                    // create and add items
                    MaterialStockHistorySynchEntity item = new MaterialStockHistorySynchEntity();
                    // The id holds the booking start divided by 1000. These rows are not persisted
                    // here; the id only serves as the sort key below, next to the stored rows.
                    item.id = booking.startDt / 1000;
                    // A missing "c" counts as one unit and a missing "p" as zero cost. Example:
                    // c=3, no p, material.cost 2.5 gives a cost of 3*2.5=7.5. A zero amount keeps
                    // cost 0.
                    item.amount = parcelsJson.optDouble("c", 1);
                    item.cost = parcelsJson.optDouble("p", 0);
                    if (item.cost == 0 && item.amount > 0)
                        item.cost = item.amount * material.cost;
                    item.materialId = materialId;
                    item.status = 11;
                    item.comments = booking.getFullTitle(true, true);
                    materialChanges.add(item);
                }
            }

            // sort all items and return it
            Collections.sort(materialChanges, new Comparator<MaterialStockHistorySynchEntity>() {
                @Override
                public int compare(MaterialStockHistorySynchEntity lhs, MaterialStockHistorySynchEntity rhs) {
                    // rhs is compared with lhs, so the order is descending by id and the largest
                    // id comes first.
                    return Long.compare(rhs.id, lhs.id);
                }
            });
            return materialChanges;
        }

        public double[] getStockChangesSum(StatisticsSynchEntity filter, int parcelType)
        {
            // The second slot is always 0; only the first carries the summed history for the
            // period, the filter values and the parcel type.
            return new double[] { MaterialStockHistoryDA.getInstance().getSum(filter.getQueryFilterFrom(), filter.getQueryFilterTo(), StatisticsServices.getFilterValues(filter), parcelType), 0 };
        }

        public List<MaterialStatisticsEntity> getStatistics(StatisticsSynchEntity filter)
        {
            List<MaterialStatisticsEntity> result = new ArrayList<>();

            List<BookingSynchEntity> bookings = BookingDA.getInstance().getBookings(filter);
            // A null or empty booking list returns an empty result and skips the settings and
            // filter lookups.
            if (bookings == null || bookings.size() == 0)
                return result;

            // The goods profit subject reads goodsData; any other type reads materialsData.
            boolean isGoods = filter.getSubjectType() == StatisticsSynchEntity.SUBJECT_GOODS_PROFIT;
            HashMap<String, MaterialStatisticsEntity> dic = new HashMap<>();
            // The material filter is used for the material profit subject, the goods filter otherwise.
            // It holds semicolon-separated ids; empty means no restriction.
            String strCategoryIds = StatisticsServices.getFilterValues(filter).get(filter.getSubjectType() == StatisticsSynchEntity.SUBJECT_MAT_PROFIT ? StatisticsSynchEntity.FILTER_BY_MATERIAL : StatisticsSynchEntity.FILTER_BY_GOOD);

            // если выборка задана набором материалов, то формируем набор выбранных id моатериалов. Если в dataIds ничего нет, то показываем всё.
            HashSet<String> dataIds = TextUtils.isEmpty(strCategoryIds) ? null : new HashSet<String>();
            // Example: "5;7" gives {"5","7"}; String.split drops trailing empty parts, so "5;"
            // gives {"5"}.
            if (dataIds != null)
                Collections.addAll(dataIds, strCategoryIds.split(";"));

            for (BookingSynchEntity booking : bookings)
            {
                // Skips bookings that have no data for the chosen subject, before any JSON
                // parsing.
                if ((!isGoods && TextUtils.isEmpty(booking.materialsData)) || (isGoods && TextUtils.isEmpty(booking.goodsData)))
                    continue;

                HashMap<String, JSONObject> hashMap = MaterialServices.materialsDataToHashMap(isGoods ? booking.goodsData : booking.materialsData);
                for (String key : hashMap.keySet())
                {
                    // пропускаем материалы, которых нет в выборке
                    if (dataIds != null && !dataIds.contains(key))
                        continue;

                    // An entity is created per key but cached only when its material resolves. An
                    // unknown id therefore gets a fresh entity on every booking and is never added
                    // up or returned.
                    MaterialStatisticsEntity item = dic.get(key);
                    if (item == null)
                    {
                        item = new MaterialStatisticsEntity(key);
                        if (item.getMaterial() != null)
                            dic.put(key, item);
                    }

                    JSONObject materialData = hashMap.get(key);
                    double amount = materialData.optDouble("c", 1);
                    double cost = materialData.optDouble("p", 0);
                    if (item.getMaterial() != null)
                    {
                        item.amount += amount;
                        // !(cost >= 0) is true for negative costs and NaN, but not for the default
                        // 0. Example: c=2, p=-1, material cost 10, prime 6 gives cost 20 and
                        // profit 20-12=8.
                        if (!(cost >= 0))
                            cost = amount * item.getMaterial().cost;
                        item.turnOver += cost;
                        double profit = cost - item.getMaterial().prime * amount;
                        item.profit += profit;

                    }
                }
            }

            result.addAll(dic.values());
            boolean priceCat = SettingsServices.getBool("prefs_price_cat", false);
            // Walks backwards so that remove(i) never shifts an item that has not been visited
            // yet. calculateParams uses the "prefs_price_cat" setting read once above.
            for (int i = result.size() - 1; i >= 0; i--) // update brief text for item.
            {
                MaterialStatisticsEntity item = result.get(i);
                if (item.getMaterial() == null)
                    result.remove(i);
                else if (item.getMaterial() != null)
                    item.calculateParams(priceCat);
            }

            // Sorts descending by profit: the higher profit comes first, and equal profits compare
            // as 0.
            Collections.sort(result, new Comparator<MaterialStatisticsEntity>(){ @Override public int compare(MaterialStatisticsEntity p0, MaterialStatisticsEntity p1) { return p0.profit == p1.profit ? 0 : p0.profit < p1.profit ? 1 : -1;  }});

            // The total row sums only turnOver and profit, not amount. It is inserted at index 0
            // after sorting, so it stays first and is never ranked.
            if (result.size() > 1) // get total
            {
                MaterialStatisticsEntity item = new MaterialStatisticsEntity("total");
                for (MaterialStatisticsEntity ms : result)
                {
                    item.turnOver += ms.turnOver;
                    item.profit += ms.profit;
                }
                result.add(0, item);
            }

            return result;
        }
    }
