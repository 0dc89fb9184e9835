/*
 * Tilts and shrinks each Gallery child by how far its center lies from the gallery's padded
 * center, so side covers turn inward and recede while the centered one stays flat. Enabling static
 * transformations in the constructor makes the framework call getChildStaticTransformation for
 * every child on each draw, which builds a camera matrix from that offset.
 */
package cn.com.teldadex.ui;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * 首页封面轮播：两侧的封面向内旋转并缩小
 */
public class GalleryFlow extends Gallery {

	private static final int MAX_ROTATION_ANGLE = 60;
	private static final int MAX_ZOOM = -120;
	private final Camera camera = new Camera();

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childCenter = child.getLeft() + child.getWidth() / 2;
		int childWidth = Math.max(child.getWidth(), 1);
		// The offset is measured in child widths and clamped to [-1, 1]. For example, a center of
		// 400, a child center of 250 and a width of 100 give 1.5, which is clamped to 1: a 60°
		// turn and 120 units of depth. The max(width, 1) avoids dividing by zero for unmeasured
		// children.
		float offset = Math.max(-1f, Math.min(1f, (float) (center - childCenter) / childWidth));

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.translate(0f, 0f, -MAX_ZOOM * Math.abs(offset));
		camera.rotateY(offset * MAX_ROTATION_ANGLE);
		camera.getMatrix(matrix);
		camera.restore();
		// Moving the pivot to the child's center makes the turn and depth happen around its
		// middle, not its top-left corner.
		matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
