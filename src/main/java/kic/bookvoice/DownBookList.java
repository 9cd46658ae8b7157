/*
 * Scans the BookVoiceDN folder on external storage and keeps the .txt files whose names split into
 * five parts and match the chosen genre and search text, then shows them with their covers. The
 * spinner only sets kind. The list is rebuilt when the search button is pressed and on every
 * onResume, which also covers the first show. Before ReadBook2 starts, a tapped book's name parts
 * and paths go into the "bookvoice" preferences, and cwnum, APISERVER and LIST_MODE are handed on
 * as extras.
 */
package kic.bookvoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * My books: lists the books downloaded into BookVoiceDN
 * (name_BV_kind_BV_info_BV_price_BV_idx.txt, with the cover .png beside it) and opens the tapped
 * one in ReadBook2.
 */
public class DownBookList extends Activity implements AdapterView.OnItemSelectedListener {
	/**
	 * Read from the starting intent and only passed on to the screens this one opens.
	 */
	String cwnum = "";
	String APISERVER = "";
	String LIST_MODE = "";
	/**
	 * The genre to show; "전체" (kinds[0]) lets every genre through.
	 */
	String kind = "";
	ListView list;
	EditText txtData;
	DownBookAdapter adapter;

	/**
	 * Spinner entries in display order; their text is what SetList compares with a file name's
	 * genre part.
	 */
	final String[] kinds = new String[] { "전체", "소설", "판타지", "로맨스", "무협", "추리",
			"패러디", "시/수필", "기타", "역사/문화", "동화", "유머", "역학", "경제/경영", "자기계발",
			"종교", "19금" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downbooklist);

		try {
			Intent intent = getIntent();
			cwnum = intent.getStringExtra("cwnum");
			APISERVER = intent.getStringExtra("APISERVER");
			LIST_MODE = intent.getStringExtra("LIST_MODE");
			kind = intent.getStringExtra("kind");
			// A failure here is only shown as a toast, and the activity stays open.
			initControls();
		} catch (Exception ex) {
			toast(ex.toString());
		}
	}

	private void initControls() {
		list = (ListView) findViewById(R.id.list);
		txtData = (EditText) findViewById(R.id.txtData);
		adapter = new DownBookAdapter(this);
		list.setAdapter(adapter);

		Button btnMain = (Button) findViewById(R.id.btnMain);
		btnMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetList();
			}
		});

		// 구매한 책 다운로드
		Button mypaybookbtn = (Button) findViewById(R.id.mypaybookbtn);
		mypaybookbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DownBookList.this, ReadBookList.class);
				intent.putExtra("cwnum", cwnum);
				intent.putExtra("APISERVER", APISERVER);
				// The purchased-books list always opens in REAL mode over every genre, whatever
				// this screen is set to.
				intent.putExtra("LIST_MODE", "REAL");
				intent.putExtra("kind", "전체");
				startActivity(intent);
			}
		});

		Button top_image = (Button) findViewById(R.id.top_image);
		top_image.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/NanumGothicBold.ttf"));

		Spinner sp = (Spinner) findViewById(R.id.spinner1);
		sp.setPrompt("장르를 고르세요.");
		sp.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, kinds));
		// Selects the spinner entry equal to the kind extra; an unknown or null kind leaves the
		// first entry selected.
		for (int i = 0; i < kinds.length; i++) {
			if (kinds[i].equals(kind)) {
				sp.setSelection(i);
				break;
			}
		}
		sp.setOnItemSelectedListener(this);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match adapter.books, which holds only files that BookData accepted, so
				// data here is never null and has five parts.
				File book = adapter.books.get(position);
				String[] data = BookData(book);
				File image = new File(book.getPath().replace(".txt", ".png"));

				SharedPreferences pref = getSharedPreferences("bookvoice", MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				// Index 4 is the book number, 0 the name, 1 the genre and 3 the price, following
				// the file-name layout.
				edit.putString("BookMasterIDX", data[4]);
				edit.putString("BookMasterName", data[0]);
				edit.putString("BookKind", data[1]);
				edit.putString("BookMoney", data[3]);
				// BookInfo carries the .txt path rather than the text, and BookImage is empty when
				// no cover sits beside the book.
				edit.putString("BookInfo", book.getPath());
				edit.putString("BookImage", image.exists() ? image.getPath() : "");
				// ReadBook2 counts the paragraphs when it decrypts the book
				edit.putString("MaxIDX", "0");
				edit.putString("BookDetailIDX", "0");
				edit.commit();

				Intent intent = new Intent(DownBookList.this, ReadBook2.class);
				intent.putExtra("cwnum", cwnum);
				intent.putExtra("APISERVER", APISERVER);
				intent.putExtra("LIST_MODE", LIST_MODE);
				startActivity(intent);
			}
		});
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		kind = kinds[position];
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	// 다운로드 된 책 목록 읽기 (장르, 검색어)
	public void SetList() {
		// Matching is a plain substring test on the name part, so an empty search text matches
		// every book.
		String hint = txtData.getText().toString();
		adapter.books.clear();
		// listFiles gives null when the folder is missing or unreadable, and the list is then left
		// empty.
		File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "BookVoiceDN").listFiles();
		if (files != null) {
			for (File file : files) {
				String[] data = BookData(file);
				// File names hold no slash, so a genre such as "시/수필" is matched against "시수필".
				if (data != null && (kind.equals("전체") || data[1].equals(kind.replace("/", "")))
						&& data[0].contains(hint)) {
					adapter.books.add(file);
				}
			}
		}
		adapter.notifyDataSetChanged();
		if (adapter.books.isEmpty()) {
			toast("다운로드 된 책이 없습니다.");
		}
	}

	// 파일이름 : 책이름_BV_장르_BV_정보_BV_가격_BV_책번호.txt
	private String[] BookData(File file) {
		String name = file.getName();
		if (!name.endsWith(".txt")) {
			return null;
		}
		String[] data = name.substring(0, name.length() - 4).split("_BV_");
		return data.length == 5 ? data : null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreate as well and again on return from ReadBook2, so the list follows
		// files added or removed meanwhile.
		SetList();
	}

	public void toast(String strContent) {
		Toast.makeText(this, strContent == null ? "NULL" : strContent, Toast.LENGTH_SHORT).show();
	}

	private class DownBookAdapter extends BaseAdapter {
		final ArrayList<File> books = new ArrayList<File>();
		final LayoutInflater inflater;

		DownBookAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return books.size();
		}

		public Object getItem(int position) {
			return books.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows are refilled in full. The cover is decoded from its file anew each time a
		 * row is drawn, and noimage is shown when no .png exists.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.book_listitem, parent, false);
			}
			File book = books.get(position);
			String[] data = BookData(book);
			((TextView) convertView.findViewById(R.id.data1)).setText(data[0]);
			((TextView) convertView.findViewById(R.id.data2)).setText(data[2]);
			((TextView) convertView.findViewById(R.id.data3)).setText(data[3] + " 원");
			((TextView) convertView.findViewById(R.id.data4)).setText(" [ " + data[1] + " ] ");
			// Downloaded books never show the new-book mark that the shared row layout has.
			convertView.findViewById(R.id.newbookimg).setVisibility(View.INVISIBLE);

			ImageView iv = (ImageView) convertView.findViewById(R.id.Thumbnail);
			File image = new File(book.getPath().replace(".txt", ".png"));
			if (image.exists()) {
				iv.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
			} else {
				iv.setImageResource(R.drawable.noimage);
			}
			return convertView;
		}
	}
}
