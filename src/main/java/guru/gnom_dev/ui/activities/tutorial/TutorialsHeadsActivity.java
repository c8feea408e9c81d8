/*
 * Shows the short tutorial list by hosting a TutorialsHeadsFragment in the fragment container.
 * After recreation it finds the existing fragment again and hands the positions saved under
 * "arrPos" back to that fragment's clickState. Intent extras become the fragment's arguments, and
 * opening the screen clears the HIGHLIGHT_GUIDE_BOOK preference. start() opens it and closes the
 * calling screen unless that screen is MainActivity.
 */
package guru.gnom_dev.ui.activities.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.ShowcaseHeadEntity;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;

public class TutorialsHeadsActivity extends GnomActionBarActivity {
	TutorialsHeadsFragment startFragment;
	private ShowcaseHeadEntity targetEntity;

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_fragment_container);
			setTitle(getString(R.string.short_tutorial));
			// Only a fresh start adds a fragment; after recreation the fragment manager restores
			// the old one, and adding again would stack a second copy.
			if (savedInstanceState == null) {
				startFragment = new TutorialsHeadsFragment();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.fragment_container, startFragment);
				transaction.commit();
			}
			else{
				startFragment = (TutorialsHeadsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			}
			// Posted to the main thread's queue, so the saved positions are assigned after
			// onCreate returns.
			new Handler().post(new Runnable() {
				@Override public void run() {
					if (savedInstanceState != null) {
						startFragment.clickState = savedInstanceState.getIntegerArrayList("arrPos");
					}
				}
			});
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				startFragment.setArguments(extras);
			}

			ExtendedPreferences.setBool("HIGHLIGHT_GUIDE_BOOK", false);
		}
		catch (Exception error) {
			ErrorServices.save(error);
		}
	}

	@Override
	protected void defineScreenInsets(){
		setupInsets(R.id.toolBarCover, R.id.fragment_container);
	}

	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves clickStateSave, not clickState, under the key onCreate reads back; startFragment
		// must be set by then.
		savedInstanceState.putIntegerArrayList("arrPos", startFragment.clickStateSave);
	}

	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		// When canProcessMenuClick is false the click goes straight to the base class; otherwise
		// action_options is consumed with no further action.
		if (false == canProcessMenuClick())
			return super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.action_options: return true;
			default: return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static void start(final Activity activity) {
		final Intent intent = new Intent(activity, TutorialsHeadsActivity.class);
		activity.startActivity(intent);
		// Callers other than MainActivity close after the launch, GnomActivityBase subclasses
		// through finishCancel and others through finish.
		if(activity instanceof MainActivity){
			// the main screen stays open
		}
		else {
			if (activity instanceof GnomActivityBase)
				((GnomActivityBase) activity).finishCancel();
			else
				activity.finish();
		}
	}
}
