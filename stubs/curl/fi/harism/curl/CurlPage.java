package fi.harism.curl;

import android.graphics.Bitmap;

/**
 * Stand-in for the page-curl library's page (not served by any registry): it only keeps the
 * textures that a PageProvider draws for its two sides.
 */
public class CurlPage {
	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;

	Bitmap front;
	Bitmap back;

	public void setTexture(Bitmap texture, int side) {
		if (side == SIDE_FRONT) {
			front = texture;
		} else {
			back = texture;
		}
	}
}
