/*
 * Shows a grid of icons in an AlertDialog and maps short icon names to drawable resource ids. The
 * two static arrays are paired by index into imageMap, which both the grid and the static lookups
 * read; imgNames also sets the order in which icons appear. show builds the grid and wires Cancel
 * and an optional neutral button. A tap on an icon passes its name plus the caller's parameter to
 * the callback, then closes the dialog. getImageResId and isImageResId let other code turn a name
 * back into a drawable without opening the dialog.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.GUIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.functions.Action0;
import rx.functions.Action2;

public class ChooseImageDialog {
    /**
     * Receives the chosen icon name together with resultFactoryParam.
     */
    private Action2<String, Object> resultFactory;
    private AlertDialog dialog;
    private View panel;
    /**
     * Opaque value from show, passed back unchanged with the chosen name; the dialog never reads
     * it.
     */
    private Object resultFactoryParam;

    /**
     * Drawable for the entry of imgNames at the same index. An insertion must go into both arrays
     * at the same position, or names will map to the wrong icons. Some drawables appear at two
     * indices, so different names can share one icon.
     */
    private static final Integer[] imgConstants = {
            R.drawable.vector_at,
            R.drawable.vector_star,
            R.drawable.edit_2,
            R.drawable.vector_attachment,
            R.drawable.vector_badge,
            R.drawable.vector_basket_ball,
            R.drawable.bell_ring,
            R.drawable.vector_bin,
            R.drawable.vector_building,
            R.drawable.vector_calendar,
            R.drawable.vector_calendar_day,
            R.drawable.calendar_list,
            R.drawable.vector_camera,
            R.drawable.vector_cancel_small,
            R.drawable.clock,
            R.drawable.created,
            R.drawable.vector_question,
            R.drawable.vector_speed_o_meter,
            R.drawable.info,
            R.drawable.vector_plus,
            R.drawable.long_txt,
            R.drawable.vector_drag,
            R.drawable.color_palette,
            R.drawable.vector_drop,
            R.drawable.vector_edit,
            R.drawable.vector_external,
            R.drawable.eye,
            R.drawable.vector_facebook,
            R.drawable.vector_vk,
            R.drawable.vector_odnoklassniki,
            R.drawable.vector_twitter,
            R.drawable.vector_evernote,
            R.drawable.vector_instagram,
            R.drawable.vector_file,
            R.drawable.vector_file_add,
            R.drawable.vector_files,
            R.drawable.vector_filter,
            R.drawable.gift,
            R.drawable.vector_id,
            R.drawable.vector_book,
            R.drawable.vector_bed,
            R.drawable.vector_brightness,
            R.drawable.vector_bucket,
            R.drawable.vector_car,
            R.drawable.vector_chat,
            R.drawable.vector_cup,
            R.drawable.vector_dollar,
            R.drawable.vector_fire,
            R.drawable.vector_flag,
            R.drawable.vector_glass,
            R.drawable.vector_glasses,
            R.drawable.vector_lamp,
            R.drawable.vector_leaf,
            R.drawable.vector_light_bulb,
            R.drawable.map_pin,
            R.drawable.show_map,
            R.drawable.vector_mug,
            R.drawable.vector_music,
            R.drawable.vector_sad,
            R.drawable.vector_shapes,
            R.drawable.vector_smile,
            R.drawable.vector_styling_tools,
            R.drawable.vector_target,
            R.drawable.vector_target,
            R.drawable.vector_umbrella,
            R.drawable.vector_invoice,
            R.drawable.vector_juice,
            R.drawable.vector_key,
            R.drawable.vector_latest,
            R.drawable.vector_layers,
            R.drawable.vector_list,
            R.drawable.mail,
            R.drawable.vector_megaphone,
            R.drawable.vector_menu_dots,
            R.drawable.vector_microphone,
            R.drawable.smartphone,
            R.drawable.vector_money,
            R.drawable.vector_network,
            R.drawable.vector_objects,
            R.drawable.vector_phone,
            R.drawable.vector_phones,
            R.drawable.vector_pie_chart,
            R.drawable.vector_pin_2,
            R.drawable.vector_play,
            R.drawable.vector_plug,
            R.drawable.vector_power_on,
            R.drawable.vector_printer,
            R.drawable.vector_recycle,
            R.drawable.repeat,
            R.drawable.scale,
            R.drawable.search,
            R.drawable.vector_settings,
            R.drawable.share_2,
            R.drawable.products,
            R.drawable.products,
            R.drawable.vector_sign,
            R.drawable.vector_sms,
            R.drawable.vector_soap,
            R.drawable.vector_soap,
            R.drawable.vector_text,
            R.drawable.vector_thumbs_up,
            R.drawable.vector_toggles,
            R.drawable.vector_update,
            R.drawable.vector_upload,
            R.drawable.clients,
            R.drawable.vector_user_add,
            R.drawable.users,
            R.drawable.vector_video,
            R.drawable.magic_wand,
            R.drawable.vector_pin_point,
            R.drawable.alarm,
            R.drawable.vector_window,
            R.drawable.wrench,
            R.drawable.vector_yes,
            R.drawable.vector_minus,
            R.drawable.check_mark,
            R.drawable.plus,
            R.drawable.vector_align_left,
            R.drawable.vector_arrow_down,
            R.drawable.vector_arrow_left,
            R.drawable.vector_arrow_right,
            R.drawable.vector_arrow_up,
            R.drawable.percent
    };
    /**
     * These strings are the keys of imageMap and the values passed to the callback. They need not
     * match the drawable names; for example, "bell" maps to bell_ring. If an entry is renamed, the
     * old name falls back to the star icon in getImageResId. The order here is the grid order.
     */
    private static final String[] imgNames = new String[]{
            "at",
            "star",
            "edit_2",
            "attachment",
            "badge",
            "basket_ball",
            "bell",
            "bin",
            "building",
            "calendar",
            "calendar_day",
            "calendar_list",
            "camera",
            "cancel_small",
            "clock",
            "created",
            "question",
            "speed_o_meter",
            "info",
            "plus",
            "comment",
            "drag",
            "palette",
            "drop",
            "edit",
            "external",
            "eye",
            "facebook",
            "vk",
            "odnoklas",
            "twitter",
            "evernote",
            "instagram",
            "file",
            "file_add",
            "files",
            "filter",
            "gift",
            "id",
            "book",
            "bed",
            "brightness",
            "bucket",
            "car",
            "chat",
            "cup",
            "dollar",
            "fire",
            "flag",
            "glass",
            "glasses",
            "lamp",
            "leaf",
            "light_bulb",
            "address",
            "map",
            "mug",
            "music",
            "sad",
            "shapes",
            "smile",
            "styling_tools",
            "target",
            "employees",
            "umbrella",
            "invoice",
            "juice",
            "key",
            "latest",
            "layers",
            "list",
            "mail",
            "megaphone",
            "menu_dots",
            "microphone",
            "mobile",
            "money",
            "network",
            "objects",
            "phone",
            "phones",
            "pie_chart",
            "pin_2",
            "play",
            "plug",
            "power_on",
            "printer",
            "recycle",
            "repeat",
            "scales",
            "search",
            "settings",
            "share",
            "shopping_cart",
            "products",
            "sign",
            "sms",
            "soap",
            "vector_soap",
            "text",
            "thumbs_up",
            "toggles",
            "update",
            "upload",
            "user",
            "user_add",
            "users",
            "video",
            "wand",
            "pin_point",
            "warning",
            "window",
            "wrench",
            "yes",
            "minus",
            "ok",
            "add",
            "align_left",
            "arrow_down",
            "arrow_l",
            "arrow_r",
            "arrow_up",
            "percent"
    };
    /**
     * Filled once when the class loads and only read afterwards.
     */
    private static final Map<String, Integer> imageMap = new HashMap<>();

    static {
        // The loop runs to imgConstants.length and indexes imgNames, so imgNames must be at least
        // as long. A later duplicate name would overwrite an earlier one.
        for (int i = 0; i < imgConstants.length; i++) {
            imageMap.put(imgNames[i], imgConstants[i]);
        }
    }

    /**
     * Shortcut that shows the dialog with no neutral button.
     */
    public void show(Activity activity, Action2<String, Object> onSelected, Object param) {
        show(activity, onSelected, param, null, null);
    }

    /**
     * The callback and parameter are stored in fields before the panel is built, because the icon
     * click lambdas read them when an icon is tapped.
     */
    public void show(Activity activity, Action2<String, Object> onSelected, Object param, String neutralButtonTitle, Action0 resetButtonClick) {
        this.resultFactory = onSelected;
        this.resultFactoryParam = param;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(true);
        panel = getPanel(activity);
        alertDialogBuilder.setView(panel);
        alertDialogBuilder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dispose());
        // The neutral button appears only when a title is given. Its action may be null, and the
        // dialog still closes.
        if (neutralButtonTitle!=null) {
            alertDialogBuilder.setNeutralButton(neutralButtonTitle, (dialogInterface, i) -> {
                if (resetButtonClick!=null) {
                    resetButtonClick.call();
                }
                dispose();
            });
        }
        dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Unknown names, including null, resolve to the "star" icon; the recursion stops because
     * "star" is a key in the map.
     */
    public static int getImageResId(String name) {
        Object img = imageMap.get(name);
        if (img == null) {
            return getImageResId("star");
        }
        return (int) img;
    }

    /**
     * True only for names present in imageMap; unlike getImageResId, it has no fallback.
     */
    public static boolean isImageResId(String name) {
        return imageMap.get(name)!=null;
    }

    /**
     * Rows are inflated on demand. Each fragment_image_picker row supplies its cells tagged
     * "COLOR_ITEM", names fill them left to right, and a full row triggers the next one. If a row
     * has six cells, the seventh name starts row two at colPos 0.
     */
    private View getPanel(Activity activity) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView root = (ScrollView) layoutInflater.inflate(R.layout.scrollable_panel, null);
        LinearLayout panelContent = root.findViewById(R.id.parentLayout);

        // items stays null until the first row is inflated, and the loop treats that null as a
        // full row.
        ArrayList<View> items = null;
        int colPos = 0;
        for (String imgName : imgNames) {
            // start a new row once the current one is filled
            if (items == null || colPos == items.size()) {
                LinearLayout fr = (LinearLayout) layoutInflater.inflate(R.layout.fragment_image_picker, null);
                panelContent.addView(fr);
                items = GUIUtils.getViewsByTag(fr, "COLOR_ITEM");
                colPos = 0;
            }
            // imageMap.get is unboxed on the next line, so a name with no map entry would throw
            // there.
            View item = items.get(colPos);
            ((AppCompatImageView) item).setImageResource(imageMap.get(imgName));

            // The tag carries the name, so the shared click lambda knows which icon was tapped.
            item.setTag(R.id.data, imgName);
            // The callback runs before dispose closes the dialog.
            item.setOnClickListener(view -> {
                resultFactory.call((String) view.getTag(R.id.data), resultFactoryParam);
                dispose();
            });
            colPos++;
        }
        // hide the unused cells of the last row
        for (; colPos < items.size(); colPos++) {
            // INVISIBLE keeps the hidden cells' space, so the remaining icons in the last row stay
            // in the same positions as in full rows. items is not null here only because imgNames
            // is not empty.
            items.get(colPos).setVisibility(View.INVISIBLE);
        }

        return root;
    }

    /**
     * Unlike ChooseColorDialog, this leaves the views in the panel; only listeners and references
     * are dropped.
     */
    private void dispose() {
        if (dialog != null) {
            dialog.cancel();
        }
        GUIUtils.removeAllListeners(panel);
        dialog = null;
        panel = null;
    }
}
