package app.cert;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.cert.CertDbFactory.CertDbVersion;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/**
 * Stores certificates as rows in SQLite. Table name, DB name, SQL strings and schema version are
 * static, so all instances share them and the most recently constructed instance's values apply to
 * every instance.
 */
public class CertificateDb {
	
	//-------------------------------------------------------------------------------------
	//
	//    S t a t i c   v a r i a b l e s   &   m e t h o d s 
	//
	//-------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------
	//  The actual DB schema depends on the version passed in. It has:
	//
	//  - A unique ID
	//  - The issued by field
	//  - The issued to field
	//  - The unique name field
	//  - The cert blob
	//
	//-------------------------------------------------------------------------------------
	private static String tableName        = "om_cert_table"; // Default table name
	private static String dbName           = "cert.db";       // Default DB name

	/** The right version needs to be passed into the ctor */
	private static CertDbVersion schemaVersion = CertDbVersion.VERSION_INVALID; 

	/**
	 * This is the array of SQL String that map each schema version to an 
	 * SQL execution String.
	 */
	private static String[][] sqlStatements = 
	{
		{
			// Version 1 
			"create table " + tableName + 
			" (id integer primary key autoincrement, " +
			   "issued_by text, " +
			   "issued_to text, " +
			   "uname text, " +
			   "cert blob)", 
			   
		    // Insertion
			"insert into " + tableName + " (issued_by, issued_to, uname, cert) values (?,?,?,?)",
			
			// Columns
			"id,issued_by,issued_to,uname,cert",
			
			// Row selection for deletion
			"id=",
			
			// Delete String
			"drop table " + tableName
		}
    };
	
	//-------------------------------------------------------------------------------------
	//
	//    M e m b e r   v a r i a b l e s   &   m e t h o d s 
	//
	//-------------------------------------------------------------------------------------
	private DbOpenHelper dbHelper               = null;  // The resident typesafe class helper
	private Context      context                = null;  // Context handle
	/**
	 * Compiled once on first insert and reused for every later insert on this instance.
	 */
	private SQLiteStatement insertStatement     = null;  // Reusable insertion statement


    /**
     * The enum ordinal is passed to SQLiteOpenHelper as the database version, so reordering the
     * CertDbVersion constants changes the stored version and triggers onUpgrade().
     */
    public CertificateDb(Context context, CertDbVersion version)
    {
    	Entry("CertificateDb(): ");
    	
    	this.context      = context;
        schemaVersion = version;

    	dbHelper = new DbOpenHelper(this.context, dbName, null, version.ordinal());

    	Exit("CertificateDb(): ");
    }   
    
    protected CertificateDb(Context context, 
				            String tableName, 
				            String dbName,
				            String[][] statements,
				            CertDbVersion schemaVersion
				            )
    {
    	Entry("CertificateDb(): ");
    	
		this.context  = context;
				
		// These assignments go to the static fields through "this", so they also change what every
		// other instance uses.
		this.tableName = tableName;
		this.dbName    = dbName;
		this.sqlStatements = statements;
		CertificateDb.schemaVersion = schemaVersion;

    	dbHelper = new DbOpenHelper(this.context, CertificateDb.dbName, null, CertificateDb.schemaVersion.ordinal());

    	Exit("CertificateDb(): ");
    }
    
	/**
	 * Logging helper
	 */
	protected static void Debug(String method, String msg)
	{
		Logger.debug("OM.CertificateDb", method + msg);
	}
	
	/**
	 * Logging helper
	 */
	protected static void Entry(String method)
	{
		Logger.debug("OM.CertificateDb", method + "Entry");
	}
	
	/**
	 * Logging helper
	 */
	protected static void Entry(String method, String msg)
	{
		Logger.debug("OM.CertificateDb", method + "Entry: " + msg);
	}
	
	/**
	 * Logging helper
	 */
	protected static void Error(String method, String msg)
	{
		Logger.error("OM.CertificateDb", method + msg);
	}
	
	/**
	 * Logging helper
	 */
	protected static void Exit(String method, String msg)
	{
		Logger.debug("OM.CertificateDb", method + "Exit: " + msg);
	}
	
	/**
	 * Logging helper
	 */
	protected static void Exit(String method)
	{
		Logger.debug("OM.CertificateDb", method + "Exit");
	}
	
	/**
	 * Starts a transaction
	 */
	private void beginDbTransaction()
	{		
		Entry("beginDbTransaction(): ");
		SQLiteDatabase db = dbHelper.getWritableDatabase(); 
		db.beginTransaction(); 
		Exit("beginDbTransaction(): ");
	}
	
	/**
	 * Helper that ends a transaction. Does not commit by default; successfulDbTransaction()
	 * needs to be called for that.
	 */
	private void endDbTransaction()
	{		
		Entry("endDbTransaction(): ");
		SQLiteDatabase db = dbHelper.getWritableDatabase(); 
		db.endTransaction(); 
		Exit("endDbTransaction(): ");
	}

	/**
	 * Splits the comma-separated column string into column names.
	 */
    private String[] getColumns(String colNames)
    {
    	List<String> columnNames = new ArrayList<String>();
    	
    	Scanner s = new Scanner(colNames).useDelimiter(",");
    	
    	Entry("getColumns(): ");

    	while (s.hasNext()) 
    	{
    	   columnNames.add(s.next());
    	}

    	s.close();
    	
    	String[] colArr = new String[columnNames.size()];
    	
    	for (int idx = 0; idx < columnNames.size(); idx++)
    	{
    		colArr[idx] = columnNames.get(idx);
    		Debug("getColumns(): ", "Adding column: " + colArr[idx]);
    	}
    	
    	Exit("getColumns(): ");
    	
    	return colArr;
    }  
    
	/**
	 * Gets the SQL execution string based on function
	 */
	private String getDbExecStr(int index)
	{
		int schemaIdx = getSchemaIdx();
		
		String execStr = null;
    	
    	Entry("getDbExecStr(): ");
    	
    	Debug("getDbExecStr(): ", "Type: " + index);
    	Debug("getDbExecStr(): ", "Index: " + schemaIdx);
    	
    	if (schemaIdx < 0)
    	{
    		Exit("getDbExecStr(): ", "Index is invalid");
    		throw new RuntimeException("Index is invalid");
    	}
    	
    	if ((index < 0) || (index > 4))
    	{
    		Exit("getDbExecStr(): ", "Type is invalid");
    		throw new RuntimeException("Type is invalid");
    	}
    	
    	execStr = sqlStatements[schemaIdx][index];
    	
    	Exit("getDbExecStr(): ", "Exec String: " + execStr);
    	
    	return execStr;
    }
	
	/**
	 * Based on the version, get the schema that needs to be used to support a DB with
	 * the right fields.
	 */
	private int getSchemaIdx()
	{
		int index = -1;
		
		switch(schemaVersion)
		{
			case VERSION_1:
			{
    			Debug("getSchemaIdx: ", "Version 1 schema");

				index = 0;
				break;
			}
			default:
			{
    			Debug("getSchemaIdx: ", "Invalid schema version");
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Called if there was no exception throw to commit the changes
	 * in a transaction.
	 */
	private void successfulDbTransaction()
	{
		Entry("successfulDbTransaction(): ");
		SQLiteDatabase db = dbHelper.getWritableDatabase(); 
		db.setTransactionSuccessful(); 
		Exit("successfulDbTransaction(): ");
	}
		
//-------------------------------------------------------------------------------------
//
//    D A T A B A S E   S P E C I F I C   M E T H O D S 
//
//-------------------------------------------------------------------------------------
	/**
	 * Deletes the rows holding the same cert as this object
	 */
	public synchronized void delete(CertDb certDb)
	{
		int recCount = 0;
		
		Entry("delete(): ");
		
		// Reads every row first, then deletes one id at a time outside a transaction.
		ArrayList<CertDb> certArr = query();
		
		Iterator<CertDb> iterator = certArr.iterator();
		
		while (iterator.hasNext())
		{
			CertDb storedCert = iterator.next();
			
			if (true == Arrays.equals(certDb.getCert(), storedCert.getCert()))
			{
				long row = storedCert.getRow();
 		
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				recCount = db.delete(tableName, getDbExecStr(3) + row, null);
			}
		}
		
		Exit("delete(): ", "Removed: " + recCount);
	}
	
	/**
	 * Insertion of an object
	 */
	public synchronized boolean insert(CertDb certDb)
	{
		Entry("insert(): ");
		
		Debug("insert(): ", certDb.toString());
		boolean transactionBegun = false;
		
		try
		{
			if (insertStatement == null)
			{
				Debug("insert(): ", "Getting writable db");
				
				SQLiteDatabase db = dbHelper.getWritableDatabase(); 
			    // The statement is compiled before the transaction begins, so a failure here
			    // skips endDbTransaction() in the finally block.
			    insertStatement = db.compileStatement(getDbExecStr(1));
			}
			beginDbTransaction();
			transactionBegun = true;
			
		    // The insert statement has no id column, so autoincrement assigns the row id whatever
		    // row value certDb holds.
		    certDb.bind(insertStatement);
		    
		    long row = insertStatement.executeInsert();
		    // executeInsert() returns -1 on failure. Returning here skips
		    // successfulDbTransaction(), so the finally block rolls the insert back.
		    if (row < 0)
		    {
		    	Exit("insert(): ", "Insertion failed");
		    	return false;
		    }
		    successfulDbTransaction();
		}
		catch (SQLiteException e)
		{
			Error("insert(): ", e.getMessage());
			e.printStackTrace();
			Error("insert(): ", "SQLite Exception");
			return false;
		}
		catch (RuntimeException e)
		{
			Error("insert(): ", e.getMessage());
			e.printStackTrace();
			Error("insert(): ", "Runtime exception");
			return false;
		}
		finally
		{
			if (transactionBegun)
			{
				endDbTransaction();
			}
		}
		Exit("insert(): ");		
		return true;
	}
	
	/*
	 * Executes the query with the stored set
	 * of statements
	 */
	public synchronized CertDbList query()
	{
		CertDbList certList = new CertDbList();
		Cursor

		cur = null;

		Entry("query(): ");

		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase(); 

			// The query is distinct. "like '%'" matches any non-null issued_by, so rows whose
			// issued_by is null are left out.
			cur = db.query(true, tableName, 
						   getColumns(getDbExecStr(2)),  
						   "issued_by like '%'",
						   null, null, null, null, null);
			
			while (cur.moveToNext())
			{
				CertDb rowCert = CertDbFactory.getDb(schemaVersion, 
													cur.getLong(0), 
													cur.getString(1),
													cur.getString(2),
													cur.getString(3),
													cur.getBlob(4));
				
				if (rowCert == null)
				{
					throw new RuntimeException("query(): Failed to generate Cert DB, version: " + schemaVersion);
				}

				Debug("query(): ", "Adding: " + rowCert.toString());
				certList.add(rowCert);
			}
		}
		catch (SQLiteException e)
		{
			Error("query(): ", e.getMessage());
			e.printStackTrace();
			Exit("query(): ", "SQLite Exception");
			certList.clear();		
			return certList;
		}
		finally
		{
			if (cur != null)
			{
			    Debug("query(): ", "Closing cursor");	
				cur.close();
			}
		}

		Exit("query(): ");
		return certList;
	}

	/**
	 * Opens the certificate database and creates the table on first use.
	 */
	private class DbOpenHelper extends SQLiteOpenHelper
	{
		public DbOpenHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, dbName, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Entry("OpenHelper.onCreate(): ");
			
			try 
			{
				db.execSQL(getDbExecStr(0));
			} 
			catch (SQLiteException e)
			{
				Error("OpenHelper.onCreate(): ", e.getMessage());
				e.printStackTrace();
				Error("OpenHelper.onCreate(): ", "SQLite Exception");
			}
			finally
			{
				Exit("OpenHelper.onCreate(): ");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Entry("OpenHelper.onUpgrade(): ", String.format("Entry: from %d to %d", oldVersion, newVersion));

			Exit("OpenHelper.onUpgrade(): ");
		}
	}

}   // End of class
