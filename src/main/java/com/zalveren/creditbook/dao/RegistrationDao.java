/*
 * Maps Registration objects to and from the registration table through the database handle
 * inherited from ExportableTable, and turns single cursor rows into SQL text. findRegistration
 * takes a where-clause built by the caller, queries 30 columns in a fixed order and copies the
 * first matching row back by index. Insert and update copy every field into ContentValues and
 * return a status: 0 on success, -107 for a null object, and -102 when the database call throws.
 * rowValues and rowPrefix turn a cursor row into INSERT and DELETE statements keyed on
 * registration_id.
 */
package com.zalveren.creditbook.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.log.Logger;
import app.ui.ExportableTable;
import app.util.StringUtil;
import com.zalveren.creditbook.model.Registration;

public class RegistrationDao extends ExportableTable {

    public RegistrationDao(Context context) {
        super(context);

        // rowValues, rowPrefix and the failure message in findRegistration read this name.
        this.tableName = "registration";
    }

    // SQL statement that inserts the row the cursor points at
    @Override
    protected String rowValues(Cursor cursor) {
        // Reads the cursor by position in the order of the column list, where longitude comes at
        // 12, before latitude at 13. The four date columns (14, 15, 16 and 28) go through
        // StringUtil.toSeconds into FROM_UNIXTIME, and command_active at 29 is appended as a
        // short. Text values pass through StringUtil.quote.
        return "INSERT INTO "+tableName+" ( registration_id, reseller_id, reseller_code, business_name, short_name, contact_person, mobile_number_1, mobile_number_2, email, address, state, country, longitude, latitude, installation_date, server_installation_date, subscription_expiry_date, IMEI_1, IMEI_2, phone_company, model, application_id, version_installed, registration_status, installation_history, addtional_info, features_enabled, next_command, last_command_execution_date, command_active ) VALUES ( "+ cursor.getInt(0) +", "+ cursor.getInt(1) +", "+ StringUtil.quote(cursor.getString(2)) +", "+ StringUtil.quote(cursor.getString(3)) +", "+ StringUtil.quote(cursor.getString(4)) +", "+ StringUtil.quote(cursor.getString(5)) +", "+ StringUtil.quote(cursor.getString(6)) +", "+ StringUtil.quote(cursor.getString(7)) +", "+ StringUtil.quote(cursor.getString(8)) +", "+ StringUtil.quote(cursor.getString(9)) +", "+ StringUtil.quote(cursor.getString(10)) +", "+ StringUtil.quote(cursor.getString(11)) +", "+ cursor.getFloat(12) +", "+ cursor.getFloat(13) +", FROM_UNIXTIME("+ StringUtil.toSeconds(cursor.getLong(14)) +"), FROM_UNIXTIME("+ StringUtil.toSeconds(cursor.getLong(15)) +"), FROM_UNIXTIME("+ StringUtil.toSeconds(cursor.getLong(16)) +"), "+ StringUtil.quote(cursor.getString(17)) +", "+ StringUtil.quote(cursor.getString(18)) +", "+ StringUtil.quote(cursor.getString(19)) +", "+ StringUtil.quote(cursor.getString(20)) +", "+ cursor.getInt(21) +", "+ cursor.getInt(22) +", "+ cursor.getInt(23) +", "+ StringUtil.quote(cursor.getString(24)) +", "+ StringUtil.quote(cursor.getString(25)) +", "+ StringUtil.quote(cursor.getString(26)) +", "+ StringUtil.quote(cursor.getString(27)) +", FROM_UNIXTIME("+ StringUtil.toSeconds(cursor.getLong(28)) +"), "+ cursor.getShort(29) +" );";
    }

    // SQL statement that removes the row the cursor points at
    @Override
    protected String rowPrefix(Cursor cursor) {
        // Keyed on column 0, the registration_id that rowValues writes first.
        return "DELETE FROM "+tableName+" where registration_id = "+ cursor.getInt(0) +";\n";
    }

    public Registration findRegistration(String condition) {

        Cursor cursor;

        try {
            // distinct is true with no selection args, order or limit, so the condition must hold
            // any literal values. The column order sets the indices read below; the column
            // addtional_info feeds additionalInfo at index 25.
            cursor = database.query(true, "registration",
                    new String[]{"registration_id","reseller_id","reseller_code","business_name","short_name","contact_person","mobile_number_1","mobile_number_2","email","address","state","country","longitude","latitude","installation_date","server_installation_date","subscription_expiry_date","IMEI_1","IMEI_2","phone_company","model","application_id","version_installed","registration_status","installation_history","addtional_info","features_enabled","next_command","last_command_execution_date","command_active"},
                    condition, null, null, null, null, null);
        } catch (Exception e) {
            Logger.log((byte) 4, tableName
                    + " getData() FAILED");
            Logger.logException(e);
            return null;
        }

        // Returns null without logging when query hands back no cursor.
        if (null == cursor)
            return null;

        // Only the first matching row is read.
        if ((cursor != null) && cursor.moveToFirst()) {

            Registration obj = new Registration();
            obj.registrationId = cursor.getInt(0);
            obj.resellerId = cursor.getInt(1);
            obj.resellerCode = cursor.getString(2);
            obj.businessName = cursor.getString(3);
            obj.shortName = cursor.getString(4);
            obj.contactPerson = cursor.getString(5);
            obj.mobileNumber1 = cursor.getString(6);
            obj.mobileNumber2 = cursor.getString(7);
            obj.email = cursor.getString(8);
            obj.address = cursor.getString(9);
            obj.state = cursor.getString(10);
            obj.country = cursor.getString(11);
            // Longitude is read before latitude here, the reverse of the customer table's column
            // order.
            obj.longitude = cursor.getFloat(12);
            obj.latitude = cursor.getFloat(13);
            obj.installationDate = cursor.getLong(14);
            obj.serverInstallationDate = cursor.getLong(15);
            obj.subscriptionExpiryDate = cursor.getLong(16);
            obj.imei1 = cursor.getString(17);
            obj.imei2 = cursor.getString(18);
            obj.phoneCompany = cursor.getString(19);
            obj.model = cursor.getString(20);
            obj.applicationId = cursor.getInt(21);
            obj.versionInstalled = cursor.getInt(22);
            obj.registrationStatus = cursor.getInt(23);
            obj.installationHistory = cursor.getString(24);
            obj.additionalInfo = cursor.getString(25);
            obj.featuresEnabled = cursor.getString(26);
            obj.nextCommand = cursor.getString(27);
            obj.lastCommandExecutionDate = cursor.getLong(28);
            // Cast to byte, so a stored 200 would come back as -56.
            obj.commandActive = (byte) cursor.getShort(29);
            // Closed on this path and on the no-row path below.
            cursor.close();

            return obj;
        }

        // No row matched, so the caller gets null, the same result as for a failed query.
        if (cursor!=null)
            cursor.close();

        return null;
    }

    public long insertRegistration(Registration obj) {
        // Same status scheme as CustomerDao: -107 for null, -102 preset for any exception, and 0
        // only after the database call returns.
        long status = -107;
        if (obj == null)
            return status;

        status = -102;
        try {
            ContentValues contentValues_registration_00 = new ContentValues();
            // registration_id comes from the object, so the caller sets the key.
            contentValues_registration_00.put("registration_id", obj.registrationId);
            contentValues_registration_00.put("reseller_id", obj.resellerId);
            contentValues_registration_00.put("reseller_code", obj.resellerCode);
            contentValues_registration_00.put("business_name", obj.businessName);
            contentValues_registration_00.put("short_name", obj.shortName);
            contentValues_registration_00.put("contact_person", obj.contactPerson);
            contentValues_registration_00.put("mobile_number_1", obj.mobileNumber1);
            contentValues_registration_00.put("mobile_number_2", obj.mobileNumber2);
            contentValues_registration_00.put("email", obj.email);
            contentValues_registration_00.put("address", obj.address);
            contentValues_registration_00.put("state", obj.state);
            contentValues_registration_00.put("country", obj.country);
            contentValues_registration_00.put("longitude", obj.longitude);
            contentValues_registration_00.put("latitude", obj.latitude);
            contentValues_registration_00.put("installation_date", obj.installationDate);
            contentValues_registration_00.put("server_installation_date", obj.serverInstallationDate);
            contentValues_registration_00.put("subscription_expiry_date", obj.subscriptionExpiryDate);
            contentValues_registration_00.put("IMEI_1", obj.imei1);
            contentValues_registration_00.put("IMEI_2", obj.imei2);
            contentValues_registration_00.put("phone_company", obj.phoneCompany);
            contentValues_registration_00.put("model", obj.model);
            contentValues_registration_00.put("application_id", obj.applicationId);
            contentValues_registration_00.put("version_installed", obj.versionInstalled);
            contentValues_registration_00.put("registration_status", obj.registrationStatus);
            contentValues_registration_00.put("installation_history", obj.installationHistory);
            // The key must match the column name used in the query and in rowValues,
            // addtional_info, not the field name.
            contentValues_registration_00.put("addtional_info", obj.additionalInfo);
            contentValues_registration_00.put("features_enabled", obj.featuresEnabled);
            contentValues_registration_00.put("next_command", obj.nextCommand);
            contentValues_registration_00.put("last_command_execution_date", obj.lastCommandExecutionDate);
            contentValues_registration_00.put("command_active", obj.commandActive);
            // insertOrThrow raises SQLException when a row is rejected, so the failure goes to the
            // catch and leaves -102.
            database.insertOrThrow("registration", null, contentValues_registration_00);
            Logger.enqueue((byte) 4, "registration insert successful");

            status = 0;

        } catch (Exception e) {
            Logger.log((byte) 4, "registration insert FAILED");
            Logger.logException(e);
        }
        return status;
    }

    public long updateRegistration(Registration obj) {
        long status = -107;
        if (obj == null)
            return status;

        status = -102;
        try {
            ContentValues contentValues_registration_00 = new ContentValues();
            // registration_id is rewritten with the same id used in the where-clause below.
            contentValues_registration_00.put("registration_id", obj.registrationId);
            contentValues_registration_00.put("reseller_id", obj.resellerId);
            contentValues_registration_00.put("reseller_code", obj.resellerCode);
            contentValues_registration_00.put("business_name", obj.businessName);
            contentValues_registration_00.put("short_name", obj.shortName);
            contentValues_registration_00.put("contact_person", obj.contactPerson);
            contentValues_registration_00.put("mobile_number_1", obj.mobileNumber1);
            contentValues_registration_00.put("mobile_number_2", obj.mobileNumber2);
            contentValues_registration_00.put("email", obj.email);
            contentValues_registration_00.put("address", obj.address);
            contentValues_registration_00.put("state", obj.state);
            contentValues_registration_00.put("country", obj.country);
            contentValues_registration_00.put("longitude", obj.longitude);
            contentValues_registration_00.put("latitude", obj.latitude);
            contentValues_registration_00.put("installation_date", obj.installationDate);
            contentValues_registration_00.put("server_installation_date", obj.serverInstallationDate);
            contentValues_registration_00.put("subscription_expiry_date", obj.subscriptionExpiryDate);
            contentValues_registration_00.put("IMEI_1", obj.imei1);
            contentValues_registration_00.put("IMEI_2", obj.imei2);
            contentValues_registration_00.put("phone_company", obj.phoneCompany);
            contentValues_registration_00.put("model", obj.model);
            contentValues_registration_00.put("application_id", obj.applicationId);
            contentValues_registration_00.put("version_installed", obj.versionInstalled);
            contentValues_registration_00.put("registration_status", obj.registrationStatus);
            contentValues_registration_00.put("installation_history", obj.installationHistory);
            contentValues_registration_00.put("addtional_info", obj.additionalInfo);
            contentValues_registration_00.put("features_enabled", obj.featuresEnabled);
            contentValues_registration_00.put("next_command", obj.nextCommand);
            contentValues_registration_00.put("last_command_execution_date", obj.lastCommandExecutionDate);
            contentValues_registration_00.put("command_active", obj.commandActive);

            // The where-clause is built from the int id, for example registration_id=7. The
            // returned row count is not read, so 0 comes back even if no row matched.
            database.update("registration",
                    contentValues_registration_00, "registration_id=" + obj.registrationId,
                    null);
            Logger.enqueue((byte) 4, "registration update successful");

            status = 0;

        } catch (Exception e) {
            Logger.log((byte) 4, "registration update FAILED");
            Logger.logException(e);
        }
        return status;
    }

}
