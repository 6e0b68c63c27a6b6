/*
 * Robolectric tests of the static AndroidHelper entry points that the native game calls:
 * coordinate expressions, sound playback from assets, string commands, opening a URI, and the back
 * key. Each test starts the game through Host.start and runs Host.settle or the main looper
 * wherever the helper posts its work.
 */
package ru.dalnoto.cocos2dxtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

/** The calls that the native game makes through AndroidHelper, and the keys. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	/**
	 * Formats the CPoint that calcCoords returns as "x,y".
	 */
	static String coords(String expr) {
		CPoint p = AndroidHelper.calcCoords(expr);
		return p.x + "," + p.y;
	}

	@Test
	public void coordinatesUseTheScreenAndBannerSizes() throws Exception {
		cocos2dxtest game = Host.start();
		game.showAdMob();
		assertEquals("800x480", AndroidHelper.getScreenSize());
		// On an 800x480 screen with the default 320x50 banner, center-width/2 is 400-160=240 and
		// bottom-height is 480-50=430. A missing y and words it does not know read as 0.
		assertEquals("240,430", coords("center-width/2,bottom-height"));
		assertEquals("0,0", coords("left,top"));
		assertEquals("790,0", coords("right-10"));
		assertEquals("0,0", coords("nonsense,+"));
	}

	@Test
	public void soundsPlayFromTheAssets() throws Exception {
		Host.start();
		// Host gives every media source a 1000 ms duration, but a file that is not in the assets
		// must report 0.
		assertEquals(1000, AndroidHelper.getMp3Duration("silence.mp3"));
		assertEquals(0, AndroidHelper.getMp3Duration("missing.mp3"));
		// Sound arguments are "file,volume,loop": volume 0.5 and loop 1 play in a loop. The next
		// call must release the first player before starting its own.
		AndroidHelper.playSoundFile("silence.mp3,0.5,1");
		Host.settle();
		MediaPlayer first = AndroidHelper.player;
		assertTrue(first.isPlaying() && first.isLooping());
		assertEquals(0.5f, shadowOf(first).getLeftVolume(), 0);
		AndroidHelper.playSoundFile("silence.mp3,0.5,0");
		Host.settle();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		MediaPlayer second = AndroidHelper.player;
		assertTrue(second.isPlaying() && !second.isLooping());
		// Two seconds pass the 1000 ms duration, so a player that does not loop has stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(second.isPlaying());
		// A missing file still releases the current player and leaves none.
		AndroidHelper.playSoundFile("missing.mp3,0.5,0");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
		assertNull(AndroidHelper.player);
		// A missing field or a volume that is not a number must throw a RuntimeException.
		for (String malformed : new String[] {"silence.mp3", "silence.mp3,loud,0"}) {
			try {
				AndroidHelper.playSoundFile(malformed);
				fail(malformed);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void commandsAnswerFromTheGameStateAndAct() throws Exception {
		cocos2dxtest game = Host.start();
		// Command names match in any letter case and an unknown command is returned as is; the
		// game's flags decide the 0 and 1 answers.
		assertEquals("1", AndroidHelper.execCmd("EnableInApp"));
		assertEquals("0", AndroidHelper.execCommand("isPremium"));
		assertEquals("1", AndroidHelper.execCommand("getadvstatus"));
		game.enableInApp = false;
		game.mIsPremium = true;
		assertEquals("0", AndroidHelper.execCommand("enableInApp"));
		assertEquals("1", AndroidHelper.execCommand("isPremium"));
		assertEquals("hello", AndroidHelper.execCommand("hello"));
		assertEquals("vibrate", AndroidHelper.execCmd("vibrate"));
		Host.settle();
		assertEquals(100, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// stopadv must start the purchase flow with request code 10001.
		assertEquals("stopadv", AndroidHelper.execCommand("stopadv"));
		assertEquals(10001, shadowOf(game).getLastIntentSenderRequest().requestCode);
		// hideAdvs(false) turns ads off with no native call; hideAdvs(true) must log the test1
		// native call.
		AndroidHelper.hideAdvs(false);
		assertFalse(game.adEnabled || Host.logged("game", "test1"));
		assertEquals("0", AndroidHelper.execCommand("getAdvStatus"));
		AndroidHelper.hideAdvs(true);
		assertTrue(Host.logged("game", "makeNativeCall: test1"));
	}

	@Test
	public void openUriStartsAView() throws Exception {
		cocos2dxtest game = Host.start();
		AndroidHelper.openUri("http://example.org/x");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.org/x"), view.getData());
	}

	@Test
	public void onlyTheBackKeyQuits() throws Exception {
		cocos2dxtest game = Host.start();
		game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Only the back key kills the process.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
