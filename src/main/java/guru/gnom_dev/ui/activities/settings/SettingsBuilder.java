/*
 * Collects settings groups in insertion order and lays them out into one container. build first
 * inflates every group into the container, passing a last-group flag so only the final panel gets
 * a bottom margin, then runs a second pass of update.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SettingsBuilder {
	private final PreferenceBaseActivity activity;
	private ViewGroup container;
	private List<SettingsGroupBase> groups = new ArrayList<>();

	public SettingsBuilder(PreferenceBaseActivity activity) {
		this.activity = activity;
	}

	public SettingsGroup addGroup(String title) {
		SettingsGroup group = new SettingsGroup(title);
		groups.add(group);
		return group;
	}

	public SettingsBuilder setContainer(ViewGroup container) {
		this.container = container;
		return this;
	}

	public void build() {

		// setContainer must be called before build.
		if (container == null) throw new IllegalArgumentException("No container defined");

		LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i=0; i< groups.size(); i++) {
			SettingsGroupBase group = groups.get(i);
			// Example with three groups: only i = 2 passes true, so only that panel gets a bottom
			// margin.
			group.buildIn(inflater, container, i == groups.size() - 1);
		}

		// Updates run only after every group is built, because a collapsable group's update
		// changes the visibility of dependant groups, and that only takes effect once their
		// layouts exist.
		for (int i=0; i< groups.size(); i++) {
			SettingsGroupBase group = groups.get(i);
			group.update();
		}
	}

	public SettingsBuilder addGroup(SettingsGroupBase group) {
		// A null group is skipped, so callers can pass optional groups directly.
		if (group==null) return this;
		groups.add(group);
		return this;
	}
}
