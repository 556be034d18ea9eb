package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Subclasses set layoutId and the list, edit text and empty view ids in configure(); the list view
 * id must resolve or onCreate throws.
 */
public abstract class BaseListActivity extends AppCompatActivity {

    protected int listViewId;
    protected int editTextId;

    protected int reloadResultCode = -1;

    abstract protected void configure();

    abstract protected boolean reload(boolean forceUpdate);

    protected int layoutId;
    protected int emptyViewId;

    protected ListView listView = null;
    protected TextView emptyView = null;
    protected EditText editText = null;

    @Override
    protected void onActivityResult(int requestCode, int returnCode, Intent data)
    {
        super.onActivityResult(requestCode, returnCode, data);
        // Only a return code equal to reloadResultCode leads to a reload; the default -1 matches
        // RESULT_OK.
        if(returnCode != reloadResultCode)
            return;
        // Request codes 1 and 2 both force a reload; others are ignored.
        switch(requestCode)
        {
            case 1:
                reload(true);
                break;
            case 2:
                reload(true);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first, because setContentView and the findViewById calls below read the ids it
        // sets.
        configure();
        setContentView(layoutId);

        listView = (ListView) findViewById(listViewId);
        editText = (EditText) findViewById(editTextId);
        emptyView = (TextView) findViewById(emptyViewId);
        listView.setEmptyView(findViewById(emptyViewId));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
    }
}
