// Stand-in under the short name the app calls: the image loader, handing on to the real Picasso.
package com.squareup.picasso;

import android.content.Context;

public class t {
    final Picasso picasso;

    t(Picasso picasso) {
        this.picasso = picasso;
    }

    /** Starts a request for the URL. */
    public x i(String url) {
        return new x(picasso.load(url));
    }

    /** Pauses the requests with this tag. */
    public void j(Object tag) {
        picasso.pauseTag(tag);
    }

    /** Resumes the requests with this tag. */
    public void m(Object tag) {
        picasso.resumeTag(tag);
    }

    public static class b {
        private final Picasso.Builder builder;

        public b(Context context) {
            builder = new Picasso.Builder(context);
        }

        /** Sets the downloader. */
        public b b(Downloader downloader) {
            builder.downloader(downloader);
            return this;
        }

        public t a() {
            return new t(builder.build());
        }
    }
}
