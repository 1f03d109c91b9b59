package com.telrevel.vikingwars.forkakao;

import android.content.Context;

public interface IExternalData {
	void onLoginFailed(Context ctx);
	void invokeCustomAction(int key);
	void logout(Context ctx);
	/**
	 * Takes the gem amount and the item price as separate ints.
	 */
	void billing(Context ctx, int gems, int itemPrice);
}
