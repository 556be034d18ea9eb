/*
 * Maps one registration record between its 30 fields and JSON, with columnNames fixing the
 * position and key of each field. fromRow reads a JSONArray by position, while toRow writes a
 * JSONObject keyed by those names. The two formats differ, so toRow's output cannot be fed
 * straight back to fromRow. Adding a field means updating the constructor, columnNames, fromRow
 * and toRow at the same index.
 */
package com.zalveren.creditbook.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

public class Registration 
{
	public int registrationId;
	public int resellerId;
	public String resellerCode;
	public String businessName;
	public String shortName;
	public String contactPerson;
	public String mobileNumber1;
	public String mobileNumber2;
	public String email;
	public String address;
	public String state;
	public String country;
	public float longitude;
	public float latitude;
	public long installationDate;
	public long serverInstallationDate;
	public long subscriptionExpiryDate;
	public String imei1;
	public String imei2;
	public String phoneCompany;
	public String model;
	public int applicationId;
	public int versionInstalled;
	public int registrationStatus;
	public String installationHistory;
	public String additionalInfo;
	public String featuresEnabled;
	public String nextCommand;
	public long lastCommandExecutionDate;
	public byte commandActive;

	public Registration()
	{
		registrationId = 0;
		resellerId = 0;
		resellerCode = "";
		businessName = "";
		shortName = "";
		contactPerson = "";
		mobileNumber1 = "";
		mobileNumber2 = "";
		email = "";
		address = "";
		state = "";
		country = "";
		longitude = 0f;
		latitude = 0f;
		installationDate = 0;
		serverInstallationDate = 0;
		subscriptionExpiryDate = 0;
		imei1 = "";
		imei2 = "";
		phoneCompany = "";
		model = "";
		applicationId = 0;
		versionInstalled = 0;
		registrationStatus = 0;
		installationHistory = "";
		additionalInfo = "";
		featuresEnabled = "";
		nextCommand = "";
		lastCommandExecutionDate = 0;
		commandActive = 0;
	}

	public static String[] columnNames()
	{
		// Each name's index is both the array position that fromRow reads and the key that toRow
		// writes at the same index. A new array is returned on every call.
		return new String[]{
				"registration_id", //0
				"reseller_id", //1
				"reseller_code", //2
				"business_name", //3
				"short_name", //4
				"contact_person", //5
				"mobile_number_1", //6
				"mobile_number_2", //7
				"email", //8
				"address", //9
				"state", //10
				"country", //11
				"longitude", //12
				"latitude", //13
				"installation_date", //14
				"server_installation_date", //15
				"subscription_expiry_date", //16
				"IMEI_1", //17
				"IMEI_2", //18
				"phone_company", //19
				"model", //20
				"application_id", //21
				"version_installed", //22
				"registration_status", //23
				"installation_history", //24
				"addtional_info", //25
				"features_enabled", //26
				"next_command", //27
				"last_command_execution_date", //28
				"command_active" //29
		};
	}

	// shallow
	public static Registration fromRow(JSONArray row)
	{
		Registration obj = new Registration();
	
		// If a JSONException occurs, the fields read before it keep their values and the rest keep
		// constructor defaults. For example, a 20-element array fills indexes 0 to 19, then
		// getString(20) throws, so model and every later field stay at their defaults.
		try
		{
			obj.registrationId = row.getInt(0);
			obj.resellerId = row.getInt(1);
			obj.resellerCode = row.getString(2);
			obj.businessName = row.getString(3);
			obj.shortName = row.getString(4);
			obj.contactPerson = row.getString(5);
			obj.mobileNumber1 = row.getString(6);
			obj.mobileNumber2 = row.getString(7);
			obj.email = row.getString(8);
			obj.address = row.getString(9);
			obj.state = row.getString(10);
			obj.country = row.getString(11);
			// The doubles are narrowed to float, which keeps about seven significant digits of
			// each coordinate.
			obj.longitude = (float)row.getDouble(12);
			obj.latitude = (float)row.getDouble(13);
			obj.installationDate = row.getLong(14);
			obj.serverInstallationDate = row.getLong(15);
			obj.subscriptionExpiryDate = row.getLong(16);
			obj.imei1 = row.getString(17);
			obj.imei2 = row.getString(18);
			obj.phoneCompany = row.getString(19);
			obj.model = row.getString(20);
			obj.applicationId = row.getInt(21);
			obj.versionInstalled = row.getInt(22);
			obj.registrationStatus = row.getInt(23);
			obj.installationHistory = row.getString(24);
			obj.additionalInfo = row.getString(25);
			obj.featuresEnabled = row.getString(26);
			obj.nextCommand = row.getString(27);
			obj.lastCommandExecutionDate = row.getLong(28);
			// The narrowing cast wraps values outside -128 to 127. For example, 256 becomes 0.
			obj.commandActive = (byte)row.getInt(29);
		} 
		catch (JSONException e) 
		{
			Logger.logException(e);
		}
		 
		return obj;
	}

	// shallow
	public static JSONObject toRow(Registration o)
	{
		// o must be non-null, because only JSONException is caught. A NaN longitude or latitude
		// makes put throw, which leaves that key and all later keys out of the object.
		JSONObject jo = new JSONObject();
		String[] names = Registration.columnNames();
		
		try 
		{
			jo.put(names[0], o.registrationId);
			jo.put(names[1], o.resellerId);
			jo.put(names[2], o.resellerCode);
			jo.put(names[3], o.businessName);
			jo.put(names[4], o.shortName);
			jo.put(names[5], o.contactPerson);
			jo.put(names[6], o.mobileNumber1);
			jo.put(names[7], o.mobileNumber2);
			jo.put(names[8], o.email);
			jo.put(names[9], o.address);
			jo.put(names[10], o.state);
			jo.put(names[11], o.country);
			jo.put(names[12], o.longitude);
			jo.put(names[13], o.latitude);
			jo.put(names[14], o.installationDate);
			jo.put(names[15], o.serverInstallationDate);
			jo.put(names[16], o.subscriptionExpiryDate);
			jo.put(names[17], o.imei1);
			jo.put(names[18], o.imei2);
			jo.put(names[19], o.phoneCompany);
			jo.put(names[20], o.model);
			jo.put(names[21], o.applicationId);
			jo.put(names[22], o.versionInstalled);
			jo.put(names[23], o.registrationStatus);
			jo.put(names[24], o.installationHistory);
			jo.put(names[25], o.additionalInfo);
			jo.put(names[26], o.featuresEnabled);
			jo.put(names[27], o.nextCommand);
			jo.put(names[28], o.lastCommandExecutionDate);
			jo.put(names[29], o.commandActive);
		}
		catch (JSONException e) 
		{
			Logger.logException(e);
		}

		return jo;
	}
}
