package com.bririra.werewolfmafia;

import android.app.Activity;

/**
 * Base of every screen of the app.
 */
public abstract class AbstractActivity extends Activity {
}
