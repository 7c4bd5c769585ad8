/*
 * Hands startup on to ChiKuneDo as the main activity.
 */
package com.dalrevan.ChiKuneDoLite;

import net.renvifen.hamiapps.sdk.ForwardActivity;

public class CheckLicense extends ForwardActivity {
	@Override
	public final Class getMainActivityClass() {
		// The SDK base class starts this class after its own step.
		return ChiKuneDo.class;
	}
}
