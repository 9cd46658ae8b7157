/*
 * Shows the user's point balance and starts point purchases. Each onResume calls GetMyPoint, whose
 * worker thread fetches the balance into the shared map field; handlerBook then formats it on the
 * main thread. The amount buttons, or a typed amount of at least 1,000, set sPrice and call
 * PaymentStart2. Its worker thread sends the amount, phone number and cwnum, stores rtnValue and
 * errorMsg, and signals handlerPay2, which shows a failure toast or opens errorMsg as a page in a
 * full-screen WebView. Every worker run shows PROGRESS_DIALOG first, built in onCreateDialog, and
 * its handler dismisses it.
 */
package kic.bookvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookPoint extends Activity {
	
    /**
     * Supplies the device phone number, which payment requires and sends with each request.
     */
    TelephonyManager tm;
    private final int PROGRESS_DIALOG = 0;				// 프로그레스 다이얼로그 변수
    ProgressDialog progressDialog;

	Intent intent; 				//다른 액티비티에서 데이터 받는 Intent
	/**
	 * Written by the GetMyPoint worker thread and read by handlerBook after its message arrives.
	 */
	HashMap map; 				//통신 데이터 리턴값을 위한 MAP Object 변수
	Context context = null; 	//Context 변수
	Button btnMain = null; 		//뒤로가기 Button 변수
	Button btn1000 = null;
	Button btn2000 = null;
	Button btn5000 = null;
	Button btn10000 = null;
	Button btnpriceset = null;
	Button btnPointlist = null;
	TextView point_textview;
    String cwnum = ""; 			//사용자 개인 키 변수
    String APISERVER = ""; 		//서버에 접속을 위한 Host Url 변수
    String LIST_MODE = "";
    String rtnValue = "";
	String errorMsg = "";
	/**
	 * Amount of the next payment as digit text, set by each button before PaymentStart2 runs.
	 */
	String sPrice = "1000";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookpoint);

		intent = getIntent();
		cwnum = intent.getStringExtra("cwnum");
		APISERVER = intent.getStringExtra("APISERVER");
        context = BookPoint.this;
        
        tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        btnMain = (Button) findViewById(R.id.btnMain);
		btn1000 = (Button) findViewById(R.id.price1000btn);
        btn2000 = (Button) findViewById(R.id.price2000btn);
		btn5000 = (Button) findViewById(R.id.price5000btn);
        btn10000 = (Button) findViewById(R.id.price10000btn);
        btnpriceset = (Button) findViewById(R.id.priceeditbtn);
        btnPointlist = (Button) findViewById(R.id.pointlistbtn);
        btnMain.setOnClickListener(bt_event);
        btn1000.setOnClickListener(bt_event);
        btn2000.setOnClickListener(bt_event);
        btn5000.setOnClickListener(bt_event);
        btn10000.setOnClickListener(bt_event);
        btnpriceset.setOnClickListener(bt_event);
        btnPointlist.setOnClickListener(bt_event);
		point_textview = (TextView) findViewById(R.id.pointtextview);
	}
	
	//버튼 이벤트
	View.OnClickListener bt_event = new View.OnClickListener() { 
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.btnMain) {
				finish();
			}
			else if(id == R.id.price1000btn)
			{
				sPrice = "1000";
				// Each preset button sets sPrice before the call, so an amount from an earlier
				// typed entry is never reused.
				PaymentStart2();
			}
			else if(id == R.id.price2000btn)
			{
				sPrice = "2000";
				PaymentStart2();
			}
			else if(id == R.id.price5000btn)
			{
				sPrice = "5000";
				PaymentStart2();
			}
			else if(id == R.id.price10000btn)
			{
				sPrice = "10000";
				PaymentStart2();
			}
			else if(id == R.id.priceeditbtn)
			{
				LinearLayout vv = (LinearLayout) View.inflate(BookPoint.this, R.layout.popdata, null);
				final EditText editData = (EditText)vv.findViewById(R.id.txtData);
				TextView textData = (TextView)vv.findViewById(R.id.lblData);
				textData.setText("구매포인트를 입력 하세요.");
				// A numeric keyboard limits the input to digits, so Integer.valueOf below reads a
				// plain whole number.
				editData.setInputType(InputType.TYPE_CLASS_NUMBER );

				new AlertDialog.Builder(BookPoint.this)
				.setTitle("최소 구매가능 금액은 1,000원 입니다.")
				.setView(vv).setPositiveButton("확인", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
					// Assigned before validation: "500" is stored but rejected with a message,
					// while "1500" goes on to PaymentStart2.
					sPrice = editData.getText().toString();
					if(!sPrice.equals(null) && !sPrice.equals(""))
					{
						if(Integer.valueOf(sPrice) < 1000)
						{
							MessageBox("금액오류", "최소 구매가능 금액은 1,000원 입니다.\n1,000원 이상 입력하세요.");
						}
						else
						{
							PaymentStart2();
						}
					}
					else
					{
						MessageBox("금액오류", "입력된 금액이 없습니다.\n1,000원 이상 입력하세요.");
					}

				}
				}).setNegativeButton("닫기", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
				}
				}).show();

			}
			else if(id == R.id.pointlistbtn)
			{
				Intent intent = new Intent(BookPoint.this, PointList.class);
				intent.putExtra("cwnum", cwnum);
				intent.putExtra("APISERVER", APISERVER);
				startActivity(intent);
			}
		}
	};

	//Thread Handler
	final Handler handlerBook = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			try {
				// If the download threw on the first call, map is still null; the exception that
				// follows is caught and logged, and the balance text stays unchanged.
				dismissDialog(PROGRESS_DIALOG);
				if (map.containsKey("rtnValue")) {
					String rtnValue = map.get("rtnValue").toString();
					point_textview.setText(makeMoneyType(rtnValue));

				}
			} 
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	//실제 Parsing과 통신을 처리하는 Function (Thread로 동작)
	public void GetMyPoint() {
		try {
			showDialog(PROGRESS_DIALOG);
			new Thread(new Runnable() { public void run() {
				ConvertUtil helper = new ConvertUtil();

				try {
					String Param = "idx=" + cwnum;
					// The result replaces the shared map field, which the handler reads once the
					// message below is delivered.
					map = helper.DownloadAPIData(APISERVER + "CheckPoint/", Param, "1", "Common", "");
				} 
				catch(Exception ex) {
					ex.printStackTrace();
				}

				Message msg = handlerBook.obtainMessage();
				handlerBook.sendMessage(msg);
			}
			}).start();
		}
		catch (Exception ex) {}
	}

	final Handler handlerPay = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			try {
				dismissDialog(PROGRESS_DIALOG);
			} 
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Sends amount, phone number and cwnum as a multipart POST to PayStart with 25-second connect
	 * and read timeouts, all on the calling thread.
	 */
	public void PaymentStart() {
		if(tm.getLine1Number() == null || tm.getLine1Number().equals("")) {
			MessageBox("결제실패", "휴대전화 정보가  없습니다.\n반드시 휴대전화번호가 있는\n단말기에서 결제가 가능합니다.");
			return;
		}

        try {
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 25000);

            HttpPost httpPost = new HttpPost(APISERVER + "PayStart");
            httpPost.setHeader("Connection","Keep-Alive");
            httpPost.setHeader("Accept-Charset", "UTF-8");

            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("money", new StringBody(sPrice, Charset.forName("UTF-8")));
			// A leading "+82" becomes "0", so "+8210..." is sent as "010...".
			reqEntity.addPart("hp", new StringBody(tm.getLine1Number().replace("+82", "0"), Charset.forName("UTF-8")));
            reqEntity.addPart("useridx", new StringBody(cwnum, Charset.forName("UTF-8")));
            httpPost.setEntity(reqEntity);

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
				if(ParsingData(resEntity.getContent()) && (errorMsg != null && !errorMsg.equals(""))) {
					WebView web = new WebView(context);
					web.loadUrl(errorMsg);
				}
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

	/**
	 * Walks the XML answer, keeping errorMsg if it comes before rtnValue, and stops at the first
	 * rtnValue. It returns true only when that value is "1"; parse errors and answers without
	 * rtnValue return false.
	 */
	public boolean ParsingData(InputStream is) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new InputStreamReader(is));

			int eventType = xpp.next();
			String xmlTag;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				xmlTag = xpp.getName();

				if (xmlTag != null && xmlTag.equals("errorMsg")) {
					errorMsg = xpp.nextText();
				}
				else if (xmlTag != null && xmlTag.equals("rtnValue")) {
					rtnValue = xpp.nextText();

					if (rtnValue.equals("1")) {
						return true;
					}
					break;
				}

				eventType = xpp.next();
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	public void PaymentStart2() {
		if(tm.getLine1Number() == null || tm.getLine1Number().equals("")) {
			MessageBox("결제실패", "휴대전화 정보가  없습니다.\n반드시 휴대전화번호가 있는\n단말기에서 결제가 가능합니다.");
			return;
		}

		showDialog(PROGRESS_DIALOG);
		new Thread(new Runnable() { public void run() {
			ConvertUtil helper = new ConvertUtil();
			// An answer without rtnValue leaves the failure marker, not an earlier value.
			rtnValue = "0";
			errorMsg = "";

			try {
				// Builds one comma-separated string such as "money=1000,hp=010...,useridx="
				// followed by cwnum.
				String Param = "money=" + sPrice + ",hp=" + tm.getLine1Number().replace("+82", "0") + ",useridx=" + cwnum;
				HashMap map = helper.DownloadAPIData(APISERVER + "PayReady/", Param, "1", "Common", "");

				if (map.containsKey("rtnValue")) {
					rtnValue = map.get("rtnValue").toString();
					// If the answer has rtnValue but no errorMsg, this toString throws, and the
					// catch sets both fields to "0", so handlerPay2 reports failure.
					errorMsg = map.get("errorMsg").toString();
				}
			}
			catch(Exception ex) {
				rtnValue = "0";
				errorMsg = "0";
				ex.printStackTrace();
			}

			Message msg = handlerPay2.obtainMessage();
			handlerPay2.sendMessage(msg);
		}
		}).start();
	}
	
	final Handler handlerPay2 = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			try {
				dismissDialog(PROGRESS_DIALOG);
				// "0" is set both when the request fails and when the answer has no rtnValue.
				if(rtnValue.equals("0")) {
					toast("결제실패");
				}
				else {
					if(errorMsg == null || errorMsg.equals("")) {
						toast("결제실패");
					} else {
						// Any nonzero rtnValue with a non-empty errorMsg treats errorMsg as a URL
						// and shows it over the whole layout.
						WebView web = new WebView(context);
						addContentView(web, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						web.loadUrl(errorMsg);
					}
				}
			} 
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        // Only PROGRESS_DIALOG is built; any other id returns null.
        case PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(BookPoint.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("정보를 읽는 중입니다.");
            dialog = progressDialog;
            break;
        }
        return dialog;
    }
	
	//커스텀 toast alert를 call 하는 function
	public void toast(String strContent) {
        if(strContent == null ) {
        	strContent = "NULL";
        }
        
        Toast.makeText(this, strContent.toString(), Toast.LENGTH_SHORT).show();
	}
	
	//커스텀 messagebox를 call 하는 function
	public void MessageBox(String strTitle, String strContent) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(strTitle);
		bld.setMessage(strContent);
		bld.setIcon(R.drawable.icon_mini);
		bld.setPositiveButton("닫기", null);
		bld.show();
	}
	
	//안드로이드 백키 이벤트 function
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * "#,##" with grouping size 3 and a ',' separator prints no fraction digits.
	 */
	private final static String fmt = "#,##";
	public String makeMoneyType(String moneyString) {
		DecimalFormat df = new DecimalFormat(fmt);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();

		dfs.setGroupingSeparator(',');
		df.setGroupingSize(3);
		df.setDecimalFormatSymbols(dfs);

		// "12345" gives "12,345", and "12345.6" rounds to "12,346". Non-numeric text throws
		// NumberFormatException, which handlerBook's catch absorbs.
		return df.format(Double.parseDouble(moneyString));
	}

	@Override
	public void onResume() {
		// Refreshes the balance each time the activity returns to the foreground, including after
		// PointList closes.
		GetMyPoint();
		super.onResume();
	}

}
