/*
 * Makes a group whose rows are shown or hidden by a switch row. addKeySwitcher wires the switch so
 * that each accepted change stores the key's boolean and calls update. update makes every child
 * GONE except the switcher view while the switch is off, hides the divider of the last visible
 * child, and shows or hides the dependant groups. The switcher view takes the place of the group
 * title.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.android.material.switchmaterial.SwitchMaterial;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func2;

public class SettingsCollapsableGroup extends SettingsGroup {

	private SwitchMaterial keySwitcher;
	private View keySwitcherView;
	private List<SettingsGroup> dependantGroups = new ArrayList<>();

	public SettingsCollapsableGroup() {
		// The group has no title text; the switcher view is added in buildTitle instead.
		super(null);
	}

	public SettingsCollapsableGroup addKeySwitcher(final String key, final View keySwitcherView, final Func2<CompoundButton, Boolean, Boolean> isCheckedChangedFunc) {
		// With a null view no switcher is set, and update then returns without changing anything.
		if (keySwitcherView == null) return this;

		this.keySwitcherView = keySwitcherView;
		keySwitcher = (SwitchMaterial) keySwitcherView.findViewById(R.id.checkBoxView);

		if (keySwitcher == null) throw new IllegalArgumentException("Key Switcher view does not contain checkBoxView");

		keySwitcher.setOnCheckedChangeListener((v, isChecked) -> {

					// A callback that returns false rejects the change and puts the switch back,
					// skipping storage and update. Setting the switch back fires this listener
					// again with the old value.
					if (isCheckedChangedFunc != null ? !isCheckedChangedFunc.call(v, isChecked) : false) {
						v.setChecked(!isChecked);
						return;
					}

					// With an empty key the state is not stored, but visibility still updates.
					if (!TextUtils.isEmpty(key))
						SettingsServices.setBool(key, isChecked);
					update();
				});

		return this;
	}

	@Override
	protected int getPanelTopMargin(Context context) {
		// Zero top margin because the switcher row directly above replaces the title spacing.
		return 0;
	}

	@Override
	protected void buildTitle(LayoutInflater inflater, ViewGroup container) {
		if (keySwitcherView != null)
			container.addView(keySwitcherView);
	}

	@Override
	protected void update() {
		if (keySwitcher == null) return;

		// Example: switch off with children [switcher, a, b] leaves only the switcher visible, so
		// its divider gets hidden; with the switch on, b is last and loses its divider.
		boolean isChecked = keySwitcher.isChecked();
		View lastChild = null;
		for (int i = 0; i < getChildren().size(); i++) {
			View child = getChildren().get(i);
			if (updateChildVisibility(child, isChecked))
				lastChild = child;
		}

		if (lastChild != null) {
			View line = lastChild.findViewById(R.id.line);
			if (line != null) line.setVisibility(View.INVISIBLE);
		}

		for (SettingsGroup group : getDependantGroups())
			if (group != null)
				group.setVisibility(isChecked?View.VISIBLE : View.GONE);

	}

	/**
	 * Every divider is reset to VISIBLE first, so update can then hide only the last visible one.
	 * The return value tells whether the child stays visible.
	 */
	protected boolean updateChildVisibility(View child, boolean isVisible) {
		isVisible = isVisible ? true : child == keySwitcherView;
		child.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		View line = child.findViewById(R.id.line);
		if (line != null)
			line.setVisibility(View.VISIBLE);
		return isVisible;
	}

	@Override
	protected void setVisibility(int visibility) {
		// The switcher view is outside groupLayout, so it needs its own visibility call.
		super.setVisibility(visibility);
		if (keySwitcherView != null) keySwitcherView.setVisibility(visibility);
	}

	public void addDependantGroups(List<SettingsGroup> groups) {
		dependantGroups.addAll(groups);
	}

	protected List<SettingsGroup> getDependantGroups() {
		return dependantGroups;
	}
}
