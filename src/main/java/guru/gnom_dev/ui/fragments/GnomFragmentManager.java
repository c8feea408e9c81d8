/*
 * Static helpers that add, replace, remove or hide a GnomFragment, each in one transaction
 * committed with commitAllowingStateLoss. Any exception is reported to TrackUtils under its own
 * action name instead of propagating. Each method is synchronized on the class, so calls from
 * several threads run one at a time.
 */
package guru.gnom_dev.ui.fragments;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import guru.gnom_dev.bl.TrackUtils;

public class GnomFragmentManager {
	/**
	 * A fragment already added is only shown, so calling again does not add a second copy.
	 */
	public static synchronized void addFragment(FragmentActivity activity, int id, GnomFragment fragment) {
		try {
			FragmentManager mgr = activity.getSupportFragmentManager();
			FragmentTransaction transaction = mgr.beginTransaction();
			if (fragment.isAdded()) transaction.show(fragment);
			else transaction.add(id, fragment);
			// Allows committing after the activity saved its state; such a transaction can be lost
			// if the state is later restored.
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
			TrackUtils.onActionSpecial(activity, "AddFragmentError", e);
		}
	}

	public static synchronized void replaceFragment(FragmentActivity activity, int id, GnomFragment fragment) {
		try {
			FragmentManager mgr = activity.getSupportFragmentManager();
			FragmentTransaction transaction = mgr.beginTransaction();
			if (fragment.isAdded()) transaction.show(fragment);
			else transaction.replace(id, fragment);
			// The transaction is pushed on the back stack even when the fragment was only shown,
			// so Back reverses that too.
			transaction.addToBackStack(null);
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
			TrackUtils.onActionSpecial(activity, "ReplaceFragmentError", e);
		}
	}

	public static synchronized void removeFragment(FragmentActivity activity, GnomFragment fragment) {
		if (fragment == null) return;
		try {
			// The fragment is reset before its removal is queued.
			fragment.reset();
			FragmentManager mgr = activity.getSupportFragmentManager();
			FragmentTransaction transaction = mgr.beginTransaction();
			transaction.remove(fragment);
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
			TrackUtils.onActionSpecial(activity, "RemoveFragmentError", e);
		}
	}

	public static synchronized void hideFragment(FragmentActivity activity, GnomFragment fragment) {
		if (fragment == null) return;
		try {
			FragmentManager mgr = activity.getSupportFragmentManager();
			FragmentTransaction transaction = mgr.beginTransaction();
			transaction.hide(fragment);
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
			TrackUtils.onActionSpecial(activity, "HideFragmentError", e);
		}
	}
}
