package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.log.Logger;

import com.zalveren.creditbook.dao.CustomerDao;
import com.zalveren.creditbook.dao.RegistrationDao;
import com.zalveren.creditbook.dao.TransactionDao;

import java.io.OutputStreamWriter;

public class DatabaseManager
{
	/**
	 * Exports customer, registration, then transaction rows, each table opened and closed on its
	 * own. Returns false if the stream is null or any export failed.
	 */
	public static boolean exportAll(OutputStreamWriter fstream, Context context) {
		if(fstream == null)
			return false;
		// Set before any export because exportMode is static and shared by every table.
		ExportableTable.setExportMode((byte) 2);
		ExportableTable table;
		boolean exported;
		
		table = new CustomerDao(context);
		exported = table.open().export(fstream);
		table.close();
		table = new RegistrationDao(context);
		exported &= table.open().export(fstream);
		table.close();
		table = new TransactionDao(context);
		exported &= table.open().export(fstream);
		table.close();
		return exported;
	}
	
	public static boolean tableExists(String tableName, SQLiteDatabase database)
	{
		if (tableName == null || tableName.length() == 0)
			return false;

		// The name is bound as a parameter. Any sqlite_master entry with that name counts, so an
		// index or view of the same name also makes this true.
		Cursor cursor = database.rawQuery("SELECT * FROM sqlite_master where name=?", new String[] {tableName});
		
		if (cursor != null && cursor.moveToFirst() == true)
		{
			if (cursor != null)
				cursor.close();
			return true;
		}
		if (cursor != null)
			cursor.close();
		return false;
	}

	/**
	 * Runs on a fresh file from onCreate. Returns 0, or -103 if a statement throws; tables created
	 * before the failure remain.
	 */
	int createTables(SQLiteDatabase database)
	{
		try {
			// Columns carry no keys or constraints, so duplicate ids are accepted.
			database.execSQL("CREATE TABLE customer (customer_id INTEGER, customer_name TEXT, mobile_number TEXT, "
					+ "credit_amount INTEGER, amount_pending_till_date INTEGER, amount_paid_till_date INTEGER, "
					+ "billing_date_of_month INTEGER, business_name TEXT, address TEXT, village_town_city TEXT, "
					+ "district TEXT, state TEXT, pin_code TEXT, landline_number TEXT, email TEXT, "
					+ "whatsapp_number TEXT, document_details TEXT, gender INTEGER, dob INTEGER, "
					+ "marriage_anniversary_date INTEGER, remarks TEXT, registration_date INTEGER, "
					+ "closed_date INTEGER, latitude REAL, longitude REAL, features INTEGER, photo_location TEXT, "
					+ "organization_id INTEGER, type_of_user INTEGER, last_payment_date INTEGER, "
					+ "last_baki_date INTEGER, send_sms_option INTEGER, additional_info TEXT)"
					);
			Logger.enqueue((byte) 4, "customer table creation completed");
			database.execSQL("CREATE TABLE registration (registration_id INTEGER, reseller_id INTEGER, "
					+ "reseller_code TEXT, business_name TEXT, short_name TEXT, contact_person TEXT, "
					+ "mobile_number_1 TEXT, mobile_number_2 TEXT, email TEXT, address TEXT, state TEXT, "
					+ "country TEXT, longitude REAL, latitude REAL, installation_date INTEGER, "
					+ "server_installation_date INTEGER, subscription_expiry_date INTEGER, IMEI_1 TEXT, "
					+ "IMEI_2 TEXT, phone_company TEXT, model TEXT, application_id INTEGER, "
					+ "version_installed INTEGER, registration_status INTEGER, installation_history TEXT, "
					+ "addtional_info TEXT, features_enabled TEXT, next_command TEXT, "
					+ "last_command_execution_date INTEGER, command_active INTEGER)"
					);
			Logger.enqueue((byte) 4, "registration table creation completed");

			database.execSQL("CREATE TABLE transactions (transaction_id INTEGER, customer_id INTEGER, "
					+ "organization_id INTEGER, transaction_date INTEGER, amount INTEGER, description TEXT, "
					+ "entry_date INTEGER, image_location TEXT, operation_type INTEGER, "
					+ "transaction_type INTEGER, addtional_info TEXT)"
					);
			Logger.enqueue((byte) 4, "transactions table creation completed");
		} catch (SQLException e) {
			return -103; //Table creation failed
		}
		return 0;
	}
	
	/**
	 * IF EXISTS lets this run when some tables are absent. Returns 0, or -104 after logging if a
	 * drop throws; tables dropped before that stay dropped.
	 */
	int dropTables(SQLiteDatabase database)
	{
		try {
			database.execSQL("DROP TABLE IF EXISTS customer");
			Logger.enqueue((byte) 4, "customer table dropped successfully");
			database.execSQL("DROP TABLE IF EXISTS registration");
			Logger.enqueue((byte) 4, "registration table dropped successfully");
			
			database.execSQL("DROP TABLE IF EXISTS transactions");
			Logger.enqueue((byte) 4, "transactions table dropped successfully");
		} catch (SQLException e) {
			Logger.log((byte) 4, "Tables drop failed");
			Logger.logException(e);
			return -104; //Table drop failed
		}
		return 0;
	}
}
