/*
 * Base settings group holding an optional title and at most one child view. buildIn adds the title
 * to the result, then either adds a panel container with margins or uses the result itself as
 * groupLayout, and then places the children into groupLayout. Subclasses change the children, the
 * panel, the title view and the margins through the protected hooks. update and setVisibility act
 * on the built views, so they assume buildIn ran first.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import guru.gnom_dev.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsGroupBase {
	private final String title;
	/**
	 * May be null; getCount then returns 0, and both buildIn and update do nothing.
	 */
	private final View child;
	private View titleView;
	protected ViewGroup groupLayout;

	public SettingsGroupBase(String title, View child) {
		this.title = title;
		this.child = child;
	}

	public int getCount() {
		return child == null ? 0 : 1;
	}

	protected List<View> getChildren() {
		// Returns a fresh one-element list each time.
		return new ArrayList<>(Collections.singletonList(child));
	}

	public void buildIn(LayoutInflater inflater, ViewGroup result, boolean isLast) {
		if (getCount() == 0 ) return;

		buildTitle(inflater, result);

		int i = 0;
		ViewGroup container = getGroupContainer(inflater);
		if (container != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			int panelLeftMargin = getPanelLeftMargin(inflater.getContext());
			// Left and right margins are both the panel margin; the bottom margin is added only
			// for the last group, so consecutive panels stack without a gap.
			params.setMargins(panelLeftMargin,
					getPanelTopMargin(inflater.getContext()),
					panelLeftMargin,
					isLast ? panelLeftMargin : 0);
			container.setLayoutParams(params);
			result.addView(container);
			setLayout(container);
		} else
			setLayout(result);

		try {
			for (i = 0; i < getChildren().size(); i++) {
				View child = getChildren().get(i);
				groupLayout.addView(child);
			}
		} catch (IllegalStateException e) {
			throw new IllegalArgumentException("Group title:" + getTitle() + ", child idx:" + i, e);
		}
	}

	protected int getTitleLeftMargin(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.settings_title_margin);
	}

	protected int getTitleTopMargin(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.layout_margin_setting_section);
	}

	protected int getPanelLeftMargin(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.action_button_margin);
	}

	protected int getPanelTopMargin(Context context) {
		// Titled groups use a small panel gap below their title; untitled groups use the title's
		// top margin so sections stay evenly spaced.
		return hasTitle() ? context.getResources().getDimensionPixelSize(R.dimen.dPanel_margin) : getTitleTopMargin(context);
	}

	protected void buildTitle(LayoutInflater inflater, ViewGroup result) {
		if ( hasTitle())  {
			View titleContainer = getInflatedTitleContainer(inflater);
			// The title layout's root may itself be the text view, or it may contain it.
			TextView textView = titleContainer.getId() == R.id.groupTitleTextView ? (TextView) titleContainer : (TextView) titleContainer.findViewById(R.id.groupTitleTextView);
			textView.setText(getTitle());

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			int marg = getTitleLeftMargin(inflater.getContext());
			params.setMargins(marg, getTitleTopMargin(inflater.getContext()), marg, 0);
			titleContainer.setLayoutParams(params);

			setTitleView(titleContainer);
			result.addView(titleContainer);
		}
	}

	protected View getInflatedTitleContainer(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_group_title, null);
	}

	protected void update() {
		if (getCount() == 0) return;

		// child is non-null here because getCount returned a positive value.
		View line = child.findViewById(R.id.line);
		if (line != null) line.setVisibility(View.INVISIBLE);
	}

	protected ViewGroup getGroupContainer(LayoutInflater inflater) {
		return null;
	}

	public boolean hasTitle() {
		return !TextUtils.isEmpty(title);
	}

	public String getTitle() {
		return title;
	}

	public void setLayout(ViewGroup groupLayout) {
		this.groupLayout = groupLayout;
	}

	public void setTitleView(View titleView) {
		this.titleView = titleView;
	}

	protected void setVisibility(int visibility) {
		// Both views are null until buildIn sets them, so calls made before that do nothing.
		if (groupLayout!=null) groupLayout.setVisibility(visibility);
		if (titleView!=null) titleView.setVisibility(visibility);
	}
}
