/*
 * Lists the user's gas requests from the local database, newest first by updatedMillisecondsGMT,
 * with each row showing a pretty date and the status name. Tapping a row opens
 * RequestDetailActivity with that request's UUID. On create, an empty local list triggers a server
 * fetch with the spinner, and the adapter is rebuilt when it succeeds. A non-empty list gets a
 * background refresh with no listener, whose results appear only when the list is rebuilt on a
 * later resume. The refresh menu item repeats the listened fetch.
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

import com.solrovik.Network.UserGasRequest;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.GasRequest;
import com.solrovik.model.User;
import com.j256.ormlite.stmt.QueryBuilder;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

public class RequestsActivity extends BaseActivity {
    private ListView listView;
    /**
     * The same list backs mAdapter and is read by position in getView, so the two are replaced
     * together in setAdapter.
     */
    private List<GasRequest> requests;
    private ArrayAdapter mAdapter;
    private User user;
    /**
     * Stays false until the first onPause, so the onResume that follows onCreate does not query
     * the database a second time.
     */
    private boolean reloadData = false;

    /**
     * Builds a new adapter from a fresh query but does not attach it; each caller must call
     * listView.setAdapter(mAdapter) afterwards.
     */
    private void setAdapter() {
        //create the list
        try {
            DatabaseHelper helper = getHelper();
            QueryBuilder<GasRequest, String> queryBuilder = helper.getGasRequestDao().queryBuilder();
            // Passing false sorts descending, so the most recently updated request comes first.
            queryBuilder.orderBy("updatedMillisecondsGMT", false);
            requests = queryBuilder.query();

            // simple_list_item_2 supplies text1 and text2; getView overwrites the text1 value that
            // ArrayAdapter fills in.
            mAdapter = new ArrayAdapter<GasRequest>(this,
                    android.R.layout.simple_list_item_2, android.R.id.text1, requests) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    // The holder is stored in the view's tag, so a recycled row skips the
                    // findViewById lookups.
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (holder == null) {
                        holder = new ViewHolder();
                        holder.text1 = (TextView) view.findViewById(android.R.id.text1);
                        holder.text2 = (TextView) view.findViewById(android.R.id.text2);
                        view.setTag(holder);
                    }

                    GasRequest gasRequest = requests.get(position);
                    // pretty date and status
                    String prettyDate = GasRequest.prettyDate(gasRequest.getUpdatedMillisecondsGMT());
                    holder.text1.setText(prettyDate);
                    holder.text2.setText(gasRequest.getStatus().name());


                    return view;
                }

                class ViewHolder {
                    TextView text1;
                    TextView text2;
                }
            };
        } catch (Exception e) {
            // On failure, requests and mAdapter keep their earlier values, which are null on the
            // first call.
            Log.wtf("SolroVik", "Error loading requests:" + e.getMessage());
            return;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.requests);

        // show the home back icon.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        user = SolroVik.getCurrentUser();

        listView = (ListView) findViewById(R.id.listView);

        setAdapter();

        final UserGasRequest userGasRequest = new UserGasRequest(user);
        //ok if we have no results we should go get them.
        if (requests.size() == 0) {
            executeRequest(userGasRequest, userGasRequest.createCacheKey(), new RequestListener() {

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    showError(spiceException);
                }

                @Override
                public void onRequestSuccess(Object o) {
                    hideSpinner();

                    //reload the adapter.
                    setAdapter();
                    listView.setAdapter(mAdapter);
                }
            });
        } else {
            // refresh in the background without a listener.
            SolroVik.getSpiceManager().execute(userGasRequest, userGasRequest.createCacheKey(), DurationInMillis.ALWAYS_EXPIRED, null);
        }

        // Attaches the local data at once; a successful first fetch later swaps in a rebuilt
        // adapter.
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parentAdapter, View view,
                                                                    int position, long id) {
                                                // The adapter item is the GasRequest itself, so its
                                                // UUID can be passed straight to the detail screen.
                                                GasRequest request = (GasRequest) parentAdapter.getItemAtPosition(position);
                                                String request_uuid = request.getUuid();
                                                Intent intent = new Intent(RequestsActivity.this, RequestDetailActivity.class);
                                                intent.putExtra(RequestDetailActivity.REQUEST_UUID_KEY, request_uuid);
                                                startActivity(intent);
                                            }
                                        }

        );

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds from the database on every resume after a pause, picking up rows written by
        // background refreshes or by a cancel on the detail screen.
        if(reloadData) {
            setAdapter();
            listView.setAdapter(mAdapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        reloadData = true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.requests, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.cancel:
                finish();
                break;
            // Manual refresh: fetches from the server with the spinner, then re-queries and
            // reattaches the list.
            case R.id.refresh:
                final UserGasRequest request = new UserGasRequest(user);
                executeRequest(request, request.createCacheKey(), new RequestListener() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        showError(spiceException);
                    }

                    @Override
                    public void onRequestSuccess(Object o) {
                        hideSpinner();

                        //reload the adapter.
                        setAdapter();
                        listView.setAdapter(mAdapter);
                    }
                });

                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

}
