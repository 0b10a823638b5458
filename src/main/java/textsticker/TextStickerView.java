/*
 * Shows editable text as a box that can be moved, scaled and rotated. Every style setter stores
 * its value and calls render, which draws the text into a fresh bitmap for imgSticker. Opacity is
 * applied on the image view instead, and fontPos and gradientPos are only stored. On each handle,
 * a touch down records a start value (an offset, distance or angle), and each move applies the
 * change to the FrameLayout margins, the size or the view's rotation.
 */
package textsticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtavik.cutpasteerasebgchanger.R;
import com.ixtavik.cutpasteerasebgchanger.extra.StickerTouchListener;

/**
 * A text box on the editor canvas. It uses StickerView's layout and handles: the text is drawn into
 * a bitmap shown in imgSticker, the sticker's flip handle edits the text, and the box is moved,
 * zoomed and rotated through its FrameLayout margins like a sticker. It must sit in a FrameLayout
 * with exact-size layout params.
 */
public class TextStickerView extends RelativeLayout {

    public interface TextStickerListener {
        /** The edit handle was tapped. */
        void onChange(TextStickerView view);

        /** Called after the box has been set to GONE; removing it is left to the listener. */
        void onClose(TextStickerView view);

        /** Called on every touch down on the text, before the handles are shown. */
        void onTouch(TextStickerView view);
    }

    /** Size the text is rendered at; the image view scales the bitmap into the box. */
    private static final float TEXT_SIZE = 120f;

    /**
     * Required; the handlers call it without a null check.
     */
    private final TextStickerListener listener;
    private StickerTouchListener touchListener;
    private final ImageView imgSticker;
    /** close, rotate, zoom, edit (the flip handle) and the outline */
    private final View[] controls;

    private String text = "";
    private Typeface typeface = Typeface.DEFAULT;
    /**
     * Only stored for the editor; render never reads it.
     */
    private int fontPos = 0;
    private int colorText = Color.WHITE;
    private int shadowColor = Color.BLACK;
    private int shadowBlur = 0;
    private Bitmap gradient;
    private int gradientPos = -1;
    private int opacity = 255;

    /**
     * Gesture start values. Each handle's down sets them and its moves read them, so a move with
     * no down first uses the previous gesture's values.
     */
    private int offsetX, offsetY, startWidth, startHeight;
    private double startDistance, startAngle;
    private float startRotation;

    public TextStickerView(Context context, TextStickerListener listener) {
        super(context);
        this.listener = listener;
        // Attaches the sticker layout's children to this view, so the findViewById calls below
        // find them.
        LayoutInflater.from(context).inflate(R.layout.item_image_sticker, this, true);
        imgSticker = findViewById(R.id.imgSticker);
        imgSticker.setScaleType(ImageView.ScaleType.FIT_CENTER);
        controls = new View[]{findViewById(R.id.imgClose), findViewById(R.id.imgRotate), findViewById(R.id.imgZoom),
                findViewById(R.id.imgFlip), findViewById(R.id.imgOutring)};
        // Text is only zoomed uniformly, so the edge stretch handles are never shown.
        for (int id : new int[]{R.id.imgVScaleTop, R.id.imgVScaleBottom, R.id.imgHScaleLeft, R.id.imgHScaleRight}) {
            findViewById(id).setVisibility(GONE);
        }
        // The box is hidden before the listener runs, so it disappears even if the listener does
        // not remove it.
        controls[0].setOnClickListener(v -> {
            setVisibility(GONE);
            listener.onClose(this);
        });
        controls[3].setOnClickListener(v -> listener.onChange(this));
        imgSticker.setOnTouchListener(this::onTouchMove);
        controls[1].setOnTouchListener(this::onTouchRotate);
        controls[2].setOnTouchListener(this::onTouchZoom);
        // Starts with the handles hidden and an empty-text bitmap, so imgSticker has an image
        // before any setter is called.
        hideControls();
        render();
    }

    private boolean onTouchMove(View v, MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            listener.onTouch(this);
            showControls();
            // The finger's offset from the box's top-left corner is kept through the drag, so the
            // box does not jump under the finger.
            offsetX = x - lp.leftMargin;
            offsetY = y - lp.topMargin;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            View parent = (View) getParent();
            // keep at least a third of the box inside the canvas, each axis on its own
            if (x - offsetX > -lp.width * 2 / 3 && x - offsetX < parent.getWidth() - lp.width / 3) {
                lp.leftMargin = x - offsetX;
            }
            if (y - offsetY > -lp.height * 2 / 3 && y - offsetY < parent.getHeight() - lp.height / 3) {
                lp.topMargin = y - offsetY;
            }
            setLayoutParams(lp);
        }
        return true;
    }

    /** Distance and angle (degrees) of the finger from the box centre, in screen pixels. */
    private double[] fromCentre(MotionEvent event) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        int[] parentLocation = new int[2];
        ((View) getParent()).getLocationOnScreen(parentLocation);
        // Subtracting the parent's screen position puts the raw finger in the parent's
        // coordinates, which the margins use. The centre comes from the margins and size, which a
        // rotation about the view's centre leaves in place.
        double dx = event.getRawX() - parentLocation[0] - lp.leftMargin - lp.width / 2.0;
        double dy = event.getRawY() - parentLocation[1] - lp.topMargin - lp.height / 2.0;
        // With y pointing down, atan2 grows clockwise, the same sense as setRotation, and its
        // range is -180..180.
        return new double[]{Math.hypot(dx, dy), Math.toDegrees(Math.atan2(dy, dx))};
    }

    /** Scales the box around its centre by the finger's distance from it, keeping the ratio. */
    private boolean onTouchZoom(View v, MotionEvent event) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        double distance = fromCentre(event)[0];
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startDistance = distance;
            startWidth = lp.width;
            startHeight = lp.height;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Example: a box that starts at 300 by 150 with the finger at distance 100 becomes 450
            // by 225 when the finger reaches distance 150.
            int w = (int) (startWidth * distance / startDistance);
            int h = (int) (startHeight * distance / startDistance);
            // If the smaller side would be 60 px or less, the move is skipped and the box keeps
            // its last accepted size.
            if (Math.min(w, h) > 60) {
                // Margins shift by half the change from the current size, so the centre stays
                // fixed: going from 300 to 450 wide lowers the left margin by 75.
                lp.leftMargin += (lp.width - w) / 2;
                lp.topMargin += (lp.height - h) / 2;
                lp.width = w;
                lp.height = h;
                setLayoutParams(lp);
            }
        }
        return true;
    }

    /** Turns the box by the angle the finger has swept around its centre. */
    private boolean onTouchRotate(View v, MotionEvent event) {
        double angle = fromCentre(event)[1];
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startRotation = getRotation();
            startAngle = angle;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Adding 360 before the modulo keeps the result in 0..360 when the angle falls. It
            // also covers crossing atan2's jump: start rotation 0, start angle 170 and angle -170
            // give (0 - 340 + 360) % 360 = 20.
            setRotation((float) ((startRotation + angle - startAngle + 360) % 360));
        }
        return true;
    }

    /** Draws the text lines, centred, with the font, colour or gradient and the shadow. */
    private void render() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TEXT_SIZE);
        paint.setTypeface(typeface);
        paint.setColor(colorText);
        // the shadow is the letters blurred in the shadow colour, drawn under them
        Paint shadow = null;
        if (shadowBlur > 0) {
            // The shadow is copied before the gradient shader is set, so it stays a plain blurred
            // colour.
            shadow = new Paint(paint);
            shadow.setColor(shadowColor);
            shadow.setMaskFilter(new BlurMaskFilter(shadowBlur, BlurMaskFilter.Blur.NORMAL));
        }
        // The -1 limit keeps trailing empty strings, so text ending in a newline gets an extra
        // empty row, and empty text gives one empty line.
        String[] lines = text.split("\n", -1);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        // Starts at 1 so that empty text still yields a bitmap at least one pixel wide plus
        // padding, because createBitmap needs sizes above zero.
        float width = 1;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        // Leaves room for the blur on every side, plus 2 px: a blur of 10 gives a 22 px border.
        int pad = shadowBlur * 2 + 2;
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width) + 2 * pad,
                (int) Math.ceil(lineHeight * lines.length) + 2 * pad, Bitmap.Config.ARGB_8888);
        if (gradient != null) {
            // the gradient picture is stretched over the whole text
            BitmapShader shader = new BitmapShader(gradient, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // Scales the picture over the full bitmap, padding included, so its edges sit at the
            // bitmap's edges.
            matrix.setScale((float) bitmap.getWidth() / gradient.getWidth(), (float) bitmap.getHeight() / gradient.getHeight());
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
        }
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            // Each line is centred within the widest line. Because ascent is negative, pad -
            // ascent is the first baseline, and each later line sits one lineHeight lower.
            float x = pad + (width - paint.measureText(lines[i])) / 2, y = pad - fm.ascent + i * lineHeight;
            if (shadow != null) {
                canvas.drawText(lines[i], x, y, shadow);
            }
            canvas.drawText(lines[i], x, y, paint);
        }
        // Each render replaces the shown bitmap with a new one sized to the current text.
        imgSticker.setImageBitmap(bitmap);
    }

    public void setOnTouchEvent(StickerTouchListener stickerTouchListener) {
        this.touchListener = stickerTouchListener;
    }

    public void showControls() {
        for (View control : controls) {
            control.setVisibility(VISIBLE);
        }
    }

    public void hideControls() {
        for (View control : controls) {
            control.setVisibility(GONE);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        render();
    }

    public void setFont(String path) {
        typeface = Typeface.createFromFile(path);
        render();
    }

    public int getFontPos() {
        return fontPos;
    }

    public void setFontPos(int fontPos) {
        this.fontPos = fontPos;
    }

    public int getColorText() {
        return colorText;
    }

    public void setColorText(int colorText) {
        this.colorText = colorText;
        render();
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        render();
    }

    public int getShadowBlur() {
        return shadowBlur;
    }

    /** Blur radius in pixels of the rendered text (0 = no shadow). */
    public void setShadowBlur(int shadowBlur) {
        this.shadowBlur = shadowBlur;
        render();
    }

    /** Fills the letters with the bitmap, until setGradientPos(-1). */
    public void setGradient(Bitmap gradient) {
        this.gradient = gradient;
        render();
    }

    public int getGradientPos() {
        return gradientPos;
    }

    /** The gradient's row in the editor's list; -1 drops the gradient and the plain colour shows. */
    public void setGradientPos(int gradientPos) {
        this.gradientPos = gradientPos;
        // This setter only drops the gradient. A non-negative position just stores the index and
        // leaves the gradient itself to setGradient.
        if (gradientPos < 0 && gradient != null) {
            gradient = null;
            render();
        }
    }

    public int getOpacity() {
        return opacity;
    }

    /** 0..255, applied to the whole text with its shadow. */
    public void setOpacity(int opacity) {
        this.opacity = opacity;
        // Applied by the image view rather than by render, so changing it needs no new bitmap.
        imgSticker.setImageAlpha(opacity);
    }
}
