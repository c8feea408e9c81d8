/*
 * Replaces the standard group title with a title layout that can carry an action icon. addAction
 * stores the icon and the click handler. When a handler exists, it is wired up as the title is
 * inflated during buildIn, so addAction must come before building.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class SettingsWithTitleButtonGroup extends SettingsGroup {

	private Action1<View> onActionClick;
	private int actionIconId;
	private List<SettingsGroup> dependantGroups = new ArrayList<>();

	public SettingsWithTitleButtonGroup(String title) {
		super(title);
	}

	public SettingsWithTitleButtonGroup addAction(int iconId, Action1<View> onClick) {
		actionIconId = iconId;
		onActionClick = onClick;
		return this;
	}

	@Override
	protected View getInflatedTitleContainer(LayoutInflater inflater) {
		//noinspection InflateParams
		View titleContainer = inflater.inflate(R.layout.settings_group_title_with_action, null);
		// Without a handler, the action button keeps its default state from the layout.
		if (onActionClick != null) {
			ImageView ivAction = (ImageView) titleContainer.findViewById(R.id.actionButton);
			// The group title is stored under the R.id.title tag so one shared handler can tell
			// which group's button was pressed.
			ivAction.setTag(R.id.title, getTitle());
			ivAction.setImageDrawable(ContextCompat.getDrawable(inflater.getContext(), actionIconId));
			ivAction.setOnClickListener(v -> onActionClick.call(v));
		}

		return titleContainer;
	}
}
