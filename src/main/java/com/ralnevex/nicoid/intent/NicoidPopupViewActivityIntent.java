/*
 * Subclass of NicoidPopupViewActivity that adds nothing and inherits all of its behaviour.
 */
package com.ralnevex.nicoid.intent;

import com.ralnevex.nicoid.NicoidPopupViewActivity;

public class NicoidPopupViewActivityIntent extends NicoidPopupViewActivity {
	// dummy
}
