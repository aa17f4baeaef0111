package com.solrovik;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Shows each distinct make of the year chosen in CarYearActivity, from the local Automobile table.
 * Picking a make passes the year and the make on to CarModelActivity.
 */
public class CarMakeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static String CAR_MAKE_KEY = "carMakeKey";
    private SimpleCursorAdapter mAdapter;
    private ListView listView;
    private String year;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.car_make);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        year = getIntent().getStringExtra(CarYearActivity.CAR_YEAR_KEY);
        setTitle(year);
        listView = (ListView) findViewById(R.id.listView);
        mAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                null, new String[]{"make"},
                new int[]{android.R.id.text1}, 0);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Cursor c = (Cursor) adapterView.getItemAtPosition(i);
                Intent intent = new Intent(CarMakeActivity.this, CarModelActivity.class);
                intent.putExtra(CarYearActivity.CAR_YEAR_KEY, year);
                intent.putExtra(CAR_MAKE_KEY, c.getString(c.getColumnIndex("make")));
                startActivity(intent);
            }
        });
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.car_make, menu);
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
                // One row per make of the chosen year; "_id" is there for the CursorAdapter.
                return getHelper().getReadableDatabase().query(true, "Automobile",
                        new String[]{"make", "_id"}, "year = ?", new String[]{year},
                        "make", null, "make ASC", null);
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
