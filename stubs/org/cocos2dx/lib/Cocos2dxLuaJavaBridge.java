/*
 * Stand-in for the Cocos2d-x engine's Lua bridge, which is not served and not rebuilt here. There
 * is no Lua: each call is logged (tag "Lua") with its function and argument, and returns 0.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.d("Lua", luaFunctionName + " " + value);
        return 0;
    }
}
