/*
 * Tests the My Books screen (DownBookList) and reading offline with ReadBook2. A book bought
 * through BuyBookTest is listed, a second order is downloaded from the REAL list of bought books,
 * and the list is narrowed by genre and by title. Reading a downloaded book decrypts it, speaks
 * each paragraph, posts a notification when the user leaves and records history. Failure cases
 * cover a paragraph count the server cannot meet, a phone number that yields no key, and book
 * files that are missing or not encrypted with this phone's key.
 */
package kic.bookvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class MyBooksTest extends AppHost {

	/**
	 * Buys the 1000-point 동화 sample with 1500 points, so 500 remain.
	 */
	private String buyGarden() {
		String cwnum = member("reader", "pw", "독자");
		points(cwnum, 1500);
		BuyBookTest.tapToBuy(cwnum);
		waitForDialog("구매 되었습니다.");
		return cwnum;
	}

	private ActivityController<DownBookList> myBooks(String cwnum) throws Exception {
		// Started with the intent Main sends from btnMain2.
		return Robolectric.buildActivity(DownBookList.class, pressOnMain(cwnum, R.id.btnMain2, DownBookList.class)).setup();
	}

	@Test
	public void boughtBooksDownloadAndShowInMyBooksNarrowedByGenreAndTitle() throws Exception {
		String cwnum = buyGarden();
		// Orders book 2 straight through the API, so it is owned but not yet downloaded.
		new ConvertUtil().DownloadAPIData(APISERVER + "BookOrderInsert2/", "Member_IDX=" + cwnum + ",BookMaster_IDX=2", "1", "Common", "");
		ActivityController<DownBookList> controller = myBooks(cwnum);
		DownBookList myBooks = controller.get();
		// Only downloaded books are listed at first; the row holds title, author, price and genre.
		assertEquals(1, myBooks.list.getAdapter().getCount());
		assertArrayEquals(new String[] { "작은 정원", "박숲", "1000 원", " [ 동화 ] " }, row(myBooks.list, 0));

		myBooks.findViewById(R.id.mypaybookbtn).performClick();
		Intent intent = shadowOf(myBooks).getNextStartedActivity();
		// The bought-books button opens the REAL list mode with the current kind.
		assertEquals("REAL", intent.getStringExtra("LIST_MODE"));
		ReadBookList bought = bookList("REAL", intent.getStringExtra("kind"), cwnum, 2);
		tap(bought.list, "별빛 기차");
		assertEquals("다운로드", title(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// While the download runs, the status text starts with the loading string.
		assertTrue(bought.loadStatus.getText().toString().startsWith(app.getString(R.string.Loadtxt)));
		waitFor(() -> "다운로드 성공".equals(message(dialog())));
		assertEquals(6, decrypt(downloaded("별빛 기차_BV_소설_BV_이바다_BV_500_BV_2.txt")).length);

		// Resuming reloads the list, which now includes the second download.
		controller.pause().resume();
		assertEquals(2, myBooks.list.getAdapter().getCount());
		((Spinner) myBooks.findViewById(R.id.spinner1)).setSelection(10);
		waitFor(() -> myBooks.kind.equals("동화"));
		myBooks.findViewById(R.id.btnSearch).performClick();
		assertEquals(1, myBooks.list.getAdapter().getCount());
		assertEquals("작은 정원", row(myBooks.list, 0)[0]);
		((Spinner) myBooks.findViewById(R.id.spinner1)).setSelection(0);
		waitFor(() -> myBooks.kind.equals("전체"));
		// With all genres selected, the title search for 기차 keeps only the train book.
		myBooks.txtData.setText("기차");
		myBooks.findViewById(R.id.btnSearch).performClick();
		assertEquals(1, myBooks.list.getAdapter().getCount());
		assertEquals("별빛 기차", row(myBooks.list, 0)[0]);
	}

	@Test
	@Config(shadows = ReadBookTest.SpeakingTextToSpeech.class)
	public void downloadedBookIsDecryptedAndReadAloudOffline() throws Exception {
		String cwnum = buyGarden();
		DownBookList myBooks = myBooks(cwnum).get();
		tap(myBooks.list, "작은 정원");
		ReadBook2 book = next(myBooks, ReadBook2.class);
		ttsReady(book.tts);
		// Reading starts by itself once the voice is ready.
		waitFor(() -> shadowOf(book.tts).getLastSpokenText() != null);
		// Leaving the screen posts notification 1 naming the book being read.
		new android.app.Instrumentation().callActivityOnUserLeaving(book);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("[ 작은 정원] 읽는중", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());

		// After pause and start, the second paragraph is spoken again, as the spoken list below
		// shows; the book ends at 4 / 4.
		speaking(book.tts, 2);
		book.btnPause.performClick();
		book.btnStart.performClick();
		waitForDialog("책읽기 완료");
		assertEquals(Arrays.asList("작은 정원에는 토끼， 다람쥐， 그리고 고양이가 살았다.", "봄이 오자， 정원에는 노란 꽃이 피었다.",
				"봄이 오자， 정원에는 노란 꽃이 피었다.", "여름에는 비가 많이 내려， 모두 나무 아래에 모였다.", "가을이 되자， 친구들은 도토리를 나누어 먹었다."),
				shadowOf(book.tts).getSpokenTextList());
		assertEquals("4 / 4", book.txtNum.getText().toString());
		// Finishing the book leaves the history row of book 3 at sort 0.
		Cursor cursor = new MyDBHelper(app, "ReadBook.db", 1, app.getString(R.string.MyHistotyTableCreate), "")
				.getReadableDatabase().rawQuery("SELECT sort FROM BookReadHistoty WHERE bookidx = ?", new String[] { "3" });
		assertTrue(cursor.moveToFirst());
		assertEquals("0", cursor.getString(0));
		cursor.close();
	}

	/**
	 * Taps a title in the bought list and confirms the download prompt.
	 */
	private static void download(ReadBookList bought, String title) {
		tap(bought.list, title);
		assertEquals("다운로드", title(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void failedDownloadsSaySoAndLeaveNothingBehind() throws Exception {
		String cwnum = member("reader", "pw", "독자");
		points(cwnum, 1000);
		new ConvertUtil().DownloadAPIData(APISERVER + "BookOrderInsert2/", "Member_IDX=" + cwnum + ",BookMaster_IDX=3", "1", "Common", "");
		ReadBookList bought = bookList("REAL", "전체", cwnum, 1);
		bought.map.put("MaxIDX", "5"); // the list counts more paragraphs than the book has now
		download(bought, "작은 정원");
		waitFor(() -> "책을 받지 못했습니다.".equals(message(dialog())));
		// Dialog 1 is the loading dialog, which must be gone after the failure.
		assertNull(shadowOf(bought).getDialogById(1)); // the loading dialog is removed

		// Searching reloads the list, which resets sidx and the count the list holds.
		bought.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> bought.sidx == null);
		download(bought, "작은 정원");
		waitFor(() -> "다운로드 성공".equals(message(dialog())));
		File book = downloaded("작은 정원_BV_동화_BV_박숲_BV_1000_BV_3.txt");
		// With the real count, the download succeeds with four paragraphs.
		assertEquals(4, decrypt(book).length);

		// A ten-digit number makes no AES key.
		book.delete();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+82101234567");
		download(bought, "작은 정원");
		waitFor(() -> "책을 저장하지 못했습니다.".equals(message(dialog())));
		// A failed save must not leave the book file behind.
		assertFalse(book.exists());
	}

	@Test
	public void missingOrForeignBookFileCannotBeRead() throws Exception {
		// BookInfo tells ReadBook2 which file to open; a path that does not exist gives a toast
		// and the load-failure dialog.
		app.getSharedPreferences("bookvoice", 0).edit().putString("BookInfo", "/nowhere/book.txt").commit();
		ReadBook2 book = start(ReadBook2.class, extras("cwnum", "101", "APISERVER", APISERVER, "LIST_MODE", "REAL"));
		ttsReady(book.tts);
		assertTrue(ShadowToast.showedToast("읽기 실패"));
		assertEquals("책로드실패", message(dialog()));

		File foreign = downloaded("다른 폰의 책_BV_소설_BV_김하늘_BV_0_BV_1.txt");
		foreign.getParentFile().mkdirs();
		// Plain text that was never encrypted with this phone's key must fail the same way.
		Files.write(foreign.toPath(), "not encrypted with this phone's key".getBytes("UTF-8"));
		app.getSharedPreferences("bookvoice", 0).edit().putString("BookInfo", foreign.getPath()).commit();
		book = start(ReadBook2.class, extras("cwnum", "101", "APISERVER", APISERVER, "LIST_MODE", "REAL"));
		ttsReady(book.tts);
		assertEquals("책로드실패", message(dialog()));
	}
}
