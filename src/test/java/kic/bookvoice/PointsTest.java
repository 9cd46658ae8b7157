/*
 * Tests the points screen BookPoint and its history screen PointList. The balance is fetched in
 * the background and shown with thousands separators, and it is fetched again on resume. Buying
 * points creates a payment whose page URL is kept in errorMsg and loaded into a WebView added to
 * the screen; points arrive only after the test server marks the payment paid. Custom amounts
 * under 1,000, an empty amount and a phone with an empty number are refused. The history lists
 * payments and purchases newest first and reloads on demand.
 */
package kic.bookvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Scanner;

public class PointsTest extends AppHost {

	private ActivityController<BookPoint> bookPoint(String cwnum) throws Exception {
		// Started with the intent Main sends from btnMain3.
		return Robolectric.buildActivity(BookPoint.class, pressOnMain(cwnum, R.id.btnMain3, BookPoint.class)).setup();
	}

	private static void waitForPoints(BookPoint bookPoint, String points) {
		// The balance arrives from a background call, so the test polls the displayed text.
		waitFor(() -> points.equals(bookPoint.point_textview.getText().toString()));
	}

	private static String page(String url) throws Exception {
		try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// The delimiter \A matches only at the start of input, so the single token is the
			// whole page.
			return scanner.useDelimiter("\\A").next();
		}
	}

	@Test
	public void balanceIsShownWithSeparatorsAndAgainOnReturn() throws Exception {
		String cwnum = member("payer", "pw", "결제자");
		points(cwnum, 12345);
		ActivityController<BookPoint> controller = bookPoint(cwnum);
		// 12345 is shown as "12,345"; adding 1000 and resuming must show "13,345", proving the
		// balance is fetched again.
		waitForPoints(controller.get(), "12,345");
		points(cwnum, 1000);
		controller.pause().resume();
		waitForPoints(controller.get(), "13,345");
	}

	@Test
	public void buyingPointsLoadsThePaymentPageAndPointsComeWhenPaid() throws Exception {
		String cwnum = member("payer", "pw", "결제자");
		ActivityController<BookPoint> controller = bookPoint(cwnum);
		BookPoint bookPoint = controller.get();
		waitForPoints(bookPoint, "0");
		bookPoint.findViewById(R.id.price5000btn).performClick();
		// The 5000 button creates payment 1 on the server, and errorMsg holds that payment page's
		// URL.
		waitFor(() -> bookPoint.errorMsg.endsWith("/BookVoice/Pay/1"));
		assertTrue(page(bookPoint.errorMsg).contains("결제 대기중"));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		ViewGroup content = bookPoint.findViewById(android.R.id.content);
		// The payment WebView is added as the last child of the content view and loads that URL.
		WebView payment = (WebView) content.getChildAt(content.getChildCount() - 1);
		assertEquals(bookPoint.errorMsg, shadowOf(payment).getLastLoadedUrl());
		controller.pause().resume();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Before the payment is marked paid, resuming leaves the balance at 0.
		assertEquals("0", bookPoint.point_textview.getText().toString());
		// Once payment 1 is paid, the next resume shows the 5,000 points.
		server.markPaid(1);
		controller.pause().resume();
		waitForPoints(bookPoint, "5,000");

		bookPoint.findViewById(R.id.priceeditbtn).performClick();
		// 500 is below the 1,000 minimum and gets the amount-error dialog.
		enter(dialog(), "500");
		assertEquals("금액오류", title(dialog()));
		bookPoint.findViewById(R.id.priceeditbtn).performClick();
		enter(dialog(), "");
		assertEquals("입력된 금액이 없습니다.\n1,000원 이상 입력하세요.", message(dialog()));
		bookPoint.findViewById(R.id.priceeditbtn).performClick();
		enter(dialog(), "1500");
		// A valid custom amount of 1500 creates payment 2.
		waitFor(() -> bookPoint.errorMsg.endsWith("/BookVoice/Pay/2"));

		// With an empty phone number, payment is refused outright.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("");
		bookPoint.findViewById(R.id.price1000btn).performClick();
		assertEquals("결제실패", title(dialog()));
	}

	@Test
	public void unreachableServerLeavesTheBalanceAlone() {
		// Port 1 on the local machine refuses connections, so the balance fetch fails.
		BookPoint bookPoint = start(BookPoint.class, extras("cwnum", "101", "APISERVER", "http://127.0.0.1:1/BookVoice/ApiService/"));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// After the loading dialog closes, the display still shows its initial 0.
		assertEquals("0", bookPoint.point_textview.getText().toString());
	}

	@Test
	public void pointListShowsPaymentsAndPurchasesNewestFirstAndRenews() throws Exception {
		String cwnum = member("payer", "pw", "결제자");
		points(cwnum, 1000);
		// The order for book 3 costs 1000 points, so the history holds one payment and one
		// purchase.
		new ConvertUtil().DownloadAPIData(APISERVER + "BookOrderInsert2/", "Member_IDX=" + cwnum + ",BookMaster_IDX=3", "1", "Common", "");
		BookPoint bookPoint = bookPoint(cwnum).get();
		bookPoint.findViewById(R.id.pointlistbtn).performClick();
		PointList pointList = next(bookPoint, PointList.class);
		waitFor(() -> pointList.list.getAdapter() != null && pointList.list.getAdapter().getCount() == 2);
		android.view.View newest = pointList.list.getAdapter().getView(0, null, pointList.list);
		// The newest row is the purchase, showing the title and -1000 P; the older one is the
		// +1000 P payment.
		assertEquals("책 구매 작은 정원", ((TextView) newest.findViewById(R.id.data2)).getText().toString());
		assertEquals("-1000 P", ((TextView) newest.findViewById(R.id.data3)).getText().toString());
		android.view.View oldest = pointList.list.getAdapter().getView(1, null, pointList.list);
		assertEquals("+1000 P", ((TextView) oldest.findViewById(R.id.data3)).getText().toString());

		// A new payment only shows after the renew button reloads the list.
		points(cwnum, 2000);
		pointList.findViewById(R.id.btnrenew).performClick();
		waitFor(() -> pointList.list.getAdapter().getCount() == 3);
	}
}
