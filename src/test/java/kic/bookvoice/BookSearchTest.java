/*
 * Drives the genre screens against the test server. BookCase's labels must each start ReadBookList
 * with their genre, and ReadBookList must show the server's rows, narrow them by spinner genre and
 * by search text, and load a cover picture.
 */
package kic.bookvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;

import java.util.ArrayList;

public class BookSearchTest extends AppHost {

	@Test
	public void wifiOnlyPhoneListsBooks() {
		// Only Wi-Fi is connected and no mobile network exists, yet the sample list for the genre
		// still loads its two books.
		wifiOnly(true);
		bookList("SAMPLE", "소설", "101", 2);
	}

	@Test
	public void genreOpensListOfServerBooksThatSpinnerAndSearchNarrow() {
		BookCase bookCase = start(BookCase.class, extras("cwnum", "101", "APISERVER", APISERVER, "LIST_MODE", "SAMPLE"));
		// Sixteen genres over the two pages of BookCase's pager, eight to a page.
		String[][] pages = { { "소설", "판타지", "로맨스", "무협", "추리", "패러디", "시/수필", "기타" },
				{ "역사/문화", "동화", "유머", "역학", "경제/경영", "자기계발", "종교", "19금" } };
		for (int page = 0; page < 2; page++) {
			// Switching without smooth scrolling lays out the page at once, so its labels can be
			// found and tapped.
			bookCase.vp_main.setCurrentItem(page, false);
			for (String name : pages[page]) {
				tapName(bookCase, name);
				Intent intent = shadowOf(bookCase).getNextStartedActivity();
				assertEquals(name, intent.getStringExtra("kind"));
				assertEquals("SAMPLE", intent.getStringExtra("LIST_MODE"));
			}
		}

		ReadBookList list = bookList("SAMPLE", "역사/문화", "101", 1);
		assertArrayEquals(new String[] { "조선의 하루", "최강", "2000 원", " [ 역사/문화 ] " }, row(list.list, 0));

		list = bookList("SAMPLE", "소설", "101", 2);
		assertArrayEquals(new String[] { "별을 세는 밤", "김하늘", "0 원", " [ 소설 ] " }, row(list.list, 0));
		assertEquals("별빛 기차", row(list.list, 1)[0]);

		final ReadBookList narrowed = list;
		((Spinner) list.findViewById(R.id.spinner1)).setSelection(10);
		narrowed.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> narrowed.list.getAdapter().getCount() == 1 && row(narrowed.list, 0)[0].equals("작은 정원"));
		ImageView cover = (ImageView) narrowed.list.getChildAt(0).findViewById(R.id.Thumbnail);
		// A bitmap with a source path means a decoded picture has replaced the placeholder, which
		// is set from a resource.
		waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
				&& shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getCreatedFromPath() != null);

		((Spinner) list.findViewById(R.id.spinner1)).setSelection(0);
		list.txtData.setText("기차");
		narrowed.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> narrowed.list.getAdapter().getCount() == 1 && row(narrowed.list, 0)[0].equals("별빛 기차"));
	}

	/** Taps the middle of the genre name that the screen shows, as a finger would. */
	static void tapName(BookCase bookCase, String name) {
		View window = bookCase.getWindow().getDecorView();
		ArrayList<View> found = new ArrayList<>();
		window.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view may show the name, so the tap point is unambiguous.
		assertEquals(name, 1, found.size());
		View label = found.get(0);
		int[] at = new int[2];
		label.getLocationInWindow(at);
		// Window coordinates of the label's centre, where the touch goes down and comes up.
		float x = at[0] + label.getWidth() / 2f, y = at[1] + label.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The release follows the press by 50 ms, well short of a long press, so the view sees a
		// click.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
