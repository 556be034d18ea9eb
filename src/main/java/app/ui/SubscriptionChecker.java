package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.zalveren.creditbook.AppConfig;
import com.zalveren.creditbook.model.Registration;

import app.license.LicenseHandler;
import app.license.callback.LicenseCallback;

import app.security.DeviceInfo;
import app.util.LicenseChecker;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Runs checks in order: license validity, registration status, device maker and model, then IMEI.
 * The first failure shows a blocking dialog and returns false.
 */
public class SubscriptionChecker {
  private Activity activity = null;
  private LicenseCallback session = null;
  private Registration settings = null;

  /**
   * Returns a suffix for the app name for blocking statuses, or null for statuses that pass. Any
   * unlisted status, including 0, gives " Not Activated".
   */
  private String statusMessage(int status)
  {
		switch (status)
		{
			case  1: return " Approval Pending";
			case  3: return " Trial Expired";
			case  5: return " Subscription Expired";
			case  8: return " No data";
			case  2:
			case  4:
			case  6:
			case  7:
			case  9:
			case 10:
			case 11:
			case 12: return null;
		}
		return " Not Activated";
  }
  
  public SubscriptionChecker(Activity parentActivity, LicenseCallback session, Registration settings)
  {
    this.activity = parentActivity;
    this.session = session;
    this.settings = settings;
  }

  /**
   * Whole days are compared: formatting and reparsing today drops the time of day, so both
   * boundary days count. A parse error leaves the result true.
   */
  public boolean isWithinValidPeriod(){
	  boolean validDate = true;
	  try {
		  String validFrom ="01-Nov-2015";
		  String validTill ="31-Dec-2022";

		  final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		  final Date validFromDate=sdf.parse(validFrom);
		  final Date validTillDate=sdf.parse(validTill);
			final Date dateObj=sdf.parse(sdf.format(new Date()));
			if (!(
					validFromDate.compareTo(dateObj)<=0 &&
							validTillDate.compareTo(dateObj)>=0 )
					) {
				validDate = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return validDate;
  }
  
	protected void submitReport() {
		try {
			// Sends the stored registration row; any failure is only printed.
			JSONObject jo = Registration.toRow(settings);
			LicenseHandler rs = new LicenseHandler(activity, session, settings, 2, 2);
			rs.sendRequest(jo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

  public void showExpiredDialog(String title, String message, int closeOption)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		title = title == null || title.length() == 0 ? "Expired!" : title;
		message = message == null || message.length() == 0 ?
				"Your " +
				AppConfig.appName + " subscription has expired. " +
				"Please contact Example Corp at +10000000000\nOr support@vendor.example\n" : message;
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Only option 1 adds the positive button. Its listener, replaced after show(), submits a
		// report and leaves the dialog open.
		if(closeOption == 1){
			builder.setPositiveButton("Check Registration", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		final AlertDialog alertDialog = builder.create();
		// Any key, including Back, finishes the activity. Outside touches are ignored, so leaving
		// the dialog means closing the activity.
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				activity.finish();
				return true;
			}
		});
		alertDialog.setCanceledOnTouchOutside(false);

		alertDialog.show();
		//       overriding the existing default button click listener
		Button crBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		crBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitReport();
			}
		});
		Button closeBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});
	}

  public boolean checkLicense()
  {
		// Read before the validity check and used only once that check passes.
		int status = settings.registrationStatus;
		if (!LicenseChecker.isValid(settings)){
			showExpiredDialog(
					AppConfig.appName + " Expired",
					"Your " + AppConfig.appName + " has Expired.\n" +
							"Please contact Example Corp at +10000000000"
							+ "\nOr support@vendor.example for Registration",
					1);
			return false;
		}	else{
			String statusDescription = statusMessage(status);
			if(statusDescription != null)
			{
	  		showExpiredDialog(
					AppConfig.appName + statusDescription,
					"Your " + AppConfig.appName + statusDescription + ".\n" +
							"Please contact Example Corp at +10000000000" +
							"\nOr support@vendor.example for Registration",
					1);
				return false;
			}
		}
		String imei = DeviceInfo.getImei(activity);
		String company = Build.MANUFACTURER;
		String model = Build.MODEL;

			// A device change is reported only when both manufacturer and model differ from the
			// stored values.
			if(!company.equals(settings.phoneCompany) &&
					!model.equals(settings.model))
	  {
	  		showExpiredDialog(
					"Device Changed",
					"You have installed " + AppConfig.appName + " in a new Device.\n" +
							"Please contact Example Corp at +10000000000" +
							"\nOr support@vendor.example for Registration",
					1);
				return false;
      }
      // The IMEI passes if it matches either stored slot.
      if(!imei.equals(settings.imei1) && !imei.equals(settings.imei2))
      {
  		showExpiredDialog(
				"IMEI Changed",
				"You have installed " + AppConfig.appName + " in a new device(IMEI).\n" +
						"Please contact Example Corp at +10000000000" +
						"\nOr support@vendor.example for Registration",
				1);
			return false;
      }

    return true;
  }
}
