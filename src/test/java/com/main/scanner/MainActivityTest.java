/*
 * Drives each job of the app under Robolectric through the activity that Start.launch builds:
 * tabs, scan entry, history, search, settings and the heartbeat. Scans are stored in the
 * "MAILSCANNER" preferences under the key "number@yyyy-MM-dd HH:mm:ss", with a value ending in
 * "@Y" once sent and in "@N" while not sent. Tests that need a server that answers start a
 * ScanServer on a free loopback port, and the After method stops it. The helpers run the main
 * looper after each action, so work the action posts is done before the test checks anything.
 */
package com.main.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import scanserver.ScanServer;

/** Each job of the app, through MainActivity as the start builds it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Set by each test through Start.launch; every page helper reads from it, so a test must
	 * launch before it calls them.
	 */
	private MainActivity activity;
	private ScanServer server;

	@After
	public void stopServer() {
		// Null when the test used only closedPort, so there is nothing to stop.
		if (server != null) server.stop();
	}

	@Test
	public void startShowsThreeTabsAndDropsScansOf30Days() throws Exception {
		// These two stored scans sit on either side of the cutoff. The one from 30 days ago at
		// 23:00 is dropped and the one from 29 days ago at 09:00 is kept, so age goes by calendar
		// day and not by hours.
		store("111111@" + daysAgo(30) + " 23:00:00", "a@Y");
		store("222222@" + daysAgo(29) + " 09:00:00", "b@Y");
		// The heartbeat fails quickly against a port nobody listens on, with no network needed.
		activity = Start.launch(closedPort());
		TabLayout tabs = activity.findViewById(R.id.tab_layout);
		ViewPager pager = activity.findViewById(R.id.pager);
		assertEquals(3, tabs.getTabCount());
		assertEquals("Scan History Settings", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText()
				+ " " + tabs.getTabAt(2).getText());
		// Checks the link between tabs and pager both ways: a selected tab moves the pager, and a
		// moved pager selects the tab.
		select(1);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		assertEquals(2, tabs.getSelectedTabPosition());
		assertEquals("[222222@" + daysAgo(29) + " 09:00:00]", scans().getAll().keySet().toString());
	}

	@Test
	public void cancelPlaysItsSoundAndClearsTheScan() throws Exception {
		activity = Start.launch(closedPort());
		// The trimmed form of "100001234567" is "123456", and it appears in textView5 once the
		// text is set, before any button is pressed.
		input(page(0), R.id.editText, "100001234567");
		assertEquals("123456", text(page(0), R.id.textView5));
		page(0).findViewById(R.id.button3).performClick();
		// Reads the fragment's private MediaPlayer; Start.launch registered both sounds with
		// ShadowMediaPlayer so they can play.
		assertTrue(playing("cancelMedia"));
		assertEquals("", text(page(0), R.id.editText));
		assertEquals("", text(page(0), R.id.textView5));
	}

	@Test
	public void confirmChecksTheCodeAndStoresAGoodOne() throws Exception {
		activity = Start.launch(closedPort());
		scan("");
		assertEquals("Barcode field is empty", dialogMessage());
		scan("10000A123456");
		assertEquals("Could not process scanned number. Please try again", dialogMessage());
		scan("12345");
		assertEquals("Could not process scanned number. Please try again", dialogMessage());
		scan("100000000123");
		assertEquals("Could not process scanned number. Please try again", dialogMessage());
		assertTrue(scans().getAll().isEmpty());

		scan("100001234567");
		assertTrue(playing("confirmMedia"));
		assertEquals(" saved to storage ", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(page(0), R.id.editText));
		assertEquals("", text(page(0), R.id.textView5));
		Map.Entry<String, ?> entry = scans().getAll().entrySet().iterator().next();
		// The key is the trimmed number, '@', and the save time to the second.
		String time = entry.getKey().substring("123456@".length());
		assertTrue(entry.getKey().startsWith("123456@") && time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The hash covers the device setting (its default here) followed by the time cut to 16
		// characters, "yyyy-MM-dd HH:mm", so seconds don't count. The value ends in "@N" because
		// the closed port kept the scan from being sent.
		assertEquals(BarcodeProcessor.md5("01-23-45-67-89-AB" + time.substring(0, 16)) + "@N", entry.getValue());
	}

	@Test
	public void historyListsScansNewestFirstWithTotals() throws Exception {
		store("111111@" + daysAgo(1) + " 11:00:00", "a@Y");
		store("222222@" + daysAgo(1) + " 12:30:00", "b@N");
		store("333333@" + daysAgo(2) + " 23:00:00", "c@Y");
		activity = Start.launch(closedPort());
		select(1);
		// Rows show the day as dd-MM-yyyy, while stored keys hold yyyy-MM-dd.
		String day = new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() - 86400000L));
		assertEquals("Total of last 30 days:   3", text(page(1), R.id.textviewTotal));
		// Only the stored value ending in "@N" counts as offline.
		assertEquals("Total Offline               :   1", text(page(1), R.id.textviewTotalOffline));
		// Newest first: 12:30 yesterday comes before 11:00 yesterday, which comes before the scan
		// from two days ago. An unsent row is red and a sent row is black.
		assertTrue(row(0).startsWith("222222 ") && row(0).endsWith(day + " 12:30:00"));
		assertEquals(Color.RED, cell(0).getCurrentTextColor());
		assertTrue(row(1).startsWith("111111 ") && row(1).endsWith(day + " 11:00:00"));
		assertEquals(Color.BLACK, cell(1).getCurrentTextColor());
		assertTrue(row(2).startsWith("333333 "));
		assertEquals(3, rows().getChildCount());

		select(0);
		// A scan made on the Scan tab goes to the top of History and, being unsent, raises the
		// offline count from 1 to 2.
		scan("100001234567");
		select(1);
		assertEquals(4, rows().getChildCount());
		assertTrue(row(0).startsWith("123456 "));
		assertEquals("Total Offline               :   2", text(page(1), R.id.textviewTotalOffline));
	}

	@Test
	public void searchShowsOnlyTheMatchingRows() throws Exception {
		store("111111@" + daysAgo(1) + " 10:00:00", "a@Y");
		store("222222@" + daysAgo(2) + " 10:00:00", "b@Y");
		store("111111@" + daysAgo(3) + " 10:00:00", "c@Y");
		activity = Start.launch(closedPort());
		// The search runs while the Scan tab is shown, and the History page is already built.
		search("111111");
		assertEquals(2, rows().getChildCount());
		assertTrue(row(0).startsWith("111111 ") && row(1).startsWith("111111 "));
		select(1);
		search("999999");
		assertEquals("No match found", dialogMessage());
		search("");
		// An empty search brings back all three rows.
		assertEquals(3, rows().getChildCount());
	}

	@Test
	public void settingsAreStoredRestoredAndUsedByTheHeartbeat() throws Exception {
		String closed = closedPort();
		activity = Start.launch(closed);
		select(2);
		// The server stored by Start.launch is shown, next to the default device and timeout.
		assertEquals(closed, text(page(2), R.id.editText2));
		assertEquals("01-23-45-67-89-AB", text(page(2), R.id.editText3));
		assertEquals("30", text(page(2), R.id.editText4));
		assertEquals(closed, SettingsFragment.getSettings().get("server"));
		// Waits for the first heartbeat result so later changes don't race with it.
		waitFor(() -> activity.getBarcode() != null);

		// Port 0 lets the system pick a free port; the empty message means no server message.
		server = new ScanServer(0, "");
		input(page(2), R.id.editText2, server.getUrl());
		input(page(2), R.id.editText3, "AA-BB");
		input(page(2), R.id.editText4, "45");
		page(2).findViewById(R.id.settings_confirm_btn).performClick();
		assertEquals("Settings Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("AA-BB", SettingsFragment.getSettings().get("device"));
		SharedPreferences settings = activity.getSharedPreferences("MAILSCANNER_SETTINGS", Context.MODE_PRIVATE);
		// Confirm stores all three fields as strings in "MAILSCANNER_SETTINGS", and the device
		// also goes into SettingsFragment's settings map.
		assertEquals(server.getUrl() + " AA-BB 45", settings.getString("server", null) + " "
				+ settings.getString("device", null) + " " + settings.getString("timeout", null));
		input(page(2), R.id.editText2, "http://elsewhere/");
		// Cancel puts the field back to the last saved value.
		page(2).findViewById(R.id.settings_cancel_btn).performClick();
		assertEquals(server.getUrl(), text(page(2), R.id.editText2));

		// Saving doesn't trigger a heartbeat, so the status stays OFFLINE until the looper clock
		// is moved forward and the next scheduled one reaches the new server.
		assertEquals("OFFLINE", text(page(2), R.id.textView4));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> "OK".equals(activity.getBarcode().getStatus()));
		// The extra two seconds let the screen's posted refresh show the new status.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("ONLINE", text(page(2), R.id.textView4));
	}

	@Test
	public void heartbeatShowsOnlineAndTheServerMessage() throws Exception {
		server = new ScanServer(0, "Pickup at 4");
		activity = Start.launch(server.getUrl());
		waitFor(() -> activity.getBarcode() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("ONLINE", text(page(0), R.id.textView4));
		// The Scan and History pages each show the status in their own view.
		assertEquals("ONLINE", text(page(1), R.id.textView14));
		View alert = page(0).findViewById(R.id.imageView4);
		// A non-empty server message makes the alert icon visible, and tapping it shows the
		// message.
		assertEquals(View.VISIBLE, alert.getVisibility());
		alert.performClick();
		assertEquals("Pickup at 4", dialogMessage());
	}

	@Test
	public void heartbeatWithTheServerDownShowsOffline() throws Exception {
		activity = Start.launch(closedPort());
		waitFor(() -> activity.getBarcode() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TextView online = page(0).findViewById(R.id.textView4);
		assertEquals("OFFLINE", online.getText().toString());
		assertEquals(Color.WHITE, online.getCurrentTextColor());
	}

	@Test
	public void goodScanIsSentAtOnceAndMarkedSent() throws Exception {
		server = new ScanServer(0, "");
		activity = Start.launch(server.getUrl());
		waitFor(() -> activity.getBarcode() != null);
		scan("100001234567");
		// With the server up, the saved scan turns to "@Y" without waiting for a heartbeat, and
		// its JSON reached the server.
		waitFor(() -> scans().getAll().values().iterator().next().toString().endsWith("@Y"));
		assertTrue(server.batches.get(0).contains("\"barc\":\"123456\""));
	}

	@Test
	public void unsentScansGoUpInOneBatchAfterTheNextHeartbeat() throws Exception {
		store("111111@" + daysAgo(1) + " 10:00:00", "a@N");
		store("222222@" + daysAgo(1) + " 11:00:00", "b@N");
		activity = Start.launch(closedPort());
		waitFor(() -> activity.getBarcode() != null);
		server = new ScanServer(0, "");
		// Points the settings at the live server directly, with no UI, so nothing is sent until
		// the next heartbeat.
		activity.getSharedPreferences("MAILSCANNER_SETTINGS", Context.MODE_PRIVATE).edit()
				.putString("server", server.getUrl()).commit();
		assertFalse(scans().getAll().toString().contains("@Y"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> !scans().getAll().toString().contains("@N"));
		// Both unsent scans went up in a single act=2 request.
		assertEquals(1, server.batches.size());
		assertTrue(server.batches.get(0).contains("111111") && server.batches.get(0).contains("222222"));
	}

	@Test
	public void screensThatGoStopPollingAndReleaseTheirSounds() throws Exception {
		activity = Start.launch(closedPort());
		Fragment scan = fragment(0), history = fragment(1);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
		Fragment settings = fragment(2);
		assertTrue(polling(activity) && polling(history) && polling(settings));
		assertFalse(polling(scan));
		// The torn-down Scan page has no pending refresh, and its sound has been released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) field(scan, "confirmMedia")).getState());
		// Recreating the activity destroys every screen, so none of them keeps a posted refresh.
		activity.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(polling(activity) || polling(history) || polling(settings));
	}

	private static String closedPort() throws IOException {
		// Binds a free loopback port and closes it when the try block ends, which leaves a URL
		// that refuses connections.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	private static String daysAgo(int days) {
		// Subtracts whole 24-hour spans from now and formats the local date in the same form as
		// the date part of a stored key.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	private static void store(String key, String value) {
		// commit writes synchronously, so the activity sees the scan at launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("MAILSCANNER", Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	private SharedPreferences scans() {
		return activity.getSharedPreferences("MAILSCANNER", Context.MODE_PRIVATE);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, running the looper and sleeping 10 ms each time, about 5 seconds
		// of real time for the network work to finish. The final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private void select(int tab) {
		((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment fragment(int position) {
		ViewPager pager = activity.findViewById(R.id.pager);
		// Returns the fragment the pager already holds for that position, so the tests act on the
		// live page.
		return (Fragment) pager.getAdapter().instantiateItem(pager, position);
	}

	private View page(int position) {
		return fragment(position).getView();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the looper after setting the text so whatever the change posts is done before the
	 * caller checks.
	 */
	private static void input(View page, int id, String text) {
		((TextView) page.findViewById(id)).setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void scan(String code) {
		input(page(0), R.id.editText, code);
		// button2 is the confirm button on the Scan page.
		page(0).findViewById(R.id.button2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void search(String code) {
		input(page(1), R.id.searchText, code);
		page(1).findViewById(R.id.search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TableLayout rows() {
		return page(1).findViewById(R.id.main_table2);
	}

	private TextView cell(int row) {
		// The first cell of a row holds the whole text the tests match on.
		return (TextView) ((TableRow) rows().getChildAt(row)).getChildAt(0);
	}

	private String row(int row) {
		return cell(row).getText().toString();
	}

	private static String dialogMessage() {
		// Reads the message of the most recent alert dialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private boolean playing(String sound) throws Exception {
		return ((MediaPlayer) field(fragment(0), sound)).isPlaying();
	}

	/** Whether the screen's serverHandler still holds a posted refresh. */
	private static boolean polling(Object screen) throws Exception {
		// A posted refresh is a message with what code 0 on the screen's serverHandler.
		return ((Handler) field(screen, "serverHandler")).hasMessages(0);
	}
}
