// Stand-in for NativeX's ad information (com.nativex.monetization.mraid.AdInfo).
package com.nativex.monetization.mraid;

public class AdInfo {
}
