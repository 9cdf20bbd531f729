/*
 * Pans, zooms, rotates and flings a drawable by editing the ImageView's image matrix. Touch events
 * go to ZoomHelper and a scale/rotate detector, whose callbacks edit a copy of the target matrix
 * and either apply it at once or, while an animation runs, make it the new target. clampMatrix
 * snaps rotation to a quarter turn, keeps scale between fitting the view and 16 times it, limits
 * or centers translation, and hands the result to MatrixAnimator, which blends toward it over 700
 * ms. imageBounds and workMatrix are shared scratch objects overwritten by many methods.
 */
package ru.lanmezo.app;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

public class TransformImageView extends ImageView implements ZoomHelper.Listener, TouchGestures.ScaleRotateDetector.Listener, BottomPanel.MaxHeightProvider {
	interface RotateListener {
		void onRotate(int dir);
	}

	private TouchGestures.ScaleRotateDetector gestureDetector;
	private boolean laidOut;
	private RectF imageBounds = new RectF();
	/**
	 * Scratch for two corners, (0,0) and (intrinsic width, intrinsic height), mapped in place by
	 * computeDisplayRect.
	 */
	private float[] cornerPoints = new float[4];
	private ZoomHelper zoomHelper = new ZoomHelper(this, this);
	private Matrix workMatrix = new Matrix();
	private Interpolator interpolator = new DecelerateInterpolator(2);
	private MatrixAnimator animator = new MatrixAnimator();
	/**
	 * Points (0,0) and (1,0); the mapped direction of this unit x-vector gives the matrix's
	 * rotation angle in clampMatrix.
	 */
	private float[] unitPoints = new float[] {0, 0, 1, 0};
	private float[] mappedPoints = new float[4];
	private OverScroller scroller;
	/**
	 * Scroller position at the previous frame, so computeScroll applies only the change since
	 * then.
	 */
	private int lastScrollX, lastScrollY;
	private boolean flinging;
	/**
	 * Set between onGestureBegin and onGestureEnd; clampMatrix does nothing while it is set, and
	 * onScroll skips its edge limits.
	 */
	private boolean gestureActive;
	private RotateListener listener;
	private int rotation;

	public TransformImageView(Context context) {
		super(context);
		gestureDetector = new TouchGestures.ScaleRotateDetector(context, this);
		scroller = new OverScroller(context, interpolator);
		setScaleType(ScaleType.MATRIX);
	}

	static Interpolator getInterpolator(TransformImageView view) {
		return view.interpolator;
	}

	/**
	 * Snaps a candidate matrix into the allowed state and animates toward it; the argument is
	 * copied into workMatrix first, so workMatrix itself may be passed.
	 */
	private void clampMatrix(Matrix matrix) {
		if (gestureActive) {
			return;
		}

		workMatrix.set(matrix);
		workMatrix.mapPoints(mappedPoints, unitPoints);
		double angle = Math.toDegrees(Math.atan2(
				mappedPoints[3] - mappedPoints[1],
				mappedPoints[2] - mappedPoints[0]
			));
		while (angle < 0) {
			angle += 360;
		}
		while (angle > 360) {
			angle -= 360;
		}
		// Example: 100 degrees gives round(1.11) = 1 and a -10 degree correction; 350 degrees
		// gives round(3.89) % 4 = 0 and a -350 degree correction, landing on 0.
		int orientation = (int) Math.round(angle / 90) % 4;
		if (orientation != rotation) {
			// listener is used without a null check, so setListener must run before any
			// quarter-turn change reaches this point.
			listener.onRotate(orientation);
			rotation = orientation;
		}
		float deg = (float) (orientation * 90 - angle);
		workMatrix.postRotate(deg, getWidth() / 2, getHeight() / 2);
		RectF bounds = computeDisplayRect(workMatrix);

		// Max scale
		int vw = getWidth();
		int vh = getHeight();
		// Only when both sides exceed 16 times the view, shrink by the smaller ratio: view 100x100
		// and bounds 2000x1800 give 0.8 and 0.89, so 0.8 brings width to 1600.
		if (bounds.width() > vw * 16 && bounds.height() > vh * 16) {
			float sx = vw * 16 / imageBounds.width();
			float sy = vh * 16 / imageBounds.height();
			sx = sy < sx ? sy : sx;
			workMatrix.postScale(sx, sx, vw / 2, vh / 2);
			bounds = computeDisplayRect(workMatrix);
		}

		// Min scale
		if (bounds.width() < getWidth() && bounds.height() < getHeight()) {
			float sx = getWidth() / imageBounds.width();
			float sy = getHeight() / imageBounds.height();
			sx = sy < sx ? sy : sx;
			workMatrix.postScale(sx, sx, vw / 2, vh / 2);
			bounds = computeDisplayRect(workMatrix);
		}

		// Margins
		float minx, maxx, miny, maxy;

		// The left edge must lie in [vw - width, 0] so the image covers the view; a narrower image
		// is pinned to center, e.g. vw 100 and width 60 force left to 20.
		minx = vw - imageBounds.width();
		maxx = 0;
		if (imageBounds.width() < vw) {
			minx = maxx = (vw - imageBounds.width()) / 2;
		}
		float dx = 0, dy = 0;
		if (imageBounds.left < minx) {
			dx = minx - imageBounds.left;
			workMatrix.postTranslate(dx, dy);
		}
		if (imageBounds.left > maxx) {
			dx = maxx - imageBounds.left;
			workMatrix.postTranslate(dx, dy);
		}

		miny = vh - imageBounds.height();
		maxy = 0;
		if (imageBounds.height() < vh) {
			miny = maxy = (vh - imageBounds.height()) / 2;
		}
		if (imageBounds.top < miny) {
			dx = 0;
			dy = miny - imageBounds.top;
			workMatrix.postTranslate(dx, dy);
		}
		if (imageBounds.top > maxy) {
			dx = 0;
			dy = maxy - imageBounds.top;
			workMatrix.postTranslate(dx, dy);
		}
		animator.animateTo(workMatrix);
	}

	/**
	 * Its body runs only once, after a drawable exists and the view has a size; laidOut then stops
	 * later layouts from discarding the user's transform.
	 */
	private void fitToView() {
		if (laidOut) {
			return;
		}
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			return;
		}
		laidOut = true;
		Matrix matrix = getImageMatrix();
		matrix.reset();
		if (rotation != 0) {
			matrix.postRotate(rotation * 90);
		}
		computeDisplayRect(matrix);
		RectF r = imageBounds;

		float sx = width / r.width();
		float sy = height / r.height();
		sx = sy < sx ? sy : sx;
		matrix.postScale(sx, sx);
		computeDisplayRect(matrix);
		r = imageBounds;

		// dx is twice the shift needed to center: width 100 with bounds 0..60 gives 40, translated
		// by 20.
		float dx = width - r.left - r.right;
		float dy = height - r.top - r.bottom;

		matrix.postTranslate(dx / 2, dy / 2);
		setImageMatrix(matrix);
		postInvalidate();
	}

	@Override
	public void zoomOut(float x, float y) {
		Matrix matrix = getTarget();
		computeDisplayRect(matrix);
		RectF r = imageBounds;

		int width = getWidth();
		int height = getHeight();

		workMatrix.set(matrix);
		workMatrix.postScale(0.5f, 0.5f, x, y);
		computeDisplayRect(workMatrix);
		r = imageBounds;
		// Min scale
		if (r.width() < width && r.height() < height) {
			float sx = width / r.width();
			float sy = height / r.height();
			sx = sy < sx ? sy : sx;
			workMatrix.postScale(sx, sx, x, y);
		}
		clampMatrix(workMatrix);
		zoomHelper.notifyChanged();
	}

	@Override
	public boolean onRotate(TouchGestures.ScaleRotateDetector detector) {
		cancelOvershootAnimation();

		Matrix m = getImageMatrix();
		PointF p = detector.getFocusPoint();
		m.postRotate(-detector.getRotationDelta(), p.x, p.y);
		setImageMatrix(m);
		postInvalidate();
		if (animator.isRunning()) {
			m = workMatrix;
			m.set(getTarget());
			m.postRotate(-detector.getRotationDelta(), p.x, p.y);
			clampMatrix(m);
		}
		return true;
	}

	@Override
	public void onScale(float cx, float cy, float scale) {
		cancelOvershootAnimation();
		Matrix m;

		workMatrix.set(getTarget());
		workMatrix.postScale(scale, scale, cx, cy);
		computeDisplayRect(workMatrix);
		RectF r = imageBounds;

		// Max scale
		int vw = getWidth();
		int vh = getHeight();
		// If the correction factor is not smaller than the requested scale, the whole step is
		// dropped and the matrix is left unchanged.
		if (r.width() > vw * 16 && r.height() > vh * 16) {
			float sx = vw * 16 / r.width();
			float sy = vh * 16 / r.height();
			sx = sy < sx ? sy : sx;
			if (sx >= scale) {
				return;
			}
			workMatrix.postScale(sx, sx, cx, cy);
		}

		// Min scale
		if (r.width() < vw && r.height() < vh) {
			float sx = vw / r.width();
			float sy = vh / r.height();
			sx = sy < sx ? sy : sx;
			if (sx <= scale) {
				return;
			}
			workMatrix.postScale(sx, sx, cx, cy);
		}

		// While animating, the edit becomes a new animation target instead of overwriting the
		// frame being animated.
		if (animator.isRunning()) {
			clampMatrix(workMatrix);
			return;
		}

		m = getImageMatrix();
		m.set(workMatrix);
		setImageMatrix(m);
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (!scroller.computeScrollOffset()) {
			return;
		}
		if (scroller.isFinished() && flinging) {
			flinging = false;
			applyTargetMatrix();
			return;
		}

		if (animator.isRunning()) {
			return;
		}

		int dx = scroller.getCurrX() - lastScrollX;
		int dy = scroller.getCurrY() - lastScrollY;
		lastScrollX = scroller.getCurrX();
		lastScrollY = scroller.getCurrY();

		if (dx != 0 || dy != 0) {
			Matrix m = getImageMatrix();
			m.postTranslate(dx, dy);
			setImageMatrix(m);
		}
		androidx.core.view.ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public boolean onGestureBegin(TouchGestures.ScaleRotateDetector detector) {
		gestureActive = true;
		return true;
	}

	@Override
	public void onGestureEnd(TouchGestures.ScaleRotateDetector detector) {
		gestureActive = false;
		// Once the gesture ends, its free result is snapped and animated into range.
		clampMatrix(getTarget());
		zoomHelper.notifyChanged();
	}

	@Override
	public void applyTargetMatrix() {
		if (animator.isRunning()) {
			return;
		}
		clampMatrix(getTarget());
	}

	@Override
	public int getMaxHeight() {
		RectF r = computeDisplayRect(getTarget());
		return (int) r.height();
	}

	/**
	 * Returns where the image is headed: the animation's end matrix while one runs, else the shown
	 * matrix, so new edits build on the final position.
	 */
	Matrix getTarget() {
		if (animator.isRunning()) {
			return animator.targetMatrix;
		}
		return getImageMatrix();
	}

	@Override
	public void onScroll(int dx, int dy) {
		// Incoming deltas are negated before being used as translations.
		dx = -dx;
		dy = -dy;

		cancelOvershootAnimation();
		Matrix m;

		workMatrix.set(getTarget());

		if (!gestureActive) {
			// Each axis gets a translation range with max at least 0 and min at most 0: view 100,
			// width 300 and left -250 give min 50, clamped to 0, and max 250, so the image can
			// move right but not further left.
			computeDisplayRect(workMatrix);

			float mindx, maxdx, mindy, maxdy;
			mindx = getWidth() - imageBounds.width();
			maxdx = 0;
			if (imageBounds.width() < getWidth()) {
				mindx = maxdx = (int) (getWidth() - imageBounds.width()) / 2;
			}
			mindx -= imageBounds.left;
			maxdx -= imageBounds.left;
			if (maxdx < 0) {
				maxdx = 0;
			}
			if (mindx > 0) {
				mindx = 0;
			}

			if (dx > 0 && dx > maxdx) {
				dx = (int) maxdx;
			}
			if (dx < 0 && dx < mindx) {
				dx = (int) mindx;
			}

			mindy = getHeight() - imageBounds.height();
			maxdy = 0;
			if (imageBounds.height() < getHeight()) {
				mindy = maxdy = (int) (getHeight() - imageBounds.height()) / 2;
			}
			mindy -= imageBounds.top;
			maxdy -= imageBounds.top;
			if (maxdy < 0) {
				maxdy = 0;
			}
			if (mindy > 0) {
				mindy = 0;
			}

			if (dy > 0 && dy > maxdy) {
				dy = (int) maxdy;
			}
			if (dy < 0 && dy < mindy) {
				dy = (int) mindy;
			}
		}

		if (dx == 0 && dy == 0) {
			return;
		}
		workMatrix.postTranslate(dx, dy);

		if (animator.isRunning()) {
			clampMatrix(workMatrix);
			return;
		}

		m = getImageMatrix();
		m.set(workMatrix);
		setImageMatrix(m);
		postInvalidate();
	}

	/**
	 * Returns true while an animation runs with an animated value of at most 0.6; past that it
	 * cancels the animation, whose listeners then jump to the end matrix, and returns false.
	 */
	boolean cancelOvershootAnimation() {
		if (!animator.isRunning())
			return false;
		if ((float) animator.getAnimatedValue() > 0.6f) {
			animator.cancel();
			return false;
		}
		return true;
	}

	/**
	 * Maps only the top-left and bottom-right corners and takes their min and max, which spans the
	 * whole image while the matrix keeps it axis-aligned. Returns the shared imageBounds,
	 * unchanged when there is no drawable.
	 */
	RectF computeDisplayRect(Matrix matrix) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return imageBounds;
		}
		cornerPoints[0] = cornerPoints[1] = 0;
		cornerPoints[2] = drawable.getIntrinsicWidth();
		cornerPoints[3] = drawable.getIntrinsicHeight();

		matrix.mapPoints(cornerPoints, cornerPoints);
		float left = cornerPoints[0] < cornerPoints[2] ? cornerPoints[0] : cornerPoints[2];
		float top = cornerPoints[1] < cornerPoints[3] ? cornerPoints[1] : cornerPoints[3];
		float right = cornerPoints[0] > cornerPoints[2] ? cornerPoints[0] : cornerPoints[2];
		float bottom = cornerPoints[1] > cornerPoints[3] ? cornerPoints[1] : cornerPoints[3];

		imageBounds.set(left, top, right, bottom);
		return imageBounds;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		Matrix matrix = getTarget();
		RectF r = computeDisplayRect(matrix);

		int width = getWidth();
		int height = getHeight();
		if (r.width() < width || r.height() < height) {
			workMatrix.reset();
			if (rotation != 0) {
				workMatrix.postRotate(rotation * 90);
			}
			r = computeDisplayRect(workMatrix);

			float sx = width / r.width();
			float sy = height / r.height();
			// The larger ratio covers the view: view 100x200 and image 50x50 give 2 and 4, so 4
			// makes it 200x200.
			sx = sy > sx ? sy : sx;
			workMatrix.postScale(sx, sx);
			r = computeDisplayRect(workMatrix);

			float dx = width - r.left - r.right;
			float dy = height - r.top - r.bottom;

			workMatrix.postTranslate(dx / 2, dy / 2);
			clampMatrix(workMatrix);
			return true;
		}

		workMatrix.set(matrix);
		workMatrix.postScale(2, 2, event.getX(), event.getY());
		r = computeDisplayRect(workMatrix);

		// Max scale
		if (r.width() > getWidth() * 16 && r.height() > getHeight() * 16) {
			workMatrix.reset();
			if (rotation != 0) {
				workMatrix.postRotate(rotation * 90);
			}
			r = computeDisplayRect(workMatrix);

			float sx = width / r.width();
			float sy = height / r.height();
			sx = sy < sx ? sy : sx;
			workMatrix.postScale(sx, sx);
			r = computeDisplayRect(workMatrix);

			float dx = width - r.left - r.right;
			float dy = height - r.top - r.bottom;
			workMatrix.postTranslate(dx / 2, dy / 2);

		}

		clampMatrix(workMatrix);
		zoomHelper.notifyChanged();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		cancelOvershootAnimation();
		if (animator.isRunning()) {
			return false;
		}

		int vw = getWidth();
		int vh = getHeight();
		RectF bounds = computeDisplayRect(getImageMatrix());

		int mindx, maxdx, mindy, maxdy;
		mindx = (int) (vw - bounds.width());
		maxdx = 0;
		if (bounds.width() < vw) {
			mindx = maxdx = (int) ((vw - bounds.width()) / 2);
		}
		mindy = (int) (vh - bounds.height());
		maxdy = 0;
		if (bounds.height() < vh) {
			mindy = maxdy = (int) ((vh - bounds.height()) / 2);
		}
		lastScrollX = (int) bounds.left;
		lastScrollY = (int) bounds.top;
		flinging = true;
		scroller.fling((int) bounds.left, (int) bounds.top, (int) dx, (int) dy, mindx, maxdx, mindy, maxdy);
		androidx.core.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		fitToView();
	}

	@Override
	public void onLongPress(MotionEvent event) {

	}

	@Override
	public void onShowPress(MotionEvent event) {

	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A new touch stops the fling and the animation; cancelling the animator makes its
		// listener jump to the target, so the finger starts from the final matrix.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			animator.cancel();
			flinging = false;
			scroller.forceFinished(true);
		}
		zoomHelper.handleTouch(event);
		gestureDetector.handleTouch(event);
		return true;
	}

	@Override
	public void scrollBy(int x, int y) {
		onScroll(x, y);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitToView();
	}

	public void setListener(RotateListener listener) {
		this.listener = listener;
	}

	/**
	 * Stores the new quarter-turn index and rotates the target by the difference around the view
	 * center, e.g. 1 to 3 rotates 180 degrees. Before layout, fitToView applies the index instead.
	 */
	public void setRotate(int value) {
		int dir = value - rotation;
		rotation = value;

		if (!laidOut) {
			return;
		}

		if (dir == 0) {
			return;
		}
		workMatrix.set(getTarget());
		workMatrix.postRotate(dir * 90, getWidth() / 2, getHeight() / 2);
		clampMatrix(workMatrix);
	}

	/**
	 * Animates between matrices by mapping points (0,0), (1,0) and (0,1) through start and end,
	 * blending them linearly and rebuilding an affine matrix from the blended points each frame.
	 */
	class MatrixAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
		boolean cancelling;
		final float[] unitRect = new float[]{0, 0, 1, 0, 0, 1};
		Matrix targetMatrix = new Matrix();
		float[] startValues = new float[6];
		float[] endValues = new float[6];
		float[] currentValues = new float[6];

		MatrixAnimator() {
			setDuration(700);
			addListener(this);
			addUpdateListener(this);
			setInterpolator(TransformImageView.getInterpolator(TransformImageView.this));
		}

		void animateTo(Matrix matrix) {
			if (isRunning()) {
				if (matrix.equals(targetMatrix)) {
					return;
				}
				// cancelling keeps the cancel and end listeners from jumping to the old target
				// before the new one is set.
				cancelling = true;
				cancel();
				cancelling = false;
			}

			targetMatrix.set(matrix);
			getImageMatrix().mapPoints(startValues, unitRect);
			targetMatrix.mapPoints(endValues, unitRect);

			boolean different = false;
			for (int i = 0; i < 6; i++) {
				// endValues now holds end minus start, so applyFraction computes start + delta *
				// value.
				endValues[i] -= startValues[i];
				different |= endValues[i] != 0;
			}
			if (!different) {
				return;
			}
			setFloatValues(0f, 1f);
			start();
		}

		void applyFraction(float value) {
			for (int i = 0; i < 6; i++) {
				currentValues[i] = startValues[i] + (endValues[i] * value);
			}
			Matrix m = getImageMatrix();
			// Three point pairs fix an affine matrix (translation, scale, rotation, skew), with no
			// perspective.
			m.setPolyToPoly(unitRect, 0, currentValues, 0, 3);
			setImageMatrix(m);
			postInvalidate();
		}


		@Override
		public void onAnimationCancel(Animator animation) {
			if (cancelling) {
				return;
			}
			applyFraction(1f);
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			if (cancelling) {
				return;
			}
			applyFraction(1f);
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			applyFraction((float) animation.getAnimatedValue());
		}
	}
}
