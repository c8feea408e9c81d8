/*
 * Holds a list of row views to show as one panel. It overrides the child list and count used by
 * buildIn, and it inflates a panel container for the rows. update hides the divider of the last
 * row.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import guru.gnom_dev.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsGroup extends SettingsGroupBase {
	private List<View> viewList = new ArrayList<>();

	public SettingsGroup(String title) {
		super(title, null);
	}

	public SettingsGroup add(View view) {
		// A null view is ignored, so optional rows can be passed without checks.
		if (view == null) return this;

		viewList.add(view);
		return this;
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	protected List<View> getChildren() {
		return viewList;
	}

	@Override
	protected void update() {
		// An empty group has no last row whose divider could be hidden.
		if (getCount() == 0) return;

		View lastChild = getChildren().get(getChildren().size() - 1);
		View line = lastChild.findViewById(R.id.line);
		if (line != null) line.setVisibility(View.INVISIBLE);
	}

	/**
	 * Inflated without a parent; buildIn gives it FrameLayout params with the panel margins before
	 * adding it.
	 */
	@Override
	protected ViewGroup getGroupContainer(LayoutInflater inflater) {
		//noinspection InflateParams
		return (ViewGroup) inflater.inflate(R.layout.settings_group_container, null);
	}

}
