/*
 * Shows the sensor's ISM readings and lets the user start a text page dump. Replies to getCommand
 * come back through setResponse, which feeds the sensor and calls onRefresh; a null reply stops
 * the sensor through forceUnsuccess instead. The hexdump button disables itself and navigation
 * until a refresh finds canIsm true again, which re-enables both and shows one toast per dump.
 */
package com.bravotra.iOne.tabs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.protocol.Command;

public class Ism extends TabWithSensor {
	private ButtonText btnHexdump;
	/**
	 * Set by a click and cleared after the success toast, so the toast shows only for a dump the
	 * user started.
	 */
	private boolean wasHexdumping;

	public Ism() { }

	@Override
	public Command getCommand() {
		return sensor.getIsmCommand();
	}

	/**
	 * Create the actual UI that the user will see in this tab.
	 * This inflates the XML representation and wires up the hexdump button.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("ISM", "created");
		View v = super.onCreateView(R.layout.fragment_ism,
				inflater,
				container,
				savedInstanceState);
		btnHexdump = (ButtonText) v.findViewById(R.id.hexdump);
		btnHexdump.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sensor.startDumpingPagesText();

				wasHexdumping = true;
				btnHexdump.setEnabled(false);
				parent.disableNavigation();
			}
		});
		application.overrideFonts(btnHexdump);
		return v;
	}

	@Override
	public void onRefresh() {
		boolean canIsm = sensor.canIsm();

		if (!btnHexdump.isEnabled() && canIsm) {
			if(wasHexdumping) {
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.message_hexdump_success,
						Toast.LENGTH_SHORT).show();
				wasHexdumping = false;
			}

			parent.enableNavigation();
		}

		// Runs after the check above so that check still sees the disabled state a click left
		// behind. btnHexdump must already exist, so onCreateView has to run before any refresh.
		btnHexdump.setEnabled(canIsm);
		onRefresh(sensor.getIsmReadings());
	}

	@Override
	public boolean setResponse(Command r) {
		boolean result = false;
		if(r!= null) {
			result = sensor.setIsmResponse(r);
			onRefresh();
		}
		else
			sensor.forceUnsuccess();

		updateConnectionStatus();
		return result;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		Log.i("ISM", "visible = " + isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser)
			displayReadings(sensor.getIsmReadings());
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("ISM", "resumed");
	}
}
