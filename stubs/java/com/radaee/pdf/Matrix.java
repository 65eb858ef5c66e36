// Stand-in for the RadaeePDF library's Matrix: PDF point (x, y) to bitmap pixel (sx * x + tx, sy * y + ty).
package com.radaee.pdf;

/**
 * There is no Destroy here, while RadaeePDF's Matrix holds native memory that Destroy frees.
 */
public class Matrix {
	final float sx, sy, tx, ty;

	public Matrix(float sx, float sy, float tx, float ty) {
		this.sx = sx;
		this.sy = sy;
		this.tx = tx;
		this.ty = ty;
	}

	/** Maps {x0, y0, x1, y1} in place and orders it as left, top, right, bottom. */
	public void TransformRect(float[] rect) {
		float x0 = sx * rect[0] + tx, x1 = sx * rect[2] + tx;
		float y0 = sy * rect[1] + ty, y1 = sy * rect[3] + ty;
		rect[0] = Math.min(x0, x1);
		rect[1] = Math.min(y0, y1);
		rect[2] = Math.max(x0, x1);
		rect[3] = Math.max(y0, y1);
	}
}
