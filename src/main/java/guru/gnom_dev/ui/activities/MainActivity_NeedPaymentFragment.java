/*
 * A payment prompt screen. It inflates the payment layout, starts a tween animation on the first
 * text view and fills the second text view with HTML-formatted text from a string resource. A tap
 * on the layout records a tracking action and starts the payment workflow. The bound fields are
 * filled by the companion ViewBinding constructor and nulled again by its unbind.
 */
package guru.gnom_dev.ui.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.ui.fragments.GnomFragment;

public class MainActivity_NeedPaymentFragment extends GnomFragment {

	public MainActivity_NeedPaymentFragment(){}

	/**
	 * Attaches an empty argument Bundle, so the fragment always carries arguments even though none
	 * are read in this class.
	 */
	public static MainActivity_NeedPaymentFragment newInstance() {
		MainActivity_NeedPaymentFragment fragment = new MainActivity_NeedPaymentFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_payment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The animation started here is stopped in onDestroyView, so it does not keep running on a
		// detached view.
		Animation animg = AnimationUtils.loadAnimation(getContext(), R.anim.tween_topay);
		gotoPaymentTextView.startAnimation(animg);

		Spanned renewText = Html.fromHtml(getString(R.string.unable_to_work));
		gotoPayment2TextView.setText(renewText);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The text view is bound as optional, so it can be null when the layout has no such view.
		if (gotoPaymentTextView != null) {
			gotoPaymentTextView.clearAnimation();
		}
	}

	@BindView(R.id.gotoPaymentLayout)
	View gotoPaymentLayout;

	@BindView(R.id.gotoPayment1TextView)
	TextView gotoPaymentTextView;

	@BindView(R.id.gotoPayment2TextView)
	TextView gotoPayment2TextView;

	@OnClick(R.id.gotoPaymentLayout)
	public void onGotoPaymentLayout() {
		TrackUtils.onAction(this, "GotoPaymentFromBottomBtn");
		PaymentLogic.startPaymentWorkflow(getActivity(), null);
	}


}
