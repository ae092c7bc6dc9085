/*
 * Shows blocked invites or blocked updates in one container, switched by SegmentedControl option 0
 * or 1. onCreate always places the invites list first. onSelectOption swaps the container to the
 * fragment for the chosen option, then rebuilds the options menu. Each fragment is created lazily
 * once and reused, so switching back returns the same instance.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.SegmentedControl;
import com.torrotia.ui.fragments.BlockedInvitesFragment;
import com.torrotia.ui.fragments.BlockedUpdatesFragment;

public class BlockedContactsActivity extends ChildActivity implements SegmentedControl.OnSelectorListener {

	protected BbmdsModel mModel;

	private Fragment mInvitesFragment = null;
	private Fragment mUpdatesFragment = null;

	final Handler handler = new Handler();

	public BlockedContactsActivity() {
		super(SettingsActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Ln.lc("onCreate", BlockedContactsActivity.class);
		// Set here rather than at construction, so mModel is null before onCreate.
		mModel = Alaska.getBbmdsModel();

		setContentView(R.layout.activity_blocked_contacts);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);

		FooterActionBar footerActionBar = (FooterActionBar) findViewById(R.id.footer_action_bar);
		// Overflow is disabled, and only the back action does anything.
		footerActionBar.setOverflowEnabled(false);
		footerActionBar.setFooterActionBarListener(new FooterActionBar.FooterActionBarListener() {
			@Override
			public void onBackAction() {
				Ln.gesture("footer action bar onBackAction", BlockedContactsActivity.class);
				BlockedContactsActivity.this.goUp();
			}

			@Override
			public void onOverflowAction() {
			}

			@Override
			public void onAction(int id) {
			}
		});

		final SegmentedControl selector = (SegmentedControl) this.findViewById(R.id.selector);
		selector.setOnOptionSelectedListener(this);

		// Runs on every onCreate, recreation included, so the screen reopens on the invites list.
		android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, getInvitesFragment());
		ft.commit();
	}

	/**
	 * Created on first request and cached in mInvitesFragment; getUpdatesFragment follows the same
	 * pattern.
	 */
	private Fragment getInvitesFragment() {
		if (mInvitesFragment == null) {
			mInvitesFragment = new BlockedInvitesFragment();
		}
		return mInvitesFragment;
	}

	private Fragment getUpdatesFragment() {
		if (mUpdatesFragment == null) {
			mUpdatesFragment = new BlockedUpdatesFragment();
		}
		return mUpdatesFragment;
	}

	@Override
	public void onSelectOption(int option) {
		final android.app.FragmentManager fm = getFragmentManager();
		final android.app.FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = null;
		// Option 0 maps to invites and 1 to updates, matching the fragment placed first in
		// onCreate.
		switch (option) {
		case 0:
			fragment = getInvitesFragment();
			break;
		case 1:
			fragment = getUpdatesFragment();
			break;
		default:
			fragment = null;
			break;
		}

		ft.replace(R.id.fragment_container, fragment);
		showContent();
		ft.commit();
		// rebuild the options menu
		invalidateOptionsMenu();
	}
}
