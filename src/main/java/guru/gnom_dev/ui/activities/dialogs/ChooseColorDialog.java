/*
 * Shows a color-swatch picker in an AlertDialog and reports the choice as a list of resolved color
 * ints. Callers configure it with the chaining setters (single or multiple choice, reset button,
 * preselected colors) before calling show, which builds the panel and buttons from that state. In
 * single mode a tap on a swatch reports a one-element list and closes the dialog. In multiple mode
 * taps toggle entries in selectedColors, and OK reports that list. The Cancel, OK and neutral
 * buttons and single-mode swatch taps close through dispose, which cancels the dialog and strips
 * listeners and views from the panel.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ColorEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class ChooseColorDialog {

    /**
     * Callback set by show; onItemClicked calls it directly in single mode.
     */
    private Action1<List<Integer>> resultFactory;
    private boolean isMultiple;
    private AlertDialog dialog;
    private LinearLayout panel;
    /**
     * Holds resolved color values, not resource ids, because isColorSelected compares them with
     * ContextCompat.getColor results. setSelected must receive values in that same form.
     */
    private List<Integer> selectedColors = new ArrayList<>();
    private boolean useCancelToDefault;
    /**
     * Read from settings once, when the dialog object is created; when true, unselected swatches
     * show their 1-based position.
     */
    boolean showColorNumber = SettingsServices.getBool("show_color_idx", false);

    public void show(Activity activity, Action1<List<Integer>> onSelected) {
        this.resultFactory = onSelected;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(true);
        panel = getPanel(activity);
        alertDialogBuilder.setView(panel);
        alertDialogBuilder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dispose());
        // The three button layouts are exclusive. Multiple mode wins over the reset flag, and with
        // neither set, the neutral button opens the color list settings screen.
        if (isMultiple) {
            alertDialogBuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                onSelected.call(selectedColors);
                dispose();
            });
        } else if (useCancelToDefault) {
            alertDialogBuilder.setNeutralButton(R.string.reset, (dialogInterface, i) -> {
                // Reset reports an empty list rather than null.
                onSelected.call(new ArrayList<>());
                dispose();
            });
        } else {
            alertDialogBuilder.setNeutralButton(R.string.setup_title, (dialogInterface, i) -> {
                Intent intent = new Intent(activity, PlainListActivity.class);
                intent.putExtra("kind", PlainListActivity.KIND_COLORS);
                activity.startActivity(intent);
                dispose();
            });
        }
        dialog = alertDialogBuilder.create();
        dialog.show();
    }

    private LinearLayout getPanel(Activity activity) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout root = (LinearLayout) layoutInflater.inflate(R.layout.fragment_color_picker, null);

        // Swatch cells are matched to ColorEntity.getAll() by position, so that list must hold at
        // least as many entries as the layout has cells tagged "COLOR_ITEM".
        ArrayList<View> items = GUIUtils.getViewsByTag(root, "COLOR_ITEM");
        List<ColorEntity> cc = ColorEntity.getAll();
        for (int i = 0; i < items.size(); i++) {
            View item = items.get(i);
            int colorId = cc.get(i).getColor();
            int color = ContextCompat.getColor(activity, colorId);
            GUIUtils.setImageColor(((AppCompatImageView) item),color);
            FrameLayout parent = (FrameLayout)item.getParent();
            // The tag stores the resolved color, so the click handler and the selection checks
            // work with the same value.
            parent.setTag(R.id.data, color);
            parent.setOnClickListener(view -> {
                onItemClicked(view, (Integer) view.getTag(R.id.data));
            });
            TextView idxTextView = parent.findViewById(R.id.colorIdxTextView);
            // The tag keeps the label text, for example "3" for the third swatch, so updateItem
            // can restore it after the swatch is deselected.
            idxTextView.setTag(showColorNumber ? "" + (i + 1) : "");
            updateItem(parent, color);
        }
        return root;
    }

    private void updateItem(View parent, int color) {
        boolean isSelected = isColorSelected(color);
        TextView idxTextView = parent.findViewById(R.id.colorIdxTextView);
        // A selected swatch shows the check mark and an empty label. An unselected one shows its
        // number only when the setting is on.
        idxTextView.setText(showColorNumber && !isSelected ? "" + idxTextView.getTag() : "");
        parent.findViewById(R.id.checkBoxView).setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }

    private boolean isColorSelected(int color) {
        return selectedColors.contains(color);
    }

    private void onItemClicked(View item, Integer color) {
        if (!isMultiple) {
            ArrayList<Integer> selected = new ArrayList<>();
            selected.add(color);
            resultFactory.call(selected);
            dispose();
        } else {
            boolean selected = isColorSelected(color);
            // The boxed Integer makes remove match by value; remove(int) would treat the color as
            // an index. Removing first and re-adding only if it was absent toggles the entry
            // without creating duplicates.
            selectedColors.remove(new Integer(color));

            if (!selected) {
                selectedColors.add(color);
            }
            updateItem(item, color);
        }
    }

    private void dispose() {
        if (dialog!=null) {
            dialog.cancel();
        }
        // Listeners are cleared before the views are removed and both references are dropped.
        GUIUtils.removeAllListeners(panel);
        if (panel!=null) {
            panel.removeAllViews();
        }
        dialog = null;
        panel = null;
    }

    public ChooseColorDialog setSelectMultiple(boolean isMultiple) {
        this.isMultiple = isMultiple;
        return this;
    }

    public ChooseColorDialog setUseResetAsNeutralButton(boolean useCancelToDefault) {
        this.useCancelToDefault = useCancelToDefault;
        return this;
    }

    /**
     * Replaces the current selection rather than merging with it; null just clears it. Values must
     * be resolved colors, matching what selectedColors holds.
     */
    public ChooseColorDialog setSelected(int[] selectedColors) {
        this.selectedColors.clear();
        if (selectedColors==null) {
            return this;
        }
        for (int i = 0; i < selectedColors.length; i++) {
            this.selectedColors.add(selectedColors[i]);
        }
        return this;
    }
}
