/*
 * Maps Customer objects to and from the customer table through the database handle inherited from
 * ExportableTable, and turns single cursor rows into SQL text. Insert and update copy every field
 * into ContentValues and return a status: 0 on success, -107 for a null object, and -102 when the
 * database call throws. Find and list take a where-clause built by the caller, query 33 columns in
 * a fixed order and copy them back by index, so the column array and the getX indices must change
 * together. Delete applies one clause to both the customer and transactions tables.
 */
package com.zalveren.creditbook.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.log.Logger;
import app.ui.ExportableTable;
import app.util.StringUtil;
import com.zalveren.creditbook.model.Customer;

import java.util.ArrayList;

public class CustomerDao extends ExportableTable {

    public CustomerDao(Context context) {
        super(context);

        // rowValues, rowPrefix and the failure messages in findCustomer and listCustomers all read
        // tableName, so it must hold the table's exact name.
        this.tableName = "customer";
    }

    // SQL statement that inserts the row the cursor points at
    @Override
    protected String rowValues(Cursor cursor) {
        // Values are read by position, so the cursor's columns must arrive in the order of the
        // column list. Text goes through StringUtil.quote and numbers are appended as Java prints
        // them. Gender at index 17 is read with getShort. The six date columns (18, 19, 21, 22, 29
        // and 30) pass through StringUtil.toSeconds and are wrapped in FROM_UNIXTIME, so the
        // statement runs only on a SQL dialect that provides that function.
        return "INSERT INTO "+tableName+" ( customer_id, customer_name, mobile_number, credit_amount, amount_pending_till_date, amount_paid_till_date, billing_date_of_month, business_name, address, village_town_city, district, state, pin_code, landline_number, email, whatsapp_number, document_details, gender, dob, marriage_anniversary_date, remarks, registration_date, closed_date, latitude, longitude, features, photo_location, organization_id, type_of_user, last_payment_date, last_baki_date, send_sms_option, additional_info ) VALUES ( "+ cursor.getInt(0) +", "+ StringUtil.quote(cursor.getString(1)) +", "+ StringUtil.quote(cursor.getString(2)) +", "+ cursor.getInt(3) +", "+ cursor.getInt(4) +", "+ cursor.getInt(5) +", "+ cursor.getInt(6) +", "+ StringUtil.quote(cursor.getString(7)) +", "+ StringUtil.quote(cursor.getString(8)) +", "+ StringUtil.quote(cursor.getString(9)) +", "+ StringUtil.quote(cursor.getString(10)) +", "+ StringUtil.quote(cursor.getString(11)) +", "+ StringUtil.quote(cursor.getString(12)) +", "+ StringUtil.quote(cursor.getString(13)) +", "+ StringUtil.quote(cursor.getString(14)) +", "+ StringUtil.quote(cursor.getString(15)) +", "+ StringUtil.quote(cursor.getString(16)) +", "+ cursor.getShort(17) +", FROM_UNIXTIME("+ StringUtil.toSeconds(cursor.getLong(18)) +"), FROM_UNIXTIME("+ StringUtil.toSeconds(cursor.getLong(19)) +"), "+ StringUtil.quote(cursor.getString(20)) +", FROM_UNIXTIME("+ StringUtil.toSeconds(cursor.getLong(21)) +"), FROM_UNIXTIME("+ StringUtil.toSeconds(cursor.getLong(22)) +"), "+ cursor.getFloat(23) +", "+ cursor.getFloat(24) +", "+ cursor.getInt(25) +", "+ StringUtil.quote(cursor.getString(26)) +", "+ cursor.getInt(27) +", "+ cursor.getInt(28) +", FROM_UNIXTIME("+ StringUtil.toSeconds(cursor.getLong(29)) +"), FROM_UNIXTIME("+ StringUtil.toSeconds(cursor.getLong(30)) +"), "+ cursor.getInt(31) +", "+ StringUtil.quote(cursor.getString(32)) +" );";
    }

    // SQL statement that removes the row the cursor points at
    @Override
    protected String rowPrefix(Cursor cursor) {
        // Keyed on column 0, the same customer_id that rowValues writes first; the trailing
        // newline ends the statement's line.
        return "DELETE FROM "+tableName+" where customer_id = "+ cursor.getInt(0) +";\n";
    }

    public long insertCustomer(Customer obj) {
        // -107 is returned only for a null object. -102 is preset so that any exception below
        // leaves it as the result, and it becomes 0 only after insertOrThrow returns.
        long status = -107;
        if (obj == null)
            return status;

        status = -102;
        try {
            ContentValues contentValues_customer_00 = new ContentValues();
            // customer_id is written from the object, so the new row keeps the id the caller set.
            contentValues_customer_00.put("customer_id", obj.customerId);
            contentValues_customer_00.put("customer_name", obj.customerName);
            contentValues_customer_00.put("mobile_number", obj.mobileNumber);
            contentValues_customer_00.put("credit_amount", obj.creditAmount);
            contentValues_customer_00.put("amount_pending_till_date", obj.amountPendingTillDate);
            contentValues_customer_00.put("amount_paid_till_date", obj.amountPaidTillDate);
            contentValues_customer_00.put("billing_date_of_month", obj.billingDateOfMonth);
            contentValues_customer_00.put("business_name", obj.businessName);
            contentValues_customer_00.put("address", obj.address);
            contentValues_customer_00.put("village_town_city", obj.villageTownCity);
            contentValues_customer_00.put("district", obj.district);
            contentValues_customer_00.put("state", obj.state);
            contentValues_customer_00.put("pin_code", obj.pinCode);
            contentValues_customer_00.put("landline_number", obj.landlineNumber);
            contentValues_customer_00.put("email", obj.email);
            contentValues_customer_00.put("whatsapp_number", obj.whatsappNumber);
            contentValues_customer_00.put("document_details", obj.documentDetails);
            contentValues_customer_00.put("gender", obj.gender);
            contentValues_customer_00.put("dob", obj.dob);
            contentValues_customer_00.put("marriage_anniversary_date", obj.marriageAnniversaryDate);
            contentValues_customer_00.put("remarks", obj.remarks);
            contentValues_customer_00.put("registration_date", obj.registrationDate);
            contentValues_customer_00.put("closed_date", obj.closedDate);
            contentValues_customer_00.put("latitude", obj.latitude);
            contentValues_customer_00.put("longitude", obj.longitude);
            contentValues_customer_00.put("features", obj.features);
            contentValues_customer_00.put("photo_location", obj.photoLocation);
            contentValues_customer_00.put("organization_id", obj.organizationId);
            contentValues_customer_00.put("type_of_user", obj.typeOfUser);
            contentValues_customer_00.put("last_payment_date", obj.lastPaymentDate);
            contentValues_customer_00.put("last_baki_date", obj.lastBakiDate);
            contentValues_customer_00.put("send_sms_option", obj.sendSmsOption);
            contentValues_customer_00.put("additional_info", obj.additionalInfo);
            // insertOrThrow raises SQLException instead of returning -1. A rejected row, such as
            // one that breaks a constraint, therefore goes to the catch, and the method returns
            // -102.
            database.insertOrThrow("customer", null, contentValues_customer_00);
            Logger.enqueue((byte) 4, "customer insert successful");

            status = 0;

        } catch (Exception e) {
            Logger.log((byte) 4, "customer insert FAILED");
            Logger.logException(e);
        }
        return status;
    }

    public long updateCustomer(Customer obj) {
        long status = -107;
        if (obj == null)
            return status;

        // Same status scheme as insertCustomer.
        status = -102;
        try {
            ContentValues contentValues_customer_00 = new ContentValues();
            // customer_id is also in the values, so the matched row is rewritten with the same id
            // it was found by.
            contentValues_customer_00.put("customer_id", obj.customerId);
            contentValues_customer_00.put("customer_name", obj.customerName);
            contentValues_customer_00.put("mobile_number", obj.mobileNumber);
            contentValues_customer_00.put("credit_amount", obj.creditAmount);
            contentValues_customer_00.put("amount_pending_till_date", obj.amountPendingTillDate);
            contentValues_customer_00.put("amount_paid_till_date", obj.amountPaidTillDate);
            contentValues_customer_00.put("billing_date_of_month", obj.billingDateOfMonth);
            contentValues_customer_00.put("business_name", obj.businessName);
            contentValues_customer_00.put("address", obj.address);
            contentValues_customer_00.put("village_town_city", obj.villageTownCity);
            contentValues_customer_00.put("district", obj.district);
            contentValues_customer_00.put("state", obj.state);
            contentValues_customer_00.put("pin_code", obj.pinCode);
            contentValues_customer_00.put("landline_number", obj.landlineNumber);
            contentValues_customer_00.put("email", obj.email);
            contentValues_customer_00.put("whatsapp_number", obj.whatsappNumber);
            contentValues_customer_00.put("document_details", obj.documentDetails);
            contentValues_customer_00.put("gender", obj.gender);
            contentValues_customer_00.put("dob", obj.dob);
            contentValues_customer_00.put("marriage_anniversary_date", obj.marriageAnniversaryDate);
            contentValues_customer_00.put("remarks", obj.remarks);
            contentValues_customer_00.put("registration_date", obj.registrationDate);
            contentValues_customer_00.put("closed_date", obj.closedDate);
            contentValues_customer_00.put("latitude", obj.latitude);
            contentValues_customer_00.put("longitude", obj.longitude);
            contentValues_customer_00.put("features", obj.features);
            contentValues_customer_00.put("photo_location", obj.photoLocation);
            contentValues_customer_00.put("organization_id", obj.organizationId);
            contentValues_customer_00.put("type_of_user", obj.typeOfUser);
            contentValues_customer_00.put("last_payment_date", obj.lastPaymentDate);
            contentValues_customer_00.put("last_baki_date", obj.lastBakiDate);
            contentValues_customer_00.put("send_sms_option", obj.sendSmsOption);
            contentValues_customer_00.put("additional_info", obj.additionalInfo);

            // The where-clause is built from the int id, for example customer_id=42. The count of
            // changed rows that update returns is not read, so status becomes 0 even when no row
            // has that id.
            database.update("customer",
                    contentValues_customer_00, "customer_id=" + obj.customerId,
                    null);
            Logger.enqueue((byte) 4, "customer update successful");

            status = 0;

        } catch (Exception e) {
            Logger.log((byte) 4, "customer update FAILED");
            Logger.logException(e);
        }
        return status;
    }

    // removes matching rows from both the customer and the transactions table
    public long deleteCustomer(String condition) {

        try {

            // A null condition makes SQLiteDatabase.delete remove every row of the table. The same
            // clause is then applied to transactions, so it may name only columns that both tables
            // have.
            int result1 = database.delete("customer", condition,null);
            // Runs after the customer delete with the same clause; its count only feeds the test
            // below.
            int result2 = database.delete("transactions", condition,null);

            // Counts are never negative, and the three alternatives cover every pair of counts
            // (some positive, or both zero). Any pair of deletes that does not throw therefore
            // takes this branch.
            if ((result1>0 || result2>0) || (condition==null || condition.length()<=0) || (result2==0 && result1==0)) {
                Logger.enqueue((byte) 4, "customer  Delete successful");
                Logger.enqueue((byte) 4, "transactions  Delete successful");
                // Only the customer count is returned: 1 customer row and 5 transaction rows give
                // 1.
                return result1;
            }


        } catch (Exception e) {
            Logger.log((byte) 4, "customer Delete FAILED");
            Logger.enqueue((byte) 4, "transactions  Delete FAILED");
            Logger.logException(e);
        }
        // Reached only through the catch, after an exception from either delete.
        return -102;
    }


    public Customer findCustomer(String condition) {

        Cursor cursor;

        try {
            // distinct is true, and there are no selection args, grouping, order or limit, so the
            // condition must carry any literal values itself. The column order here sets the
            // indices read below.
            cursor = database.query(true, "customer",
                    new String[]{"customer_id","customer_name","mobile_number","credit_amount","amount_pending_till_date","amount_paid_till_date","billing_date_of_month","business_name","address","village_town_city","district","state","pin_code","landline_number","email","whatsapp_number","document_details","gender","dob","marriage_anniversary_date","remarks","registration_date","closed_date","latitude","longitude","features","photo_location","organization_id","type_of_user","last_payment_date","last_baki_date","send_sms_option","additional_info"},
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

        // Only the first matching row is read; any further matches are ignored.
        if ((cursor != null) && cursor.moveToFirst()) {

            Customer obj = new Customer();
            obj.customerId = cursor.getInt(0);
            obj.customerName = cursor.getString(1);
            obj.mobileNumber = cursor.getString(2);
            obj.creditAmount = cursor.getInt(3);
            obj.amountPendingTillDate = cursor.getInt(4);
            obj.amountPaidTillDate = cursor.getInt(5);
            obj.billingDateOfMonth = cursor.getInt(6);
            obj.businessName = cursor.getString(7);
            obj.address = cursor.getString(8);
            obj.villageTownCity = cursor.getString(9);
            obj.district = cursor.getString(10);
            obj.state = cursor.getString(11);
            obj.pinCode = cursor.getString(12);
            obj.landlineNumber = cursor.getString(13);
            obj.email = cursor.getString(14);
            obj.whatsappNumber = cursor.getString(15);
            obj.documentDetails = cursor.getString(16);
            // The short is cast to byte, so a stored value outside -128 to 127 wraps: 200 becomes
            // -56.
            obj.gender = (byte) cursor.getShort(17);
            obj.dob = cursor.getLong(18);
            obj.marriageAnniversaryDate = cursor.getLong(19);
            obj.remarks = cursor.getString(20);
            obj.registrationDate = cursor.getLong(21);
            obj.closedDate = cursor.getLong(22);
            // Coordinates are read as float, so only about seven significant digits survive.
            obj.latitude = cursor.getFloat(23);
            obj.longitude = cursor.getFloat(24);
            obj.features = cursor.getInt(25);
            obj.photoLocation = cursor.getString(26);
            obj.organizationId = cursor.getInt(27);
            obj.typeOfUser = cursor.getInt(28);
            obj.lastPaymentDate = cursor.getLong(29);
            obj.lastBakiDate = cursor.getLong(30);
            obj.sendSmsOption = cursor.getInt(31);
            obj.additionalInfo = cursor.getString(32);
            // The cursor is closed on this path and on the no-row path below, so each call
            // releases it.
            cursor.close();

            return obj;
        }

        // Reached when the query returned no rows; the caller gets null, the same result as for a
        // failed query.
        if (cursor!=null)
            cursor.close();

        return null;
    }

    public ArrayList<Customer> listCustomers(String condition) {
        Cursor cursor;

        try {
            // Same column list and order as findCustomer; the indices read in the loop depend on
            // it.
            cursor = database.query(true, "customer",
                    new String[]{"customer_id","customer_name","mobile_number","credit_amount","amount_pending_till_date","amount_paid_till_date","billing_date_of_month","business_name","address","village_town_city","district","state","pin_code","landline_number","email","whatsapp_number","document_details","gender","dob","marriage_anniversary_date","remarks","registration_date","closed_date","latitude","longitude","features","photo_location","organization_id","type_of_user","last_payment_date","last_baki_date","send_sms_option","additional_info"},
                    condition, null, null, null, null, null);
        } catch (Exception e) {
            Logger.log((byte) 4, tableName
                    + " getList() FAILED");
            Logger.logException(e);
            // A failed query returns null, which callers cannot tell apart from a query that
            // matched nothing.
            return null;
        }

        if (null == cursor)
            return null;

        if ((cursor != null) && cursor.moveToFirst()) {
            // The list is created only once a first row exists, so a query with no matches returns
            // null rather than an empty list.
            ArrayList<Customer> items = new ArrayList<Customer>();

            do {

                Customer obj = new Customer();
                obj.customerId = cursor.getInt(0);
                obj.customerName = cursor.getString(1);
                obj.mobileNumber = cursor.getString(2);
                obj.creditAmount = cursor.getInt(3);
                obj.amountPendingTillDate = cursor.getInt(4);
                obj.amountPaidTillDate = cursor.getInt(5);
                obj.billingDateOfMonth = cursor.getInt(6);
                obj.businessName = cursor.getString(7);
                obj.address = cursor.getString(8);
                obj.villageTownCity = cursor.getString(9);
                obj.district = cursor.getString(10);
                obj.state = cursor.getString(11);
                obj.pinCode = cursor.getString(12);
                obj.landlineNumber = cursor.getString(13);
                obj.email = cursor.getString(14);
                obj.whatsappNumber = cursor.getString(15);
                obj.documentDetails = cursor.getString(16);
                obj.gender = (byte) cursor.getShort(17);
                obj.dob = cursor.getLong(18);
                obj.marriageAnniversaryDate = cursor.getLong(19);
                obj.remarks = cursor.getString(20);
                obj.registrationDate = cursor.getLong(21);
                obj.closedDate = cursor.getLong(22);
                obj.latitude = cursor.getFloat(23);
                obj.longitude = cursor.getFloat(24);
                obj.features = cursor.getInt(25);
                obj.photoLocation = cursor.getString(26);
                obj.organizationId = cursor.getInt(27);
                obj.typeOfUser = cursor.getInt(28);
                obj.lastPaymentDate = cursor.getLong(29);
                obj.lastBakiDate = cursor.getLong(30);
                obj.sendSmsOption = cursor.getInt(31);
                obj.additionalInfo = cursor.getString(32);
                items.add(obj);
            } while (cursor.moveToNext());
            cursor.close();
            return items;
        }

        if (cursor!=null)
            cursor.close();

        return null;
    }

}
