/*
 * Hosts the Scan, History and Settings tabs in a pager and keeps a server status loop running.
 * Every 30 s serverHandler runs checkServerIsReachable, which sends a device hash plus the current
 * time and version code. Its callback stores the returned barcode, copies reachability into
 * wifiEnabled and, when reachable, calls sendToServer. sendToServer submits stored codes flagged
 * N, and its callback passes the codes the server reports back to updateMailBoxCodes, which flags
 * them Y. Entries 30 or more days old are purged once in onCreate, and ScanFragment reads
 * getBarcode and calls clearOnCreateCalled on this activity.
 */
package com.main.scanner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MainActivity extends AppCompatActivity {
	private static final String TAG = "MainActivity";
	private final Handler handler = new Handler();
	private ViewPager viewPager;
	private boolean isServerReachable;
	public boolean onCreateCalled = false;
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private final Handler serverHandler = new Handler();
	/**
	 * Set from each server check result and by the two runnables below. It gates sendToServer and
	 * is what isOnline reports.
	 */
	private boolean wifiEnabled = false;
	private boolean wifiConnected;
	private boolean mobileConnected;
	private boolean networkStatus;
	private final Handler wifiHandler = new Handler();
	/**
	 * Latest result of the server check, replaced on every reply; ScanFragment polls it through
	 * getBarcode.
	 */
	private Barcode barcode;
	private final int DAYS = 30; // number of days to retain saved mailbox codes


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		Log.d("App", "Test");
		onCreateCalled = true; //this variable is used to avoid repainting the fields
		TabLayout tabLayout = findViewById(R.id.tab_layout);
		tabLayout.addTab(tabLayout.newTab().setText("Scan"));
		tabLayout.addTab(tabLayout.newTab().setText("History"));
		tabLayout.addTab(tabLayout.newTab().setText("Settings"));
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		viewPager = findViewById(R.id.pager);
		final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

		viewPager.setAdapter(adapter);
		// Keeps the tab indicator in step when the user swipes between pages.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		// History is page index 1. It is redrawn on selection only after clearOnCreateCalled has
		// cleared onCreateCalled, which happens once a barcode is saved.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {

				if (position == 1) {
					HistoryFragment frag = (HistoryFragment) adapter.instantiateItem(viewPager, 1);
					if (null != frag) {
						if (!onCreateCalled) {
							frag.displayHistory();
						}
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// A tab tap moves the pager to the page with the same index.
		tabLayout.setOnTabSelectedListener(new TabSelectedListener());
		hideKeyboard();
		// This runs before the first posted server check, so entries it removes are never picked
		// up by sendToServer.
		removeOldMailboxFromHistory();
		// A delay of 0 runs the first check on the next main-loop pass. The runnable then reposts
		// itself every 30000 ms (30 s) until onDestroy removes it.
		serverHandler.postDelayed(new Runnable() {
			public void run() {
				checkServerIsReachable();
				//run every 30 seconds
				serverHandler.postDelayed(this, 30000);
			}
		}, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	class TabSelectedListener implements TabLayout.OnTabSelectedListener {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			viewPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {

		}
	}

	class WifiDisabledRunnable implements Runnable {
		@Override
		public void run() {
			wifiEnabled = false;
		}
	}

	class WifiEnabledRunnable implements Runnable {
		@Override
		public void run() {
			wifiEnabled = true;
		}
	}

	private void hideKeyboard() {

	}

	public void clearOnCreateCalled() {
		onCreateCalled = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		// Drops the self-reposting 30 s runnable; without this the check loop would keep running
		// after the activity is gone.
		serverHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}


	/**
	 * Does nothing unless the last server check succeeded. Unprocessed codes are gathered from the
	 * MAILSCANNER store and sent in one task together with a hash of the device ID.
	 */
	private void sendToServer() {
		if (wifiEnabled) {
			SharedPreferences pref = getSharedPreferences("MAILSCANNER_SETTINGS", 0);
			final String deviceID = pref.getString("device", "01-23-45-67-89-AB");
			final String url = pref.getString("server", "https://mailserver.example/admin/index.php?r=webservice/scan");
			final SharedPreferences barcodePref = getSharedPreferences("MAILSCANNER", 0);
			final List<String> barCodes = new LinkedList<String>();
			Map<String, ?> map = barcodePref.getAll();
			Set<? extends Map.Entry<String, ?>> set = map.entrySet();
			for (Map.Entry<String, ?> s : set) {
				String key = s.getKey();
				String val = s.getValue().toString();
				//if it has not been previously processed then send to server
				String[] vals = val.split("@");
				// Values are read as hash@flag. A key is queued only when the part after the first
				// @ is exactly N, so "h@N" is sent and "h@Y" is skipped.
				String proc = vals[1];
				if ("N".equals(proc)) barCodes.add(key);
			}
			// With no pending codes, no task is created and only a log line is written.
			if (barCodes.size() > 0) {
				BarcodeProcessor bp = BarcodeProcessor.INSTANCE();
				String hash = null;
				String json = null;
				// If hashing throws, hash and json stay null and are still handed to the task.
				try {
					hash = bp.createHashString(deviceID);
					json = bp.buildJSONData(barCodes);
				} catch (NoSuchAlgorithmException e) {

					e.printStackTrace();
				}
				final SubmitServerTask serverTask = new SubmitServerTask();
				serverTask.setContext(getApplicationContext());
				serverTask.setDependencies(hash, json);
				serverTask.setOnServerListener(new OnServerListener() {
					@Override
					public void onStatusReceive(String status) {
						// barCodes is the same list that was sent, so only keys from this batch
						// can be flagged.
						updateMailBoxCodes(barcodePref, barCodes, serverTask.getProcessedBarCodes());
					}
				});
				serverTask.execute(url);
			} else {
				Log.d(TAG, "Nothing to send to server");
			}

		}
	}

	private void checkServerIsReachable() {
		SharedPreferences pref = getSharedPreferences("MAILSCANNER_SETTINGS", 0);
		final String url = pref.getString("server", "https://mailserver.example/admin/index.php?r=webservice/scan");
		final String deviceID = pref.getString("device", "01-23-45-67-89-AB");
		BarcodeProcessor bp = BarcodeProcessor.INSTANCE();
		bp.setActivityContext(getApplicationContext());

		final SubmitServerTask serverTask = new SubmitServerTask();
		serverTask.setContext(getApplicationContext());
		serverTask.setAction("1"); //this is the action here
		try {
			// The payload is a small JSON object holding the current date and time and the app
			// version code.
			serverTask.setDependencies(bp.createHashString(deviceID), "{\"time\":\"" + Util.getCurrentDateAndTime() + "\", \"version\":\"" + BuildConfig.VERSION_CODE + "\"}");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		serverTask.setOnServerListener(new OnServerListener() {
			@Override
			public void onStatusReceive(String status) {
				barcode = serverTask.getBarcode();
				isServerReachable = serverTask.getTaskStatus();
				// Copying the result here makes sendToServer and isOnline follow the most recent
				// check.
				wifiEnabled = isServerReachable;
				Log.d(TAG, "Is Server reachable ?....." + isServerReachable);
				if (isServerReachable)
					sendToServer();
			}
		});
		serverTask.execute(url);
	}

	public boolean isOnline() {
		return wifiEnabled;
	}

	/**
	 * For each code the server reports, the first sent key whose part before @ equals it has its
	 * flag rewritten to Y, keeping the stored hash. Example: code "123456", key "123456@d" with
	 * value "h@N" becomes "h@Y". An empty list returns before any edit.
	 */
	private void updateMailBoxCodes(SharedPreferences pref, List<String> barCodes, ArrayList<String> processedBarCodes) {
		if (processedBarCodes.isEmpty()) {
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		Map<String, ?> map = pref.getAll();
		for (String bc : processedBarCodes) {
			for (String key : barCodes) {
				String barc = key.split("@")[0];
				if (bc.equals(barc)) {
					String val = map.get(key).toString();
					String hash = val.split("@")[0];
					//change the status to Y and modify editor
					editor.putString(key, hash + "@" + "Y");
					// Stops at the first matching key, so if two sent keys share a code with
					// different dates, only the earlier one in the list is flagged.
					break;
				}
			}
		}
		editor.commit();
	}

	/**
	 * Keys are read as code@date, and the date part goes to Util.getNumberOfDays. An age of 30 or
	 * more days removes the entry; 29 keeps it. Removals are staged in the editor and applied by
	 * commit after the loop.
	 */
	private void removeOldMailboxFromHistory() {
		SharedPreferences barcodePref = getSharedPreferences("MAILSCANNER", 0);
		SharedPreferences.Editor editor = barcodePref.edit();
		Map<String, ?> map = barcodePref.getAll();
		Set<? extends Map.Entry<String, ?>> set = map.entrySet();
		boolean any = false;
		for (Map.Entry<String, ?> s : set) {
			String key = s.getKey();
			String date = key.split("@")[1];
			long days = Util.getNumberOfDays(date);
			if (days >= DAYS) {
				any = true;
				editor.remove(key);
			}
		}
		editor.commit();
		if (any) Log.d(TAG, "older records have been removed.........");
	}

	/**
	 * Returns null until the first server reply arrives.
	 */
	public Barcode getBarcode() {
		return barcode;
	}


}
