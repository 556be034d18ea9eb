package com.zalveren.creditbook.model;

import e.b.a.b.a_2;
import e.b.a.b.b_2;
import e.b.a.b.c_2;

import app.log.Logger;

/**
 * Registration record converted to and from a row object. Each field's position is fixed by
 * columnNames.
 */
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

	/**
	 * Index i here is the position read in fromRow and written in toRow. Reordering or inserting a
	 * name shifts every later field in both.
	 */
	public static String[] columnNames()
	{
		String[] names = new String[]{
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
		return names;
	}

	// shallow
	public static Registration fromRow(a_2 row)
	{
		Registration obj = new Registration();
	
		// If any read throws, the fields after it keep the constructor defaults and the partly
		// filled object is still returned. Callers get no signal beyond the log.
		try
		{
			obj.registrationId = row.c(0);
			obj.resellerId = row.c(1);
			obj.resellerCode = row.e(2);
			obj.businessName = row.e(3);
			obj.shortName = row.e(4);
			obj.contactPerson = row.e(5);
			obj.mobileNumber1 = row.e(6);
			obj.mobileNumber2 = row.e(7);
			obj.email = row.e(8);
			obj.address = row.e(9);
			obj.state = row.e(10);
			obj.country = row.e(11);
			obj.longitude = (float)row.b(12);
			obj.latitude = (float)row.b(13);
			obj.installationDate = row.d(14);
			obj.serverInstallationDate = row.d(15);
			obj.subscriptionExpiryDate = row.d(16);
			obj.imei1 = row.e(17);
			obj.imei2 = row.e(18);
			obj.phoneCompany = row.e(19);
			obj.model = row.e(20);
			obj.applicationId = row.c(21);
			obj.versionInstalled = row.c(22);
			obj.registrationStatus = row.c(23);
			obj.installationHistory = row.e(24);
			obj.additionalInfo = row.e(25);
			obj.featuresEnabled = row.e(26);
			obj.nextCommand = row.e(27);
			obj.lastCommandExecutionDate = row.d(28);
			// The cast keeps only the low eight bits of the value.
			obj.commandActive = (byte)row.c(29);
		} 
		catch (b_2 e) 
		{
			Logger.logException(e);
		}
		 
		return obj;
	}

	// shallow
	public static c_2 toRow(Registration o)
	{
		c_2 jo = new c_2();
		String[] names = Registration.columnNames();
		
		// As in fromRow, a failure part way leaves later columns unwritten, but the row is still
		// returned.
		try 
		{
			jo.l(names[0], o.registrationId);
			jo.l(names[1], o.resellerId);
			jo.n(names[2], o.resellerCode);
			jo.n(names[3], o.businessName);
			jo.n(names[4], o.shortName);
			jo.n(names[5], o.contactPerson);
			jo.n(names[6], o.mobileNumber1);
			jo.n(names[7], o.mobileNumber2);
			jo.n(names[8], o.email);
			jo.n(names[9], o.address);
			jo.n(names[10], o.state);
			jo.n(names[11], o.country);
			jo.k(names[12], o.longitude);
			jo.k(names[13], o.latitude);
			jo.m(names[14], o.installationDate);
			jo.m(names[15], o.serverInstallationDate);
			jo.m(names[16], o.subscriptionExpiryDate);
			jo.n(names[17], o.imei1);
			jo.n(names[18], o.imei2);
			jo.n(names[19], o.phoneCompany);
			jo.n(names[20], o.model);
			jo.l(names[21], o.applicationId);
			jo.l(names[22], o.versionInstalled);
			jo.l(names[23], o.registrationStatus);
			jo.n(names[24], o.installationHistory);
			jo.n(names[25], o.additionalInfo);
			jo.n(names[26], o.featuresEnabled);
			jo.n(names[27], o.nextCommand);
			jo.m(names[28], o.lastCommandExecutionDate);
			jo.l(names[29], o.commandActive);
		}
		catch (b_2 e) 
		{
			Logger.logException(e);
		}

		return jo;
	}
}
