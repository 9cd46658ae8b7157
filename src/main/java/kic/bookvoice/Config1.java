/*
 * Shows the notice board in a WebView and records the current notice ID in the "bookvoice"
 * preferences. InitControls sets up the WebView, then starts the page load together with a spinner
 * dialog that a Timer closes one second later, whether or not the page has finished. It then calls
 * ConvertUtil with APISERVER plus "KtcOwnerNotice/" and stores the returned rtnValue as NoticeID.
 * onDestroy cancels that Timer.
 */
package kic.bookvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Config1 extends Activity {
	public String URL = "";
	WebView webview;
	String phoneNumber = "";
	String APISERVER = "";
	String cwnum = "";
	private final int PROGRESS_DIALOG = 0;
	ProgressDialog progressDialog;
	Timer myTimer;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config1);
		try{
			//Intent Data 전송받기
			Intent intent = getIntent();
			// Config sends only cwnum and APISERVER, so phoneNumber is null when opened from
			// there.
			phoneNumber = intent.getStringExtra("phoneNumber");
			APISERVER = intent.getStringExtra("APISERVER");
			cwnum = intent.getStringExtra("cwnum");
			
			InitControls();		
		}catch(Exception ex){
			toast(ex.toString());
		}
	}
	
	public void InitControls(){		
		// 환경설정 X버튼 누를시 종료
		Button btnBack = (Button) findViewById(R.id.btnMain);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//HTML 웹뷰 컨트롤 선언
		webview = (WebView)findViewById(R.id.webview);
		
		//javascript 사용을 위한 설정
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		// LOAD_NO_CACHE makes each load fetch the page from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webSettings.setDatabaseEnabled(true);
		String databasePath = this.getApplicationContext().getDir("database", MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(databasePath);
		String cachePath = this.getApplicationContext().getDir("cache", MODE_PRIVATE).getPath();
		webSettings.setAppCachePath(cachePath);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setDomStorageEnabled(true); 
		webSettings.setAppCacheMaxSize(8*1024*1024);
		webview.setNetworkAvailable(true);
		webview.setScrollbarFadingEnabled(true);
		//웹뷰의 스크롤바 안보이게
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
				
		// The cwnum from the intent is replaced by the stored preference, which is empty when
		// nothing has been saved.
		cwnum = getSharedPreferences("bookvoice", MODE_PRIVATE).getString("cwnum", "").toString();
		URL = "http://notice.example/ArticleList.nhn?search.clubid=0000000&search.menuid=1&search.boardtype=L";
		InitProcess(URL);	
		// 공지사항ID를 조회해 설정에 저장
		ProcNoticeID();
	}
	
	private void ProcNoticeID() {
		ConvertUtil helper = new ConvertUtil();
		String Param = "ownum=1";
		HashMap<String, String> results = helper.DownloadAPIData(APISERVER+ "KtcOwnerNotice/", Param, "1", "Common", "");
		
		// NoticeID is written only when the response has rtnValue; otherwise the earlier stored
		// value stays.
		if(results.containsKey("rtnValue")){
			SharedPreferences prefs = getSharedPreferences("bookvoice",MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("NoticeID",results.get("rtnValue").toString());
			edit.commit();
		}
	}
	
	private void InitProcess(String strURL){
		// The managed dialog is built by onCreateDialog on first use and reused on later calls.
		showDialog(PROGRESS_DIALOG);
		
		final TimerTask myTask = new TimerTask(){
			public void run(){
				// Runs on the Timer's own thread 1000 ms after scheduling.
				dismissDialog(PROGRESS_DIALOG);
			}
		};
		myTimer = new Timer();
		myTimer.schedule(myTask, 1000);
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(strURL);
		// Without this client, links would leave the WebView for an external browser.
		webview.setWebViewClient(new WebViewTestClient());
	}
	
	// 1초 안에 닫힌 화면에는 타이머가 다이얼로그를 닫지 않도록
	@Override
	protected void onDestroy() {
		super.onDestroy();
		myTimer.cancel();
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		switch(id){
		// Only PROGRESS_DIALOG is handled; any other id gets null.
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(Config1.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("공지사항을 로딩 중입니다.");
			return progressDialog;
		default:
			return null;
		}
	}
	
	//웹뷰 클라이언트 구현
	private class WebViewTestClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// Loading the link in the same view and returning true keeps navigation inside this
			// screen.
			view.loadUrl(url);
			
			return true;
		}
	}
	
	public void MessageBox(String strTitle, String strContent) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(strTitle);
		bld.setMessage(strContent);
		bld.setIcon(R.drawable.icon);
		bld.setPositiveButton("닫기",null);
		bld.show();
	}
		
	public void toast(String strContent){
		if(strContent == null) strContent = "NULL";
		Toast.makeText(this,strContent.toString(),Toast.LENGTH_LONG).show();
	}
}
