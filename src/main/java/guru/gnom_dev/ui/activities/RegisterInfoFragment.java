package guru.gnom_dev.ui.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.ui.fragments.GnomFragment;

/**
 * Last registration pages: "pageIndex" 0 tells what the account holds, 1 how its data is used.
 * Next moves on to the data usage page, then to the main screen.
 */
public class RegisterInfoFragment extends GnomFragment {

    @Nullable
    @BindView(R.id.infoTitleTextView)
    TextView infoTitleTextView;

    @Nullable
    @BindView(R.id.infoTextView)
    TextView infoTextView;

    private int pageIndex;

    @Override
    protected void onHandleArguments(Bundle arguments) {
        pageIndex = arguments == null ? 0 : arguments.getInt("pageIndex", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (infoTitleTextView != null)
            infoTitleTextView.setText(pageIndex == 0 ? R.string.extra_information : R.string.info_clients_descr);
        if (infoTextView != null)
            infoTextView.setText(Html.fromHtml(getString(pageIndex == 0 ? R.string.showcase_account_info : R.string.info_contacts_upload)));
    }

    @Optional
    @OnClick(R.id.nextButton)
    public void onNextClick() {
        TrackUtils.onAction(this, "RegisterInfoNext", "p", "" + pageIndex);
        if (getActivity() instanceof AuthActivity) {
            AuthActivity activity = (AuthActivity) getActivity();
            if (pageIndex == 0)
                activity.startFragment(AuthActivity.FRAGMENT_USER_DATA_USAGE);
            else
                activity.startFragment(AuthActivity.DONE);
        } else if (getActivity() instanceof StartupActivity) {
            ((StartupActivity) getActivity()).startFragment(StartupActivity.DONE);
        }
    }
}
