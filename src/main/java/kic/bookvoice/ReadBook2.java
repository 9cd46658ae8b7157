/*
 * Plays an encrypted book aloud with text-to-speech, one paragraph at a time, and shows each
 * paragraph as a page in a page-curl view. Startup reads book data from shared preferences and the
 * intent. The TextToSpeech init callback then decrypts the book file, splits it on SEPARATOR and
 * copies the paragraphs into sCurPageText one message at a time behind a progress popup. Once
 * loading ends, ContinueRead picks a start paragraph from the SQLite reading history, and SetList
 * posts to handlerBook, which turns the page, speaks it and saves progress. Each finished
 * utterance calls SetList again, so reading chains until the last paragraph or a pause. The flags
 * bPause, whereStop, bFinish and bSpeedChange are shared by the buttons, the call listener and the
 * TTS callback to decide whether that chain continues.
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

public class ReadBook2 extends Activity  implements TextToSpeech.OnInitListener {

	// ---------------------------------------------
	static int iTouchCheck = 0;
	private InputMethodManager imm;
	Intent intent;
	/**
	 * These come from intent extras; initControls calls equals on LIST_MODE, so the extra must be
	 * present.
	 */
	String cwnum = "", APISERVER = "";
	Button btnMoney, btnMove, btnPause, btnStart;
	Button btnTTSYes = null, btnTTSNo = null;
	public TextToSpeech tts = null;
	/**
	 * Holds the result of setLanguage from onInit.
	 */
	public int ttsLanguage;
	EditText txtMoveNum;
	TextView txtNum;

	// Controller
	TelephonyManager mTm;
	PowerManager mPm;
	PowerManager.WakeLock mWakeLock;
	/**
	 * sCurPageText holds one decoded paragraph per entry, and its position is the page index;
	 * handlerLoadBook fills it.
	 */
	List<String> sCurPageText, sCurLineText, sNextLineText;
	String sNextPageText;

	// ---------------------------------------------
	public String BookMasterIDX = "", BookMasterName = "", BookKind = "",
			BookMoney = "", BookInfo = "", BookImage = "",
			BookDetailIDX = "", MaxIDX = "";
	/**
	 * Paragraph count: first MaxIDX plus one from preferences, then replaced by the split length
	 * in Decrypt.
	 */
	public int nMaxIDX = 0;

	/**
	 * Speed is kept in tenths of the speech rate; Samsung becomes "yes" only when the Korean voice
	 * is accepted.
	 */
	public String Speed = "", Samsung = "no", LIST_MODE = "";
	public double dSpeed = 0.0;
	/**
	 * bSpeedChange swallows one utterance completion after a move; bFinish blocks all further
	 * speech and chaining.
	 */
	Boolean bSpeedChange = false, bFinish = false;
	/**
	 * 0-based paragraph to show or speak next; after handlerBook speaks a page it points one past
	 * that page.
	 */
	int nBookDetailIDX = 0, MaxLength = 0;

	HashMap map;
	MyDBHelper myhistoryDB;
	/**
	 * Loaded from "ReadSetting" with a default of true; false blocks speech but still allows page
	 * display.
	 */
	Boolean bReadCheck;
	/**
	 * Page number kept by updatePage and shown by handlerLoadBook when a message has arg1 of 2.
	 */
	int iSavedPage = 0;
	@SuppressWarnings({"unused"})
	private CurlView mCurlView;
	private PageProvider mPageprovider;
	/**
	 * bTextLoadOK becomes true only after every paragraph is in sCurPageText; the utterance
	 * listener checks it before chaining.
	 */
	Boolean bTextLoadOK = false, bSample = false;
	String[] downtxt;
	private Button mNextbtn;

	// ---------------------------------------------

	public void onCreate(Bundle savedInstanceState) {
		// Preferences, intent extras and SEPARATOR are read before initControls and before the
		// TextToSpeech is built, because onInit decrypts and splits the book using them. MaxIDX is
		// the last 0-based index, so "9" gives nMaxIDX 10. A non-numeric value throws there, the
		// catch only toasts, and neither the controls nor the TTS get set up.
		super.onCreate(savedInstanceState);

		SharedPreferences pref = getSharedPreferences("bookvoice", MODE_PRIVATE);

		setContentView(R.layout.readbook);

		mTm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mPm = (PowerManager) getSystemService(POWER_SERVICE);
		// Acquired in onResume and released in onPause, so the two calls stay paired across the
		// lifecycle.
		mWakeLock = mPm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "EmptyCar");

		try {
			BookMasterIDX = pref.getString("BookMasterIDX", "0").toString();
			BookMasterName = pref.getString("BookMasterName", "0").toString();
			BookKind = pref.getString("BookKind", "0").toString();
			BookMoney = pref.getString("BookMoney", "0").toString();
			BookDetailIDX = pref.getString("BookDetailIDX", "0").toString();
			BookInfo = pref.getString("BookInfo", "").toString();
			BookImage = pref.getString("BookImage", "").toString();
			MaxIDX = pref.getString("MaxIDX", "0").toString();
			nMaxIDX = Integer.parseInt(MaxIDX) + 1;
			bReadCheck = pref.getBoolean("ReadSetting", true);

			intent = getIntent();
			cwnum = intent.getStringExtra("cwnum");
			APISERVER = intent.getStringExtra("APISERVER");
			LIST_MODE = intent.getStringExtra("LIST_MODE");
			
			SEPARATOR = getString(R.string.pagesepatator);
			
			initControls();

			tts = new TextToSpeech(this, this);
		} catch (Exception ex) {
			toast(ex.toString());
		}
	}

	// -----------------------------------------------------------
	// -----------------------------------------------------------
	// --------------- LOADING 다이얼로그
	// -----------------------------------------------------------
	// -----------------------------------------------------------
	ProgressDialog progressDialog;
	AlertDialog loadingAlert;
	ProgressBar loadingBar;
	TextView loadStatus, txtRegist2;
	private final int PROGRESS_DIALOG = 0, LOADING_DIALOG = 1;
	/**
	 * showDialog calls this only the first time an id is used. LOADING_DIALOG sizes its bar to
	 * nMaxIDX, which by then holds the paragraph count from Decrypt, and shows the popup itself
	 * before returning it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case PROGRESS_DIALOG: {
			progressDialog = new ProgressDialog(ReadBook2.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("데이터를 로드하는 중입니다.");
			dialog = progressDialog;
			break;
		}
		case LOADING_DIALOG: {
			LinearLayout linear = (LinearLayout) View.inflate(ReadBook2.this, R.layout.poploading, null);
			loadingBar = (ProgressBar) linear.findViewById(R.id.loadprogressbar);
			loadStatus = (TextView) linear.findViewById(R.id.loadtxt);
			iMaxProgress = nMaxIDX;
			loadingBar.setMax(iMaxProgress);
			loadStatus.setText(getString(R.string.Loadtxt) + "\n 0 / "+iMaxProgress);
			loadingAlert = new AlertDialog.Builder(ReadBook2.this).setTitle("").setView(linear).show();
			bPopup = true;
			dialog = loadingAlert;
			break;
		}
		default:
			break;
		}
		return dialog;
	}
	
	// -----------------------------------------------------------
	// -----------------------------------------------------------
	// ---------------컨트롤 네팅------------------------------------
	// -----------------------------------------------------------
	// -----------------------------------------------------------
	Boolean bPopup = false;
	private void initControls() {
		Button btnMain = (Button) findViewById(R.id.btnMain);
		btnStart = (Button) findViewById(R.id.btnStart);
		btnPause = (Button) findViewById(R.id.btnPause);
		btnMove = (Button) findViewById(R.id.btnMove);
		btnMoney = (Button) findViewById(R.id.btnMoney);
		sCurPageText = new ArrayList<String>();

		mCurlView = (CurlView) findViewById(R.id.curl);
		mPageprovider = new PageProvider();
		
		txtNum = (TextView) findViewById(R.id.txtNum);
		txtNum.setText("1 / " + nMaxIDX);
		txtMoveNum = (EditText) findViewById(R.id.txtMoveNum);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		// --------------돌아가기 ---------------------
		btnMain.setOnClickListener(new View.OnClickListener() {
			// bFinish is set before stopping, so a completion callback that arrives during
			// shutdown does not chain to the next page.
			public void onClick(View v) {
				if (imm.isActive())
					imm.hideSoftInputFromWindow(txtMoveNum.getWindowToken(), 0);
			
				bFinish = true;
				tts.stop();
				tts.shutdown();
				FinishAndReflash();
			}
		});

		// --------------스타트 ---------------------
		btnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (imm.isActive())
					imm.hideSoftInputFromWindow(txtMoveNum.getWindowToken(), 0);
			
				if(bReadCheck == false){
					MessageBox(
							"책읽기 설정",
							"책읽기 설정이 OFF 상태입니다.\n책읽기를 사용하려면\n메인메뉴 '환경설정'에서 '책읽기'를 'ON' 시켜주세요.");					
				}else{
					// Acts only when not already in "시작". It speaks the paragraph at
					// nBookDetailIDX and then advances the index, as handlerBook does, so the next
					// completion shows the following page.
					if (!bPause.equals("시작")) {
						whereStop = "아님";
						bPause = "시작";
						playBook();
						nBookDetailIDX++;
	
						toast("책읽기  시작");
					}
				}
			}
		});

		// --------------멈춤 ---------------------
		btnPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (imm.isActive())
					imm.hideSoftInputFromWindow(txtMoveNum.getWindowToken(), 0);
			
				if(bReadCheck == false){
					MessageBox(
							"책읽기 설정",
							"책읽기 설정이 OFF 상태입니다.\n책읽기를 사용하려면\n메인메뉴 '환경설정'에서 '책읽기'를 'ON' 시켜주세요.");					
				}else{
					// whereStop "버튼" makes the utterance listener ignore the completion caused by
					// stop. Resetting the index to the visible page makes Start replay that page.
					bPause = "정지";
					whereStop = "버튼";
					tts.stop();
					nBookDetailIDX = mCurlView.getCurrentIndex();
					toast("책읽기  정지");
				}
			}
		});

		// --------------이동 ---------------------
		btnMove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (imm.isActive())
					imm.hideSoftInputFromWindow(txtMoveNum.getWindowToken(), 0);
			
				String strMoveNum = txtMoveNum.getText().toString();

				if (strMoveNum.equals(""))
					toast("이동할 단락 번호를 입력해 주세요");
				else {
					// Five digits at most keeps the number well within int range for parseInt.
					if (strMoveNum.length() > 5) {
						toast("5자리 이하로 입력하세요.");
						txtMoveNum.setText("");
					} else {
						bPause = "정지";
						whereStop = "버튼";
						if (tts.isSpeaking() == true) {
							tts.stop();
							// The completion produced by this stop is swallowed once instead of
							// advancing the page.
							bSpeedChange = true;
						}

						// The user types a 1-based paragraph number, so 3 becomes index 2 while 0
						// stays 0; numbers above nMaxIDX are rejected.
						int nMoveNum = Integer.parseInt(strMoveNum);
						if (nMaxIDX >= nMoveNum) {
							if (nMoveNum >= 1) {
								nMoveNum -= 1;
							}
							// bPause was set to "정지" just above, so this branch always runs:
							// reading restarts at the chosen index and SetList shows and speaks
							// it.
							if (!bPause.equals("시작")) {
								whereStop = "아님";
								bPause = "시작";
								nBookDetailIDX = nMoveNum;
								SetList();
							}
							txtMoveNum.setText("");
						} else {
							toast(BookMasterName + " 책의 최대 단락 번호는 " + MaxIDX
									+ " 입니다.");
						}
					}
				}
			}
		});

		// --------------결제 ---------------------
		if(LIST_MODE.equals("REAL")){
			btnMoney.setVisibility(View.INVISIBLE);
		}

		phoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);

				switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					// Pauses in the same way as the Pause button, but only while speech is
					// playing.
					if (tts.isSpeaking() == true) {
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

		if (mTm != null) {
			// Unregistered again in onDestroy.
			mTm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		// 글꼴설정
		final Button top_image = (Button) findViewById(R.id.top_image);
		// The title button uses the bundled bold Gothic font.
		Typeface face1 = Typeface.createFromAsset(getAssets(),
		  "fonts/NanumGothicBold.ttf");
		Typeface.createFromAsset(getAssets(),
		  "fonts/NanumMyeongjoBold.ttf");
		top_image.setTypeface(face1);
	}
	
	/**
	 * bPause is "시작" while reading runs and "정지" when paused. whereStop is "버튼" after a pause from
	 * a button or a call, which stops the utterance listener from chaining; otherwise it is "아님"
	 * or "없음".
	 */
	private String bPause = "시작", whereStop = "아님";
	PhoneStateListener phoneStateListener;
	
	/**
	 * Speaks the paragraph at nBookDetailIDX and replaces anything queued. It does so only when
	 * reading is enabled, not finished, and bPause is "시작". The index must lie within
	 * sCurPageText, or get throws. BookDetailIDX is passed as the utterance id.
	 */
	@SuppressWarnings("unchecked")
	private void playBook() {
		if ((bReadCheck == false) || (bFinish == true)) {
		} else {
			String ReadTest = sCurPageText.get(nBookDetailIDX);

			if (bPause.equals("시작")) {
				HashMap<String, String> params = new HashMap();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
						BookDetailIDX);
				tts.speak(ReadTest, TextToSpeech.QUEUE_FLUSH, params);
			}
		}
	}

	/**
	 * Posts an empty message to handlerBook from a short-lived thread, so page turning and speech
	 * always run later on the UI thread rather than inside the caller.
	 */
	@SuppressWarnings("unchecked")
	public void SetList() {
		try {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = handlerBook.obtainMessage();
					handlerBook.sendMessage(msg);
				}
			});
			th.start();
		} catch (Exception e) {
		}
	}

	final Handler handlerBook = new Handler() {
		// Shows page nBookDetailIDX and reads the index back from the view. While it is within
		// nMaxIDX, it updates the counter, saves the 1-based number to preferences, speaks the
		// page, moves the index ahead and writes the 0-based page to history. For example, index 4
		// of 10 shows "5 / 10", stores "5" in preferences and "4" in history, and leaves
		// nBookDetailIDX at 5.
		@Override
		public void handleMessage(Message msg) {
			try {
				mCurlView.setCurrentIndex(nBookDetailIDX);
				nBookDetailIDX = mCurlView.getCurrentIndex();
				
				if(nMaxIDX>= (nBookDetailIDX + 1)){
					int nowpage = nBookDetailIDX + 1;
					txtNum.setText(nowpage + " / " + nMaxIDX);
			
					SharedPreferences prefs = getSharedPreferences("bookvoice",
							MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("BookDetailIDX", String.valueOf(nBookDetailIDX+1));
					edit.commit();
			
					playBook(); 
					nBookDetailIDX++;
					SaveReadPage(String.valueOf(mCurlView.getCurrentIndex()));
				}else{
					// In SAMPLE mode with bSample set, reaching the end stops speech and asks for
					// payment instead of resetting the history.
					if(LIST_MODE.equals("SAMPLE")){
						if(bSample){
							MessageBox(
									"결제",
									BookMasterName
											+ " 의 미리듣기가 끝났습니다. \n더 듣고 싶은시면 결제를 진행 해 주세요.");
							toast(BookMasterName
									+ " 의 미리듣기가 끝났습니다. \n더 듣고 싶은시면 결제를 진행 해 주세요.");
							bPause = "정지";
							whereStop = "버튼";
							if (tts.isSpeaking() == true) {
								tts.stop();
							}
						}else{
							// Saving "0" makes ContinueRead start from the top next time without
							// asking.
							SaveReadPage("0");
							
							toast("마지막 단락까지 읽었습니다.");
	
							AlertDialog.Builder dialog = new AlertDialog.Builder(
									ReadBook2.this);
							dialog.setTitle("책읽기 완료");
							dialog.setMessage("'" + BookMasterName
									+ "'\n읽기가 완료되었습니다.");
	
							dialog.setPositiveButton("닫기",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											bFinish = true;
											tts.stop();
											tts.shutdown();
											FinishAndReflash();
										}
									});
							dialog.show();
						}
					}else{
						SaveReadPage("0");
						
						toast("마지막 단락까지 읽었습니다.");
	
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								ReadBook2.this);
						dialog.setTitle("책읽기 완료");
						dialog.setMessage("'" + BookMasterName
								+ "'\n읽기가 완료되었습니다.");
	
						dialog.setPositiveButton("닫기",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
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
	
	/**
	 * Upserts the reading position for BookMasterIDX in BookReadHistoty: it updates sort when a
	 * row matches and inserts one otherwise. myhistoryDB must already exist from ContinueRead. The
	 * helper is closed at the end, and the next getWritableDatabase call opens it again.
	 */
	public void SaveReadPage(String sort){
		SQLiteDatabase db = myhistoryDB.getWritableDatabase();	
		String sQuery = "SELECT * FROM BookReadHistoty where bookidx like ?";
		Cursor cursor = db.rawQuery(sQuery, new String[] { BookMasterIDX });
		cursor.moveToNext();
		if (cursor.getCount() > 0) {
			sQuery = "UPDATE BookReadHistoty SET sort = ? where bookidx like ?";
			db.execSQL(sQuery, new Object[] { sort, BookMasterIDX });
		} else {
			ContentValues row = new ContentValues();
			row.put("bookidx", BookMasterIDX);
			row.put("sort", sort);
			db.insert("BookReadHistoty", null, row);
		}
		cursor.close();										
		
		myhistoryDB.close();
	}
	
	
	/**
	 * Returns RESULT_OK with the launching intent so the calling screen can refresh.
	 */
	public void FinishAndReflash() {
		Intent intent = getIntent();
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void MessageBox(String strTitle, String strContent) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(strTitle);
		bld.setMessage(strContent);
		bld.setIcon(R.drawable.icon_mini);
		bld.setPositiveButton("닫기", null);
		bld.show();
	}

	public void toast(String strContent) {
		// A null message is shown as "NULL" instead of failing.
		Toast.makeText(this, strContent == null ? "NULL" : strContent, Toast.LENGTH_SHORT)
				.show();
	}

	// 키누름
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 백버튼이 눌러지면 정지후 오프.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The Back key stops and shuts down speech and finishes the activity, returning false
			// without passing the key to super.
			bFinish = true;
			tts.stop();
			tts.shutdown();
			FinishAndReflash();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		// Leaving through Home or another app posts a notification that leads back here.
		NotificationShow();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bFinish = true;
		// Shuts down the TTS and stops call-state callbacks so the listener no longer touches this
		// activity.
		tts.shutdown();
		if (mTm != null)
			mTm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();

		mWakeLock.release();
	}

	@Override
	public void onResume() {
		super.onResume();

		mWakeLock.acquire();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// -----------------------------------------------------------
	// -----------------------------------------------------------
	// --------------- TTS쓰레드 시작
	// -----------------------------------------------------------

	@Override
	public void onInit(int status) {
		// Speed is stored in tenths, so "15" gives a rate of 1.5 and the default "10" gives 1.0.
		// Korean is tried first; if its data is missing or unsupported, US English is set instead.
		// The listener and the book loading below run even when initialization failed.
		SharedPreferences pref = getSharedPreferences("bookvoice", MODE_PRIVATE);
		Speed = pref.getString("Speed", "10").toString();
		dSpeed = Double.parseDouble(Speed) / 10;

		if (status == TextToSpeech.SUCCESS) {
			ttsLanguage = tts.setLanguage(Locale.KOREAN);
			tts.setSpeechRate((float) dSpeed);

			if ((ttsLanguage == TextToSpeech.LANG_MISSING_DATA)
					|| (ttsLanguage == TextToSpeech.LANG_NOT_SUPPORTED)) {
				Samsung = "no";
				// 영어 설정.
				Log.e("TAG", "지원안함");
				ttsLanguage = tts.setLanguage(Locale.US);
				Log.e("TAG", "영어설정");
			} else {
				Samsung = "yes";
				Log.e("TAG", "한글설정");
			}
		} else {
			Log.e("TAG", "TTS 초기화 실패");
		}
		
			
		// This runs on a TTS thread, so chaining goes through runOnUiThread. After a move, one
		// completion is swallowed through bSpeedChange. Otherwise SetList shows and speaks the
		// next page, unless reading is finished, paused by a button, or the text is not loaded
		// yet.
		tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
			public void onUtteranceCompleted(final String utteranceId) {
				if (bSpeedChange)
					bSpeedChange = false;
				else {
					if (bFinish == false) {
						runOnUiThread(new Runnable() {
							public void run() {
								
								if (!whereStop.equals("버튼")) { 
									if(bTextLoadOK){
										SetList();
			
										bPause = "시작";
										whereStop = "없음";
									}
								}
							}
						});
					}
				}
			}
		});
		
		// Decrypt must fill downtxt before SetTextList. An empty or failed result shows a failure
		// box, and loading never starts.
		Decrypt();
		if(downtxt == null || downtxt.length < 1){
			MessageBox("책읽기", "책로드실패");
		}else{
			SetTextList();
		}
	}
	
	/**
	 * Picks the starting paragraph from this book's history row, where column 2 holds the saved
	 * 0-based index. "0" starts from the top at once. Any other value asks whether to restart or
	 * resume and shows it 1-based, so a saved "6" is offered as paragraph 7. With no row, reading
	 * starts at the current nBookDetailIDX. Any exception, such as a non-numeric saved value, is
	 * swallowed and nothing starts.
	 */
	public void ContinueRead(){
		try{
			// Creates the helper that SaveReadPage later reuses.
			myhistoryDB = new MyDBHelper(this, "ReadBook.db", 1, getString(R.string.MyHistotyTableCreate), "");
			SQLiteDatabase db = myhistoryDB.getWritableDatabase();
			
			String sQuery = "SELECT * FROM BookReadHistoty where bookidx like ?";			
			Cursor cursor = db.rawQuery(sQuery, new String[] { BookMasterIDX });
			if (cursor.getCount() > 0) {
				String msg;
				cursor.moveToNext();
				if( cursor.getString(2).length() > 0){
					BookDetailIDX = cursor.getString(2);
					if(BookDetailIDX.equals("0")){
						toast(BookMasterName + "를 읽습니다.");
						nBookDetailIDX = 0;
						SetList();
					}else{
						msg = "읽었던 책입니다.\n어디서 부터 듣겠습니까?\n기존에 들었던 단락은\n'" + (Integer.parseInt(BookDetailIDX)+1) + "'단락 입니다.";
						
						// The wording changes to reading instead of listening when the read
						// setting is off.
						if(bReadCheck == false)
							msg = "읽었던 책입니다.\n어디서 부터 읽겠습니까?\n기존에 읽었던 단락은\n'" + (Integer.parseInt(BookDetailIDX)+1) + "'단락 입니다.";
							
						AlertDialog.Builder dialog = new AlertDialog.Builder(ReadBook2.this);
						dialog.setTitle("단락 선택");
						dialog.setMessage(msg);
						dialog.setPositiveButton("처음부터", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								toast(BookMasterName+"를 읽습니다.");
								nBookDetailIDX = 0;
								SetList();
								return;
							}
						});
						
						dialog.setNegativeButton("이어듣기", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								toast(BookMasterName+"를 읽습니다.");
								nBookDetailIDX =  Integer.parseInt(BookDetailIDX);
								SetList();
								return;
							}
						});
						dialog.show();
					}
				}
			} else {
				toast(BookMasterName+"를 읽습니다.");
				SetList();
			}
			cursor.close();
		}catch(Exception e){ }
	}
	// -----------------------------------------------------------
	// -----------------------------------------------------------
	// --------------- 글읽기
	// -----------------------------------------------------------
	// -----------------------------------------------------------
	
	
	
	
	int iMaxProgress = 0, iCurrentProgress = 0;
	/**
	 * A message with arg1 of 1 adds one paragraph and calls SetTextList to post the next. Loading
	 * is therefore a chain of UI-thread messages, and the progress bar redraws between them. When
	 * downtxt is fully copied, the popup closes, the page provider is attached at page 0,
	 * bTextLoadOK is set, and ContinueRead picks the start. A message with arg1 of 2 comes from
	 * updatePage and only refreshes the counter.
	 */
	final Handler handlerLoadBook = new Handler() {
		public void handleMessage(Message msg) {
			try{
				if(msg.arg1 == 1){
					if(iCurrentProgress < downtxt.length){
						sCurPageText.add(downtxt[iCurrentProgress]);
						iCurrentProgress++;
						loadingBar.setProgress(iCurrentProgress);
						loadStatus.setText(getString(R.string.Loadtxt) + "\n " + iCurrentProgress +
								" / "+iMaxProgress);
						SetTextList();
						
					}else{
						// With three paragraphs or fewer, the UI thread sleeps one second before
						// dismissing, so the popup stays visible briefly.
						if(nMaxIDX<=3){
							Thread.sleep(1000);
							dismissDialog(LOADING_DIALOG);
						}else
							dismissDialog(LOADING_DIALOG);
						
						
						// Restores index from the retained configuration object when one exists.
						if (getLastNonConfigurationInstance() != null) {
							index = (Integer) getLastNonConfigurationInstance();
						}
						
						mCurlView.setPageProvider(mPageprovider);
						mCurlView.setSizeChangedObserver(new SizeChangedObserver());
						mCurlView.setCurrentIndex(0);
						mCurlView.setBackgroundColor(0xFF);
						
						bTextLoadOK = true;
						
						ContinueRead();
					 }				 
				}else if(msg.arg1 == 2){
					txtNum.setText((iSavedPage+1)+" / "+nMaxIDX);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Each call requests LOADING_DIALOG, which is created only the first time, and posts one
	 * message with arg1 of 1 through a new thread. handlerLoadBook calls back here until every
	 * paragraph is loaded.
	 */
	@SuppressWarnings("unchecked")
	public void SetTextList(){
		showDialog(LOADING_DIALOG);
		try {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = handlerLoadBook.obtainMessage();
					msg.arg1 = 1;
					handlerLoadBook.sendMessage(msg);
				}
			});
			th.start();
		} catch (Exception e) {
		}
	}	
	
//----------------------------------
	String sMessage = "";
	int iTextSize = 0;
	String DownMaxIDX = "";
	Boolean bDown = false;

	/**
	 * Read from resources in onCreate; Decrypt passes it to String.split, so it is treated as a
	 * regular expression.
	 */
	String SEPARATOR = "";
	/**
	 * Greedy word wrap: words split on single spaces are appended while the measured width stays
	 * within rect.width(); otherwise the line so far is drawn and a new one starts. Line height is
	 * 1.2 times the bounding height of the whole string, so 20 px gives 24 px steps. The first
	 * line begins with a space because line starts empty.
	 */
	public void drawMultilineText(String str, int x, int y, Paint paint, Canvas canvas, int fontSize, Rect rect) { 
		String[] lines = str.split(" "); 
		int lineHeight = (int) (calculateHeightFromFontSize(str, fontSize) * 1.2);
		int yoffset = 0; 
		String line = ""; 
		
		for (int i=0; i<lines.length; i++) {
            if ( calculateWidthFromFontSize(line+" "+lines[i], fontSize) <= rect.width() ){ 
            	line = line+" "+lines[i];
            }else { 
            	canvas.drawText(line, x, y + yoffset, paint); 
            	yoffset += (lineHeight); 
            	line = lines[i]; 
            } 
		} 
		canvas.drawText(line, x, y + yoffset, paint); 
	}
	
	/**
	 * Measures with a fresh Paint set only to the given size, not with the caller's paint.
	 */
	private int calculateWidthFromFontSize(String testString, int currentSize){ 
		Rect bounds = new Rect(); 
		Paint testPaint = new Paint(); 
		testPaint.setTextSize(currentSize); 
		testPaint.getTextBounds(testString, 0, testString.length(), bounds); 
		return (int) Math.ceil(bounds.width()); 
	}
	
	private int calculateHeightFromFontSize(String testString, int currentSize){ 
		Rect bounds = new Rect(); 
		Paint testPaint = new Paint(); 
		testPaint.setTextSize(currentSize); 
		testPaint.getTextBounds(testString, 0, testString.length(), bounds); 
		return (int) Math.ceil(bounds.height()); 
	}
	
	/**
	 * True only when the state is MEDIA_MOUNTED; every other state counts as not writable.
	 */
	public boolean isExternalStorageWriteable() {
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
		}

		return mExternalStorageWriteable;
	}
	String sDownLoadData = "", sDownFileName = "";

	/**
	 * Encrypts sDownLoadData with an AES key built from the phone's line number, with "+82"
	 * replaced by "0", plus a fixed suffix. It Base64-encodes the result and writes it to
	 * BookVoiceDN/sDownFileName.txt on external storage. Decrypt reverses exactly these steps, so
	 * both must build the key the same way. Afterwards it downloads BookImage and saves it as a
	 * PNG beside the text.
	 */
	public void SaveBookData() {
		SecretKeySpec sks = null;

		try {
			TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			String number = tm.getLine1Number(); //( "+82" -> 0 )
			number = number.replace("+82", "0");
			String temp = number + "KEY_SUFFIX_00";
			// AES needs 16, 24 or 32 key bytes; a failure here leaves sks null, the next init
			// throws, and that catch swallows the error.
			sks = new SecretKeySpec((temp).getBytes(), "AES");
		} catch (Exception e) {	}

		byte[] encodedBytes = null;
		try {
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.ENCRYPT_MODE, sks);
			encodedBytes = c.doFinal(sDownLoadData.getBytes());

		} catch (Exception e) {	}

		try { // encrypted --> String
			sDownLoadData = Base64.encodeToString(encodedBytes, Base64.DEFAULT);
			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/BookVoiceDN/"
					+ sDownFileName + ".txt");
			FileOutputStream fileStream = new FileOutputStream(file);
			fileStream.write(sDownLoadData.getBytes());
			fileStream.close();
			
			// image down
			URL url = new URL("http://" + getString(R.string.SERVERIP) + "/" + BookImage);
			URLConnection conn = url.openConnection();
			conn.connect();
			int nSize = conn.getContentLength();
			// Names containing ".bmp" after their first character are not downloaded as an image.
			if(BookImage.indexOf(".bmp")>0){
			}else{
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(),nSize);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 5 decodes at about a fifth of each dimension, so 1000x1500
				// becomes about 200x300.
				options.inSampleSize = 5;
				Bitmap imgBitmap = BitmapFactory.decodeStream(bis, null, options);
				
				bis.close();
	
				// 2. 지정한 곳에 png 파일 생성
				File file1 = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/BookVoiceDN/" + sDownFileName + ".png");
	
				// 3. 비트맵을 png 파일로 저장
				FileOutputStream fOut = new FileOutputStream(file1);
				imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.close();
			}
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	/**
	 * Reads the file at the path in BookInfo as EUC-KR text, Base64-decodes it, and AES-decrypts
	 * it with the same line-number key as SaveBookData. It splits the plaintext on SEPARATOR into
	 * downtxt. nMaxIDX becomes the part count and MaxIDX the last index, so 12 parts give 12 and
	 * "11". A missing file or a failed decryption returns early and leaves downtxt unchanged.
	 */
	public void Decrypt(){
		byte[] buff = new byte[1024];
		StringBuilder sb = new StringBuilder();
		int len;

		try {
			File file = new File(BookInfo);
			if(!file.isFile()){
				toast("읽기 실패");
				return;
			}
			FileInputStream fileStream = new FileInputStream(file);
	
			while( (len = fileStream.read(buff)) > 0 ) {
				sb.append(new String(buff, 0, len, "euc-kr"));
			}
			fileStream.close();
		} catch (Exception e) { Log.e("error", "read file error"); }
	
		SecretKeySpec sks = null;
		byte[] decodedBytes = null;
		try { 
			TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			String number = tm.getLine1Number(); //( "+82" -> 0 )
			number = number.replace("+82", "0");
			String temp = number + "KEY_SUFFIX_00";
			sks = new SecretKeySpec((temp).getBytes(), "AES");  

			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, sks);
	
			decodedBytes = c.doFinal(Base64.decode(sb.toString().getBytes(), Base64.DEFAULT));
		} catch (Exception e) { Log.e("decoding", "AES decryption error"); }
		if (decodedBytes == null) return; // 복호화 실패: 책로드실패
	
		// Converts with the platform default charset, unlike the EUC-KR used to read the file.
		sDownLoadData = new String(decodedBytes);
	
		downtxt = sDownLoadData.split(SEPARATOR);
		nMaxIDX = downtxt.length;
		MaxIDX = String.valueOf(nMaxIDX - 1);
	}
	
	/**
	 * Posts notification id 1, replacing any earlier one, with the book name and a reading mark
	 * while speech is active. Tapping it reopens this activity; SINGLE_TOP with CLEAR_TOP reuses
	 * an existing instance instead of stacking a new one. Auto-cancel removes it on tap.
	 */
	public void NotificationShow() {
		String title = "북보이스";
		int NotifiIcon = R.drawable.icon;
		String msg = "[ " + this.BookMasterName + "]";
		if (tts.isSpeaking())
			msg += " 읽는중";
		int NOTISTATUSID = 1;

		// 가져오기
		NotificationManager NotifiMng = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		// 아이콘과 알림이 발생한 시간을 넣어 생성
		Notification noti = new Notification(NotifiIcon, null, System.currentTimeMillis());

		Intent intent = new Intent(ReadBook2.this, ReadBook2.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pendintent = PendingIntent.getActivity(ReadBook2.this, 0,
				intent, 0);

		noti.flags |= Notification.FLAG_AUTO_CANCEL;

		noti.setLatestEventInfo(ReadBook2.this, title, msg, pendintent);
		NotifiMng.notify(NOTISTATUSID, noti);
	}
	
	// ----------------------------------
	// 글읽기
	// ----------------------------------
	int index;

	/**
	 * Bitmap provider.
	 */
	public class PageProvider implements CurlView.PageProvider {

		// Bitmap resources.
		private int[] mBitmapIds = { R.drawable.intro, R.drawable.intro, R.drawable.intro,R.drawable.intro };

		/**
		 * One page per paragraph, following nMaxIDX.
		 */
		@Override
		public int getPageCount() {
			return nMaxIDX;
		}
		
		public PageProvider() { }

		/**
		 * Fits the drawable inside a 7 px margin and a 3 px grey border, keeps its aspect ratio
		 * and centers it. For a 480x800 page the box is 466x786: a width of 460 is tried first,
		 * and the height takes over only if the scaled height exceeds 780.
		 */
		private Bitmap loadBitmap(int width, int height, int index) {
			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.WHITE); 
			Canvas c = new Canvas(b);

			Drawable d = getResources().getDrawable(mBitmapIds[index]);

			int margin = 7;
			int border = 3;
			Rect r = new Rect(margin, margin, width - margin, height - margin);

			int imageWidth = r.width() - (border * 2);
			int imageHeight = imageWidth * d.getIntrinsicHeight()
					/ d.getIntrinsicWidth();
			if (imageHeight > r.height() - (border * 2)) {
				imageHeight = r.height() - (border * 2);
				imageWidth = imageHeight * d.getIntrinsicWidth()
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
		
		/**
		 * CurlView calls this to render page index. iSavedPage follows forward moves exactly but
		 * steps back only one per call going backward, so saved 5 with index 3 gives 4. Once text
		 * is loaded, it sets nBookDetailIDX to the page and asks for a counter refresh. It then
		 * draws the paragraph, with line breaks removed and wrapped, on the front, and the intro
		 * image on the back.
		 */
		@Override
		public void updatePage(CurlPage page, int width, int height, int index) {
			if(iSavedPage <= index) 
				iSavedPage = index;
			else if(iSavedPage > index)
				iSavedPage--;
			
			if(sCurPageText.size() == 0) 
				return; 
			 
			nBookDetailIDX = index;
			
			Message msg = handlerLoadBook.obtainMessage();
			msg.arg1 = 2;
			handlerLoadBook.sendMessage(msg);
        	
        	Paint paint = new Paint(); 
        	paint.setStyle(Paint.Style.FILL); 
        	paint.setColor(Color.BLACK);
        	int size = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.custom_text_size);
        	// For example, 24 px becomes 22 (22.8 truncated) and 48 becomes 44; sizes from 28 to
        	// 43 stay unchanged.
        	if(size < 28)
        		size = (int)(size-1.2);
        	else if(size > 43)
        		size = size-4;
        	paint.setTextSize(size); 
        	paint.setAntiAlias(true); 
        	
			Bitmap front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(front);
			
			sCurLineText = new ArrayList<String>(); 
			String DisplayStr = sCurPageText.get(index);
			
			DisplayStr = DisplayStr.replace("\n",""); //줄바꿈제거
			 
			Rect rect = new Rect(); 
			rect.left = 0;
			rect.right = width-10;
			rect.top = 0;
			rect.bottom = height;
			
			// The first baseline sits at twice the text size, which leaves a gap at the top.
			drawMultilineText(DisplayStr, 0, size*2, paint, c, size, rect); 
			
			page.setTexture(front, CurlPage.SIDE_FRONT);	
			// Uses entry 2 of mBitmapIds, and every entry names the same drawable.
			Bitmap back = loadBitmap(width, height, 2); 
			page.setTexture(back, CurlPage.SIDE_BACK);
		}

	}

	/**
	 * CurlView size changed observer.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			// Wider than tall shows two pages with 10% side and 5% top and bottom margins;
			// otherwise one page with no margins.
			if (w > h) {
				mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
				mCurlView.setMargins(.1f, .05f, .1f, .05f);
			} else {
				mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
				mCurlView.setMargins(.0f, .0f, .0f, .0f);
			}
		}
	}
}
