/*
 * Shows one dialog-style fragment picked by an action code. initView passes getAction() and
 * getMapData() into switchFragment, which builds the matching fragment and swaps it into the
 * activity's frame. The back key is kept from its default handling. onStop runs a delayed check
 * that closes the scan connection once the app is no longer in the foreground.
 */
package com.dalmelia.apdemo.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.braind.fragments.SetingWifiFragment;
import com.dalmelia.apdemo.sri.view.SyncDefaultRobotFileFragment;
import com.dalmelia.apdemo.sri.view.SyncRobotFileFragment;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.appUpdate.view.UpdateAppFrengment;

public class FragmentDialogActivity extends BaseActivity {

	/**
	 * Holds the fragment built by the most recent switchFragment call; an action that matches none
	 * of the constants leaves its earlier value in place.
	 */
	Fragment fragment;
	@Override
	public void init() {
		setContentView(Utils.getResourceIdByName("R.layout.fragment_dialog_activity"));
	}

	@Override
	public void initView() {
		// The action code picks the fragment; the string from getMapData is the argument for the
		// sync and update fragments.
		switchFragment(getAction(), getMapData());
	}

	@Override
	public void initData() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The check runs on its own thread after 500 ms, so another screen of this app can reach
		// the foreground first; closeScan runs only if isAppOnForeground still reports false.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (!Utils.isAppOnForeground(ScanQRAsyncTask.getAsyncTask().mContext)) {
					//关闭socket
					LogMgr.d("#### FragmentDialogActivity:on background disconnectAll");
					ScanQRAsyncTask.getAsyncTask().closeScan();
				}

			};
		}.start();
	}

	public void switchFragment(int action,
			String args) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		// Both wifi actions build the same SetingWifiFragment with a null argument; the F12
		// variant also gives it a prompt text loaded from string resources.
		if (action == DialogFragmentConstants.FRAGMENT_WIFI_SETING) {
			fragment = SetingWifiFragment.newInstance(null);
		} else if (action == DialogFragmentConstants.FRAGMENT_SYNC_VOICE) {
			fragment = SyncRobotFileFragment.newInstance(args);
		} else if (action == DialogFragmentConstants.FRAGMENT_SYNC_DEFAULT_VOICE) {
			fragment = SyncDefaultRobotFileFragment.newInstance(args);
		} else if (action == DialogFragmentConstants.FRAGMENT_WIFI_SETING_F12){
			fragment = SetingWifiFragment.newInstance(null);
			String msg = getResources().getString(Utils.getResourceIdByName("R.string.txt_f_is_connect_wifi"));
			((SetingWifiFragment)fragment).setMessage(msg);
		} else if (action == DialogFragmentConstants.FRAGMENT_APP_UPDATE){
			fragment = UpdateAppFrengment.newInstance(args);
		}

		transaction.replace(Utils.getResourceIdByName("R.id.fragemtn_dialog_activity_frame"), fragment);
		transaction.show(fragment);
		// commit schedules the transaction on the fragment manager instead of running it at once.
		transaction.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super keeps back from its default handling, so the
		// dialog cannot be left this way; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
