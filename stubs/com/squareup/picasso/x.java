// Stand-in under a short name: one image request, handing on to Picasso's RequestCreator.
package com.squareup.picasso;

import android.widget.ImageView;

public class x {
    final RequestCreator creator;

    x(RequestCreator creator) {
        this.creator = creator;
    }

    public x j(Transformation transformation) {
        creator.transform(transformation);
        return this;
    }

    /** Fits the image to the view's size. */
    public x c() {
        creator.fit();
        return this;
    }

    /** Resizes to width x height, cropping the centre. */
    public x l(int width, int height) {
        creator.resize(width, height).centerCrop();
        return this;
    }

    /** Tags the request, for pausing and resuming. */
    public x k(Object tag) {
        creator.tag(tag);
        return this;
    }

    /** Loads into the view. */
    public void e(ImageView view) {
        creator.into(view);
    }
}
