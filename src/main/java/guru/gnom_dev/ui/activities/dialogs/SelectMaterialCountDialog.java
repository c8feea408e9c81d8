/*
 * Lets the user edit a material's amount, unit cost and total in three linked fields, and returns
 * the three numbers to a callback on OK. getPanel fills the fields from value and attaches a
 * MyTextWatcher to each one. A watcher stores each parsable edit as its field's tag, a Double, and
 * calls recalculateCosts. recalculateCosts rewrites the dependent field and its tag while
 * skipTextWatcher blocks the watchers from reacting to those programmatic edits. The tags hold
 * each field's last good number and serve as the fallback when text can't be parsed on OK.
 * dispose, called by both buttons, cancels the dialog, detaches the watchers and clears state.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;

import rx.functions.Func2;

public class SelectMaterialCountDialog {

    /**
     * getPanel reads this for the unit label and to decide whether cost and total are editable, so
     * it must be set before getPanel runs, as show does.
     */
    private MaterialSynchEntity materialEntity;

    private AlertDialog dialog;
    private ViewGroup panel;
    /**
     * One watcher per field, kept so that dispose can detach them all.
     */
    private ArrayList<MyTextWatcher> textChangeListeners; 
    /**
     * True only while recalculateCosts runs. Every watcher returns early while it is set.
     */
    private boolean skipTextWatcher;

    private EditText amountEditText;
    private EditText costEditText;
    private EditText totalEditText;

	/**
	 * The String returned by call is ignored by this class.
	 */
	Func2<View, double[], String> afterCloseFactory;

	
	public SelectMaterialCountDialog() {
    	textChangeListeners = new ArrayList<MyTextWatcher>();
	}
	
    /**
     * value is {amount, cost, total} and needs at least three entries. On OK, afterCloseFactory
     * gets the three fields parsed again, with unparsable text giving the field's tagged value.
     */
    public void show(Activity parent, MaterialSynchEntity mat, final View arg, final double[] value, Func2<View, double[], String> afterCloseFactory) {
        materialEntity = mat;
        this.afterCloseFactory = afterCloseFactory;
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setCancelable(true);
        builder.setView(panel = getPanel(parent, value));
        GUIUtils.showKeyboard(amountEditText, true);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dispose());
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            if (afterCloseFactory != null) {
                // The tag casts hold because every setTag in this class stores a double.
                afterCloseFactory.call(arg, new double[] { 
                		GUIUtils.safeParseD(amountEditText.getText().toString(), (double) amountEditText.getTag()), 
                		GUIUtils.safeParseD(costEditText.getText().toString(), (double) costEditText.getTag()),
                		GUIUtils.safeParseD(totalEditText.getText().toString(), (double) totalEditText.getTag()) 
                		});
            }
            dispose();
        });

        dialog = builder.create();
        // Resize mode keeps the input fields visible above the soft keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        GUIUtils.hideKeyboard(panel);
        dialog.show();
    }

    
    
	private ViewGroup getPanel(Activity context, double[] values) {
        ViewGroup layout = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_select_material_count, null);
        amountEditText = (EditText) layout.findViewById(R.id.amountEditText);
        // Amount is shown with TextUtilsExt.toMoneyText, while cost and total use a grouped
        // two-decimal format.
        String text = TextUtilsExt.toMoneyText(values[0]);
		amountEditText.setText(text);
		amountEditText.setTag(values[0]);
        TextView unitTextView = (TextView) layout.findViewById(R.id.unitTextView);
		unitTextView.setText(materialEntity.getUnitString() + " x ");
		costEditText = (EditText) layout.findViewById(R.id.costEditText);
		costEditText.setText(String.format("%1$,.2f", values[1]));
		costEditText.setTag(values[1]);
		// Cost and total can be edited only for TYPE_PAYABLE materials. Amount can always be
		// edited.
		costEditText.setEnabled(materialEntity.includedType == MaterialSynchEntity.TYPE_PAYABLE);
		totalEditText = (EditText) layout.findViewById(R.id.totalEditText);
		totalEditText.setText(String.format("%1$,.2f", values[2]));
		totalEditText.setTag(values[2]);
		totalEditText.setEnabled(materialEntity.includedType == MaterialSynchEntity.TYPE_PAYABLE);

		// Watchers are attached only after the initial setText calls, so filling the fields
		// triggers no recalculation.
		textChangeListeners.add(new MyTextWatcher(amountEditText));
		textChangeListeners.add(new MyTextWatcher(costEditText));
		textChangeListeners.add(new MyTextWatcher(totalEditText));
        
        return layout;
    }

    private void dispose() {
        GUIUtils.hideKeyboard(amountEditText);
        // dialog is nulled below, so a second dispose for the same show would fail on this call.
        dialog.cancel();
        for(MyTextWatcher watcher : textChangeListeners) {
        	watcher.dispose();
        }
        textChangeListeners.clear();
        dialog = null;
        panel = null;
        afterCloseFactory = null;
    }


    
    private void recalculateCosts(EditText eTxt, double newValue) {
    	// Writing another field fires that field's watcher, which would recalculate back in a
    	// loop. The flag blocks this, and finally resets it even if a cast throws.
    	skipTextWatcher = true;
    	try {
    		if(eTxt == amountEditText) {
    			//Изменилось число материалов, пересчитываем итоговую стоимость
				double total = (double)costEditText.getTag() * newValue;
				// Example: with a cost tag of 12.5, typing amount 4 gives a total of 50.0, shown
				// as "50.00".
				totalEditText.setText(String.format("%1$,.2f", total));
				totalEditText.setTag(total);

    		} else if(eTxt == costEditText) {
    			//Изменилась стоимость одной единицы, пересчитываем итоговую стоимость
				double total = (double)amountEditText.getTag() * newValue;
				totalEditText.setText(String.format("%1$,.2f", total));
				totalEditText.setTag(total);
    		} else if(eTxt == totalEditText) {
    			// Editing the total derives the unit cost. A zero amount is forced to 1 to avoid
    			// dividing by zero. Example: a total of 90 with amount 3 gives cost 30.00, and
    			// with amount 0 the amount becomes 1.00 and the cost 90.00.
    			double amount = (double)amountEditText.getTag();
    			if(amount == 0.0) {
    				amount = 1.0;
    				amountEditText.setText(String.format("%1$,.2f", amount));
    				amountEditText.setTag(amount);
    			}
    			double cost = newValue / amount;
    			costEditText.setText(String.format("%1$,.2f", cost));
    			costEditText.setTag(cost);
    		}
    	} finally {
    		skipTextWatcher = false;
    	}
    	
    }
    
    // -----------------------------------------------------------------------------------------
    
    private class MyTextWatcher implements TextWatcher {

    	private EditText parent;

    	public MyTextWatcher(EditText parent) {
    		this.parent = parent;
    		parent.addTextChangedListener(this);
    	}
    	
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        	if(skipTextWatcher) return;
        	// Double.MIN_VALUE, the smallest positive double, marks text that safeParseD can't
        	// parse. Such text leaves the tag unchanged and triggers no recalculation.
        	double amount = GUIUtils.safeParseD(s.toString(), Double.MIN_VALUE);
        	if(amount != Double.MIN_VALUE) {
        		// parent is null after dispose, so a late text event changes nothing.
        		if(parent != null) {
        			parent.setTag(amount);
        			recalculateCosts(parent, amount);
        		}
        	}
        }

        public void dispose() {
        	// Detaches from the EditText and drops the reference, which makes afterTextChanged a
        	// no-op from then on.
        	parent.removeTextChangedListener(this);
        	parent = null;
        }
    }
}
