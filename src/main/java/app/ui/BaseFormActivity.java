package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Save and revert each ask Yes/No with the same title and message before calling saveData or
 * resetForm.
 */
public abstract class BaseFormActivity extends AppCompatActivity {

    protected int itemId = -1;
    protected byte formMode = 1;

    protected abstract void resetForm();

    protected abstract boolean validateForm();

    protected abstract void saveData();

    protected abstract String getDialogTitle();

    protected abstract String getDialogMessage();

    /**
     * Marks an empty field with the message and moves focus to it. Returns false so validateForm
     * can report the form invalid.
     */
    protected boolean requireField(EditText field, String message){
        if (TextUtils.isEmpty(field.getText().toString())) {
            field.setError(message);
            field.setFocusable(true);
            field.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Clears the error only once the field has text, leaving empty fields marked.
     */
    protected void clearErrorIfFilled(EditText field)
    {
        if(field.getText().length() > 0)
            field.setError(null);
    }

    public void onClickAdd(View view) {
        // Nothing is saved unless validation passes and the user answers Yes; No only closes the
        // dialog.
        boolean valid = validateForm();
        if (!valid)
            return;
        if(valid)
        {
            final AlertDialog.Builder d = new AlertDialog.Builder(this);
            d.setTitle(getDialogTitle());
            d.setMessage(getDialogMessage());
            d.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveData();
                }
            });
            d.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            d.show();
        }
    }

    public void onClickRevert(View view)
    {
        // Reuses the save dialog's title and message; resetForm runs only on Yes.
        final AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(getDialogTitle());
        d.setMessage(getDialogMessage());
        d.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                resetForm();
            }
        });
        d.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        d.show();
    }
}
