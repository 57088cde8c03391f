package com.ngames.game321sdk;

import android.app.Activity;

/** Stand-in for the 321Game SDK's top-up screen: empty. */
public class TopupParamActivity extends Activity {
}
