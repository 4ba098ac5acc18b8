/*
 * Subclasses Unity's player activity without adding or overriding any behaviour.
 */
package com.galratix.sdk.weixin;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
}
