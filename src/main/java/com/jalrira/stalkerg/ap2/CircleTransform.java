/*
 * Crops a bitmap that Picasso loaded into a filled circle and draws a 2-pixel ring of the given
 * colour around it, on a new ARGB_8888 bitmap the same size as the source. A radius of zero is
 * replaced on the first call by half the source width. That value stays in the field, so later
 * calls and key() use it too.
 */
package com.jalrira.stalkerg.ap2;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {
    private final int margin;
    private final int color;
    private float radius;
    public CircleTransform(float radius, int margin, int color){
        this.radius = radius;
        this.margin = margin;
        this.color = color;
    }
    @Override public Bitmap transform(Bitmap source) {
        Paint paint = new Paint();
        // Only a zero radius is derived. For example, a source 120 px wide gives 60, and every
        // later bitmap keeps 60 whatever its width.
        if (this.radius == 0) {
            radius = source.getWidth() / 2f;
        }
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(),
                source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);


        // The centre uses integer division: width 120 with margin 10 gives x = 55. Drawing at
        // radius-2 (58 for radius 60) keeps the ring inside the bitmap, because a 2-px stroke
        // centred on 58 spans 57 to 59.
        canvas.drawCircle((source.getWidth() - margin) / 2, (source.getHeight() - margin) / 2,
                radius-2, paint);


        // Picasso's Transformation contract asks that the source be recycled when a different
        // bitmap is returned, as it is here.
        if (source != output) {
            source.recycle();
        }
        // this is stroke
        Paint paint2 = new Paint();
        paint2.setColor(color);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setAntiAlias(true);
        paint2.setStrokeWidth(2);
        Log.v("transform", "source.getWidth:" + source.getWidth() + " source.getHeight:" + source.getHeight() + " margin:" + margin + " radius:" + radius);
        // The ring uses the same centre and radius as the fill, so it sits on the circle's edge.
        canvas.drawCircle((source.getWidth() - margin) / 2, (source.getHeight() - margin) / 2,
                radius-2, paint2);


        return output;
    }
    /**
     * Picasso's cache tells transforms apart by this key, so it names the radius, margin and
     * colour.
     */
    @Override public String key() {
        return "rounded(" + radius + "," + margin + "," + color + ")";
    }
}
