/*
 * A bitmap overlay that can be dragged, rotated and resized inside a FrameLayout, which places it
 * by its left and top margins. Each handle icon gets its own touch listener: the image drags the
 * view, the zoom handle scales it about its center while keeping its proportions, the rotate
 * handle turns it about its center, and four edge handles stretch only width or only height. Every
 * gesture copies sizes, margins or angles into fields on ACTION_DOWN, and its ACTION_MOVE steps
 * are computed from that copy, so each move relies on its own press having come first. The
 * StickerListener hears presses and closes, while showAll and hideAll switch the handles on and
 * off according to three flags.
 */
package com.ixtavik.cutpasteerasebgchanger.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtavik.cutpasteerasebgchanger.R;

public class StickerView extends RelativeLayout {

    /**
     * Views found in the inflated layout; the constructor gives each handle its listener, and
     * hideAll hides every one of them except imgSticker until the image is pressed.
     */
    public ImageView imgSticker;
    public ImageView imgClose;
    public ImageView imgRotate;
    public ImageView imgZoom;
    public ImageView imgVScaleTop;
    public ImageView imgVScaleBottom;
    public ImageView imgHScaleLeft;
    public ImageView imgHScaleRight;
    public ImageView imgFlip;
    public ImageView imgOutring;
    /**
     * Gets onTouch when the image is pressed and onClose after the close handle hides the view;
     * both calls are made without a null check, so a listener must be passed in.
     */
    public StickerListener onImageSticker;

    /**
     * When false, showAll leaves the close handle hidden while still showing the other handles.
     */
    public boolean isCloseVisible = true;
    /**
     * Static, so one value covers every StickerView at once: while it is set, showAll hides all
     * handles instead of showing them.
     */
    public static boolean is3D;

    /**
     * When true, showAll keeps the four edge handles hidden, leaving only zoom, which keeps the
     * image's proportions.
     */
    public boolean isImgSticker = false;

    public int brightness = 100;
    public int contrast = 100;
    public int saturation = 50;

    /**
     * Last bitmap passed to setImageBitmap; null until that is called.
     */
    public Bitmap bitmap;

    /**
     * Shared by three gestures with different meanings: for a drag, offset is finger position
     * minus margins; for zoom, the raw press position; for rotation, the press point relative to
     * center, which only rotation uses. Each gesture rewrites them on its own ACTION_DOWN.
     */
    int offsetX, offsetY, centerX, centerY;

    /**
     * Read from getParent() on drag moves and on every rotation event; the cast means the sticker
     * must sit directly in a FrameLayout.
     */
    FrameLayout parent_layout;

    /**
     * Callbacks that tell the hosting code what happened to this sticker.
     */
    public interface StickerListener {
        void onTouch(StickerView sticker);

        void onClose(StickerView sticker);

        void onChange(StickerView sticker);
    }

    Context mContext;
    RelativeLayout relativeLayout;

    /**
     * Inflates the handle layout into this view, starts it at 300 by 300 pixels, wires one
     * listener per handle and hides the handles.
     */
    public StickerView(Context context, StickerListener listener) {
        super(context);

        this.mContext = context;
        this.onImageSticker = listener;

        // relativeLayout is this view itself; the handlers use it and this interchangeably.
        relativeLayout = this;

        offsetX = 0;
        offsetY = 0;
        centerX = 0;
        centerY = 0;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_image_sticker, this, true);

        // LayoutParams resolves to RelativeLayout.LayoutParams here through inheritance; a
        // FrameLayout parent swaps these for its own type when the view is added, and the
        // handlers' casts to FrameLayout.LayoutParams depend on that.
        LayoutParams rl = new LayoutParams(300, 300);

        relativeLayout.setLayoutParams(rl);

        imgSticker = findViewById(R.id.imgSticker);
        imgClose = findViewById(R.id.imgClose);
        imgRotate = findViewById(R.id.imgRotate);
        imgZoom = findViewById(R.id.imgZoom);
        imgVScaleTop = findViewById(R.id.imgVScaleTop);
        imgVScaleBottom = findViewById(R.id.imgVScaleBottom);
        imgHScaleLeft = findViewById(R.id.imgHScaleLeft);
        imgHScaleRight = findViewById(R.id.imgHScaleRight);
        imgFlip = findViewById(R.id.imgFlip);
        imgOutring = findViewById(R.id.imgOutring);

        imgSticker.setOnTouchListener(onTouchMove());
        imgZoom.setOnTouchListener(onTouchZoom());
        imgRotate.setOnTouchListener(onTouchRotate());
        imgClose.setOnClickListener(onClickListener());
        imgFlip.setOnClickListener(onClickListener());

        imgVScaleTop.setOnTouchListener(onTouchVTop());
        imgVScaleBottom.setOnTouchListener(onTouchVBottom());
        imgHScaleLeft.setOnTouchListener(onTouchHLeft());
        imgHScaleRight.setOnTouchListener(onTouchHRight());

        // Handles start hidden; the first press on the image calls showAll.
        hideAll();
    }


    /**
     * One listener shared by close and flip, which it tells apart by comparing the clicked view.
     */
    private OnClickListener onClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imgClose) {
                    // Close only hides the sticker and tells the listener; the view stays attached
                    // to its parent, so removing it is up to the listener.
                    setVisibility(GONE);
                    onImageSticker.onClose(StickerView.this);
                } else if (v == imgFlip) {
                    // Mirrors only the image, not the handles, by toggling scaleX between 1 and
                    // -1; any other scaleX value becomes 1.
                    imgSticker.setScaleX(imgSticker.getScaleX() == 1 ? -1 : 1);
                }
            }
        };
    }

    /**
     * Drags the sticker by rewriting its left and top margins inside the parent FrameLayout.
     */
    private OnTouchListener onTouchMove() {
        return new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The optional StickerTouchListener sees every event on the image first, including
                // actions this handler does not react to.
                if (touchListener != null) {
                    touchListener.onTouch(event);
                }

                FrameLayout.LayoutParams lParam = (FrameLayout.LayoutParams) relativeLayout.getLayoutParams();

                // Raw screen coordinates work because only their difference from the press
                // matters: offset holds finger minus margin, so margin = finger - offset keeps the
                // grab point under the finger. Example: margin 100 and a press at 250 give offset
                // 150, and the finger at 300 then gives margin 150.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        // Press order: notify the listener, fire this view's click listener, show
                        // the handles, then capture the grab offset from the current margins.
                        onImageSticker.onTouch(StickerView.this);
                        relativeLayout.performClick();
                        showAll();
                        offsetX = (int) (event.getRawX() - lParam.leftMargin);
                        offsetY = (int) (event.getRawY() - lParam.topMargin);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // If the view has been detached, the parent is null, the width checks
                        // below throw inside the try, and that move step is dropped.
                        parent_layout = (FrameLayout) getParent();
                        try {
                            // keep at least a third of the sticker inside the parent
                            if (x - offsetX > -(relativeLayout.getWidth() * 2 / 3) && x - offsetX < parent_layout.getWidth() - relativeLayout.getWidth() / 3) {
                                // Each axis is checked on its own, so at an edge the sticker stops
                                // on that axis but keeps following the finger on the other.
                                // Example: width 300 in a 1080-wide parent allows left margins
                                // strictly between -200 and 980.
                                lParam.leftMargin = x - offsetX;
                            }
                            if (y - offsetY > -(relativeLayout.getHeight() * 2 / 3) && y - offsetY < parent_layout.getHeight() - relativeLayout.getHeight() / 3) {
                                lParam.topMargin = y - offsetY;
                            }
                            lParam.rightMargin = -1000;
                            lParam.bottomMargin = -1000;
                            relativeLayout.setLayoutParams(lParam);
                        } catch (Exception ex) {

                        }
                        break;

                    }
                }

                relativeLayout.invalidate();
                // Returning false leaves the event unconsumed, so imgSticker's own touch handling
                // runs as well, and later moves arrive only if that view takes the press.
                return false;
            }
        };
    }

    /**
     * Copied on ACTION_DOWN by whichever edge handle is pressed and read by its moves; all four
     * edge handlers share these fields.
     */
    int downX;
    int downY;
    int rightMargin;
    int leftMargin;
    int topMargin;
    int bottomMargin;
    int layoutWidth;
    int layoutHeight;

    /**
     * Stretches width from the left edge, keeping the right edge fixed by moving the left margin
     * by exactly the width gained.
     */
    private OnTouchListener onTouchHLeft() {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                // Both coordinates are negated, so dragging outward to the left gives a positive
                // change and the same growth formula as the right handle applies.
                int x = -(int) me.getRawX();
                int y = -(int) me.getRawY();
                FrameLayout.LayoutParams lParam = (FrameLayout.LayoutParams) relativeLayout.getLayoutParams();

                switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        relativeLayout.invalidate();
                        downX = x;
                        downY = y;
                        layoutWidth = relativeLayout.getWidth();
                        layoutHeight = relativeLayout.getHeight();
                        int[] location = new int[2];
                        relativeLayout.getLocationOnScreen(location);

                        leftMargin = lParam.leftMargin;
                        topMargin = lParam.topMargin;
                        rightMargin = lParam.rightMargin;
                        bottomMargin = lParam.bottomMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float x1 = x - downX;
                        float y1 = y - downY;
                        // Drag direction in degrees, folded into 0 to 360; the view's rotation is
                        // subtracted from it next, so the drag is measured along the sticker's own
                        // axes.
                        float moveAngle = (float) Math.toDegrees(Math.atan2(y1, x1));

                        if (moveAngle < 0) {
                            moveAngle += 360;
                        }
                        int xChange = x - downX;
                        int yChange = y - downY;
                        double distance1 = Math.sqrt(xChange * xChange + yChange * yChange);
                        // deltaX is the drag length projected onto the sticker's rotated x-axis:
                        // distance times cos(direction minus rotation). Example: at rotation 0, a
                        // 40 px drag to the left gives xChange 40 after negation, direction 0 and
                        // deltaX 40.
                        double angle1 = Math.toRadians(moveAngle - relativeLayout.getRotation());
                        int deltaX = (int) (distance1 * Math.cos(angle1)); // finding new magnitude in X-axis
                        double Y = Math.sqrt(deltaX * deltaX + yChange * yChange);
                        int newWidth = layoutWidth + deltaX * 2;  // calculating new Width
                        // Width becomes layoutWidth + deltaX, because newWidth - deltaX cancels
                        // one deltaX, while the guard tests layoutWidth + 2 * deltaX. Example:
                        // layoutWidth 300 and deltaX 40 give width 340 and a left margin 40
                        // smaller; shrinking stops once deltaX reaches -75, just above width 225,
                        // until the next press takes a new copy.
                        if (newWidth > 150) {
                            lParam.width = (newWidth - deltaX);
                            lParam.leftMargin = leftMargin - deltaX;
                            lParam.rightMargin = rightMargin;
                        }
                        relativeLayout.setLayoutParams(lParam);
                        // Fires this view's long-click listener on every move step of this handle.
                        relativeLayout.performLongClick();
                        break;

                    case MotionEvent.ACTION_UP:
                        break;
                }
                // Returning true consumes the press, so this handle keeps receiving the moves that
                // follow it.
                return true;
            }

        };
    }

    /**
     * Stretches width to the right; the left margin is not touched, so the left edge stays put
     * while width becomes the pressed width plus deltaX.
     */
    private OnTouchListener onTouchHRight() {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                // Unlike the left handle, coordinates are not negated: at rotation 0, dragging
                // right gives a positive deltaX.
                int x = (int) me.getRawX();
                int y = (int) me.getRawY();
                FrameLayout.LayoutParams lParam = (FrameLayout.LayoutParams) relativeLayout.getLayoutParams();

                switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        relativeLayout.invalidate();
                        downX = x;
                        downY = y;
                        layoutWidth = relativeLayout.getWidth();
                        layoutHeight = relativeLayout.getHeight();
                        int[] location = new int[2];
                        relativeLayout.getLocationOnScreen(location);

                        leftMargin = lParam.leftMargin;
                        topMargin = lParam.topMargin;
                        rightMargin = lParam.rightMargin;
                        bottomMargin = lParam.bottomMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float x1 = x - downX;
                        float y1 = y - downY;
                        float moveAngle = (float) Math.toDegrees(Math.atan2(y1, x1));

                        if (moveAngle < 0) {
                            moveAngle += 360;
                        }

                        int xChange = x - downX;
                        int yChange = y - downY;
                        double distance1 = Math.sqrt(xChange * xChange + yChange * yChange);
                        double angle1 = Math.toRadians(moveAngle - relativeLayout.getRotation());
                        int deltaX = (int) (distance1 * Math.cos(angle1)); // finding new magnitude in X-axis
                        double Y = Math.sqrt(deltaX * deltaX + yChange * yChange);
                        int newWidth = layoutWidth + deltaX * 2;  // calculating new Width
                        // Same 150 px guard as the left handle: width follows layoutWidth + deltaX
                        // only while layoutWidth + 2 * deltaX is above 150.
                        if (newWidth > 150) {
                            lParam.width = (newWidth - deltaX);
                        }
                        relativeLayout.setLayoutParams(lParam);
                        relativeLayout.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        break;
                }
                return true;
            }

        };
    }

    /**
     * Stretches height upward, keeping the bottom edge fixed by reducing the top margin by the
     * height gained.
     */
    private OnTouchListener onTouchVTop() {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                // Negated coordinates turn an upward drag, where screen y falls, into a positive
                // change.
                int x = -(int) me.getRawX();
                int y = -(int) me.getRawY();
                FrameLayout.LayoutParams lParam = (FrameLayout.LayoutParams) relativeLayout.getLayoutParams();

                switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        relativeLayout.invalidate();
                        downX = x;
                        downY = y;
                        layoutWidth = relativeLayout.getWidth();
                        layoutHeight = relativeLayout.getHeight();
                        int[] location = new int[2];
                        relativeLayout.getLocationOnScreen(location);

                        leftMargin = lParam.leftMargin;
                        topMargin = lParam.topMargin;
                        rightMargin = lParam.rightMargin;
                        bottomMargin = lParam.bottomMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float x1 = x - downX;
                        float y1 = y - downY;
                        float moveAngle = (float) Math.toDegrees(Math.atan2(y1, x1));

                        if (moveAngle < 0) {
                            moveAngle += 360;
                        }
                        int xChange = x - downX;
                        int yChange = y - downY;
                        double distance1 = Math.sqrt(xChange * xChange + yChange * yChange);
                        double angle1 = Math.toRadians(moveAngle - relativeLayout.getRotation());
                        int deltaX = (int) (distance1 * Math.cos(angle1)); // finding new magnitude in X-axis
                        double Y = Math.sqrt(deltaX * deltaX + yChange * yChange);
                        // deltaY projects the drag onto the sticker's rotated y-axis, scaled by Y,
                        // the length made of deltaX and yChange. At rotation 0 it reduces to
                        // yChange: a 30 px upward drag gives direction 90, deltaX 0, Y 30 and
                        // deltaY 30, so height grows 30 and the top margin drops 30.
                        int deltaY = (int) (Y * Math.sin(Math.toRadians(moveAngle - relativeLayout.getRotation())));
                        int newHeight = layoutHeight + deltaY * 2;  // calculating new Height
                        // Height becomes layoutHeight + deltaY, but only while layoutHeight + 2 *
                        // deltaY is above 150.
                        if (newHeight > 150) {
                            lParam.height = (newHeight - deltaY);
                            lParam.topMargin = topMargin - deltaY;
                            lParam.bottomMargin = bottomMargin;
                        }
                        relativeLayout.setLayoutParams(lParam);
                        relativeLayout.performLongClick();

                        break;

                    case MotionEvent.ACTION_UP:
                        break;
                }
                return true;
            }

        };
    }

    /**
     * Stretches height downward; the top margin is not touched, so the top edge stays put.
     */
    private OnTouchListener onTouchVBottom() {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                // Coordinates are not negated: screen y grows downward, so dragging down gives a
                // positive deltaY at rotation 0.
                int x = (int) me.getRawX();
                int y = (int) me.getRawY();
                FrameLayout.LayoutParams lParam = (FrameLayout.LayoutParams) relativeLayout.getLayoutParams();

                switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        relativeLayout.invalidate();
                        downX = x;
                        downY = y;
                        layoutWidth = relativeLayout.getWidth();
                        layoutHeight = relativeLayout.getHeight();
                        int[] location = new int[2];
                        relativeLayout.getLocationOnScreen(location);

                        leftMargin = lParam.leftMargin;
                        topMargin = lParam.topMargin;
                        rightMargin = lParam.rightMargin;
                        bottomMargin = lParam.bottomMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float x1 = x - downX;
                        float y1 = y - downY;
                        float moveAngle = (float) Math.toDegrees(Math.atan2(y1, x1));

                        if (moveAngle < 0) {
                            moveAngle += 360;
                        }
                        int xChange = x - downX;
                        int yChange = y - downY;
                        double distance1 = Math.sqrt(xChange * xChange + yChange * yChange);
                        double angle1 = Math.toRadians(moveAngle - relativeLayout.getRotation());
                        int deltaX = (int) (distance1 * Math.cos(angle1)); // finding new magnitude in X-axis
                        double Y = Math.sqrt(deltaX * deltaX + yChange * yChange);
                        int deltaY = (int) (Y * Math.sin(Math.toRadians(moveAngle - relativeLayout.getRotation())));
                        int newHeight = layoutHeight + deltaY * 2;  // calculating new Height
                        if (newHeight > 150) {
                            lParam.height = (newHeight - deltaY);
                        }
                        relativeLayout.setLayoutParams(lParam);
                        relativeLayout.performLongClick();
                        break;

                    case MotionEvent.ACTION_UP:
                        break;
                }
                return true;
            }

        };
    }

    /**
     * State for the zoom handle, captured on its ACTION_DOWN and read by its moves.
     */
    float widthRatio = 1.0f;
    float heightRatio = 1.0f;
    float startRotation;
    int startWidth;
    int startHeight;
    float startLeftMargin;
    float startTopMargin;
    float downWidth;
    float downHeight;

    /**
     * Resizes the sticker from the zoom handle, keeping the width-to-height ratio it had at press
     * time and keeping its center where it was.
     */
    private OnTouchListener onTouchZoom() {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int x = (int) event.getRawX();
                int y = (int) event.getRawY();

                FrameLayout.LayoutParams lParam = (FrameLayout.LayoutParams) relativeLayout.getLayoutParams();
                int action = event.getAction();

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:

                        // The press position goes into offsetX and offsetY, overwriting whatever a
                        // drag or rotation stored there.
                        offsetX = x;
                        offsetY = y;
                        startWidth = relativeLayout.getWidth();
                        startHeight = relativeLayout.getHeight();
                        downWidth = relativeLayout.getWidth();
                        downHeight = relativeLayout.getHeight();
                        widthRatio = 1;
                        heightRatio = 1;
                        int[] location = new int[2];
                        relativeLayout.getLocationOnScreen(location);

                        startLeftMargin = lParam.leftMargin;
                        startTopMargin = lParam.topMargin;
                        break;

                    // A second finger fires the long-click listener but leaves the size alone.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        relativeLayout.performLongClick();
                        break;

                    case MotionEvent.ACTION_MOVE:

                        float x1 = x - offsetX;
                        float y1 = y - offsetY;
                        float moveAngle = (float) Math.toDegrees(Math.atan2(y1, x1));
                        if (moveAngle < 0) {
                            moveAngle += 360;
                        }

                        int xChange = x - offsetX;
                        int yChange = y - offsetY;
                        double distance1 = Math.sqrt(xChange * xChange + yChange * yChange);
                        double angle1 = Math.toRadians(moveAngle - relativeLayout.getRotation());
                        int deltaX = (int) (distance1 * Math.cos(angle1)); // finding new magnitude in X-axis
                        double Y = Math.sqrt(deltaX * deltaX + yChange * yChange);
                        int deltaY = (int) (Y * Math.sin(Math.toRadians(moveAngle - relativeLayout.getRotation())));
                        // The handle moved deltaX away from the center along the rotated axis, so
                        // the box grows by that much on each side, twice in total.
                        float newWidth = startWidth + deltaX * 2;
                        float newHeight = startHeight + deltaY * 2;

                        float fittedHeight;
                        float fittedWidth;

                        // Each scale compares the requested size with the size at press time; the
                        // larger one is then applied to both axes, so the box follows whichever
                        // axis was pulled further.
                        float widthScale = newWidth / downWidth;
                        float heightScale = newHeight / downHeight;

                        // keep the aspect ratio of the size at touch down
                        if (widthScale > heightScale) {
                            fittedHeight = downHeight * widthScale;
                            fittedWidth = newWidth;
                        } else {
                            fittedHeight = newHeight;
                            fittedWidth = downWidth * heightScale;
                        }

                        // Half of the extra size added by fitting goes into each delta, since
                        // margins move by half of any growth to hold the center. Example: 300 by
                        // 200 at rotation 0, dragged 50 px right: deltaX 50, deltaY 0, scales 4/3
                        // and 1, fitted 400 by 266.67, deltaY becomes 33, left margin drops 50 and
                        // top margin drops 33.
                        float deltaWidth = fittedWidth - newWidth;
                        float deltaHeight = fittedHeight - newHeight;

                        deltaX = (int) (deltaX + (float) (deltaWidth * 0.5));
                        deltaY = (int) (deltaY + (float) (deltaHeight * 0.5));
                        int fittedWidthPx = (int) fittedWidth;
                        int fittedHeightPx = (int) fittedHeight;


                        // Each axis is applied only above 150 px, checked separately for width and
                        // height.
                        if (fittedWidthPx > 150) {
                            lParam.width = (fittedWidthPx);
                            lParam.leftMargin = (int) (startLeftMargin - deltaX);
                        }
                        if (fittedHeightPx > 150) {
                            lParam.height = (fittedHeightPx);
                            lParam.topMargin = (int) (startTopMargin - deltaY);
                        }
                        relativeLayout.setLayoutParams(lParam);
                        relativeLayout.invalidate();

                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger fires the long-click listener again.
                    case MotionEvent.ACTION_UP:
                        relativeLayout.performLongClick();
                        break;
                }
                relativeLayout.invalidate();
                invalidate();
                return true;

            }
        };
    }

    /**
     * Turns the sticker about its center by the angle the finger has swept around that center
     * since the press, added to the rotation it had then.
     */
    private OnTouchListener onTouchRotate() {
        return new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                FrameLayout.LayoutParams lParam = (FrameLayout.LayoutParams) relativeLayout.getLayoutParams();
                parent_layout = (FrameLayout) getParent();
                int location[] = new int[2];
                // Shifting raw coordinates into the parent's space makes them comparable with the
                // margins, which are measured from the parent.
                parent_layout.getLocationOnScreen(location);

                int x = (int) event.getRawX() - location[0];
                int y = (int) event.getRawY() - location[1];
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        startRotation = relativeLayout.getRotation();

                        // The center comes from the unrotated layout box, margin plus half the
                        // size, which is where setRotation turns the view when no pivot is set.
                        centerX = lParam.leftMargin + getWidth() / 2;
                        centerY = lParam.topMargin + getHeight() / 2;
                        // touch point relative to the center, y pointing up
                        offsetX = x - centerX;
                        offsetY = centerY - y;
                        break;

                    case MotionEvent.ACTION_MOVE:

                        relativeLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        double startAngle = Math.toDegrees(Math.atan2(offsetY, offsetX));
                        double touchAngle = Math.toDegrees(Math.atan2(centerY - y, x - centerX));
                        // With y pointing up, a clockwise sweep on screen lowers touchAngle, so
                        // startAngle - touchAngle is positive, matching setRotation, where
                        // positive turns clockwise. Example: a press right of center (0 degrees)
                        // moved to below it (-90 degrees) gives angle 90, a quarter turn
                        // clockwise.
                        int angle = (int) (startAngle - touchAngle);

                        if (angle < 0) {
                            angle += 360;
                        }

                        // Adding the press-time rotation and taking the remainder keeps the result
                        // within 0 to 360 degrees, given that it started there.
                        relativeLayout.setRotation((angle + startRotation) % 360);

                        break;
                }
                relativeLayout.invalidate();
                // Returning true consumes the press, so the rotate handle keeps receiving its
                // moves.
                return true;
            }
        };
    }


    /**
     * Hides every handle and the outline ring, leaving only the image visible.
     */
    public void hideAll() {
        imgClose.setVisibility(View.GONE);
        imgRotate.setVisibility(View.GONE);
        imgZoom.setVisibility(View.GONE);
        imgVScaleTop.setVisibility(View.GONE);
        imgVScaleBottom.setVisibility(View.GONE);
        imgHScaleLeft.setVisibility(View.GONE);
        imgHScaleRight.setVisibility(View.GONE);
        imgOutring.setVisibility(View.GONE);
        imgFlip.setVisibility(View.GONE);
    }

    /**
     * Keeps a reference in bitmap and shows it in the image view; the sticker's own size is left
     * unchanged.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imgSticker.setImageBitmap(bitmap);
    }


    /**
     * Optional observer of raw events on the image; null until setOnTouchEvent is called, which
     * the drag handler checks before using it.
     */
    StickerTouchListener touchListener;

    public void setOnTouchEvent(StickerTouchListener stickerTouchListener) {
        this.touchListener = stickerTouchListener;
    }


    /**
     * Shows the handles that fit the current flags; with is3D set it hides all of them instead, so
     * pressing the image shows no handles in that mode.
     */
    public void showAll() {


        if (is3D) {
            hideAll();
        } else {

            if (isCloseVisible) {
                imgClose.setVisibility(View.VISIBLE);
            }
            imgRotate.setVisibility(View.VISIBLE);
            imgOutring.setVisibility(View.VISIBLE);
            imgFlip.setVisibility(View.VISIBLE);
            imgZoom.setVisibility(View.VISIBLE);


            if (isImgSticker) {
                imgVScaleTop.setVisibility(View.GONE);
                imgVScaleBottom.setVisibility(View.GONE);
                imgHScaleLeft.setVisibility(View.GONE);
                imgHScaleRight.setVisibility(View.GONE);
            } else {
                imgVScaleTop.setVisibility(View.VISIBLE);
                imgVScaleBottom.setVisibility(View.VISIBLE);
                imgHScaleLeft.setVisibility(View.VISIBLE);
                imgHScaleRight.setVisibility(View.VISIBLE);
            }
        }
    }

}
