/*
 * Launches BarCraft under Robolectric through StartApp with a fake billing binder, then checks
 * what startup shows and logs, the device-info helpers, and the two screens the app opens for
 * result. Each for-result screen is expected to open once even when asked twice, to report a
 * canceled result to the native layer with its request code, and then to open again.
 */
package com.quarenor.bashyourlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.PlayBillingService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import nativelayer.ShadowBarCraft;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarCraftTest {
	private ActivityController<BarCraft> controller;
	private BarCraft app;

	@Before
	public void launch() {
		// StartApp resets static state and routes the billing bind intent to a fresh fake service
		// before each test.
		controller = StartApp.launch(new PlayBillingService(RuntimeEnvironment.getApplication()));
		app = controller.get();
	}

	static boolean logged(String tag, String msg) {
		// True when any log line under the tag contains msg as a substring.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(msg));
	}

	@Test
	public void startShowsGlViewAndStartsServices() {
		Object view = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(Cocos2dxGLSurfaceView.getInstance(), view);
		// The chooser and its size fields are read by reflection under these exact names.
		Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
		String sizes = "";
		for (String c : new String[] {"Red", "Green", "Blue", "Alpha", "Depth", "Stencil"}) {
			// Appends each size and then a space, in red, green, blue, alpha, depth, stencil
			// order, hence the trailing space in the expected string.
			sizes += ReflectionHelpers.getField(chooser, "m" + c + "Size") + " ";
		}
		assertEquals("5 6 5 0 16 8 ", sizes);
		// Startup is expected to have logged billing setup success, an analytics session and the
		// Google+ client builder.
		assertTrue(logged("GooglePlayIABPlugin", "Setup successful."));
		assertTrue(logged("FlurryAgent", "session started"));
		assertTrue(logged(BarCraft.TAG, "Google+ Create GoogleApiClient.Builder!"));

		controller.pause().stop().destroy();
		// Destroying the activity is expected to unbind exactly one service connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void deviceInfoIsModelAndRelease() {
		ShadowBuild.setModel("X1");
		ShadowBuild.setVersionRelease("9");
		// Model and release are joined with two spaces before the label.
		assertEquals("X1  SystemInfo:9", BarCraft.getDeviceInfo());
	}

	@Test
	public void macIdIsFirstLineOfWlan0Address() throws Exception {
		File address = new File("/sys/class/net/wlan0/address");
		// Reads the real host file, so the expected value is null when the file is absent,
		// unreadable or empty.
		List<String> lines = address.canRead() ? Files.readAllLines(address.toPath()) : List.of();
		assertEquals(lines.isEmpty() ? null : lines.get(0).trim(), BarCraft.getMacID());
	}

	@Test
	public void youtubeVideoPlaysEmbedAndReportsItsEnd() {
		// The second call must start nothing while the first video screen is still pending.
		BarCraft.handleGamePlayerPlayYoutubeVideo("abc");
		BarCraft.handleGamePlayerPlayYoutubeVideo("abc");
		IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertNull(shadowOf(app).getNextStartedActivityForResult());
		assertEquals(YoutubeVideo.class.getName(), started.intent.getComponent().getClassName());
		// The video screen is started with request code 1 and type 1, which selects an embedded
		// video.
		assertEquals(1, started.requestCode);
		assertEquals("abc", started.intent.getStringExtra("videoKey"));
		assertEquals(1, started.intent.getIntExtra("type", 0));

		YoutubeVideo video = Robolectric.buildActivity(YoutubeVideo.class, started.intent).setup().get();
		WebView browser = video.findViewById(R.id.youtube);
		// The key is placed in the embed URL ahead of its autoplay query; the expected markup
		// keeps the double space after iframe.
		assertEquals("<html><body style=\"margin:0;padding:0\"><iframe  id=\"v\" width=\"320\" height=\"179\""
				+ " src=\"https://www.youtube.com/embed/abc%3fautoplay=1&rel=0\" frameborder=\"0\"></iframe></body></html>",
				shadowOf(browser).getLastLoadData().data);

		// A canceled video is reported as a login-failed event carrying request code 1, after
		// which a new video can start.
		shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(1)"), ShadowBarCraft.calls);
		BarCraft.handleGamePlayerPlayYoutubeVideo("def");
		assertEquals("def", shadowOf(app).getNextStartedActivityForResult().intent.getStringExtra("videoKey"));
	}

	@Test
	public void youtubeVideoLoadsUrlForType2ResumesAndRejectsOtherTypes() {
		// Type 2 loads the url extra directly instead of embedding a video.
		Intent page = new Intent(app, YoutubeVideo.class).putExtra("type", 2).putExtra("url", "https://example.org/");
		WebView browser = Robolectric.buildActivity(YoutubeVideo.class, page).setup().pause().stop().restart().resume().get()
				.findViewById(R.id.youtube);
		assertEquals("https://example.org/", shadowOf(browser).getLastLoadedUrl());
		// The pause, stop, restart and resume pass is expected to reach the WebView's onPause and
		// onResume.
		assertTrue(shadowOf(browser).wasOnPauseCalled() && shadowOf(browser).wasOnResumeCalled());

		// Any other type, here 3, is expected to log bad type under the tag Error.
		Robolectric.buildActivity(YoutubeVideo.class, page.putExtra("type", 3)).setup();
		assertTrue(logged("Error", "bad type"));
	}

	@Test
	public void webPageOpensForResultAndReportsItsEnd() {
		BarCraft.handleConnectUsInFacebook("https://example.org/us");
		BarCraft.handleConnectUsInFacebook("https://example.org/us");
		IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertNull(shadowOf(app).getNextStartedActivityForResult());
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		assertEquals(Uri.parse("https://example.org/us"), started.intent.getData());
		// The web page opens as ACTION_VIEW on the given URI with request code 2, and a repeat
		// call while it is open starts nothing.
		assertEquals(2, started.requestCode);

		shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		// The cancel is reported with code 2, the web page's request code.
		assertEquals(List.of("nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(2)"), ShadowBarCraft.calls);
		BarCraft.handleConnectUsInFacebook("https://example.org/us");
		assertEquals(2, shadowOf(app).getNextStartedActivityForResult().requestCode);
	}
}
