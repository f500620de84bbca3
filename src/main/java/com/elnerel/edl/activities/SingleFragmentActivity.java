/*
 * Base for screens that show one fragment: subclasses supply it through createFragment, and
 * onCreate installs it into the layout's main container.
 */
package com.elnerel.edl.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.elnerel.edl.R;

public abstract class SingleFragmentActivity extends ActionBarActivity {

	/**
	 * A subclass may return another layout, which must still contain mainFragmentContainer.
	 */
	protected int getLayoutResId() {
		return R.layout.main_fragment_container;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(getLayoutResId());

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldFragment = fm.findFragmentById(R.id.mainFragmentContainer);
		Fragment newFragment = createFragment();
		// A fragment restored into the container after recreation is removed first, so the new one
		// does not sit beside it.
		if (oldFragment != null) {
			ft.remove(oldFragment);
		}
		ft.add(R.id.mainFragmentContainer, newFragment);
		ft.commit();
	}

	protected abstract Fragment createFragment();

}
