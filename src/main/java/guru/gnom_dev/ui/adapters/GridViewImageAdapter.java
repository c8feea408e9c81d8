package guru.gnom_dev.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.ImageUtils;

import java.util.ArrayList;

/*
 * This is the Adapter being used to display the list's data
 * */
public class GridViewImageAdapter extends BaseAdapter {

    // Declare variables
    private Activity _activity;
    /**
     * Starts empty, so getCount returns 0 before setFilePaths is called.
     */
    private ArrayList<String> _filePaths = new ArrayList<>();
    private int imageWidth;
    private ImageView addPhotoButton;
    private int activityStartCode;

    public GridViewImageAdapter(Activity activity, int imageWidth, int activityStartCode) {
        this._activity = activity;
        this.imageWidth = imageWidth;
        this.activityStartCode = activityStartCode;
    }

    public void setFilePaths(ArrayList<String> filePaths) {
        // Replaces the list reference and does not notify the grid of the change.
        this._filePaths = filePaths;
    }

    @Override
    public int getCount() {
        return this._filePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return this._filePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow items when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String buttonTag = _filePaths.get(position);

        View thumbnail = createPanelImage(position, convertView, buttonTag);

        return thumbnail;
    }

    private View createPanelImage(int position, View thumbnail, String buttonTag) {
        Bitmap image;
        // a recycled view may be absent on first creation
        Context context = thumbnail != null ? thumbnail.getContext() : _activity;
        // The bitmap is decoded again on every getView call, even for a reused cell, bounded by
        // imageWidth on both sides.
        image = ImageUtils.decodeFile(context, buttonTag, imageWidth, imageWidth, true);

        ImageView imageView;
        // A recycled view is reused only when it is an ImageView; otherwise a new one is built.
        if (thumbnail == null || !(thumbnail instanceof ImageView)) {
            imageView = new ImageView(_activity);
        } else imageView = (ImageView) thumbnail;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // image view layout
        imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));

        imageView.setImageBitmap(image);

        // image view click listener
        imageView.setOnClickListener(new OnImageClickListener(position));
        return imageView;
    }

    public void dispose() {
        _activity = null;
        // The list is emptied in place, so the adapter reports zero items afterwards.
        _filePaths.clear();
        if (addPhotoButton != null) {
            addPhotoButton.setOnClickListener(null);
            addPhotoButton = null;
        }
    }


    class OnImageClickListener implements View.OnClickListener {

        int _position;

        // constructor
        public OnImageClickListener(int position) {
            this._position = position;
        }

        @Override
        public void onClick(View v) {

            Intent i = new Intent(Intent.ACTION_VIEW);
            // The path is looked up by position at click time, so a list replaced after binding
            // yields whatever path is now at that position.
            String path = _filePaths.get(_position);
            i.setDataAndType(GUIUtils.getUriForFile(path, i),"image/*");
            _activity.startActivity(i);

        }

    }
}
