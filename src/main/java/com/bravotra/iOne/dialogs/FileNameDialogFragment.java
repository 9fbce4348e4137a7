package com.bravotra.iOne.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bravotra.iOne.R;

/**
 * Lets the user add an optional part to the default file name given in the "fileName" argument.
 * Host must implement NoticeDialogListener.
 */
public class FileNameDialogFragment extends DialogFragmentWithInput {
	private NoticeDialogListener mListener;
	private EditText etFileName;
	private CheckBox cbExportCsv;
	private String fileName;
	private String fileNamePrefix;
	private String fileNameSuffix;
			
	

	// The activity that creates an instance of this dialog fragment must
	// implement this interface in order to receive event callbacks.
	public interface NoticeDialogListener {
		public void onDialogOkClick(String fileName, boolean exportCsv);
	}

	/**
	 * Splits at the last dot: "log.2.csv" gives "log.2" and ".csv". The name must contain a dot,
	 * or substring throws.
	 */
	private void extraInit(String fileName) {
		this.fileName = fileName;
		int pos = fileName.lastIndexOf('.');
		// returns "hallo" from "hallo.txt"
		fileNamePrefix = fileName.substring(0, pos); 
		// returns ".txt" from "hallo.txt"
		fileNameSuffix = fileName.substring(pos, fileName.length()); 
		
	}

	// Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the NoticeDialogListener so we can send events to the
			// host
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.dialog_rename, null);

		builder.setView(view).setMessage("Save Name").setPositiveButton("Rename",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Host is told before the keyboard is hidden. "Use default" sends no
						// callback at all.
						mListener.onDialogOkClick(fetchFileName(), fetchExportCsv());
						hideKeyboard(etFileName.getWindowToken());
					}
				}).setNegativeButton("Use default",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						hideKeyboard(etFileName.getWindowToken());
					}
				});
		
		etFileName = (EditText) view.findViewById(R.id.name);
		// Starts empty, so the unchanged default name results unless the user types.
		etFileName.setText("");
		cbExportCsv = (CheckBox) view.findViewById(R.id.export);
		
		// The "fileName" argument must be set before the dialog is shown.
		extraInit(getArguments().getString("fileName"));

		TextView tvPrefix = (TextView) view.findViewById(R.id.name_prefix);
		tvPrefix.setText(fileNamePrefix);
		TextView tvSuffix = (TextView) view.findViewById(R.id.name_suffix);
		tvSuffix.setText(fileNameSuffix);
					
		// Create the AlertDialog object and return it
		return builder.create();
	}
		
	/**
	 * Prefix "data", suffix ".csv", input "run1" gives "data_run1.csv". Empty input gives
	 * "data.csv".
	 */
	private String fetchFileName() {
			String result = fileNamePrefix;
			if (etFileName.getText().length() > 0)
				result = fileNamePrefix + "_" + etFileName.getText().toString();
			return result + fileNameSuffix;		
	}
	
	private boolean fetchExportCsv() {
			return cbExportCsv.isChecked();
	}
}
