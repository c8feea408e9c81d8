/*
 * Pages through a list of image files with one ImageFragment per file; a null list gives zero
 * pages.
 */
package guru.gnom_dev.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import guru.gnom_dev.ui.fragments.ImageFragment;

import java.io.File;
import java.util.List;

public class ImagePagerAdapter extends FragmentPagerAdapter {


    private List<File> imageFiles;

    public ImagePagerAdapter(FragmentManager fm, List<File> imageFiles) {
        // Only the visible page's fragment is moved to the resumed state.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.imageFiles = imageFiles;
    }

    @Override
    public int getCount() {
        return imageFiles != null ? imageFiles.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {

        return ImageFragment.newInstance(imageFiles.get(position));
    }
}
