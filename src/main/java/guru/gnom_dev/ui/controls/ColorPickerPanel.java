/*
 * A clickable row with a title, a colour swatch and an optional colour number. It is set up from
 * XML attributes and the "show_color_idx" setting. When a listener is set, a tap opens
 * ChooseColorDialog and hands the chosen colours to that listener. The panel does not update its
 * own swatch; callers must pass the result back through setPickedColor.
 */
package guru.gnom_dev.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ColorEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.dialogs.ChooseColorDialog;

import java.util.List;

import rx.functions.Action1;

public class ColorPickerPanel extends ConstraintLayout implements View.OnClickListener {
    private TextView titleTextView;
    private ImageView colorChooserButtonImage;
    private TextView colorIdxTextView;
    private Action1<List<Integer>> colorPickedListener;
    public boolean showColorIdx;

    public ColorPickerPanel(Context context) {
        super(context);
        init(context,null);
    }

    public ColorPickerPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public ColorPickerPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        View.inflate(context, R.layout.control_color_picker, this);
        // Children cannot take focus, so taps and focus land on the panel and reach onClick.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        colorChooserButtonImage = findViewById(R.id.colorChooserButtonImage);
        colorIdxTextView = findViewById(R.id.colorIdxTextView);
        titleTextView = findViewById(R.id.titleTextView);
        SettingsServices.getBool("show_color_idx",false);
        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GnomControl, 0, 0);
            // Styleable indexes used here: 3 is the title, 5 is the colour (default black) and 4
            // is the text size (default text_size_h4). Because showColorIdx is still false when
            // setPickedColor runs, no number is shown for this initial colour.
            setTitleText(a.getString(3));
            setPickedColor(a.getColor(5,Color.BLACK));
            setTitleTextSize(a.getDimension(4, context.getResources().getDimension(R.dimen.text_size_h4)));
        }
        setShowColorIdx(SettingsServices.getBool("show_color_idx",false));
        // The panel itself is the click target. This works with the descendant focus blocking
        // above.
        setOnClickListener(this);
    }
    public void setTitleText(String text)
    {
        titleTextView.setText(text);
    }

    public void setPickedColor(int color)
    {
        GUIUtils.setImageColor(colorChooserButtonImage, color);
        // The number changes only while showColorIdx is true, so call setShowColorIdx before this
        // if the number should match.
        if(showColorIdx) {
            int colorIdx = ColorEntity.getColorIndex(color);
            // An index below 1 clears the text.
            colorIdxTextView.setText(colorIdx >= 1 ? "" + colorIdx : "");
        }
    }
    /**
     * The null check allows this to be called before the image is looked up.
     */
    public void setShowColorImage(boolean showColorImage)
    {
        if(colorChooserButtonImage != null) colorChooserButtonImage.setVisibility(showColorImage ? View.VISIBLE : View.GONE);
    }

    public void setTitleTextSize(float size){
        // The size is given in raw pixels, which matches getDimension in init returning pixels.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
    }
    public void setShowColorIdx(boolean showColorIdx) {
        this.showColorIdx = showColorIdx;
       colorIdxTextView.setVisibility(showColorIdx ? View.VISIBLE : View.GONE);
    }
    public void setOnColorSelectedListener(Action1<List<Integer>> action)
    {
        colorPickedListener = action;
    }

    @Override
    public void onClick(View v)
    {
        GUIUtils.hideKeyboard(this);
        // Without a listener, the tap only hides the keyboard.
        if(colorPickedListener!=null)
        {
            ChooseColorDialog dialog=new ChooseColorDialog();
            dialog.show((Activity) getContext(), colorPickedListener);
        }
    }
}
