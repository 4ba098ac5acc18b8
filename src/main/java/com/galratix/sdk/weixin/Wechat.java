/*
 * Bridges Unity game code to the WeChat open SDK for install checks, login and sharing. init must
 * create the shared static api before auth or any share sends a request through it, and WeChat's
 * answers come back later through WXEntryActivity, which calls sendResult for shares. Each share
 * builds its message on a new thread in ShareRunnable, choosing text, link or image content by
 * which arguments are non-empty, and shrinking bitmaps to byte budgets first. The awardCode of the
 * latest share is kept statically so a success reply can echo it to Unity's ShareManager object.
 */
package com.galratix.sdk.weixin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class Wechat {
	/**
	 * Shared SDK handle; it stays null until init runs, and while it is null sendReq drops share
	 * requests.
	 */
	public static IWXAPI api;
	public static String appId;
	/**
	 * Code of the most recently started share, overwritten by each ShareRunnable and echoed back
	 * by sendResult on success.
	 */
	public static String awardCode;

	/**
	 * Byte budget for thumbnails, compared against row bytes times height, which is the bitmap's
	 * pixel memory, not its compressed size.
	 */
	private static final double THUMB_LIMIT = 32768;// 32*1024
	/**
	 * Pixel-memory budget for the full image attached to an image share; see createSuitableBitmap.
	 */
	private static final double BMP_LIMIT = 2048000;

	//是否安装微信
	public static boolean isWeixinAvailable() {
	    // Installed means the package manager knows this package; a failed lookup throws
	    // NameNotFoundException, which is treated as not installed.
	    String packageName = "com.tencent.mm"; 
		Context context = UnityPlayer.currentActivity.getApplicationContext(); 
		PackageInfo packageInfo = null;
		try {
			packageInfo=context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}
		boolean isWechatInstalleds = true;
		if(packageInfo ==null){
			isWechatInstalleds =  false;
			Log.i("WXTest", "isWechatInstalleds is false");
		}else{
			isWechatInstalleds =  true;
			Log.i("WXTest", "isWechatInstalleds is true");
		}
	  return isWechatInstalleds;
	}
	
	//初始化
	public static void init(String appId) {
		Log.i("WXTest", "init,appID:" + appId);
		Wechat.appId = appId;
		// auth, the share paths and WXEntryActivity all use api, so this must run first; auth does
		// not check it for null, and WXEntryActivity drops responses without it.
		api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, appId, true);
		// Registers the app id with WeChat before any request is sent.
		api.registerApp(appId);
	}

	//授权
	public static void auth(String deviceId) {
		// Login request; the answer arrives later as a SendAuth.Resp in WXEntryActivity.onResp,
		// not as a return value.
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// state is echoed back by WeChat in the response, here carrying the caller's device id.
		req.state = deviceId;
		Log.i("WXTest", "packName=" + UnityPlayer.currentActivity.getPackageName());
		Log.i("WXTest", "sendAuth");
		api.sendReq(req);
	}

	//分享到朋友圈
	public static void circle(String url, String imgUrl, String imgPath, String title, String content, String thumbUrl, String awardCode) {
		// A worker thread is used because ShareRunnable may download and decode images over the
		// network; circle differs from share only in using the timeline scene.
		Thread shareThread = new Thread(new ShareRunnable(url, imgUrl, imgPath, title, content, thumbUrl, awardCode, SendMessageToWX.Req.WXSceneTimeline));
		shareThread.start();
	}

	//分享到聊天
	public static void share(String url, String imgUrl, String imgPath, String pictitle, String content, String thumbUrl, String awardCode) {
		// Same flow as circle, but targets a chat session instead of the timeline.
		Thread shareThread = new Thread(new ShareRunnable(url, imgUrl, imgPath, pictitle, content, thumbUrl, awardCode, SendMessageToWX.Req.WXSceneSession));
		shareThread.start();
	}

	//发送消息给Unity
	public static void sendResult(int result, String errMsg) {
		// Any code other than ERR_OK counts as failure, including the -1 that ShareRunnable passes
		// for local errors; null texts become empty strings before reaching Unity.
		if (result == BaseResp.ErrCode.ERR_OK) {
			UnityPlayer.UnitySendMessage("ShareManager", "WxSuccess", replaceNull(awardCode,""));
		} else {
			UnityPlayer.UnitySendMessage("ShareManager", "WxFail", replaceNull(errMsg, ""));
		}
	}

	private static void sendReq(SendMessageToWX.Req req) {
		// Without init there is no api, so the request is dropped and Unity gets neither a success
		// nor a failure message.
		if (api == null || req == null)
			return;

		api.sendReq(req);
	}

	private static boolean nullOrEmpty(String str) {
		return (str == null || str.isEmpty());
	}

	private static Bitmap createThumbBitmap(Bitmap bmp) {
		if (bmp == null)
			return null;

		// Raw pixel memory; for example, 200x200 at 4 bytes per pixel gives 800*200 = 160000
		// bytes.
		final int imgSize = bmp.getRowBytes() * bmp.getHeight();
		// Small bitmaps are copied rather than returned, so callers can recycle the source and the
		// result independently.
		if (imgSize < THUMB_LIMIT)
			return bmp.copy(bmp.getConfig(), false);

		// Area scales with the square of the factor, so the square root is taken:
		// sqrt(32768/160000) ≈ 0.4525 turns 200x200 into 90x90, which is 32400 bytes and under the
		// limit.
		double times = Math.sqrt(THUMB_LIMIT / imgSize);

		return Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * times), (int) (bmp.getHeight() * times), true);
	}

	private static Bitmap createSuitableBitmap(Bitmap bmp) {
		if (bmp == null)
			return null;

		final int imgSize = bmp.getRowBytes() * bmp.getHeight();
		if (imgSize < BMP_LIMIT)
			return bmp.copy(bmp.getConfig(), false);

		// Same scheme as the thumbnail: a 1920x1080 bitmap at 4 bytes per pixel (8294400 bytes)
		// gets a factor of about 0.4969 and becomes 954x536, about 2045376 bytes.
		double times = Math.sqrt(BMP_LIMIT / imgSize);

		return Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * times), (int) (bmp.getHeight() * times), true);
	}

	private static String replaceNull(String str, String rep) {
		return (str == null ? rep : str);
	}

	public static byte[] bmpToByteArray(Bitmap bmp) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG keeps the thumbnail lossless; the whole encoded result is held in memory and placed
		// in thumbData.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Holds one share's arguments so the message can be built off the calling thread.
	 */
	private static class ShareRunnable implements Runnable {
		private String url;
		private String imgUrl;
		private String imgPath;
		private String title;
		private String content;
		private String thumbUrl;
		private String awardCode;
		private int scene;

		public ShareRunnable(String url, String imgUrl, String imgPath, String title, String content, String thumbUrl, String awardCode, int scene) {
			this.url = url;
			this.imgUrl = imgUrl;
			this.imgPath = imgPath;
			this.title = title;
			this.content = content;
			this.thumbUrl = thumbUrl;
			this.awardCode = awardCode;
			this.scene = scene;
		}

		@Override
		public void run() {
			// Stored before anything is sent so the later success reply, which arrives in
			// WXEntryActivity, reports this share's code; a newer share overwrites it.
			Wechat.awardCode = awardCode;
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.scene = this.scene;
			// A random transaction id tags this request so it can be matched with WeChat's
			// response.
			req.transaction = UUID.randomUUID().toString();
			WXMediaMessage msg = new WXMediaMessage();
			req.message = msg;

			// Only a link or an image makes a media message; otherwise just the content text is
			// shared and the title is ignored.
			boolean isMedia = (!nullOrEmpty(url) || !nullOrEmpty(imgUrl) || !nullOrEmpty(imgPath));

			if (!isMedia) {
				// Text
				WXTextObject wxso = new WXTextObject();
				wxso.text = content;
				msg.mediaObject = wxso;
				sendReq(req);
			} else {
				// Title and description are left unset when empty rather than being set to empty
				// strings.
				if (!nullOrEmpty(title)) {
					msg.title = title;
				}
				if (!nullOrEmpty(content)) {
					msg.description = content;
				}

				// When several sources are given, url wins over imgPath, which wins over imgUrl.
				if (!nullOrEmpty(url)) {
					// 链接分享
					Bitmap thumb = null;
					Bitmap thumbBitmap = null;
					// The thumbnail is optional: a missing thumbUrl, a network error or an
					// undecodable image still sends the link, just without thumbData.
					if (!nullOrEmpty(thumbUrl)) {
						try (java.io.InputStream in = new java.net.URL(thumbUrl).openStream()) {
							thumbBitmap = BitmapFactory.decodeStream(in);
						} catch (Exception e) {
							thumbBitmap = null;
							e.printStackTrace();
						}
					}
					if (thumbBitmap != null) {
						thumb = createThumbBitmap(thumbBitmap);
						// The downloaded source is released once the scaled thumbnail exists,
						// since only the thumbnail is sent.
						thumbBitmap.recycle();
					}
					if (thumb != null) {
						msg.thumbData = bmpToByteArray(thumb);
						thumb.recycle();
					}
					
					WXWebpageObject wxwo = new WXWebpageObject();
					wxwo.webpageUrl = url;
					msg.mediaObject = wxwo;
					sendReq(req);
				} else if (!nullOrEmpty(imgPath)) {
					// 图片分享(路径)
					File file = new File(imgPath);
					// Local failures go straight to Unity through sendResult, because WeChat is
					// never contacted.
					if( !file.exists()) {
						sendResult(-1, "分享失败，图片不存在");
					} else {
						Bitmap gameBitmap = BitmapFactory.decodeFile(imgPath);
						if (gameBitmap == null) {
							sendResult(-1, "分享失败，解析图片出错");
						} else {
							// Both the thumbnail and the send bitmap are derived from gameBitmap
							// before it is recycled, so this order must be kept.
							final Bitmap thumbBmp = createThumbBitmap(gameBitmap);
							if (thumbBmp != null) {
								msg.thumbData = bmpToByteArray(thumbBmp);
								thumbBmp.recycle();
							}
							final Bitmap sendBmp = createSuitableBitmap(gameBitmap);
							gameBitmap.recycle();
							WXImageObject wxso = new WXImageObject(sendBmp);
							sendBmp.recycle();
							msg.mediaObject = wxso;
							sendReq(req);
						}
					}
				} else if (!nullOrEmpty(imgUrl)) {
                    Bitmap gameBitmap = null;
                    // Only IOException is caught here; an image that fails to decode yields null
                    // instead and takes the failure path below.
                    try (java.io.InputStream in = new java.net.URL(imgUrl).openStream()) {
                        gameBitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        gameBitmap = null;
                        e.printStackTrace();
                    }
                    if (gameBitmap == null) {
						sendResult(-1, "获取图片失败");
					} else {
						final Bitmap thumbBmp = createThumbBitmap(gameBitmap);
						if (thumbBmp != null) {
							msg.thumbData = bmpToByteArray(thumbBmp);
							thumbBmp.recycle();
						}
						final Bitmap sendBmp = createSuitableBitmap(gameBitmap);
						gameBitmap.recycle();
						WXImageObject wxso = new WXImageObject(sendBmp);
						sendBmp.recycle();
						msg.mediaObject = wxso;
						sendReq(req);
					}
				} else {
					sendResult(-1, "分享微信失败");
				}
			}
		}
	}
}
