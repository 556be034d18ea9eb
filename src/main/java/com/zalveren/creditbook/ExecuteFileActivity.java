/*
 * Runs one of two file-driven operations chosen by the MODE intent extra: mode 1 imports customers
 * or vendors from a CSV file, and modes 2 and 3 restore the database from a ZIP backup. The user
 * taps the file field to pick a file through a system picker. onActivityResult stores the full
 * path in selectedFilePath and shows only the name. The execute button asks for confirmation, then
 * validates the path and starts CsvCustomerImporter or DatabaseRestorer. Whether customers or
 * vendors are meant is read from AppState.active each time it is needed, and mode 3 differs from
 * mode 2 only in where Back leads.
 */
package com.zalveren.creditbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.backup.CsvCustomerImporter;
import app.backup.DatabaseRestorer;
import app.backup.RestoreListener;
import app.util.FileUtil;
import app.util.MessageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class ExecuteFileActivity extends AppCompatActivity implements RestoreListener {
    private TextView importFileLabelView = null;
    private EditText fileNameInput = null;
    private TextView instructionView = null;
    private TextView stepsView = null;
    private Button executeButton = null;
    private Button cancelButton = null;
    /**
     * Holds the full path from FileUtil.getPath, which the confirmation handler uses, while
     * fileNameInput shows only the last path segment. It stays empty until a file is picked.
     */
    private String selectedFilePath = "";
    /**
     * Is 0 when MODE is absent. Only 1, 2 and 3 have behavior: with any other value, the title,
     * button and label keep their layout text, and Yes in the confirm dialog does nothing.
     */
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.execute_file);

        importFileLabelView = findViewById(R.id.browseImportFileTextView);
        fileNameInput = findViewById(R.id.browse_file);
        instructionView = findViewById(R.id.instructionTextView);
        stepsView = findViewById(R.id.stepsTextView);
        executeButton = findViewById(R.id.execution_button);
        cancelButton = findViewById(R.id.execution_cancel_button);
        Intent i = getIntent();
        mode = i.getIntExtra("MODE", 0);
        String title = "";
        String labelName = "";
        String instructionSteps = "On your Mobile, perform the following steps:";
        String buttonName = "";

        if (mode == 1) {
            // true selects vendor wording and false selects customer wording; the same flag is
            // later passed to CsvCustomerImporter.
            boolean vendorMode = AppState.active;
            if (vendorMode == true)
                title = "Import Vendors";
            else if (vendorMode == false)
                title = "Import Customers";

            instructionSteps =
                    "On your Mobile, perform the following steps:"
                            + "\n\n• On your PC please create a file in excel with 4 columns (Name, Mobile Number, Credit Limit, Opening Balance)."
                            + "\n\n• Save the file as .csv and transfer to Mobile."
                            + "\n\n• Please select the Import(.csv) file from your Mobile."
                            + "\n\n• Click Import button and then click Yes.";
            buttonName = "Import";
            labelName = "File name in csv format";
        }
        else if (mode == 2 || mode == 3) {
            title = "Restore";
            buttonName = "Restore";
            labelName = "Restore File Name";
            instructionSteps =
                    "On your Mobile, perform the following steps:"
                    + "\n\n" + "• Please select the Backup(.zip) file (Eg: from " +
                    AppConfig.appName + " or Download folder)." + "\n\n• Click Restore button and then click Yes.";

        }
        instructionView.setText("Instructions");
        instructionView.setTextColor(Color.rgb(153, 153, 255));
        instructionView.setTextSize(25);
        stepsView.setText(instructionSteps);
        if (mode == 1 || mode == 2 || mode == 3) {
            setTitle(title);
            executeButton.setText(buttonName);
            importFileLabelView.setText(labelName);
        }

        // Tapping the field opens the picker instead of accepting typed text; the chosen name
        // arrives in onActivityResult.
        fileNameInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker();
            }
        });

        fileNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears the 'No Files are Selected' error set by the execute button as soon as a
                // name appears.
                if(fileNameInput.getText().length() > 0) {
                    fileNameInput.setError(null);
                }
            }
        });

        executeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the displayed name is checked for emptiness here; the checks after Yes use
                // selectedFilePath.
                String fname = fileNameInput.getText().toString();
                if (!fname.equals("")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExecuteFileActivity.this);
                    alertDialog.setTitle("Confirm!");
                    String msg = "";
                    if (mode == 2 || mode == 3) {
                        msg = "Do you want to continue restoring database?";
                        alertDialog.setMessage(msg);
                    }
                    else if (mode == 1) {
                        boolean vendorMode = AppState.active;
                        if (vendorMode == true)
                            msg = "Do you want to continue importing Vendors?";
                        else if (vendorMode == false)
                            msg = "Do you want to continue importing Customers?";

                        alertDialog.setMessage(msg);
                    }
                    alertDialog.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    final ExecuteFileActivity activity = ExecuteFileActivity.this;
                                    // Checks run in order: first byte, ".zip" suffix, isValidZipFile(), then
                                    // existence. Each failure shows a message and returns before
                                    // any restore starts.
                                    if (mode == 2 || mode == 3) {
                                        InputStream is = null;
                                        try {
                                            File tempFile = new File(selectedFilePath);
                                            is = new FileInputStream(tempFile);
                                            // reject files whose first byte has bit 3 set
                                            byte magic = (byte) is.read();
                                            int acc = magic & 0x08;
                                            if (acc == 0x08) {
                                                MessageUtil.show(getApplicationContext(), "You have selected an invalid file!");
                                                fileNameInput.setText("");
                                                is.close();
                                                return;
                                            }
                                            // The suffix test is case-sensitive, so a path ending
                                            // in '.ZIP' is rejected.
                                            if (!selectedFilePath.endsWith(".zip")) {
                                                MessageUtil.show(activity, "You have selected an invalid file!");
                                                fileNameInput.setText("");
                                                is.close();
                                                return;
                                            }

                                            // zip4j opens the path again by name, and
                                            // isValidZipFile decides whether the archive structure
                                            // can be read.
                                            net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(selectedFilePath);
                                            if(!zipFile.isValidZipFile()) {
                                                // Unlike the other failures, this one leaves the
                                                // file name in the field.
                                                MessageUtil.show(getApplicationContext(), "You have selected an invalid file!");
                                                is.close();
                                                return;
                                            }

                                            if (!tempFile.exists()) {
                                                MessageUtil.show(activity, "File does not exist!");
                                                fileNameInput.setText("");
                                                is.close();
                                                return;
                                            }

                                            // The success message and finish follow as soon as
                                            // runRestore returns. A nonzero status reported later
                                            // reaches the user only through onRestoreFinished.
                                            runRestore(selectedFilePath);
                                            MessageUtil.show(activity, "Restoring Your Data is successful");
                                            // If the screen held in AppState is the customer list,
                                            // it is logged out and finished once the restore has
                                            // been started.
                                            if (AppState.getContext() instanceof CustomerListActivity) {
                                                ((CustomerListActivity) AppState.getContext()).logoutAndFinish();
                                            }
                                            // The stream is closed only after finish. An exception
                                            // from runRestore skips both and lands in the generic
                                            // catch below, which closes the stream.
                                            activity.finish();
                                            is.close();
                                        } catch (FileNotFoundException ex) {
                                            // A missing file fails to open before the existence
                                            // check is reached.
                                            MessageUtil.show(activity, "File does not exist!");
                                            fileNameInput.setText("");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            MessageUtil.show(activity, "You have selected an invalid file!");
                                            try {
                                                if (is != null)
                                                    is.close();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    else if (mode == 1) {
                                        // Import checks the case-sensitive '.csv' suffix before
                                        // checking that the file exists. Either failure shows its
                                        // message and clears the field, so a new file must be
                                        // picked.
                                        File fpath = new File(selectedFilePath);
                                        String msg;
                                        if (selectedFilePath.endsWith(".csv")) {
                                            if (fpath.exists()) {
                                                CsvCustomerImporter importer =
                                                        new CsvCustomerImporter(selectedFilePath,
                                                                ExecuteFileActivity.this,
                                                                AppState.active);
                                                importer.importCsv();
                                                ((CustomerListActivity) AppState.getContext()).reload(true);
                                                // finish and return skip the error message below, so
                                                // only the failure paths reach it.
                                                finish();
                                                return;
                                            } else msg = "File does not exist";
                                        } else msg = "You have selected a file with wrong extension!\n" +
                                                "Please select a .csv file";
                                        MessageUtil.show(activity, msg);
                                        fileNameInput.setText("");
                                    }
                                }
                            });
                    // No dismisses the dialog without clearing the field or the selected path.
                    alertDialog.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.create().show();
                }
                else {
                    fileNameInput.setError("No Files are Selected");
                }
            }
        });

        // Cancel asks for confirmation before closing. In mode 0 the dialog has a title but no
        // message, and Yes still finishes.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExecuteFileActivity.this);
                alertDialog.setTitle("Cancel");
                String msg = "";
                if (mode == 1) {
                    msg = "Do you want to abort importing?";
                    alertDialog.setMessage(msg);
                }
                else if (mode == 2 || mode == 3) {
                    msg = "Do you want to abort restoring?";
                    alertDialog.setMessage(msg);
                }
                alertDialog.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                alertDialog.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
        });
    }

    /**
     * This activity serves as both the context and the RestoreListener; restoreBackup is called
     * before start.
     */
    private void runRestore(String path)
    {
        DatabaseRestorer restorer = new DatabaseRestorer(this, this);

        restorer.restoreBackup(path);
        restorer.start();
    }

    @Override
    public void onBackPressed()
    {
        // In mode 3, Back opens RegistrationEditActivity and closes this screen instead of
        // returning to the previous one.
        if(mode == 3) {
            Intent intent = new Intent(this, RegistrationEditActivity.class);
            startActivity(intent);
            finish();
        }
        else
            super.onBackPressed();
    }

    private void openFilePicker() {
        boolean fileFound = false;
        PackageManager packageManager = getPackageManager();
        Intent temp = new Intent(Intent.ACTION_GET_CONTENT);
        temp.setType("file/*");
        List<ResolveInfo> list = packageManager.queryIntentActivities(temp, PackageManager.GET_ACTIVITIES);
        if(list.size() > 0)
            fileFound = true;
        if(fileFound) {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 1);
        }
        else {
            Toast to = Toast.makeText(getApplicationContext(), "Please install a File Manager", Toast.LENGTH_LONG);
            to.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. A null data intent leaves fileSelected false, so the toast is
        // shown.
        boolean fileSelected = false;
        switch (requestCode) {
            case 1:
                try {
                    String path = "";
                    if (data != null) {
                        Uri uri = data.getData();
                        path = FileUtil.getPath(this, uri);
                        selectedFilePath = path;
                        // Only the part after the last '/' is shown; for example,
                        // '/storage/Download/backup.zip' displays 'backup.zip'. If getPath returns
                        // null, this line throws, the catch prints the exception, and the toast
                        // follows.
                        String fileName = path.substring(path.lastIndexOf('/') + 1);
                        fileNameInput.setText(fileName);
                        fileSelected = true;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if(!fileSelected) {
                    Toast to = Toast.makeText(getApplicationContext(),
                            "You have not selected any file!", Toast.LENGTH_LONG);
                    to.show();
                }
                break;
        }
        // The result is passed to the superclass for every request code, including 1.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRestoreFinished(final int status, int restoreVersionCode, final int dbVersionCode) {
        // Status 0 counts as success and shows nothing; any other code is shown as 'Error code:
        // N'. The message is posted with runOnUiThread so this callback can arrive on any thread.
        if (status != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageUtil.show(ExecuteFileActivity.this, "Error code: " + status);
                }
            });
        }
    }
}
