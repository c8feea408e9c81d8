/*
 * Builds one export row of statistics for a single material. The constructor loads the material by
 * id through `MaterialDA`. The caller then fills `amount`, `profit` and `turnOver` and calls
 * `calculateParams`, which derives the margin and the price text. `getHeaders` and `getValues`
 * return eight header cells and one row of eight value cells in the same column order.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.IExportable;
import guru.gnom_dev.misc.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MaterialStatisticsEntity extends IEntity implements IExportable {
    private MaterialSynchEntity material;
    public double amount, profit, turnOver;
    public Double marge;
    public String price;
    public String id;

    /**
     * Later methods read fields of `material` directly, so they depend on this lookup having found
     * a material.
     */
    public MaterialStatisticsEntity(String id) {
        this.id = id;
        this.material = MaterialDA.getInstance().getById(this.id);
    }

    public MaterialSynchEntity getMaterial() {
        return this.material;
    }

    /**
     * The margin is profit as a percentage of prime cost times quantity: prime 50, amount 4 and
     * profit 60 give 100*60/200 = 30. A zero prime leaves the margin null instead of dividing by
     * zero. With a nonzero prime and amount 0, the double division yields Infinity, or NaN when
     * profit is also 0.
     */
    public void calculateParams(boolean calcMarge) {
        if (material.prime == 0) {
            this.marge = null;
        } else {
            this.marge = 100 * profit / (material.prime * amount);
        }
        // type 0: goods, priced by sale cost; other types by prime cost
        if (material.getType() == 0) {
            // For type 0, `calcMarge` only chooses between listing every price of the material and
            // showing its single cost.
            if (calcMarge) {
                this.price = getAllPricesString();
            } else {
                this.price = MathUtils.toMoney(material.cost);
            }
        } else {
            this.price = MathUtils.toMoney(material.prime);
        }
    }

    /**
     * Each list entry must be a `Pair` whose second element is a `Double`, otherwise the cast
     * throws. Every price is followed by "; ", including the last one, and a null list yields an
     * empty string.
     */
    private String getAllPricesString() {
        List prices = material.getAllPrices();
        if (prices == null) return "";

        StringBuilder sb = new StringBuilder();
        for (Pair p : (List<Pair>) prices) {
            sb.append(MathUtils.toMoney((Double) p.second)).append("; ");
        }
        return sb.toString();
    }

    @Override
    public ICell[] getHeaders(Context context) {
        List<ICell> headers = new ArrayList<>();
        headers.add(ExportUtils.getCell(context.getString(R.string.title), "s", "b"));
        headers.add(ExportUtils.getCell(context.getString(R.string.profit), "m", "b"));
        headers.add(ExportUtils.getCell(context.getString(R.string.turnover), "m", "b"));
        headers.add(ExportUtils.getCell(context.getString(R.string.prime), "m", "b"));
        headers.add(ExportUtils.getCell(context.getString(R.string.trade_margin), "m", "b"));
        headers.add(ExportUtils.getCell(context.getString(R.string.cost), "m", "b"));
        headers.add(ExportUtils.getCell(context.getString(R.string.amount_hint), "m", "b"));
        headers.add(ExportUtils.getCell(context.getString(R.string.rest), "m", "b"));

        return headers.toArray(new ICell[headers.size()]);
    }

    @Override
    public List<ICell[]> getValues(Context context) {
        List<ICell[]> result = new ArrayList<>();
        List<ICell> row = new ArrayList<>();
        row.add(ExportUtils.getCell(getMaterial().name, "", ""));
        row.add(ExportUtils.getCell(String.format(Locale.US, "%.2f", profit), "", ""));
        row.add(ExportUtils.getCell((String.format(Locale.US, "%.2f", turnOver)), "", ""));
        row.add(ExportUtils.getCell((MathUtils.toMoney(getMaterial().prime)), "", ""));
        row.add(ExportUtils.getCell(((marge == null ? "∞" : MathUtils.toMoney(marge)) + "%"), "", ""));
        row.add(ExportUtils.getCell((price), "", ""));
        row.add(ExportUtils.getCell(String.format(Locale.US, "%.2f", amount), "", ""));
        // The last column is the material's own stored amount, which is distinct from the quantity
        // held in this entity's `amount`.
        row.add(ExportUtils.getCell(String.format(Locale.US, "%.2f", getMaterial().amount), "", ""));

        result.add(row.toArray(new ICell[row.size()]));
        return result;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T v) {
        return TextUtils.equals(this.getId(), v.getId());
    }


}
