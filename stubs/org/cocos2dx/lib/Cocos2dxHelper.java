/*
 * Stand-in for the cocos2d-x engine's helper (org.cocos2dx.lib.Cocos2dxHelper): only the asset manager,
 * set when the engine's activity is created.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.res.AssetManager;

public class Cocos2dxHelper {

    private static AssetManager sAssetManager;

    static void init(Activity activity) {
        sAssetManager = activity.getAssets();
    }

    public static AssetManager getAssetManager() {
        return sAssetManager;
    }
}
