/*
 * Binds the three optional views of GnomFragmentWithRecycleView from a source view and clears them
 * again on unbind. Optional lookup leaves a field null when the layout lacks that id, which is why
 * the fragment null-checks progressBar and noResultTextView.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class GnomFragmentWithRecycleView_ViewBinding implements Unbinder {
	private GnomFragmentWithRecycleView target;

	public GnomFragmentWithRecycleView_ViewBinding(GnomFragmentWithRecycleView target, View source) {
		this.target = target;

		target.noResultTextView = Utils.findOptionalViewAsType(source, R.id.noResultTextView, "field 'noResultTextView'", TextView.class);
		target.mainScrollView = Utils.findOptionalViewAsType(source, R.id.mainScrollView, "field 'mainScrollView'", RecyclerView.class);
		target.progressBar = Utils.findOptionalViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
	}

	@Override
	public void unbind() {
		GnomFragmentWithRecycleView target = this.target;
		// A second unbind throws, since target is cleared on the first.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.noResultTextView = null;
		target.mainScrollView = null;
		target.progressBar = null;
	}
}
