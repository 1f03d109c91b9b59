package com.telrevel.vikingwars.forkakao;

import android.content.Context;

public interface IExternalData {
	void onLoginFailed(Context ctx);
	void invokeCustomAction(int key);
	void logout(Context ctx);
	/**
	 * Takes the item's game id and its price as separate ints.
	 */
	void billing(Context ctx, int gid, int itemPrice);
}
