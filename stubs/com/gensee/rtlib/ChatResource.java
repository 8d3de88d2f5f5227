/*
 * Stand-in for the Gensee SDK (not served by any registry). The SDK loads its chat
 * emoticons here; nothing in this app shows chat, so there is nothing to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
	public static void initChatResource(Context context) {
	}
}
