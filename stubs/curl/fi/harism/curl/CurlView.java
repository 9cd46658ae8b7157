/*
 * A plain View that draws the current page's front bitmap, without the library's OpenGL curl or
 * its touch page turning.
 */
package fi.harism.curl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the page-curl library's view (not served by any registry). The OpenGL page-curl
 * renderer is not rebuilt: this plain View keeps the current page index, asks the PageProvider
 * to draw the page at that index and shows its front texture. Index getPageCount() means the
 * last page has been passed.
 */
public class CurlView extends View {
	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	public interface PageProvider {
		public int getPageCount();

		public void updatePage(CurlPage page, int width, int height, int index);
	}

	public interface SizeChangedObserver {
		public void onSizeChanged(int width, int height);
	}

	private PageProvider mPageProvider;
	private SizeChangedObserver mSizeChangedObserver;
	private int mCurrentIndex = 0;
	private final CurlPage mPage = new CurlPage();

	public CurlView(Context context) {
		super(context);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageProvider(PageProvider pageProvider) {
		mPageProvider = pageProvider;
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		mSizeChangedObserver = observer;
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	public void setCurrentIndex(int index) {
		int count = mPageProvider == null ? 0 : mPageProvider.getPageCount();
		mCurrentIndex = Math.max(0, Math.min(index, count));
		if (mCurrentIndex < count && getWidth() > 0 && getHeight() > 0) {
			mPageProvider.updatePage(mPage, getWidth(), getHeight(), mCurrentIndex);
		}
		invalidate();
	}

	/** One page is shown in either mode. */
	public void setViewMode(int viewMode) {
	}

	public void setMargins(float left, float top, float right, float bottom) {
		// Margins become padding computed from the size at call time, which is zero before layout.
		// The library keeps them as fractions of the page.
		setPadding((int) (left * getWidth()), (int) (top * getHeight()),
				(int) (right * getWidth()), (int) (bottom * getHeight()));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mSizeChangedObserver != null) {
			mSizeChangedObserver.onSizeChanged(w, h);
		}
		setCurrentIndex(mCurrentIndex);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPage.front != null && mCurrentIndex < (mPageProvider == null ? 0 : mPageProvider.getPageCount())) {
			canvas.drawBitmap(mPage.front, getPaddingLeft(), getPaddingTop(), null);
		}
	}
}
