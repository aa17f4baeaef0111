/*
 * Lists the distinct car years stored in the local "Automobile" table, newest first, and opens
 * CarMakeActivity with the year the user taps. onCreate sets a spinning progress bar as the list's
 * empty view. If SolroVik reports the automobile data is not ready yet, a background task waits
 * for it before calling loadAutos; otherwise loadAutos runs at once. loadAutos wires an empty
 * cursor adapter and starts loader 1, whose query runs off the UI thread, and onLoadFinished swaps
 * the resulting cursor into the adapter.
 */
package com.solrovik;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;

import com.solrovik.database.DatabaseHelper;

public class CarYearActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Intent extra key under which the tapped year is handed to CarMakeActivity as a string.
     */
    public static String CAR_YEAR_KEY = "carYearKey";
    private SimpleCursorAdapter mAdapter;
    private ListView listView;

    private void loadAutos() {
        // The adapter starts with a null cursor and shows nothing until onLoadFinished swaps one
        // in; it binds only the "year" column to text1.
        mAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                null, new String[]{"year"},
                new int[]{android.R.id.text1}, 0);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // For a cursor adapter the item at a position is the shared cursor already moved
                // to that row, so the year must be read here, before anything else moves it.
                Cursor c = (Cursor) adapterView.getItemAtPosition(i);
                String year = c.getString(c.getColumnIndex("year"));
                Intent intent = new Intent(CarYearActivity.this, CarMakeActivity.class);
                intent.putExtra(CAR_YEAR_KEY, year);
                startActivity(intent);
            }
        });
        // Must run after mAdapter is assigned, because onLoadFinished drops any cursor that
        // arrives while the adapter is still null.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.car_year);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.listView);
        ProgressBar progressBar = new ProgressBar(this);
        LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(
                //set the layout params
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.gravity = Gravity.CENTER;

        progressBar.setLayoutParams(progressBarParams);
        progressBar.setIndeterminate(true);
        // setEmptyView only toggles visibility, so the bar is also attached to the content root
        // below; it stays visible for as long as the list has no rows.
        listView.setEmptyView(progressBar);
        ViewGroup contentRoot = (ViewGroup) findViewById(android.R.id.content);
        contentRoot.addView(progressBar);
        if (!SolroVik.areAutosLoaded()) {
            // Poll until the automobile data has been loaded, then fill the list
            AsyncTask<String, Void, Void> autoTask = new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... strings) {
                    // The only way out is areAutosLoaded returning true, checked every 500 ms; an
                    // interrupted sleep is swallowed and polling simply continues.
                    while (true) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                        }
                        if (SolroVik.areAutosLoaded()) {
                            return null;
                        }
                    }
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // onPostExecute runs on the UI thread, so loadAutos may touch the list view
                    // here.
                    loadAutos();
                }
            };
            autoTask.execute("Start");
        } else {
            loadAutos();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.car_year, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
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
        // The constructor arguments are all null because loadInBackground is overridden to query
        // the database directly instead of a content URI.
        return new CursorLoader(this, null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                String[] columns = new String[]{"year", "_id"};
                DatabaseHelper helper = getHelper();
                // The distinct query grouped by year collapses duplicate years into one row, for
                // example years 2015, 2015, 2014 give rows 2015 then 2014; "_id" is selected
                // because SimpleCursorAdapter requires a column of that name.
                Cursor dbCursor =
                        helper.getReadableDatabase().query(true, "Automobile", columns,
                                null, null, "year", null, "year DESC", null);
                return dbCursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> objectLoader, Cursor cursor) {
        // A null cursor from the loader is ignored, leaving the current rows and the empty-view
        // spinner as they are.
        if (mAdapter != null && cursor != null)
            mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> objectLoader) {
        // Drops the adapter's reference to the old cursor when the loader discards it.
        if (mAdapter != null)
            mAdapter.swapCursor(null);
    }
}
