/*
 * Shows one picture's detail page: a gradient header with the preview image, plus the author,
 * avatar, size, resolution, extension and votes from a JSON record. For GIF posts, a looping MP4
 * plays on a TextureView instead. setPreviewSource must run before onCreateView, which loads the
 * preview and paints the background from those two values; both survive rotation through the
 * saved-state bundle. bind must come after onCreateView because it reads rootView. For a GIF,
 * VideoLoadTask downloads the MP4 and then plays it with MediaPlayer once the texture surface
 * exists.
 */
package com.jalrira.stalkerg.ap2;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureFragment extends Fragment {
    private View rootView;
    /**
     * Stays null until bind reads file_url, so a JSON failure before that point leaves the
     * download click with null.
     */
    private String fileUrl = null; // url of giant (original) picture

    /**
     * Any missing or mistyped key throws JSONException, which is printed and skips the remaining
     * fields. The method still returns true and, for non-GIFs, sets the click listener.
     */
    public boolean bind(JSONObject obj, final PictureActivity activity){
        final ImageView bigImage = (ImageView) rootView.findViewById(R.id.picture_big_image); // element proportions

        try {
            ((TextView) rootView.findViewById(R.id.picture_title))
                    .setText(obj.getString("user_name")); // change name (user) of picture

            this.userId = obj.getInt("user_id"); // save user_id for the author search
            ((TextView) rootView.findViewById(R.id.picture_size_new))
                    .setText(FileSizeFormatter.formatSize(obj.getInt("size"))); // set file size
            TextView imageResolution = ((TextView) rootView.findViewById(R.id.picture_resolution));
            int width = obj.getInt("width");
            int height = obj.getInt("height");
            // The float cast matters: 1920/1080 gives about 1.78 here, where integer division
            // would give 1.
            float aspectRatio = (float)width / height;
            imageResolution.setText(String.format("%dx%d", width, height)); // set image resolution
            // Each '?' is percent-encoded, e.g. "a?1.jpg" becomes "a%3F1.jpg".
            this.fileUrl = obj.getString("file_url").replace("?", "%3F" ); // save url of actual picture
            ((TextView) rootView.findViewById(R.id.picture_extension))
                    .setText(obj.getString("ext")); // set extension
            ((TextView) rootView.findViewById(R.id.picture_votes_num)).setText(Integer.toString(obj.getInt("score_number"))); // set votes
            // set avatar
            ImageView avatar = (ImageView) rootView.findViewById(R.id.avatar_image);
            // Radius 0 makes CircleTransform use half the avatar's width, with the ring in the
            // page's background colour. Posts without user_avatar get the fixed anonymous image.
            if (obj.has("user_avatar")) {
                MainActivity.picasso.load(obj.getString("user_avatar")).transform(new CircleTransform(0f, 0, backgroundColor)).fit().into(avatar); // set User avatar (picture)
            } else {
                MainActivity.picasso.load("https://imageboard.example/static/avatars/anonym.png").transform(new CircleTransform(0f, 0, backgroundColor)).fit().into(avatar); // set User avatar (picture)
            }
            // The match is exact, dot and case included, so ".GIF" is treated as a still image.
            if (obj.getString("ext").equals(".gif")) {
                isGif = true;// is gif
                TextureView video = (TextureView) rootView.findViewById(R.id.video_big_image); // get texture
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)video.getLayoutParams(); // get our params
                video.setScaleX(1.00001f); // hack

                // Landscape keeps the preview's width and scales the height: a 1000-px preview
                // with 1920x1080 gives 1000x562. Portrait uses the preview width as the height
                // instead: 1080x1920 (ratio 0.5625) gives 562x1000.
                if (width >= height) {
                    params.width = bigImage.getWidth();
                    params.height = (int)(bigImage.getWidth()/aspectRatio);
                } else {
                    params.width = (int)(bigImage.getWidth()*aspectRatio);
                    params.height = bigImage.getWidth();
                }
                video.setLayoutParams(params);

                // The MP4 URL is the preview URL with ".gif" swapped for ".mp4", so bigPreviewSrc
                // must already be set by setPreviewSource or by restored state.
                String url = this.bigPreviewSrc.replace(".gif", ".mp4");
                new VideoLoadTask().execute(url);
            }
            avatar.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // GIF pages get no download click; there a tap on the video toggles playback instead.
        if (!isGif) {
            bigImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.downloadPicture(fileUrl); // ask the activity to download the picture
                }
            });
        }
        return true;
    }
    /**
     * Both values are read by onCreateView, so this call has to come first.
     */
    public void setPreviewSource(String source, int backgroundColor){
        this.bigPreviewSrc = source;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null) {   // restore state after rotation
            bigPreviewSrc = savedInstanceState.getString("BIG_PREVIEW_SRC");
            backgroundColor = savedInstanceState.getInt("image_background_color");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_picture_image, container, false); // this is our layout
        ImageView bigImage = (ImageView) rootView.findViewById(R.id.picture_big_image) ; // Main image
        ImageView avatar = (ImageView) rootView.findViewById(R.id.avatar_image); // Avatar of author
        // set color
        LinearLayout imageCon = (LinearLayout) rootView.findViewById(R.id.picture_big_image_con);
        imageCon.setBackgroundColor(backgroundColor);
        // Each channel is halved: rgb(200,100,50) becomes (100,50,25). The gradient runs from that
        // darker shade at the top to the full colour at the bottom, replacing the plain colour set
        // just above.
        int colorDark = Color.rgb(Color.red(backgroundColor) / 2, Color.green(backgroundColor)/ 2, Color.blue(backgroundColor) / 2);
        GradientDrawable pictureGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {colorDark, backgroundColor});
        pictureGradient.setCornerRadius(0f);
        // setBackground exists from API 16, the first level above ICE_CREAM_SANDWICH_MR1; older
        // devices use the deprecated setter.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            imageCon.setBackground(pictureGradient);
        } else {
            imageCon.setBackgroundDrawable(pictureGradient);
        }

        if (bigPreviewSrc != null) {
            // The preview is always requested as the ".png" variant, so a GIF post shows a still
            // frame until its video is ready.
            MainActivity.picasso.load(bigPreviewSrc.replace(".gif", ".png")).into(bigImage);
        }

        // click on avatar img
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The user id goes out as a string and is "-1" if bind never set it.
                intent.putExtra("org.example.ap.search_user", Integer.toString(userId));
                startActivity(intent);
            }
        });
        return rootView;
    }
    private String bigPreviewSrc; // source of preview image
    private int backgroundColor;
    private boolean isGif = false; // are we gif?
    /**
     * Stays -1 until bind reads user_id.
     */
    private int userId = -1;


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones onCreate reads back.
        savedInstanceState.putString("BIG_PREVIEW_SRC", bigPreviewSrc);
        savedInstanceState.putInt("image_background_color", this.backgroundColor);
    }

    /**
     * Downloads the MP4 off the main thread, then plays it looped on the TextureView, hiding the
     * preview and the activity's loading panel once playback is prepared.
     */
    private class VideoLoadTask extends AsyncTask<String, Void, File> {
        @Override
        protected File doInBackground(String ... urls) {
            String url = urls[0];
            HttpUrl httpUrl = HttpUrl.parse(url);
            Request req = new Request.Builder().url(httpUrl).build();
            // The name is fixed, so each download overwrites the previous ap.mp4.
            // rootView keeps its context after the fragment is detached; getContext() would be null
            File videoFile = new File(rootView.getContext().getFilesDir(), "ap.mp4"); // target file in the app's files dir
            try {
                Response response = MainActivity.httpClient.newCall(req).execute();
                MainActivity.requireSuccess(response);
                BufferedSink sink = Okio.buffer(Okio.sink(videoFile));
                sink.writeAll(response.body().source());
                sink.close();

            } catch (IOException e) {
                // A partial or older file is removed, so onPostExecute finds none.
                e.printStackTrace();
                videoFile.delete();
            }
            // Gives read permission to every user, not only the owner. On a file deleted above,
            // the call simply has no file to change.
            videoFile.setReadable(true, false);
            return videoFile;
        }
        @Override
        protected void onPostExecute(final File pictureFile) {
            final TextureView video = (TextureView) rootView.findViewById(R.id.video_big_image); // old fashioned way
            final ImageView bigImage = (ImageView) rootView.findViewById(R.id.picture_big_image);
            final String filePath = pictureFile.getAbsolutePath();
            final FileInputStream fileInput;
            try {
                // The stream is opened only to find out whether the file exists; it is closed when
                // the texture is destroyed.
                fileInput = new FileInputStream(pictureFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // No video: the still preview stays, without the loading panel.
                ((PictureActivity) rootView.getContext()).getLoadingPanel().setVisibility(View.GONE);
                return ;
            }
            video.setVisibility(View.VISIBLE);
            final MediaPlayer mp = new MediaPlayer();

            // Playback is set up only when the surface becomes available. prepareAsync then leads
            // to onPrepared, which swaps the preview for the running video.
            video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {             Surface s = new Surface(surfaceTexture);
                    try {
                        mp.setDataSource(filePath);
                        mp.setSurface(s);
                        mp.setLooping(true);
                        mp.prepareAsync();
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                bigImage.setVisibility(View.GONE);
                                ((PictureActivity)getActivity()).getLoadingPanel().setVisibility(View.GONE);
                                mediaPlayer.start();
                            }
                        });
                    } catch (IllegalArgumentException e) {
                        // Setup errors are only logged, so the still preview and the loading panel
                        // stay on screen.
                        Log.d("TextureView","IllegalArgumentException");
                    } catch (SecurityException e) {
                        Log.d("TextureView","SecurityException");
                    } catch (IllegalStateException e) {
                        Log.d("TextureView","IllegalStateException");
                    } catch (IOException e) {
                        Log.d("TextureView","IOException");
                    }

                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    // Returning true tells TextureView to release the SurfaceTexture itself once
                    // the player is freed.
                    mp.release();
                    try {
                        fileInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });
            video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap toggles between pause and play.
                    if (mp.isPlaying()) {
                        mp.pause();
                    } else {
                        mp.start();
                    }
                }
            });
        }
    }
}
