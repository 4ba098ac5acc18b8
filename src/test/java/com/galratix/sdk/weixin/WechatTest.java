/*
 * Drives Wechat against a WeChat package installed in Robolectric. Each test starts MainActivity,
 * registers, sends a request and reads it back with nextRequest. It then answers the request and
 * checks the UnitySendMessage lines logged under "Unity". The tests cover availability and the
 * registration broadcast, the login state and error mapping, and text, link and image shares with
 * their size limits. They also cover unreadable images that never reach WeChat.
 */
package com.galratix.sdk.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {
	/**
	 * Holds the PNGs written by png and is removed after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void startGame() {
		// Starting MainActivity before every test sets UnityPlayer.currentActivity, as
		// MainActivityTest checks.
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void findsWeChatOnceInstalledAndRegistersWithIt() throws Exception {
		// Before install there is no com.tencent.mm package, so WeChat is reported unavailable.
		// After registering, init's registration is the first broadcast sent.
		assertFalse(Wechat.isWeixinAvailable());
		registerWithWeChat();
		assertTrue(Wechat.isWeixinAvailable());
		assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void loginSendsTheDeviceAsStateAndReportsEachAnswerToWechatManager() throws Exception {
		registerWithWeChat();
		Wechat.auth("device-1");
		SendAuth.Req req = new SendAuth.Req(WeChatApp.nextRequest());
		assertEquals("snsapi_userinfo", req.scope);
		assertEquals("device-1", req.state);
		// One login answered four times. The expected messages show that 0 returns the code as
		// errMsg, -2 has its own message, and -4 and -5 share one message.
		for (int errCode : new int[] { 0, -2, -4, -5 }) {
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.errCode = errCode;
			resp.code = "code-1";
			WeChatApp.answer(resp);
		}
		String to = "WechatManager.AndroidSendCodeToUnity: ";
		assertEquals(Arrays.asList(to + "{\"result\":0 ,\"errMsg\":\"code-1\"}", to + "{\"result\":-2 ,\"errMsg\":\"玩家取消授权\"}",
				to + "{\"result\":-4 ,\"errMsg\":\"微信授权失败\"}", to + "{\"result\":-5 ,\"errMsg\":\"微信授权失败\"}"), unityMessages(4));
	}

	@Test
	public void sharesTextToAChatAndReportsSuccessWithItsAwardCode() throws Exception {
		registerWithWeChat();
		Wechat.share(null, null, null, null, "hello", null, "award-1");
		SendMessageToWX.Req req = new SendMessageToWX.Req(WeChatApp.nextRequest());
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
		WeChatApp.answer(new SendMessageToWX.Resp());
		assertEquals(Arrays.asList("ShareManager.WxSuccess: award-1"), unityMessages(1));
	}

	@Test
	public void sharesALinkToMomentsWithItsThumbnailAndReportsWeChatsError() throws Exception {
		registerWithWeChat();
		// The thumbnail is passed as a file URI. A 400x400 ARGB image decodes to 1600 row bytes ×
		// 400 = 640000 bytes, so it must be shrunk below 32768.
		Wechat.circle("https://game.test/play", null, null, "title", "content", png(400, 400).toURI().toString(), "award-2");
		SendMessageToWX.Req req = new SendMessageToWX.Req(WeChatApp.nextRequest());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("https://game.test/play", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("title", req.message.title);
		assertEquals("content", req.message.description);
		assertPixelBytesBelow(32768, req.message.thumbData);
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		// A failed share reports errStr, not the code, to ShareManager.WxFail.
		resp.errCode = -2;
		resp.errStr = "cancelled";
		WeChatApp.answer(resp);
		assertEquals(Arrays.asList("ShareManager.WxFail: cancelled"), unityMessages(1));
	}

	@Test
	public void sharesAnImageFromAPathScaledBelowTheLimits() throws Exception {
		registerWithWeChat();
		// At 4 bytes per pixel, 1200x900 is 4320000 bytes, above the 2048000 image limit, so both
		// the image and its thumbnail must be scaled down.
		Wechat.share(null, null, png(1200, 900).getPath(), "title", "content", null, "award-3");
		SendMessageToWX.Req req = new SendMessageToWX.Req(WeChatApp.nextRequest());
		assertPixelBytesBelow(2048000, ((WXImageObject) req.message.mediaObject).imageData);
		assertPixelBytesBelow(32768, req.message.thumbData);
	}

	@Test
	public void reportsImagesThatCannotBeReadWithoutAskingWeChat() throws Exception {
		registerWithWeChat();
		// Without this, Robolectric decodes any bytes into a bitmap, and the empty file would not
		// fail to parse.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Wechat.share(null, null, "/no/such/image.png", null, null, null, "award-4");
		// The count is cumulative, because the log keeps earlier messages. Waiting after each
		// share keeps the three failures in a known order.
		unityMessages(1);
		Wechat.share(null, null, folder.newFile("no-image.png").getPath(), null, null, null, "award-4");
		unityMessages(2);
		// The second argument is a file: URL that points to nothing, which gives the third failure
		// message.
		Wechat.share(null, "file:/no/such/image.png", null, null, null, null, "award-4");
		assertEquals(Arrays.asList("ShareManager.WxFail: 分享失败，图片不存在", "ShareManager.WxFail: 分享失败，解析图片出错",
				"ShareManager.WxFail: 获取图片失败"), unityMessages(3));
		// No started activity means none of the three failed shares was sent to WeChat.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static void registerWithWeChat() throws Exception {
		WeChatApp.install();
		Wechat.init("wx-app-id");
	}

	/**
	 * Writes a blank, fully transparent ARGB PNG of the given size into the temporary folder.
	 */
	private File png(int width, int height) throws Exception {
		File file = folder.newFile();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
		return file;
	}

	/**
	 * Measures the decoded pixel memory, rowBytes × height, not the compressed length, so the
	 * limits apply to the uncompressed image.
	 */
	private static void assertPixelBytesBelow(int limit, byte[] image) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		assertTrue(bitmap.getRowBytes() * bitmap.getHeight() < limit);
	}

	/** What UnitySendMessage was called with, once there are count calls or after five seconds. */
	private static List<String> unityMessages(int count) throws InterruptedException {
		// 250 polls of 20 ms each make up the wait. Whatever was logged is returned even when
		// there are fewer than count messages, so the assertion shows the shortfall.
		for (int i = 0; i < 250 && ShadowLog.getLogsForTag("Unity").size() < count; i++)
			Thread.sleep(20);
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
	}
}
