/*
 * First page of the rename wizard: it shows the device name and serial number as two readings and
 * sends the entered name to the parent SensorNameDialogFragment. The parent sets the lock, name
 * and serial before the page starts. onStart then picks the reading type and button state from the
 * lock and builds the views through the inherited huds. Proceed reads the name back from the
 * HudInputText view, not from the reading.
 */
package com.bravotra.iOne.dialogs.sensorName;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.controls.Hud;
import com.bravotra.iOne.controls.HudInputText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.protocol.readings.TextInputReading;
import com.bravotra.iOne.protocol.readings.TextReading;

import java.util.ArrayList;
import java.util.List;

public class SensorNameFirstStepContent extends WizardDialogFragmentContent
{
	/**
	 * These are placeholders until onStart. The name reading is replaced there, so only its value
	 * carries over, through deviceDescription.
	 */
	private Reading nameInputReading = new TextReading("", "New Name", "");
	private TextReading serialNumberReading = new TextReading("", "Serial Number", "");
	private String deviceDescription = "";

	private ButtonText cancelButton;
	private ButtonText proceedButton;
	protected boolean locked = false;
	
	
	public SensorNameFirstStepContent()
	{
		super();
	}
	
	public void setNameInputReadingValue(String newValue)
	{
		// onStart rebuilds the name reading from deviceDescription, so this stored copy, not the
		// reading's value, decides what the page shows.
		this.deviceDescription = newValue;
		
		// Before onStart the reading is the placeholder TextReading; after it, the reading may be
		// a TextInputReading, hence both branches.
		if (nameInputReading instanceof TextReading)
		{
			((TextReading)nameInputReading).setValue(newValue);	
		}
		else
		{
			((TextInputReading)nameInputReading).setValue(newValue);
		}
	}
	
	public void setSerialNumberReadingValue(String newValue)
	{
		serialNumberReading.setValue(newValue);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		proceedButton = (ButtonText)getView().findViewById(R.id.proceed_button);
		// Unlocked, Proceed is live and the name becomes a TextInputReading. Locked, Proceed is
		// disabled with no listener and the name stays a TextReading, so proceedButtonClicked
		// cannot run.
		if (!locked)
		{
			proceedButton.setEnabled(true);
			proceedButton.setText("Proceed");
			proceedButton.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					proceedButtonClicked();
				}
			});
			
			nameInputReading = new TextInputReading(deviceDescription, "Name", "");
		}
		else
		{
			proceedButton.setEnabled(false);
			proceedButton.setText("Locked");
			
			nameInputReading = new TextReading(deviceDescription, "Name", "");
		}
		
		cancelButton = (ButtonText)getView().findViewById(R.id.cancel_button);
		cancelButton.setEnabled(true);
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				cancelButtonClicked();
			}
		});
		
		updateReadingsView();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.dialog_change_name_content_first_step, container, false);

		// onCreateView runs before onStart, so these inherited params exist before the reading
		// views are built.
		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int marginSize = (int) getResources().getDimension(R.dimen.button_margin);
		layoutParams.setMargins(marginSize, marginSize, marginSize, marginSize);
		
		return view;
	}

	private void proceedButtonClicked()
	{
		cancelButton.setEnabled(false);
		proceedButton.setEnabled(false);
		
		String newName = "";
		// Takes the value of the last HudInputText among the huds. With none, or if getValue
		// throws NumberFormatException, newName keeps its previous value.
		for (Hud hud : huds)
		{
			if (hud instanceof HudInputText)
			{
				try
				{
					newName = ((HudInputText)hud).getValue();
				}
				catch (NumberFormatException e)
				{

				}
			}
		}
		
		((SensorNameDialogFragment)getParentFragment()).proceedWithNameChange(newName);
	}
	
	private void cancelButtonClicked()
	{
		closeDialog();
	}
	
	private void closeDialog()
	{
		cancelButton.setEnabled(false);
		proceedButton.setEnabled(false);
		
		((SensorNameDialogFragment)getParentFragment()).dismiss();
	}
	
	private void updateReadingsView()
	{
		List<Reading> list = new ArrayList<Reading>(1);
		list.add(nameInputReading);
		list.add(serialNumberReading);
		// The first call builds the hud views into dialog_readings; later calls update them with
		// the same two readings in the same order.
		if(huds == null)
		{
			rebuildViews(list, R.id.dialog_readings);
		}
		else
		{
			updateViews(list, R.id.dialog_readings);
		}
	}

	public void setLock(boolean locked)
	{
		this.locked = locked;
	}

}
