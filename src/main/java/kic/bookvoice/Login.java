/*
 * Login screen that gathers an ID and password, checks them against the server's MemberLogin2
 * endpoint and returns the outcome to the caller as a "cwnum" extra via setResult. The caller must
 * pass APISERVER and IsMain extras; IsMain "main" also opens the intro screen and allows
 * auto-login from saved credentials. loginProc shows a progress dialog, runs ProcLogin on a worker
 * thread, then posts to handler, which reads the shared isLogin field to decide the result.
 * Possible results are the member number on success, "0" when offline, "-1" for guest entry and
 * "x" when the user confirms exit.
 */
package kic.bookvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class Login extends Activity {

	ProgressDialog progressDialog;
	private final int PROGRESS_DIALOG = 0;

	Button btnCallCenter, btnLogin, btnMemberRegist, btnNoLogin;
	TextView txtID, txtPWD;
	/**
	 * isLogin holds either the network state from InternetCheck ("13" offline, "0" online) or the
	 * server's rtnValue after ProcLogin.
	 */
	String isLogin = "0", autoLogin = "false", APISERVER = "", IsMain = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		Intent intent = getIntent();
		// The API base comes from the caller, but a successful login saves one built from
		// R.string.SERVERIP instead.
		APISERVER = intent.getStringExtra("APISERVER");
		IsMain = intent.getStringExtra("IsMain");

		// Intro is started on top of this screen, so it is shown first and login is underneath it.
		if (IsMain.equals("main")) {
			Intent intentIntro = new Intent(this, Intro.class);
			startActivity(intentIntro);

		}

		try {
			this.initControls();
		} catch (Exception e) {
		}
	}

	private void initControls() {
		SharedPreferences pref = getSharedPreferences("bookvoice", MODE_PRIVATE);
		// These keys are written by handler after a successful login and drive auto-login below.
		String strLogin = pref.getString("AutoLogin", "").toString();
		String LoginID = pref.getString("LoginID", "").toString();
		String LoginPWD = pref.getString("LoginPWD", "").toString();

		btnCallCenter = (Button) findViewById(R.id.btnCallCenter);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnMemberRegist = (Button) findViewById(R.id.btnMemberRegist);
		btnNoLogin = (Button) findViewById(R.id.btnNoLogin);
		ImageView btnID = (ImageView) findViewById(R.id.btnID);
		ImageView btnPWD = (ImageView) findViewById(R.id.btnPWD);
		txtID = (TextView) findViewById(R.id.txtID);
		txtPWD = (TextView) findViewById(R.id.txtPWD);

		// AutoLogin 선언
		this.autoLogin = "true";

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Trimming is only for the emptiness check; the untrimmed text is what gets
					// sent.
					if (txtID.getText().toString().trim().equals("")
							|| txtPWD.getText().toString().trim().equals("")) {
						MessageBox("로그인",
								"아이디와 비밀번호를 입력해 주세요");
					} else {
						loginProc();
					}
				} catch (Exception ex) {
				}
			}
		});

		// 콜센터 연결
		btnCallCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// has to place the call.
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:15880000"));
					startActivity(intent);
				} catch (Exception ex) {
				}
			}
		});

		// 아이디 입력
		btnID.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					PopID();
				} catch (Exception ex) {
				}
			}

		});

		// 암호 입력
		btnPWD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					PopPWD();
				} catch (Exception ex) {
				}
			}

		});

		// 회원가입 버튼 클릭
		btnMemberRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							Login.this);
					dialog.setTitle("회원 가입");
					dialog.setMessage("회원가입\n\n확인을 누르시면 회원가입 페이지로 이동합니다.");
					dialog.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intentRegist = new Intent(Login.this,
											MemberRegist.class);
									// Passes the same API base on so registration talks to the
									// same server.
									intentRegist.putExtra("APISERVER", APISERVER);
									startActivity(intentRegist);
								}
							});
					dialog.show();
				} catch (Exception ex) {
				}
			}
		});

		// 비회원 로그인
		btnNoLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// InternetCheck overwrites isLogin, so guest entry only proceeds with a connected
				// network and then returns cwnum "-1".
				InternetCheck();
				if (isLogin.equals("13")) {
					MessageBox("알림",
							"인터넷이 되지 않습니다.. \n인터넷연결을 확인후 주세요.");
				} else {
					Intent intent = new Intent(Login.this, Main.class);
					intent.putExtra("cwnum", "-1");
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		// 자동로그인
		if (IsMain.equals("main") && strLogin.equals("true")) {
			// 아이디및 암호 입력후 로그인 실행
			txtID.setText(LoginID);
			txtPWD.setText(LoginPWD);
			// Auto-login takes the same path as the login button but skips the empty-field check.
			loginProc();
		}
	}

	// 로그인 처리
	private void loginProc() {
		try {
			// The dialog stays up until handler dismisses it after the worker finishes.
			showDialog(PROGRESS_DIALOG);
			new Thread(new Runnable() {
				public void run() {
					ProcLogin();
					// The message carries no data; the result travels through the isLogin field.
					Message msg = handler.obtainMessage();
					handler.sendMessage(msg);
				}
			}).start();
		} catch (Exception e) {
		}
	}

	// 로그인 처리
	private void ProcLogin() {
		// Resets isLogin first so a value from an earlier attempt is not reused; if the reply
		// lacks rtnValue, isLogin stays "0" (online) or "13" (offline).
		InternetCheck();
		// 전화 번호를 읽어오기 위함
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Can be null, which the parameter string below turns into an empty hp.
		String hp = tm.getLine1Number();

		ConvertUtil helper = new ConvertUtil();
		// With ID "abc", password "pw" and line number "+8212", this builds
		// "id=abc,pwd=pw,hp=012".
		String Param = "id=" + txtID.getText().toString() + ",pwd="
				+ txtPWD.getText().toString() + ",hp="
				+ (hp == null ? "" : hp.replace("+82", "0"));
		HashMap inData = helper.DownloadAPIData(APISERVER + "MemberLogin2/", Param, "1",
				"Common", "");
		if (inData.containsKey("rtnValue")) {
			isLogin = inData.get("rtnValue").toString();
		}
	}

	// 핸들러
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// "0" covers both a server refusal and a reply without rtnValue while online; ""
			// covers an empty rtnValue.
			if (isLogin.equals("0") || isLogin.equals("")) {
				MessageBox("알림",
						"등록된 사용자가 아닙니다. \n이 메시지가 계속 나올 경우에 인터넷 연결을 확인 하시거나 1588-0000 번으로 연락 바랍니다.\nCode:0");
			} else if (isLogin.equals("13")) {
				// Reached when no network was found and the server gave no other value; the caller
				// gets cwnum "0".
				Intent intent = getIntent();
				intent.putExtra("cwnum", "0");
				setResult(RESULT_OK, intent);
				finish();
			} else if (isLogin.equals("12")) {
				MessageBox("알림",
						"등록된 사용자가 아닙니다. \n이 메시지가 계속 나올 경우에 인터넷 연결을 확인 하시거나 1588-0000 번으로 연락 바랍니다.\nCode:12");
			} else {
				// 로그인 성공시...
				SharedPreferences pref = getSharedPreferences("bookvoice", MODE_PRIVATE);
				// Any value not handled above is taken as the member number and saved as cwnum,
				// along with the credentials that enable auto-login next time.
				SharedPreferences.Editor edit = pref.edit();

				edit.putString("AutoLogin", "true");
				edit.putString("LoginID", txtID.getText().toString());
				edit.putString("LoginPWD", txtPWD.getText().toString());
				edit.putString("cwnum", isLogin);
				edit.putString("APISERVER", "http://" + getString(R.string.SERVERIP) + "/BookVoice/ApiService/");
				edit.commit();
				
				Intent intent = getIntent();
				intent.putExtra("cwnum", isLogin);
				setResult(RESULT_OK, intent);
				finish();
			}
			// Runs for every branch, including those that have already called finish().
			dismissDialog(PROGRESS_DIALOG);
		}
	};

	// 인터넷 체크
	private void InternetCheck() {
		// 인터넷이 연결되었는지 확인
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// 해당 네트워크가 없는 기기에서는 NetworkInfo가 null
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Either Wi-Fi or mobile being connected counts as online.
		boolean isWifiConn = ni != null && ni.isConnected();

		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConn = ni != null && ni.isConnected();

		if (!isWifiConn && !isMobileConn) {
			isLogin = "13";
		} else {
			isLogin = "0";
		}
	}

	// 아이디 입력
	private void PopID() {
		LinearLayout linear = (LinearLayout) View.inflate(this,
				R.layout.popdata, null);
		final EditText txtData = (EditText) linear.findViewById(R.id.txtData);
		final TextView lblData = (TextView) linear.findViewById(R.id.lblData);
		lblData.setText("아이디를 입력 하세요.");

		// Prefills the popup with the current ID so it can be edited rather than retyped.
		if (txtID.getText().toString().length() > 0) {
			txtData.setText(txtID.getText().toString());
		} else {
			txtData.setText("");
		}

		new AlertDialog.Builder(this)
				.setTitle("아이디를 입력 하세요.")
				.setView(linear)
				.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The ID field changes only on confirm; "닫기" leaves it as it was.
								txtID.setText(txtData.getText().toString());
							}
						})
				.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				}).show();
	}

	// 암호입력
	private void PopPWD() {
		LinearLayout linear = (LinearLayout) View.inflate(this,
				R.layout.popdata, null);
		final EditText txtData = (EditText) linear.findViewById(R.id.txtData);
		final TextView lblData2 = (TextView) linear.findViewById(R.id.lblData);
		lblData2.setText("비밀번호를 입력 하세요.");

		if (txtPWD.getText().toString().length() > 0) {
			txtData.setText(txtPWD.getText().toString());
		} else {
			txtData.setText("");
		}

		new AlertDialog.Builder(this)
				.setTitle("비밀번호를 입력 하세요.")
				.setView(linear)
				.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// As with the ID popup, the password field changes only on
								// confirm.
								txtPWD.setText(txtData.getText().toString());
							}
						})
				.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				}).show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		// showDialog caches the managed dialog per ID, so this is built once and reused for later
		// login attempts.
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(Login.this);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("로그인 중입니다..\n\n잠시만 기다려 주세요..");
			return progressDialog;
		default:
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the activity never closes without the confirmation; a confirmed exit
		// returns cwnum "x".
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle("종료");
				dialog.setMessage("종료 하시겠습니까?");
				dialog.setPositiveButton("예",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = getIntent();
								intent.putExtra("cwnum", "x");
								setResult(RESULT_OK, intent);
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
			} catch (Exception ex) {
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void MessageBox(String strTitle, String strContent) {
		// The dialog does not block, so code after a MessageBox call keeps running.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(strTitle);
		bld.setMessage(strContent);
		bld.setIcon(R.drawable.icon_mini);
		bld.setPositiveButton("닫기", null);
		bld.show(); // 메시지 박스를 보여준다
	}

	public void toast(String strContent) {
		// A null message shows as the text "NULL" rather than failing.
		if (strContent == null) {
			strContent = "NULL";
		}
		Toast.makeText(this, strContent.toString(), Toast.LENGTH_LONG).show();
	}
}
