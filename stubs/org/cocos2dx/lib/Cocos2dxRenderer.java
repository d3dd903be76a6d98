/*
 * Stand-in for the Cocos2d-x engine's renderer, which is not served and not rebuilt here. It
 * renders nothing; Cocos2dxGLSurfaceView only holds it.
 */
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
}
