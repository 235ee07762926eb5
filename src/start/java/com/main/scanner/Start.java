package com.main.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start, with Robolectric standing for the phone: it does the host's part, builds
 * MainActivity, runs the main looper in real time for -Dseconds (10 by default), then saves what
 * the window shows to target/start.png. -Dserver stores that server URL as the Settings tab does.
 * Run by the README's start command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** The phone's part: touch mode and the decoder for the two sounds; then MainActivity. */
	public static MainActivity launch(String server) {
		Context app = RuntimeEnvironment.getApplication();
		if (server != null) {
			app.getSharedPreferences("MAILSCANNER_SETTINGS", Context.MODE_PRIVATE).edit()
					.putString("server", server).commit();
		}
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		for (int sound : new int[] {R.raw.confirm, R.raw.cancel}) {
			ShadowMediaPlayer.addMediaInfo(
					DataSource.toDataSource(app, Uri.parse("android.resource://com.main.scanner/" + sound)),
					new ShadowMediaPlayer.MediaInfo(200, 0));
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = launch(System.getProperty("server"));
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 10);
		while (System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png);
	}
}
