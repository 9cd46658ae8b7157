/*
 * Runs the app's home screen: it sets up shared state, then opens Login for a result and acts on
 * the returned member code. onCreate clears the ReStart flag, builds the API base URL and creates
 * a TextToSpeech instance only to check for Korean support. It also checks the app version on a
 * worker thread, opens Login with request code 0 and starts LoginProcess. LoginProcess fetches the
 * latest notice and checks connectivity, then posts to handler, which shows a notice dialog on the
 * UI thread. onActivityResult stores cwnum, which every menu button checks before opening its
 * screen. Settings, flags and the last notice id live in the "bookvoice" SharedPreferences file.
 */
package kic.bookvoice;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnInitListener so the TextToSpeech built in onCreate reports back to onInit with its
 * status.
 */
public class Main extends Activity implements TextToSpeech.OnInitListener {
	/**
	 * Passed to GCMRegistrar.register as the sender id in CallGCM.
	 */
	public static String PROJECT_ID = "YOUR_GCM_PROJECT_ID";
	/**
	 * Static context that is set only inside CallGCM; the upload button's dialog inflates its
	 * layout from it, so that button relies on CallGCM having run after a login result.
	 */
	public static Context mContext = null;
	
    /**
     * Filled by GetVersion from the package info; versionName is compared as an exact string with
     * serverVersionName.
     */
    String versionName = "";
    String versionCode = "";
    String serverVersionName = "";
    
    /**
     * Written by ProcMyInfo on the LoginProcess thread and read by handler on the UI thread after
     * the message is sent.
     */
    String NoticeID = "";
    boolean noticeDisplay = false;
    private Handler mHandler = new Handler();
	/**
	 * Stays "0" until a login result arrives; LoginProcess does its work only while it is "0".
	 * InternetCheck sets it to "13" and onActivityResult sets it to cwnum.
	 */
	String isLogin = "0";
	/**
	 * Empty until Login returns. The buttons treat "0" as logged in without internet and "-1" as
	 * needing member registration, and onActivityResult treats "x" as a request to quit.
	 */
	String cwnum = "";
    /**
     * Base URL for all API calls; it is passed as an extra to every child screen so they use the
     * same server.
     */
    String APISERVER = "";
	String myPosition = "";
	private String Notice_Title = "";

	/**
	 * A full wake lock acquired in onResume and released in onPause, so it is held only while this
	 * screen is in the foreground.
	 */
	PowerManager mPm;
	PowerManager.WakeLock mWakeLock;
    /**
     * Set only by onInit and read in onActivityResult; it stays false until the TTS probe reports
     * success with Korean available.
     */
    boolean bTTSEngine;

	private Intent intent_Service;
	private PendingIntent sender_Service;
	private AlarmManager am = null;

	private String callByService = "";

	public String CAROWNER_LEVEL_01 = "";
	public String CAROWNER_POINT = "0";

	public int ttsLanguage;
	/**
	 * Request code for the TTS settings screen; it differs from 0, so onActivityResult ignores
	 * results from that screen.
	 */
	public static final int TTS_SETTING = 1000;
	public TextToSpeech tts = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences pref = getSharedPreferences("bookvoice", MODE_PRIVATE);
		// Level and point values are only loaded from preferences here; "0" is the point default
		// when nothing is stored.
		CAROWNER_LEVEL_01 = pref.getString("CAROWNER_LEVEL_01", "")
				.toString();
		CAROWNER_POINT = pref.getString("CAROWNER_POINT", "0").toString();
		setContentView(R.layout.main);
        SharedPreferences.Editor edit;
        edit = pref.edit();
        // Clears ReStart before the first onResume, so onResume does not open a second Login on
        // top of the one started below.
        edit.putBoolean("ReStart", false);
        edit.commit();
		
        // Ends in a slash so endpoint names can be appended directly, as in APISERVER +
        // "GetNotice/".
        APISERVER = "http://" + getString(R.string.SERVERIP) + "/BookVoice/ApiService/";
        // Used only as a probe: onInit sets bTTSEngine from it and then shuts it down.
        tts = new TextToSpeech(this, this);
        
		mPm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "bookvoice");

		// Starts the version check now; its network call runs on its own thread, so it does not
		// wait for login.
		GetVersion();

		try {
			// Login is started for request code 0; its cwnum comes back through onActivityResult.
			new Thread(new Runnable()
			{
				public void run()
				{
				 	Intent intentLogin = new Intent(Main.this, Login.class);
				 	intentLogin.putExtra("APISERVER", APISERVER);
				 	intentLogin.putExtra("IsMain", "main");
				 	startActivityForResult(intentLogin, 0);
				}
			}).start();

			// InitControls must run before the buttons are used, and InitProc starts the one-shot
			// LoginProcess thread.
			InitControls();
			InitProc();
		}
		catch(Exception ex) {
			toast(ex.toString());
		}
	}
	
	public void onInit(int status) {
		// bTTSEngine becomes true only when the engine started and setLanguage returned neither
		// LANG_MISSING_DATA nor LANG_NOT_SUPPORTED.
		if(status == TextToSpeech.SUCCESS){
			ttsLanguage = tts.setLanguage(Locale.KOREAN);
			if(ttsLanguage == TextToSpeech.LANG_MISSING_DATA
	    			|| ttsLanguage == TextToSpeech.LANG_NOT_SUPPORTED){
				bTTSEngine = false;
			}else{
				bTTSEngine = true;
			}
        }
		else{
			bTTSEngine = false;
		}
		// The engine is released right after the check, since this screen never speaks through it.
		tts.shutdown();	
	}

	public void CallGCM() { // GCM연동하는 부분
		try {
			mContext = this;

			// checkDevice and checkManifest throw when the device or manifest can't use GCM, and
			// the catch only logs it. The unregister and register calls then request a fresh
			// registration.
			GCMRegistrar.checkDevice(mContext);
			GCMRegistrar.checkManifest(mContext);
			GCMRegistrar.unregister(mContext);
			GCMRegistrar.register(mContext, PROJECT_ID);

			// Registration completes asynchronously, so the id can still be empty here, and in
			// that case register is called a second time.
			if (GCMRegistrar.getRegistrationId(mContext).equals("")) {
				GCMRegistrar.register(mContext, PROJECT_ID);
			}
		} catch (Exception e) {
			Log.i("CallGCM", e.getMessage());
		}
	}

	public void InitControls() {
		Button btnMain0 = (Button) findViewById(R.id.btnMain0);
		Button btnMain1 = (Button) findViewById(R.id.btnMain1);
		Button btnMain2 = (Button) findViewById(R.id.btnMain2);
		Button btnMain3 = (Button) findViewById(R.id.btnMain3);
		Button btnMain4 = (Button) findViewById(R.id.btnMain4);
		Button btnMain5 = (Button) findViewById(R.id.btnMain5);
		Button btnAD = (Button) findViewById(R.id.btnAD);

        // The registration notice is blocked only for "0", so "-1" users can still read it.
        btnMain0.setOnClickListener(new View.OnClickListener() { // 시각장애등록
            @Override
            public void onClick(View v) {
                if (cwnum.equals("0")) {
                    MessageBox("알림", "인터넷이 연결되지 않아\n로그인이 되지 않은 상태입니다.\n책읽기 기능만 가능합니다.\n인터넷 연결 확인후\n로그인해주세요.");
                    return;
                }
				StringBuilder sb = new StringBuilder();
				sb.append("북보이스는 시각 장애인들을 위하여 모든 서비스를 무료로 제공하고 있습니다. \n시각 장애인증 사본을 저희 콜센터로 보내 주시면 바로 처리 해 드립니다. \n\n문의 전화번호 : 0000-0000 ");
				MessageBox("시각장애인 무료 제공", sb.toString());
            }
        });

		// Opens the bookcase in SAMPLE mode, which is blocked offline but allowed for unregistered
		// users.
		btnMain1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cwnum.equals("0")) {
					MessageBox("알림", "인터넷이 연결되지 않아\n로그인이 되지 않은 상태입니다.\n책읽기 기능만 가능합니다.\n인터넷 연결 확인후\n로그인해주세요.");
					return;
				}
				Intent intent = new Intent(Main.this, BookCase.class);
				intent.putExtra("cwnum", cwnum);
				intent.putExtra("APISERVER", APISERVER);
				intent.putExtra("LIST_MODE", "SAMPLE");
				startActivity(intent);
			}
		});

		// Book reading has no "0" check, which matches the offline message saying only reading is
		// available. Only "-1" is diverted to the registration prompt.
		btnMain2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cwnum.equals("-1")) {
		 	    	AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
		 	    	dialog.setTitle("로그인 필요");
		 	    	dialog.setMessage("'책읽기'는 로그인이 필요한 서비스 입니다.\n회원가입후 사용가능합니다.\n회원가입을 하시겠습니까?");
		 	    	dialog.setPositiveButton("예", new DialogInterface.OnClickListener() {
		 	            @Override
		 	            public void onClick(DialogInterface dialog, int which) {
		 	            	// Opens registration with bMiddle set and finishes this screen, so the
		 	            	// user returns through a new start rather than to this instance.
		 	            	Intent intentRegist = new Intent(Main.this, MemberRegist.class);
		 	        		intentRegist.putExtra("APISERVER", APISERVER);
		 	        		intentRegist.putExtra("bMiddle", true);
		 	        		startActivity(intentRegist);
		 	        		finish();
		 	            }
		 	        });
		 	    	dialog.setNegativeButton("아니오", new DialogInterface.OnClickListener() {			
		 				@Override
		 				public void onClick(DialogInterface dialog, int which) {
		 				}
		 			});
		 	    	dialog.show();
				}
				else {
					Intent intent = new Intent(Main.this, DownBookList.class);
					intent.putExtra("cwnum", cwnum);
					intent.putExtra("APISERVER", APISERVER);
					intent.putExtra("LIST_MODE", "REAL");
					// Opens the full download list in REAL mode, with the kind extra set to the
					// all-categories value.
					intent.putExtra("kind", "전체");
					startActivity(intent);
				}
			}
		});

		// Payment is blocked for both "0" and "-1"; only a logged-in member code reaches
		// BookPoint.
		btnMain3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cwnum.equals("0")) {
					MessageBox("알림", "인터넷이 연결되지 않아\n로그인이 되지 않은 상태입니다.\n책읽기 기능만 가능합니다.\n인터넷 연결 확인후\n로그인해주세요.");
					return;
				} else if(cwnum.equals("-1")) {
		 	    	AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
		 	    	dialog.setTitle("로그인 필요");
		 	    	dialog.setMessage("'결제'는 로그인이 필요한 서비스 입니다.\n회원가입후 사용가능합니다.\n회원가입을 하시겠습니까?");
		 	    	dialog.setPositiveButton("예", new DialogInterface.OnClickListener() {
		 	            @Override
		 	            public void onClick(DialogInterface dialog, int which) {
		 	            	Intent intentRegist = new Intent(Main.this, MemberRegist.class);
		 	        		intentRegist.putExtra("APISERVER", APISERVER);
		 	        		intentRegist.putExtra("bMiddle", true);
		 	        		startActivity(intentRegist);
		 	        		finish();
		 	            }
		 	        });
		 	    	dialog.setNegativeButton("아니오", new DialogInterface.OnClickListener() {			
		 				@Override
		 				public void onClick(DialogInterface dialog, int which) {
		 				}
		 			});
		 	    	dialog.show();
				}
				else {
					Intent intent = new Intent(Main.this, BookPoint.class);
					intent.putExtra("cwnum", cwnum);
					intent.putExtra("APISERVER", APISERVER);
					startActivity(intent);
				}
			}
		});

		btnMain4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cwnum.equals("0")) {
					MessageBox("알림", "인터넷이 연결되지 않아\n로그인이 되지 않은 상태입니다.\n책읽기 기능만 가능합니다.\n인터넷 연결 확인후\n로그인해주세요.");
					return;
				}

				Intent intent = new Intent(Main.this, Config.class);
				intent.putExtra("cwnum", cwnum);
				intent.putExtra("APISERVER", APISERVER);
				startActivity(intent);
			}
		});

		// Upload checks the login state first and then external storage. An explanation dialog is
		// shown before UploadBook opens, and only its confirm button starts the upload screen.
		btnMain5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cwnum.equals("0")) {
					MessageBox("알림", "인터넷이 연결되지 않아\n로그인이 되지 않은 상태입니다.\n책읽기 기능만 가능합니다.\n인터넷 연결 확인후\n로그인해주세요.");
				} else if(cwnum.equals("-1")) {
		 	    	AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
		 	    	dialog.setTitle("로그인 필요");
		 	    	dialog.setMessage("'작품등록'은 로그인이 필요한 서비스 입니다.\n회원가입후 사용가능합니다.\n회원가입을 하시겠습니까?");
		 	    	dialog.setPositiveButton("예", new DialogInterface.OnClickListener() {
		 	            @Override
		 	            public void onClick(DialogInterface dialog, int which) {
		 	            	Intent intentRegist = new Intent(Main.this, MemberRegist.class);
		 	        		intentRegist.putExtra("APISERVER", APISERVER);
		 	        		intentRegist.putExtra("bMiddle", true);
		 	        		startActivity(intentRegist);
		 	        		finish();
		 	            }
		 	        });
		 	    	dialog.setNegativeButton("아니오", new DialogInterface.OnClickListener() {			
		 				@Override
		 				public void onClick(DialogInterface dialog, int which) {
		 				}
		 			});
		 	    	dialog.show();
				}
				else if(isExternalStorageWriteable()) {
					new AlertDialog.Builder(Main.this)
					.setTitle("작품등록 설명")
					.setView(LayoutInflater.from(mContext).inflate(R.layout.popupload, null))
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {
		 	        	public void onClick(DialogInterface dialog, int whichButton) {
		 	        		Intent intent = new Intent(Main.this, UploadBook.class);
		 	        		intent.putExtra("cwnum", cwnum);
		 	        		intent.putExtra("APISERVER", APISERVER);
		 	        		startActivity(intent);
		 	        	}
		 	        }).show();
				}
				else {
					MessageBox("알림", "현재 외부 저장소가\n사용가능하지 않습니다.");
				}
			}
		});

		btnAD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens another app's store listing through a market: URI, and works in every
				// login state.
				Uri uri = Uri.parse("market://details?id=ktc.KTC_Driver");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	/**
	 * A Thread can be started only once, so a second InitProc call throws
	 * IllegalThreadStateException.
	 */
	public void InitProc() {
		LoginProcess.start();
	}
	
	/**
	 * Created when Main is constructed, but it runs only when InitProc starts it.
	 */
	private Thread LoginProcess = new Thread() {
		public void run() {
			try {
				if(isLogin.equals("0")) {
					// Waits one second before the network work; the check above means nothing runs
					// once a login result has already set isLogin.
					sleep(1000);

					ProcLogin();
					// The message carries no data; handler only reads noticeDisplay and
					// Notice_Title, which ProcMyInfo set just before.
					Message msg = handler.obtainMessage();
					handler.sendMessage(msg);
				}
			}
			catch (final Exception e) {
				// A Toast must be shown from the UI thread, so the exception text is passed
				// through runOnUiThread.
				runOnUiThread(new Runnable() { public void run() { toast(e.toString()); } });
			}
		}
	};

	/**
	 * Fetches the notice first and checks connectivity second, so the notice request is sent even
	 * when no network is connected.
	 */
	private void ProcLogin() {
		// ////////////////////////////////////////////////////////////////
		// 공지사항 확인
		// //////////////////////////////////////////////////////////////////
		ProcMyInfo();

		// ////////////////////////////////////////////////////////////////
		// 인터넷 연결 체크
		// //////////////////////////////////////////////////////////////////
		InternetCheck();
	}

	/**
	 * Created on the main thread while Main is constructed, so handleMessage runs there and can
	 * show dialogs.
	 */
	final Handler handler = new Handler() {
	    public void handleMessage(Message msg){
        	if (noticeDisplay) {
	        	AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
	        	dialog.setTitle("공지사항");
	        	dialog.setMessage("새로운 공지사항이 있습니다.\n확인해 주세요.\n\n제목 : " + Notice_Title);
	        	dialog.setPositiveButton("공지사항 보기", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	// Opens the notice screen with the same member code and server as the
	                	// other screens.
	                	Intent intent = new Intent(Main.this, Config1.class);
	                	intent.putExtra("cwnum", cwnum);
	                	intent.putExtra("APISERVER", APISERVER);
	                	startActivity(intent);
	                }
	            });
	        	dialog.setNegativeButton("닫기", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	        	dialog.show();
        	}
	    }
	};

	/**
	 * Its only effect is setting isLogin to "13" when neither Wi-Fi nor mobile data is connected.
	 */
	private void InternetCheck() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// 해당 네트워크가 없는 기기에서는 NetworkInfo가 null
		boolean isWifiConn = ni != null && ni.isConnected();
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConn = mobileInfo != null && mobileInfo.isConnected();

		if(!isWifiConn && !isMobileConn) {
			isLogin = "13";
		}
	}

	private void ProcMyInfo() {
		ConvertUtil helper = new ConvertUtil();
		// The member index is fixed at 1, so every user gets the same latest notice.
		String Param = "Member_IDX=" + 1;
		HashMap<String, String> map = helper.DownloadAPIData(APISERVER + "GetNotice/", Param, "1", "Common", "");
		// rtnValue carries the notice id and errorMsg carries its title; when rtnValue is missing,
		// nothing changes and no dialog appears.
		if (map.containsKey("rtnValue")) {
			NoticeID = map.get("rtnValue").toString();
			Notice_Title = map.get("errorMsg").toString();
			String oldNoticeID = getSharedPreferences("bookvoice", MODE_PRIVATE).getString("NoticeID", "0").toString();
			// A notice is shown once per new id: with "5" stored and "6" received, the dialog
			// appears and "6" is saved, so the next launch sees the same id and stays quiet. The
			// "0" default makes any first id count as new.
			if(!NoticeID.equals(oldNoticeID)){
				noticeDisplay = true;
			}

			SharedPreferences prefs = getSharedPreferences("bookvoice", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("NoticeID", NoticeID);
			edit.commit();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Only a successful result for request 0 (Login) is handled; results for TTS_SETTING
			// and cancelled logins are ignored.
			if (resultCode == RESULT_OK && requestCode == 0) {
				cwnum = data.getStringExtra("cwnum");
				isLogin = cwnum;

		        // "x" closes the app. Any other code registers for GCM, starts the older-package
		        // check and, if needed, prompts about TTS.
		        if (cwnum.equals("x")) {
					finishApp();
		        }
		        else {
			        CallGCM();
			        DeleteBeforeVersion();
			        
			        if(!bTTSEngine) {
			        	// The prompt appears only while the probe failed and the user has not
			        	// opted out through TTSUseNotice.
			        	if(!getSharedPreferences("bookvoice", MODE_PRIVATE).getBoolean("TTSUseNotice", false)) {
			        		AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
				        	dialog.setTitle("TTS설정");
				        	dialog.setMessage("한글 TTS 설정이 아닙니다.\n환경설정 -> 언어 및 입력 -> 음성으로 읽어주기\nTTS를  'Google TTS', '삼성TTS', 'LG TTS' 중 한국어로 설정해주세요.\n지금 설정하시겠습니까?");
				        	dialog.setPositiveButton("예", new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									// Opens the system TTS settings by action string in a new
									// task.
									intent.setAction("com.android.settings.TTS_SETTINGS");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivityForResult(intent, TTS_SETTING);
				                }
				            });
				        	dialog.setNegativeButton("아니오", new DialogInterface.OnClickListener() {			
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// On API 15 or later the user is offered the TTS download;
									// this screen is finished before the store listing opens.
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							        	AlertDialog.Builder dialog2 = new AlertDialog.Builder(Main.this);
							        	dialog2.setTitle("TTS다운로드");
							        	dialog2.setMessage("Google TTS 한국어 사용가능 모델입니다.\nGoogle TTS를 지금 다운로드합니다.");
							        	dialog2.setPositiveButton("확인", new DialogInterface.OnClickListener() {			
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
												Uri uri = Uri.parse("market://details?id=com.google.android.tts");
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												startActivity(intent);
											}
										});
							        	dialog2.show();
									}
									else {
										AlertDialog.Builder dialog2 = new AlertDialog.Builder(Main.this);
										dialog2.setTitle("TTS설정");
										dialog2.setMessage("한국어 TTS기능을 사용할 수 없습니다.\n앞으로 TTS사용 알림을 표시하지 않습니까?");
										// "예" stores TTSUseNotice as true, which silences the
										// prompt at every later login; "아니오" keeps it false.
										dialog2.setPositiveButton("예", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												SharedPreferences pref = getSharedPreferences("bookvoice", MODE_PRIVATE);
												SharedPreferences.Editor edit;
												edit = pref.edit();
												edit.putBoolean("TTSUseNotice", true);
												edit.commit();
											}
										});
										dialog2.setNegativeButton("아니오", new DialogInterface.OnClickListener() {			
											@Override
											public void onClick(DialogInterface dialog, int which) {
												SharedPreferences pref = getSharedPreferences("bookvoice", MODE_PRIVATE);
												SharedPreferences.Editor edit;
												edit = pref.edit();
												edit.putBoolean("TTSUseNotice", false);
												edit.commit();
											}
										});
										dialog2.show();
									}
								}
							});
				        	dialog.show();
			        	}
			        }
		        }
			}
		} catch (Exception e) {
		}
	}
	
	public void MessageBox(String strTitle, String strContent) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(strTitle);
		bld.setMessage(strContent);
		bld.setIcon(R.drawable.icon_mini);
		// A null listener makes the button simply dismiss the dialog.
		bld.setPositiveButton("닫기", null);
		bld.show();
	}

	public void toast(String strContent) {
		// Substitutes "NULL" so a null message, such as a null exception text, still displays.
		Toast.makeText(this, strContent == null ? "NULL" : strContent.toString(), Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so the activity closes only if the user confirms
		// with "예".
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
				dialog.setTitle("종료");
				dialog.setMessage("종료 하시겠습니까?");
				dialog.setPositiveButton("예",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finishApp();
							}
						});
				dialog.setNegativeButton("아니오",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						});

				dialog.show();
			} catch (Exception e) {
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	public void finishApp() {
		try {
			toast("종료합니다");
			finish();
		} catch (Exception e) {
		}
	}

	public void requestKillProcess(Context context) {
		// Below Froyo the package is restarted at once. Otherwise a named thread polls running
		// processes until this app's process importance is IMPORTANCE_BACKGROUND or higher (larger
		// values mean less important), then calls restartPackage.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(this.getPackageName());
		} else {
			final Context fContext = context;
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					String processName = "";
					Boolean isCheck = true;
					int importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
					ActivityManager am = (ActivityManager) fContext
							.getSystemService(Context.ACTIVITY_SERVICE);
					processName = getApplicationInfo().processName;
					while (isCheck) {
						List<ActivityManager.RunningAppProcessInfo> l = am
								.getRunningAppProcesses();
						Iterator<ActivityManager.RunningAppProcessInfo> i = l
								.iterator();
						while (i.hasNext()) {
							ActivityManager.RunningAppProcessInfo info = i
									.next();
							if (info.processName.equals(processName)) {
								if (info.importance >= importance) {
									am.restartPackage(getPackageName());
									isCheck = false;
								} else {
									// While the process is still more important than background,
									// the thread yields and re-polls the process list.
									Thread.yield();
								}
								break;
							}
						}
					}
				}
			}, "Process Killer");
			th.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Starts the process-kill routine after the normal teardown.
		requestKillProcess(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the acquire in onResume, so the lock is held only between resume and pause.
		mWakeLock.release();
	}
	
	@Override
	public void onResume() {
		SharedPreferences pref = getSharedPreferences("bookvoice", MODE_PRIVATE);
		SharedPreferences.Editor edit;
		// When the stored ReStart flag is true, it is cleared and Login is opened again with
		// request 0, so a new cwnum comes back through onActivityResult.
		if(pref.getBoolean("ReStart", false)) {
			edit = pref.edit();
			edit.putBoolean("ReStart", false);
			edit.commit();
			final Intent intentLogin = new Intent(Main.this, Login.class);
			intentLogin.putExtra("APISERVER", APISERVER);
			intentLogin.putExtra("IsMain", "main");
			startActivityForResult(intentLogin, 0);
		}

		super.onResume();
		mWakeLock.acquire();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	private void GetVersion() {
	    try {
	        versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	        // Calls getPackageInfo a second time to read the version code as a string.
	        versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
	        
	        toast("Book Voice Version: " + versionName);

			new Thread(new Runnable() { public void run() {
			ConvertUtil helper = new ConvertUtil();
			String Param = "code=new_bookvoice";
			// The server is asked about the given code, and its reply map is read on the UI thread
			// because that block shows a dialog.
			final HashMap<String, String> map = helper.DownloadAPIData(APISERVER + "ApplicationVersion/", Param, "1", "ApplicationVersion", "");
			runOnUiThread(new Runnable() { public void run() {
			if (map.containsKey("versionName")) {
				serverVersionName = map.get("versionName").toString();
				// Any string difference prompts an update, such as "1.2" versus "1.2.0", whether
				// the server version is newer or older.
				if (!serverVersionName.equals(versionName)) {
		        	AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
		        	dialog.setTitle("최신 버전이 아닙니다.");
		        	dialog.setMessage("업데이트가 필요합니다.\n확인을 누르시면 마켓으로 이동합니다.\n이동 후 '업데이트' 를 눌러주세요.");
		        	dialog.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	// Finishes this screen, then opens this app's own store listing.
		                	finishApp();
		        			Uri uri = Uri.parse("market://details?id=kic.bookvoice");
		        			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        			startActivity(intent);
		                }
		            });
		        	dialog.show();
				}
			}
			}});
			}}).start();
	    }
	    catch(PackageManager.NameNotFoundException e) {
	    }
	}
	
	public boolean isExternalStorageWriteable() {
	    String state = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED counts; a read-only mount or a missing card returns false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	private void DeleteBeforeVersion() {
		// The package query runs on a worker thread and the dialog is posted back to the UI
		// thread.
		new Thread(new Runnable() {
			public void run() {
				if(IsBeforePackage()) {
					runOnUiThread(
						new Runnable() {
							public void run() {
								AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
								// The dialog cannot be cancelled, so its only exit is the button
								// that opens the system uninstall screen for the older package.
								dialog.setCancelable(false);
					        	dialog.setTitle("이전 버전 삭제");
					        	dialog.setMessage("이전 버전 앱이 확인 되었습니다.\n삭제해주시기 바랍니다.");
					        	dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					                @Override
					                public void onClick(DialogInterface dialog, int which) {
					                	startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "ktc.bookvoice", null)));
					                }
					            });
								dialog.show();
							}
						}
					);
				}
			}
		}).start();
	}
	
	private boolean IsBeforePackage() { // 이전 버전 앱(ktc.bookvoice) 설치 여부 확인
		final PackageManager pkgMgr = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Only packages with a launcher activity are found; the sort by display name does not
		// change whether a match is found.
		List<ResolveInfo> mApps = pkgMgr.queryIntentActivities(mainIntent, 0);
		Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(pkgMgr));

		for (int i = 0; i < mApps.size(); i++) {
			if (mApps.get(i).activityInfo.packageName.equals("ktc.bookvoice")) {
				return true;
			}
		}
		return false;
	}
}
