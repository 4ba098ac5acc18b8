/*
 * Runs one pass of the scripts' calls through Wechat: registering, a login, a text share to a chat
 * and a link share to Moments. WeChatApp answers each request as it arrives. The test prints each
 * request as WeChat received it and then every UnitySendMessage call logged under "Unity". Nothing
 * is asserted, so the output is there only to be read.
 */
package com.galratix.sdk.weixin;

import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does what the game's C# scripts do with Wechat, with the WeChat app's stand-in
 * answering, and prints what WeChat receives and what the scripts receive. Run it with
 * mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		WeChatApp.install();
		// WeChat is installed before init, so it is present when Wechat registers; WechatTest
		// asserts that availability is true in this state.
		Wechat.init("wx-app-id");
		System.out.println("isWeixinAvailable: " + Wechat.isWeixinAvailable());

		Wechat.auth("device-42");
		// nextRequest waits for the intent started toward com.tencent.mm, and SendAuth.Req
		// rebuilds the request from that intent's extras.
		SendAuth.Req auth = new SendAuth.Req(WeChatApp.nextRequest());
		System.out.println("WeChat received login: scope " + auth.scope + ", state " + auth.state);
		// errCode keeps its default value, which WechatTest shows the scripts receive as a success
		// carrying the code.
		SendAuth.Resp approved = new SendAuth.Resp();
		approved.code = "code-from-wechat";
		WeChatApp.answer(approved);

		// With only the text and the award code given, share sends a text object to a chat, as
		// WechatTest asserts.
		Wechat.share(null, null, null, null, "Come and play!", null, "AWARD-1");
		SendMessageToWX.Req text = new SendMessageToWX.Req(WeChatApp.nextRequest());
		System.out.println("WeChat received share: scene " + text.scene + ", text " + ((WXTextObject) text.message.mediaObject).text);
		WeChatApp.answer(new SendMessageToWX.Resp());

		Wechat.circle("https://game.test/play", null, null, "Play with me", "A new season", null, "AWARD-2");
		SendMessageToWX.Req link = new SendMessageToWX.Req(WeChatApp.nextRequest());
		System.out.println("WeChat received share: scene " + link.scene + ", link " + ((WXWebpageObject) link.message.mediaObject).webpageUrl
				+ ", title " + link.message.title);
		SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
		// A user-cancel answer reaches the scripts as a ShareManager.WxFail that carries errStr.
		cancelled.errCode = SendMessageToWX.Resp.ErrCode.ERR_USER_CANCEL;
		cancelled.errStr = "cancelled by the player";
		WeChatApp.answer(cancelled);

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			System.out.println("UnitySendMessage " + item.msg);
	}
}
