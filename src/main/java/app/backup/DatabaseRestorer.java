package app.backup;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.ui.ExportableTable.DatabaseHelper;
import app.log.Logger;

import com.zalveren.creditbook.AppConfig;

import net.lingala.zip4j.core.ZipFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Class restores the database from a backup script
 */
public class DatabaseRestorer implements Runnable {
    Context context;
    String scriptPath = "";
    RestoreListener listener = null;
    SQLiteDatabase database;
    DatabaseHelper dbHelper;

    public DatabaseRestorer(Context context,RestoreListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Method to execute all SQL statements included in the script(file).
     * Implements RestoreBackup task
     *
     * @return int status of execution
     * -1 --> Invalid script path
     * -2 --> FileNotFoundException while reading the file
     * -3 --> SQLException
     * -5 --> IOException
     * 0 --> Successful
     */
    private int executeScript() {

        if (scriptPath == null || scriptPath.length() == 0) {
            if(listener!=null)
                listener.onRestoreFinished(-1,0,0);
            return -1;
        }
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        FileInputStream fis = null;
        BufferedReader reader = null;
        String dbScriptStmt = "";
        int count = 0, totalCount = 0;
        // once the whole script is read, the executed count is reported only on success
        int executedCount = 0;
        boolean scriptRead = false;
        int status = 0;
        try {
            File scriptFile = new File(scriptPath);
            fis = new FileInputStream(scriptFile);
            reader = new BufferedReader(new InputStreamReader(fis));
            database.beginTransaction();
            String tempSql = "";
            /**
             * Read line by line and execute queries
             */
            while ((dbScriptStmt = reader.readLine()) != null) {

                if (tempSql.length() > 0) {
                    dbScriptStmt = tempSql + dbScriptStmt;
                    tempSql = "";
                }

                String strQueryToCheck = dbScriptStmt.toUpperCase();

                if ((strQueryToCheck.startsWith("INSERT INTO ") && strQueryToCheck.endsWith(");"))
                        || (strQueryToCheck.startsWith("DELETE FROM ") && strQueryToCheck.endsWith(";"))
                        || (strQueryToCheck.startsWith("UPDATE ") && strQueryToCheck.endsWith(";"))
                        || (strQueryToCheck.startsWith("DROP ") && strQueryToCheck.endsWith(";"))
                        || (strQueryToCheck.startsWith("CREATE ") && strQueryToCheck.endsWith(");"))) {

                    try {
                        //need to convert time stamp from seconds to milliseconds
                        if (dbScriptStmt.contains("FROM_UNIXTIME")) {
                            String updatedQuery = fixUnixTimestamps(dbScriptStmt);
                            if (updatedQuery != null) {
                                dbScriptStmt = updatedQuery;
                            }
                        }
                        totalCount++;
                        database.execSQL(dbScriptStmt);
                        count++;
                        Logger.enqueue((byte) 4, "Executed query " + dbScriptStmt);
                    } catch (SQLException ex) {
                        Logger.log((byte) 4, "Error while executing query " + dbScriptStmt + " QueryNo " + totalCount + " Error " + ex.getLocalizedMessage());
                        Logger.logException(ex);
                        status = -3;
                    }

                } else if (strQueryToCheck.matches("(INSERT INTO|DELETE FROM|UPDATE|DROP|CREATE) .*")) {
                    // the start of a listed statement is carried on to the next line; any other
                    // line (a comment, a pragma) is skipped
                    tempSql = tempSql + dbScriptStmt;
                }
            }
            scriptRead = true;

            if (count == totalCount) {
                Logger.enqueue((byte) 4, "Successfully Executed " + count + " queries out of " + totalCount);
                database.setTransactionSuccessful();
                executedCount = count;
            } else {
                Logger.enqueue((byte) 4, "\t ++++ Abort Operation, ROLLBACK .....");
                Logger.enqueue((byte) 4, "Execution Failed!");
            }

            database.endTransaction();
            dbHelper.close();
            fis.close();

        } catch (FileNotFoundException ex) {
            status = -2;
            Logger.log((byte) 4, "File not found " + scriptPath + " \n " + ex);
            Logger.logException(ex);
        } catch (IOException ex) {
            status = -5;
            Logger.log((byte) 4, "File Input/Output error; " + ex);
            Logger.logException(ex);
        } finally {
            // after a read error the transaction is still open: end it (rolled back) and close
            if (database.isOpen() && database.inTransaction())
                database.endTransaction();
            dbHelper.close();
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException ex) {
            }
        }
        File scriptFile = new File(scriptPath);
        if (status == 0 && scriptFile.exists())
            scriptFile.delete(); //delete file after restoring database; a failed restore keeps it
        if(listener!=null)
            listener.onRestoreFinished(status, scriptRead ? executedCount : count, totalCount);

        return status;
    }

    /**
     * Replaces each FROM_UNIXTIME(seconds) in the statement with the
     * timestamp in milliseconds, e.g. FROM_UNIXTIME(1000000000) becomes 1000000000000
     *
     * @param dbScriptStmt String String containing the unix timestamp to fix
     * @return String  containing the fixed unix timestamp, or null if none could be fixed
     */
    private String fixUnixTimestamps(String dbScriptStmt) {
        String fixedQuery = null;
        String unixTimestamp = null;
        int startIndex = dbScriptStmt.indexOf("FROM_UNIXTIME");
        char[] arr = dbScriptStmt.toCharArray();
        int j = -1;
        for (int k = startIndex; k < dbScriptStmt.length(); k++) {
            if (arr[k] == ')') {
                j = k + 1;
                break;
            }
        }

        if (startIndex >= 0 && j >= 0) {
            unixTimestamp = dbScriptStmt.substring(startIndex, j);
        }

        if (unixTimestamp != null) {

            StringTokenizer st = new StringTokenizer(unixTimestamp.toLowerCase(), " from_unixtime()");

            String timeStampValue;
            try {
                timeStampValue = st.nextToken();
            } catch (Exception ex) {
                Logger.logException(ex);
                return null;
            }
            String newQuery = dbScriptStmt.replace(unixTimestamp, timeStampValue + "000"); // add 3 zeros to the end
            if (newQuery.contains("FROM_UNIXTIME")) {
                fixedQuery = fixUnixTimestamps(newQuery);
            } else {
                fixedQuery = newQuery;
            }

        }
        return fixedQuery;
    }

    public void start() {
        new Thread(this).start();
    }

    public void restoreBackup(String filePath) {
        scriptPath = filePath;
        if (scriptPath.contains(".zip")) {
            try {
                ZipFile zipFile = new ZipFile(filePath);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword("<backup-zip-password>");
                }
                try {
                    zipFile.extractFile("Backup.txt", AppConfig.externalStorageDir + "/"
                            + AppConfig.appFolderName + "/" + AppConfig.databaseFolder + "/");
                } catch (Exception e) {
                    if (zipFile.isEncrypted()) {
                        zipFile.setPassword("<ZIP_PASSWORD_FALLBACK>");
                    }

                    zipFile.extractFile("Backup.txt", AppConfig.externalStorageDir + "/"
                            + AppConfig.appFolderName + "/" + AppConfig.databaseFolder + "/");
                }
                scriptPath = AppConfig.externalStorageDir + "/"
                        + AppConfig.appFolderName + "/" + AppConfig.databaseFolder + "/"
                        + "/Backup.txt";
                //Delete all files in the download directory
                String dirPath = AppConfig.externalStorageDir + "/"
                        + AppConfig.appFolderName + "/" + AppConfig.profileFolder + "/";

                File dir = new File(dirPath);
                dir.mkdirs();
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        files[i].delete();
                    }
                }
                zipFile.extractAll(dirPath);
                //Delete Backup.txt file in the download directory
                File f = new File(dirPath + "Backup.txt");
                if (f.exists())
                    f.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Backup.txt was not extracted: there is no script to run, and the zip is none
                if (scriptPath.equals(filePath))
                    scriptPath = "";
            }
        }
    }

    @Override
    public void run() {
        executeScript();
    }
}
