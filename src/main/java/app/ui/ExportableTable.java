package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.Logger;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * All instances share one helper and database. The first open() creates them and the close() that
 * brings the count to zero shuts them.
 */
public abstract class ExportableTable
{
	protected String whereClause = null;
	protected String tableName = null;
	public final Context context;
	public static DatabaseHelper dbHelper;
	public static SQLiteDatabase database;

	/**
	 * Counts open() calls across every instance, not per table.
	 */
	private static int referenceCount = 0;

	public static byte exportMode;
	
	public ExportableTable(Context context) {
		this.context = context;
	}

	public static void forceClose()
	{
		Logger.enqueue((byte) 4, "Database forceClose mReferenceCount= " + referenceCount);
		// After the reset, the next open() builds a new helper and database.
		referenceCount = 0;
		if(database != null)
		{
			if(database.isOpen())
				database.close();
			database = null;
		}
		if(dbHelper != null)
		{
			dbHelper.close();
			dbHelper = null;
		}
	}

	public ExportableTable open()
	{
		if(referenceCount == 0)
		{
			if(dbHelper == null)
				dbHelper = new DatabaseHelper(context);
			if(database == null || (!database.isOpen()))
				database = dbHelper.getWritableDatabase();
		}
		referenceCount++;
		return this;
	}

	public static void setExportMode(byte mode)
	{
		exportMode = mode;
	}

	public void close()
	{
		referenceCount--;
		if(referenceCount == 0)
		{
			if(database.isOpen())
			{
				// VACUUM runs only when the last user closes, compacting the file before it is
				// shut.
				database.execSQL("VACUUM");
				database.close();
			}
			dbHelper.close();
			database = null;
			dbHelper = null;
		}
	}

	public boolean export(OutputStreamWriter fstream)
	{
		if(fstream == null)
			return false;
		// An empty or unknown table name makes export return false before any query.
		if(!DatabaseManager.tableExists(tableName, database))
			return false;
		String strQuery = "select * from " + tableName;
		if(this.whereClause != null && (this.whereClause.length() >= 0))
		{
			strQuery += " WHERE " + this.whereClause;
		}
		Cursor cursor = database.rawQuery(strQuery, new String[]{});
		if (cursor == null)
			return false;

		// The loops test position against count, so an empty result (position 0, count 0) writes
		// nothing.
		cursor.moveToFirst();
		
		try {
			switch(exportMode)
			{
			// Mode 1 writes a prefix before each row. Mode 2 starts with a DELETE so the output
			// replaces the table's rows. Other modes write nothing but still return true.
			case 1:
				while(cursor.getPosition() < cursor.getCount())
				{
					fstream.write(this.rowPrefix(cursor) + this.rowValues(cursor) + "\n");
					cursor.moveToNext();
				}
				break;
			case 2:
				fstream.write("DELETE FROM " + tableName + ";\n");
				while(cursor.getPosition() < cursor.getCount())
				{
					fstream.write(this.rowValues(cursor) + "\n");
					cursor.moveToNext();
				}
				break;
			}
		} catch (IOException e1) {
			// a failed write leaves the export incomplete
			cursor.close();
			return false;
		}

		if (cursor != null)
			cursor.close();
		return true;
	}

	protected abstract String rowPrefix(Cursor cursor);
	protected abstract String rowValues(Cursor cursor);

	public int aggregate(String operation, String column, String where)
	{
		// Arguments are spliced in unchanged, e.g. ("sum", "amount", null) builds select
		// sum(amount) from the table.
		String sql = " select " + operation + "(" + column + ") from " + tableName;
		if(where != null && where.length() > 0)
			sql += " where " + where;
		Cursor cursor = null;
		int calculation;
		try {
			cursor = database.rawQuery(sql, null);
		}
		catch (Exception e){
			calculation = 0;
		}
		// A failed query or an empty result both give 0.
		if(cursor == null || !cursor.moveToFirst())
			calculation = 0;
		else 
		{
			calculation = cursor.getInt(0);
			cursor.close();
		}
		return calculation;
	}

	public static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			// Version 1; raising it sends existing files through onUpgrade, which drops and
			// recreates every table and discards its rows.
			super(context, "bakiKhata.db", null, 1);
		}
		
		@Override
		public void onCreate(SQLiteDatabase database)
		{
			DatabaseManager dbManager = new DatabaseManager();
			dbManager.createTables(database);
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
		{
			DatabaseManager dbManager = new DatabaseManager();
			// Tables are recreated only if every drop succeeded.
			if(dbManager.dropTables(database) == 0)
				dbManager.createTables(database);
		}
	}
}
