/*
 * Collects an ID, password and name through popup dialogs, requires the terms-agreement toggle to
 * be on, and then sends the three values to the registration API on a worker thread. onCreate
 * reads the API base URL and the bMiddle flag from the launching intent, and InitControls then
 * wires every button and image to its handler. Completing runs RequestProcess, then RegistMember
 * off the UI thread, then returns to the UI thread for a toast and, on success, RegistConform. The
 * three member TextViews are the shared state: the popups write them, and the request and summary
 * read them.
 */
package kic.bookvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class MemberRegist extends Activity {
	/**
	 * Hold the ID, password and name. Only the confirm buttons of PopData1, PopData2 and PopData3
	 * write them, and RegistMember and RegistConform read them.
	 */
	TextView txtMember1;
	TextView txtMember2;
	TextView txtMember3;
	
	String cwnum = "";
	/**
	 * Base URL from the intent; RegistMember appends the command name and a slash directly to it.
	 */
	String APISERVER = "";
	/**
	 * When true, a successful registration also stores the ReStart flag and returns to Main.
	 */
	Boolean bMiddle = false;
	/**
	 * 1 while the terms agreement is checked, 0 otherwise; RequestProcess only calls the API when
	 * it is 1.
	 */
	public int Conform1 = 0;
	/**
	 * Error text from the last API reply. It is written on the worker thread and appended to the
	 * failure toast on the UI thread.
	 */
	String strMsg = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.memberregist);
        
        // Any exception during intent reading or control setup is shown as a toast rather than
        // crashing, and any control after the failing step stays unwired.
        try {
			Intent intent = getIntent();
			APISERVER = intent.getStringExtra("APISERVER"); 
			bMiddle = intent.getBooleanExtra("bMiddle", false);
			InitControls();
        } catch (Exception expt) {
			toast(expt.toString());
		}
    }
    
    public void InitControls()
    {
    	 final Button btnBack = (Button)findViewById(R.id.btnMain);
    	 // The off and on buttons overlay each other as one checkbox: exactly one is visible at a
    	 // time. They are final so that each listener can toggle the other.
    	 final Button btnChk1_off = (Button)findViewById(R.id.btnChk1_off);
    	 final Button btnChk1_on = (Button)findViewById(R.id.btnChk1_on);
		 final Button btnComplet = (Button)findViewById(R.id.btnComplet);
		 final Button btnCancel = (Button)findViewById(R.id.btnCancel);
    	final Button btnView1 = (Button)findViewById(R.id.btnView1);
    	 
    	// 뒤로가기
		 btnBack.setOnClickListener(new View.OnClickListener()
		 {
				public void onClick(View v) {
					// 현재 Activity 종료
					finish();
				}
		 });
	
		// 완료
		 btnComplet.setOnClickListener(new View.OnClickListener()
		 {
				public void onClick(View v) {
					// 완료
					RequestProcess();
				}
		 });
		 
		 // 취소
		 btnCancel.setOnClickListener(new View.OnClickListener()
		 {
				public void onClick(View v) {
					// 현재 Activity 종료
					finish();
				}
		 });
		 
		 // 이용약관 동의
		 btnChk1_off.setOnClickListener(new View.OnClickListener()
		 {
				public void onClick(View v) {
					// Showing "on" and hiding "off" marks agreement, and Conform1 mirrors the
					// visible state.
					btnChk1_on.setVisibility(View.VISIBLE);
					btnChk1_off.setVisibility(View.INVISIBLE);
					Conform1 = 1;
				}
		 }); 
		 
		 btnChk1_on.setOnClickListener(new View.OnClickListener()
		 {
				public void onClick(View v) {
					
					btnChk1_on.setVisibility(View.INVISIBLE);
					btnChk1_off.setVisibility(View.VISIBLE);
					Conform1 = 0;
				}
		 });
		 
		 
		 // 약관보기
		 btnView1.setOnClickListener(new View.OnClickListener()
		 {
				public void onClick(View v) {
					
					// A fresh layout is inflated on every tap, so each tap builds a new dialog
					// filled with the terms text from the string resource.
					LinearLayout linear = (LinearLayout) View.inflate(MemberRegist.this, R.layout.popdialog_member, null);
					
					final EditText txtData = (EditText)linear.findViewById(R.id.txtData);
					final TextView lblData = (TextView) linear.findViewById(R.id.lblData);
					lblData.setText("가입동의 약관");
					txtData.setText(R.string.agreement_string);
					
					new AlertDialog.Builder(MemberRegist.this)
					.setTitle("가입동의 약관")
					.setView(linear)
					.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) {
				    		
						}
					}).show();
				}
		 });
		 
		 
		 ///////////// 데이터 입력 담당 /////////////////////////////////
		 
		// 이미지 데이터한개
		ImageView imgBtn1 = (ImageView)findViewById(R.id.imgBtn1);
		
		// 이미지 데이터한개
		ImageView imgBtn2 = (ImageView)findViewById(R.id.imgBtn2);
		
		// 이미지 데이터한개
		ImageView imgBtn3 = (ImageView)findViewById(R.id.imgBtn3);
		
		// 데이터 입력받기1
		imgBtn1.setOnClickListener(new View.OnClickListener()
		 {
				// Each image opens the input dialog for one field: 1 for the ID, 2 for the
				// password, 3 for the name.
				public void onClick(View v) {
					PopData1();
				}
		 });
		
		// 데이터 입력받기2
		imgBtn2.setOnClickListener(new View.OnClickListener()
		 {
				public void onClick(View v) {
					PopData2();
				}
		 });
		
		// 데이터 입력받기3
		imgBtn3.setOnClickListener(new View.OnClickListener()
		 {
				public void onClick(View v) {
					PopData3();
				}
		 });
		
		 
		 // 데이터 TEXT
		
		 txtMember1 = (TextView)findViewById(R.id.txtMember1);
		 txtMember2 = (TextView)findViewById(R.id.txtMember2);
		 txtMember3 = (TextView)findViewById(R.id.txtMember3);
		 
		 
		 /////////////////// 세팅 자동 /////////////////////////
		 
		 try {
				// 핸드폰 번호 가져오기
				TelephonyManager systemService = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
				// Reading the line number can throw, for example without permission. The catch
				// below only logs the exception, so setup continues.
				String telNumber = systemService.getLine1Number();
				Log.i("MemberRegist", telNumber);
				
				// 만약 +82가 붙어 있다면 +82 버리고 0을 더붙임
				if (telNumber.subSequence(0, 1).equals("+"))
					telNumber = "0" + telNumber.substring(3);
		} catch (Exception e) {
			Log.i("MemberRegist", e.toString());
		}
			
		
		 
		 /////////////////////////////////////////////////////
		 
		 //////////// 디자인 모드에 따라서 변경되는 부분 +++++++++++++++++++++++
		 
		 Button top_image = (Button)findViewById(R.id.top_image);
		 // One typeface is loaded from assets and applied to the header, buttons and all text
		 // views. A missing asset throws, which the try in onCreate catches.
		 Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/NanumGothicBold.ttf");
		 
		 top_image.setTypeface(tf);
		 
		 TextView textView1 = (TextView)findViewById(R.id.textView1);
		 TextView textView2 = (TextView)findViewById(R.id.textView2);
		 TextView textView3 = (TextView)findViewById(R.id.textView3);
		 TextView textView4 = (TextView)findViewById(R.id.textView4);
		 TextView textView5 = (TextView)findViewById(R.id.textView5);
		 
		 btnComplet.setTypeface(tf);
		 btnCancel.setTypeface(tf);
		 
		 txtMember1.setTypeface(tf);
		 txtMember2.setTypeface(tf);
		 txtMember3.setTypeface(tf);
		 textView1.setTypeface(tf);
		 textView2.setTypeface(tf);
		 textView3.setTypeface(tf);
		 textView4.setTypeface(tf);
		 textView5.setTypeface(tf);
		 
    }
    
    // 완료 처리
    private void RequestProcess()
    {
    
        // "예" checks the agreement and then runs the network call on a new thread. "아니오" finishes
        // the whole activity, not just the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(MemberRegist.this);
        dialog.setTitle("회원 가입 등록");
        dialog.setMessage("회원가입 등록을 하시겠습니까?");
        
        dialog.setPositiveButton("예", new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
            		
            	if (Conform1 == 1)
            	{
            		new Thread(new Runnable() { public void run() {
            		// RegistMember runs off the UI thread, and its result is handed back through
            		// runOnUiThread because toasts and dialogs must be shown on the UI thread.
            		final String rtnValue = RegistMember();
            		runOnUiThread(new Runnable() { public void run() {
            	// "SUCCESS" leads to the summary dialog. "3" is RegistMember's local code for an
            	// empty field. Anything else, including "" when the reply has no rtnValue, is
            	// reported as a failure with strMsg appended.
            	if (rtnValue.equals( "SUCCESS")) {
    				toast("회원 가입 등록이 성공적으로 이루어 졌습니다.");
    				
    				RegistConform();
    			} else if(rtnValue.equals("3")){
    				toast("ID, 비밀번호, 이름은 필수입니다.");
    			} else {
    				toast("등록에 실패 했습니다. \n" + strMsg);
				}
            		}});
            		}}).start();
            	}
            	else
            	{
            		toast("가입동의 를 해 주셔야 진행됩니다.");
            	}
            }
            
        });
        dialog.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
            	// 아니오, 닫기
            	finish();
            }
        });
        dialog.show();
    }
    // 등록 확인
    public void RegistConform(){
    	// The summary shows the values exactly as they are displayed in the three text views,
    	// before the space replacement done for the request.
    	String strMessage = "회원님의 가입 정보\nID : " + txtMember1.getText() + "\nPWD : " + txtMember2.getText() + "\n이름 : " + txtMember3.getText() + " 입니다." ;
		
        AlertDialog.Builder dialog = new AlertDialog.Builder(MemberRegist.this);
        dialog.setTitle("회원 가입 확인");
        dialog.setMessage(strMessage);
        
        dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
            	// finish() only schedules closing, so the rest of this handler still runs and can
            	// start Main.
            	finish();
            	
            	if(bMiddle){
            		
            		// 재시작 플래그 설정 후 Main으로 이동
	   				 final SharedPreferences pref = getSharedPreferences("bookvoice",MODE_PRIVATE);
	   				 final SharedPreferences.Editor edit = pref.edit();
	   				 // commit writes synchronously, so the flag is stored before Main is started.
	   				 edit.putBoolean("ReStart", true);
	   				 edit.commit();
	   				
	   				 Intent intentstart = new Intent(MemberRegist.this, Main.class);
	   				 // If Main is already in the task, CLEAR_TOP removes the activities above it
	   				 // and brings it to the front.
	   				 intentstart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   				 startActivity(intentstart);
            	}
            	
            }
        });
        
        dialog.show();
    }
    
    
    
    // 회원등록
	public String RegistMember()
	{	
		// The result is "" when the reply lacks rtnValue, "3" when any field is empty, and
		// otherwise the server's rtnValue.
		String rtnValue = "";
		
		ConvertUtil helper = new ConvertUtil();
		HashMap rtnMap;
		
		String strP1; // 아이디
		String strP2; // 비밀번호
		String strP3; // 이름
		
		// 1. 호출하고자 하는 명령어를 입력
		String strSP1 = "MemberRegist";
		String strParam;
		 
		
		strP1 = txtMember1.getText().toString();
		strP2 = txtMember2.getText().toString();
		strP3 = txtMember3.getText().toString();
		
		// 파라미터 정보
		strP1 = strP1.replace(" ", "!");
		strP2 = strP2.replace(" ", "!");
		strP3 = strP3.replace(" ", "!");
		
		
		// 필수값 예외처리
		if (txtValidationCheck(strP1) + txtValidationCheck(strP2) + txtValidationCheck(strP3) == 3){
			if (strP1.equals(""))
				strP1 = "!";
			if (strP2.equals(""))
				strP2 = "!";
			if (strP3.equals(""))
				strP3 = "!";
			
			
			
			// For example, id=kim, pwd=ab!12, name=Hong!Gil.
			strParam = "id=" + strP1 + ",pwd=" + strP2 + ",name=" + strP3;
			
			// The request URL is APISERVER followed by "MemberRegist/".
			rtnMap = helper.DownloadAPIData(APISERVER + strSP1 + '/', strParam, "1", "Common", "");
			
			if (rtnMap.containsKey("rtnValue")){
				rtnValue = rtnMap.get("rtnValue").toString();
				this.strMsg	= rtnMap.get("errorMsg").toString();
			}
		} else {
			rtnValue = "3";
		}
		return rtnValue;
	}
	
	// 텍스트 뷰에 적힌 value
	private int txtValidationCheck(String strValue)
	{
		// Returns 1 for non-empty and 0 for empty, so callers can count filled fields by adding
		// the results.
		int rtnValue = 1;
		
		if (strValue.toString().length() == 0) 
			rtnValue = 0;
		
		return rtnValue;
	} 
	
	// 데이터 받기
	private void PopData1()
	{
		// Inflates the shared input layout and prefills it with the current ID. Confirm copies the
		// edited text back into the ID field, and Close leaves the field unchanged.
		LinearLayout linear = (LinearLayout) View.inflate(MemberRegist.this, R.layout.popdata, null);
		
		final EditText txtData = (EditText)linear.findViewById(R.id.txtData);
		final TextView lblData = (TextView) linear.findViewById(R.id.lblData);
		
		// Private IME options are a hint to the keyboard asking for English input without symbols;
		// their effect depends on the keyboard.
		txtData.setPrivateImeOptions("defaultInputmode=english;symbol=false");
		
		lblData.setText("ID를 입력 하세요.");
		
		if (txtMember1.getText().toString().length()>0)
			txtData.setText(txtMember1.getText().toString());
		else 
			txtData.setText("");
		
		new AlertDialog.Builder(MemberRegist.this)
		.setTitle("ID를 입력 하세요.")
		.setView(linear)
		.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int whichButton) {
				// 데이터 입력하기
				txtMember1.setText(txtData.getText().toString());
			}
		})
		.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
	    			
			}
		}).show();
	}
	
	/**
	 * Follows the same flow as PopData1, but for the password field.
	 */
	private void PopData2()
	{
		LinearLayout linear = (LinearLayout) View.inflate(MemberRegist.this, R.layout.popdata, null);
		
		final EditText txtData = (EditText)linear.findViewById(R.id.txtData);
		final TextView lblData = (TextView) linear.findViewById(R.id.lblData);
		
		txtData.setPrivateImeOptions("defaultInputmode=english;symbol=false");
		lblData.setText("비밀번호를 입력 하세요.");
		
		if (txtMember2.getText().toString().length()>0)
			txtData.setText(txtMember2.getText().toString());
		else 
			txtData.setText("");
		
		new AlertDialog.Builder(MemberRegist.this)
		.setTitle("비밀번호를 입력 하세요.")
		.setView(linear)
		.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int whichButton) {
				// 데이터 입력하기
				txtMember2.setText(txtData.getText().toString());
			}
		})
		.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
	    			
			}
		}).show();
	}
	
	/**
	 * Follows the same flow as PopData1 for the name field, except that it asks the keyboard for
	 * Korean input.
	 */
	private void PopData3()
	{
		LinearLayout linear = (LinearLayout) View.inflate(MemberRegist.this, R.layout.popdata, null);
		
		final EditText txtData = (EditText)linear.findViewById(R.id.txtData);
		final TextView lblData = (TextView) linear.findViewById(R.id.lblData);
		
		txtData.setPrivateImeOptions("defaultInputmode=korean;symbol=false");
		lblData.setText("이름을 입력 하세요.");
		
		if (txtMember3.getText().toString().length()>0)
			txtData.setText(txtMember3.getText().toString());
		else 
			txtData.setText("");
		
		new AlertDialog.Builder(MemberRegist.this)
		.setTitle("이름을 입력 하세요.")
		.setView(linear)
		.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int whichButton) {
				// 데이터 입력하기
				txtMember3.setText(txtData.getText().toString());
			}
		})
		.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
	    		
			}
		}).show();
	}

	////////////////////////////////////////////////////////
	//// Message Define
	////////////////////////////////////////////////////////
	public void MessageBox(String strTitle, String strContent)
	{
		// Shows a titled dialog with the app icon; its single "닫기" button only dismisses it.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(strTitle);
		bld.setMessage(strContent);
		bld.setIcon(R.drawable.icon);
		bld.setPositiveButton("닫기", null);
		bld.show();
	}
	
	////////////////////////////////////////////////////////
	//// Widget Event
	////////////////////////////////////////////////////////
	public void toast(String strContent)
	{
		// A null message is shown as the text "NULL" instead of throwing.
		strContent = strContent == null ? "NULL" : strContent;
		Toast.makeText(MemberRegist.this, strContent.toString(), Toast.LENGTH_LONG).show();
	} 
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Key handling is left to the default behavior, so Back finishes the activity as usual.
	return super.onKeyDown(keyCode, event);
    }
}
