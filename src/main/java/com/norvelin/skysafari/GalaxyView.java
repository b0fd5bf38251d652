package com.norvelin.skysafari;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;

import java.util.ArrayList;

/**
 * A schematic map of the Milky Way, seen face-on from the north galactic pole or edge-on, with
 * the Sun, the selected object and, if asked, the highlighted list's objects placed by their
 * direction and distance. Lengths are in light years: fieldWidth is the width shown, and the
 * galactic centre sits galacticCenterOffsetX/Y from the view's centre (Y up, face-on only). In
 * both views the horizontal axis is the same, so the edge-on view can copy the face-on offsets.
 * One finger moves both views, two zoom both.
 */
public class GalaxyView extends View
{
    public static int FACE_ON = 0;
    public static int EDGE_ON = 1;

    private static final float SUN_DISTANCE = 26000f;   // from the galactic centre
    private static final float DISC_RADIUS = 50000f;
    private static final float BULGE_RADIUS = 6000f;
    private static final float MIN_FIELD_WIDTH = 1f;
    private static final double AU_PER_LY = 63241.077;

    /** J2000 equatorial to galactic axes (x toward the centre, y toward l = 90, z to the north pole). */
    private static final double[][] EQ_TO_GAL = {
            {-0.0548755604, -0.8734370902, -0.4838350155},
            { 0.4941094279, -0.4448296300,  0.7469822445},
            {-0.8676661490, -0.1980763734,  0.4559837762}};

    /** The constellation toward each 30 degrees of galactic longitude, from l = 0. */
    private static final String[] SECTOR_NAMES = {"Sagittarius", "Aquila", "Vulpecula", "Cygnus",
            "Cassiopeia", "Perseus", "Auriga", "Monoceros", "Puppis", "Vela", "Crux", "Norma"};

    float fieldWidth = 100000f;
    float galacticCenterOffsetX;
    float galacticCenterOffsetY;
    GalaxyViewFragment galaxyViewFragment;
    GalaxyView otherView;
    boolean showHighlightedList;
    boolean selectedObjectNeedsZoomIn;
    boolean selectedObjectNeedsZoomOut;

    private int orientation = FACE_ON;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY;

    public GalaxyView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                fieldWidth = Math.max(MIN_FIELD_WIDTH, fieldWidth / detector.getScaleFactor());
                otherView.fieldWidth = fieldWidth;
                invalidate();
                otherView.invalidate();
                galaxyViewFragment.fovChanged();
                return true;
            }
        });
    }

    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
        invalidate();
    }

    public float getFieldWidth()
    {
        return fieldWidth;
    }

    public void centerOnGalaxy()
    {
        galacticCenterOffsetX = galacticCenterOffsetY = 0f;
    }

    public void centerOnSun()
    {
        galacticCenterOffsetX = 0f;
        galacticCenterOffsetY = SUN_DISTANCE;
    }

    /** Centres on the selected object; without a known distance it stays where it is. */
    public void centerOnSelectedObject()
    {
        float[] p = positionOf(SkyChart.getSelectedObject());
        if (p != null)
        {
            galacticCenterOffsetX = -p[0];
            galacticCenterOffsetY = -p[1];
        }
    }

    /**
     * The object's place as {x right, y up (toward the centre from the Sun), z north} around the
     * galactic centre, or null when it has no distance.
     */
    private static float[] positionOf(SkyObject obj)
    {
        if (obj == null)
            return null;
        SkyChart.computeObjectEphemeris(obj.cSkyObjectPtr);
        MutableDouble x = new MutableDouble(), y = new MutableDouble(), z = new MutableDouble();
        obj.getDirection(obj.cSkyObjectPtr, x, y, z);
        double ly = obj.getDistance(obj.cSkyObjectPtr) / AU_PER_LY;
        double len = Math.sqrt(x.value * x.value + y.value * y.value + z.value * z.value);
        if (!(ly > 0) || !(len > 0))
            return null;
        double[] eq = {x.value / len, y.value / len, z.value / len};
        double[] gal = new double[3];
        for (int i = 0; i < 3; i++)
            gal[i] = EQ_TO_GAL[i][0] * eq[0] + EQ_TO_GAL[i][1] * eq[1] + EQ_TO_GAL[i][2] * eq[2];
        // Seen from the north pole with the centre up, galactic longitude 90 is to the left.
        return new float[] {(float) (-gal[1] * ly), (float) (gal[0] * ly - SUN_DISTANCE), (float) (gal[2] * ly)};
    }

    private float scale()
    {
        return getWidth() / fieldWidth;
    }

    private float screenX(float x)
    {
        return getWidth() / 2f + (x + galacticCenterOffsetX) * scale();
    }

    private float screenY(float y, float z)
    {
        if (orientation == EDGE_ON)
            return getHeight() / 2f - z * scale();
        return getHeight() / 2f - (y + galacticCenterOffsetY) * scale();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(Color.BLACK);
        // Night vision keeps only the red channel.
        paint.setColorFilter(SkySafariActivity.isNightVision() ? new LightingColorFilter(0xFF0000, 0) : null);
        paint.setStyle(Paint.Style.FILL);
        float s = scale();
        float cx = screenX(0), cy = screenY(0, 0);

        // The disc and the bulge.
        paint.setShader(new RadialGradient(cx, cy, DISC_RADIUS * s, 0xFF8090B0, 0x00000000, Shader.TileMode.CLAMP));
        if (orientation == EDGE_ON)
            canvas.drawOval(new RectF(cx - DISC_RADIUS * s, cy - 1000 * s, cx + DISC_RADIUS * s, cy + 1000 * s), paint);
        else
            canvas.drawCircle(cx, cy, DISC_RADIUS * s, paint);
        paint.setShader(new RadialGradient(cx, cy, BULGE_RADIUS * s, 0xFFFFE0A0, 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawOval(new RectF(cx - BULGE_RADIUS * s, cy - BULGE_RADIUS * s * (orientation == EDGE_ON ? 0.6f : 1f),
                cx + BULGE_RADIUS * s, cy + BULGE_RADIUS * s * (orientation == EDGE_ON ? 0.6f : 1f)), paint);
        paint.setShader(null);

        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        if (orientation == FACE_ON)
            drawArmsAndSectors(canvas, s);

        float sunX = screenX(0), sunY = screenY(-SUN_DISTANCE, 0);
        mark(canvas, sunX, sunY, Color.YELLOW, getContext().getString(R.string.galaxyView_sun));

        if (showHighlightedList)
            for (SkyObjectID id : highlightedListIDs())
            {
                float[] p = positionOf(SkyDatabase.getSkyObject(id));
                if (p != null)
                    mark(canvas, screenX(p[0]), screenY(p[1], p[2]), Color.GREEN, null);
            }

        SkyObject selected = SkyChart.getSelectedObject();
        float[] p = positionOf(selected);
        selectedObjectNeedsZoomIn = selectedObjectNeedsZoomOut = false;
        if (p != null)
        {
            float x = screenX(p[0]), y = screenY(p[1], p[2]);
            mark(canvas, x, y, Color.RED, selected.getName(selected.cSkyObjectPtr));
            // Out means off the middle 90% of the view; in means inside its middle 40%.
            float dx = Math.abs(x - getWidth() / 2f), dy = Math.abs(y - getHeight() / 2f);
            selectedObjectNeedsZoomOut = dx > 0.45f * getWidth() || dy > 0.45f * getHeight();
            selectedObjectNeedsZoomIn = dx < 0.2f * getWidth() && dy < 0.2f * getHeight() && fieldWidth > MIN_FIELD_WIDTH;
        }
    }

    /** Four logarithmic spiral arms and, if asked, their names and the constellation sectors. */
    private void drawArmsAndSectors(Canvas canvas, float s)
    {
        String[] armNames = getResources().getStringArray(R.array.galaxyView_armNames);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, 1500 * s));
        paint.setColor(0x806080FF);
        for (int arm = 0; arm < 4; arm++)
        {
            Path path = new Path();
            double start = arm * Math.PI / 2;
            float lx = 0, ly = 0;
            for (double t = 0; t <= 2.5 * Math.PI; t += 0.05)
            {
                // A pitch of about 12 degrees, from the bulge outward.
                double r = BULGE_RADIUS * Math.exp(0.22 * t);
                lx = screenX((float) (r * Math.cos(start + t)));
                ly = screenY((float) (r * Math.sin(start + t)), 0);
                if (t == 0)
                    path.moveTo(lx, ly);
                else
                    path.lineTo(lx, ly);
            }
            canvas.drawPath(path, paint);
            if (galaxyViewFragment != null && galaxyViewFragment.labelArms)
            {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                canvas.drawText(armNames[arm], lx, ly, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0x806080FF);
            }
        }

        if (galaxyViewFragment != null && galaxyViewFragment.showSectors)
        {
            // Lines from the Sun every 30 degrees of galactic longitude, each named where it
            // leaves the disc.
            float sx = screenX(0), sy = screenY(-SUN_DISTANCE, 0);
            paint.setStrokeWidth(1);
            for (int i = 0; i < 12; i++)
            {
                double l = Math.toRadians(30 * i);
                float ex = screenX((float) (-Math.sin(l) * DISC_RADIUS));
                float ey = screenY((float) (Math.cos(l) * DISC_RADIUS - SUN_DISTANCE), 0);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.GRAY);
                canvas.drawLine(sx, sy, ex, ey, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(SECTOR_NAMES[i], ex, ey, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private void mark(Canvas canvas, float x, float y, int color, String label)
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x, y, 4 * getResources().getDisplayMetrics().density, paint);
        if (label != null)
            canvas.drawText(label, x + 6 * getResources().getDisplayMetrics().density, y, paint);
    }

    /** The highlighted list's objects, found as the chart finds them. */
    private ArrayList<SkyObjectID> highlightedListIDs()
    {
        ArrayList<SkyObjectID> ids = new ArrayList<SkyObjectID>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String listName = prefs.getString("HighlightedListName", "");
        if (listName == null || listName.length() == 0)
            return ids;
        if (listName.endsWith(".skylist"))
        {
            ObservingList list = ObservingListsMgr.getHighLightedList();
            if (list != null)
                for (SkyObjectHashMap map : list.getSortedAndFilteredObjects())
                    ids.add(map.getSkyObjectID());
        }
        else
        {
            ObjectList list = ObjectListMgr.getList(listName, SkySafariActivity.currentInstance.settings);
            for (int i = 0; i < list.count; i++)
                ids.add(list.skyObjectIDs[i]);
        }
        return ids;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && event.getPointerCount() == 1)
        {
            galacticCenterOffsetX += (event.getX() - lastX) / scale();
            // The edge-on view's vertical is height above the disc, which is not moved.
            if (orientation == FACE_ON)
                galacticCenterOffsetY -= (event.getY() - lastY) / scale();
            otherView.galacticCenterOffsetX = galacticCenterOffsetX;
            otherView.galacticCenterOffsetY = galacticCenterOffsetY;
            invalidate();
            otherView.invalidate();
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
        {
            lastX = event.getX();
            lastY = event.getY();
        }
        else if (action == MotionEvent.ACTION_POINTER_UP)
        {
            int remaining = (event.getActionIndex() == 0) ? 1 : 0;
            lastX = event.getX(remaining);
            lastY = event.getY(remaining);
        }
        return true;
    }
}
