/*
 * Lists books fetched from the server, filtered by the genre spinner and the search box, and lets
 * the user preview or buy a book (SAMPLE mode) or download one to external storage (any other
 * mode). onCreate reads preferences and intent extras, initControls and initProc wire the widgets,
 * and SetList starts a worker thread whose result lands in the shared map field before handler
 * rebuilds the list on the UI thread. A download is a chain: SetTextList fetches one detail
 * response through BookDataRead into ReadMap, and handlerLoadBook appends up to two pages to
 * sDownLoadData. It then either asks for the next page or calls SaveBookData, which encrypts and
 * writes the text and fetches the cover. The fields under the download comment are shared by these
 * steps and must be set before SetTextList is first called.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements the spinner listener so the genre spinner reports selections straight to
 * onItemSelected on this activity.
 */
public class ReadBookList extends Activity implements AdapterView.OnItemSelectedListener
{
	/**
	 * Replaced with a fresh instance by handler on every list load; the instance made in onCreate
	 * exists so the search button can clear its image cache before the first load finishes.
	 */
	IconTextListAdapter adapter;
    ListView list;
    /**
     * Sent as Member_IDX in server requests; the purchase dialog treats the value "-1" as a user
     * who must register first.
     */
    String cwnum="";
    /**
     * Base address that every endpoint name (BookHits/, BookOrderList/, KtcReadBookDetail/ ...) is
     * appended to.
     */
    String APISERVER="";
	/**
	 * Result of the list request: each key holds comma-joined values, and index i across all keys
	 * describes the same book. It is written on a worker thread and read on the UI thread after
	 * handler gets its message.
	 */
	HashMap map;
	/**
	 * Result of one detail request; its idx, bookContent and sort values are comma-joined and hold
	 * at most two pages, which handlerLoadBook consumes.
	 */
	HashMap ReadMap;
	ProgressDialog progressDialog;
	
	//다이얼로그 ID
	private final int PROGRESS_DIALOG = 0;
	/**
	 * Dialog ids passed to showDialog, dismissDialog and removeDialog and switched on in
	 * onCreateDialog.
	 */
	private final int LOADING_DIALOG = 1;
	
	/**
	 * Created in the LOADING_DIALOG case of onCreateDialog and updated by handlerLoadBook after
	 * each page response.
	 */
	AlertDialog loadingAlert;
	ProgressBar loadingBar;
	TextView loadStatus;
	//로딩창위한 데이터
	String[] selecteddata;
    
	/**
	 * Search text read by WorkSetList on the worker thread when the list is reloaded.
	 */
	EditText txtData;
	ArrayList<String> arraylist;
	
	//회원등급및 마일리지
	public String CAROWNER_LEVEL_01="";
	public String CAROWNER_POINT="0";
	public String DesignVersion = "B";
	public String LIST_MODE="";
	public String kind="";
	/**
	 * Progress counts requests, not pages: the maximum is nMaxIDX halved and rounded up because
	 * each response carries up to two pages, e.g. 7 pages gives 3 + 1 = 4 requests.
	 */
	int iMaxProgress=0;
	int iCurrentProgress=0;
	
	//책 다운로드용 데이터
	int nMaxIDX=0;
	/**
	 * Book and starting page of the next detail request; handlerLoadBook moves BookDetailIDX
	 * forward after each response.
	 */
	String BookMasterIDX="";
	String BookDetailIDX="";
	/**
	 * Loaded from a string resource in onCreate and appended after every page stored in
	 * sDownLoadData.
	 */
	String SEPARATOR="";
	/**
	 * Book text gathered across all page responses; reset to "" after every finished or failed
	 * download so the next book starts empty.
	 */
	String sDownLoadData="";
	/**
	 * True while the loading dialog is open, so chained SetTextList calls for later pages reuse it
	 * instead of opening another.
	 */
	Boolean bPopup=false;
	String BookImage="";
	/**
	 * Base name shared by the saved .txt and .png files: name, kind, info, price and book id
	 * joined by "_BV_", with "/" removed from the text fields.
	 */
	String sDownFileName="";
	
	/**
	 * Split columns of map cached for download mode; filled on the first click after a load and
	 * set back to null by handler on every reload.
	 */
	String[] sidx=null;
	String[] sBookName=null;
	String[] sKind=null;
	String[] ssort=null;
	String[] sMoney=null;
	String[] sMaxIDX=null;
	String[] sInfo=null;
	String[] sThumbnail=null;
	/**
	 * Last page index of the paid book in the purchase dialog, kept in a field so the asynchronous
	 * purchase callback can read it.
	 */
	String sMaxPageIndex=null;
	/**
	 * sMessage holds the server's purchase message until the download ends; bDownCheck makes
	 * handlerLoadBook show that message instead of the plain download message.
	 */
	String sMessage="";
	Boolean bDownCheck=false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	
        super.onCreate(savedInstanceState);
        
        //시스템환경변수 불러오기
		SharedPreferences pref = getSharedPreferences("bookvoice",MODE_PRIVATE);
		// Missing keys give "B" for DesignVersion and "" for the other two, so CAROWNER_POINT's
		// "0" initial value is replaced by "" when the key is absent.
		DesignVersion=pref.getString("DesignVersion", "B").toString();
		CAROWNER_LEVEL_01 = pref.getString("CAROWNER_LEVEL_01","").toString();
		CAROWNER_POINT = pref.getString("CAROWNER_POINT","").toString();
        
        this.setContentView(R.layout.readbooklist);
        list = (ListView) findViewById(R.id.list);
        // The adapter must exist before initControls, because the search button handler uses
        // adapter.imageLoader.
        adapter = new IconTextListAdapter(this);

        // Any exception during setup, such as one from a missing extra that is dereferenced later,
        // ends in the toast and skips the remaining steps, so the list is not loaded.
        try{
	        Intent intent = getIntent();
	        cwnum=intent.getStringExtra("cwnum");
	        APISERVER=intent.getStringExtra("APISERVER");
	        LIST_MODE=intent.getStringExtra("LIST_MODE");
	        kind=intent.getStringExtra("kind");
	        SEPARATOR= getString(R.string.pagesepatator);
	        // initControls runs first because SetList's worker reads txtData and kind, which it
	        // sets up.
	        initControls();
	        initProc();
	        SetList();
        }
		catch(Exception ex)
		{
			toast(ex.toString());
		}
    }
    
    private void initControls(){

		Button btnMain = (Button)findViewById(R.id.btnMain);
	    Button btnSearch = (Button)findViewById(R.id.btnSearch);
	 
	    // The main button only closes this activity and returns to the one below it.
	    btnMain.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				finish();
			}
		});
	    
	    btnSearch.setOnClickListener(new View.OnClickListener() {
			
			// Search drops cached images, then reloads with the current search text and spinner
			// genre; typing alone does not reload.
			public void onClick(View v) {
				//검색버튼을 눌렀을시 나오는 로딩창
				
				adapter.imageLoader.clearCache();
		        adapter.notifyDataSetChanged();
				SetList();
			}
		});
	    
	    
	    txtData = (EditText)findViewById(R.id.txtData);
	    
	    Button top_image = (Button) findViewById(R.id.top_image);
		// Font loaded from the app's assets folder; createFromAsset throws if the file is missing,
		// which onCreate turns into a toast.
		Typeface mTyp = Typeface.createFromAsset(getAssets(),"fonts/NanumGothicBold.ttf");
	
		top_image.setTypeface(mTyp);
		
		//Spinner data
		arraylist = new ArrayList<String>();
		// The label at each position is sent as the Kind parameter, because onItemSelected copies
		// the chosen label into kind, so the list order and text matter to the server.
		arraylist.add("\uc804\uccb4"); //0
		arraylist.add("\uc18c\uc124"); //1
		arraylist.add("\ud310\ud0c0\uc9c0"); //2
		arraylist.add("\ub85c\ub9e8\uc2a4"); //3
		arraylist.add("\ubb34\ud611"); //4
		arraylist.add("\ucd94\ub9ac"); //5
		arraylist.add("\ud328\ub7ec\ub514"); //6
		arraylist.add("\uc2dc/\uc218\ud544"); //7
		arraylist.add("\uae30\ud0c0"); //8
		arraylist.add("\uc5ed\uc0ac/\ubb38\ud654"); //9
		arraylist.add("\ub3d9\ud654"); //10
		arraylist.add("\uc720\uba38"); //11
		arraylist.add("\uc5ed\ud559"); //12
		arraylist.add("\uacbd\uc81c/\uacbd\uc601"); //13
		arraylist.add("\uc790\uae30\uacc4\ubc1c"); //14
		arraylist.add("\uc885\uad50"); //15
		arraylist.add("19\uae08"); //16
		
		// ArrayAdapter 를 통하여, Spinner 에서 보여질 View 와 실제 데이터를 연결합니다
		ArrayAdapter<String> adapter = 
			new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arraylist);
	
		// Spinner 객체를 가져오고, 스피너를 클릭했을때 나오는 제목을 설정합니다
		Spinner sp = (Spinner) findViewById(R.id.spinner1);
		sp.setPrompt("\uc7a5\ub974\ub97c \uace0\ub974\uc138\uc694.");
		// 위에서 생성한 adapter 를 Spinner의 adapter로 설정해줍니다
		sp.setAdapter(adapter);
		// Preselects the spinner entry whose label equals the kind extra; if nothing matches, the
		// spinner keeps its default first entry.
		if (!kind.equals("") && kind != null) {
			for(int i=0;i< arraylist.size() ;i++){
				if (arraylist.get(i).equals(kind)){
					sp.setSelection(i);
					break;
				}
			}
		}else{
			sp.setSelection(0);
		}
		
		// The listener is attached after the initial selection is set up.
		sp.setOnItemSelectedListener(this);
	}

    //spinner event
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		
		// Only records the label; the list reloads later, when search is pressed.
		kind = arraylist.get(position);
		// Parent - 이벤트를 일으킨 widget(Spinner)
		// View - adapter에서 seting한 View(TextView)
		// position - 선택한 항목
	}
	
	public void onNothingSelected(AdapterView<?> parent) {
        //선택되어진값이 없을때 이쪽으로 넘어옴
	}
    
    private void initProc(){
        
    	// Rows are matched back to map by book title (data[0]) rather than by position.
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//SAMPLE일경우
				if (LIST_MODE.equals("SAMPLE")){
					
					// The columns are re-split on every click so they match the latest map from
					// the last load.
					IconTextItem Item = (IconTextItem) adapter.getItem(position);
					String[] data = Item.getData();
					
					//정보 불러오기
					String[] idx = map.get("idx").toString().split(",");
					String[] BookName = map.get("BookName").toString().split(","); //Big Book Name
					String[] Kind = map.get("Kind").toString().split(","); //Kind Name
					String[] sort = map.get("sort").toString().split(","); //정렬순서
					String[] Money = map.get("Money").toString().split(","); //책값
					String[] MaxIDX = map.get("MaxIDX").toString().split(",");
					String[] Info = map.get("Info").toString().split(",");
					String[] Thumbnail = map.get("Thumbnail").toString().split(",");
					
					//상세정보 인텐트
					for(int i=0;i < idx.length;i++)
					{
						//선택한 항목의 책 이름과 같은 경우
						if (data[0].toString().equals(BookName[i].toString())){
							
							// Records a view on the server in the background before any dialog or
							// screen change.
							HitsInsert(idx[i]);
										
							// Book details go into the shared "bookvoice" preferences; the
							// purchase callback later reads them back from there.
							SharedPreferences Setpref = getSharedPreferences("bookvoice",MODE_PRIVATE);
							SharedPreferences.Editor edit = Setpref.edit(); //data copy
							edit.putString("BookMasterIDX", idx[i].toString()); //idx
							edit.putString("BookMasterName", BookName[i].toString()); //BookMasterName
							edit.putString("BookKind", Kind[i].toString()); //Kind
							edit.putString("BookMoney", Money[i].toString());
							edit.putString("BookInfo", Info[i].toString());
							edit.putString("BookImage", Thumbnail[i].toString());
							if (LIST_MODE.equals("SAMPLE"))
							{
								// A price of "0" marks a free book: the full last page index is
								// stored and a notice is shown before reading starts.
								if (Money[i].toString().equals("0"))
								{
									toast("\ubb34\ub8cc \ucc45\uc740 \ucc45 \uac80\uc0c9\uc5d0\uc11c \uacc4\uc18d \ub4e4\uc744 \uc218 \uc788\uc2b5\ub2c8\ub2e4.");
									edit.putString("MaxIDX", MaxIDX[i].toString());
								}
								else
								{
									// MaxIDX is the last page index, so pages run from 0 to
									// MaxIDX; paid books with 4 or less (5 pages or fewer) go to
									// the purchase dialog, longer ones to a capped preview.
									if(Integer.valueOf(MaxIDX[i]) <=4)
									{
										sMaxPageIndex=MaxIDX[i];
										
										//유료작품이고 5페이지 이하일경우
										edit.commit();
										
										AlertDialog.Builder dialog = new AlertDialog.Builder(ReadBookList.this);
										
										dialog.setTitle("\uacb0\uc81c \ud544\uc694");
										dialog.setMessage( "\uc720\ub8cc\uc791\ud488\uc785\ub2c8\ub2e4." + "\n" + "\uad6c\ub9e4\ud6c4 '\ucc45\uc77d\uae30'\uc5d0\uc11c \uc77d\uc744 \uc218 \uc788\uc2b5\ub2c8\ub2e4." + "\n" + "\uad6c\ub9e4\ub97c \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?" + "\n" +
												 "\uc791\ud488\uba85 : " + BookName[i] + "\n" + "\uac00\uaca9 : " + Money[i] + " \uc6d0" + "\n" + "\uc815\ubcf4 : " + Info[i] +
												"\n" + "\ucd1d \ud398\uc774\uc9c0\uc218 : " + (Integer.valueOf(MaxIDX[i]) + 1)
										);
										dialog.setPositiveButton("\uad6c\ub9e4",new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// A "-1" member gets a registration offer, which
												// opens MemberRegist with the server address and
												// bMiddle set to true instead of buying.
												if (cwnum.equals("-1"))
												{
													AlertDialog.Builder dialog2 = new AlertDialog.Builder(ReadBookList.this);
													dialog2.setTitle("\ub85c\uadf8\uc778 \ud544\uc694");
													dialog2.setMessage("'\uad6c\ub9e4'\ub294 \ub85c\uadf8\uc778\uc774 \ud544\uc694\ud55c \uc11c\ube44\uc2a4 \uc785\ub2c8\ub2e4." + "\n" + "\ud68c\uc6d0\uac00\uc785\ud6c4 \uc0ac\uc6a9\uac00\ub2a5\ud569\ub2c8\ub2e4." +  "\n" + "\ud68c\uc6d0\uac00\uc785\uc744 \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?");
													dialog2.setPositiveButton("\uc608",new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															Intent intentRegist = new Intent(ReadBookList.this,MemberRegist.class);
															intentRegist.putExtra("APISERVER", APISERVER);
															intentRegist.putExtra("bMiddle", true);
															startActivity(intentRegist);
														}
													});
													dialog2.setNegativeButton("\uc544\ub2c8\uc624",new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															//아니오일경우 액션없음
														}
													});
													dialog2.show();
												}
												else
												{
													TelephonyManager tm = (TelephonyManager)ReadBookList.this.getSystemService(Context.TELEPHONY_SERVICE); 
													// Buying needs a non-empty phone line number;
													// SaveBookData builds its encryption key from the
													// same number.
													if(tm.getLine1Number() !=null && !tm.getLine1Number().equals("")) {
														//구매
														final SharedPreferences prefs = getSharedPreferences("bookvoice",MODE_PRIVATE);
														final ConvertUtil helper = new ConvertUtil();
														// Parameters use the "name=value,name=value" form
														// that all DownloadAPIData calls here use.
														final String Param = "Member_IDX=" + cwnum + "," +
																 	   "BookMaster_IDX=" + prefs.getString("BookMasterIDX", "");
														
														// The order request runs on a new thread and the
														// reply is handled with runOnUiThread, because it
														// shows dialogs; the local map hides the field of
														// the same name.
														new Thread(new Runnable() { public void run() {
														final HashMap map = helper.DownloadAPIData(APISERVER + "BookOrderInsert2/", Param,"1","Common","");
														runOnUiThread(new Runnable() { public void run() {
														
														// Without a "rtnValue" key nothing is shown; "ERROR"
														// and "-1" are failures that display errorMsg, and
														// any other value is a successful purchase.
														if(map.containsKey("rtnValue")){              			 
															String rtnValue = map.get("rtnValue").toString();
															String errorMsg = map.get("errorMsg").toString();

															if (rtnValue.equals("ERROR"))
															{
																MessageBox("\uad6c\ub9e4\uc911 \uc624\ub958 \uc785\ub2c8\ub2e4.", errorMsg);
															}
															else if (rtnValue.equals("-1"))
															{
																MessageBox("\uad6c\ub9e4\uc2e4\ud328", errorMsg);
															}
															else
															{
																// The purchase already went through, so with storage
																// not mounted only a message is shown and no
																// download starts.
																if(!isExternalStorageWriteable()){
																	MessageBox("\uad6c\ub9e4 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.", "\ud604\uc7ac SD\uce74\ub4dc\uac00 \uc678\uc7a5\ud558\ub4dc\ub85c \uc5f0\uacb0\uc911\uc785\ub2c8\ub2e4.\n\ucc45\ub2e4\uc6b4\ub85c\ub4dc\uac00 \ubd88\uac00\ub2a5\ud569\ub2c8\ub2e4.\n\uc678\uc7a5\ud558\ub4dc\uc5f0\uacb0\uc744 \ub04a\uc740\ub4a4\n\ucc45\uc77d\uae30\uc5d0\uc11c \ub2e4\uc6b4\ub85c\ub4dc \ud574\uc8fc\uc138\uc694.\n\n" + errorMsg);
																	
																}else{
																	File subDir01 = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"BookVoiceDN");
																	if(!subDir01.exists()){
																		subDir01.mkdirs();
																	}
																	// Marks the download as following a purchase, so the
																	// final message is sMessage instead of the plain
																	// success text.
																	bDownCheck=true;
																	sMessage=errorMsg;
																	//구매한 책 다운로드 시작
																 	BookMasterIDX=prefs.getString("BookMasterIDX", "");
																	BookImage=prefs.getString("BookImage", "");
																	BookDetailIDX="0";
																	// Page count is last index + 1; e.g. sMaxPageIndex
																	// "4" gives 5 pages and 2 + 1 = 3 detail requests.
																	nMaxIDX=Integer.valueOf(sMaxPageIndex) + 1;
																	iCurrentProgress=0;
																	iMaxProgress= (nMaxIDX / 2) + (nMaxIDX % 2);
																	String booktitle=prefs.getString("BookKind", "").replace("/", "");
																	sDownFileName=prefs.getString("BookMasterName", "").replace("/", "") + "_BV_" + 
																				  booktitle + "_BV_" + 
																				  prefs.getString("BookInfo", "").replace("/", "") + "_BV_" + 
																				  prefs.getString("BookMoney", "").replace(" \uc6d0", "") + "_BV_" + 
																				  prefs.getString("BookMasterIDX", "");
																	// Starts the page-by-page download chain with the
																	// fields just set.
																	SetTextList();
																}
															}
														}
														}});
														}}).start();
													} else {
														MessageBox("\uad6c\ub9e4\uc2e4\ud328","\ud734\ub300\uc804\ud654 \uc815\ubcf4\uac00  \uc5c6\uc2b5\ub2c8\ub2e4.");
													}

												}
											}
										});
										dialog.setNegativeButton("\ucde8\uc18c",new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												//취소를 누를경우
											}
										});
										dialog.show();
										// Returning skips the preview branch below, so ReadBook is
										// not opened for a short paid book.
										return;
									}
									// Longer paid books are capped at last index 4, i.e. pages 0
									// to 4, whatever their real length.
									edit.putString("MaxIDX", "4" );	
									toast("\ubbf8\ub9ac\ub4e3\uae30 \uae30\ub2a5\uc740 '5\ud398\uc774\uc9c0'\uae4c\uc9c0\ub9cc \ub4e4\uc744 \uc218 \uc788\uc2b5\ub2c8\ub2e4.\n\ub354 \ub4e3\uace0 \uc2f6\uc740 \uacbd\uc6b0 \uad6c\ub9e4 \ubc84\ud2bc\uc744 \ub20c\ub7ec \uc8fc\uc138\uc694");
								}
							} else {
								//구매
								edit.putString("MaxIDX", MaxIDX[i].toString());
							}
							// Reading always starts at page 0.
							edit.putString("BookDetailIDX", "0");
							edit.commit();
							//리드 북으로 값을 전송한다
							Intent intent = new Intent(ReadBookList.this, ReadBook.class);
							intent.putExtra("cwnum", cwnum);
							intent.putExtra("APISERVER", APISERVER);
							intent.putExtra("LIST_MODE", LIST_MODE);
							startActivity(intent);
								
						}
					}
				}
				else
				{
					// 다운로드
					IconTextItem Item = (IconTextItem) adapter.getItem(position);
					// Kept in a field because the dialog's button callback runs after this method
					// returns.
					selecteddata = Item.getData();
					
					// The split columns are filled once per list load; handler resets them to
					// null, so a reload forces a new split.
					if (sidx==null)
					{
						sidx = map.get("idx").toString().split(",");
						sBookName = map.get("BookName").toString().split(","); //Big Book Name
						sKind = map.get("Kind").toString().split(","); //Kind Name
						ssort = map.get("sort").toString().split(","); //정렬순서
						sMoney = map.get("Money").toString().split(","); //책값
						sMaxIDX = map.get("MaxIDX").toString().split(",");
						sInfo = map.get("Info").toString().split(",");
						sThumbnail = map.get("Thumbnail").toString().split(",");
					}
					
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(ReadBookList.this);
					dialog.setTitle("\ub2e4\uc6b4\ub85c\ub4dc");
					dialog.setMessage("'" + selecteddata[0] + "'\ub97c \ub2e4\uc6b4\ub85c\ub4dc \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?");
					dialog.setPositiveButton("\uc608",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TelephonyManager tm = (TelephonyManager)ReadBookList.this.getSystemService(Context.TELEPHONY_SERVICE); 
							// Downloading also needs a phone line number, which SaveBookData uses
							// for its key.
							if(tm.getLine1Number() !=null && !tm.getLine1Number().equals("")) {
								// Unlike the SAMPLE branch, this loop stops at the first book with
								// the clicked title.
								for(int i=0;i <sidx.length;i++)
								{
									if(selecteddata[0].toString().equals(sBookName[i].toString()))
									{
														BookImage = sThumbnail[i].toString();
														// Here sMaxIDX is the last page index, so nMaxIDX is
														// the page count, e.g. "9" gives 10 pages and 5
														// requests.
														nMaxIDX=Integer.valueOf(sMaxIDX[i]) + 1;
														BookMasterIDX=sidx[i];
														BookDetailIDX="0";
														iCurrentProgress=0;
														iMaxProgress= (nMaxIDX / 2) + (nMaxIDX % 2);
														String booktitle=sKind[i].replace("/", "");
														sDownFileName=selecteddata[0].replace("/", "") + "_BV_" + 
																					  booktitle + "_BV_" + 
																					  sInfo[i].replace("/", "") + "_BV_" + 
																					  sMoney[i].replace(" \uc6d0", "") + "_BV_" + 
																					  BookMasterIDX;
														SetTextList();
														break;
									}
								}
							} else {
								MessageBox("\ub2e4\uc6b4\ub85c\ub4dc \uc2e4\ud328", "\ud734\ub300\uc804\ud654 \uc815\ubcf4\uac00  \uc5c6\uc2b5\ub2c8\ub2e4.");
							}
							
						}
					});
					// A null listener means "no" just closes the dialog.
					dialog.setNegativeButton("\uc544\ub2c8\uc624",null);
					dialog.show();
	
				}
			}
		});
	}
    
	/**
	 * Sends the view count in the background without waiting; offline only shows a message, and
	 * any exception is ignored.
	 */
	public void HitsInsert(final String bookidx) {
		try
		{
			if (InternetCheck().equals("true"))
			{
				Thread thread = new Thread(new Runnable() {
    				public void run() { 
    					WorkHitsInsert(bookidx);
    				}
    			});
    			thread.start();
			} else {
				MessageBox("\uc778\ud130\ub137 \uc624\ub958", "WIFI \ub97c \uaebc \uc8fc\uc2dc\uac70\ub098, 3G \uc811\uc18d\uc774 \uc6d0\ud65c\ud560 \ub54c \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694 \n\uc0c1\ub2e8 \uc544\uc774\ucf58\uc774 H \ub85c \ubcc0\uacbd\uc774 \ub418\uc5c8\ub294\uc9c0 \ud655\uc778\ud569\ub2c8\ub2e4.");		}
		}
		catch(Exception ex)
		{
			
		}
	
	}
	
	/**
	 * Runs on the worker thread from HitsInsert; the server reply is not read and failures are
	 * ignored.
	 */
	public void WorkHitsInsert(String bookidx) {
		ConvertUtil helper = new ConvertUtil();
		try
		{
			String Param = "Member_IDX=" + cwnum + "," +
						   "BookMaster_IDX=" + bookidx;
			
			helper.DownloadAPIData(APISERVER + "BookHits/", Param,"1","Common","");
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Shows the progress dialog, then fetches on a worker thread; the handler message is sent even
	 * when WorkSetList fails, and handler closes the dialog.
	 */
	public void SetList() {
		try
		{
			
			if (InternetCheck().equals("true"))
			{
				showDialog(PROGRESS_DIALOG);
				Thread thread = new Thread(new Runnable() {
					public void run() { 
						WorkSetList();
						// The message carries no data: handler reads the shared map field, which
						// WorkSetList has written by the time it is sent.
						Message msg = handler.obtainMessage();
						handler.sendMessage(msg);
					}
			    });
			    thread.start();
			} else {
				MessageBox("\uc778\ud130\ub137 \uc624\ub958", "WIFI \ub97c \uaebc \uc8fc\uc2dc\uac70\ub098, 3G \uc811\uc18d\uc774 \uc6d0\ud65c\ud560 \ub54c \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694 \n\uc0c1\ub2e8 \uc544\uc774\ucf58\uc774 H \ub85c \ubcc0\uacbd\uc774 \ub418\uc5c8\ub294\uc9c0 \ud655\uc778\ud569\ub2c8\ub2e4.");
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	 /**
	  * Created in a field initializer, so it is bound to the thread that builds the activity (the
	  * UI thread) and may touch views.
	  */
	 final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Stops the old loader's thread and replaces the whole adapter, so each load starts
			// with a fresh ImageLoader and an empty list.
			adapter.imageLoader.stopThread();
			adapter.removeItemAll();
			adapter = new IconTextListAdapter(ReadBookList.this);
			list.setAdapter(null);
			
			// Clears the download-mode cache so the next click re-splits the new map.
			sidx = null;
			sBookName = null;
			sKind = null;
			ssort = null;
			sMoney = null;
			sMaxIDX = null;
			sInfo = null;
			sThumbnail = null;
			
				// A map without "idx" (no results or a failed request) just closes the progress
				// dialog and leaves the list empty.
				if(map.containsKey("idx")){              			 
	    			 String[] idx = map.get("idx").toString().split(",");
					 String[] BookName = map.get("BookName").toString().split(","); //Big Book Name
					 String[] Kind = map.get("Kind").toString().split(","); //Kind Name
					 String[] sort = map.get("sort").toString().split(","); //정렬순서
					 String[] Money = map.get("Money").toString().split(","); //책값
					 String[] Thumbnail = map.get("Thumbnail").toString().split(",");
					 String[] MaxIDX = map.get("MaxIDX").toString().split(",");
					 String[] Info = map.get("Info").toString().split(",");
					 String[] Newbook = map.get("NewBook").toString().split(",");
					 
					 // All columns are indexed by the same i and are expected to have as many
					 // entries as idx.
					 for (int i=0;i<idx.length;i++){
						 //이미지가 없는 책은 기본 아이콘을 사용
						 if(Thumbnail[i].toString().equals("Thumbnail\\noimage.png") || Thumbnail[i].toString().equals("Thumbnail\noimage.png") ||
							Thumbnail[i].toString().equals("Thumbnail/noimage.png") || Thumbnail[i].toString().equals("") ||
							Thumbnail[i].toString() == null){
							 Thumbnail[i]=null;
						 } else {
							 Thumbnail[i]="http://" + getString(R.string.SERVERIP) + "/" + Thumbnail[i].toString();
						 }

						 // Item data slots: 0 title, 1 info, 2 price with a suffix, 3 kind in
						 // brackets, 4 image URL or null; the new mark is set only when NewBook is
						 // exactly "NEW".
						 adapter.addItem(new IconTextItem(
								 getResources().getDrawable(R.drawable.noimage), BookName[i].toString(),  //title
								 Info[i].toString(),  //info
								 Money[i].toString() + " \uc6d0",  // buy price
								 " [ " + Kind[i].toString() + " ] ",  // category
								 Thumbnail[i],      //image url
								 Newbook[i].equals("NEW") //new 표시
	        			 ));
	        			 // Both calls run on every pass of the loop; the dialog is closed once the
	        			 // first book has been added.
	        			 list.setAdapter(adapter);
						 
	        			 dismissDialog(PROGRESS_DIALOG);

					 }
				}else{
					dismissDialog(PROGRESS_DIALOG);
				}
			
		}
	 };
	
	
	private void WorkSetList() {
		
		ConvertUtil helper = new ConvertUtil();
		try{
			// This runs on the worker thread; an empty search text is sent as "_" instead of an
			// empty value.
			String strHint = txtData.getText().toString();
			if (strHint.equals(""))
			{
				strHint = "_";
			}
			
			// Removes "/" from the genre label before sending; this also changes the kind field
			// itself.
			kind=kind.replace("/", "");
			
			// SAMPLE mode asks for the public list without a member id; other modes ask for the
			// member's ordered books.
			if (LIST_MODE.equals("SAMPLE"))
			{
				String Param = "Kind=" + kind + "," +
							   "Hint=" + strHint;
				
				map = helper.DownloadAPIData(APISERVER + "KtcReadBookList/", Param,"2","ArrayOfBookMasterList","BookMasterList");
			}
			else
			{
				String Param = "Member_IDX=" + cwnum + "," +
							   "Kind=" + kind + "," +
							   "Hint=" + strHint;
				
				map = helper.DownloadAPIData(APISERVER + "BookOrderList/", Param,"2","ArrayOfBookMasterList","BookMasterList");
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			// On failure map keeps its previous value and SetList still sends the handler message.
			dismissDialog(PROGRESS_DIALOG);
		}
	}
	
	
	/**
	 * Opens the stream synchronously, so it belongs on a background thread; any failure returns
	 * null.
	 */
	public Drawable LoadUrlImage(String sURL)	{
		 Drawable draw = null;
		
		try{
			URL url = new URL(sURL);
			draw = Drawable.createFromStream(url.openStream(), "src name");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return draw;		
	}
	
	/**
	 * Casts the URL content to an InputStream; any failure, including a failed cast, prints the
	 * error and returns null.
	 */
	private Drawable LoadImageFromWebOperations(String url) {
    	 Drawable drawable;
    	 try {
             InputStream is = (InputStream) new URL(url).getContent();
             drawable = Drawable.createFromStream(is, "src name");
         } catch (Exception e) {
             System.out.println(e);
             return null;
         }
         return drawable; 
    }
    
    /**
     * Returns null for failures and for ".bmp" URLs, whose decoded Drawable is discarded; other
     * images are decoded with subsampling factor 5 to cut memory.
     */
    private Bitmap GetImageFromURL(String strImageURL) {
    	URL url;
    	
    	Bitmap imgBitmap = null;
    	
		//get image
		try {
			url = new URL(strImageURL);
			
			URLConnection conn = url.openConnection();
			conn.connect();
			
			// The content length is used as the buffer size; BufferedInputStream rejects sizes of
			// zero or less, so an unknown length ends in the catch and returns null.
			int nSize = conn.getContentLength();
			
			// indexOf(".bmp") > 0 matches ".bmp" anywhere after the first character, not only as
			// the extension.
			if (strImageURL.indexOf(".bmp") > 0) {
				Drawable.createFromStream(conn.getInputStream(), null);
			} else {
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), nSize);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 5;
				
				imgBitmap = BitmapFactory.decodeStream(bis, null, options);
				
				bis.close();
				conn = null;
				bis = null;
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		url = null;
    	
    	return imgBitmap; 
    }
	    
	  public void toast(String strContent) {
		  // A null message is shown as the text "NULL" rather than passed on.
		  Toast.makeText(this, strContent == null ? "NULL" : strContent, Toast.LENGTH_SHORT).show();
	  }
	  
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back closes this activity and marks the key as handled.
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				
				finish();
				return true;
		    }
			
			return super.onKeyDown(keyCode, event);
		}
		
		/**
		 * showDialog creates each id only once and reuses it until removeDialog, which is why
		 * handlerLoadBook removes LOADING_DIALOG after every download, so the next one is built
		 * with a new maximum.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			LinearLayout linear = null;
			AlertDialog dialog = null;
			switch (id) {
				case PROGRESS_DIALOG:
					progressDialog = new ProgressDialog(this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage("\uc815\ubcf4\ub97c \uc77d\ub294 \uc911\uc785\ub2c8\ub2e4.");
					dialog=progressDialog;
				break;
					
				case LOADING_DIALOG:
					linear = (LinearLayout)LinearLayout.inflate(this, R.layout.poploading, null);
					
					loadingBar = (ProgressBar) linear.findViewById(R.id.loadprogressbar);
					loadStatus = (TextView) linear.findViewById(R.id.loadtxt);
					
					// Recomputed from nMaxIDX, so nMaxIDX must be set before
					// showDialog(LOADING_DIALOG); e.g. 5 pages gives a maximum of 3.
					iMaxProgress= (nMaxIDX / 2) + (nMaxIDX % 2);
					
					loadingBar.setMax(iMaxProgress);
					loadStatus.setText(getString(R.string.Loadtxt) + "\n" + " 0 / " + iMaxProgress);
	                
					// Builder.show() displays the dialog at once; the same dialog is also returned
					// so removeDialog can later tear it down.
					loadingAlert = new AlertDialog.Builder(this)
	                .setTitle("")
	                .setView(linear)
	                .show();
					//프로그레스창이 열렸따!
					bPopup=true;
					// Returning the shown dialog ties it to LOADING_DIALOG for dismissDialog and
					// removeDialog.
					dialog=loadingAlert;
				break;
				
			default:
				break;
			}
			return dialog;
		}
		
		@Override
		public void onDestroy(){
			// Stops the image loader's thread and detaches the adapter before the activity goes
			// away.
			adapter.imageLoader.stopThread();
			list.setAdapter(null);
			super.onDestroy();
			finish();
		}
		
		/**
		 * Holds the rows and an ImageLoader built on the application context; handler replaces the
		 * adapter on every load.
		 */
		public class IconTextListAdapter extends BaseAdapter{
			private List<IconTextItem> mItems = new ArrayList<IconTextItem>();

			private Context mContext;
			
			public ImageLoader imageLoader;
			
			public IconTextListAdapter(Context context){
				mContext = context;
				imageLoader = new ImageLoader(getApplicationContext());
			}
			
			public void addItem(IconTextItem it){
				mItems.add(it);
			}
			
			public void removeItemAll()
			{
				mItems.clear();
			}
			
			/**
			 * Replaces the list reference itself, so later addItem and removeItemAll calls act on
			 * the caller's list.
			 */
			public void setListItems(List<IconTextItem> lit){
				mItems = lit;
			}
			
			public int getCount(){
				return mItems.size();
			}
			
			public Object getItem(int position){
				
				return mItems.get(position);
			}
			
			public boolean areAllItemsSelectable(){
				return false;
			}
			
			/**
			 * Positions out of range report false instead of throwing.
			 */
			public boolean isSelectable(int position){
				try{
					return mItems.get(position).isSelectable();
				}catch(IndexOutOfBoundsException exception){
					return false;
				}
			}
			
			

			/**
			 * Row id is simply the position.
			 */
			public long getItemId(int position){
				return position;
			}
			
			/**
			 * New rows are built from the item; recycled rows get their texts reset. Indexes 4 to
			 * 6 have no effect, because setText handles only 0 to 3 and getData returns null past
			 * the end.
			 */
			public View getView(int position, View convertView, ViewGroup parent){
				IconTextView itemView;
				if(convertView == null){
					itemView = new IconTextView(mContext,mItems.get(position));
					
					// The tag is set only when a row is first created, so recycled rows keep the
					// position they were built for.
					itemView.setTag(position);
					
				}else{
					itemView = (IconTextView)convertView;
					
					itemView.setText(0, mItems.get(position).getData(0));
					itemView.setText(1, mItems.get(position).getData(1));
					itemView.setText(2, mItems.get(position).getData(2));
					itemView.setText(3, mItems.get(position).getData(3));
					itemView.setText(4, mItems.get(position).getData(4));
					itemView.setText(5, mItems.get(position).getData(5));
					itemView.setText(6, mItems.get(position).getData(6));
				}
				
				// Rows without an image URL show the item's default icon; the rest hand the URL to
				// the image loader.
				if(mItems.get(position).getData(4)==null){
					itemView.setIcon(mItems.get(position).getIcon());
				}else{
					ImageView iv = itemView.getIcon();
					// The ImageView is tagged with the URL before the loader is called, then the
					// row takes whatever drawable the view holds right after the call.
					iv.setTag(mItems.get(position).getData(4));
					
					imageLoader.DisplayImage(mItems.get(position).getData(4), ReadBookList.this, iv);
					itemView.setIcon(iv.getDrawable());
				}
				
				// Visibility is set both ways because recycled rows keep the previous book's
				// state.
				if(mItems.get(position).mbNew){
					itemView.mNew.setVisibility(View.VISIBLE);
				} else {
					itemView.mNew.setVisibility(View.INVISIBLE);
				}
				
				return itemView;
			}	
		}
		
		/**
		 * Inflates book_listitem into itself and keeps references to its four texts and two
		 * images.
		 */
		public class IconTextView extends LinearLayout{
			private TextView mText01;
			private TextView mText02;
			private TextView mText03;
			private TextView mText04;
			private ImageView mIcon;
			private ImageView mNew;
			
			IconTextItem aItem;
			
			public IconTextView(Context context, IconTextItem aItem){
				super(context);
				
				//set item view
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(R.layout.book_listitem, this,true);
				
				//set item icon
				mIcon = (ImageView)findViewById(R.id.Thumbnail);
				
				mIcon.setImageDrawable(aItem.getIcon());
				
				//set item content to TextView
				mText01 = (TextView)findViewById(R.id.data1);
				mText01.setText(aItem.getData(0));
				mText02 = (TextView)findViewById(R.id.data2);
				mText02.setText(aItem.getData(1));
				mText03 = (TextView)findViewById(R.id.data3);
				mText03.setText(aItem.getData(2));
				mText04 = (TextView)findViewById(R.id.data4);
				mText04.setText(aItem.getData(3));
				
				
				// The font is loaded from assets again for every new row.
				Typeface mTyp = Typeface.createFromAsset(getAssets(),"fonts/NanumGothicBold.ttf");
				mText01.setTypeface(mTyp);
				mText02.setTypeface(mTyp);
				mText03.setTypeface(mTyp);
				mText04.setTypeface(mTyp);
				
				//set new mark to image view
				mNew = (ImageView)findViewById(R.id.newbookimg);
				
				this.aItem = aItem;
				
			}
			
			public void setText(int index, String data){
				if(index == 0){
					mText01.setText(data);
				}else if(index == 1){
					mText02.setText(data);
				}else if(index == 2){
					mText03.setText(data);
				}else if(index == 3){
					mText04.setText(data);
				}
			}
			
			/**
			 * Despite its name, returns the second text view (the info line).
			 */
			public TextView getText1(){
				return mText02;
			}
	 
			public IconTextItem getIconTextItem(){
				return aItem;
			}
			
			public void setIcon(Drawable icon){
				mIcon.setImageDrawable(icon);
			}
			
			public ImageView getIcon(){
				return mIcon;
			}
		}   
		
		/**
		 * One list row's data: an icon, a string array and a new-book flag.
		 */
		public class IconTextItem{
			private Drawable mIcon;
			private String[] mData;
			private boolean mSelectable = true;
			
			public boolean mbNew = false;
			
			/**
			 * Only the seven-argument constructor sets mbNew; the others leave it false, and the
			 * five-string one also leaves mIcon null.
			 */
			public IconTextItem(Drawable icon, String obj01,String obj02,String obj03,String obj04){
				mIcon = icon;
				mData = new String[4];
				mData[0] = obj01;
				mData[1] = obj02;
				mData[2] = obj03;
				mData[3] = obj04;

			}
			
			public IconTextItem(Drawable icon, String obj01,String obj02,String obj03,String obj04, String obj05, boolean newcheck){
				mIcon = icon;
				mData = new String[5];
				mData[0] = obj01;
				mData[1] = obj02;
				mData[2] = obj03;
				mData[3] = obj04;
				mData[4] = obj05;
				mbNew = newcheck;
			}
			
			public IconTextItem(Drawable icon, String[] obj){
				mIcon = icon;
				mData = obj;
			}
			
			public IconTextItem(String obj01,String obj02,String obj03,String obj04, String obj05){
				mData = new String[5];
				mData[0] = obj01;
				mData[1] = obj02;
				mData[2] = obj03;
				mData[3] = obj04;
				mData[4] = obj05;
			}
			
			public boolean isSelectable(){
				return mSelectable;
			}
			
			public void setSelectable(boolean selectable){
				mSelectable = selectable;
			}
			
			public String[] getData(){
				return mData;
			}
			
			/**
			 * Returns null when there is no data or the index is past the end; a negative index
			 * still throws.
			 */
			public String getData(int index){
				if(mData == null || index >= mData.length){
					return null;
				}
				
				return mData[index];
			}
			
			public void setData(String[] obj){
				mData = obj;
			}

			public void setIcon(Drawable icon){
				mIcon = icon;
			}
			
			public Drawable getIcon(){
				return mIcon;
			}
			
			/**
			 * Gives 0 only when both arrays have the same length and equal entries, otherwise -1
			 * and never a positive value. Null data throws IllegalArgumentException, and a null
			 * entry throws when compared.
			 */
			public int compareTo(IconTextItem other){
				if(mData != null){
					String[] otherData = other.getData();

					if(mData.length == otherData.length){
						for(int i = 0; i< mData.length;i++){
							if(!mData[i].equals(otherData[i])){
								return -1;
							}

						}
					}else{
						return -1;
					}
				}else{
					throw new IllegalArgumentException();
				}
				
				return 0;
			}

		}
		
		/**
		 * True only for MEDIA_MOUNTED (read and write); a read-only mount or an absent card gives
		 * false.
		 */
		public boolean isExternalStorageWriteable() {
		    String state = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		        return true;
		    }
		    return false;
		}
		
		/**
		 * One-button dialog with the app icon; the button just closes it.
		 */
		public void MessageBox(String strTitle, String strContent)
	    {
	        AlertDialog.Builder bld = new AlertDialog.Builder(this);
	        bld.setTitle(strTitle);
	        bld.setMessage(strContent);
	        bld.setIcon(R.drawable.icon_mini);
	        bld.setPositiveButton("\ub2eb\uae30", null);
	        bld.show();
	    }
		
	    @Override
	    public void onStart() {
	        super.onStart();
	    }
	    
	    @Override
	    public void onPause() {    // 다른 액티비티가 올라올대
	        super.onPause();
	    }
	    
	    @Override
	    public void onResume() { // 원래위치로 올때
	        super.onResume();
	    } 
	    
	    @Override
	    public void onStop() {
	        super.onStop();
	
	    }
	    
	    /**
	     * Frees the bitmap behind a BitmapDrawable and clears the drawable's callback; a null
	     * drawable makes the final call throw.
	     */
	    private static void recycleBitmap(ImageView iv) {
	        Drawable d = iv.getDrawable();
	        if (d instanceof BitmapDrawable) {
	            Bitmap b = ((BitmapDrawable) d).getBitmap();
	            b.recycle();
	        }

	        d.setCallback(null);
	    }
	    
	    /**
	     * Returns the string "true" when Wi-Fi or mobile data is connected and "false" otherwise;
	     * callers compare it with equals("true").
	     */
	    private String InternetCheck(){
	    	ConnectivityManager cm =(ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	String rtnValue = "true";
	    	
	    	boolean isWifiConn = false;
	    	boolean isMobileConn = false;
	    	
	    	// 해당 네트워크가 없는 기기에서는 NetworkInfo가 null
	    	NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    	// getNetworkInfo gives null on devices without that network type, which counts as not
	    	// connected.
	    	isWifiConn = ni != null && ni.isConnected();
	    	
	    	ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    	isMobileConn = ni != null && ni.isConnected();
	    	
	    	if(!isWifiConn && !isMobileConn){
	    		rtnValue = "false";
	    	}
	    		
	    	return rtnValue;
	    }
	    
	    /**
	     * Each call fetches one detail response on a new thread and posts to handlerLoadBook; the
	     * loading dialog opens only on the first call of a download, while bPopup is still false.
	     */
	    public void SetTextList() {
			try
			{
				if(!bPopup)
				{
					showDialog(LOADING_DIALOG);
				}	
				Thread thread = new Thread(new Runnable() {
					public void run() { 
						BookDataRead();
						Message msg = handlerLoadBook.obtainMessage();
						handlerLoadBook.sendMessage(msg);
					}
			    });
			    thread.start();
			    
			}
			catch(Exception ex)
			{
				
			}
		}
	    
	    /**
	     * Asks for pages starting at BookDetailIDX; on an exception ReadMap keeps its previous
	     * value, which handlerLoadBook then reads again.
	     */
	    public void BookDataRead()
		{
			ConvertUtil helper = new ConvertUtil();
			try
			{
				String Param = "MasterIDX=" + BookMasterIDX +  "," +
						       "idx=" + BookDetailIDX;
				
				ReadMap = helper.DownloadAPIData(APISERVER + "KtcReadBookDetail/", Param,"2","ArrayOfBookDetailList","BookDetailList");
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	    
	    
	    //받아온 책 본문을 이어 붙이고, 마지막 페이지까지 받으면 파일로 저장
	    final Handler handlerLoadBook=new Handler() {
			// Runs on the UI thread for every page response, so it may update the dialog and start
			// the next request.
			@Override
			public void handleMessage(Message msg) {
				String[] idx=null;
				String[] bookContent=null;
				String[] sort=null;
				try {
					// A response without "idx" ends the download in the failure branch at the
					// bottom.
					if (ReadMap.containsKey("idx")) {
						//책데이터 나누기
						idx=  ReadMap.get("idx").toString().split(",");
						bookContent = ReadMap.get("bookContent").toString().split(",");
						sort = ReadMap.get("sort").toString().split(",");
						
						// Counts responses, matching the maximum computed as pages halved and
						// rounded up.
						iCurrentProgress++;
						loadingBar.setProgress(iCurrentProgress);
						loadStatus.setText(getString(R.string.Loadtxt) + "\n " + iCurrentProgress + " / " + iMaxProgress);
						// The first page is always appended; the second only when the response has
						// two.
						sDownLoadData+=bookContent[0].toString() + SEPARATOR;
						//책의 2번째 페이지가 있으면 이어 붙임
						if(bookContent.length > 1) {
							sDownLoadData+=bookContent[1].toString() + SEPARATOR;

							// Trace with 5 pages (nMaxIDX 5): request 0 returns sort 0,1, then 2
							// returns 2,3, then 4 returns one page and the single-page branch
							// saves. With 4 pages the second response has sort[1] 3, which equals
							// 4 - 1 and saves.
							if(Integer.parseInt(sort[0]) == (nMaxIDX - 1) ) {
	                        	bPopup=false;
	                        	if(isExternalStorageWriteable()){
	                        		if(!SaveBookData()){
	                        			MessageBox("\ub2e4\uc6b4\ub85c\ub4dc \uc2e4\ud328", "\ucc45\uc744 \uc800\uc7a5\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
	                        			bDownCheck=false;
	                        		} else if(bDownCheck){
	                        			MessageBox("\uad6c\ub9e4 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.", sMessage);
	                        			bDownCheck=false;
	                        		} else {
	                        			MessageBox("\ub2e4\uc6b4\ub85c\ub4dc", "\ub2e4\uc6b4\ub85c\ub4dc \uc131\uacf5");
	                        		}
	                        	}else{
		                        	MessageBox("\ub2e4\uc6b4\ub85c\ub4dc \uc2e4\ud328", "\ud604\uc7ac SD\uce74\ub4dc\uac00 \uc678\uc7a5\ud558\ub4dc\ub85c \uc5f0\uacb0\uc911\uc785\ub2c8\ub2e4.\n\ucc45\ub2e4\uc6b4\ub85c\ub4dc\uac00 \ubd88\uac00\ub2a5\ud569\ub2c8\ub2e4.\n\uc678\uc7a5\ud558\ub4dc\uc5f0\uacb0\uc744 \ub04a\uc740\ub4a4\n\ucc45\uc77d\uae30\uc5d0\uc11c \ub2e4\uc6b4\ub85c\ub4dc \ud574\uc8fc\uc138\uc694.\n\n");
		                        }
	                        	sDownLoadData="";
	                        	removeDialog(LOADING_DIALOG);
							} else {
								// The next request starts one past the second page returned, e.g.
								// sort 2,3 asks for "4".
								if(Integer.parseInt(sort[1]) < (nMaxIDX - 1)){
		                        	//다음 페이지 요청
		                        	BookDetailIDX=String.valueOf(Integer.parseInt(sort[1]) + 1);
		                        	// Reuses the open dialog because bPopup is still true.
		                        	SetTextList();
		                        } else if(Integer.parseInt(sort[1]) == (nMaxIDX - 1)) {
		                        	bPopup=false;
		                        	if(isExternalStorageWriteable()){
		                        		if(!SaveBookData()){
		                        			MessageBox("\ub2e4\uc6b4\ub85c\ub4dc \uc2e4\ud328", "\ucc45\uc744 \uc800\uc7a5\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
		                        			bDownCheck=false;
		                        		} else if(bDownCheck){
		                        			MessageBox("\uad6c\ub9e4 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.", sMessage);
		                        			bDownCheck=false;
		                        		} else {
		                        			MessageBox("\ub2e4\uc6b4\ub85c\ub4dc", "\ub2e4\uc6b4\ub85c\ub4dc \uc131\uacf5");
		                        		}
		                        	}else{
			                        	MessageBox("\ub2e4\uc6b4\ub85c\ub4dc \uc2e4\ud328", "\ud604\uc7ac SD\uce74\ub4dc\uac00 \uc678\uc7a5\ud558\ub4dc\ub85c \uc5f0\uacb0\uc911\uc785\ub2c8\ub2e4.\n\ucc45\ub2e4\uc6b4\ub85c\ub4dc\uac00 \ubd88\uac00\ub2a5\ud569\ub2c8\ub2e4.\n\uc678\uc7a5\ud558\ub4dc\uc5f0\uacb0\uc744 \ub04a\uc740\ub4a4\n\ucc45\uc77d\uae30\uc5d0\uc11c \ub2e4\uc6b4\ub85c\ub4dc \ud574\uc8fc\uc138\uc694.\n\n");
			                        }
		                        	sDownLoadData="";
		                        	removeDialog(LOADING_DIALOG);
								}
							}
						}
						else {
							// A response with one page is treated as the last one and triggers the
							// save.
							bPopup=false;
	                    	if(isExternalStorageWriteable()){
	                    		if(!SaveBookData()){
	                    			MessageBox("\ub2e4\uc6b4\ub85c\ub4dc \uc2e4\ud328", "\ucc45\uc744 \uc800\uc7a5\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
	                    			bDownCheck=false;
	                    		} else if(bDownCheck){
	                    			MessageBox("\uad6c\ub9e4 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.", sMessage);
	                    			bDownCheck=false;
	                    		} else {
	                    			MessageBox("\ub2e4\uc6b4\ub85c\ub4dc", "\ub2e4\uc6b4\ub85c\ub4dc \uc131\uacf5");
	                    		}
	                    	}else{
	                        	MessageBox("\ub2e4\uc6b4\ub85c\ub4dc \uc2e4\ud328", "\ud604\uc7ac SD\uce74\ub4dc\uac00 \uc678\uc7a5\ud558\ub4dc\ub85c \uc5f0\uacb0\uc911\uc785\ub2c8\ub2e4.\n\ucc45\ub2e4\uc6b4\ub85c\ub4dc\uac00 \ubd88\uac00\ub2a5\ud569\ub2c8\ub2e4.\n\uc678\uc7a5\ud558\ub4dc\uc5f0\uacb0\uc744 \ub04a\uc740\ub4a4\n\ucc45\uc77d\uae30\uc5d0\uc11c \ub2e4\uc6b4\ub85c\ub4dc \ud574\uc8fc\uc138\uc694.\n\n");
	                        }
	                    	sDownLoadData="";
	                    	removeDialog(LOADING_DIALOG);
						}	
					} else {
						// 페이지를 받지 못하면 받던 내용을 버리고 로딩창을 닫는다
						bPopup=false;
						// Clears the purchase flag and the partial text so the next download
						// starts fresh.
						bDownCheck=false;
						sDownLoadData="";
						MessageBox("\ub2e4\uc6b4\ub85c\ub4dc \uc2e4\ud328", "\ucc45\uc744 \ubc1b\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
						// removeDialog, not dismissDialog, so the next download rebuilds the
						// dialog with its own maximum.
						removeDialog(LOADING_DIALOG);
					}
				} catch (Exception e) {
					// An exception here, such as a non-numeric sort value, leaves the dialog open
					// and bPopup true.
					e.printStackTrace();
				}
			}
		};

	    // 책 파일을 저장하지 못하면 false (표지는 쓰레드에서 받아 저장)
	    public boolean SaveBookData(){
			// Returns false only when writing the text file fails; the cover is fetched later on
			// its own thread and does not affect the result.
			try
		    {
	    		SecretKeySpec sks = null;
	    		try
	    		{
	    			// The key bytes come from the line number with "+82" replaced by "0", followed
	    			// by a fixed suffix; the same number must be available again to read the file.
	    			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
	    			String number = tm.getLine1Number().replace("+82", "0"); 
	    			
	    			// An exception while building the key is ignored and leaves sks null, so the
	    			// cipher step below fails too.
	    			sks = new SecretKeySpec((number + "KEY_SUFFIX_00").getBytes(), "AES");
	    		}
	    		catch(Exception ex)
	    		{
	    		}
	    		
	    		byte[] encodedBytes = null; 
	    		
	    		try
	    		{
    			    /* Encrypt 후 Encode 결합 */ 
    			    Cipher c = Cipher.getInstance("AES"); 
    			    // Cipher.getInstance("AES") uses the provider's default mode and padding; if
    			    // init or doFinal fails, encodedBytes stays null and the Base64 step throws,
    			    // which returns false.
    			    c.init(Cipher.ENCRYPT_MODE, sks);                    
    			    encodedBytes = c.doFinal(sDownLoadData.getBytes());
	    		}
	    		catch(Exception ex)
	    		{
	    		}
				
				try{
					// The encrypted bytes are stored as Base64 text, replacing the gathered page
					// text in the field.
					sDownLoadData = Base64.encodeToString(encodedBytes, Base64.DEFAULT);
					
					File subDir01 = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"BookVoiceDN");
					if(!subDir01.exists()){
						subDir01.mkdirs();
					}
					
					// Written as <sDownFileName>.txt in the BookVoiceDN folder, overwriting any
					// file with the same name.
					File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BookVoiceDN/" + sDownFileName + ".txt");
					
			        FileOutputStream fs = new FileOutputStream(file);
			        
			        fs.write(sDownLoadData.getBytes());
			        
			        fs.close();
					
					// Copied into finals because the cover thread may run after these fields are
					// reused by another download.
					final String sImage = BookImage;
					final String sImageFileName = sDownFileName;
					// Cover download failures are only printed, so a saved book may have no .png
					// next to it.
					new Thread(new Runnable() { public void run() {
					try{
					URL url = new URL("http://" + getString(R.string.SERVERIP) + "/" + sImage);
					
					URLConnection conn = url.openConnection();
					conn.connect();
					
					int nSize = conn.getContentLength();
					
					// Covers with ".bmp" anywhere past the first character are not saved.
					if (sImage.indexOf(".bmp") > 0) {
						// bmp 이미지는 저장하지 않음
					} else {
						BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), nSize);
						
						BitmapFactory.Options options = new BitmapFactory.Options();
						// The cover is decoded at reduced size with subsampling factor 5 before
						// being saved.
						options.inSampleSize = 5;
						
						Bitmap imgBitmap = BitmapFactory.decodeStream(bis, null, options);
						
						bis.close();
						conn = null;
						bis = null;
						
						// The cover uses the same base name as the text file, with a .png
						// extension.
						File file01 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BookVoiceDN/" + sImageFileName + ".png");
				        FileOutputStream fs01 = new FileOutputStream(file01);
				        imgBitmap.compress(Bitmap.CompressFormat.PNG,100,fs01);
				        fs01.close();
					}
					}catch(Exception e){
						e.printStackTrace();
					}
					}}).start();
				}catch(Exception e){
					e.printStackTrace();
					return false;
				}
			}catch(Exception ex){
				ex.printStackTrace();
				return false;
			}
			return true;
}
  
}
