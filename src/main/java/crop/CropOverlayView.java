/*
 * Turns finger strokes into closed outlines for a free-form crop. A touch down opens a new path
 * and adds it to CropState.paths at once, so onDraw shows it as it grows. Moves extend the path,
 * and every down or move point widens the box written to CropState. Meanwhile showZoom paints a
 * magnified copy of the main layout into the zoom view, and lifting the finger closes the path and
 * hides the magnifier. setZoom and setMain must be called before the first touch, because both are
 * used without checks.
 */
package crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Free-hand lasso over the picture. Each finger stroke becomes a closed path in CropState.paths,
 * and CropState.left/top/right/bottom hold the box around every point drawn on this overlay. While
 * drawing, the zoom view shows the main layout magnified around the finger.
 */
public class CropOverlayView extends View {
    /** The outline stroke; the activity sets its colour to 0 so a capture leaves it out. */
    public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final float MAGNIFY = 2f;

    private ImageView zoom;
    private RelativeLayout main;
    private Path path;
    private final RectF box = new RectF();
    /**
     * Stays false until the first point, so the box starts at that point instead of growing from
     * an empty rectangle at the origin.
     */
    private boolean drawn;
    private final float dp;
    private Bitmap zoomBitmap;
    private final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropOverlayView(Context context, int width, int height) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        dp = getResources().getDisplayMetrics().density;
        // The paint is static, so building an overlay resets its colour to cyan for every stroke,
        // earlier ones included, since every entry holds this same paint.
        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * dp);
        paint.setStrokeJoin(Paint.Join.ROUND);
        cross.setColor(Color.RED);
        cross.setStyle(Paint.Style.STROKE);
        cross.setStrokeWidth(dp);
        // A new overlay starts a new set of outlines. The box fields are not reset here, but this
        // overlay's first point overwrites them.
        CropState.paths.clear();
    }

    /** The activity's bitimageview; the overlay draws its own strokes, so nothing is done with it. */
    public void setIb(ImageView ib) {
    }

    public void setZoom(ImageView zoom) {
        this.zoom = zoom;
    }

    public void setMain(RelativeLayout main) {
        this.main = main;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Pair<Path, ?> p : CropState.paths) {
            canvas.drawPath(p.first, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path = new Path();
                path.moveTo(x, y);
                CropState.paths.add(new Pair<>(path, paint));
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Closing joins the end of the stroke back to its start; the lift point is not
                // added to the box.
                path.close();
                zoom.setVisibility(INVISIBLE);
                invalidate();
                return true;
        }
        if (drawn) {
            box.union(x, y);
        } else {
            box.set(x, y, x, y);
            drawn = true;
        }
        // Floor and ceil make the integer box enclose fractional points: left 10.4, top 5.1, right
        // 50.2 and bottom 20.7 become 10, 5, 51 and 21.
        CropState.left = (int) Math.floor(box.left);
        CropState.top = (int) Math.floor(box.top);
        CropState.right = (int) Math.ceil(box.right);
        CropState.bottom = (int) Math.ceil(box.bottom);
        invalidate();
        showZoom(x, y);
        return true;
    }

    /** Draws the main layout magnified around (x, y) into the zoom view, kept out from under the finger. */
    private void showZoom(float x, float y) {
        if (zoomBitmap == null) {
            int size = (int) (120 * dp);
            zoomBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            zoom.setImageBitmap(zoomBitmap);
        }
        int size = zoomBitmap.getWidth();
        zoomBitmap.eraseColor(Color.GRAY);
        Canvas c = new Canvas(zoomBitmap);
        c.save();
        // Maps (x, y) to the bitmap centre at twice its size, so a 240 px bitmap shows the 120 px
        // square of the layout around the finger.
        c.translate(size / 2f, size / 2f);
        c.scale(MAGNIFY, MAGNIFY);
        c.translate(-x, -y);
        main.draw(c);
        c.restore();
        c.drawCircle(size / 2f, size / 2f, 4 * dp, cross);
        zoom.setVisibility(VISIBLE);
        zoom.invalidate();
        // The main layout fills the zoom view's parent, so both share coordinates: when the
        // finger comes under the magnifier it moves to the mirrored side.
        float zx = zoom.getX(), zy = zoom.getY(), zw = zoom.getWidth(), margin = 20 * dp;
        if (x > zx - margin && x < zx + zw + margin && y > zy - margin && y < zy + zoom.getHeight() + margin) {
            // Example: in an overlay 1080 wide, a magnifier 240 wide at x 0 moves to x 840.
            zoom.setX(getWidth() - zx - zw);
        }
    }
}
