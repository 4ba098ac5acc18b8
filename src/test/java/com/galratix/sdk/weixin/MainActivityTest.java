/*
 * Starts the game's MainActivity under Robolectric and checks that it becomes Unity's current
 * activity, is the package's launcher entry and uses the Unity theme, and that its app name, icon
 * and splash drawables resolve.
 */
package com.galratix.sdk.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.pm.PackageManager;

import com.tencent.tmgp.fbo.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsAsTheGamesActivityWithItsThemeAndResources() throws Exception {
		// setup() runs onCreate, which must leave this very instance in UnityPlayer's static
		// currentActivity.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(activity, UnityPlayer.currentActivity);
		PackageManager pm = activity.getPackageManager();
		// getLaunchIntentForPackage gives null when no launcher activity is declared, so that case
		// fails here with an exception.
		assertEquals(activity.getComponentName(), pm.getLaunchIntentForPackage(activity.getPackageName()).getComponent());
		assertEquals(R.style.UnityThemeSelector, pm.getActivityInfo(activity.getComponentName(), 0).getThemeResource());
		assertEquals("fbo", activity.getString(R.string.app_name));
		assertNotNull(activity.getDrawable(R.drawable.app_icon));
		assertNotNull(activity.getDrawable(R.drawable.unity_static_splash));
	}
}
