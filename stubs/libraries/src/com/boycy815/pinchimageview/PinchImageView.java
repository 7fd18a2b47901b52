/*
 * Stand-in for PinchImageView (com.boycy815), which no registry here serves: an ImageView that
 * fits its image in the view, zooms with two fingers or a double tap, and pans a zoomed image.
 * The zoom and pan sit in an outer matrix on top of the fitting one; listeners hear each change.
 */
package com.boycy815.pinchimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PinchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_MULTIPLIER = 2f;

    public interface OuterMatrixChangedListener {
        void onOuterMatrixChanged(PinchImageView pinchImageView);
    }

    private final Matrix outerMatrix = new Matrix();
    private final List<OuterMatrixChangedListener> listeners = new ArrayList<>();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PinchImageView(Context context) {
        super(context);
        init(context);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PinchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float current = currentScale();
                float next = calculateNextScale(current, DOUBLE_TAP_MULTIPLIER);
                zoomBy(next / current, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (currentScale() <= 1f || scaleDetector.isInProgress()) {
                    return false;
                }
                outerMatrix.postTranslate(-distanceX, -distanceY);
                keepInside();
                applyMatrix();
                return true;
            }
        });
    }

    public void addOuterMatrixChangedListener(OuterMatrixChangedListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** A copy of the zoom and pan on top of the fitted image, into matrix when given. */
    public Matrix getOuterMatrix(Matrix matrix) {
        Matrix result = matrix != null ? matrix : new Matrix();
        result.set(outerMatrix);
        return result;
    }

    /** Where the image stands in the view now, or null when there is no image or size yet. */
    public RectF getImageBound(RectF rect) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            return null;
        }
        RectF bound = rect != null ? rect : new RectF();
        bound.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        fullMatrix().mapRect(bound);
        return bound;
    }

    public void reset() {
        outerMatrix.reset();
        applyMatrix();
    }

    public float getMaxScale() {
        return MAX_SCALE;
    }

    /** The scale a double tap goes to: the next step up, or back to the fitted size past the top. */
    protected float calculateNextScale(float currentScale, float scaleMultiplier) {
        float next = currentScale * scaleMultiplier;
        return next > getMaxScale() ? 1f : next;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (outerMatrix != null) { // null while ImageView's constructor sets a src
            outerMatrix.reset();
            applyMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    private float currentScale() {
        float[] values = new float[9];
        outerMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float target = Math.max(1f, Math.min(getMaxScale(), currentScale() * factor));
        float applied = target / currentScale();
        outerMatrix.postScale(applied, applied, focusX, focusY);
        keepInside();
        applyMatrix();
    }

    /** Pans back so that a zoomed image leaves no gap at an edge it overflows. */
    private void keepInside() {
        RectF bound = getImageBound(null);
        if (bound == null) {
            return;
        }
        float dx = 0;
        float dy = 0;
        if (bound.width() <= getWidth()) {
            dx = (getWidth() - bound.width()) / 2 - bound.left;
        } else if (bound.left > 0) {
            dx = -bound.left;
        } else if (bound.right < getWidth()) {
            dx = getWidth() - bound.right;
        }
        if (bound.height() <= getHeight()) {
            dy = (getHeight() - bound.height()) / 2 - bound.top;
        } else if (bound.top > 0) {
            dy = -bound.top;
        } else if (bound.bottom < getHeight()) {
            dy = getHeight() - bound.bottom;
        }
        outerMatrix.postTranslate(dx, dy);
    }

    /** The image fitted to the view's centre, then the outer zoom and pan. */
    private Matrix fullMatrix() {
        Matrix matrix = new Matrix();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        matrix.postConcat(outerMatrix);
        return matrix;
    }

    private void applyMatrix() {
        setImageMatrix(fullMatrix());
        for (OuterMatrixChangedListener listener : new ArrayList<>(listeners)) {
            listener.onOuterMatrixChanged(this);
        }
    }
}
