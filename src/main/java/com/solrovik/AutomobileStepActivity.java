package com.solrovik;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * A step of adding a car after CarYearActivity: shows each distinct value of one column of the
 * local Automobile table among the rows that match the choices made so far (the step's intent
 * extras, each matched against its column). Picking a value passes those choices and the value on
 * to the next step.
 */
abstract class AutomobileStepActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private final int layout;
    private final int menu;
    private final String column;
    private final String key;
    private final Class<?> next;
    private final String[] choiceKeys;
    private final String[] choiceColumns;
    private String[] choices;
    private SimpleCursorAdapter mAdapter;

    AutomobileStepActivity(int layout, int menu, String column, String key, Class<?> next,
                           String[] choiceKeys, String[] choiceColumns) {
        this.layout = layout;
        this.menu = menu;
        this.column = column;
        this.key = key;
        this.next = next;
        this.choiceKeys = choiceKeys;
        this.choiceColumns = choiceColumns;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(layout);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        choices = new String[choiceKeys.length];
        for (int i = 0; i < choiceKeys.length; i++)
            choices[i] = getIntent().getStringExtra(choiceKeys[i]);
        setTitle(TextUtils.join(" ", choices));
        ListView listView = (ListView) findViewById(R.id.listView);
        mAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                null, new String[]{column},
                new int[]{android.R.id.text1}, 0);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Cursor c = (Cursor) adapterView.getItemAtPosition(i);
                Intent intent = new Intent(AutomobileStepActivity.this, next);
                for (int k = 0; k < choiceKeys.length; k++)
                    intent.putExtra(choiceKeys[k], choices[k]);
                intent.putExtra(key, c.getString(c.getColumnIndex(column)));
                startActivity(intent);
            }
        });
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(this.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.cancel:
                finish();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new CursorLoader(this, null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // One row per value among the rows matching the choices; "_id" is there for the
                // CursorAdapter.
                return getHelper().getReadableDatabase().query(true, "Automobile",
                        new String[]{column, "_id"}, TextUtils.join(" = ? AND ", choiceColumns) + " = ?", choices,
                        column, null, column + " ASC", null);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> objectLoader, Cursor cursor) {
        if (mAdapter != null && cursor != null)
            mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> objectLoader) {
        if (mAdapter != null)
            mAdapter.swapCursor(null);
    }
}
