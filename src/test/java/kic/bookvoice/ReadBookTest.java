/*
 * Drives the ReadBook screen end to end through the AppHost helpers. Each test opens a book, fires
 * the text-to-speech init with ttsReady, waits for a dialog and then checks the list of texts that
 * Robolectric's TextToSpeech shadow recorded as spoken. STARS is the exact text expected for the
 * free sample titled 별을 세는 밤, and 별빛 기차 is a paid sample. ShadowAlertDialog state is shared across
 * a test, so it is reset before waiting for a second dialog with a title already seen.
 */
package kic.bookvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class ReadBookTest extends AppHost {
	/**
	 * The three paragraphs in speaking order. Tests compare the spoken list with this list or with
	 * sublists of it, so the order and every character, including the full-width commas, must
	 * match what the app sends to the engine.
	 */
	static final List<String> STARS = Arrays.asList(
			"밤하늘에는 별이 가득했다. 소년은 창가에 앉아， 하나， 둘， 셋， 별을 세기 시작했다.",
			"별을 세다 보니 어느새 새벽이 왔고， 동쪽 하늘이 붉게 물들었다.",
			"소년은 웃으며 잠이 들었다. 꿈속에서도， 별은 반짝이고 있었다.");

	/** An engine that is still speaking the last text it was given until it is stopped. */
	@Implements(TextToSpeech.class)
	public static class SpeakingTextToSpeech extends ShadowTextToSpeech {
		@Implementation
		protected boolean isSpeaking() {
			return getLastSpokenText() != null && !isStopped();
		}
	}

	@Test
	public void freeBookIsCountedAndReadAloudToTheEnd() {
		ReadBook book = openSample("101", "소설", 2, "별을 세는 밤");
		assertEquals("무료 책은 책 검색에서 계속 들을 수 있습니다.", ShadowToast.getTextOfLatestToast());
		// Book 1's hit count can only grow through the server's BookHits call, so this waits until
		// opening the free book has been counted exactly once.
		waitFor(() -> server.hits(1) == 1);
		ttsReady(book.tts);
		waitForDialog("책읽기 완료");
		assertEquals(STARS, shadowOf(book.tts).getSpokenTextList());
		// The counter shows the current paragraph over the total, so after the last of the three
		// STARS paragraphs it reads 3 / 3.
		assertEquals("3 / 3", book.txtNum.getText().toString());
		// Confirming the completion dialog must finish the screen with RESULT_OK.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(book.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());
	}

	@Test
	public void boughtBookReadToTheEndIsCompleted() {
		ReadBookList list = bookList("SAMPLE", "소설", "101", 2);
		tap(list.list, "별을 세는 밤");
		// Robolectric only records the activity the list asked for, so the test builds ReadBook
		// itself from that intent and adds LIST_MODE REAL to open it as a bought book.
		ReadBook book = start(ReadBook.class, shadowOf(list).getNextStartedActivity().putExtra("LIST_MODE", "REAL"));
		ttsReady(book.tts);
		waitForDialog("책읽기 완료");
		assertEquals(STARS, shadowOf(book.tts).getSpokenTextList());
	}

	@Test
	public void pauseStartAndMoveToAParagraph() throws InterruptedException {
		ReadBook book = openSample("101", "소설", 2, "별을 세는 밤");
		ttsReady(book.tts);
		speaking(book.tts, 2);
		book.btnPause.performClick();
		assertEquals("책읽기  정지", ShadowToast.getTextOfLatestToast());
		book.btnStart.performClick();
		assertEquals("책읽기  시작", ShadowToast.getTextOfLatestToast());
		waitForDialog("책읽기 완료");
		// Pausing during the second paragraph and starting again speaks that paragraph a second
		// time, so the list holds paragraphs 0, 1, 1, 2.
		assertEquals(Arrays.asList(STARS.get(0), STARS.get(1), STARS.get(1), STARS.get(2)), shadowOf(book.tts).getSpokenTextList());

		// Six digits are refused with the five-digit message. The next click on the same field
		// gets the please-enter message, which shows the refused input was not kept.
		book.txtMoveNum.setText("123456");
		book.btnMove.performClick();
		assertEquals("5자리 이하로 입력하세요.", ShadowToast.getTextOfLatestToast());
		book.btnMove.performClick();
		assertEquals("이동할 단락 번호를 입력해 주세요", ShadowToast.getTextOfLatestToast());

		// Clearing the dialogs lets waitForDialog find the new completion dialog rather than the
		// earlier one, and spoken marks where this move's output starts.
		ShadowAlertDialog.reset();
		int spoken = shadowOf(book.tts).getSpokenTextList().size();
		book.txtMoveNum.setText("2");
		book.btnMove.performClick();
		waitForDialog("책읽기 완료");
		List<String> all = shadowOf(book.tts).getSpokenTextList();
		// The numbers on screen count from 1, so entering 2 reads STARS.get(1) and STARS.get(2).
		assertEquals(STARS.subList(1, 3), all.subList(spoken, all.size()));
	}

	@Test
	@Config(shadows = SpeakingTextToSpeech.class)
	public void leavingWhileReadingPostsNotificationThatBringsTheBookBack() {
		ReadBook book = openSample("101", "소설", 2, "별을 세는 밤");
		ttsReady(book.tts);
		// The SpeakingTextToSpeech shadow set on this test keeps the engine reporting that it is
		// speaking once it has a text, so the user leaves the screen in the middle of reading.
		waitFor(() -> shadowOf(book.tts).getLastSpokenText() != null);
		// callActivityOnUserLeaving delivers onUserLeaveHint as pressing Home would. The
		// notification with id 1 must then name the book and carry an intent that reopens
		// ReadBook.
		new Instrumentation().callActivityOnUserLeaving(book);
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("북보이스", shadowOf(notification).getContentTitle().toString());
		assertEquals("[ 별을 세는 밤] 읽는중", shadowOf(notification).getContentText().toString());
		assertEquals(ReadBook.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void paidBookSamplesFiveParagraphsAndAsksWhereToContinue() {
		ReadBook book = openSample("101", "소설", 2, "별빛 기차");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("미리듣기 기능은 '5페이지'까지만"));
		ttsReady(book.tts);
		waitForDialog("결제");
		assertTrue(message(dialog()).contains("미리듣기가 끝났습니다"));
		List<String> spoken = shadowOf(book.tts).getSpokenTextList();
		// The sample stops after five paragraphs, so spoken.get(4) is the last paragraph read
		// before the payment dialog.
		assertEquals(5, spoken.size());
		assertEquals("네 번째 역은 바다였다. 파도 소리가， 기차를 감쌌다.", spoken.get(4));

		// The app's local history database stores the last paragraph reached. A sort of 4 is the
		// same zero-based position as spoken.get(4).
		MyDBHelper history = new MyDBHelper(app, "ReadBook.db", 1, app.getString(R.string.MyHistotyTableCreate), "");
		Cursor cursor = history.getReadableDatabase().rawQuery("SELECT sort FROM BookReadHistoty WHERE bookidx = ?", new String[] { "2" });
		assertTrue(cursor.moveToFirst());
		assertEquals("4", cursor.getString(0));
		cursor.close();
		history.close();

		ShadowAlertDialog.reset();
		// Opening the book again offers the 5th paragraph, numbered from 1. The negative button
		// resumes there, so that paragraph is the only text spoken before the payment dialog
		// returns.
		ReadBook again = openSample("101", "소설", 2, "별빛 기차");
		ttsReady(again.tts);
		waitForDialog("단락 선택");
		assertTrue(message(dialog()).contains("'5'단락"));
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		waitForDialog("결제");
		assertEquals(Arrays.asList(spoken.get(4)), shadowOf(again.tts).getSpokenTextList());
	}
}
