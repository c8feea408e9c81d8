/*
 * Shows a single image file in the layout's TouchImageView. newInstance stores the file in the
 * fragment arguments, onCreate reads it back, and onViewCreated loads it with Picasso and fits it
 * centred.
 */
package guru.gnom_dev.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.controls.TouchImageView;

import java.io.File;

public class ImageFragment extends Fragment {

    private static final String ARG_IMAGE_FILE = "image_file";
    private File imageFile;

    /**
     * Passes the file through the argument Bundle rather than a field so that it is still there
     * when the framework recreates the fragment through its no-argument constructor;
     * putSerializable accepts File because File is Serializable.
     */
    public static ImageFragment newInstance(File imageFile) {
        final ImageFragment fragment = new ImageFragment();
        final Bundle args = new Bundle();
        args.putSerializable(ARG_IMAGE_FILE, imageFile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // imageFile stays null when there are no arguments, and onViewCreated then loads
            // nothing.
            imageFile = (File) getArguments().getSerializable(ARG_IMAGE_FILE);
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        final TouchImageView imageView = rootView.findViewById(R.id.imageView);
        // Without a file the view is left empty, but the scale type below is still applied.
        if (imageFile != null) {
            Picasso.get().load(imageFile).into(imageView);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
}
