/*
 * Holds the front bitmap that CurlView draws.
 */
package fi.harism.curl;

import android.graphics.Bitmap;

/**
 * Stand-in for the page-curl library's page (not served by any registry): it keeps the front
 * texture that a PageProvider draws.
 */
public class CurlPage {
	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;

	Bitmap front;

	/** Only the front is kept: the stand-in view shows no curl, so the back is never seen. */
	public void setTexture(Bitmap texture, int side) {
		if (side == SIDE_FRONT) {
			front = texture;
		}
	}
}
