/*
 * Shows a client's bookings in a fast-scroll recycler list. onCreate gets the view model and reads
 * settings once, and onCreateView subscribes eventsObserver to the view model's events data.
 * loadData shows the progress bar and asks the view model to load for currentClient. Each list the
 * view model emits reaches setData, which disposes the previous RecyclerViewHelper, builds a new
 * adapter and helper, and switches between the list and the no-result text. The adapter fills each
 * row with the date, status icons, day gaps to the neighbouring rows, employee, comment, result
 * and money.
 */
package guru.gnom_dev.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.l4digital.fastscroll.FastScrollRecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.adapters.RecyclerViewHelper;
import guru.gnom_dev.ui.controls.RecyclerTouchListener;
import guru.gnom_dev.view_model.ClientEditEventsViewModel;

import java.util.ArrayList;
import java.util.List;

public class EventsListFragment extends GnomFragment {
	public ClientSynchEntity currentClient;
	@BindView(R.id.mainScrollView)
	FastScrollRecyclerView mainScrollView;
	@BindView(R.id.noResultTextView)
	TextView noResultTextView;
	@BindView(R.id.progressBar)
	ProgressBar progressBar;
	private EventsListAdapter mListAdapter;
	private RecyclerTouchListener.ClickListener onItemClickListener;
	private RecyclerViewHelper recyclerViewHelper;
	boolean showEmployee = false;
	private ClientEditEventsViewModel viewModel;
	private boolean canAddServices;
	/**
	 * Evaluated when the fragment instance is constructed, so a balance setting changed later only
	 * applies to a new instance; the icon shows only for balance modes above the simple type.
	 */
	private boolean showPaidIcon = SettingsServices.getUseBalance() > ClientBalanceServices.TYPE_SIMPLE;

	/**
	 * viewModel is assigned in onCreate, so this must not run before onCreate; the progress bar is
	 * hidden again in setData when the result arrives.
	 */
	public void loadData() {
		if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
		viewModel.loadData(currentClient, getContext());
	}

	/**
	 * Returns null until the first list has arrived; otherwise delegates to the adapter, which
	 * also returns null past the end.
	 */
	public BookingSynchEntity getItem(int position) {
		if (mListAdapter != null) {
			return mListAdapter.getItem(position);
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewModel = new ViewModelProvider(this).get(ClientEditEventsViewModel.class);
		canAddServices = SettingsServices.getBool("prefs_serv_type", false);
		// Read once per creation; the adapter checks this flag for every row.
		showEmployee = ChildAccountEntity.hasItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Observing with the view lifecycle owner ties delivery to this view instance; the same
		// observer object is removed in onDestroyView.
		viewModel.getEventsData().observe(getViewLifecycleOwner(), eventsObserver);
		return inflater.inflate(R.layout.fragment_events_list, container, false);
	}

	@Override
	public void onDestroyView() {
		viewModel.getEventsData().removeObserver(eventsObserver);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The helper exists only after setData has run at least once, hence the null check.
		if (recyclerViewHelper != null) {
			recyclerViewHelper.dispose();
		}
		super.onDestroy();
	}

	/**
	 * Holds the list exactly as received from the view model; rows are bound by index into it.
	 */
	private class EventsListAdapter extends RecyclerView.Adapter<EventsListAdapter.ViewHolder> {
		final private List<BookingSynchEntity> items;

		@Override
		public int getItemCount() {
			return items == null ? 0 : items.size();
		}

		public EventsListAdapter(List<BookingSynchEntity> items) {
			this.items = items;
		}

		public BookingSynchEntity getItem(int position) {
			// Positions at or beyond the size give null; a null list counts as size zero.
			return position < getItemCount() ? items.get(position) : null;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_booking_list, parent, false);
			return new ViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {

			BookingSynchEntity be = getItem(position);
			// beBefore is the row below (index + 1); it is null on the last row.
			BookingSynchEntity beBefore = getItemCount() <= position + 1 ? null : getItem(position + 1);
			// beAfter is the row above (index - 1), but rows 0 and 1 never get one, so the top two
			// rows never show the upper gap badge.
			BookingSynchEntity beAfter = position < 2 ? null : getItem(position - 1);

			Context ctx = getContext();
			boolean isPast = be.endDt < System.currentTimeMillis();

			// A booking without id is drawn as a placeholder row: first label of
			// statistics_dateRange, no done or paid icons.
			if (be.id == null) {
				holder.dateTv.setTextColor(ContextCompat.getColor(ctx, GUIUtils.getThemeColor(getContext(), R.attr.fore_color_new)));
				holder.dateTv.setText(getResources().getTextArray(R.array.statistics_dateRange)[0]);
				holder.isDone.setVisibility(View.GONE);
				holder.isPaid.setVisibility(View.GONE);
			} else {
				holder.dateTv.setTextColor(ContextCompat.getColor(ctx,
						GUIUtils.getThemeColor(getContext(), isPast ? R.attr.fore_color_descr_def : R.attr.fore_color_new)));
				// Start times at or below getMaxNonScheduledTicks are shown as "someday" instead
				// of a date with weekday.
				holder.dateTv.setText(be.getStartDt() <= DateUtils.getMaxNonScheduledTicks() ? getString(R.string.someday) : DateUtils.toDateTimeWithWeek(be.getStartDt()));
				holder.isDone.setVisibility((be.isDone() || be.isCanceled()) ? View.VISIBLE : View.GONE);
				holder.isPaid.setVisibility(be.isPaid() && showPaidIcon ? View.VISIBLE : View.GONE);
			}
			// The icon image is chosen regardless of id; visibility was already decided above, so
			// on a placeholder row it stays hidden.
			if (be.isDone()) {
				holder.isDone.setImageResource(R.drawable.check_mark);
				GUIUtils.setVectorImageColor(holder.isDone, ContextCompat.getColor(ctx, R.color.dprimary_dark));
			} else if (be.isCanceled()) {
				holder.isDone.setImageResource(R.drawable.vector_cancel_small);
				GUIUtils.setVectorImageColor(holder.isDone, ContextCompat.getColor(ctx, R.color.warning));
			}
			// The lower gap badge needs both this row and the row below to be stored bookings, and
			// this booking must be scheduled.
			boolean showDelayB = beBefore != null && be.id != null && beBefore.id != null && !be.isNonScheduled();
			if (showDelayB) {
				// One hour is added to the difference of day starts before dividing down to days;
				// for example a 47-hour difference becomes 48 hours and counts as 2 days, and two
				// days apart gives 49 hours, still 2 days.
				int days = Math.round((DateUtils.getDayStart(be.startDt) + 3600000 - DateUtils.getDayStart(beBefore.startDt)) / 1000 / 3600 / 24);
				// Bookings on the same day get no badge.
				if (days == 0) showDelayB = false;
				else {
					String delay = DateUtils.getDaysWithSuffix(getContext(), days);
					holder.delayBTextView.setText(delay);
				}
			}
			holder.delayBLayout.setVisibility(showDelayB ? View.VISIBLE : View.GONE);

			// Same rule as the lower badge, measured from this booking up to the row above.
			boolean showDelayT = beAfter != null && be.id != null && beAfter.id != null && !be.isNonScheduled();
			if (showDelayT) {
				int days = Math.round((DateUtils.getDayStart(beAfter.startDt) + 3600000 - DateUtils.getDayStart(be.startDt)) / 1000 / 3600 / 24);
				if (days == 0) showDelayT = false;
				else {
					String delay = DateUtils.getDaysWithSuffix(getContext(), days);
					holder.delayTTextView.setText(delay);
				}
			}
			holder.delayTLayout.setVisibility(showDelayT ? View.VISIBLE : View.GONE);

			// Shadows the field: the employee block is shown only when the fragment flag is on and
			// the row is a stored booking.
			boolean showEmployee = EventsListFragment.this.showEmployee && be.id != null;
			if (showEmployee) {
				int[] empl = be.getEmployeeArray();
				holder.employeeTextView.setText(ChildAccountEntity.getShortcutFor(empl));
				int color = ChildAccountEntity.getColorFor(empl);
				// A colour of 0 from getColorFor falls back to the theme's new-text colour.
				if (color == 0) {
					color = ContextCompat.getColor(ctx, GUIUtils.getThemeColor(getContext(), R.attr.fore_color_new));
				}
				holder.employeeTextView.setTextColor(color);
				ChildAccountEntity creator = ChildAccountEntity.get(be.creatorId);
				if (creator != null) {
					holder.createdByTextView.setText(creator.getShortcut());
					holder.createdByTextView.setTextColor(creator.getColor());
				} else {
					// Cleared explicitly because holders are recycled and could still show a
					// previous row's creator.
					holder.createdByTextView.setText("");
				}
			}
			holder.employeeLayout.setVisibility(showEmployee ? View.VISIBLE : View.GONE);

			// Joins service titles and description with "; ", for example services "Cut" and
			// description "short" give "Cut; short"; with no services only the description
			// remains.
			String comment = be.getServicesTitles();
			if (comment.length() > 0) comment += "; ";
			comment += be.getDescription(true);
			holder.commentTv.setVisibility(be.id != null && !TextUtils.isEmpty(comment) ? View.VISIBLE : View.GONE);
			holder.commentTv.setTextColor(ContextCompat.getColor(ctx, GUIUtils.getThemeColor(getContext(), isPast ? R.attr.fore_color_descr_def : R.attr.fore_color_new)));
			holder.commentTv.setText(comment);

			String result = be.result;
			holder.resultTv.setVisibility(TextUtils.isEmpty(result) ? View.GONE : View.VISIBLE);
			holder.resultTv.setText(result);

			double[] incomeAndOutcome = new double[]{be.getIncome(), be.getOutcome()};
			// For bookings with more than one client the current client's own income and outcome
			// are read from ClientsDA; each part that comes back as 0 falls back to the booking
			// total.
			if (be.getClientsCount() > 1 && currentClient != null) {
				double[] incOut = ClientsDA.getInstance().getIncomeAndOutcome(currentClient.id, be.id);
				if (incOut != null) {
					incomeAndOutcome = new double[]{incOut[0] != 0 ? incOut[0] : be.getIncome(),
							incOut[1] != 0 ? incOut[1] : be.getOutcome()};
				}
			}
			holder.outcomeTv.setVisibility(incomeAndOutcome[1] > 0 ? View.VISIBLE : View.GONE);
			// Formatted with grouping and two decimals in the default locale, e.g. 1234.5 becomes
			// "-1,234.50" in an English locale; hidden when not positive.
			holder.outcomeTv.setText(String.format("-%1$,.2f", incomeAndOutcome[1]));
			holder.incomeTv.setVisibility(incomeAndOutcome[0] > 0 ? View.VISIBLE : View.GONE);
			holder.incomeTv.setText(String.format("+%1$,.2f", incomeAndOutcome[0]));
			// The whole money block is shown only when the prefs_serv_type setting was on at
			// creation.
			holder.financesLayout.setVisibility(canAddServices ? View.VISIBLE : View.GONE);

			// Placeholder rows use a themed alternate background for the badge; stored bookings
			// use their own colour.
			holder.colorBadgeView.setBackgroundColor(be.id == null ? ContextCompat.getColor(holder.parentLayout.getContext(), GUIUtils.getThemeColor(holder.parentLayout.getContext(), R.attr.background_main_alter)) : be.getColor());

			int mainBkgrColour = be.id == null ? R.attr.text_color_subtitle_new : R.attr.background_main;
			holder.parentLayout.setBackgroundColor(ContextCompat.getColor(holder.parentLayout.getContext(), GUIUtils.getThemeColor(holder.parentLayout.getContext(), mainBkgrColour)));
		}

		/**
		 * Looks up each child view once per inflated row so binding does no view searches.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {
			TextView dateTv;
			AppCompatImageView isDone;
			AppCompatImageView isPaid;

			ViewGroup delayTLayout;
			TextView delayTTextView;

			ViewGroup delayBLayout;
			TextView delayBTextView;

			View employeeLayout;
			TextView createdByTextView;
			TextView employeeTextView;
			TextView commentTv;
			TextView resultTv;
			TextView outcomeTv;
			TextView incomeTv;
			View financesLayout;
			View colorBadgeView;
			View parentLayout;

			public ViewHolder(View view) {
				super(view);
				dateTv = view.findViewById(R.id.dateTextView);
				isDone = view.findViewById(R.id.isDoneImageView);
				isPaid = view.findViewById(R.id.isPaidImageView);
				delayTLayout = view.findViewById(R.id.delayTLayout);
				delayTTextView = view.findViewById(R.id.delayTTextView);
				delayBLayout = view.findViewById(R.id.delayBLayout);
				delayBTextView = view.findViewById(R.id.delayBTextView);
				employeeLayout = view.findViewById(R.id.employeeLayout);
				createdByTextView = view.findViewById(R.id.createdByTextView);
				employeeTextView = view.findViewById(R.id.employeeTextView);
				commentTv = view.findViewById(R.id.commentTextView);
				resultTv = view.findViewById(R.id.resultTextView);
				outcomeTv = view.findViewById(R.id.outcomeTextView);
				incomeTv = view.findViewById(R.id.incomeTextView);
				financesLayout = view.findViewById(R.id.financesLayout);
				parentLayout = view;
				colorBadgeView = view.findViewById(R.id.colorBadgeView);
			}
		}
	}

	/**
	 * The listener is handed to the helper only inside setData, so one set after the latest list
	 * arrived takes effect with the next list.
	 */
	public void setOnItemClickListener(RecyclerTouchListener.ClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * True only when the view model exists and holds a non-empty list.
	 */
	public boolean isHasEventsData() {
		return viewModel != null && viewModel.getEventsData().getValue() != null && viewModel.getEventsData().getValue().size() > 0;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * Each emission replaces adapter and helper rather than updating them; the old helper is
	 * disposed first so two helpers never drive the same RecyclerView.
	 */
	private void setData(List<BookingSynchEntity> bookings) {
		if (recyclerViewHelper != null) recyclerViewHelper.dispose();
		mListAdapter = new EventsListAdapter(bookings);
		recyclerViewHelper = new RecyclerViewHelper(getActivity(), mainScrollView, mListAdapter, false);
		if (progressBar != null) progressBar.setVisibility(View.GONE);
		recyclerViewHelper.setTouchListener(onItemClickListener);
		if (noResultTextView != null)
			noResultTextView.setVisibility(bookings != null
					&& bookings.size() != 0 ? View.GONE : View.VISIBLE);
		// The list and the no-result text are shown in opposite states: an empty or null list
		// shows only the text.
		mainScrollView.setVisibility(bookings != null && bookings.size() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Searches only lists of 10 or more items, from index 1, for the first booking starting before
	 * now; e.g. in 12 items whose first past start is at index 4 it returns 4, and it returns 0
	 * when none is found or the list is shorter.
	 */
	private int getPositionOfNearestEvent(List<BookingSynchEntity> bookings) {
		int result = 0;
		if (bookings != null && bookings.size() >= 10) {
			long currTime = System.currentTimeMillis();
			for (int i = 1; i < bookings.size(); i++) {
				if (bookings.get(i).startDt < currTime) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * A single observer instance, so removeObserver in onDestroyView removes the same object
	 * observe registered.
	 */
	private final Observer<List<BookingSynchEntity>> eventsObserver = this::setData;

	/**
	 * Passes the array straight to the view model; viewModel must already exist, so call after
	 * onCreate.
	 */
	public void setMergeArray(ArrayList<ClientSynchEntity> mergeArray) {
		viewModel.setMergeArray(mergeArray);
	}
}
