/*
 * Shows a two-page, swipeable genre picker and opens ReadBookList for the genre the user taps.
 * onCreate reads cwnum and APISERVER from the launching Intent, binds the back button and installs
 * CustomPagerAdapter. The adapter inflates one layout of eight genre buttons per page and points
 * every button at the shared bt_event listener. bt_event turns the tapped button id into a genre
 * name in kind and passes cwnum, APISERVER and kind on to ReadBookList, while the page-change
 * listener keeps nowPage in step with the visible page.
 */
package kic.bookvoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class BookCase extends Activity {

    /**
     * Updated through pageCheck on each page selection, and read by bt_event to re-select that
     * page after the list opens.
     */
    int nowPage = 0; //ViewPager 현재 page 변수
    public static final int VIEW_PAGE_NUM = 2; //ViewPager 총 개수변수
    ViewPager vp_main = null; //ViewPager Object 변수
    CustomPagerAdapter cpa = null; //CustomPagerAdapter Object 변수

    Intent intent; 				//다른 액티비티에서 데이터 받는 Intent
    Context context = null; 	//Context 변수
    Button btnMain = null; 		//뒤로가기 Button 변수
    String cwnum = ""; 			//사용자 개인 키 변수
    String APISERVER = ""; 		//서버에 접속을 위한 Host Url 변수
    /**
     * Read from the Intent in onCreate but never forwarded; bt_event always sends "SAMPLE" in its
     * place.
     */
    String LIST_MODE = "";
    /**
     * Holds the last genre chosen and starts empty, so a tap on an id that matches no genre branch
     * sends the previous value again.
     */
    String kind = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookcase);

		intent = getIntent();
		cwnum = intent.getStringExtra("cwnum");
		APISERVER = intent.getStringExtra("APISERVER");
		LIST_MODE = intent.getStringExtra("LIST_MODE");
		// Kept for CustomPagerAdapter, which inflates both page layouts with this context.
		context = BookCase.this;
		
		btnMain = (Button) findViewById(R.id.btnMain);
		btnMain.setOnClickListener(bt_event);
		
		cpa = new CustomPagerAdapter();
		vp_main = (ViewPager) findViewById(R.id.vp_main);
		vp_main.setAdapter(cpa);
		// Only onPageSelected does work; it records the selected position so bt_event can return
		// to it.
		vp_main.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {  

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) { 
				pageCheck(position);
			}
		});
	}
	
	/**
	 * Shared by the back button and all sixteen genre buttons. The back button finishes the
	 * activity; every other id goes through the genre chain and then launches the list.
	 */
	View.OnClickListener bt_event = new View.OnClickListener() { 
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.btnMain) {
				finish();
			}
			else {
				if(id == R.id.genre_1) { kind = "소설"; }
				else if(id == R.id.genre_2) { kind = "판타지"; }
				else if(id == R.id.genre_3) { kind = "로맨스"; }
				else if(id == R.id.genre_4) { kind = "무협"; }
				else if(id == R.id.genre_5) { kind = "추리"; }
				else if(id == R.id.genre_6) { kind = "패러디"; }
				else if(id == R.id.genre_7) { kind = "시/수필"; }
				else if(id == R.id.genre_8) { kind = "기타"; }
				
				else if(id == R.id.genre2_1) { kind = "역사/문화"; }
				else if(id == R.id.genre2_2) { kind = "동화"; }
				else if(id == R.id.genre2_3) { kind = "유머"; }
				else if(id == R.id.genre2_4) { kind = "역학"; }
				else if(id == R.id.genre2_5) { kind = "경제/경영"; }
				else if(id == R.id.genre2_6) { kind = "자기계발"; }
				else if(id == R.id.genre2_7) { kind = "종교"; }
				else if(id == R.id.genre2_8) { kind = "19금"; }
				
				// A new local Intent shadows the field, so the Intent this activity was started
				// with stays untouched.
				Intent intent = new Intent(BookCase.this, ReadBookList.class);
				intent.putExtra("cwnum", cwnum);
				intent.putExtra("APISERVER", APISERVER);
				// The mode is fixed to "SAMPLE" whatever value this activity received.
				intent.putExtra("LIST_MODE", "SAMPLE");
				intent.putExtra("kind", kind);
				startActivity(intent);
				// Sets the pager to the page recorded in nowPage. For example, after a tap on page
				// 1 the pager stays on page 1.
				vp_main.setCurrentItem(nowPage);
			}
		}
	};
	
	//Viewpager의 현재 page Number를 저장하는 function
	public void pageCheck(int pageNum) {
		nowPage = pageNum;
	}

	//커스텀 toast alert를 call 하는 function
	public void toast(String strContent) {
        // A null argument becomes the literal text "NULL", so makeText always gets a non-null
        // string.
        if(strContent == null ) {
        	strContent = "NULL";
        }
        
        Toast.makeText(this, strContent.toString(), Toast.LENGTH_SHORT).show();
	}
	
	//안드로이드 백키 이벤트 function
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly and returns false without passing the event to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}


	//CustomPagerAdapter Class (ViewPager 관련 처리)
	private class CustomPagerAdapter extends PagerAdapter {
		/**
		 * Fixed at VIEW_PAGE_NUM, so instantiateItem is only asked for positions 0 and 1, and each
		 * has its own layout branch.
		 */
		@Override
        public int getCount() {
            return VIEW_PAGE_NUM;
        }


		//페이지 View 생성 Function
		@Override
		public Object instantiateItem(View collection, int position) {
			View view = null;
			
			//Viewpager Page No.
			if (position == 0) {
				view = View.inflate(context, R.layout.bookcase_genre, null);
				view.findViewById(R.id.genre_1).setOnClickListener(bt_event);
				view.findViewById(R.id.genre_2).setOnClickListener(bt_event);
				view.findViewById(R.id.genre_3).setOnClickListener(bt_event);
				view.findViewById(R.id.genre_4).setOnClickListener(bt_event);
				view.findViewById(R.id.genre_5).setOnClickListener(bt_event);
				view.findViewById(R.id.genre_6).setOnClickListener(bt_event);
				view.findViewById(R.id.genre_7).setOnClickListener(bt_event);
				view.findViewById(R.id.genre_8).setOnClickListener(bt_event);
				
			} 
			else if (position == 1) {
				view = View.inflate(context, R.layout.bookcase_genre2, null);
				view.findViewById(R.id.genre2_1).setOnClickListener(bt_event);
				view.findViewById(R.id.genre2_2).setOnClickListener(bt_event);
				view.findViewById(R.id.genre2_3).setOnClickListener(bt_event);
				view.findViewById(R.id.genre2_4).setOnClickListener(bt_event);
				view.findViewById(R.id.genre2_5).setOnClickListener(bt_event);
				view.findViewById(R.id.genre2_6).setOnClickListener(bt_event);
				view.findViewById(R.id.genre2_7).setOnClickListener(bt_event);
				view.findViewById(R.id.genre2_8).setOnClickListener(bt_event);
			}

			((ViewPager) collection).addView(view, position);
			// The page view itself serves as the key object, which is why isViewFromObject
			// compares by identity.
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View v) {}

		@Override
		public void restoreState(Parcelable pc, ClassLoader cl) {}

		@Override
		public Parcelable saveState() {
			// Returns no saved state, so restoreState has nothing to read back.
			return null;
		}

		@Override
		public void startUpdate(View v) {}
	}

}
