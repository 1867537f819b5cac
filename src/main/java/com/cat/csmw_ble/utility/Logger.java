/*
 * Appends timestamped messages to a text file under /sdcard/CS_Middleware and echoes each to the
 * Android debug log, but only while the static isLogEnabled flag is true; otherwise calls do
 * nothing.
 */
package com.cat.csmw_ble.utility;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger {

	/**
	 * Off by default; any caller may switch it at runtime.
	 */
	public static boolean isLogEnabled = false;

	private static File logFile;

	public static void addRecordToLog(String message) {
		if(isLogEnabled){
			File sFileName=null;

			String fileName = "CS_Middleware" + "_Logs" + ".txt";

			try
			{
				Log.d("Logger. ", message);
				File root = new File("/sdcard/CS_Middleware");

				if(!root.exists())
				{
					Log.d("Dir created ", "Dir created ");
					// The mkdirs result is ignored; if the folder is missing, the FileWriter below
					// throws IOException, which is caught and printed.
					root.mkdirs();
				}

				sFileName = new File(root+"/"+ fileName);

				// save current time up to ms to the log
				SimpleDateFormat dateformat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss.SSS");
				String date = dateformat.format(Calendar.getInstance().getTime());

				message = date+"--"+message;

				// Opened in append mode and closed on each call; every record ends in CRLF plus
				// newLine's separator, leaving a blank line between entries.
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(sFileName,true))) {
					bw.write(message + "\r\n");
					bw.newLine();
					bw.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
