/*
 * Shows the app's settings screen and keeps every choice in the "bookvoice" shared preferences as
 * soon as the user changes it. InitControls reads the stored values and sets up three on/off
 * settings (auto login, reading, new-book push), each drawn as a pair of buttons where only one is
 * visible at a time, so the visible button is the current state. One SeekBar listener serves both
 * the reading-speed bar and the music-volume bar; setting volume to zero also turns the reading
 * setting off. The back key returns RESULT_OK with listMode to the caller, and the notice button
 * opens Config1 with cwnum and APISERVER.
 */
package kic.bookvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class Config extends Activity{
	/**
	 * In each pair the UnCheck button is visible when the setting is off and the Check button when
	 * it is on; seekBarListener reads this state back through isShown.
	 */
	Button btnUnCheck,btnCheck, btnUnUse, btnUse, btnHelpUse, btnHelpUnUse, btnManual, btnAuto, btnReadUnCheck, btnReadCheck,btnPushCheck,btnPushUnCheck;
	RadioGroup rGroup,dGroup;
	/**
	 * cwnum, listMode and APISERVER are filled from the launching intent; cwnum and APISERVER are
	 * forwarded to Config1, and listMode is handed back in FinishAndReflash.
	 */
	String cwnum="";
	String APISERVER = "";
	String listMode = "";
	String isLogin = "0";
	String autoLogin = "false";
	String autoReflash = "false";
	String autoService = "False";
	String autoHelp = "true";
	String FontSize = "1";
	public String DesignVersion = "B";
	TextView lblSpeed,lblVolumn;
	private SeekBar mSeekBar;	
	private SeekBar mVolumnSeekBar;
	private AudioManager mAudioManager;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = getSharedPreferences("bookvoice",MODE_PRIVATE);
		DesignVersion = pref.getString("DesignVersion", "B").toString();
		setContentView(R.layout.config);
		// Any exception from reading the extras or from InitControls, such as a non-numeric stored
		// Speed, ends up as a toast, and controls set up before the failure keep working.
		try{
			//Intent Data 전송받기
			Intent intent = getIntent();
			cwnum = intent.getStringExtra("cwnum");
			listMode = intent.getStringExtra("listMode");
			APISERVER = intent.getStringExtra("APISERVER");
			
			InitControls();		
		}catch(Exception ex){
			toast(ex.toString());
		}
	}
	public void InitControls(){
		SharedPreferences pref = getSharedPreferences("bookvoice",MODE_PRIVATE);
		// The empty default is not "true", so auto login shows as off until it has been saved
		// once.
		String strLogin = pref.getString("AutoLogin", "").toString();// true or false
		//글읽는 속도 설정
		String Speed = pref.getString("Speed", "10").toString();
		// The reading and push settings default to on when they have never been saved.
		Boolean bReadCheck = pref.getBoolean("ReadSetting", true);
		
		Boolean bNewBookPush = pref.getBoolean("NewBookPush", true);
		
		// for volumn controll
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The volume bar uses the stream's own maximum, so each bar position is one music-stream
		// volume step.
		int nMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int nCurrentVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		
		//자동 로그인 Control
		btnUnCheck = (Button) findViewById(R.id.btnUnCheck);
		btnCheck = (Button) findViewById(R.id.btnCheck);
		// Only the exact string "true" turns the setting on; the autoLogin field mirrors the value
		// that gets saved.
		if(strLogin.equals("true")){
			btnUnCheck.setVisibility(View.INVISIBLE);
			btnCheck.setVisibility(View.VISIBLE);	
			autoLogin = "true";
		}else{
			btnUnCheck.setVisibility(View.VISIBLE);
			btnCheck.setVisibility(View.INVISIBLE);
			autoLogin = "false";
		}

		// Tapping the visible off button switches the setting on: the buttons swap, then commit
		// writes the new value to disk before returning.
		btnUnCheck.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				btnUnCheck.setVisibility(View.INVISIBLE);
				btnCheck.setVisibility(View.VISIBLE);
				autoLogin = "true";
				//설정값 저장
				SharedPreferences prefs = getSharedPreferences("bookvoice",MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("AutoLogin",autoLogin);
				edit.commit();
			}
		});
		btnCheck.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				btnUnCheck.setVisibility(View.VISIBLE);
				btnCheck.setVisibility(View.INVISIBLE);
				autoLogin = "false";
				//설정값 저장
				SharedPreferences prefs = getSharedPreferences("bookvoice",MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("AutoLogin",autoLogin);
				edit.commit();
			}
		});
		//글자 읽는 Reading Control
		btnReadUnCheck = (Button) findViewById(R.id.btnReadUnCheck);
		btnReadCheck = (Button) findViewById(R.id.btnReadCheck);
		// Unlike AutoLogin, ReadSetting and NewBookPush are stored as booleans, so they must be
		// read with getBoolean.
		if(bReadCheck == true){
			btnReadUnCheck.setVisibility(View.INVISIBLE);
			btnReadCheck.setVisibility(View.VISIBLE);	
		}else{
			btnReadUnCheck.setVisibility(View.VISIBLE);
			btnReadCheck.setVisibility(View.INVISIBLE);
		}
		btnReadUnCheck.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				btnReadUnCheck.setVisibility(View.INVISIBLE);
				btnReadCheck.setVisibility(View.VISIBLE);
				//설정값 저장
				SharedPreferences prefs = getSharedPreferences("bookvoice",MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("ReadSetting",true);
				edit.commit();
			}
		});
		btnReadCheck.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				btnReadUnCheck.setVisibility(View.VISIBLE);
				btnReadCheck.setVisibility(View.INVISIBLE);
				//설정값 저장
				SharedPreferences prefs = getSharedPreferences("bookvoice",MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("ReadSetting",false);
				edit.commit();
			}
		});
		
		
		//신작동화 Push Control
		btnPushUnCheck = (Button) findViewById(R.id.btnPushUnCheck);
		btnPushCheck = (Button) findViewById(R.id.btnPushCheck);
		if(bNewBookPush == true){
			btnPushUnCheck.setVisibility(View.INVISIBLE);
			btnPushCheck.setVisibility(View.VISIBLE);	
		}else{
			btnPushUnCheck.setVisibility(View.VISIBLE);
			btnPushCheck.setVisibility(View.INVISIBLE);
		}
		btnPushUnCheck.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				btnPushUnCheck.setVisibility(View.INVISIBLE);
				btnPushCheck.setVisibility(View.VISIBLE);
				//설정값 저장
				SharedPreferences prefs = getSharedPreferences("bookvoice",MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("NewBookPush",true);
				edit.commit();
			}
		});
		btnPushCheck.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				btnPushUnCheck.setVisibility(View.VISIBLE);
				btnPushCheck.setVisibility(View.INVISIBLE);
				//설정값 저장
				SharedPreferences prefs = getSharedPreferences("bookvoice",MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("NewBookPush",false);
				edit.commit();
			}
		});
		
		// 환경설정 X버튼 누를시에
		Button btnBack = (Button) findViewById(R.id.btnMain);
		// 공지사항 버튼 누를시 이동
		Button btnNotice = (Button) findViewById(R.id.btnNotice);
		// Closing here calls no setResult, so the caller gets RESULT_CANCELED with no listMode,
		// unlike the back key.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 공지사항 버튼 누를시에
		btnNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Config.this, Config1.class);
				intent.putExtra("cwnum", cwnum);
				intent.putExtra("APISERVER", APISERVER);	
				startActivity(intent);
			}
		});
		
		// Config 폰트 적용
		Button top_image = (Button)findViewById(R.id.top_image);
		// A missing font asset throws here, and onCreate catches it as a toast.
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/NanumGothicBold.ttf");
		top_image.setTypeface(face);
		TextView textView1 = (TextView)findViewById(R.id.textView1);
		TextView txtRegist1 = (TextView)findViewById(R.id.txtRegist1);
		textView1.setTypeface(face);
		txtRegist1.setTypeface(face);
		
		//Speed를 표시할 TextView
		lblSpeed = (TextView) findViewById(R.id.lblSpeed);
		
		//Speed를 조절하는 SeekBar
		mSeekBar = (SeekBar) findViewById(R.id.mSeekBar);
		mSeekBar.setMax(20);
		// setProgress runs before the listener is attached, so showing the stored speed does not
		// write it back; the same order is kept for the volume bar.
		mSeekBar.setProgress(Integer.parseInt(Speed));
		mSeekBar.setOnSeekBarChangeListener(seekBarListener);
		
		lblSpeed.setText("글 읽는 속도 >> " + Speed);
		
		//Volumn 을 표시할 TextView
		lblVolumn = (TextView) findViewById(R.id.lblVolumn);
		mVolumnSeekBar = (SeekBar) findViewById(R.id.mVolumnSeekBar);
		mVolumnSeekBar.setMax(nMax);
		mVolumnSeekBar.setProgress(nCurrentVolumn);		
		mVolumnSeekBar.setOnSeekBarChangeListener(seekBarListener);
		lblVolumn.setText("볼륨 조절 >> " + nCurrentVolumn);
	}
	
	//SeekBar 이벤트 처리기
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener(){
		public void onStopTrackingTouch(SeekBar seekbar){}
		public void onStartTrackingTouch(SeekBar seekBar){}
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
			int SeekBarId = seekBar.getId();
			
			SharedPreferences prefs = getSharedPreferences("bookvoice",MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			
			if(SeekBarId == R.id.mSeekBar)
			{
				// The speed is saved as its decimal string, so progress 7 is stored as "7".
				edit.putString("Speed", Integer.toString(progress));
				lblSpeed.setText("글 읽는 속도 >>" + Integer.toString(progress));
			}
			else if(SeekBarId == R.id.mVolumnSeekBar)
			{
				// Flag 0 changes the volume without showing the system volume UI or playing a
				// sound.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				lblVolumn.setText("볼륨>>" + Integer.toString(progress));
				
				// Dragging the volume to 0 while reading is on swaps the buttons to off and saves
				// ReadSetting false; any later nonzero value turns it back on. The isShown checks
				// skip the write when the buttons already show that state.
				if(progress==0)
				{
					if(btnReadUnCheck.isShown() != true)
					{
						btnReadUnCheck.setVisibility(View.VISIBLE);
						btnReadCheck.setVisibility(View.INVISIBLE);
						//설정값 저장
						edit.putBoolean("ReadSetting",false);
						edit.commit();
					}
					
				}
				else
				{
					if(btnReadCheck.isShown() != true)
					{
						btnReadUnCheck.setVisibility(View.INVISIBLE);
						btnReadCheck.setVisibility(View.VISIBLE);	
						//설정값 저장
						edit.putBoolean("ReadSetting",true);
						edit.commit();
						
					}					
				}
			}				
			
			// This commit is the one that saves Speed; for the volume bar it only re-commits what
			// is already stored.
			edit.commit();
		}
	};
	
	/**
	 * Sends the launching intent back as the result with listMode added, so the caller gets its
	 * own extras back with RESULT_OK.
	 */
	public void FinishAndReflash(){
		Intent intent = getIntent();        
     	intent.putExtra("listMode", listMode);  
     	setResult(RESULT_OK, intent);
		finish();
	}
	
	public void MessageBox(String strTitle, String strContent) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(strTitle);
		bld.setMessage(strContent);
		bld.setIcon(R.drawable.icon);
		// A null listener means the close button only dismisses the dialog.
		bld.setPositiveButton("닫기",null);
		bld.show();
	}
	public void toast(String strContent){
		// A null message becomes "NULL" so makeText always gets text.
		if(strContent == null) strContent = "NULL";
		Toast.makeText(this,strContent.toString(),Toast.LENGTH_LONG).show();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		
		// The back key is consumed and returns the result instead of the default finish; every
		// other key keeps default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    FinishAndReflash();
		   
		    ret = true;
		} else {
		    ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
}
