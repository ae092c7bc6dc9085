/*
 * Shows the user's own avatar, with a footer action and a right-hand slide menu to replace it,
 * plus a slide-menu bottom item that sends an avatar change request to the model. The image view
 * is bound to the model's avatar through mMonitor, which is active only between onResume and
 * onPause. Replacing, from footer action 0 or the slide menu's single row, opens
 * ProfileIconSourceActivity. The slide menu is filled once after the first layout pass and again
 * each time the hardware menu button opens it.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.User;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.fragments.SlideMenuFragment;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity shows the users current avatar image, with the option to
 * replace or remove it.
 */
public class AvatarViewerActivity extends ChildActivity implements FooterActionBar.FooterActionBarListener {

	/**
	 * Field initializers run in order at construction, so mModel exists before mMonitor, whose run
	 * reads it.
	 */
	private final BbmdsModel mModel = Alaska.getBbmdsModel();

	/**
	 * The image view to display the bitmap of the loaded avatar image.
	 */
	private ObservingImageView mAvatar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Ln.lc("onCreate", AvatarViewerActivity.class);
		SlidingMenu sm = getSlidingMenu();
		// Set whether the Sliding Menu displays on the Right/Left or both
		// sides.
		sm.setMode(SlidingMenu.RIGHT);
		// Set the View Activity that will sit behind the Sliding Menu.
		setContentView(R.layout.activity_avatar_viewer);
		final RelativeLayout root = (RelativeLayout) this.findViewById(R.id.avatar_viewer_root);
		// Deferred to the first layout pass and removed at once, so this fill happens a single
		// time.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Set the Sliding Menu content.
				createRightSlideMenu(getSlideMenuFragment());
			}
		});
		FooterActionBar footerActionBar = (FooterActionBar) findViewById(R.id.footer_action_bar);
		// The id 0 given here is the one onAction matches to open the replace screen.
		footerActionBar.addAction(new ActionBarItem(this, R.drawable.ic_menu_avatar, R.string.replace_picture), 0);
		footerActionBar.setFooterActionBarListener(this);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle(getResources().getString(R.string.my_menu_image));
		}
		mAvatar = (ObservingImageView) this.findViewById(R.id.avatar);
		mAvatar.setLimitedLengthAnimation(false);
		// Enable and build the drawing cache of the image view.
		mAvatar.setDrawingCacheEnabled(true);
		mAvatar.buildDrawingCache(true);
		// Refills the menu's items and listeners before every open, then shows it.
		setOnHardwareMenuButtonClickListerner(new SlidingActivity.OnHardwareMenuButtonClickListener() {
			@Override
			public void onHardwareMenuButtonClicked() {
				final SlideMenuFragment menu = getSlideMenuFragment();
				createRightSlideMenu(menu);
				showSecondaryMenu();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ln.lc("onResume", AvatarViewerActivity.class);
		// Activation needs mAvatar, which onCreate has set by the time onResume runs.
		mMonitor.activate();
	}

	@Override
	protected void onPause() {
		// Paired with activate in onResume, so observation covers only the resumed period.
		mMonitor.dispose();
		Ln.lc("onPause", AvatarViewerActivity.class);
		super.onPause();
	}

	@Override
	public void onBackAction() {
		this.finish();
	}

	/**
	 * Overflow opens the same menu without refilling it and relies on an earlier fill from the
	 * layout pass or the menu button.
	 */
	@Override
	public void onOverflowAction() {
		showSecondaryMenu();
	}

	@Override
	public void onAction(int id) {
		switch (id) {
		case 0:
			onReplacePicture();
			break;
		default:
			break;
		}
	}

	private void onReplacePicture() {
		startActivity(new Intent(this, ProfileIconSourceActivity.class));
	}

	private void createRightSlideMenu(final SlideMenuFragment menu) {
		final List<SlideMenuFragment.SlideMenuItem> items = new ArrayList<SlideMenuFragment.SlideMenuItem>();
		items.add(new SlideMenuFragment.SlideMenuItem(R.drawable.ic_menu_edit, getString(R.string.replace_picture), null, false));
		menu.setItems(items);
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list holds one row, so any position means replace picture.
				Ln.gesture("slide menu onItemClick", AvatarViewerActivity.class);
				showContent();
				onReplacePicture();
			}
		});
		menu.setBottomItem(new SlideMenuFragment.SlideMenuItem(R.drawable.ic_icon_delete, getString(R.string.remove_picture), null, false));
		menu.setOnBottomItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Ln.gesture("bottom item onItemClick", AvatarViewerActivity.class);
				showContent();
				// Sends the request without a confirmation step; nothing here updates mAvatar
				// directly.
				mModel.send(BbmdsModel.Msg.requestChangeAvatar("", ""));
			}
		});
		menu.notifyDataSetChanged();
	}

	/**
	 * Monitor changes of the users avatar image and reload the image view to
	 * show the new image.
	 */
	private final ObservableMonitor mMonitor = new ObservableMonitor() {
		@Override
		protected void run() {
			// Reads the current user on every run, so a changed avatar hash selects the new image.
			final User mUser = mModel.getMyUser();
			mAvatar.setObservableImage(mModel.getAvatar(mUser.uri, mUser.avatarHash));
		}
	};
}
