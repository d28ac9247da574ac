/*
 * Subclass of NicoidVideoActivity that adds nothing and inherits all of its behaviour.
 */
package com.ralnevex.nicoid.intent;

import com.ralnevex.nicoid.NicoidVideoActivity;

public class NicoidVideoActivityIntent extends NicoidVideoActivity {
	// dummy
}
