/*
 * Lists call records in a RecyclerView. A caller passes a data-producing lambda to loadData, which
 * shows the progress bar and hands the lambda to a fragment-scoped view model. The view model's
 * LiveData, observed for as long as the view exists, delivers each resulting list to setData.
 * setData rebuilds the adapter and RecyclerViewHelper and switches between the list and the
 * no-result text. Selection and row-click events from the adapter are forwarded to an optional
 * OnSelectionChangedListener. viewModel is only created in onCreate, so loadData and the view
 * callbacks depend on onCreate having run first.
 */
package guru.gnom_dev.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.AudioRecordEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.adapters.CheckableListAdapter;
import guru.gnom_dev.ui.adapters.RecyclerViewHelper;
import guru.gnom_dev.view_model.ClientEditLastCallsViewModel;

import java.util.HashMap;
import java.util.List;

import rx.functions.Func0;

public class LastCallsListFragment extends GnomFragment {

    private static final int MSG_CHOOSE_DIRECTORY = 100;
    private static final int MSG_SHARE_SELECTED = 101;

    @BindView(R.id.mainScrollView)
    RecyclerView mainScrollView;
    @BindView(R.id.noResultTextView)
    TextView noResultTextView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    private CheckableListAdapter<AudioRecordEntity> mAudioRecordAdapter;

    private OnSelectionChangedListener mListener;
    private RecyclerViewHelper recyclerViewHelper;
    private ClientEditLastCallsViewModel viewModel;

    private HashMap<String, Bitmap> clientBitmaps = new HashMap<>();
    private HashMap<String, String> loadedBitmapsId = new HashMap<>();
    private boolean showClientBitmap = true;

    /**
     * Calling this before onCreate throws a NullPointerException because viewModel is still null.
     * progressBar is a bound view and may not be bound yet, which is why it is checked for null.
     * setData hides the bar again once a result arrives.
     */
    public void loadData(final Func0<List<AudioRecordEntity>> getDataLambda) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        viewModel.loadData(getDataLambda);
    }

    public boolean isShowClientBitmap() {
        return showClientBitmap;
    }

    /**
     * Returns false before onCreate, before the first load result, and for an empty list. It
     * returns true only for a non-null list with at least one record.
     */
    public boolean isHasLastCalsData() {
        return viewModel != null && viewModel.getLastCallsData().getValue() != null && viewModel.getLastCallsData().getValue().size() > 0;
    }

    public void setShowClientBitmap(boolean showClientBitmap) {
        this.showClientBitmap = showClientBitmap;
    }

    /**
     * Delegates to the current adapter, so it returns null until setData has delivered the first
     * list.
     */
    public AudioRecordEntity getItem(int position) {
        if (mAudioRecordAdapter != null) {
            return mAudioRecordAdapter.getItem(position);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProvider(this) scopes the view model to this fragment, so a loaded list
        // survives configuration changes of this fragment and is not shared with other fragments.
        ClientEditLastCallsViewModel model = new ViewModelProvider(this).get(ClientEditLastCallsViewModel.class);
        viewModel = model;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The observer is bound to the view lifecycle. A list that has already been loaded is
        // delivered again to a newly created view once it starts, so the rows are rebuilt without
        // calling loadData again.
        viewModel.getLastCallsData().observe(getViewLifecycleOwner(), lastCallsObserver);
        return inflater.inflate(R.layout.fragment_audio_records_list, container, false);
    }

    @Override
    public void onDestroyView() {
        // Detaches the observer before the view is torn down, so setData is not run against the
        // old RecyclerView.
        viewModel.getLastCallsData().removeObserver(lastCallsObserver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is owned by this fragment: it is disposed here and also whenever setData
        // replaces it.
        if (recyclerViewHelper != null) {
            recyclerViewHelper.dispose();
        }
    }

    /**
     * The method reference sends every LiveData emission straight to setData, on the main thread
     * as LiveData requires.
     */
    private final Observer<List<AudioRecordEntity>> lastCallsObserver = this::setData;

    /**
     * Rebuilds the list from scratch on every emission instead of updating the existing adapter.
     * The old helper is disposed and the old adapter's listener is cleared so it stops forwarding
     * events. A new adapter and helper are then created. A null or empty list shows the no-result
     * text and hides the RecyclerView.
     */
    private void setData(List<AudioRecordEntity> addData) {
        if (recyclerViewHelper != null) {
            recyclerViewHelper.dispose();
        }
        if (mAudioRecordAdapter != null)
            mAudioRecordAdapter.SetOnSelectionChangedListener(null);
        mAudioRecordAdapter = new AudioRecordAdapter(addData);
        // Passes the adapter's selection callback value on to mListener; nothing is forwarded
        // while no listener is set.
        mAudioRecordAdapter.SetOnSelectionChangedListener(position -> {
            if (mListener != null)
                mListener.onSelectionChanged(position);
        });
        // mainScrollView is used here without a null check, unlike progressBar and
        // noResultTextView, so setData expects the views to be bound.
        recyclerViewHelper = new RecyclerViewHelper(getActivity(), mainScrollView, mAudioRecordAdapter);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (noResultTextView != null)
            noResultTextView.setVisibility(addData == null || addData.size() == 0 ? View.VISIBLE : View.GONE);
        mainScrollView.setVisibility(addData != null && addData.size() > 0 ? View.VISIBLE : View.GONE);

        // Turns off change animations so that rebinding a row with notifyItemChanged does not play
        // the default cross-fade.
        RecyclerView.ItemAnimator animator = mainScrollView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Callbacks for the host. onSelectionChanged receives the value reported by the adapter's
     * selection listener. onItemClicked receives the adapter position of the row whose info panel
     * was tapped.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedContactsCount);

        void onItemClicked(int position);
    }

    /**
     * Fills item_audio_record_list rows from call records. The checkBox inherited from
     * CheckableListAdapter is assigned but kept invisible, and the play icon is hidden, so a row
     * shows date and time, direction and duration.
     */
    private class AudioRecordAdapter extends CheckableListAdapter<AudioRecordEntity> {


        public class ViewHolder extends CheckableListAdapter.ViewHolder {

            public LinearLayout infoPanel;
            public TextView name;
            public TextView callTime;
            public TextView callDate;
            public TextView appeal;

            public ImageView image;

            public FrameLayout clientNoImageLayout;
            public TextView clientNoImageTextView;
            public ImageView clientNoImageView;

            public TextView time;
            public LinearLayout playButton;
            public View playImageView;

            public androidx.appcompat.widget.AppCompatImageView callDirection;


            public ViewHolder(View view) {
                super(view);
                infoPanel = (LinearLayout) view.findViewById(R.id.audioRecordInfoPanelLayout);
                name = (TextView) view.findViewById(R.id.clientNameTextView);
                callDate = (TextView) view.findViewById(R.id.callDateTextView);
                callTime = (TextView) view.findViewById(R.id.callTimeTextView);
                image = (ImageView) view.findViewById(R.id.clientImage);
                // Assigns the base holder's checkBox field. INVISIBLE then hides it while keeping
                // its space in the row, unlike GONE.
                checkBox = (AppCompatImageView) view.findViewById(R.id.checkBox);

                checkBox.setVisibility(View.INVISIBLE);

                clientNoImageTextView = (TextView) view.findViewById(R.id.clientNoImageTextView);
                clientNoImageView = (ImageView) view.findViewById(R.id.clientNoImageView);
                clientNoImageLayout = (FrameLayout) view.findViewById(R.id.clientNoImageLayout);

                playButton = (LinearLayout) view.findViewById(R.id.playLayout);
                playImageView = view.findViewById(R.id.playImageView);
                playImageView.setVisibility(View.GONE);

                callDirection = (AppCompatImageView) view.findViewById(R.id.callDirectionImage);
            }


        }

        public AudioRecordAdapter(List<AudioRecordEntity> data) {
            super(data);

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_audio_record_list, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final CheckableListAdapter.ViewHolder holder, final int position) {
            // Lets CheckableListAdapter bind its own part first; the row-specific views are filled
            // afterwards.
            super.onBindViewHolder(holder, position);
            final ViewHolder audioRecordHolder = (ViewHolder) holder;

            final AudioRecordEntity rec = getItem(position);
            // A new listener is set on each bind, and it captures the position passed to this
            // bind.
            audioRecordHolder.infoPanel.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onItemClicked(position);
                }
            });
            // The name view shows the call's date and time, not a client name. The client entity
            // is attached to it as a tag instead.
            final String dateTimeCommentString = DateUtils.toDateString2(rec.getDate()) + ", " + DateUtils.toTimeString(rec.getDate());
            final ClientSynchEntity client = rec.getClient();
            audioRecordHolder.name.setText(dateTimeCommentString);
            audioRecordHolder.name.setTag(client);
            audioRecordHolder.callDate.setText(rec.isIncoming() ? R.string.incoming : R.string.outgoing);

            // Splits the duration into minutes and seconds with / 60 and % 60. For 125 that gives
            // 2 and 5, shown as "02:05". %02d pads but does not cap, so 6000 gives "100:00".
            String callTimeString = String.format("%02d:%02d", rec.getDuration() / 60, rec.getDuration() % 60);
            audioRecordHolder.callTime.setText(callTimeString);
            // The no-image placeholder is hidden on every bind, and the client image views are not
            // filled here.
            audioRecordHolder.clientNoImageLayout.setVisibility(View.GONE);

            // Incoming calls get a left arrow tinted green_link; outgoing calls get a right arrow
            // tinted red_link.
            audioRecordHolder.callDirection.setImageResource(rec.isIncoming() ? R.drawable.vector_arrow_left : R.drawable.vector_arrow_right);
            GUIUtils.setVectorImageColor(audioRecordHolder.callDirection, rec.isIncoming()
                ? ContextCompat.getColor(audioRecordHolder.itemView.getContext(), R.color.green_link)
                : ContextCompat.getColor(audioRecordHolder.itemView.getContext(), R.color.red_link)
                );
        }


    }
}
