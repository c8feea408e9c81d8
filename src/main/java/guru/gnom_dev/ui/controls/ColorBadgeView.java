/*
 * Shows a colour swatch with an optional number beside it. The view inflates its layout, takes an
 * initial colour from the XML attributes, and shows or hides the number according to the stored
 * "show_color_idx" setting. setColor paints the swatch and refreshes the number only while the
 * number is enabled.
 */
package guru.gnom_dev.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ColorEntity;
import guru.gnom_dev.misc.GUIUtils;

public class ColorBadgeView extends FrameLayout {
    private ImageView colorImage;
    private TextView colorIdxTextView;
    public boolean showColorIdx;

    public ColorBadgeView(Context context) {
        super(context);
        init(context,null);
    }

    public ColorBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public ColorBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        View.inflate(context, R.layout.control_color_badge, this);
        // Blocks focus on the children, so the badge is focused as a single unit.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        colorImage = findViewById(R.id.colorImage);
        colorIdxTextView = findViewById(R.id.colorIdxTextView);

        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GnomControl, 0, 0);
            // Styleable index 5 holds the colour, with black as the default. showColorIdx is still
            // false at this point, so no number is written for this initial colour.
            setColor(a.getColor(5,Color.BLACK));
            a.recycle();
        }

        setShowColorIdx(SettingsServices.getBool("show_color_idx",false));
    }
    /**
     * Set showColorIdx first if the number should follow this colour, because the text is only
     * touched while showColorIdx is true.
     */
    public void setColor(int color)
    {
        // The value 0 is swapped for the app's transparent colour resource before it is painted.
        if(color == 0) color = ContextCompat.getColor(DBTools.getContext(), R.color.transparent);
        GUIUtils.setImageColor(colorImage, color);
        if(showColorIdx) {
            int colorIdx = ColorEntity.getColorIndex(color);
            // Indexes below 1 clear the text rather than showing 0 or a negative value.
            colorIdxTextView.setText(colorIdx >= 1 ? "" + colorIdx : "");
        }
    }

    public void setShowColorIdx(boolean showColorIdx) {
        this.showColorIdx = showColorIdx;
        // GONE rather than INVISIBLE, so a hidden number takes up no space.
        colorIdxTextView.setVisibility(showColorIdx ? View.VISIBLE : View.GONE);
    }
}
