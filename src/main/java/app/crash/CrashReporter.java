/*
 * Turns an uncaught exception into a plain-text crash report, logs it, appends it to a file and
 * then ends the process. The report is built by string concatenation in fixed sections, in this
 * order: exception, date, stack trace, direct cause, device, firmware and app details. Each
 * section is closed by a dashed line.
 */
package app.crash;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.zalveren.creditbook.AppConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReporter implements  Thread.UncaughtExceptionHandler {
	
	public CrashReporter(Activity app){
		Thread.getDefaultUncaughtExceptionHandler();//get default exception handler (result not used)
	}

	
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {//builds a crash report, saves it and exits the app
		
		//Get Exception stack trace..
		StackTraceElement[] stack =exception.getStackTrace();
		String report =exception.toString()+"\n\n";
		
		//Getting Date:-
		report+="--------- Date ---------\n\n";
		// Day, abbreviated month and four-digit year, then a 12-hour clock with an AM/PM marker,
		// in the device's default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm aaa");
		String date = sdf.format(new Date());
		report+="Date: "+date+"\n";
		report +="-------------------------------\n\n";
		
		//getting stack trace
		report +="--------- Stack trace ---------\n\n";
		for(int i=0;i<stack.length;i++){  report += "    "+stack[i].toString()+"\n"; }
		report +="-------------------------------\n\n";
		
		//getting Cause
		report += "--------- Cause ---------\n\n";
		// Only the direct cause is written; causes nested deeper and suppressed exceptions are
		// left out.
		Throwable cause = exception.getCause();
		if(cause != null){
			report+=cause.toString()+"\n\n";
			stack = cause.getStackTrace();
			for(int i = 0; i < stack.length; i++){
				report += "    " + stack[i].toString() + "\n";
			}
		}
		report += "-------------------------------\n\n";
		
		//getting device info
		report += "--------- Device ---------\n\n";
		report += "Brand: " + Build.BRAND + "\n";
		report += "Device: " + Build.DEVICE + "\n";
		report += "Model: " + Build.MODEL + "\n";
		report += "Id: " + Build.ID + "\n";
		report += "Product: " + Build.PRODUCT + "\n";
		report += "-------------------------------\n\n";
		
		report += "--------- Firmware ---------\n\n";
		report += "SDK: " + Build.VERSION.SDK + "\n";
		report += "Release: " + Build.VERSION.RELEASE + "\n";
		report += "Incremental: " + Build.VERSION.INCREMENTAL + "\n";
		report += "-------------------------------\n\n";
		
		
		report +="--------- App Details ---------\n\n";
		report += "App Name: " + AppConfig.appName+ "\n";
		report += "Version: " + AppConfig.appVersion+ "\n";
		report += "-------------------------------\n\n";
		
		Log.e("Report ::", report);
		
		//Creating the file to save the crash report..
			
			try {
				// The second argument opens the file in append mode, so reports from successive
				// crashes pile up in one file; a write failure is only printed, and the exit below
				// still happens.
				FileOutputStream trace = new FileOutputStream(AppConfig.externalStorageDir+"/Exception.txt",true);
				OutputStreamWriter fout = new OutputStreamWriter(trace);
				fout.write(report+"\n\n");
				fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		   
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
		// Ends the whole process with status 0, so no other handler runs after this one.
		System.exit(0);
		
	}
}
