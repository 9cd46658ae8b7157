/*
 * Starts Main against the server. With the server reporting 2.0, the app's 1.0 raises the
 * out-of-date dialog first and the notice dialog over it, and Login is started for a result. A
 * second start with matching versions and the notice already seen shows no dialog at all.
 */
package kic.bookvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartupTest extends AppHost {

	@Test
	public void mainChecksVersionAndShowsNewNoticeOnce() throws Exception {
		server.setVersionName("2.0");
		Main main = startMain();
		assertNoMainThreadConnections();
		assertTrue(ShadowToast.showedToast("Book Voice Version: 1.0"));
		assertEquals("최신 버전이 아닙니다.", shadowOf(ShadowDialog.getShownDialogs().get(0)).getTitle().toString());
		assertEquals("공지사항", shadowOf(dialog()).getTitle().toString());
		assertTrue(message(dialog()).contains("북보이스 서비스 안내"));
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		server.setVersionName("1.0");
		// Dropping the first run's dialogs means a null dialog() proves that the second start
		// showed none.
		ShadowAlertDialog.reset();
		startMain();
		assertNull(dialog());
	}
}
