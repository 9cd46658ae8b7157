package kic.bookvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Real graphics: the upload rows show their cover with ImageView.setImageURI. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest extends AppHost {
	/**
	 * Every test writes its books here. The last test expects the screen itself to create the
	 * folder when it is missing.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), "BookVoice");

	private void write(String name, String text) throws Exception {
		// mkdirs lets a test write a book before the screen has ever made the folder.
		folder.mkdirs();
		Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private UploadBook uploadScreen(String cwnum) throws Exception {
		Main main = loggedIn(cwnum);
		main.findViewById(R.id.btnMain5).performClick();
		assertEquals("작품등록 설명", title(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		return next(main, UploadBook.class);
	}

	/**
	 * The adapter position whose file name is the title plus .txt. The test fails, naming the
	 * title, when no row matches.
	 */
	private static int position(UploadBook upload, String title) {
		for (int i = 0; i < upload.UploadListAdapter.getCount(); i++) {
			if (upload.UploadListAdapter.getItem(i).sTitle.equals(title + ".txt")) {
				return i;
			}
		}
		throw new AssertionError(title);
	}

	private static View rowOf(UploadBook upload, String title) {
		// The adapter position is used as a child index, which holds only while every row is laid
		// out and none has scrolled off.
		return upload.list.getChildAt(position(upload, title));
	}

	private static void tick(UploadBook upload, String title) {
		int position = position(upload, title);
		upload.list.performItemClick(upload.list.getChildAt(position), position, position);
	}

	private void uploadTicked(UploadBook upload) {
		upload.findViewById(R.id.btnUpload).performClick();
		assertEquals("저작권 경고", title(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String firstParagraph(String bookIdx) {
		// Asks for paragraphs starting at 0. ConvertUtil joins each field's values across rows
		// with commas, as the MaxIDX value "3,2" below shows, so element 0 is paragraph 0.
		return new ConvertUtil().DownloadAPIData(APISERVER + "KtcReadBookDetail/", "MasterIDX=" + bookIdx + ",idx=0", "2",
				"ArrayOfBookDetailList", "BookDetailList").get("bookContent").split(",")[0];
	}

	@Test
	public void uploadedBooksAreListedUnderTheirGenreWithPriceParagraphsAndCover() throws Exception {
		String cwnum = member("writer", "pw", "작가");
		// Blank lines separate paragraphs, so the sea book has three paragraphs and the walk book
		// has two. The PNG with the same base name becomes the sea book's cover.
		write("바다 이야기.txt", "파도가 친다.\n\n갈매기가 난다.\n\n해가 진다.\n");
		Files.copy(new File("stubs/server/seed/Thumbnail/garden.png").toPath(), new File(folder, "바다 이야기.png").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		write("산책.txt", "공원을 걸었다.\n\n바람이 시원했다.\n");
		UploadBook upload = uploadScreen(cwnum);
		assertEquals(2, upload.list.getAdapter().getCount());
		View sea = rowOf(upload, "바다 이야기");
		// A new row starts as a novel priced at 0원, and its third column is a yyyy-MM-dd HH:mm:ss
		// timestamp.
		assertEquals("소설", text(sea, R.id.data2));
		assertEquals("0원", text(sea, R.id.data4));
		assertTrue(text(sea, R.id.data3).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		upload.findViewById(R.id.btnUpload).performClick();
		assertEquals("업로드 파일을 선택해주세요.", ShadowToast.getTextOfLatestToast());

		sea.findViewById(R.id.data2).performClick();
		// clickOnItem(9) picks the tenth genre, which the later check expects to be 동화.
		shadowOf(dialog()).clickOnItem(9);
		sea.findViewById(R.id.data4).performClick();
		// A price of 15000 and an empty price are both refused with the price error dialog. 1500
		// is accepted and shown with a thousands separator, as 1,500원.
		enter(dialog(), "15000");
		assertEquals("판매가격 설정 오류", title(dialog()));
		sea.findViewById(R.id.data4).performClick();
		enter(dialog(), "");
		assertEquals("판매가격 설정 오류", title(dialog()));
		sea.findViewById(R.id.data4).performClick();
		enter(dialog(), "1500");
		waitFor(() -> text(rowOf(upload, "바다 이야기"), R.id.data4).equals("1,500원"));
		assertEquals("동화", text(rowOf(upload, "바다 이야기"), R.id.data2));

		tick(upload, "바다 이야기");
		tick(upload, "산책");
		uploadTicked(upload);
		waitFor(() -> "업로드가 완료 되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
		// A finished upload leaves nothing ticked, so a second press gets the select-a-file toast
		// again.
		upload.findViewById(R.id.btnUpload).performClick();
		assertEquals("업로드 파일을 선택해주세요.", ShadowToast.getTextOfLatestToast());

		// In this writer's 동화 list the sea book is row 1, after one seed book. The server shows
		// its price as 1500 원 and MaxIDX 2, the last index of its three paragraphs. Its cover path
		// is built from the new book index as u<idx>.png.
		ReadBookList tales = bookList("SAMPLE", "동화", cwnum, 2);
		String[] sea2 = row(tales.list, 1);
		assertEquals("바다 이야기", sea2[0]);
		assertEquals("작가", sea2[1]);
		assertEquals("1500 원", sea2[2]);
		assertEquals("3,2", tales.map.get("MaxIDX"));
		String idx = tales.map.get("idx").toString().split(",")[1];
		String thumbnail = tales.map.get("Thumbnail").toString().split(",")[1];
		assertEquals("Thumbnail/u" + idx + ".png", thumbnail);
		// The first four bytes of the served cover must be the PNG signature. This shows the image
		// crossed the multipart upload without being re-encoded as text.
		byte[] cover = new byte[4];
		new java.net.URL("http://127.0.0.1:" + apiserver.ApiServer.PORT + "/" + thumbnail).openStream().read(cover);
		assertEquals("\u0089PNG", new String(cover, StandardCharsets.ISO_8859_1));
		assertEquals("파도가 친다.", firstParagraph(idx));
		// The walk book kept the default genre and price, so it is listed among the novels at 0 원.
		ReadBookList novels = bookList("SAMPLE", "소설", cwnum, 3);
		assertEquals("0 원", row(novels.list, 2)[2]);
	}

	@Test
	public void uploadingATitleAgainAsksToOverwrite() throws Exception {
		String cwnum = member("writer", "pw", "작가");
		write("산책.txt", "공원을 걸었다.\n");
		UploadBook upload = uploadScreen(cwnum);
		tick(upload, "산책");
		uploadTicked(upload);
		waitFor(() -> "업로드가 완료 되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
		// The server numbers a new book one past the last book's index, so this first upload
		// becomes book 5 on top of the seed books.
		assertEquals("공원을 걸었다.", firstParagraph("5"));

		write("산책.txt", "숲길을 걸었다.\n");
		tick(upload, "산책");
		uploadTicked(upload);
		// The server finds the same title for this member, so the app asks whether to overwrite.
		// Declining leaves the first text in place.
		waitFor(() -> "작품 중복 확인".equals(title(dialog())));
		assertTrue(message(dialog()).endsWith("덮어쓰시겠습니까?"));
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> !upload.progressDialog.isShowing());
		assertEquals("공원을 걸었다.", firstParagraph("5"));

		tick(upload, "산책");
		uploadTicked(upload);
		waitFor(() -> "작품 중복 확인".equals(title(dialog())) && dialog().isShowing());
		// Connections recorded so far are dropped, so the check afterwards covers only the
		// requests made by the confirmed overwrite.
		mainThreadConnections.clear();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !upload.progressDialog.isShowing());
		assertNoMainThreadConnections();
		assertEquals("숲길을 걸었다.", firstParagraph("5"));
	}

	@Test
	public void uploadFromAWifiOnlyPhoneThatCannotReachTheServerSaysItFailed() throws Exception {
		wifiOnly(true);
		write("산책.txt", "공원을 걸었다.\n");
		// The screen is started directly, with APISERVER pointed at port 1 on localhost, so the
		// upload cannot reach a server. Together with the Wi-Fi-only phone this must end in the
		// failure toast.
		UploadBook upload = start(UploadBook.class, extras("cwnum", member("writer", "pw", "작가"), "APISERVER", "http://127.0.0.1:1/BookVoice/ApiService/"));
		tick(upload, "산책");
		uploadTicked(upload);
		waitFor(() -> "업로드 실패".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void withoutTheFolderItIsMadeAndThereIsNoText() throws Exception {
		uploadScreen(member("writer", "pw", "작가"));
		// With no text files the screen reports that there are none, and the folder exists
		// afterwards.
		assertEquals("txt파일이 없습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(folder.isDirectory());
	}
}
