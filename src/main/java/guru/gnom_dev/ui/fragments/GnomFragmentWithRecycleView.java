/*
 * Base for fragments that list entities in a RecyclerView. onViewCreated calls loadData, which
 * cancels any running load, shows the progress bar and runs getData on a background AsyncTask. On
 * the main thread setData builds the adapter from getNewAdapter, registers this fragment as the
 * touch listener, switches between the list and the no-result text, and asks the hosting
 * InfoListActivity to update its title. Subclasses supply getData and getNewAdapter, and the
 * adapter must implement IItemHolder for getItem to work.
 */
package guru.gnom_dev.ui.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.ui.activities.InfoListActivity;
import guru.gnom_dev.ui.adapters.RecyclerViewHelper;
import guru.gnom_dev.ui.controls.RecyclerTouchListener;

import java.util.List;

public abstract class GnomFragmentWithRecycleView<T extends IEntity> extends GnomFragment implements RecyclerTouchListener.ClickListener {
	private RecyclerView.Adapter entityAdapter;
	@BindView(R.id.noResultTextView)
	TextView noResultTextView;
	@BindView(R.id.mainScrollView)
	RecyclerView mainScrollView;
	@BindView(R.id.progressBar)
	ProgressBar progressBar;
	private AsyncTask<String, Void, List<T>> loadDataTask;
	protected RecyclerViewHelper recyclerViewHelper;
	private int bottomInset;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling means a load still running cannot reach setData after the fragment is
		// destroyed, since onPostExecute is skipped for a cancelled AsyncTask.
		terminateBackgroudLoadTasks();
		if (recyclerViewHelper != null) recyclerViewHelper.dispose();
	}

	protected void loadData() {
		// Cancelling the previous task first keeps an older, slower load from replacing newer
		// data.
		terminateBackgroudLoadTasks();
		if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
		loadDataTask = new LoadDataTask().execute();
	}

	private void terminateBackgroudLoadTasks() {
		if (loadDataTask != null) {
			// cancel(true) also interrupts the worker thread; the reference is dropped so the next
			// call starts fresh.
			loadDataTask.cancel(true);
			loadDataTask = null;
		}
	}

	protected abstract List<T> getData();

	protected abstract RecyclerView.Adapter getNewAdapter(List<T> list);

	private void setData(List<T> list) {
		if (recyclerViewHelper != null) recyclerViewHelper.dispose();
		entityAdapter = getNewAdapter(list);
		recyclerViewHelper = new RecyclerViewHelper(getActivity(), mainScrollView, entityAdapter);
		recyclerViewHelper.setTouchListener(this);
		if (progressBar != null) progressBar.setVisibility(View.GONE);
		if (noResultTextView != null)
			noResultTextView.setVisibility(list == null || list.size() == 0 ? View.VISIBLE : View.GONE);
		mainScrollView.setVisibility(list != null && list.size() > 0 ? View.VISIBLE : View.GONE);
		// The host must be an InfoListActivity; any other activity makes this cast throw.
		InfoListActivity infoListActivity = (InfoListActivity) getActivity();
		if (infoListActivity != null) {
			infoListActivity.updateTitle();
		}
	}

	public T getItem(int position) {
		if (entityAdapter != null) {
			// Requires the adapter from getNewAdapter to implement IItemHolder; otherwise the cast
			// throws.
			return (T) ((IItemHolder) entityAdapter).getItem(position);
		}
		return null;
	}

	protected RecyclerView.Adapter getEntityAdapter() {
		return entityAdapter;
	}

	/**
	 * Only stored here; subclasses read it through getBottomInset.
	 */
	public void setBottomInset(int n) {
		bottomInset = n;
	}

	protected int getBottomInset() {
		return bottomInset;
	}

	/**
	 * Empty defaults; subclasses override to react to taps on rows.
	 */
	@Override
	public void onClick(View view, int position, MotionEvent event) {

	}

	@Override
	public void onLongClick(View view, int position) {

	}

	public interface IItemHolder<T> {
		T getItem(int position);
	}

	private class LoadDataTask extends AsyncTask<String, Void, List<T>> {
		@Override
		protected List<T> doInBackground(String... strings) {
			// Runs on a background thread, so getData must not touch views.
			return getData();
		}

		@Override
		protected void onPostExecute(List<T> list) {
			setData(list);
		}
	}
}
