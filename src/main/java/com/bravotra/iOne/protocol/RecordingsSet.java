/*
 * Loads a file of serialized records, each an ArrayList of readings followed by a Date, and
 * exports them as CSV. The constructor opens an object stream, creates HistoryPage objects until
 * one fails, and then closes the stream. Each HistoryPage reads its two objects from that shared
 * stream in its own constructor, so pages can only be built while the stream is open. dumpToCsv
 * writes one header line taken from the first page and one value line per page.
 */
package com.bravotra.iOne.protocol;

import com.bravotra.iOne.protocol.readings.BatteryReading;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecordingsSet {
	public class HistoryPage {
		ArrayList<Reading> readings;
		Date date;

		@SuppressWarnings("unchecked")
		public HistoryPage() throws IOException {
			try {
				this.readings = (ArrayList<Reading>) in.readObject();
				this.date = (Date) in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException();
			}
		}

		public ArrayList<Reading> getReadings() {return readings;}
		public Date getDate() {return date;}

		/**
		 * Joins the titles with ", ", puts each numeric reading's unit after it in parentheses and
		 * adds a final Date column; with no readings the result is just ", Date".
		 */
		public String getHeadersAsCsv() {
			String csv = "";
			if (this.readings.size() >= 1) {
				csv = this.readings.get(0).getTitle();
				if (this.readings.get(0) instanceof NumericalReading)
					csv += " (" + ((NumericalReading)this.readings.get(0)).getUnit() + ")";
				for (int n = 1; n < this.readings.size(); ++n) {
					csv += ", " + this.readings.get(n).getTitle();
					if (this.readings.get(n) instanceof NumericalReading)
						csv += " (" + ((NumericalReading)this.readings.get(n)).getUnit() + ")";
				}
			}
			csv += ", Date";
			return csv;
		}
		
		/**
		 * Numeric readings print their value and battery readings print theirs in binary (5 gives
		 * 101); any other reading type leaves an empty column.
		 */
		public String getValuesAsCsv() {
			String csv = "";
			if (this.readings.size() >= 1) {
				if (this.readings.get(0) instanceof NumericalReading)
					csv += ((NumericalReading)this.readings.get(0)).getValue();
				else if (this.readings.get(0) instanceof BatteryReading)
					csv += Integer.toBinaryString(((BatteryReading)this.readings.get(0)).getValue());
				for (int n = 1; n < this.readings.size(); ++n) {
					csv += ", ";
					if (this.readings.get(n) instanceof NumericalReading)
						csv += ((NumericalReading)this.readings.get(n)).getValue();
					else if (this.readings.get(n) instanceof BatteryReading)
						csv += Integer.toBinaryString(((BatteryReading)this.readings.get(n)).getValue());
				}
			}
			SimpleDateFormat dateOut = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			csv += ", " + dateOut.format(this.date); 
			return csv;
		}
	}
	
	private ObjectInputStream in;

	private ArrayList<HistoryPage> historyPages;

	public RecordingsSet(File setFile) throws IOException {
		this.in = new ObjectInputStream(new FileInputStream(setFile));

		this.historyPages = new ArrayList<RecordingsSet.HistoryPage>();

		readHistoryPages();
		this.in.close();
	}

	// Reads pages until the stream ends.
	private void readHistoryPages() {
		while (true) {
			try {
				HistoryPage data = new HistoryPage();
				this.historyPages.add(data);
			} catch (IOException e) {
				break;
			}
		}
	}
	
	public HistoryPage get(int index) {return this.historyPages.get(index);}
	
	public int size() {return this.historyPages.size();}
	
	/**
	 * Headers come from the first page only, so the columns line up only when every page lists the
	 * same readings in the same order.
	 */
	public void dumpToCsv(File csv) throws IOException {
		PrintStream csvOutput = null;
		try {
			// PrintStream(File) creates or truncates the file; later println errors are not thrown
			// but set the stream's error flag.
			csvOutput = new PrintStream(csv);
			if (!this.historyPages.isEmpty())
				csvOutput.println(this.historyPages.get(0).getHeadersAsCsv());
			for (HistoryPage historyPage : this.historyPages)
				csvOutput.println(historyPage.getValuesAsCsv());
		} catch (IOException e) {
			throw e;
		}
		finally {
			if (csvOutput != null)
				csvOutput.close();
		}
	}

}
