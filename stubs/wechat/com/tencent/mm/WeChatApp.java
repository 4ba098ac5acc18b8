// Stand-in for the WeChat app, on Robolectric's API: it installs as package com.tencent.mm, hands
// back the requests the SDK sends it and answers them to the app's WXEntryActivity as WeChat does.
package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

public class WeChatApp {
	public static final String PACKAGE = "com.tencent.mm";

	/** Installs WeChat, signed with the certificate the SDK checks for. */
	public static void install() throws Exception {
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.signatures = new Signature[] { new Signature((String) signature.get(null)) };
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/** The extras of the next request the SDK sent to WeChat, waiting up to five seconds for it. */
	public static Bundle nextRequest() {
		for (int i = 0; i < 250; i++) {
			Intent intent = shadowOf(app()).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName()))
				return intent.getExtras();
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("WeChat received no request");
	}

	/** Sends resp to the app's WXEntryActivity and starts it. */
	public static Activity answer(BaseResp resp) throws Exception {
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app().getPackageName();
		args.bundle = bundle;
		MMessageActV2.send(app(), args);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		Class<? extends Activity> entry = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(entry, intent).setup().get();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
