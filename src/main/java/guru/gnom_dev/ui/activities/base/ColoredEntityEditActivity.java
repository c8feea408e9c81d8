package guru.gnom_dev.ui.activities.base;

import android.view.View;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.IColoredEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.ui.controls.ColorPickerLastList;
import guru.gnom_dev.ui.controls.ColorPickerPanel;

/**
 * Edit screen of an entity with a colour. The edit layout's colour picker
 * (R.id.colorChooserPanel) shows the entity's colour, and a colour picked there becomes the
 * entity's colour. Entities that are not IColoredEntity are left alone.
 */
public abstract class ColoredEntityEditActivity<T extends IEntity> extends EntityEditActivity<T> {

    /**
     * The picker is hooked up as soon as the edit layout is built. A subclass that sets its own
     * listener afterwards replaces this one.
     */
    @Override
    protected void buildEditLayout(int resourceId) {
        super.buildEditLayout(resourceId);
        View picker = findViewById(R.id.colorChooserPanel);
        if (picker instanceof ColorPickerLastList)
            ((ColorPickerLastList) picker).setOnColorSelectedListener(colors -> onColorPicked(colors.get(0)));
        else if (picker instanceof ColorPickerPanel)
            ((ColorPickerPanel) picker).setOnColorSelectedListener(colors -> onColorPicked(colors.get(0)));
    }

    private void onColorPicked(int color) {
        if (!(currentEntity instanceof IColoredEntity)) return;
        ((IColoredEntity) currentEntity).setColor(color);
        updateFormColor();
    }

    /**
     * Shows the entity's current colour in the colour picker of the form.
     */
    protected void updateFormColor() {
        if (!(currentEntity instanceof IColoredEntity)) return;
        int color = ((IColoredEntity) currentEntity).getColor();
        View picker = findViewById(R.id.colorChooserPanel);
        if (picker instanceof ColorPickerLastList)
            ((ColorPickerLastList) picker).setPickedColor(color);
        else if (picker instanceof ColorPickerPanel)
            ((ColorPickerPanel) picker).setPickedColor(color);
    }
}
