/*
 * Shows a purchased or sample book as page-curl pages and reads each paragraph aloud with
 * TextToSpeech. It can also buy the book and save it as an encrypted file. onCreate reads the
 * selected book from preferences and starts TTS. onInit then calls SetTextList, which fetches
 * paragraphs two at a time on a worker thread and hands each reply to handlerLoadBook until the
 * last index arrives. ContinueRead then offers a resume point. Each SetList posts to handlerBook,
 * which turns to page nBookDetailIDX, speaks it and advances. The utterance-completed callback
 * calls SetList again, so reading chains paragraph by paragraph. bPause, whereStop, bFinish and
 * bSpeedChange decide whether that chain continues.
 */
package kic.bookvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fi.harism.curl.CurlPage;
import fi.harism.curl.CurlView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReadBook extends Activity implements TextToSpeech.OnInitListener {

	static int iTouchCheck = 0;
	Button btnMoney;
	MyDBHelper myhistoryDB;
	PowerManager.WakeLock mWakeLock;
	TelephonyManager mTm;
	/**
	 * Both handlers are created in the constructor, so they bind to the thread that builds the
	 * activity. Messages sent from worker threads are then handled there.
	 */
	final Handler handlerBook;
	final Handler handlerLoadBook;
	TextView txtNum;
	EditText txtMoveNum;
	/**
	 * Holds the reply of the latest BookDataRead. The worker thread writes it and handlerLoadBook
	 * reads it afterwards, so each load round only sees the reply of the request just made.
	 */
	HashMap map;
	int index;
	Button btnMove;
	String cwnum = "";
	String APISERVER = "";
	PowerManager mPm;
	TextView txtRegist2;
	Button btnTTSYes = null;
	Button btnTTSNo = null;
	public TextToSpeech tts = null; // 음성지원

	public String BookMasterIDX = "";// 책아이디
	public String BookMasterName = "";// 책이름
	public String BookKind = "";// 책종류
	public String BookMoney = "";// 가격
	public String BookInfo = "";
	public String BookImage = "";// 책이미지
	public String BookDetailIDX = "";// 음성아이디
	public String MaxIDX = "";// 음성커서 마지막번호
	/**
	 * Paragraph count, one more than MaxIDX. MaxIDX "9" gives 10 pages, and this is also the
	 * CurlView page count.
	 */
	public int nMaxIDX = 0;// 음성커서 마지막번호
	public String Speed = "";// 음성속도
	public double dSpeed = 0.0;// 음성속도
	public String Samsung = "no";// 삼성단말기 체크

	public String LIST_MODE = "";
	Boolean bReadCheck;// 읽기 설정 상태
	Intent intent;
	/**
	 * When true, the next utterance-completed callback only clears the flag, so a stop caused by a
	 * jump does not also advance the chain.
	 */
	Boolean bSpeedChange = false;// 음성속도 바꾸면서 스타트 중지하도록..
	Boolean bFinish = false;// 앱 종료 체크.
	/**
	 * Zero-based index of the paragraph the next playBook will speak. It is incremented right
	 * after each playBook, and pause or jump resets it to the page shown.
	 */
	int nBookDetailIDX = 0;
	int MaxLength = 0;// 음성인식용 현재 길이
	/**
	 * Written by PageProvider.updatePage and read by handlerLoadBook to show "page / total".
	 */
	int iSavedPage = 0;// 현재 북커버 페이지 포인터

	String sNextPageText;// 다음페이지 텍스트
	List<String> sCurLineText;// 현재 페이지 각라인별 텍스트
	List<String> sNextLineText;// 다음 페이지 각라인별 텍스트
	Boolean bTextLoadOK = false;// 로딩완료 체크
	Boolean bSample = false;// 샘플듣기

	// 페이지 로딩
	private ProgressDialog pDialog_init;
	ProgressDialog progressDialog;
	AlertDialog loadingAlert;
	ProgressBar loadingBar;// 로딩바
	TextView loadStatus;// 로딩바 체크 텍스트
	/**
	 * Number of server replies expected, since each reply carries up to two paragraphs. For 7
	 * paragraphs this is 7/2 + 7%2 = 4.
	 */
	int iMaxProgress = 0;// 전체 content 길이
	int iCurrentProgress = 0;// 현재 contents 길이
	Boolean bPopup = false;
	private final int PROGRESS_DIALOG = 0;
	private final int LOADING_DIALOG = 1;
	int xdpi = 0;
	int ydpi = 0;
	double screenInches = 0.0;
	int iTextSize = 0;
	private InputMethodManager imm;
	String DownMaxIDX = "";
	Boolean bDown = false;
	String sDownFileName = "";
	/**
	 * In download mode, every received paragraph is appended here followed by SEPARATOR.
	 * SaveBookData then encrypts and writes the whole string.
	 */
	String sDownLoadData = "";
	String sMessage = "";// 서버에서 리턴된값...담아놨다가 다운로드 끝난후 완료메세지용
	String SEPARATOR = "";
	/**
	 * Starts at 0, so the first completed load shows page 0. The post-increment only matters if a
	 * load completes more than once.
	 */
	int iPgcnt = 0;

	/**
	 * Paragraph texts in server order. Entry i is drawn on page i and spoken when nBookDetailIDX
	 * is i, so every index used must be below its size.
	 */
	List<String> sCurPageText;

	private CurlView mCurlView;
	private PageProvider mPageprovider;

	private Button mNextbtn;

	public ReadBook() {
		// bPause "시작" lets playBook speak. whereStop "아님" means reading was not stopped by a
		// button, so auto-advance is allowed.
		bPause = "시작";
		whereStop = "아님";

		handlerBook = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The index is set and then read back, so nBookDetailIDX follows whatever page
					// the CurlView actually shows.
					mCurlView.setCurrentIndex(nBookDetailIDX);
					nBookDetailIDX = mCurlView.getCurrentIndex();
					// Plays while the index is inside the book. With nMaxIDX 10, index 9 is still
					// played, and index 10 falls to the end branch.
					if (nMaxIDX >= nBookDetailIDX + 1) {
						SharedPreferences pref = getSharedPreferences(
								"bookvoice", MODE_PRIVATE);
						SharedPreferences.Editor edit = pref.edit();
						// Stores the one-based number of the paragraph about to play under the
						// same key onCreate reads at start.
						edit.putString("BookDetailIDX",
								String.valueOf(nBookDetailIDX + 1));
						edit.commit();

						playBook();// 플레이용 펑션
						// The increment happens after playBook because playBook reads
						// nBookDetailIDX to choose the text.
						nBookDetailIDX++;
						// Records the shown page in the history table that ContinueRead reads.
						// myhistoryDB is created in ContinueRead, so this path must run after it.
						SaveReadPage(String.valueOf(mCurlView
								.getCurrentIndex()));
					} else {
						// bSample is set only on the load path that ends with the first returned
						// sort equal to MaxIDX. Only then does a finished sample stop and ask for
						// payment.
						if (LIST_MODE.equals("SAMPLE") && bSample) {
							MessageBox(
									"결제",
									BookMasterName
											+ " 의 미리듣기가 끝났습니다. \n더 듣고 싶은시면 결제를 진행 해 주세요.");
							toast(
									BookMasterName
											+ " 의 미리듣기가 끝났습니다. \n더 듣고 싶은시면 결제를 진행 해 주세요.");
							// whereStop "버튼" makes the utterance-completed callback skip SetList,
							// so the chain stops here.
							bPause = "정지";
							whereStop = "버튼";
							if (tts.isSpeaking()) {
								tts.stop();
							}
						} else {
							// 마지막단락에 정지..
							SaveReadPage("0");
							toast("마지막 단락까지 읽었습니다.");
							AlertDialog.Builder dialog = new AlertDialog.Builder(
									ReadBook.this);
							dialog.setTitle("책읽기 완료");
							dialog.setMessage("'" + BookMasterName
									+ "'"
									+ "\n"
									+ "읽기가 완료되었습니다.");
							dialog.setPositiveButton("닫기",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// bFinish goes up before stop and shutdown so the
											// completion callback and playBook stop acting while
											// the activity closes.
											bFinish = true;
											tts.stop();
											tts.shutdown();
											FinishAndReflash();
										}
									});
							dialog.show();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		handlerLoadBook = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// arg1 selects the mode: 0 loads pages for reading, 1 collects a purchased
					// book for saving, and 2 only refreshes the page counter.
					if (msg.arg1 == 0) {// 페이지 추가 모드
						// A reply with "idx" holds up to two paragraphs in bookContent and their
						// numbers in sort, each as a comma-joined list.
						if (map.containsKey("idx")) {
							String[] bookContent = map.get("bookContent")
									.toString().split(",");
							String[] sort = map.get("sort").toString()
									.split(",");
							// One progress step per reply, matching iMaxProgress, which counts
							// paragraph pairs.
							iCurrentProgress++;
							loadingBar.setProgress(iCurrentProgress);// 프로그레스바
							loadStatus.setText(getString(R.string.Loadtxt)
									+ "\n " + iCurrentProgress + " / "
									+ iMaxProgress);
							sCurPageText.add(bookContent[0].toString());
							if (bookContent.length > 1) {
								sCurPageText.add(bookContent[1].toString());
								// Branch order decides when to stop. With MaxIDX 5, the replies
								// carry sorts 0,1 then 2,3 then 4,5, and the last one matches in
								// the third branch. With MaxIDX 4, the third request returns only
								// sort 4 and ends in the single-entry branch.
								if (Integer.parseInt(sort[0]) == Integer
										.parseInt(MaxIDX)) {
									if (getLastNonConfigurationInstance() != null)
										index = (Integer) getLastNonConfigurationInstance();

									// removeDialog discards the cached dialog, and clearing bPopup
									// lets a later SetTextList show a fresh one.
									removeDialog(LOADING_DIALOG);
									bPopup = false;
									// 로딩이 끝났으면 커서 활성화
									mCurlView.setPageProvider(mPageprovider);
									// curlview automatically adjust
									// size changes
									mCurlView
											.setSizeChangedObserver(new SizeChangedObserver());
									// The page provider is attached only after all text is in,
									// because updatePage indexes sCurPageText by page number.
									mCurlView.setCurrentIndex(iPgcnt++);
									mCurlView.setBackgroundColor(0xFF);
									// bTextLoadOK gates auto-advance in the utterance-completed
									// callback.
									bTextLoadOK = true;// 로딩완료
									bSample = true;
									ContinueRead();// 책읽기
								} else if (Integer.parseInt(sort[1]) < Integer
										.parseInt(MaxIDX)) {
									// The next request starts right after the second paragraph
									// received. SetTextList then repeats the round with the same
									// mode.
									BookDetailIDX = String.valueOf(Integer
											.parseInt(sort[1]) + 1);
									SetTextList();
								} else if (Integer.parseInt(sort[1]) == Integer
										.parseInt(MaxIDX)) {
									if (getLastNonConfigurationInstance() != null)
										index = (Integer) getLastNonConfigurationInstance();

									removeDialog(LOADING_DIALOG);
									bPopup = false;
									// 로딩이 끝났으면 커서 활성화
									mCurlView.setPageProvider(mPageprovider);
									// curlview automatically adjust
									// size changes
									mCurlView
											.setSizeChangedObserver(new SizeChangedObserver());
									mCurlView.setCurrentIndex(iPgcnt++);
									mCurlView.setBackgroundColor(0xFF);
									bTextLoadOK = true;// 로딩완료

									ContinueRead();// 책읽기
								}
							} else {// 페이지 1장일때
								// A single-entry reply means the book ended on an odd paragraph,
								// or has only one.
								if (getLastNonConfigurationInstance() != null)
									index = (Integer) getLastNonConfigurationInstance();

								// For books of three paragraphs or fewer, the UI thread pauses for
								// a second so the progress popup is seen before it closes.
								if (nMaxIDX <= 3) {
									// 프로그래스바 보여주기.
									Thread.sleep(1000);
									removeDialog(LOADING_DIALOG);
								} else
									removeDialog(LOADING_DIALOG);
								bPopup = false;
								// 로딩이 끝났으면 커서 활성화
								mCurlView.setPageProvider(mPageprovider);
								// curlview automatically adjust
								// size changes
								mCurlView
										.setSizeChangedObserver(new SizeChangedObserver());
								mCurlView.setCurrentIndex(iPgcnt++);
								mCurlView.setBackgroundColor(0xFF);
								bTextLoadOK = true;// 로딩완료
								ContinueRead();// 책읽기
							}
						} else if (sCurPageText.size() == 0) {
							removeDialog(LOADING_DIALOG);
							bPopup = false;
							toast("로드 실패");
						}
					} else if (msg.arg1 == 1) {// 다운로드 모드
						// Same pairing and end tests as reading mode, but measured against
						// DownMaxIDX, the last index returned by the purchase call. Text goes to
						// sDownLoadData instead of the page list.
						if (map.containsKey("idx")) {
							String[] bookContent = map.get("bookContent")
									.toString().split(",");
							String[] sort = map.get("sort").toString()
									.split(",");
							iCurrentProgress++;
							loadingBar.setProgress(iCurrentProgress);// 프로그레스바
							loadStatus.setText(getString(R.string.Loadtxt)
									+ "\n " + iCurrentProgress + " / "
									+ iMaxProgress);
							sDownLoadData += bookContent[0].toString()
									+ SEPARATOR;
							if (bookContent.length > 1) {
								sDownLoadData += bookContent[1].toString()
										+ SEPARATOR;
								if (Integer.parseInt(sort[0]) == Integer
										.parseInt(DownMaxIDX)) {// 마지막페이지일때
									bPopup = false;
									bDown = false;
									// Storage is checked again at the end because its state can
									// change while the download runs.
									if (isExternalStorageWriteable()) { // SDcard
																		// check
										SaveBookData();
										MessageBox("구매 되었습니다.", sMessage);
									} else
										MessageBox(
												"구매 되었습니다.",
												"현재 SD카드가 외장하드로 연결중입니다.\n책다운로드가 불가능합니다.\n외장하드연결을 끊은뒤\n책읽기에서 다운로드 해주세요.\n\n"
														+ sMessage);
									removeDialog(LOADING_DIALOG);
								} else if (Integer.parseInt(sort[1]) < Integer
										.parseInt(DownMaxIDX)) {
									BookDetailIDX = String.valueOf(Integer
											.parseInt(sort[1]) + 1);
									SetTextList();
								} else if (Integer.parseInt(sort[1]) == Integer
										.parseInt(DownMaxIDX)) {
									bPopup = false;
									bDown = false;
									if (isExternalStorageWriteable()) { // SDcard
																		// check
										SaveBookData();
										MessageBox("구매 되었습니다.", sMessage);
									} else
										MessageBox(
												"구매 되었습니다.",
												"현재 SD카드가 외장하드로 연결중입니다.\n책다운로드가 불가능합니다.\n외장하드연결을 끊은뒤\n책읽기에서 다운로드 해주세요.\n\n"
														+ sMessage);
									removeDialog(LOADING_DIALOG);
								}
							} else {
								bPopup = false;
								bDown = false;
								if (isExternalStorageWriteable()) { // SDcard
																	// check
									SaveBookData();
									MessageBox("구매 되었습니다.", sMessage);
								} else
									MessageBox(
											"구매 되었습니다.",
											"현재 SD카드가 외장하드로 연결중입니다.\n책다운로드가 불가능합니다.\n외장하드연결을 끊은뒤\n책읽기에서 다운로드 해주세요.\n\n"
													+ sMessage);
								removeDialog(LOADING_DIALOG);
							}
						}
					} else if (msg.arg1 == 2) {// 커서 이동시
						// Shows the one-based current page over the total, for example "3 / 10"
						// for iSavedPage 2.
						txtNum.setText(String.valueOf(iSavedPage + 1) + " / "
								+ String.valueOf(nMaxIDX));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These preference keys hold the book chosen on the previous screen. Missing numeric keys
		// default to "0", which gives a one-paragraph book.
		SharedPreferences pref = getSharedPreferences("bookvoice",
				MODE_PRIVATE);

		setContentView(R.layout.readbook);
		mTm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mPm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onPause. FULL_WAKE_LOCK keeps the screen and CPU on
		// while the activity is in front.
		mWakeLock = mPm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "EmptyCar");
		try {
			BookMasterIDX = pref.getString("BookMasterIDX", "0").toString();// 북아이디
			BookMasterName = pref.getString("BookMasterName", "0").toString();// 북네임
			BookKind = pref.getString("BookKind", "0").toString();// 북종류
			BookMoney = pref.getString("BookMoney", "0").toString();// 북금액
			BookDetailIDX = pref.getString("BookDetailIDX", "0").toString();// 음성커서
			BookInfo = pref.getString("BookInfo", "").toString();
			BookImage = pref.getString("BookImage", "").toString();// 이미지
			MaxIDX = pref.getString("MaxIDX", "0").toString();
			nMaxIDX = Integer.parseInt(MaxIDX) + 1;// 음성커서 마지막번호
			bReadCheck = pref.getBoolean("ReadSetting", true);
			intent = getIntent();

			cwnum = intent.getStringExtra("cwnum");
			APISERVER = intent.getStringExtra("APISERVER");
			LIST_MODE = intent.getStringExtra("LIST_MODE");

			// 음성지원
			tts = new TextToSpeech(this, this);// 음성관련
			SEPARATOR = getString(R.string.pagesepatator);

			// 화면 크기 계산
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			xdpi = (int) metrics.xdpi;
			ydpi = (int) metrics.ydpi;
			// Screen diagonal by Pythagoras on physical inches. 720x1280 pixels at 320 dpi gives
			// sqrt(2.25² + 4²) ≈ 4.59.
			double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
			double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
			screenInches = Math.sqrt(x + y);
			// initControls calls equals on LIST_MODE and reads cwnum, so a missing intent extra
			// throws. The catch below then only shows a toast.
			initControls();
		}

		catch (Exception ex) {
			// 에러발생시
			toast(ex.toString());
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(ReadBook.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("데이터를 로드하는 중입니다.");
			return progressDialog;
		case LOADING_DIALOG:
			// 기타 로딩바 커스터마이징
			final LinearLayout linear = (LinearLayout) View.inflate(this,
					R.layout.poploading, null);

			loadingBar = (ProgressBar) linear
					.findViewById(R.id.loadprogressbar);
			loadStatus = (TextView) linear.findViewById(R.id.loadtxt);
			if (bDown) {
				int maxidx = Integer.parseInt(DownMaxIDX) + 1;
				// Progress maximum is the number of paragraph pairs. DownMaxIDX "6" gives 7
				// paragraphs and 4 steps.
				iMaxProgress = maxidx / 2 + maxidx % 2;
			} else {
				iMaxProgress = nMaxIDX / 2 + nMaxIDX % 2;
			}
			loadingBar.setMax(iMaxProgress);
			loadStatus.setText(getString(R.string.Loadtxt) + "\n 0"
					+ " / " + iMaxProgress);
			loadingAlert = new AlertDialog.Builder(this)
					.setTitle("")
					.setView(linear).show();
			// Marks the popup as up, so repeated SetTextList calls in the same load chain do not
			// try to show it again.
			bPopup = true;
			return loadingAlert;
		}
		return null;
	}

	private void initControls() {
		Button btnMain = (Button) findViewById(R.id.btnMain);
		btnStart = (Button) findViewById(R.id.btnStart);
		btnPause = (Button) findViewById(R.id.btnPause);
		btnMove = (Button) findViewById(R.id.btnMove);
		btnMoney = (Button) findViewById(R.id.btnMoney);
		sCurPageText = new ArrayList<String>();// 현재페이지 텍스트
		mCurlView = (CurlView) findViewById(R.id.curl);
		mPageprovider = new PageProvider();// 그림 프로바이더

		txtNum = (TextView) findViewById(R.id.txtNum);
		txtMoveNum = (EditText) findViewById(R.id.txtMoveNum);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		btnMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every button first hides the keyboard left open by the jump field.
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(txtMoveNum.getWindowToken(), 0);
				}
				bFinish = true;
				tts.stop();
				tts.shutdown();
				FinishAndReflash();
			}
		});
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(txtMoveNum.getWindowToken(), 0);
				}
				if (!bReadCheck) {
					MessageBox(
							"책읽기 설정",
							"책읽기 설정이 OFF 상태입니다.\n책읽기를 사용하려면\n메인메뉴 '환경설정'에서 '책읽기'를 'ON' 시켜주세요.");
				} else {
					// 시작버튼
					if (bPause.equals("시작") == false) {
						whereStop = "아님";
						bPause = "시작";
						playBook();
						nBookDetailIDX++;
						toast("책읽기  시작");
					}
				}
			}
		});
		btnPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(txtMoveNum.getWindowToken(), 0);
				}
				// 정지버튼
				if (!bReadCheck) {
					MessageBox(
							"책읽기 설정",
							"책읽기 설정이 OFF 상태입니다.\n책읽기를 기능을 사용하려면\n메인메뉴 '환경설정'에서 '책읽기'를 'ON' 시켜주세요.");
				} else {
					// Pausing marks the stop as a button stop so the completion callback does not
					// advance. Resetting nBookDetailIDX to the shown page makes Start replay it.
					bPause = "정지";
					whereStop = "버튼";
					tts.stop();
					nBookDetailIDX = mCurlView.getCurrentIndex();
					toast("책읽기  정지");
				}
			}
		});
		btnMove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(txtMoveNum.getWindowToken(), 0);
				}
				String strMoveNum = txtMoveNum.getText().toString();
				if (strMoveNum.equals("") == false) {
					// Five digits at most keep parseInt below int overflow. Non-digit input still
					// throws on the UI thread.
					if (strMoveNum.length() > 5) {
						toast("5자리 이하로 입력하세요.");
						txtMoveNum.setText("");
					} else {
						// 특정단락으로 이동
						bPause = "정지";
						whereStop = "버튼";
						if (tts.isSpeaking()) {
							tts.stop();
							// Stopping mid-utterance triggers a completion callback, so
							// bSpeedChange swallows it and the chain does not advance twice.
							bSpeedChange = true;
						}
						int nMoveNum = Integer.parseInt(strMoveNum);
						// Input is one-based. "3" becomes index 2, and "0" stays 0. Numbers above
						// nMaxIDX are rejected.
						if (nMaxIDX >= nMoveNum) {
							if (nMoveNum >= 1)
								nMoveNum--;

							// bPause was just set to "정지", so this check always passes and the
							// jump always restarts reading.
							if (bPause.equals("시작") == false) {

								whereStop = "아님";
								bPause = "시작";

								nBookDetailIDX = nMoveNum;
								// handlerBook turns to nMoveNum, plays it and saves it as the read
								// position.
								SetList();
							}
							txtMoveNum.setText("");
						} else {
							// In sample mode nMaxIDX covers only the preview, so a larger number
							// means the preview is over.
							if (LIST_MODE.equals("SAMPLE")) {
								MessageBox(
										"결제",
										BookMasterName
												+ " 의 미리듣기가 끝났습니다. \n더 듣고 싶은시면 결제를 진행 해 주세요.");
								toast(BookMasterName
										+ " 의 미리듣기가 끝났습니다. \n더 듣고 싶은시면 결제를 진행 해 주세요.");
							} else {
								toast(BookMasterName + " 책의 최대 단락 번호는 "
										+ MaxIDX + " 입니다.");
							}
						}
					}
				} else {
					toast("이동할 단락 번호를 입력해 주세요");
				}
			}
		});

		// REAL 모드에서는 결제버튼 숨기기
		if (LIST_MODE.equals("REAL")) {
			btnMoney.setVisibility(View.INVISIBLE);
		}
		btnMoney.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cwnum "-1" means no logged-in member. Going to registration closes this screen
				// and shuts TTS down.
				if (cwnum.equals("-1")) {// 로그인하지 않았다면..
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							ReadBook.this);
					dialog.setTitle("로그인 필요");
					dialog.setMessage("'구매'는 로그인이 필요한 서비스 입니다.\n"
							+ "회원가입후 사용가능합니다.\n회원가입을 하시겠습니까?");
					dialog.setPositiveButton("예",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intentRegist = new Intent(
											ReadBook.this, MemberRegist.class);
									intentRegist.putExtra("APISERVER",
											APISERVER);
									intentRegist.putExtra("bMiddle", true);
									startActivity(intentRegist);
									bFinish = true;
									tts.stop();
									tts.shutdown();
									finish();
								}
							});
					dialog.setNegativeButton("아니오",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					dialog.show();
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							ReadBook.this);
					dialog.setTitle("구매");
					dialog.setMessage("해당 책을 구매 하시겠습니까?\n확인해 주세요.\n\n" + "제목 : "
							+ BookMasterName + "\n\n" + "금액 : " + BookMoney);
					dialog.setPositiveButton("예",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
									// A non-empty line number is required because SaveBookData
									// builds its key from it.
									if (tm.getLine1Number() != null
											&& tm.getLine1Number().equals("") == false) { // 휴대폰여부
																							// 체크.
										final ConvertUtil helper = new ConvertUtil();
										// The request parameters are comma-separated key=value
										// pairs, the same format BookDataRead uses.
										final String Param = "Member_IDX="
												+ cwnum
												+ ",BookMaster_IDX="
												+ BookMasterIDX;
										// The network call runs on a worker thread, and its result
										// is handled on the UI thread through runOnUiThread.
										new Thread(new Runnable() { public void run() {
										final HashMap map = helper
												.DownloadAPIData(
														APISERVER
																+ "BookOrderInsert2/",
														Param, "1", "Common",
														"");
										runOnUiThread(new Runnable() { public void run() {
										String rtnValue = "";
										String errorMsg = "";
										// rtnValue "ERROR" or "-1" is a failure with a message in
										// errorMsg. Any other value is the last paragraph index of
										// the bought book.
										if (map.containsKey("rtnValue")) {
											rtnValue = map.get("rtnValue")
													.toString();
											errorMsg = map.get("errorMsg")
													.toString();
											if (rtnValue.equals("ERROR")) {
												MessageBox("구매중 오류 입니다.",
														errorMsg);
											} else {
												if (rtnValue.equals("-1")) {
													MessageBox(
															"구매실패", errorMsg);
												} else {
													// 여기서 책을 다운받기....
													if (isExternalStorageWriteable()) {
														File dir = new File(
																Environment
																		.getExternalStorageDirectory()
																		.getAbsolutePath(),
																"BookVoiceDN");
														if (!dir.exists()) {
															dir.mkdirs();
														}
														// 구매성공
														// 텍스트 받아서 저장하기.
														sMessage = errorMsg;
														sDownLoadData = "";
														// The file name joins book fields with "_BV_", for
														// example Title_BV_Kind_BV_Info_BV_Money_BV_IDX.
														// Slashes are stripped from the text fields so the
														// name stays one path segment.
														sDownFileName = BookMasterName.replace("/", "")
																+ "_BV_"
																+ BookKind.replace("/", "")
																+ "_BV_"
																+ BookInfo
																		.replace(
																				"/",
																				"")
																+ "_BV_"
																+ BookMoney
																+ "_BV_"
																+ BookMasterIDX;
														// bDown switches SetTextList, onCreateDialog and
														// handlerLoadBook to download mode. This reuses
														// BookDetailIDX, so the download starts at paragraph
														// 0.
														bDown = true;
														DownMaxIDX = rtnValue;

														int maxidx = Integer
																.parseInt(DownMaxIDX) + 1;
														iMaxProgress = maxidx / 2
																+ maxidx % 2;
														iCurrentProgress = 0;
														BookDetailIDX = "0";
														SetTextList();
													} else
														MessageBox(
																"구매 되었습니다.",
																"현재 SD카드가 외장하드로 연결중입니다.\n책다운로드가 불가능합니다.\n외장하드연결을 끊은뒤\n책읽기에서 다운로드 해주세요.\n\n"
																		+ errorMsg);
												}
											}
										}
										}});
										}}).start();
									} else
										MessageBox("구매실패", "휴대전화 정보가  없습니다.");
								}
							});
					dialog.setNegativeButton("아니오",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					dialog.show();
				}
			}
		});// 구매버튼 끝

		// 폰상태 체크
		phoneStateListener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE: // 일반상태
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK: // 통화등의 작업
					break;
				case TelephonyManager.CALL_STATE_RINGING: // 전화걸려왔어요
					if (tts.isSpeaking()) {
						bPause = "정지";
						whereStop = "버튼";
						tts.stop();
						nBookDetailIDX = mCurlView.getCurrentIndex();
						toast("책읽기  정지");
					}
					break;
				default:
					break;
				}
			}
		};
		if (mTm != null)
			mTm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// 폰트셋팅
		Button top_image = (Button) findViewById(R.id.top_image);
		Typeface face1 = Typeface.createFromAsset(getAssets(),
				"fonts/NanumGothicBold.ttf");
		Typeface.createFromAsset(getAssets(),
				"fonts/NanumMyeongjoBold.ttf");
		top_image.setTypeface(face1);
	}

	/**
	 * Speaks only when reading is enabled, the activity is not closing and bPause is "시작".
	 * QUEUE_FLUSH drops any queued speech. The utterance id is what makes the completion listener
	 * fire. nBookDetailIDX must be a valid index into sCurPageText.
	 */
	private void playBook() {
		if (bReadCheck && !bFinish) {
			// 책읽기 설정시
			String ReadTest = sCurPageText.get(nBookDetailIDX);
			if (bPause.equals("시작")) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
						BookDetailIDX);
				tts.speak(ReadTest, TextToSpeech.QUEUE_FLUSH, params);// 스피치강제
			}
		}
	}

	/**
	 * Posts an empty message from a worker thread. handlerBook then does the page turn and
	 * playback on its own thread.
	 */
	public void SetList() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					/***** 보내기부분 *******/
					Message msg = handlerBook.obtainMessage();
					handlerBook.sendMessage(msg);
				}
			}).start();
		} catch (Exception ex) {
		}
	}

	/**
	 * Updates the book's history row, or inserts it, with the zero-based page number as text. The
	 * helper is closed after each save and reopened by the next getWritableDatabase call.
	 */
	public void SaveReadPage(String sort) {
		SQLiteDatabase db = myhistoryDB.getWritableDatabase();
		String sQuery = "SELECT * FROM BookReadHistoty where bookidx like ?";
		Cursor cursor = db.rawQuery(sQuery, new String[] { BookMasterIDX });
		cursor.moveToNext();
		if (cursor.getCount() > 0) {
			// update
			sQuery = "UPDATE BookReadHistoty SET sort = ? where bookidx like ?";
			db.execSQL(sQuery, new Object[] { sort, BookMasterIDX });
		} else {
			// insert
			// 세이브 포인트 저장시키기.
			ContentValues row = new ContentValues();
			row.put("bookidx", BookMasterIDX);
			row.put("sort", sort);
			db.insert("BookReadHistoty", null, row);
		}
		cursor.close();
		myhistoryDB.close();
	}

	/**
	 * Hands the launching intent back with RESULT_OK, so the caller is told reading ended.
	 */
	public void FinishAndReflash() {
		Intent intent = getIntent();
		setResult(RESULT_OK, intent);
		finish();
	}

	// 상자 표시 메소드
	public void MessageBox(String strTitle, String strContent) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(strTitle);
		bld.setMessage(strContent);
		bld.setIcon(R.drawable.icon_mini);
		bld.setPositiveButton("닫기", null);
		bld.show();
	}

	// 토스트 표시 메소드
	public void toast(String strContent) {
		// A null message is shown as "NULL" instead of failing.
		if (strContent == null)
			strContent = "NULL";
		Toast toast = Toast.makeText(this, strContent.toString(),
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Back finishes the screen the same way the main button does. Returning false keeps the key
	 * from reaching the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bFinish = true;
			tts.stop();
			tts.shutdown();
			FinishAndReflash();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 홈키 눌르면.
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		NotificationShow();
	}

	private String bPause;
	private String whereStop;
	PhoneStateListener phoneStateListener;
	Button btnStart;
	Button btnPause;

	/**
	 * Stops phone-state callbacks, since the listener touches tts and the CurlView.
	 */
	public void onDestroy() {
		super.onDestroy();
		bFinish = true;
		tts.shutdown();
		if (mTm != null)
			mTm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		finish();
	}

	public void onPause() {
		super.onPause();
		// PowerManager.WakeLock 객체를 해제시키는 메소드
		mWakeLock.release();
	}

	public void onResume() {
		super.onResume();
		// PowerManager.WakeLock 객체를 실행시키는 메소드
		mWakeLock.acquire();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Speed is stored as tenths. The default "10" gives rate 1.0 and "15" gives 1.5. If Korean is
	 * missing or unsupported, the engine falls back to US English and Samsung stays "no".
	 * SetTextList runs whatever the init status, so the book loads even without speech.
	 */
	@Override
	public void onInit(int status) {
		// 음성관련...
		Speed = getSharedPreferences("bookvoice", MODE_PRIVATE)
				.getString("Speed", "10").toString();// TTS 음성톤
		dSpeed = Double.parseDouble(Speed) / 10;// TTS 음성톤
		if (status == TextToSpeech.SUCCESS) {
			ttsLanguage = tts.setLanguage(Locale.KOREAN);
			tts.setSpeechRate((float) dSpeed); // 속도팩터
			if (ttsLanguage == TextToSpeech.LANG_MISSING_DATA
					|| ttsLanguage == TextToSpeech.LANG_NOT_SUPPORTED) { // 한국어 미지원시 영어로
				Samsung = "no";
				Log.e("TAG", "지원안함");
				ttsLanguage = tts.setLanguage(Locale.US);
				Log.e("TAG", "영어설정");
			} else {// 삼성단말기 체크.
				Samsung = "yes";
				Log.e("TAG", "한글설정");
			}
		} else {
			Log.e("TAG", "TTS 초기화 실패");
		}
		tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				if (bSpeedChange) {
					bSpeedChange = false;
				} else {
					if (!bFinish) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Auto-advance happens only after loading finished and when the
								// last stop was not a button stop. "없음" is also not "버튼", so the
								// chain keeps going.
								if (whereStop.equals("버튼") == false
										&& bTextLoadOK) {
									SetList();
									bPause = "시작";
									whereStop = "없음";
								}
							}
						});
					}
				}
			}
		});
		SetTextList();
	}

	public int ttsLanguage;

	/**
	 * Opens the history database and looks for this book's row, whose third column holds the last
	 * page. A saved "0" starts from the beginning. Any other value asks whether to start over or
	 * resume, showing it one-based. With no row, reading starts from the current nBookDetailIDX.
	 */
	public void ContinueRead() {
		try {
			myhistoryDB = new MyDBHelper(this, "ReadBook.db", 1,
					getString(R.string.MyHistotyTableCreate), "");

			SQLiteDatabase db = myhistoryDB.getWritableDatabase();
			String sQuery = "SELECT * FROM BookReadHistoty where bookidx like ?";
			Cursor cursor = db.rawQuery(sQuery, new String[] { BookMasterIDX });
			if (cursor.getCount() > 0) {
				cursor.moveToNext();
				if (cursor.getString(2).length() > 0) {
					BookDetailIDX = cursor.getString(2);
					if (BookDetailIDX.equals("0") == false) {
						String msg = "읽었던 책입니다.\n어디서 부터 듣겠습니까?\n기존에 들었던 단락은\n'"
								+ (Integer.parseInt(BookDetailIDX) + 1)
								+ "'단락 입니다.";
						if (!bReadCheck)
							msg = "읽었던 책입니다.\n어디서 부터 읽겠습니까?\n기존에 읽었던 단락은\n'"
									+ (Integer.parseInt(BookDetailIDX) + 1)
									+ "'단락 입니다.";
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								ReadBook.this);
						dialog.setTitle("단락 선택");
						dialog.setMessage(msg);
						dialog.setPositiveButton("처음부터",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										toast(BookMasterName + "를 읽습니다.");
										nBookDetailIDX = 0;
										SetList();
									}
								});
						dialog.setNegativeButton("이어듣기",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										toast(BookMasterName + "를 읽습니다.");
										nBookDetailIDX = Integer
												.parseInt(BookDetailIDX);
										SetList();
									}
								});
						dialog.show();
					} else {
						toast(BookMasterName + "를 읽습니다.");
						nBookDetailIDX = 0;
						SetList();
					}
				}
			} else {
				toast(BookMasterName + "를 읽습니다.");
				SetList();
			}
			cursor.close();
		} catch (Exception ex) {
		}
	}

	// 책의 내용을 가져오는 부분임...
	public void SetTextList() {
		try {
			if (!bPopup)
				showDialog(LOADING_DIALOG);// 다운로드용 팝업.

			new Thread(new Runnable() {
				@Override
				public void run() {

					BookDataRead();
					Message msg = handlerLoadBook.obtainMessage();
					if (bDown)
						msg.arg1 = 1;
					else
						msg.arg1 = 0;
					handlerLoadBook.sendMessage(msg);
				}
			}).start();
		} catch (Exception ex) {
		}
	}

	/**
	 * Requests paragraphs starting at BookDetailIDX. If the call throws, map keeps its previous
	 * value.
	 */
	public void BookDataRead() {
		ConvertUtil helper = new ConvertUtil();
		try {
			/*** 보내기 부분 ****/
			String Param = "MasterIDX=" + BookMasterIDX + ",idx="
					+ BookDetailIDX;
			map = helper.DownloadAPIData(APISERVER + "KtcReadBookDetail/",
					Param, "2", "ArrayOfBookDetailList", "BookDetailList");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Word-wraps on spaces, measured at fontSize with a fresh Paint. Line height is 1.2 times the
	 * bounds height of the whole string. Each line starts with a space, and a first word wider
	 * than the space draws an empty line first. Only the width of drawSpace is checked, so long
	 * text runs past the bottom.
	 */
	public void drawMultilineText(String str, int x, int y, Paint paint,
			Canvas canvas, int fontSize, Rect drawSpace) {
		int lineHeight = 0;
		int yoffset = 0;
		String[] lines = str.split(" ");

		lineHeight = (int) (calculateHeightFromFontSize(str, fontSize) * 1.2);

		String line = "";
		for (int i = 0; i < lines.length; ++i) {
			if (calculateWidthFromFontSize(line + " " + lines[i], fontSize) <= drawSpace
					.width()) {
				line += " " + lines[i];
			} else {
				canvas.drawText(line, x, y + yoffset, paint);
				yoffset = yoffset + lineHeight;
				// Keep part of the line that was too long
				line = lines[i];
			}
		}
		// Draw the part of the line that still remains
		canvas.drawText(line, x, y + yoffset, paint);
	}

	/**
	 * Width of the tight glyph bounds, rounded up, without the side bearings the drawing Paint
	 * adds.
	 */
	private int calculateWidthFromFontSize(String testString, int currentSize) {
		double textWidth;
		Rect bounds = new Rect();
		Paint paint = new Paint();
		paint.setTextSize(currentSize);
		paint.getTextBounds(testString, 0, testString.length(), bounds);
		textWidth = bounds.width();
		return (int) Math.ceil(textWidth);
	}

	private int calculateHeightFromFontSize(String testString, int currentSize) {
		double textHeight;
		Rect bounds = new Rect();
		Paint paint = new Paint();
		paint.setTextSize(currentSize); // set before calculating text
		paint.getTextBounds(testString, 0, testString.length(), bounds);
		textHeight = bounds.height();
		return (int) Math.ceil(textHeight);
	}

	/**
	 * 커서 페이지 처리부분...이 부분에 그리기 처리..
	 */

	public class PageProvider implements CurlView.PageProvider {
		private int[] mBitmapIds = { R.drawable.intro, R.drawable.intro,
				R.drawable.intro, R.drawable.intro };

		@Override
		public int getPageCount() {
			return nMaxIDX;
		}

		/**
		 * Fits the drawable inside a 7-px margin and a 3-px gray frame, keeping its aspect ratio,
		 * then centers it. For a 480x800 page and a 300x400 image, the image becomes 460x613 and
		 * sits at (10,90)-(470,703).
		 */
		private Bitmap loadBitmap(int width, int height, int index) {
			Bitmap b = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.WHITE);
			Canvas c = new Canvas(b);

			Drawable d = getResources().getDrawable(mBitmapIds[index]);

			int margin = 7;
			int border = 3;
			Rect r = new Rect(margin, margin, width - margin, height - margin);

			int imageWidth = r.width() - (border * 2);
			int imageHeight = (imageWidth * d.getIntrinsicHeight())
					/ d.getIntrinsicWidth();
			if (imageHeight > r.height() - (border * 2)) {
				imageHeight = r.height() - (border * 2);
				imageWidth = (imageHeight * d.getIntrinsicWidth())
						/ d.getIntrinsicHeight();
			}

			r.left += ((r.width() - imageWidth) / 2) - border;
			r.right = r.left + imageWidth + border + border;
			r.top += ((r.height() - imageHeight) / 2) - border;
			r.bottom = r.top + imageHeight + border + border;

			Paint p = new Paint();
			p.setColor(0xFFC0C0C0);
			c.drawRect(r, p);
			r.left += border;
			r.right -= border;
			r.top += border;
			r.bottom -= border;

			d.setBounds(r);
			d.draw(c);

			return b;
		}

		@Override
		public void updatePage(CurlPage page, int width, int height, int index) {

			// Records the page being rendered for the counter shown through handlerLoadBook.
			iSavedPage = index;// 슬롯바 이동처리용. 현재페이지 포인터
			if (sCurPageText.size() != 0) {
				// 현재페이지 나타내기..
				Message msg = handlerLoadBook.obtainMessage();
				msg.arg1 = 2;
				handlerLoadBook.sendMessage(msg);
				// 포맷 지정..
				Paint paint;
				paint = new Paint();// 도형 그리기 객체 생성
				paint.setStyle(Paint.Style.FILL);// 채우기 형태 지정
				paint.setColor(Color.BLACK);

				int size = getApplicationContext().getResources()
						.getDimensionPixelSize(R.dimen.custom_text_size);
				paint.setTextSize(size);
				paint.setAntiAlias(true);

				// 처리부분
				Bitmap front = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);

				Canvas c = new Canvas(front);
				Bitmap back;
				sCurLineText = new ArrayList<String>();
				String DisplayStr = sCurPageText.get(index);
				// Newlines are removed so the whole paragraph wraps as one run of words.
				DisplayStr = DisplayStr.replace("\n", "");

				Rect rect = new Rect();
				rect.left = 0;
				// Text gets a 10-px right margin, and the first baseline sits two text heights
				// down.
				rect.right = width - 10;
				rect.top = 0;
				rect.bottom = height;
				drawMultilineText(DisplayStr, 0, size * 2, paint, c, size, rect);
				page.setTexture(front, CurlPage.SIDE_FRONT);

				back = loadBitmap(width, height, 2);// intro페이지
				page.setTexture(back, CurlPage.SIDE_BACK);
			}// 텍스트카운트
		}
	}

	/**
	 * CurlView size changed observer.
	 */
	private class SizeChangedObserver implements
			CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			// Landscape shows two pages with margins, and portrait shows one page edge to edge.
			if (w > h) {
				mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
				mCurlView.setMargins(.1f, .05f, .1f, .05f);
			} else {
				mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
				mCurlView.setMargins(.0f, .0f, .0f, .0f);
			}
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts as writable, so a read-only mount returns false.
	 */
	public boolean isExternalStorageWriteable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public void SaveBookData() {
		SecretKeySpec sks = null;
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			// 키값 = 전화번호 + 고정 문자열
			number = number.replace("+82", "0");
			sks = new SecretKeySpec((number + "KEY_SUFFIX_00").getBytes(), "AES");
		} catch (Exception e) {
			// 그냥 예외를 넘기도록 한다.
		}

		byte[] encodedBytes = null;
		try {
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.ENCRYPT_MODE, sks);
			encodedBytes = c.doFinal(sDownLoadData.getBytes());
		} catch (Exception e) {
			// 그냥 예외를 넘기도록 한다.
		}

		try {
			// The Base64 text goes to BookVoiceDN/<sDownFileName>.txt, and the cover is then
			// fetched on its own thread as a PNG with the same base name.
			sDownLoadData = Base64.encodeToString(encodedBytes, Base64.DEFAULT);

			// 저장하기
			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/BookVoiceDN/"
					+ sDownFileName
					+ ".txt");
			FileOutputStream fileStream = new FileOutputStream(file);
			fileStream.write(sDownLoadData.getBytes());
			fileStream.close();
			// URL Connection 이용해서 이미지 가져와서 저장하기. (통신은 쓰레드에서)
			final String sImageFileName = sDownFileName;
			new Thread(new Runnable() { public void run() {
			try {
			URL url = new URL("http://" + getString(R.string.SERVERIP) + "/" + BookImage);
			URLConnection conn = url.openConnection();
			conn.connect();
			int nSize = conn.getContentLength();
			// Skips images whose name contains ".bmp" after the first character. A name with no
			// ".bmp" gives -1 and is saved.
			if (BookImage.indexOf(".bmp") <= 0) {
				BufferedInputStream bis = new BufferedInputStream(
						conn.getInputStream(), nSize);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// The cover is decoded at reduced size, about one fifth per side, before saving as
				// PNG.
				options.inSampleSize = 5;
				Bitmap imgBitmap = BitmapFactory.decodeStream(bis, null, options);
				bis.close();
				File file1 = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/BookVoiceDN/"
						+ sImageFileName
						+ ".png");
				FileOutputStream fileStream1 = new FileOutputStream(file1);
				imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileStream1);
				fileStream1.close();
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
			}}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverses SaveBookData for the file named by sDownFileName. It reads the Base64 text, decodes
	 * it, decrypts it with a key built the same way from the current line number, and overwrites
	 * the file with the plain text.
	 */
	public void Decrypt() {
		byte[] buff = new byte[1024];
		StringBuilder sb = new StringBuilder();
		try {
			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/BookVoiceDN/"
					+ sDownFileName
					+ ".txt");
			FileInputStream fileStream = new FileInputStream(file);
			while (true) {
				int len = fileStream.read(buff);
				if (len > 0) {
					// Each chunk is decoded on its own. The file holds only Base64 characters, so
					// no character is split across chunks.
					sb.append(new String(buff, 0, len, "euc-kr"));
				} else
					break;
			}
			fileStream.close();
		} catch (Exception e) {
			// 그냥 예외를 넘기도록 한다.
			Log.e("error", "read file error");
		}

		byte[] decodedBytes = null;
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			SecretKeySpec sks = new SecretKeySpec(
					(tm.getLine1Number().replace("+82", "0") + "KEY_SUFFIX_00")
							.getBytes(), "AES");
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, sks);
			// (내가 암호화했던것의 반대로)
			decodedBytes = c.doFinal(Base64.decode(sb.toString().getBytes(),
					Base64.DEFAULT));
		} catch (Exception e) {
			// 그냥 예외를 넘기도록 한다.
			Log.e("decoding", "AES decryption error");
		}
		String sResult = new String(decodedBytes);
		sDownLoadData = sResult;
		try {
			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/BookVoiceDN/"
					+ sDownFileName
					+ ".txt");
			FileOutputStream fileStream = new FileOutputStream(file);
			fileStream.write(sDownLoadData.getBytes());
			fileStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void NotificationShow() {
		String title = "북보이스";
		int NotifiIcon = R.drawable.icon;
		String msg = "[ " + BookMasterName + "]";
		if (tts.isSpeaking()) {
			msg = msg + " 읽는중";
		}
		// A fixed id makes each new notification replace the previous one.
		int NOTISTATUSID = 1;// 통지바 되돌아올수 있는ID
		NotificationManager NotifiMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noti = new Notification(NotifiIcon, null,
				System.currentTimeMillis());
		Intent intent = new Intent(this, ReadBook.class);
		// These flags bring the existing ReadBook back to the top instead of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendintent = PendingIntent.getActivity(this, 0, intent, 0);

		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		noti.setLatestEventInfo(this, title, msg, pendintent);
		NotifiMng.notify(NOTISTATUSID, noti);
	}
}
