/*
 * Reads an icon pack's colour settings from its XML and redraws icons through them. parse walks
 * the XML into a Config. apply turns that Config into one colour matrix and draws the icon into a
 * fresh ARGB bitmap of the same size, so the source bitmap, which may be the icon's own, is left
 * untouched.
 */
package com.raldero.appfinder.iconpack;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.raldero.common.BitmapLoader;

import org.xmlpull.v1.XmlPullParser;

/**
 * Colour adjustment of an icon pack. Its res/xml/shader.xml holds
 * {@code <shader><saturation value="0.0"/><brightness value="1.2"/></shader>}: saturation 0 is grey,
 * 1 unchanged; brightness multiplies the red, green and blue values. A missing tag leaves that value
 * unchanged.
 */
public class IconShader {

    public static class Config {
        float saturation = 1f;
        float brightness = 1f;
    }

    public static Config parse(XmlResourceParser parser) {
        Config config = new Config();
        try {
            // Walks every event up to the end of the document but acts only on start tags, so the
            // root tag and unknown tags are skipped. A tag that appears twice keeps its last
            // value.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    String value = parser.getAttributeValue(null, "value");
                    if ("saturation".equals(parser.getName()) && value != null) {
                        config.saturation = Float.parseFloat(value);
                    } else if ("brightness".equals(parser.getName()) && value != null) {
                        config.brightness = Float.parseFloat(value);
                    }
                }
            }
        } catch (Exception e) {
            // A number that Float.parseFloat rejects, or a parser error, stops the walk; values
            // read before it stay in the returned Config.
            e.printStackTrace();
        }
        return config;
    }

    /** The icon drawn through the adjustment into a new bitmap. */
    public static Drawable apply(Context context, Drawable icon, Config config) {
        Bitmap source = BitmapLoader.toBitmap(icon);
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(config.saturation);
        ColorMatrix scale = new ColorMatrix();
        scale.setScale(config.brightness, config.brightness, config.brightness, 1f);
        // postConcat applies the scale after the saturation step. With saturation 0 and brightness
        // 1.2, a pixel (100, 50, 0) first becomes grey 57 on every channel from the weights 0.213,
        // 0.715 and 0.072, then 68 after scaling. Results above 255 are clamped, and the alpha
        // factor 1 keeps transparency as it was.
        matrix.postConcat(scale);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return new BitmapDrawable(context.getResources(), result);
    }
}
