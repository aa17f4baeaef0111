/*
 * Shows the cars stored in the local database, newest year first, with "year - make" on the first
 * line of each row and the model on the second. Tapping a row opens CarDetailActivity for that
 * car's uuid. On creation, if the simple car table is empty, it sends the user straight to
 * CarYearActivity to add a car. Every pause marks the list stale, so the next resume rebuilds the
 * adapter from the database. The refresh item asks the server for the user's cars and then
 * rebuilds the list, while the add item opens CarYearActivity.
 */
package com.solrovik;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovik.Network.UserCarsRequest;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.Car;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

public class CarsActivity extends BaseActivity {
    private ListView listView;
    private ArrayAdapter mAdapter;
    private List<Car> cars;
    /**
     * Set on every pause and cleared on the next resume. It starts false, so the onResume right
     * after onCreate does not query a second time.
     */
    private boolean reloadData = false;
    private boolean didForwardToCarYear = false;


    private void setAdapter() {

        try {

            DatabaseHelper dbHelper = getHelper();
            // orderBy with false sorts by year descending. If the query throws, cars and mAdapter
            // keep whatever they held before, which is null on the first call.
            cars = dbHelper.getCarDao().queryBuilder().orderBy("year", false).query();
            // simple_list_item_2 is given text1 as the field id, but getView below overwrites both
            // text views itself.
            mAdapter = new ArrayAdapter<Car>(this, android.R.layout.simple_list_item_2, android.R.id.text1, cars) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    // The ViewHolder is cached in the row's tag, so recycled rows skip the
                    // findViewById lookups.
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (holder == null) {
                        holder = new ViewHolder();
                        holder.text1 = (TextView) view.findViewById(android.R.id.text1);
                        holder.text2 = (TextView) view.findViewById(android.R.id.text2);
                        view.setTag(holder);
                    }
                    // Reads from the cars list captured when this adapter was built, which is the
                    // same list the adapter was given.
                    Car car = cars.get(position);
                    holder.text1.setText(car.getYear() + " - " + car.getMake());
                    holder.text2.setText(car.getModel());

                    return view;
                }

                class ViewHolder {
                    TextView text1;
                    TextView text2;
                }
            };
        } catch (Exception ex) {
            Log.wtf("SolroVik", "Error loading cars:" + ex.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.cars);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        listView = (ListView) findViewById(R.id.listView);
        setAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // With an ArrayAdapter the item at a position is the Car object itself.
                Car car = (Car) adapterView.getItemAtPosition(i);
                String uuid = car.getUuid();
                Intent intent = new Intent(CarsActivity.this, CarDetailActivity.class);
                intent.putExtra(CarDetailActivity.CAR_UUID_KEY, uuid);
                startActivity(intent);
            }
        });

        // The car count comes from getSimpleCarDao rather than the getCarDao used for the list,
        // and zero means the user is forwarded to pick a year.
        if (!didForwardToCarYear) {
            DatabaseHelper dbHelper = getHelper();
            long c = dbHelper.getSimpleCarDao().countOf();
            if (c == 0) {
                didForwardToCarYear = true;
                Intent intent = new Intent(this, CarYearActivity.class);
                startActivity(intent);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds both the car list and the adapter, so cars added on other screens appear when
        // the user returns.
        if (reloadData) {
            setAdapter();
            listView.setAdapter(mAdapter);
            reloadData = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        reloadData = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cars, menu);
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
            case R.id.refresh:
                // Built for SolroVik.getCurrentUser(). On failure only the error helper runs, and
                // the list is left as it was.
                UserCarsRequest req = new UserCarsRequest(
                        SolroVik.getCurrentUser()
                );
                executeRequest(req, req.createCacheKey(), new RequestListener() {

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        showError(e);
                    }

                    @Override
                    public void onRequestSuccess(Object result) {
                        // After a successful request, the list is re-read from the database and a
                        // new adapter is set.
                        hideSpinner();
                        setAdapter();
                        listView.setAdapter(mAdapter);
                    }

                });
                break;
            case R.id.add_car:
                // The same year screen that an empty car table forwards to in onCreate.
                Intent intent = new Intent(this, CarYearActivity.class);
                startActivity(intent);
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }
}
