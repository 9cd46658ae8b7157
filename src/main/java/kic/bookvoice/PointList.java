/*
 * Fetches the member's point records with ConvertUtil on a worker thread while a progress dialog
 * shows. A Handler on the main thread then turns the comma-joined fields into list rows. The
 * worker and the handler share the map field: it is written before the message is sent and read
 * only in handleMessage. The renew button repeats the same fetch.
 */
package kic.bookvoice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Point history: the member's paid payments (+) and book purchases (-), newest first.
 */
public class PointList extends Activity {
	/**
	 * Id of the managed progress dialog; onCreateDialog builds it on first show, and showDialog
	 * reuses it after that.
	 */
	private final int PROGRESS_DIALOG = 0;
	ProgressDialog progressDialog;
	ListView list;
	HashMap<String, String> map;
	String cwnum = "";
	String APISERVER = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pointlist);

		Intent intent = getIntent();
		cwnum = intent.getStringExtra("cwnum");
		APISERVER = intent.getStringExtra("APISERVER");

		list = (ListView) findViewById(R.id.list);
		Button btnMain = (Button) findViewById(R.id.btnMain);
		btnMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button btnrenew = (Button) findViewById(R.id.btnrenew);
		btnrenew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetList();
			}
		});
		SetList();
	}

	public void SetList() {
		showDialog(PROGRESS_DIALOG);
		new Thread(new Runnable() {
			public void run() {
				ConvertUtil helper = new ConvertUtil();
				String Param = "Member_IDX=" + cwnum;
				// Mode "2" joins each PointList record's fields with commas, in record order.
				map = helper.DownloadAPIData(APISERVER + "PointList/", Param, "2", "ArrayOfPointList", "PointList");
				handler.sendMessage(handler.obtainMessage());
			}
		}).start();
	}

	/**
	 * Made while the activity is constructed on the main thread, so it is bound to the main looper
	 * and may touch views.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissDialog(PROGRESS_DIALOG);
			ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
			// A failed or empty answer has no RegDate key, so it ends in the toast and an empty
			// list. For example, RegDate "d1,d2" with Point "500,-300" gives two rows showing "500
			// P" and "-300 P".
			if (map.containsKey("RegDate")) {
				String[] RegDate = map.get("RegDate").split(",");
				String[] Content = map.get("Content").split(",");
				String[] Point = map.get("Point").split(",");
				for (int i = 0; i < RegDate.length; i++) {
					HashMap<String, String> row = new HashMap<String, String>();
					row.put("RegDate", RegDate[i]);
					row.put("Content", Content[i]);
					row.put("Point", Point[i] + " P");
					rows.add(row);
				}
			} else {
				toast("포인트 내역이 없습니다.");
			}
			list.setAdapter(new SimpleAdapter(PointList.this, rows, R.layout.point_listitem,
					new String[] { "RegDate", "Content", "Point" },
					new int[] { R.id.data1, R.id.data2, R.id.data3 }));
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == PROGRESS_DIALOG) {
			progressDialog = new ProgressDialog(PointList.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("정보를 읽는 중입니다.");
			return progressDialog;
		}
		return null;
	}

	public void toast(String strContent) {
		Toast.makeText(this, strContent == null ? "NULL" : strContent, Toast.LENGTH_SHORT).show();
	}
}
