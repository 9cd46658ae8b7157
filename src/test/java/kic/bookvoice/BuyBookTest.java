/*
 * Exercises buying a book with member points, first from a sample book list and then from the
 * reader's buy button. Each purchase is checked end to end: the confirmation dialog, the remaining
 * balance, that no network connection was made on the main thread, and that the saved text file
 * does not hold the plain text yet decrypts to the expected paragraphs. The refusal cases cover
 * too few points, a guest member and a phone without a line number. tapToBuy is shared with
 * MyBooksTest, which builds its own purchases on it.
 */
package kic.bookvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class BuyBookTest extends AppHost {

	/**
	 * Opens the SAMPLE list of the 동화 genre for the given member, taps the title and confirms the
	 * "결제 필요" dialog; the list is returned so callers can wait for whatever the purchase shows
	 * next.
	 */
	static ReadBookList tapToBuy(String cwnum) {
		ReadBookList list = bookList("SAMPLE", "동화", cwnum, 1);
		tap(list.list, "작은 정원");
		assertEquals("결제 필요", title(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		return list;
	}

	@Test
	public void buyingFromTheListSavesTheBookEncryptedWithItsCover() throws Exception {
		String cwnum = member("buyer", "pw", "구매자");
		points(cwnum, 1000);
		// Cleared just before the purchase so that assertNoMainThreadConnections judges only the
		// connections the purchase itself makes.
		mainThreadConnections.clear();
		tapToBuy(cwnum);
		waitForDialog("구매 되었습니다.");
		// 1000 points less the book's price of 1000, which is also the price field in the saved
		// file names, leaves 0.
		assertTrue(message(dialog()).contains("남은 포인트 : 0"));
		// Waiting for the cover image ensures the download work has run before the connection
		// check below.
		waitFor(() -> downloaded("작은 정원_BV_동화_BV_박숲_BV_1000_BV_3.png").isFile());
		assertNoMainThreadConnections();

		File book = downloaded("작은 정원_BV_동화_BV_박숲_BV_1000_BV_3.txt");
		// If the title word is absent from the raw bytes, the book cannot have been stored as
		// plain text.
		assertFalse(new String(Files.readAllBytes(book.toPath()), "UTF-8").contains("정원"));
		String[] paragraphs = decrypt(book);
		assertEquals(4, paragraphs.length);
		assertEquals("작은 정원에는 토끼， 다람쥐， 그리고 고양이가 살았다.", paragraphs[0]);
	}

	@Test
	public void withoutPointsAsGuestOrWithoutPhoneNothingIsBought() {
		String cwnum = member("buyer", "pw", "구매자");
		points(cwnum, 500);
		tapToBuy(cwnum);
		waitForDialog("구매실패");
		assertTrue(message(dialog()).contains("포인트가 부족합니다"));

		// A guest gets the login prompt instead of the payment prompt.
		tapToBuy("-1");
		assertEquals("로그인 필요", title(dialog()));

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
		tapToBuy(cwnum);
		assertEquals("휴대전화 정보가  없습니다.", message(dialog()));
		// None of the three attempts may have written anything under the download location.
		assertFalse(downloaded("").exists());
	}

	@Test
	public void readBookBuyButtonDownloadsTheWholeBook() throws Exception {
		String cwnum = member("buyer", "pw", "구매자");
		// 2000 points match the price in this book's file name, so the purchase can go through.
		points(cwnum, 2000);
		ReadBook book = openSample(cwnum, "역사/문화", 1, "조선의 하루");
		book.btnMoney.performClick();
		assertEquals("구매", title(dialog()));
		// Cleared after the confirm dialog appears, so only the connections made by confirming are
		// checked.
		mainThreadConnections.clear();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitForDialog("구매 되었습니다.");
		assertNoMainThreadConnections();
		// The genre "역사/문화" appears in the file name without its slash, since a slash would act as
		// a path separator.
		String[] paragraphs = decrypt(downloaded("조선의 하루_BV_역사문화_BV_최강_BV_2000_BV_4.txt"));
		assertEquals(7, paragraphs.length);
		// Index 6 is the last of the seven paragraphs, proving the whole book was saved and not
		// just the opening.
		assertEquals("밤이 깊어， 선비는 다시 책을 덮고 잠자리에 들었다.", paragraphs[6]);
	}
}
