/*
 * Shows PlainListEntityBase items as rows with a title, an optional subtitle and a colour badge.
 * Text colour follows the saved interface theme. onCreateView inflates a row and computes the
 * colour into a field, and onBindView fills the row from getItem using that colour. The adapter
 * keeps its own reference to the list for getItem. clear empties that list and drops the
 * reference.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.ThemeManager;
import guru.gnom_dev.ui.controls.ColorBadgeView;

import java.util.List;

public class PlainListEntityAdapter extends GnomArrayAdapter<PlainListEntityBase> {

    private List<PlainListEntityBase> objects;
    int hintColor;
    /**
     * Read once, when the adapter is constructed; later theme changes need a new adapter.
     */
    int themeId = DeviceBasedPreferences.getInt("interface_theme", 0);
    Context context;

    public PlainListEntityAdapter(Context context,
                                  List<PlainListEntityBase> objects) {
        super(context, objects);
        this.objects = objects;
        this.context = context;
    }

    @Override
    protected View onCreateView(int position, ViewGroup viewGroup) {
        // The instance is discarded; only its constructor runs.
        new ThemeManager(this.context);
        // Theme 0 takes the fore_color_new theme attribute, theme 1 black, and any other value
        // white. The result is stored for onBindView, which resolves it through
        // getResources().getColor.
        hintColor = themeId == 0 ? GUIUtils.getThemeColor(getContext(), R.attr.fore_color_new) : (themeId == 1 ? android.R.color.black : android.R.color.white);
        return LayoutInflater.from(getContext()).inflate(R.layout.item_custom_dialog_list, viewGroup, false);
    }

    @Override
    public PlainListEntityBase getItem(int position) {
        // Reads from the list held here rather than from the superclass.
        return objects.get(position);
    }

    @Override
    protected void onBindView(int position, View convertView) {
        TextView titleTextView = convertView.findViewById(R.id.titleTextView);
        TextView subtitleTextView = convertView.findViewById(R.id.subtitleTextView);
        titleTextView.setTextColor(context.getResources().getColor(hintColor));
        subtitleTextView.setTextColor(context.getResources().getColor(hintColor));
        PlainListEntityBase item = this.getItem(position);
        subtitleTextView.setText(item.getSubtitle());
        titleTextView.setText(item.getTitle());
        // An empty subtitle collapses its view; otherwise the subtitle shows up to three lines.
        subtitleTextView.setVisibility(TextUtils.isEmpty(item.getSubtitle()) ? View.GONE : View.VISIBLE);
        subtitleTextView.setMaxLines(3);
        ColorBadgeView colorBadgeView = convertView.findViewById(R.id.colorBadgeView);
        // The badge is always shown, coloured by the item.
        colorBadgeView.setVisibility(View.VISIBLE);
        colorBadgeView.setColor(item.getColor());
    }

    @Override
    public void clear() {
        super.clear();
        // Because the constructor's list reference is kept, the caller's list is emptied too
        // before the reference is dropped.
        objects.clear();
        objects = null;
    }
}
