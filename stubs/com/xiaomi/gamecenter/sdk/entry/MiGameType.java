/*
 * Stand-in for the Xiaomi game center SDK's MiGameType setting.
 */
package com.xiaomi.gamecenter.sdk.entry;

public enum MiGameType {
    online
}
