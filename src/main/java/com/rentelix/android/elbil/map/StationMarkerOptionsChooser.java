/*
 * Chooses a map marker hue for a charger station from its connector categories and the user's
 * show/hide preferences, and draws cluster icons with the member count printed on them. The
 * constructor does all setup once: it reads the preference flags, builds seven hued default
 * markers and configures three text paints. The marker choice uses the flags and markers, and the
 * cluster drawing uses the paints. Preference changes made after construction are not seen by an
 * existing instance.
 */
package com.rentelix.android.elbil.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.domain.ChargerStation;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.ref.WeakReference;

public class StationMarkerOptionsChooser {

    /**
     * Held weakly so this object does not by itself keep the context alive.
     */
    private final WeakReference<Context> contextRef;

    BitmapDescriptor bitmapAzure;
    BitmapDescriptor bitmapOrange;
    BitmapDescriptor bitmapRed;
    BitmapDescriptor bitmapYellow;
    BitmapDescriptor bitmapGreen;
    BitmapDescriptor bitmapMagenta;
    BitmapDescriptor bitmapViolet;

    /**
     * Show/hide flags, each read from a preference key that defaults to true when the key is
     * absent.
     */
    boolean showCHAdeMO;
    boolean showType2;
    boolean showTesla;
    boolean showSchuko;
    boolean showType2andSchuko;
    boolean showComboPlusCHAdeMO;
    boolean showOthers;

    /**
     * All three paints share white, centered, bold-italic sans-serif text and differ only in text
     * size.
     */
    private final Paint clusterPaintSmall ;
    private final Paint clusterPaintLarge ;
    private final Paint clusterPaintMedium ;

    public StationMarkerOptionsChooser(Context context) {
        contextRef = new WeakReference<>(context);

        Resources res = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        loadPrefs(prefs);

        bitmapAzure = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
        bitmapOrange = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE);
        bitmapRed = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        bitmapYellow = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW);
        bitmapGreen = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
        bitmapMagenta = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA);
        bitmapViolet = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);

        clusterPaintMedium = new Paint();
        clusterPaintMedium.setColor(Color.WHITE);
        clusterPaintMedium.setAlpha(255);
        clusterPaintMedium.setTextAlign(Paint.Align.CENTER);
        clusterPaintMedium.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
        clusterPaintMedium.setTextSize(res.getDimension(R.dimen.cluster_text_size_medium));
        // The copy constructor takes every setting from the medium paint, so that paint must be
        // fully configured first; only the size is then overridden.
        clusterPaintSmall = new Paint(clusterPaintMedium);
        clusterPaintSmall.setTextSize(res.getDimension(R.dimen.cluster_text_size_small));
        clusterPaintLarge = new Paint(clusterPaintMedium);
        clusterPaintLarge.setTextSize(res.getDimension(R.dimen.cluster_text_size_large));
    }

    private void loadPrefs(SharedPreferences prefs) {
        showSchuko = prefs.getBoolean("Schuko", true);
        showType2andSchuko = prefs.getBoolean("type2andSchuko", true);
        showCHAdeMO = prefs.getBoolean("CHAdeMO", true);
        showType2 = prefs.getBoolean("type2", true);
        showTesla = prefs.getBoolean("tesla", true);
        showOthers = prefs.getBoolean("others", true);
        showComboPlusCHAdeMO = prefs.getBoolean("ComboPlusCHAdeMO", true);
    }

    /**
     * Tests connector categories in a fixed priority order and returns the first one that is both
     * present and shown. A category that is present but hidden sets hasFoundType and falls through
     * to the next check. For example, a station that matches only the CHAdeMO and Type2 checks,
     * with CHAdeMO hidden, gets yellow.
     */
    private BitmapDescriptor getMarkerColor(ChargerStation cs) {
        boolean hasFoundType = false;

        if (cs.attributes.connectors.isOneOrMoreSchuko()) {
            hasFoundType = true;
            if (showSchuko)
                return bitmapAzure;
        }
        if (cs.attributes.connectors.isOneOrMoreType2AndSchuko()) {
            hasFoundType = true;
            if (showType2andSchuko)
                return bitmapOrange;
        }
        if (cs.attributes.connectors.isOneOrMoreComboPlusCHAdeMO()) {
            hasFoundType = true;
            if (showComboPlusCHAdeMO)
                return bitmapViolet;
        }
        if (cs.attributes.connectors.isOneOrMoreCHAdeMO()) {
            hasFoundType = true;
            if (showCHAdeMO)
                return bitmapMagenta;
        }
        if (cs.attributes.connectors.isOneOrMoreType2()) {
            hasFoundType = true;
            if (showType2)
                return bitmapYellow;
        }
        if (cs.attributes.connectors.isOneOrMoreTesla()) {
            hasFoundType = true;
            if (showTesla)
                return bitmapGreen;
        }
        // Red applies only when no known category matched at all. A station whose matching
        // categories are all hidden gets null rather than red, as does an unmatched station when
        // "others" is hidden.
        if (!hasFoundType) {
            if (showOthers)
                return bitmapRed;
        }
        return null;
    }

    /**
     * Decodes the resource, makes sure it is mutable, and draws the count horizontally centered.
     * Counts below 100 use the large paint at 64% of the height, 100–999 use medium at 60%, and
     * 1000 or more use small at 56%. For example, 42 on a 100 px tall icon puts the text baseline
     * at y = 64.
     */
    private Bitmap getClusterBitmap(Resources resources, int id, int cluserSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = true;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id, options);
        // A Canvas needs a mutable bitmap. The decoded bitmap may still be immutable, for example
        // below Honeycomb where inMutable is not set, so it is copied as ARGB_8888 with mutability
        // on.
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy( Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint;
        float yPos;
        if (cluserSize < 100) {
            paint = clusterPaintLarge;
            yPos = bitmap.getHeight() * 0.64f;
        } else if (cluserSize < 1000) {
            paint = clusterPaintMedium;
            yPos = bitmap.getHeight() * 0.60f;
        } else {
            paint = clusterPaintSmall;
            yPos = bitmap.getHeight() * 0.56f;
        }
        // The y value is the text baseline; with CENTER alignment, x at half the width centers the
        // digits.
        canvas.drawText(String.valueOf(cluserSize), bitmap.getWidth() * 0.5f, yPos, paint);
        return bitmap;
    }

}
