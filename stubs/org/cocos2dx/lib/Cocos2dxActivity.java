// Stand-in for the cocos2d-x engine's Java library, which is not in this repo and is not rebuilt:
// a plain Activity, so that JKK compiles and its onCreate runs under the host.
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Empty here, whereas cocos2d-x's onCreate sets up its native engine and GL view.
 */
public class Cocos2dxActivity extends Activity {
}
