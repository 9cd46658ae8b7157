/*
 * Alerts the user to a notice: onCreate reads the notice type, text and image URL from the
 * "bookvoice" preferences, vibrates, plays the default notification sound, shows a toast and pops
 * a dialog. A "notice" type shows text only; any other type also downloads the image at NoticeURL
 * and displays it. Closing the dialog finishes the activity, and onDestroy then asks
 * requestKillProcess to end the app's package, either at once on old platforms or from a thread
 * that waits until the process reaches background importance.
 */
package kic.bookvoice;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class NotiServiceNoticeView extends Activity {
	
	 PowerManager.WakeLock mWakeLock;
	 PowerManager mPm;
	 
	 private String cwnum;
	 
	 private String APISERVER = "http://203.0.113.10:82/BookVoice/ApiService/";
	 
	 private String NoticeType;
	 private String Notice;
	 private String NoticeURL;
	 
	
	 private NotificationManager nm;
	 
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    SharedPreferences pref = getSharedPreferences("bookvoice", MODE_PRIVATE);
	    cwnum = pref.getString("cwnum", "").toString();
	    
	    // Without stored values, the type is "notice", the text is a default message and the image
	    // is default.png on the server named by the SERVERIP resource.
	    NoticeType = pref.getString("NoticeType", "notice");
	    Notice = pref.getString("Notice", "공지사항입니다.");
	    NoticeURL = pref.getString("NoticeURL", "http://" + getString(R.string.SERVERIP) + "/Image/default.png");
	    
	    // 진동
	    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    // Vibrates for 600 milliseconds.
	    vibrator.vibrate(600);

	    // 소리
	    Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
	    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
	    // getRingtone can return null, for example when no default notification sound is set, so
	    // playback is skipped in that case.
	    if (ringtone != null) ringtone.play();
	    
	    
	    toast("ABC 에서 공지사항이 도착하였습니다.");
	    
	    // 메세지 창 하나
	    PopView();
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    Window win = getWindow();
	   
		  // When the screen_off extra is false or absent, FLAG_TURN_SCREEN_ON is added so that
		  // showing this window turns the screen on.
		  boolean during = getIntent().getBooleanExtra("screen_off", false);
		  if( during == false ) {
		   //스크린 ON 일때
		   win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		  }
	   
	  }
	  
	  private void PopView(){
			if (NoticeType.equals("notice")) {
				LinearLayout linear = (LinearLayout) View.inflate(NotiServiceNoticeView.this, R.layout.notice_view, null);

				final TextView lblData = (TextView) linear.findViewById(R.id.lblData);
				final Button btnClose = (Button) linear.findViewById(R.id.btnClose);
				
				lblData.setText(Notice);

				// The dialog has no buttons of its own; only btnClose dismisses it and finishes
				// the activity.
				final AlertDialog noticeDialog = new AlertDialog.Builder(NotiServiceNoticeView.this).setView(linear).show();
				btnClose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 현재 Activity 종료
						noticeDialog.dismiss();
						finish();
					}
				});	
			} else {
				LinearLayout linear = (LinearLayout) View.inflate(NotiServiceNoticeView.this, R.layout.notice_view_with_image, null);

				final TextView lblData = (TextView) linear.findViewById(R.id.lblData);
				final Button btnClose = (Button) linear.findViewById(R.id.btnClose);
				final ImageView noticeImage = (ImageView)linear.findViewById(R.id.noticeImage);
				
				lblData.setText(Notice);
				
				// A failed download returns null, which leaves the ImageView empty while the text
				// still shows.
				Drawable drawable = LoadImageFromWeb(NoticeURL);
				noticeImage.setImageDrawable(drawable);

				final AlertDialog noticeDialog = new AlertDialog.Builder(NotiServiceNoticeView.this).setView(linear).show();
				btnClose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 현재 Activity 종료
						noticeDialog.dismiss();
						finish();
					}
				});	
			}
		}
	  
	  /**
	   * Opens the URL content as a stream and decodes it into a Drawable. Any exception returns
	   * null.
	   */
	  private Drawable LoadImageFromWeb(String url)
	  {
	         try
	         {
	            InputStream is = (InputStream) new URL(url).getContent();
	            Drawable d = Drawable.createFromStream(is, "srcname");
	            return d;
	         }catch (Exception e) {
	            return null;
	         }
	  }
	  
	  @Override
	  public void onDestroy() {
		  super.onDestroy();
		  // Runs on every destroy of this activity, so each closed notice triggers the
		  // package-ending logic.
		  requestKillProcess(this);
	  }

	  public void requestKillProcess(final Context context){
		 // Build.VERSION.SDK is the API level as a string. It is parsed here so it can be compared
		 // with FROYO.
		 if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO){
		     ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		     am.restartPackage(getPackageName());       
		 }
		 else{
			// The thread polls the running-process list until this app's process reaches
			// background importance or lower, then calls restartPackage and ends.
			new Thread(new Runnable(){
			  public void run() {
				  ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				  String session = getApplicationInfo().processName;
					 
			      // 프로세스가 백그라운드로 내려갈 때까지 감시
			      while(true) {
			         List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
			         for (ActivityManager.RunningAppProcessInfo i : list) {
			        	  if (i.processName.equals(session)) { 
					          if (i.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) { 
					             am.restartPackage(getPackageName());
					             return;
					          }
					          // After finding its own process, the thread stops scanning this list
					          // and polls again. If the process is missing from the list, the loop
					          // also repeats.
					          Thread.yield();
					          break;
			        	  }
			         }
			      }
			 }
			}, "Process Killer").start();             
		 }        
		}
	  
		////////////////////////////////////////////////////////
		//// Message Define
		////////////////////////////////////////////////////////
		public void MessageBox(String strTitle, String strContent)
		{
			// Shows a titled dialog with the app icon and a single close button.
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
			// A null message is shown as "NULL" instead of throwing.
			strContent = strContent == null ? "NULL" : strContent;
			Toast.makeText(NotiServiceNoticeView.this, strContent.toString(), Toast.LENGTH_LONG).show();
		} 
}
