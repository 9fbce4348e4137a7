/*
 * Callback for a numeric input field that changed.
 */
package com.bravotra.iOne.dialogs;

import com.bravotra.iOne.controls.HudInputNumber;

public interface FormControllerDelegate {
	public void inputFieldChanged(HudInputNumber field);
}
