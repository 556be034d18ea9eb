/*
 * Reads and writes rows of the transactions table through the inherited database handle, and
 * renders each exported row as SQL text. Every query follows one pattern: build the SQL by
 * concatenating the caller's values, run it, log and return a default on an exception or a null
 * cursor, copy columns by fixed index into Transaction objects, then close the cursor. The sums
 * and the latest date fall back to 0; the finders fall back to null, never to an empty list.
 * Writes return status codes instead of throwing: 0 for success, -102 for failure and -107 for a
 * null row.
 */
package com.zalveren.creditbook.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.log.Logger;
import app.ui.ExportableTable;
import app.util.StringUtil;

import com.zalveren.creditbook.model.Transaction;

import java.util.ArrayList;

public class TransactionDao extends ExportableTable
{
	public TransactionDao(Context context) 
	{		
		super(context);
		// Set after super(context). The two export methods and several log messages read
		// tableName, while the queries below hard-code the same table name.
		tableName = "transactions";
	}
	
	@Override
	protected String rowPrefix(Cursor cursor) // for sql format
	{
		// Builds a DELETE for the row whose transaction_id is cursor column 0. If it runs before
		// the matching INSERT from rowValues, importing the row replaces an existing one instead
		// of clashing on the id.
		return "DELETE FROM "+tableName+" where transaction_id = "+cursor.getInt(0)+";\n";
	}

	@Override
	protected String rowValues(Cursor cursor) // for sql format
	{
		// The cursor indexes 0 to 10 map one to one onto this column list. The exporting cursor
		// must select columns in exactly this order, which is the same order as the column arrays
		// used by the queries below.
		String values = "INSERT INTO "+tableName+" ( transaction_id, customer_id, organization_id, transaction_date, amount, description, entry_date, image_location, operation_type, transaction_type, addtional_info ) VALUES ( ";
		
		values += cursor.getInt(0) + ", ";
		values += cursor.getInt(1) + ", ";
		values += cursor.getInt(2) + ", ";

		// Both stored dates go through StringUtil.toSeconds and are wrapped in FROM_UNIXTIME, a
		// MySQL function that SQLite lacks, so the generated script is meant for a server
		// database.
		values += "FROM_UNIXTIME(" + StringUtil.toSeconds(cursor.getLong(3)) + "), ";
		values += cursor.getInt(4) + ", ";
		// Text columns go through StringUtil.quote, while numeric columns are written bare.
		values += StringUtil.quote(cursor.getString(5)) +  ", ";
		values += "FROM_UNIXTIME(" + StringUtil.toSeconds(cursor.getLong(6)) + "), ";
		values += StringUtil.quote(cursor.getString(7)) +  ", ";
		values += cursor.getInt(8) + ", ";
		values += cursor.getInt(9) + ", ";
		values += StringUtil.quote(cursor.getString(10));

		values += " );";
		return values;
	}
	
	// returns 0 on success, -102 on failure; an empty condition deleting no rows also counts as success
	public long deleteWhere(String where) 
	{
		// Starts as failure and becomes 0 only when the condition below holds. For example,
		// "customer_id = 5" that removes no rows returns -102, while a null condition run on an
		// already empty table returns 0.
		long status = -102;
		try 
		{
			// SQLiteDatabase.delete removes every row when where is null.
			int count = database.delete("transactions", where, null);			
			if ( count > 0 || ( ( where == null || where.length() <= 0 ) && count == 0 ) )
			{
				status = 0;
				Logger.enqueue((byte) 4, "transactions  Delete successful");
			}
		} 
		catch (Exception exc) 
		{
			Logger.log((byte) 4, "transactions Delete FAILED");
			Logger.logException(exc);
		}
				
		return status;
	}
	
	/**
	 * Returns the sum of amount for one customer and transaction type, counting only dates
	 * strictly earlier than date. The date must be in the same unit as the stored
	 * transaction_date.
	 */
	public int sumAmountBefore(int customerId, int transactionType, long date) 
	{
		int result = 0;
		String sql = "SELECT sum(amount) FROM transactions WHERE customer_id = " + customerId 
				+ " and transaction_type = " + transactionType + " and transaction_date < " + date;		
		Cursor cursor = null;
        try 
        {
			cursor = database.rawQuery(sql, null);
		} 
        catch (Exception exc) 
        {
        	Logger.log((byte) 4, tableName + " getData() FAILED"); //log message
        	Logger.logException(exc);//log the cause
			return result;
		}
        
        if ( cursor == null )
        	return result;
        	
        // An aggregate query always yields exactly one row, so moveToFirst normally succeeds. When
        // no transaction matches, SUM yields SQL NULL rather than a row count of zero.
        if ( cursor != null && cursor.moveToFirst() )
        {
        	// The sum is read as an int.
        	result = cursor.getInt(0);
        	cursor.close();
        } 
	 	else
	 	{
	 		if ( cursor != null )
        		cursor.close();
        	result = 0;
	 	}

		return result;
	}
	
	/**
	 * Returns the first matching row mapped to a Transaction, or null when nothing matches or the
	 * query fails.
	 */
	public Transaction findFirst(String condition)
	{
		Transaction row = null;
		Cursor cursor = null;
        try 
        {
        	// The first argument true makes the query DISTINCT, and condition is used as the raw
        	// WHERE text, so null selects the whole table. There is no ORDER BY, so "first" is
        	// whichever row SQLite returns first.
        	cursor = database.query(true, "transactions", new String[] { "transaction_id", "customer_id", "organization_id", "transaction_date", "amount", "description", "entry_date", "image_location", "operation_type", "transaction_type", "addtional_info" }, 
				condition, null, null, null, null, null); 
		} 
        catch (Exception exc) 
        {
        	Logger.log((byte) 4, tableName + " getData() FAILED"); //log message
        	Logger.logException(exc);//log the cause
			return row;
		}
        
        if ( cursor == null )
        	return row;
        	
        if ( cursor != null && cursor.moveToFirst() )
        {
        	row = new Transaction();
    		row.id = cursor.getInt(0);
    		row.customerId = cursor.getInt(1);
    		row.organizationId = cursor.getInt(2);
    		row.transactionDate = cursor.getLong(3);
    		row.amount = cursor.getInt(4);
    		row.description = cursor.getString(5);
    		row.entryDate = cursor.getLong(6);
    		row.imageLocation = cursor.getString(7);
    		row.operationType = cursor.getInt(8);
    		row.transactionType = cursor.getInt(9);
    		row.additionalInfo = cursor.getString(10);
        	cursor.close();
        }
	 	else
	 	{
	 		if ( cursor != null )
        		cursor.close();
	 		row = null;
	 	}

		return row;
	}		
	
	/**
	 * customerId is a string pasted after "customer_id = ", so it must already be valid SQL, such
	 * as "12". The method returns null instead of an empty list when there are no rows or an
	 * error, so callers must check for null.
	 */
	public ArrayList<Transaction> listByCustomer(String customerId)
	{
		ArrayList<Transaction> list = null;
		Cursor cursor = null;
        try 
        {
        	cursor = database.query(true, "transactions", new String[] { "transaction_id", "customer_id", "organization_id", "transaction_date", "amount", "description", "entry_date", "image_location", "operation_type", "transaction_type", "addtional_info" }, 
				"customer_id = " + customerId, null, null, null, null, null); 
		} 
        catch (Exception exc) 
        {
        	Logger.log((byte) 4, tableName + " getList() FAILED"); //log message
        	Logger.logException(exc);//log the cause
			return list;
		}
        
        if ( cursor == null )
        	return list;
        	
        if ( cursor != null && cursor.moveToFirst() )
        {
        	// list of objects
        	list = new ArrayList<Transaction>();
        	do
        	{
	    		Transaction transaction = new Transaction();
	    		transaction.id = cursor.getInt(0);
	    		transaction.customerId = cursor.getInt(1);
	    		transaction.organizationId = cursor.getInt(2);
	    		transaction.transactionDate = cursor.getLong(3);
	    		transaction.amount = cursor.getInt(4);
	    		transaction.description = cursor.getString(5);
	    		transaction.entryDate = cursor.getLong(6);
	    		transaction.imageLocation = cursor.getString(7);
	    		transaction.operationType = cursor.getInt(8);
	    		transaction.transactionType = cursor.getInt(9);
	    		transaction.additionalInfo = cursor.getString(10);
	    		list.add(transaction);            		
        	}while( cursor.moveToNext() );
        	cursor.close();
        }
	 	else
	 	{
	 		if ( cursor != null )
        		cursor.close();
        	list = null;
	 	}

		return list;
	}

	/**
	 * Returns MAX(transaction_date) for the customer and type. It returns 0 when the query fails.
	 */
	public long latestTransactionDate(int customerId, int transactionType) 
	{
		long result = 0;
		String sql = "SELECT MAX(transaction_date) FROM transactions WHERE customer_id = " + customerId 
				+ " and transaction_type = " + transactionType;	
		Cursor cursor = null;
        try 
        {
			cursor = database.rawQuery(sql, null);
		} 
        catch (Exception exc) 
        {
        	Logger.log((byte) 4, tableName + " getData() FAILED"); //log message
        	Logger.logException(exc);//log the cause
			return result;
		}
        
        if ( cursor == null )
        	return result;
        	
        if ( cursor != null && cursor.moveToFirst() )
        {
        	result = cursor.getLong(0);
        	cursor.close();
        } 
	 	else
	 	{
	 		if ( cursor != null )
        		cursor.close();
        	result = 0;
	 	}

		return result;
	}
	
	/**
	 * filter is appended directly after WHERE. An empty filter leaves a bare WHERE, so the query
	 * throws and the catch returns 0.
	 */
	public int sumWhere(String filter)
	{
		int result = 0;
		String sql = "SELECT sum(amount) FROM transactions WHERE " + filter;	
		Cursor cursor = null;
        try 
        {
			cursor = database.rawQuery(sql, null);
		} 
        catch (Exception exc) 
        {
        	Logger.log((byte) 4, tableName + " getData() FAILED"); //log message
        	Logger.logException(exc);//log the cause
			return result;
		}
        
        if ( cursor == null )
        	return result;
        	
        if ( cursor != null && cursor.moveToFirst() )
        {
        	result = cursor.getInt(0);
        	cursor.close();
        } 
	 	else
	 	{
	 		if ( cursor != null )
        		cursor.close();
        	result = 0;
	 	}

		return result;
	}

	/**
	 * Has no customer filter, so it sums across all customers. BETWEEN is inclusive at both ends:
	 * with from=100 and to=200, rows dated exactly 100 or 200 count.
	 */
	public int sumAmountBetween(int transactionType, long from, long to, int operationType)
	{
		int result = 0;
		String sql = "SELECT sum(amount) FROM transactions WHERE operation_type = " + operationType
				+ " and transaction_type = " + transactionType + " and transaction_date between " + from + " and " + to;
		Cursor cursor = null;
        try 
        {
			cursor = database.rawQuery(sql, null);
		} 
        catch (Exception exc) 
        {
        	Logger.log((byte) 4, tableName + " getData() FAILED"); //log message
        	Logger.logException(exc);//log the cause
			return result;
		}
        
        if ( cursor == null )
        	return result;
        	
        if ( cursor != null && cursor.moveToFirst() )
        {
        	result = cursor.getInt(0);
        	cursor.close();
        } 
	 	else
	 	{
	 		if ( cursor != null )
        		cursor.close();
        	result = 0;
	 	}

		return result;
	}

	/**
	 * Inner-joins customer on customer_id, so a transaction with no matching customer row is left
	 * out.
	 */
	public ArrayList<Transaction> listInDateRange(long from, long to, int operationType)
	{
		String sql = "SELECT c.customer_name,t.amount,t.transaction_type,t.transaction_date,t.entry_date,t.description FROM transactions AS t, customer AS c WHERE "
				+ " c.customer_id = t.customer_id "
				+ " and t.operation_type = " + operationType + " and t.transaction_date between " + from + " and " + to;	
		ArrayList<Transaction> list = null;
		Cursor cursor = null;
        try 
        {
        	cursor = database.rawQuery(sql, null);
		} 
        catch (Exception exc) 
        {
        	Logger.log((byte) 4, tableName + " getList() FAILED"); //log message
        	Logger.logException(exc);//log the cause
			return list;
		}
        
        if ( cursor == null )
        	return list;
        	
        if ( cursor != null && cursor.moveToFirst() )
        {
        	// list of objects
        	list = new ArrayList<Transaction>();
        	do
        	{
	    		Transaction transaction = new Transaction();
				// Only these six fields are filled from the joined columns. id, customerId,
				// operationType and the other fields keep their constructor defaults, for example
				// id stays 0.
				transaction.customerName = cursor.getString(0);
				transaction.amount = cursor.getInt(1);
				transaction.transactionType = cursor.getInt(2);
				transaction.transactionDate = cursor.getLong(3);
				transaction.entryDate = cursor.getLong(4);
	    		transaction.description = cursor.getString(5);
	    		list.add(transaction);
        	}while( cursor.moveToNext() );
        	cursor.close();
        }
	 	else
	 	{
	 		if ( cursor != null )
        		cursor.close();
        	list = null;
	 	}

		return list;
	}
	
	/**
	 * Same mapping as findFirst, but it collects every matching row. It returns null rather than
	 * an empty list when nothing matches.
	 */
	public ArrayList<Transaction> listWhere(String condition)
	{
		ArrayList<Transaction> list = null;
		Cursor cursor = null;
        try 
        {
        	cursor = database.query(true, "transactions", new String[] { "transaction_id", "customer_id", "organization_id", "transaction_date", "amount", "description", "entry_date", "image_location", "operation_type", "transaction_type", "addtional_info" }, 
				condition, null, null, null, null, null); 
		} 
        catch (Exception exc) 
        {
        	Logger.log((byte) 4, tableName + " getList() FAILED"); //log message
        	Logger.logException(exc);//log the cause
			return list;
		}
        
        if ( cursor == null )
        	return list;
        	
        if ( cursor != null && cursor.moveToFirst() )
        {
        	// list of objects
        	list = new ArrayList<Transaction>();
        	do
        	{
	    		Transaction transaction = new Transaction();
	    		transaction.id = cursor.getInt(0);
	    		transaction.customerId = cursor.getInt(1);
	    		transaction.organizationId = cursor.getInt(2);
	    		transaction.transactionDate = cursor.getLong(3);
	    		transaction.amount = cursor.getInt(4);
	    		transaction.description = cursor.getString(5);
	    		transaction.entryDate = cursor.getLong(6);
	    		transaction.imageLocation = cursor.getString(7);
	    		transaction.operationType = cursor.getInt(8);
	    		transaction.transactionType = cursor.getInt(9);
	    		transaction.additionalInfo = cursor.getString(10);
	    		list.add(transaction);            		
        	}while( cursor.moveToNext() );
        	cursor.close();
        }
	 	else
	 	{
	 		if ( cursor != null )
        		cursor.close();
        	list = null;
	 	}

		return list;
	}

	// returns 0 on success, -102 on failure, -107 for a null row
	public long insert(Transaction row) 
	{
		long status = -102;
		if ( row == null )
			return -107;
			
		try
		{
			ContentValues contentValues = new ContentValues();

			// The id is written explicitly rather than left for the database to assign, so the
			// caller must set a unique row.id.
			contentValues.put("transaction_id", row.id);
			contentValues.put("customer_id", row.customerId);
			contentValues.put("organization_id", row.organizationId);
			contentValues.put("transaction_date", row.transactionDate);
			contentValues.put("amount", row.amount);
			contentValues.put("description", row.description);
			contentValues.put("entry_date", row.entryDate);
			contentValues.put("image_location", row.imageLocation);
			contentValues.put("operation_type", row.operationType);
			contentValues.put("transaction_type", row.transactionType);
			contentValues.put("addtional_info", row.additionalInfo);

			// insertOrThrow throws on a constraint failure such as a duplicate transaction_id. The
			// catch turns that into -102.
			database.insertOrThrow("transactions", null, contentValues);
			Logger.enqueue((byte) 4, "transactions insert successful");
			status = 0;			
		}
		catch (Exception exc) 
		{
			Log.i("DB Message","Trying to insert");
			Logger.log((byte) 4, "transactions insert FAILED");
			Logger.logException(exc);//log the cause
		}
		return status;
	}

	// returns 0 on success, -102 on failure, -107 for a null row
	public long update(Transaction row) 
	{
		long status = -102;
		if ( row == null )
			return -107;
					
		try 
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("transaction_id", row.id);
			contentValues.put("customer_id", row.customerId);
			contentValues.put("organization_id", row.organizationId);
			contentValues.put("transaction_date", row.transactionDate);
			contentValues.put("amount", row.amount);
			contentValues.put("description", row.description);
			contentValues.put("entry_date", row.entryDate);
			contentValues.put("image_location", row.imageLocation);
			contentValues.put("operation_type", row.operationType);
			contentValues.put("transaction_type", row.transactionType);
			contentValues.put("addtional_info", row.additionalInfo);

			// Every column is overwritten, including transaction_id with the same value. The
			// affected-row count is not checked, so an id that matches no row still returns 0.
			database.update("transactions", contentValues, "transaction_id="+row.id, null);
			Logger.enqueue((byte) 4, "transactions update successful");
			status = 0;
		} 
		catch (Exception exc) 
		{
			Logger.log((byte) 4, "transactions update FAILED");
			Logger.logException(exc);//log the cause
		}		
		return status;
	}
}
