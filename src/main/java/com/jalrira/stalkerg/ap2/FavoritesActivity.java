/*
 * Shows the favorite folders of the account whose token MainActivity holds, and lets the user
 * open, add, rename or delete them. The shared folders list starts with a local All favorites
 * label, followed by the server's folder names in the order received. LoadFoldersTask fills that
 * list and hands a copy to FolderAdapter. The add, rename and delete tasks each send one request
 * and, when the reply's success flag is true, reset folders to the label alone and start a reload.
 * The loadingPanel is shown before each request and hidden after the list is rebuilt or a failure
 * toast is shown.
 */
package com.jalrira.stalkerg.ap2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesActivity extends AppCompatActivity {
    /**
     * Rows in display order: index 0 is the local label and index n+1 is the server folder at
     * index n, which is why row actions subtract one from the row position. Each change task
     * clears it back to the label before reloading, so a reload does not append names on top of
     * the old ones.
     */
    ArrayList<String> folders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorites);
        folders = new ArrayList<>();
        // The label row is added locally before any server data arrives; it is not a server folder
        // and has no server index.
        folders.add(this.getString(R.string.All_favorites));

        Button addButton = (Button) findViewById(R.id.button);

        addButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed text is sent as is; an empty field still starts a request, and
                        // the server's reply decides the outcome.
                        EditText editText = (EditText) findViewById(R.id.editText);
                        RelativeLayout loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
                        // The panel stays visible until AddFolderTask shows a failure toast or the
                        // reload it starts finishes.
                        loadingPanel.setVisibility(View.VISIBLE);
                        new AddFolderTask().execute(editText.getText().toString());
                    }
                }
        );

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view.findViewById(R.id.item_favorite_text);

                Intent intent = new Intent(FavoritesActivity.this, MainActivity.class);
                // Reads the id saved under AuthFiles; if none was stored, the default -1 is passed
                // on as the string "-1".
                int user_id = FavoritesActivity.this.getSharedPreferences("AuthFiles", Context.MODE_PRIVATE).getInt("user_id", -1);

                intent.putExtra("org.example.ap.search_favorite_by", Integer.toString(user_id));
                // Tapping the label row sends only the user id, so MainActivity gets no folder
                // filter; any other row also passes its shown name. A server folder named exactly
                // like the label is handled like the label row.
                if (!textView.getText().toString().equals(FavoritesActivity.this.getString(R.string.All_favorites))) {
                    intent.putExtra("org.example.ap.search_favorite_folder", textView.getText().toString());
                }

                FavoritesActivity.this.startActivity(intent);
            }
        });


        // The first load runs once per onCreate; later loads are started only by the add, rename
        // and delete tasks after the server reports success.
        new LoadFoldersTask().execute("https://anime-pictures.net/profile/get_favorite_folders");
    }

    private class LoadFoldersTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String ... input) {
            // Blocks the worker thread until the server answers with a success code. A failed
            // status and an IOException both wait one second and retry, with no limit on attempts,
            // so the method returns only after it has read a body.
            String jsonString = null;

            Headers formBody = new Headers.Builder()
                    .add("token", MainActivity.authToken)
                    .build();

            Request request = new Request.Builder()
                    .url(input[0])
                    .headers(formBody)
                    .addHeader("Content-type", "application/json")
                    .build();
            // Retry every second until the server answers successfully
            while (true) {
                try {

                    Response response = MainActivity.httpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        jsonString = response.body().string();
                        break;
                    } else {
                        // A response that isn't successful is closed before the retry so that its
                        // connection is released.
                        response.close();
                        SystemClock.sleep(1000);
                    }
                } catch (IOException e) {
                    Log.e("PictureActivity", "Can't load json, try again");
                    SystemClock.sleep(1000);
                }
            }
            return jsonString;
        }

        @Override
        protected void onPostExecute(String json) {
            if (json != null) {
                try {
                    // The body is read as a JSON array of folder-name strings. A JSONException is
                    // only printed, so the rows from the last successful load stay on screen.
                    JSONArray foldersJson = new JSONArray(json);

                    for (int i = 0; i < foldersJson.length(); i++) {
                        // Names are appended after the label row, so server index i lands at row
                        // i+1; for example, a reply ["Cats","Dogs"] gives the rows label, Cats,
                        // Dogs.
                        folders.add(foldersJson.getString(i));
                    }

                    // The row layout must contain item_favorite_text, delete_button and
                    // edit_button, because getView looks up all three. The adapter holds a copy,
                    // so the shown rows stay as they are while folders is reset for a reload.
                    FolderAdapter adapter = new FolderAdapter(FavoritesActivity.this, R.layout.item_favorite_folder,  R.id.item_favorite_text, new ArrayList<>(folders));
                    ListView listView = (ListView) findViewById(R.id.listView);
                    // A new adapter is set on every reload instead of the old one being updated,
                    // which is why the previous rows stay until this line runs.
                    listView.setAdapter(adapter);
                    RelativeLayout loadingPanel = (RelativeLayout) FavoritesActivity.this.findViewById(R.id.loadingPanel);
                    loadingPanel.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.v("load_favorites", "Can't load JSON.");
            }
        }
    }

    private class AddFolderTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String ... input) {
            String jsonString = null;

            // The folder name and the token go out as request headers; input[0] is the raw text
            // from editText.
            Headers formBody = new Headers.Builder()
                    .add("name", input[0])
                    .add("token", MainActivity.authToken)
                    .build();

            Request request = new Request.Builder()
                    .url("https://anime-pictures.net/profile/add_favorite_folder")
                    .addHeader("Content-type", "application/json")
                    .headers(formBody)
                    .build();
            try {
                // Unlike LoadFoldersTask, this makes a single attempt: a failed status or an
                // IOException leaves jsonString null, which onPostExecute turns into a toast.
                Response response = MainActivity.httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    jsonString = response.body().string();
                }
                response.close();
            } catch (IOException e) {
                Log.e("PictureActivity", "Can't load json");
            }
            return jsonString;
        }

        @Override
        protected void onPostExecute(String json) {
            if (json != null) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // The reply is an object with a boolean success field; getBoolean throws if
                    // the key is missing, which lands in the catch below. On success the list is
                    // reset to the label alone and reloaded, and the panel stays visible until
                    // that reload completes.
                    if (jsonObject.getBoolean("success")) {
                        folders.clear();
                        folders.add(FavoritesActivity.this.getString(R.string.All_favorites));
                        new LoadFoldersTask().execute("https://anime-pictures.net/profile/get_favorite_folders");
                    } else {
                        // When success is false, the server's errormsg is shown and nothing is
                        // reloaded, so the current rows remain.
                        Toast.makeText(FavoritesActivity.this, jsonObject.getString("errormsg"), Toast.LENGTH_LONG).show();
                        RelativeLayout loadingPanel = (RelativeLayout) FavoritesActivity.this.findViewById(R.id.loadingPanel);
                        loadingPanel.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.v("load_favorites", "Can't load JSON.");
                Toast.makeText(FavoritesActivity.this, "Failed load JSON from server.", Toast.LENGTH_LONG).show();
                FavoritesActivity.this.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Deletes the server folder at the given index, which FolderAdapter passes as the row position
     * minus one; the reply is handled the same way as in AddFolderTask.
     */
    private class DeleteFolderTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer ... input) {
            String jsonString = null;

            Headers formBody = new Headers.Builder()
                    .add("token", MainActivity.authToken)
                    .build();

            // The index is appended to the path as decimal text; for example, row 3 gives index 2
            // and a path ending in /2.
            Request request = new Request.Builder()
                    .url("https://anime-pictures.net/profile/del_favorite_folder/" + input[0])
                    .headers(formBody)
                    .addHeader("Content-type", "application/json")
                    .build();
            try {
                Response response = MainActivity.httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    jsonString = response.body().string();
                }
                response.close();
            } catch (IOException e) {
                Log.e("PictureActivity", "Can't load json");
            }
            return jsonString;
        }

        @Override
        protected void onPostExecute(String json) {
            if (json != null) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // folders must be cleared back to the label before the reload, because
                    // LoadFoldersTask only appends to it.
                    if (jsonObject.getBoolean("success")) {
                        folders.clear();
                        folders.add(FavoritesActivity.this.getString(R.string.All_favorites));
                        new LoadFoldersTask().execute("https://anime-pictures.net/profile/get_favorite_folders");
                    } else {
                        Toast.makeText(FavoritesActivity.this, jsonObject.getString("errormsg"), Toast.LENGTH_LONG).show();
                        RelativeLayout loadingPanel = (RelativeLayout) FavoritesActivity.this.findViewById(R.id.loadingPanel);
                        loadingPanel.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.v("load_favorites", "Can't load JSON.");
                Toast.makeText(FavoritesActivity.this, "Failed load JSON from server.", Toast.LENGTH_LONG).show();
                FavoritesActivity.this.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes two strings: input[0] is the server index as text and goes in the path, and input[1]
     * is the new name and goes in a header.
     */
    private class RenameFolderTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String ... input) {
            String jsonString = null;

            Headers formBody = new Headers.Builder()
                    .add("name", input[1])
                    .add("token", MainActivity.authToken)
                    .build();

            Request request = new Request.Builder()
                    .url("https://anime-pictures.net/profile/rename_favorite_folder/" + input[0])
                    .addHeader("Content-type", "application/json")
                    .headers(formBody)
                    .build();
            try {
                Response response = MainActivity.httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    jsonString = response.body().string();
                }
                response.close();
            } catch (IOException e) {
                Log.e("PictureActivity", "Can't load json");
            }
            return jsonString;
        }

        @Override
        protected void onPostExecute(String json) {
            if (json != null) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // The new name is not written into folders directly; the list is rebuilt from
                    // the server's answer so the shown names match the server.
                    if (jsonObject.getBoolean("success")) {
                        folders.clear();
                        folders.add(FavoritesActivity.this.getString(R.string.All_favorites));
                        new LoadFoldersTask().execute("https://anime-pictures.net/profile/get_favorite_folders");
                    } else {
                        Toast.makeText(FavoritesActivity.this, jsonObject.getString("errormsg"), Toast.LENGTH_LONG).show();
                        RelativeLayout loadingPanel = (RelativeLayout) FavoritesActivity.this.findViewById(R.id.loadingPanel);
                        loadingPanel.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.v("load_favorites", "Can't load JSON.");
                Toast.makeText(FavoritesActivity.this, "Failed load JSON from server.", Toast.LENGTH_LONG).show();
                FavoritesActivity.this.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Raw ArrayAdapter over the folder names that adds delete and edit buttons to each row. The
     * base class puts the list item's text into item_favorite_text, and getView then wires the
     * buttons to the row position.
     */
    private class FolderAdapter extends ArrayAdapter {

        public FolderAdapter(Context context, int resource, int textViewResourceId, List objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The base adapter reuses convertView when one is given, so the visibility and
            // listeners below are set on every call; otherwise a recycled row would keep another
            // row's state.
            View superview = super.getView(position, convertView, parent);

            final TextView textView = (TextView) superview.findViewById(R.id.item_favorite_text);
            ImageButton deleteButton = (ImageButton) superview.findViewById(R.id.delete_button);
            ImageButton editButton = (ImageButton) superview.findViewById(R.id.edit_button);

            // The label row hides both buttons because it has no server index. Every other row
            // shows them again, which matters when a recycled label view is reused for a folder
            // row.
            if (textView.getText().toString().equals(FavoritesActivity.this.getString(R.string.All_favorites))) {
                deleteButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
            }

            // The listener captures position from this call, so it acts on the row the view was
            // last bound to.
            deleteButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(FavoritesActivity.this);
                            builder.setTitle(FavoritesActivity.this.getString(R.string.You_are_sure));
                            builder.setCancelable(true);
                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            RelativeLayout loadingPanel = (RelativeLayout) FavoritesActivity.this.findViewById(R.id.loadingPanel);
                                            loadingPanel.setVisibility(View.VISIBLE);
                                            // Row position minus one is the server index; position
                                            // 0 never gets here because its buttons are hidden.
                                            new DeleteFolderTask().execute(position - 1);
                                        }
                                    });
                            builder.setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                        }
                    }
            );
            editButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(FavoritesActivity.this);
                            builder.setTitle(FavoritesActivity.this.getString(R.string.Edit_folder_name));
                            // The field starts with the current name, so the user edits it instead
                            // of retyping it.
                            final EditText text = new EditText(FavoritesActivity.this);
                            text.setText(textView.getText());
                            builder.setView(text);
                            builder.setCancelable(true);
                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            RelativeLayout loadingPanel = (RelativeLayout) FavoritesActivity.this.findViewById(R.id.loadingPanel);
                                            loadingPanel.setVisibility(View.VISIBLE);
                                            // The index is turned into text by concatenation
                                            // because RenameFolderTask takes only strings; an
                                            // unchanged or empty name is still sent.
                                            new RenameFolderTask().execute("" + (position - 1), text.getText().toString());
                                        }
                                    });
                            builder.setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                        }
                    }
            );

            return superview;
        }
    }
}
