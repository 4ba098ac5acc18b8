/*
 * Receives WeChat's callbacks: onCreate hands the launching intent to the shared api, which
 * dispatches it to onResp. Login results go to Unity's WechatManager as a small JSON string, while
 * share results go through Wechat.sendResult. The activity finishes itself after each response.
 */
package com.tencent.tmgp.fbo.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.galratix.sdk.weixin.Wechat;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.unity3d.player.UnityPlayer;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("WXTest", "WXEntryActivity onCreate");
		super.onCreate(savedInstanceState);
		// Without Wechat.init in this process, as when it was restarted while the player was in
		// WeChat, there is no api and the response is dropped.
		if (Wechat.api == null) {
			this.finish();
			return;
		}
		Wechat.api.handleIntent(this.getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.i("WXTest", "onReq onReq");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("WXTest", "resp resp");
		// Denied and unrecognised errors share one message; only success carries data, putting the
		// authorization code in the errMsg field.
		if (resp instanceof SendAuth.Resp)// 用于微信授权的退出消息
		{
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				SendCodeToUnity(resp.errCode, "微信授权失败");
				break;// 被拒绝授权
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				SendCodeToUnity(resp.errCode, "玩家取消授权");
				break;// 用户取消授权
			case BaseResp.ErrCode.ERR_OK:
				SendCodeToUnity(resp.errCode, ((SendAuth.Resp) resp).code);
				break;
			default:
				SendCodeToUnity(resp.errCode, "微信授权失败");
				break;
			}
		} else {
			Wechat.sendResult(resp.errCode, resp.errStr);
		}
		// Closes this activity once the response has been forwarded to Unity.
		this.finish();
	}

	public   void SendCodeToUnity(int result,String errMsg){
		// Formats the code and text into JSON; for example, code 5 with text abc gives {"result":5
		// ,"errMsg":"abc"}.
		String msgString = String.format("{\"result\":%d ,\"errMsg\":\"%s\"}",result,errMsg);
		UnityPlayer.UnitySendMessage("WechatManager", "AndroidSendCodeToUnity", msgString);
		Log.e("WXTest", "UnitySendMessage : " + msgString);
	}
}
