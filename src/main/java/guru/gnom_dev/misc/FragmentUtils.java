/*
 * Wraps FragmentManager transactions for replacing, removing and clearing fragments and for
 * attaching arguments; the Context overloads get the manager from a FragmentActivity and pass it
 * to the FragmentManager overloads.
 */
package guru.gnom_dev.misc;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentUtils {

    /**
     * Throws IllegalStateException for any context that is not a FragmentActivity, such as an
     * application context.
     */
    private static FragmentManager fromContext(Context context) {
        if (context instanceof FragmentActivity) {
            return ((FragmentActivity)context).getSupportFragmentManager();
        }

        throw new IllegalStateException("FragmentManager should be obtainable from the passed context");
    }

    public static void replace(Context context, Fragment fragment,
                               boolean addToBackStack, @IdRes int container) {
        replace(fromContext(context), fragment, addToBackStack, container);
    }

    public static void replace(Context context, Fragment fragment, boolean addToBackStack,
                               @IdRes int container, String tag) {
        replace(fromContext(context), fragment, addToBackStack, container, tag);
    }

    public static void replace(FragmentManager fragmentManager, Fragment fragment,
                               boolean addTobackStack, @IdRes int container) {
        replace(fragmentManager, fragment, addTobackStack, container, null);
    }

    public static void replace(FragmentManager fragmentManager, Fragment fragment,
                               boolean addTobackStack, @IdRes int container, String tagBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment gets no fragment tag; tagBackStack only names the back stack entry.
        transaction.replace(container, fragment, /*<- FRAGMENT TAG ->*/null);

        if (addTobackStack) {
            transaction.addToBackStack(/*<- TAG IN BACKSTACK ->*/tagBackStack);
        }

        // commitAllowingStateLoss lets the replace run after the activity has saved its state;
        // remove below uses commit, which throws IllegalStateException in that case.
        transaction.commitAllowingStateLoss();
    }

    public static void clear(FragmentManager fragmentManager) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, asynchronously.
        fragmentManager.popBackStack(/*null means all*/null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static void remove(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager
                .beginTransaction()
                .remove(fragment)
                .commit();
    }

    /**
     * A null bundle leaves any existing arguments in place; the same fragment is returned for
     * chaining.
     */
    public static <T extends Fragment> T withArgs(T fragment, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }
}
