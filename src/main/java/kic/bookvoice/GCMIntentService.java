/*
 * Receives push-service callbacks and turns them into app actions. On registration it reads the
 * member number and API base from the shared "bookvoice" preferences and posts the registration ID
 * to the server on a worker thread. On a message, onMessage copies the payload into fields and
 * calls showMessage, which posts to handlerShow. handlerShow reads those same fields and either
 * stores a notice in preferences and opens NotiServiceNoticeView, or raises a status-bar
 * notification for a new book. Code, notice, noticeURL and Newbook_Message are the state the two
 * steps share.
 */
package kic.bookvoice;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashMap;
import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {
    public String gcm_msg = null;  
    public String Code=null;
    /**
     * Set by onMessage and read later by handlerShow, so the payload crosses from the callback to
     * the handler through these fields.
     */
    public String notice=null;
    public String noticeURL=null;
    public String voice_FileName=null;
    public String voice_strName=null;
    public String voice_hp=null;
    public String voice_time=null;
    public String voice_targetID  = null;
    public String voice_targetCode=null;
    public String voiceGroup_FileName=null;
    public String voiceGroup_strID=null;
    public String voiceGroup_strName=null;
    public String voiceGroup_hp=null;
    public String voiceGroup_time=null;
    public String voiceGroupState=null;
    public String Newbook_Message=null;
    public String ordernum=null;
    public String orderinfo=null;
    public String ServiceCheck=null;
    /**
     * Loaded in onRegistered before the worker thread starts, so the Runnable reads them as
     * instance fields.
     */
    public String cwnum;
    public String APISERVER;
    
    public GCMIntentService() {
        // The base class takes the sender ID it accepts registrations and messages for.
        super(Main.PROJECT_ID);
        Log.d("GCMIntentService","GCM서비스 생성자 실행");
    }
 
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d("GCMIntentService","등록ID:"+registrationId);
        
		// Copied to a final local so the anonymous Runnable below can capture it.
		final String regID=registrationId;
		SharedPreferences pref=getSharedPreferences("bookvoice", MODE_PRIVATE);
		// Missing keys default to "", which would send an empty Member_IDX.
		cwnum=pref.getString("cwnum", "").toString();
		APISERVER=pref.getString("APISERVER", "").toString();
		ServiceCheck=pref.getString("ServiceCheck", "True").toString();
        
        
        try{
        	new Thread(new Runnable() {
        		public void run() {
        			ConvertUtil helper=new ConvertUtil();
        			// Comma-separated key=value pairs; cwnum "42" and ID "abc" give
        			// "Member_IDX=42,GCMID=abc".
        			String Criteria="Member_IDX="+cwnum+",GCMID="+regID;
        	    	HashMap inData=helper.DownloadAPIData(APISERVER+"SaveGCMID/", Criteria, "1","Common","");
        			Message msg=	handler.obtainMessage();
        			// Only the presence of rtnValue is checked: arg1 becomes 0 when the server
        			// answered with it and 1 otherwise.
        			if(inData.containsKey("rtnValue")){
        				Log.d("GCMIntentService","서버 등록 결과:"+inData.get("rtnValue").toString());				
        				msg.arg1=0;
        			}else{
        				Log.d("GCMIntentService","서버 등록 결과:실패");
        				msg.arg1=1;

        			}
        			handler.sendMessage(msg);
        		}
        	}).start();
        }catch (Exception e) {

        }
    }
 
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d("GCMIntentService","해지ID:"+registrationId);
    }
 
    @Override
    protected void onMessage(Context context, Intent intent) {
        
    	// Code picks the branch; any value other than the three below is dropped and nothing is
    	// shown.
    	Code=intent.getExtras().getString("Code"); 
    	if(Code.equals("notice")){
    		notice=intent.getExtras().getString("Notice");
    		showMessage();
    	}else if(Code.equals("noticeWithImage")){
    		notice=intent.getExtras().getString("Notice");
    		noticeURL=intent.getExtras().getString("NoticeURL");
    		showMessage();
    	}else if(Code.equals("NewBook")){
    		Newbook_Message=intent.getExtras().getString("Message");
    		showMessage();
    	}
    	
    }
    
    public void showMessage() {
        // The thread only posts an empty message; the real work runs in handlerShow on the looper
        // it was created with.
        Thread thread =  new Thread(new Runnable() {
                public void run() {
                	handlerShow.sendEmptyMessage(0);
                }
            });
        thread.start();
    }
  
    @Override
    protected void onError(Context context, String errorId) {
        Log.d("GCMIntentService", errorId);
    }


	/**
	 * Receives the registration outcome from onRegistered's worker thread through arg1 (0
	 * answered, 1 not).
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				
				int rtnValue=msg.arg1;
			} catch (Exception e) {

			}
		}
	};
	
	 /**
	  * Branches on the Code field again, so it acts on whatever the latest onMessage stored.
	  */
	 private Handler handlerShow = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	
	        	if(Code.equals("notice")){
	            try{
	            	SharedPreferences pref=getSharedPreferences("bookvoice", MODE_PRIVATE);
					SharedPreferences.Editor edit=pref.edit();
					edit.putString("NoticeType", "notice");
					// '|' in the payload marks a line break, so "A|B" is stored as two lines.
					edit.putString("Notice",notice.replace("|", "\n"));
					edit.commit();
	            	
	            	Intent intent = new Intent(getBaseContext(),NotiServiceNoticeView.class);
	                // The notice text is handed over through the "bookvoice" preferences written
	                // above, not through intent extras; the one-shot PendingIntent is fired at
	                // once to open the view.
	                PendingIntent pi=PendingIntent.getActivity(getBaseContext(), 0, intent,PendingIntent.FLAG_ONE_SHOT);
	                pi.send();
	            	
	            }catch(Exception e){
	            	e.printStackTrace();
	            }
	        	}else if(Code.equals("noticeWithImage")){
	        		 try{
	 	            	SharedPreferences pref=getSharedPreferences("bookvoice", MODE_PRIVATE);
	 					SharedPreferences.Editor edit=pref.edit();
	 					// The stored type is "noticeWithURL" even though the incoming Code is
	 					// "noticeWithImage".
	 					edit.putString("NoticeType", "noticeWithURL");
	 					edit.putString("Notice",notice.replace("|", "\n"));
	 					edit.putString("NoticeURL", noticeURL);
	 					edit.commit();
	 	            	
	 	            	Intent intent = new Intent(getBaseContext(),NotiServiceNoticeView.class);
	 	                PendingIntent pi=PendingIntent.getActivity(getBaseContext(), 0, intent,PendingIntent.FLAG_ONE_SHOT);
	 	                pi.send();
	 	            	
	 	            }catch(Exception e){
	 	            	e.printStackTrace();
	 	            }
	        	}else if(Code.equals("NewBook")){
	        		SharedPreferences pref=getSharedPreferences("bookvoice", MODE_PRIVATE);
					// Defaults to true, so new-book notifications appear unless NewBookPush was
					// saved as false.
					boolean newbookpush=pref.getBoolean("NewBookPush", true);
					if(newbookpush){
	        		 NotificationShow();
	        		}
	        	}
	        }
	       
	    };


	public void toast(String strContent){
		if(strContent==null){
			strContent="NULL";
		}
		Toast.makeText(this, strContent.toString(), Toast.LENGTH_LONG).show();
	}

	public void MessageBox(String strTitle,String strContent){
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(strTitle);
		bld.setMessage(strContent);
		bld.setIcon(R.drawable.icon);
		bld.setPositiveButton("닫기", null);
		bld.show(); //메시지 박스를 보여준다
	}
	
	 public void NotificationShow(){
		 	String title = "북보이스"; //타이틀..
	    	int NotifiIcon = R.drawable.icon;  //아이콘 이미지
	        // A fixed ID means each new-book notification replaces the previous one instead of
	        // stacking.
	        int NOTISTATUSID = 1;  //노티바 표시 아이디값..
	        NotificationManager NotifiMng;  //노티바 서비스를 가져올 변수..
	        
	        NotifiMng = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	         
	        Notification noti = new Notification(NotifiIcon,null,System.currentTimeMillis()); //이미지와 보여지는 시간 설정
	        
	        ActivityManager  Manager = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);  //현재 활성화 되어있는 앱들의 정보를 가져오기 위함
	        // Looks at up to 10 running tasks to find a screen of this app already open.
	        List<ActivityManager.RunningTaskInfo> ListInfo = Manager.getRunningTasks(10);  //상위 10개만
	        
	        ComponentName componentInfo = null;
	        // If several tasks match, the last one in the list wins.
	        for(ActivityManager.RunningTaskInfo runningTaskInfo : ListInfo){
	            if(runningTaskInfo.topActivity.getPackageName().equals(getPackageName())){
	            	componentInfo = runningTaskInfo.topActivity;
	            }
	        }
	        
	        Intent IntentToActivity = null;
	        // With a match, tapping the notification goes back to that open activity; otherwise it
	        // opens Main.
	        if(componentInfo != null){
	        	IntentToActivity = new Intent(this,componentInfo.getClass());
	        	IntentToActivity.setComponent(componentInfo);
	        }
	        else{
	        	IntentToActivity = new Intent(this,Main.class);
	        }
	        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP
	        // reuses an existing instance rather than stacking a new one.
	        IntentToActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent pendintent = PendingIntent.getActivity(this, 0, IntentToActivity, 0);
	        
	        // Auto-cancel removes the notification once the user taps it.
	        noti.flags |= Notification.FLAG_AUTO_CANCEL; //설정한 값을 넣어준다
	        noti.setLatestEventInfo(this, title, Newbook_Message, pendintent);
	        NotifiMng.notify(NOTISTATUSID, noti);
	}
  
}
