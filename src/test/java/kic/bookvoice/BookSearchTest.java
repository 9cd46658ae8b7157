package kic.bookvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;

public class BookSearchTest extends AppHost {

	@Test
	public void genreOpensListOfServerBooksThatSpinnerAndSearchNarrow() {
		BookCase bookCase = start(BookCase.class, extras("cwnum", "101", "APISERVER", APISERVER, "LIST_MODE", "SAMPLE"));
		bookCase.findViewById(R.id.genre2_1).performClick();
		Intent intent = shadowOf(bookCase).getNextStartedActivity();
		assertEquals("역사/문화", intent.getStringExtra("kind"));
		assertEquals("SAMPLE", intent.getStringExtra("LIST_MODE"));
		bookCase.findViewById(R.id.genre_1).performClick();
		assertEquals("소설", shadowOf(bookCase).getNextStartedActivity().getStringExtra("kind"));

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
		waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
				&& shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getCreatedFromPath() != null);

		((Spinner) list.findViewById(R.id.spinner1)).setSelection(0);
		list.txtData.setText("기차");
		narrowed.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> narrowed.list.getAdapter().getCount() == 1 && row(narrowed.list, 0)[0].equals("별빛 기차"));
	}
}
