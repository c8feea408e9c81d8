/*
 * Shows a list of call audio recordings in a RecyclerView and lets the user play, share, copy to a
 * chosen folder or delete the checked ones. Records come from a caller-supplied factory run on an
 * AsyncTask; each finished load or search hands its list to setData, which builds a fresh adapter
 * and helper. The single loadDataTask field means only the latest load is kept, because starting
 * another one or destroying the fragment cancels it. Each bound row starts its own task that
 * fetches the client photo through getClientBitmap, which caches results by client id in two maps
 * that all rows share. Copy and share start an activity for a result, and onActivityResult
 * finishes the work by request code.
 */
package guru.gnom_dev.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.Snackbar;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.AudioRecordEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.adapters.CheckableListAdapter;
import guru.gnom_dev.ui.adapters.RecyclerViewHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.functions.Func0;
import rx.functions.Func1;

/**
 * Every selection operation first checks that an adapter exists, so it does nothing until the
 * first load has finished.
 */
public class AudioRecordsListFragment extends GnomFragment implements ICheckableListFragment {

    /**
     * progressBar and noResultTextView are null-checked before each use, but mainScrollView is
     * used directly in setData and in the snackbar calls.
     */
    @BindView(R.id.mainScrollView)
    RecyclerView mainScrollView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.noResultTextView)
    TextView noResultTextView;

    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell a folder
     * pick from a finished share.
     */
    private static final int MSG_CHOOSE_DIRECTORY = 100;
    private static final int MSG_SHARE_SELECTED = 101;

    /**
     * Replaced by a new instance on every setData, so any row index is valid only until the next
     * load or search finishes.
     */
    private CheckableListAdapter<AudioRecordEntity> mAudioRecordAdapter;
    /**
     * Holds the one pending load or search; terminateBackgroudLoadTasks cancels it and clears the
     * field.
     */
    private AsyncTask<String, Void, List<AudioRecordEntity>> loadDataTask;
    /**
     * Read on every row bind: when false, no photo task starts and the placeholder layout is
     * hidden.
     */
    private boolean showClientBitmap = true;
    /**
     * Photo cache keyed by client id; it may hold null for clients who have no photo.
     */
    private HashMap<String, Bitmap> clientBitmaps = new HashMap<>();
    /**
     * Ids whose photo was already looked up. The stored value is only a non-null marker, so a
     * client with no photo is not queried again.
     */
    private HashMap<String, String> loadedBitmapsId = new HashMap<>();
    private RecyclerViewHelper recyclerViewHelper;
    private OnSelectionChangedListener mListener;

    public AudioRecordsListFragment() {
    }

    /**
     * The previous task is cancelled first, so a cancelled AsyncTask never reaches onPostExecute
     * and cannot overwrite the newer result through setData.
     */
    public void loadData(Func0<List<AudioRecordEntity>> factory) {
        terminateBackgroudLoadTasks();
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        loadDataTask = new LoadDataTask(factory).execute();
    }

    /**
     * Stored in loadDataTask like a load, so a newer load or search, or onDestroy, cancels it.
     * Each finished search replaces the whole list through setData.
     */
    public void doSearch(String text, Func1<String, List<AudioRecordEntity>> factory) {
        // Unlike loadData, this does not show the progress bar, but setData still hides it when
        // the results arrive.
        terminateBackgroudLoadTasks();
        loadDataTask = new SearchDataTask(factory, text).execute();
    }

    @Override
    public void copySelected() {
        if (mAudioRecordAdapter == null)
            return;
        // Only asks the user to pick a folder; the copying runs in onActivityResult when
        // MSG_CHOOSE_DIRECTORY comes back.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, MSG_CHOOSE_DIRECTORY);
    }

    @Override
    public void shareSelected() {
        if (mAudioRecordAdapter == null)
            return;
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // Every shared file is labelled audio/3gpp, the same type used when playing and copying.
        sharingIntent.setType("audio/3gpp");
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ArrayList<Uri> urisList = new ArrayList<>();
        // Collects a URI for each checked row, in list order.
        int i=0;
        while (i < mAudioRecordAdapter.getItemCount()) {
            if (mAudioRecordAdapter.isSelected(i)) {
                AudioRecordEntity rec = mAudioRecordAdapter.getItem(i);
                Uri uri = GUIUtils.getUriForFile(rec.getFileName(), null);
                urisList.add(uri);
            }
            i++;
        }
        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisList);
        // Started for a result so that a successful return clears all checks in onActivityResult.
        startActivityForResult(sharingIntent, MSG_SHARE_SELECTED);
    }

    @Override
    public boolean hasSelected() {
        if (mAudioRecordAdapter == null)
            return false;
        return mAudioRecordAdapter.hasSelected();
    }

    @Override
    public void deleteSelected() {
        if (mAudioRecordAdapter == null)
            return;
        int cnt = 0;
        // Walks from the end because removeItem shifts later rows; with rows 1 and 3 checked,
        // removing 3 first keeps index 1 pointing at the right record.
        for (int i = mAudioRecordAdapter.getItemCount() - 1; i >= 0; i--) {
            if (mAudioRecordAdapter.isSelected(i)) {
                AudioRecordEntity record = mAudioRecordAdapter.getItem(i);
                File uri = new File(record.getFileName());
                // The count includes only files present on disk, but the row is removed even when
                // its file is missing.
                if (uri.exists()) {
                    uri.delete();
                    cnt++;
                }
                mAudioRecordAdapter.removeItem(i);
            }
        }
        String deleted;
        // Builds the message as plural verb form, count, then plural noun form, each picked by
        // getSuffix from string arrays.
        deleted = String.format("%s %d %s", getSuffix(cnt, getResources().getStringArray(R.array.deleted)), cnt, getSuffix(cnt, getResources().getStringArray(R.array.audio_records)));
        GUIUtils.makeSnack(mainScrollView, deleted, Snackbar.LENGTH_LONG);
    }

    @Override
    public void selectAll() {
        if (mAudioRecordAdapter != null)
            mAudioRecordAdapter.checkAll();
    }

    @Override
    public void unselectAll() {
        if (mAudioRecordAdapter != null)
            mAudioRecordAdapter.unCheckAll();
    }

    public boolean isShowClientBitmap() {
        return showClientBitmap;
    }

    public void setShowClientBitmap(boolean showClientBitmap) {
        this.showClientBitmap = showClientBitmap;
    }

    /**
     * Returns null before the first load has finished.
     */
    public AudioRecordEntity getItem(int index) {
        if (mAudioRecordAdapter != null)
            return mAudioRecordAdapter.getItem(index);
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled pick or share leaves the selection unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MSG_CHOOSE_DIRECTORY) {
                Uri treeUri = resultData.getData();
                // Wraps the folder the user picked so that new documents can be created in it.
                DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);
                int cnt=0;
                // iterate over all selected items

                for (int i = mAudioRecordAdapter.getItemCount() - 1; i >= 0; i--) {
                    if (mAudioRecordAdapter.isSelected(i)) {
                        AudioRecordEntity rec = mAudioRecordAdapter.getItem(i);
                        File f = new File(rec.getFileName());
                        // create the target file in the picked directory
                        DocumentFile newFile = pickedDir.createFile("audio/3gpp", f.getName());
                        // copy new file
                        try {
                            // cnt grows only after a copy succeeds; a failed copy is logged, and
                            // the row is still unchecked below.
                            copyRecord(f, newFile);
                            cnt++;
                        }
                        catch (IOException e) {
                            // copy failed
                            ErrorServices.save(e);
                        }

                        // unselect item
                        mAudioRecordAdapter.unSelectItem(i);
                    }
                }
                String copied;
                copied = String.format("%s %d %s", getSuffix(cnt, getResources().getStringArray(R.array.copied)), cnt, getSuffix(cnt, getResources().getStringArray(R.array.audio_records)));
                GUIUtils.makeSnack(mainScrollView,copied,Snackbar.LENGTH_LONG);
            }
            // After a successful share every row is unchecked, not only the shared ones.
            if (requestCode == MSG_SHARE_SELECTED)
                mAudioRecordAdapter.unCheckAll();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_records_list,container,false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a late result from calling setData on a destroyed fragment.
        terminateBackgroudLoadTasks();
        if (recyclerViewHelper != null)
            recyclerViewHelper.dispose();
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Implemented by the host to react to checkbox changes and to taps on a row's info panel.
     */
    public interface OnSelectionChangedListener {
        /**
         * Receives the value that the adapter's selection listener reports, forwarded by the
         * lambda in setData.
         */
        void onSelectionChanged(int count);
        void onItemClicked(int position);
    }

    /**
     * Binds one recording per row: client name and photo or initial, call date and time, duration,
     * and direction.
     */
    private class AudioRecordAdapter extends CheckableListAdapter<AudioRecordEntity> {

        public AudioRecordAdapter(List<AudioRecordEntity> records) {
            super(records);
        }

        @Override
        public AudioRecordAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // create a new view
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_audio_record_list,viewGroup,false);
            return new AudioRecordAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CheckableListAdapter.ViewHolder holder,final int position) {
            super.onBindViewHolder(holder,position);
            final AudioRecordAdapter.ViewHolder h = (AudioRecordAdapter.ViewHolder) holder;
            final AudioRecordEntity rec = getItem(position);
            // set on click listener
            h.playButton.setOnClickListener(v -> {
                // play the record
                playAudioFile(getItem(position).getFileName());
            });
            h.infoPanel.setOnClickListener(v -> {
                if (mListener != null)
                    mListener.onItemClicked(position);
            });
            final ClientSynchEntity client = rec.getClient();
            h.name.setText(rec.getName(h.itemView.getContext()));
            h.name.setTag(client);
            String callDate = DateUtils.toDateString2(rec.getDate()) + ", " + DateUtils.toTimeString(rec.getDate());
            h.callDate.setText(callDate);
            // Duration is in milliseconds; 125000 becomes 125 seconds and is shown as "02:05".
            long ost = rec.getDuration() / 1000;
            String callTime = String.format("%02d:%02d",ost / 60,ost % 60);
            h.callTime.setText(callTime);
            // Incoming calls get a green left arrow and outgoing calls a red right arrow.
            h.callDirection.setImageResource(rec.isIncoming()?R.drawable.vector_arrow_left:R.drawable.vector_arrow_right);
            GUIUtils.setVectorImageColor(h.callDirection,rec.isIncoming()?ContextCompat.getColor(h.itemView.getContext(),R.color.green_link):ContextCompat.getColor(h.itemView.getContext(),R.color.red_link));
            if (isShowClientBitmap()) {
                final ImageDownloaderTask task = new ImageDownloaderTask(h);
                // A new photo task starts on each bind. Three values are passed, but
                // doInBackground reads only the id and the phone.
                task.execute(client.id, client.phone, client._needFindName?null:client.name);
            }
            else
                h.clientNoImageLayout.setVisibility(View.GONE);
        }

        private class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
            /**
             * Weak so that a running task does not keep the row's views alive; if the holder is
             * gone, the result is dropped.
             */
            private final WeakReference<ViewHolder> imageViewReference;

            public ImageDownloaderTask(ViewHolder imageView) {
                imageViewReference = new WeakReference<>(imageView);
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                return getClientBitmap(params[0], params[1]);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (isCancelled())
                    bitmap = null;

                if (imageViewReference != null) {
                    ViewHolder imageView = imageViewReference.get();
                    if (imageView != null) {
                        // Shows either the photo or the placeholder layout, never both.
                        imageView.image.setVisibility(bitmap!=null? View.VISIBLE:View.GONE);
                        imageView.clientNoImageLayout.setVisibility(bitmap!=null? View.GONE:View.VISIBLE);
                        if (bitmap != null)
                            imageView.image.setImageBitmap(bitmap);
                        else {
                            // The client comes from the tag set on the name view during binding.
                            ClientSynchEntity client = (ClientSynchEntity) imageView.name.getTag();
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                // The placeholder uses the theme's description color for unknown
                                // clients and the client's own color otherwise, with the first
                                // letter of the name.
                                int color = ContextCompat.getColor(activity,client.isUnknown(activity)?GUIUtils.getThemeColor(activity,R.attr.fore_color_descr_def):client.getUserColorId());
                                String _1symbol = client.get1CharName(activity);
                                GUIUtils.setVectorImageColor(imageView.clientNoImageView,color);
                                imageView.clientNoImageTextView.setText(_1symbol);
                                Log.d("GNOM", color + ":" + _1symbol);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Looks up every child view once per inflated row; checkBox is a field inherited from the
         * base holder.
         */
        public class ViewHolder extends CheckableListAdapter.ViewHolder {

            public LinearLayout infoPanel;
            public TextView name;
            public TextView callDate;
            public TextView time;
            public TextView callTime;
            public TextView appeal;
            public ImageView image;
            public ImageView clientNoImageView;
            public TextView clientNoImageTextView;
            public FrameLayout clientNoImageLayout;
            public LinearLayout playButton;
            public AppCompatImageView callDirection;

            public ViewHolder(View itemView) {
                super(itemView);
                infoPanel = (LinearLayout) itemView.findViewById(R.id.audioRecordInfoPanelLayout);
                name = (TextView) itemView.findViewById(R.id.clientNameTextView);
                callDate = (TextView) itemView.findViewById(R.id.callDateTextView);
                callTime = (TextView) itemView.findViewById(R.id.callTimeTextView);
                image = (ImageView) itemView.findViewById(R.id.clientImage);
                checkBox = (AppCompatImageView) itemView.findViewById(R.id.checkBox);
                clientNoImageTextView = (TextView) itemView.findViewById(R.id.clientNoImageTextView);
                clientNoImageView = (ImageView) itemView.findViewById(R.id.clientNoImageView);
                clientNoImageLayout = (FrameLayout) itemView.findViewById(R.id.clientNoImageLayout);
                playButton = (LinearLayout) itemView.findViewById(R.id.playLayout);
                callDirection = (AppCompatImageView) itemView.findViewById(R.id.callDirectionImage);
            }
        }
    }

    /**
     * Opens the file in whatever app handles audio/3gpp. With no such app, a snackbar is shown;
     * any other failure is logged.
     */
    private void playAudioFile(String fileName) {
        File f = new File(fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setDataAndType(GUIUtils.getUriForFile(f, intent), "audio/3gpp");
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            GUIUtils.makeSnack(mainScrollView, R.string.no_mp3_viewer_installed, Snackbar.LENGTH_SHORT);
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    /**
     * Synchronized so that photo tasks running on other threads read and update both maps
     * together. The first call for id "7" queries the phone and caches the result, even null;
     * later calls return the cached value. An empty id returns null without a lookup.
     */
    private synchronized Bitmap getClientBitmap(String clientId, String phone) {
        Bitmap bmp = null;
        if (loadedBitmapsId != null && !TextUtils.isEmpty(clientId)) {
            if (loadedBitmapsId.get(clientId) == null) {
                bmp = PhoneUtils.getPhotoByPhone(getActivity(), phone);
                loadedBitmapsId.put(clientId, "");
                clientBitmaps.put(clientId, bmp);
            } else
                bmp = clientBitmaps.get(clientId);
        }
        return bmp;
    }

    /**
     * cancel(true) also interrupts a running doInBackground; clearing the field makes repeated
     * calls harmless.
     */
    private void terminateBackgroudLoadTasks() {
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }

    /**
     * Picks a plural form from 2 or 3 entries. With 3 entries, 1 gives forms[0], 2 to 4 give
     * forms[1], and 0 or 5 and up give forms[2], so 21 gives forms[2]. With 2 entries, 0 and 1
     * give forms[0]. Any other length gives forms[0].
     */
    private String getSuffix(int cnt, String[] forms) {
        String deleted;
        if (forms.length == 2) {
            if (cnt <= 1)
                deleted = forms[0];
            else
                deleted = forms[1];
        }
        else if (forms.length == 3) {
            if (cnt == 1)
                deleted = forms[0];
            else if (cnt > 1 && cnt < 5)
                deleted = forms[1];
            else
                deleted = forms[2];
        }
        else{
            deleted = forms[0];
        }
        return deleted;
    }

    /**
     * Copies the whole source from offset 0 into the document's output stream. IOException reaches
     * the caller, and both channels are closed in finally.
     */
    private void copyRecord(File sourceFile, DocumentFile targetFile) throws IOException{
        FileChannel inChannel = new FileInputStream(sourceFile).getChannel();
        WritableByteChannel outChannel = null;
        try{
            outChannel = Channels.newChannel(getActivity().getContentResolver().openOutputStream(targetFile.getUri()));
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if(inChannel != null)
                inChannel.close();
            if(outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Runs on the main thread from onPostExecute. The old helper is disposed and the old adapter's
     * listener is removed, so a discarded adapter cannot report selection changes.
     */
    private void setData(List<AudioRecordEntity> records){
        if (recyclerViewHelper!=null)
            recyclerViewHelper.dispose();
        if (mAudioRecordAdapter!=null)
            mAudioRecordAdapter.SetOnSelectionChangedListener(null);
        mAudioRecordAdapter = new AudioRecordAdapter(records);
        mAudioRecordAdapter.SetOnSelectionChangedListener(position -> {
            if (mListener != null)
                mListener.onSelectionChanged(position);
        });
        recyclerViewHelper = new RecyclerViewHelper(getActivity(), mainScrollView, mAudioRecordAdapter);

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (noResultTextView != null)
            noResultTextView.setVisibility(records == null || records.size() == 0 ? View.VISIBLE : View.GONE);
        mainScrollView.setVisibility(records != null && records.size() > 0 ? View.VISIBLE : View.GONE);
        // disable change animations
        RecyclerView.ItemAnimator itemAnimator = mainScrollView.getItemAnimator();
        // Turning off change animations makes item change notifications rebind rows in place
        // without a cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
    }

    /**
     * Runs the no-argument factory off the main thread; the params passed to execute are not used.
     */
    private class LoadDataTask extends AsyncTask<String, Void, List<AudioRecordEntity>> {

        private final Func0<List<AudioRecordEntity>> factory;

        public LoadDataTask(Func0<List<AudioRecordEntity>> factory) {
            this.factory = factory;
        }

        @Override
        protected List<AudioRecordEntity> doInBackground(String... params) {
            try {
                return factory.call();
            } catch (Exception e) {
                // The error is logged and null is returned, so the user sees the empty-list
                // message rather than a crash.
                ErrorServices.save(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<AudioRecordEntity> result) {
            setData(result);
        }
    }

    /**
     * Same as LoadDataTask, except that the search text is fixed when the task is built and passed
     * to the factory.
     */
    private class SearchDataTask extends AsyncTask<String, Void, List<AudioRecordEntity>> {
        private final Func1<String, List<AudioRecordEntity>> factory;
        private final String text;

        public SearchDataTask(Func1<String, List<AudioRecordEntity>> factory, String text) {
            this.factory = factory;
            this.text = text;
        }

        @Override
        protected List<AudioRecordEntity> doInBackground(String... params) {
            try {
                return factory.call(text);
            } catch (Exception e) {
                ErrorServices.save(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<AudioRecordEntity> result) {
            setData(result);
        }
    }
}
