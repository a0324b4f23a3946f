/*
 * Shows one page of a paged grid of post thumbnails. newInstance stores the page number and page
 * count as arguments, onCreate reads them back, and onCreateView builds the grid with a fresh
 * ImageAdapter and starts PostJsonTask for the URL MainActivity builds for that page. The task
 * retries each second until it gets a successful response or is cancelled. onPostExecute fills the
 * adapter, reports a changed max_pages and the page's last pubtime to MainActivity, and hides the
 * loading panel. Tapping a tile opens PictureActivity with the post id, preview URL and RGB
 * colour.
 */
package com.jalrira.stalkerg.ap2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostGridFragment extends Fragment {
    private GridView mGridView;
    private View rootView;
    /**
     * Starts from the argument and is replaced by max_pages from the response when that differs.
     */
    public int maxPages = 0;
    int pageNumber;
    /**
     * Kept so that onDestroy, or a recreated view, can cancel the running load.
     */
    private AsyncTask<String, Void, String> loadTask;
    /**
     * Set by onDestroy so onSaveInstanceState writes nothing afterwards.
     */
    private boolean destroyed = false;
     static PostGridFragment newInstance(int pageNumber, int maxPages) {
        PostGridFragment fragment = new PostGridFragment();
        Bundle args = new Bundle();
        args.putInt("arg_page_number", pageNumber);
        args.putInt("arg_max_pages", maxPages);
        fragment.setArguments(args);
        Log.d("Pager", "page:" + pageNumber + " maxPages:" + maxPages);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
        pageNumber = getArguments().getInt("arg_page_number");
        maxPages = getArguments().getInt("arg_max_pages");
        // Stays -1 without saved state and is only logged.
        int savedPageNumber = -1;
        if (savedInstanceState != null) {
            savedPageNumber = savedInstanceState.getInt("save_page_number");
            Log.d("Pager", "savedInstanceState");
        }
        Log.d("Pager", "savedPageNumber = " +savedPageNumber+ " pageNumber = " + pageNumber);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_page, null);
        mGridView = ((GridView) rootView.findViewById(R.id.gridview));
        mGridView.setVerticalSpacing(MainActivity.itemGap);
        mGridView.setPadding(0, MainActivity.itemGap, 0, 0);
        mGridView.setColumnWidth(MainActivity.itemWidth);
        mGridView.setOnItemClickListener( new AdapterView.OnItemClickListener() { // listner on grid item click
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // The grid is looked up through rootView rather than mGridView, because
                    // onPostExecute nulls mGridView after the load.
                    GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
                    Intent intent = new Intent(getActivity(), PictureActivity.class);
                    ImageAdapter gridAdapterCurrent = ((ImageAdapter) gridView.getAdapter());
                    JSONObject postInfo = gridAdapterCurrent.posts.get(position);

                    JSONArray colorInRGBA = postInfo.getJSONArray("color");
                    intent.putExtra("org.example.ap.post_id", postInfo.getInt("id")); // put post id in intent
                    intent.putExtra("org.example.ap.big_preview_src", postInfo.getString("big_preview")); // put url of preview in intent
                    // Only the first three entries of "color" are passed on: [200,100,50,255]
                    // becomes {200,100,50}.
                    intent.putExtra("org.example.ap.image_color", new int[]{colorInRGBA.getInt(0), colorInRGBA.getInt(1), colorInRGBA.getInt(2)}); // put image color in intent
                    PostGridFragment.this.startActivity(intent);

                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        });
       //  LoadingPane
        rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE); // show loading pane
        mGridView.setAdapter(new ImageAdapter(this.getActivity(), mGridView, MainActivity.picasso)); // create new adapter
        String url = ((MainActivity) getActivity()).buildPageUrl(pageNumber);
        // A view made again drops the earlier view's load, as onDestroy does: its onPostExecute
        // would null mGridView under this one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new PostJsonTask().execute(url);
        return rootView;
    }
    private class PostJsonTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String ... urls) {
            String url = urls[0];

            Headers headers = new Headers.Builder()
                    .add("token", MainActivity.authToken)
                    .build(); // our auth token
            Request req = new Request.Builder()
                .url(url)
                    .headers(headers)
                .addHeader("Content-type", "application/json")
                .build(); // build json request
            // retry until the server answers successfully, or until the page is dropped
            for (;;){
                try {
                    // A non-success status is retried indefinitely at one-second intervals, e.g. a
                    // server that keeps answering 500.
                    Response res = MainActivity.httpClient.newCall(req).execute(); // execute request
                    if (res.isSuccessful()) {
                        return res.body().string();
                    }
                    // The failed response is closed to free its connection before the next
                    // attempt.
                    res.close();
                    SystemClock.sleep(1000);
                } catch (IOException e) {
                    // onDestroy's cancel(true) interrupts this thread: every later call throws
                    // InterruptedIOException, so a dropped page's load ends here
                    if (isCancelled()) {
                        return null;
                    }
                    Log.e("ImageAdapter", "Can't load json, try again");
                    SystemClock.sleep(1000);
                    continue;
                }
            }



        }
        @Override
        protected void onPostExecute(String result) {
            if(result != null) {
                ImageAdapter gridAdapterCurrent = ((ImageAdapter) mGridView.getAdapter());
                // Posts are cleared before parsing, so a JSONException part-way through leaves
                // only the posts added before it.
                gridAdapterCurrent.posts.clear();
                try {
                    JSONObject resultJson = new JSONObject(result);
                    final MainActivity mainActivity = (MainActivity) getActivity();

                    // Changes are reported only when the key is present and differs: a stored 10
                    // with a response of 12 sends 12 to the activity.
                    if (resultJson.has("max_pages") && maxPages != resultJson.getInt("max_pages")) {
                        maxPages = resultJson.getInt("max_pages");
                        if (mainActivity != null) {
                            mainActivity.setMaxPages(maxPages);
                        }
                    }

                    JSONArray jsonPosts = resultJson.getJSONArray("posts"); // get posts in array
                    for (int i=0; i < jsonPosts.length(); i++) {
                        gridAdapterCurrent.posts.add(jsonPosts.getJSONObject(i)); // add it to adapter
                    }

                    if (jsonPosts.length() > 0 && mainActivity != null) {
                        // The page is keyed by the pubtime of its last post; an empty page records
                        // nothing.
                        mainActivity.addPageDate(pageNumber, jsonPosts.getJSONObject(jsonPosts.length() - 1).getString("pubtime"));
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
                rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                // Setting the adapter again makes the grid redraw with the new posts.
                mGridView.setAdapter(gridAdapterCurrent); // and update adapter

            } else {
                Log.v("ImageAdapter","Can't load JSON.");
            }
            // After one load the grid reference is dropped, so this task's result cannot be
            // applied twice.
            mGridView = null; // recycle
        }

    }
    @Override
    public void onDestroy() {
        Log.d("Pager", "onDestroy: " + pageNumber);
        // Interrupting the task is what ends its retry loop, through the isCancelled check.
        loadTask.cancel(true);
        destroyed = true;
        rootView = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (destroyed) return;
        super.onSaveInstanceState(outState);
        outState.putInt("save_page_number", pageNumber);
        Log.d("Pager", "onSaveInstanceState = " + pageNumber);
    }
}
