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
 * Shows each distinct model of the chosen year and make, from the local Automobile table. Picking
 * a model passes the year, make and model on to CarColorActivity.
 */
public class CarModelActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static String CAR_MODEL_KEY = "carModelKey";
    private SimpleCursorAdapter mAdapter;
    private ListView listView;
    private String year;
    private String make;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.car_model);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        year = getIntent().getStringExtra(CarYearActivity.CAR_YEAR_KEY);
        make = getIntent().getStringExtra(CarMakeActivity.CAR_MAKE_KEY);
        setTitle(year + " " + make);
        listView = (ListView) findViewById(R.id.listView);
        mAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                null, new String[]{"model"},
                new int[]{android.R.id.text1}, 0);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Cursor c = (Cursor) adapterView.getItemAtPosition(i);
                Intent intent = new Intent(CarModelActivity.this, CarColorActivity.class);
                intent.putExtra(CarYearActivity.CAR_YEAR_KEY, year);
                intent.putExtra(CarMakeActivity.CAR_MAKE_KEY, make);
                intent.putExtra(CAR_MODEL_KEY, c.getString(c.getColumnIndex("model")));
                startActivity(intent);
            }
        });
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.car_model, menu);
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
                // One row per model of the chosen year and make; "_id" is there for the
                // CursorAdapter.
                return getHelper().getReadableDatabase().query(true, "Automobile",
                        new String[]{"model", "_id"}, "year = ? AND make = ?", new String[]{year, make},
                        "model", null, "model ASC", null);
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
