package kic.bookvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UploadBook extends Activity {

	Button Mainbtn;
	Button Uploadbtn;
	private final int PROGRESS_DIALOG = 0;
	private final int UPLOAD_KIND_DIALOG = 1;
	private final int UPLOAD_PRICE_DIALOG = 2;

	ListView list;
	ArrayList<UploadBookData> arUploadItem;

    HashMap map;
    int iCheckCount = 0;
    int iList_position = 0;

	final String[] kinds = new String[] { "소설", "판타지", "로맨스", "무협", "추리",
			"패러디", "시/수필", "기타", "역사/문화", "동화", "유머", "역학", "경제/경영", "자기계발",
			"종교", "19금" };


	//클래스 선언
	UploadDataAdapter UploadListAdapter = null;

	//선언
	String cwnum = "";
	String APISERVER = "";
	String sResult = "";
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		try {
			//데이터 받기
			Intent intent = getIntent();
			// APISERVER is joined directly with "UploadCheck" and "Upload", so it has to end with
			// its own separator, e.g. "/".
			cwnum = intent.getStringExtra("cwnum");
			APISERVER = intent.getStringExtra("APISERVER");

			//구성 선언함수로 이동
			Init();

			//파일 읽기
			ReadTextFileName();

		} catch (Exception ex) {
			toast(ex.toString());
		}

	}

	//구성 선언 함수
	public void Init() {
		//선언 부분 --------- START
		//Listview 선언
		list = (ListView) findViewById(R.id.uplist);

		//Listview 에 들어갈 데이터 리스트 선언
		arUploadItem = new ArrayList<UploadBookData>();
		arUploadItem.clear();

		//------------------ END;

		//이벤트 리스너 --------- START
		//Listview 에 아이템선택 이벤트 리스너 발동
		list.setOnItemClickListener(new OnItemClickListener() { //이벤트 리스너 발생시 포지션으로 제어
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Toggles the row's flag and keeps iCheckCount in step with it. The upload
						// button uses that count to require at least one checked row.
						if (!UploadListAdapter.arSrc.get(position).bUpCheck) {
							UploadListAdapter.arSrc.get(position).bUpCheck = true;
							UploadListAdapter.upload_cb.setChecked(true);
							iCheckCount++;
						} else {
							UploadListAdapter.arSrc.get(position).bUpCheck = false;
							UploadListAdapter.upload_cb.setChecked(false);
							if (iCheckCount > 0)
								iCheckCount--;
						}

						// Rebinds the clicked row from bUpCheck. upload_cb holds the checkbox of
						// whichever row the adapter bound last, not necessarily the one clicked.
						UploadListAdapter.getView(position, view, null);
						list.invalidateViews();
					}
				});

		Mainbtn = (Button) findViewById(R.id.btnMain);
		Mainbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Uploadbtn = (Button) findViewById(R.id.btnUpload);
		Uploadbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//업로드 파일 선택 여부 체크
				if (iCheckCount == 0) {
					toast("업로드 파일을 선택해주세요.");
				} else {
					// 저작권 경고 창 부분
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							UploadBook.this);
					dialog.setTitle("저작권 경고");
					dialog.setMessage("작품들 중 자신의 작품이 아닌 \n타인의 작품을 올릴경우\n허락을 받지않고 올리는 작품은\n저작권 문제시 작품을 올린\n본인이 책임집니다.\n업로드 하시겠습니까?");
					dialog.setPositiveButton("예",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									//업로드 시작
									Upload();
								}
							});
					dialog.setNegativeButton("아니오",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									//취소
								}
							});
					dialog.show();
					//---------------------------END
				}
			}
		});
	}

	//지정된 폴더안의 파일 읽기
	public void ReadTextFileName() {
		// 파일 경로를 읽어온다
		//return : 파일 이름 , 변경 날짜 , 이미지 파일 경로
		//push data -> ListviewItem

		//path = 기존 텍스트 파일과 이미지가 있는 폴더 경로를 읽음.
		File path = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "BookVoice");
		if (!path.exists()) { //파일 경로 존재 여부 체크
			path.mkdirs(); //경로가 존재 하지 않음으로 인해 경로 생성
			toast("txt파일이 없습니다.");
		} else {
			//파일 읽기
			File files[] = path.listFiles(); //지정된 path의 위치에 있는 파일들을 생성
			
			//파일 검색용 변수
			Boolean bCheck = false; //기본적으로는 업로드 대상 파일이 없다는 가정하에 실행

			if (files != null) { //지정된 path 위치에 파일이 존재하는지 확인
				for (int k = 0; k < files.length; k++) { //파일의 개수만큼 검색
					// indexOf(".txt") > 0 accepts ".txt" anywhere after the first character. A
					// file named just ".txt" is skipped.
					if (files[k].getName().indexOf(".txt") > 0) {
						//업로드 대상 파일이 있다는 가정하에 아래 동작 실행
						Date date = new Date(files[k].lastModified());
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");

						//파일 객체 생성 리스트 ArUploadItem에 추가
						UploadBookData uploaddata = new UploadBookData(
								files[k].getName(),
								sdf.format(date),
								ImageFile(files[k].getName().substring(0,
										files[k].getName().length() - 4)),
								files[k]);
						arUploadItem.add(uploaddata); //지정된 ArrayList에 불러온 파일들 추가
						//파일 객체 생성 끝

						bCheck = true;
					}
				} //루프 끝

				// The adapter is only created when at least one .txt file exists. Otherwise
				// UploadListAdapter stays null and WorkUpload does nothing.
				if (bCheck) {
					//파일 검색 끝 결과 출력용 Adapter에 파일을 넣어서 맨 위에 생성한 list에 입력
					UploadListAdapter = new UploadDataAdapter(this,
							R.layout.upload_listitem, arUploadItem);
					list.setAdapter(UploadListAdapter);
				}
			}
		}

	}

	//파일 읽어들이는 것중에 이미지가 있는 경우 데이터 리턴
	//return : 이미지 파일
	//사용 법 ex) if( Class_Name.ImageFile(해당 파일 이름) != null ) {
	public File ImageFile(String FileName) {
		//이미지 경로를 읽어 올 변수 선언
		File path = null;
		//dir =  기존 파일이 있는 폴더 위치 읽기 ( dir = 파일 이름이 있는 폴더)
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "BookVoice");
		File files[] = dir.listFiles(); // 폴더 안의 파일 위치 읽어와 변수에 저장
		
		if (dir.exists()) { //폴더가 존재하면 아래 동작 실행
			if (files != null) { //파일이 존재하고 데이터형식이 이상없으면 아래 동작 실행
				for (int i = 0; i < files.length; i++) { //폴더 안의 파일갯수 만큼 루프 돌림
					// Only a quick filter. The exact name comparison below decides the match.
					if (files[i].getName().length() > FileName.length()) { //파일 이름이 찾는 이름보다 길면 아래 실행
						if ((files[i].getName().contentEquals(FileName + ".png"))
								|| (files[i].getName().contentEquals(FileName + ".jpg"))
								|| (files[i].getName().contentEquals(FileName + ".bmp"))) {
							path = files[i]; //이미지를 읽어서 path에 파일 객체 저장
							break;
						}
					}
				}
			}
		}
		return path;
	}

	//업로드
	public void Upload() {
		//인터넷 연결 체크
		try {
			if (InternetCheck().equals("true")) {
				//주의사항 : 장시간 업로드에도 끊기지 않도록 주의 하자.
				//핸들러 및 쓰레드 이용 이용해서 작업하도록 하자.

				showDialog(PROGRESS_DIALOG); //다이얼로그 생성
				new Thread(new Runnable() {
					public void run() {
						WorkUpload();

						//핸들러 이용 선언
						Message msg = handler.obtainMessage();
						handler.sendMessage(msg);
					}
				}).start();

			} else {
				//인터넷 연결이 안되어 있다는 메세지 박스
				MessageBox("인터넷 오류","WIFI 를 꺼 주시거나, 3G 접속이 원활할 때 시도해 주세요 \n상단 아이콘이 H 로 변경이 되었는지 확인합니다.");
			}
		} catch (Exception e) {
		}

	}
	
	//업로드 하는 동안에 잠시 보여지는 다이얼로그 창의 작업중에 보여질 내용 포함
    public void WorkUpload(){
        try {

        	//업로드할 파일이 있어서 실제로 업로드 동작 하는 부분
            if ( UploadListAdapter != null ){
            	
            	//업로드 결과값 변수 처음에 초기화를 해준다.
                sResult = "";
    			//HTTP CLIENT 선언
                HttpClient client = new DefaultHttpClient();
    			
    			//업로드 할 파일 갯수 만큼 루프 시작
                for(int i=0; i< UploadListAdapter.getCount(); i++){
                	//먼저 업로드 하기 위해 체크된 파일이 있는지 체크한다.
                    if(UploadListAdapter.arSrc.get(i).bUpCheck){
                    	
                    	//우선 업로드 하고자 하는 파일명이 이미 등록된 것인지 체크
                    	HttpPost post_check = new HttpPost(APISERVER + "UploadCheck");
                    	MultipartEntity reqEntity_check = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		
                    	//컨텐츠에 문자열 첨부
                    	reqEntity_check.addPart("bookName", new StringBody(UploadListAdapter.arSrc.get(i).sTitle.replace(".txt", ""),Charset.forName("UTF-8")));
                    	reqEntity_check.addPart("memberidx", new StringBody(cwnum,Charset.forName("UTF-8")));

                    	//Post 파라미터에 컨텐츠 연결 
                    	post_check.setEntity(reqEntity_check);

                    	
                    	//응답
                    	HttpResponse response_check = client.execute(post_check);
                    	HttpEntity resEntity_check = response_check.getEntity();
                        if (resEntity_check != null) { // 응답 데이터가 있는 경우
                        
                        	//서버 응답 데이터 파싱
                            if( ParsingData(resEntity_check.getContent()) ) {
                            	//등록된 파일 있음
                            	iListIdx = i;
                            	// checkhandler runs on the UI thread. The worker passes the row
                            	// index in arg1 and must not touch the dialog itself.
                            	Message msg = new Message();
                            	msg.arg1 = iListIdx;
        			           	checkhandler.sendMessage(msg);
                            	//중복체크 결과를 기다린다.
                            	while(!bCheckHandler){
                            		Thread.sleep(100);
                            	}
                            	// Reset here so the next duplicate row waits again. Only the
                            	// dialog buttons in checkhandler set it to true.
                            	bCheckHandler = false;
                            } else {
                            	// A name that is not a duplicate uploads straight away on this
                            	// worker thread. A duplicate uploads from the dialog's "예" click
                            	// instead.
                            	Upload(i);
                            }
                            resEntity_check.consumeContent();
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            // The message at the end of the thread's run() still reaches handler, which dismisses
            // the dialog again, shows the failure and resets state.
            if(!sResult.equals("")) sResult += "\n";
            sResult += "업로드 실패";
            dismissDialog(PROGRESS_DIALOG); //다이얼로그 삭제
        }
    }

    
    //변수 선언
    static int iListIdx = 0;
    volatile Boolean bCheckHandler = false;
    String errorMsg = null;
    
    
    //서버 응답 데이터 xml 파싱 하는 함수 구간 ---------- Start 
     public boolean ParsingData(InputStream input)
     {
         try { 
             XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
             XmlPullParser parser = factory.newPullParser();
             parser.setInput(new InputStreamReader(input));
 
             // next() also returns text and end tags. getName() is null for text events, which the
             // null checks skip.
             while (parser.next() != XmlPullParser.END_DOCUMENT) {
                 String name = parser.getName();
                 if (name != null && name.equals("errorMsg")) {
                 	errorMsg = parser.nextText();
                 	continue;
                 }
                 
                 if (name != null && name.equals("rtnValue")) {
                     return parser.nextText().equals("1");
                 }
             } 
 
         } catch (Exception e) {
        	 e.printStackTrace();
        }
         return false;
     }
    //서버 응답 데이터 xml 파싱 하는 함수 구간 ---------- END

     //업로드 완료 후 체크 해제 및 결과 메세지 출력
     final Handler handler = new Handler() {
	 		 @Override
	         public void handleMessage(Message msg) {
	 			 dismissDialog(PROGRESS_DIALOG);
	 			 for (int i = 0; i < UploadListAdapter.getCount(); i++) {
	 				 UploadListAdapter.arSrc.get(i).bUpCheck = false;
	 				 UploadListAdapter.upload_cb.setChecked(false);
	 			 }
	 			 list.setAdapter(UploadListAdapter);
	 			 // An empty sResult means no reply was parsed as a failure. Each failed row adds
	 			 // one line in Upload(int).
	 			 if (!sResult.equals("")) {
	 				 toast(sResult);
	 			 } else {
	 				 toast("업로드가 완료 되었습니다.");
	 			 }
	 			 sResult = "";
	 			 iList_position = 0;
	 			 iListIdx = 0;
	 			 iCheckCount = 0;
	 			 bCheckHandler = false;
	 			 errorMsg = null;
	 		 }
     };
     
     final Handler checkhandler = new Handler() {
	 		 @Override
	         public void handleMessage(Message msg) {
				 final int listidx = msg.arg1;
		 		 AlertDialog.Builder dialog = new AlertDialog.Builder(UploadBook.this);
		         dialog.setTitle("작품 중복 확인");
		         dialog.setMessage("'" + UploadListAdapter.arSrc.get(listidx).sTitle + "'\n와 중복된 작품명이 있습니다.\n덮어쓰시겠습니까?");
		         dialog.setPositiveButton("예", new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) {
		                 	 new Thread(new Runnable() { public void run() {
		                 	 try {
								Upload(listidx);
			                	 // Set after Upload(listidx) returns, and in the catch as well, so
			                	 // the waiting worker always moves on to the next row.
			                	 bCheckHandler = true;
							} catch (Exception e) {
								e.printStackTrace();
								if(!sResult.equals("")) sResult += "\n";
								sResult += UploadListAdapter.arSrc.get(listidx).sTitle + "업로드 실패";
			                	 bCheckHandler = true;
							}
		                 	 }}).start();
		                 }
		         });
		         dialog.setNegativeButton("아니오.", new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) {
		                 	 bCheckHandler = true;
		                 }
		         });
		         dialog.show();
			}
     };
     
    /**
     * Uploads one row as multipart. Exceptions are rethrown to the caller, but the temporary
     * "_send" cover file is always deleted.
     */
    public void Upload(int listidx) throws Exception{
         File ImageFile = null;
         
         try {
				//HTTP 클라이언트 선언
				HttpClient client = new DefaultHttpClient();
				// 25000 ms, so both connecting and waiting for data give up after 25 seconds.
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);
				client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 25000);
				//------------------------------------------------
	
				//HTTPPOST
				HttpPost post = new HttpPost(APISERVER + "Upload");
				post.setHeader("Connection", "Keep-Alive");
				post.setHeader("Accept-Charset", "UTF-8");
				post.setHeader("ENCTYPE" , "multipart/form-data");
				
				//컨텐츠 선언
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	
				//컨텐츠에 문자열 첨부
				reqEntity.addPart("bookName", new StringBody(UploadListAdapter.arSrc.get(listidx).sTitle.replace(".txt", ""),Charset.forName("UTF-8")));
				reqEntity.addPart("kind", new StringBody(UploadListAdapter.arSrc.get(listidx).sKind,Charset.forName("UTF-8")));
				reqEntity.addPart("sort", new StringBody("0",Charset.forName("UTF-8")));
				// Turns the displayed price back into digits, e.g. "1,500원" becomes "1500". This
				// depends on sPrice keeping the format made by makeMoneyType plus "원".
				reqEntity.addPart("Money", new StringBody(UploadListAdapter.arSrc.get(listidx).sPrice.replace("원", "").replace(",", ""),Charset.forName("UTF-8")));
				reqEntity.addPart("memberidx", new StringBody(cwnum,Charset.forName("UTF-8")));
				reqEntity.addPart("state", new StringBody(errorMsg,Charset.forName("UTF-8")));
	
				//업로드할 책내용 첨부
				reqEntity.addPart("bookContent", new FileBody(UploadListAdapter.arSrc.get(listidx).UploadFile));
	
	
				if (UploadListAdapter.arSrc.get(listidx).ImageFile != null) {
					// 이미지파일 첨부				
					//리사이징	메모리 생성 문제 예방을 위한 리사이징 Source
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at half width and height, e.g. an 800x600 cover becomes 400x300,
					// which keeps the bitmap's memory small.
					options.inSampleSize = 2;
					String path1 = UploadListAdapter.arSrc.get(listidx).ImageFile.getPath();
					Bitmap bitmap = BitmapFactory.decodeFile(path1, options);
					// Cuts at the first "." in the whole path and adds "_send.png". For example,
					// "/sdcard/BookVoice/cover.jpg" becomes "/sdcard/BookVoice/cover_send.png".
					// The cover is always sent as PNG whatever its source type.
					path1 = path1.substring(0,path1.indexOf("."))+ "_send" + ".png";
					ImageFile = new File(path1);
					FileOutputStream fileStream = new FileOutputStream(ImageFile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
					fileStream.close();
					reqEntity.addPart("cover", new FileBody(ImageFile));
				}

				//Post 파라미터에 컨텐츠 연결
				post.setEntity(reqEntity);
	
				//응답
				HttpResponse response = client.execute(post);
				HttpEntity resEntity = response.getEntity();
	
				//서버 응답이 있는 경우
				if (resEntity != null) {
					if( !ParsingData(resEntity.getContent()) ) {
						// Failure lines are joined with newlines so handler can show them all in
						// one toast.
						if(!sResult.equals("")) sResult += "\n"; 
						sResult += UploadListAdapter.arSrc.get(listidx).sTitle + "업로드 실패";
					}
				}
                 
         } catch (Exception e) {
         	// 받아온 예외 값 상위루틴으로 전달 process 처리 부분에 에러 발생 시켜주기 위해
        	throw e;
         } finally{
            // Deleted whether the upload succeeded or threw, so no "_send" copies pile up in the
            // book folder.
            if(ImageFile!=null){ImageFile.delete();}
         }

    }

	
	
	//인터넷 연결 상태 체크하기 위한 부분
	private String InternetCheck() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// 해당 네트워크가 없는 기기에서는 NetworkInfo가 null
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConn = ni != null && ni.isConnected();
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConn = ni != null && ni.isConnected();

		String rtnValue = "false";
		// Counts as online when either Wi-Fi or mobile data is connected. Upload() only compares
		// the returned text with "true".
		if (isWifiConn || isMobileConn) {
			rtnValue = "true";
		}else {
			rtnValue = "false";
		}
		
		return rtnValue;
	}

	
	//다이얼로그 부분 시작
 	@Override
 	protected Dialog onCreateDialog(int id) {
 		Dialog dig = null;

 		// PROGRESS_DIALOG is returned and so kept by the activity for reuse. The kind and price
 		// cases show their own dialogs and return null, so each showDialog call builds a new one.
 		switch (id) {
 		case PROGRESS_DIALOG:
 			progressDialog = new ProgressDialog(UploadBook.this);
 			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
 			progressDialog.setMessage("업로드 중입니다.");

 			dig = progressDialog;
 			break;

 		case UPLOAD_KIND_DIALOG:
 			//장르 다이얼로그 부분
            new AlertDialog.Builder(this)
            .setTitle("장르를 선택하세요.")
            .setItems(kinds, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                	// iList_position was set from the tapped view's tag just before showDialog, so
                	// the choice goes to that row.
                	UploadListAdapter.arSrc.get(iList_position).sKind = kinds[which];
                	list.invalidateViews();
                }
            })
            .setNegativeButton("", null)
            .show();
 			break;

 		case UPLOAD_PRICE_DIALOG:
 			//판매가격 다이얼로그 부분
 			//------------------------------------------ START
 			//해당 Framelayout READ
			final LinearLayout linear = (LinearLayout) View.inflate(this,
					R.layout.popdata, null);
			final EditText txtData = (EditText) linear.findViewById(R.id.txtData);
			final TextView lblData = (TextView) linear.findViewById(R.id.lblData);
			lblData.setText("판매 가격을 입력하세요.");
			txtData.setInputType(InputType.TYPE_CLASS_NUMBER); //숫자만 들어가도록 설정
			// ---------------------------------------------------- END

			// 다이얼로그 생성 부분
			// 버튼을 이용해서 값 체크 하는 부분.
			//------------------------------------------------- START
			new AlertDialog.Builder(this)
				.setTitle("판매 가격은 0 ~ 10,000원\n사이로 입력해주세요.")
				.setView(linear) //커스터마이징 이름을 알려주는 부분
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						// 확인버튼 클릭시 내용
						
						//판매가격 입력 값 체크 부분
						String sPrice = txtData.getText().toString();
						
						// 0 is set directly. Any other value must be between 0 and 10000,
						// otherwise (an empty or too long entry as well) a message is shown and
						// the price stays as it was.
						if(!sPrice.matches("\\d{1,5}")) {
							MessageBox("판매가격 설정 오류", "판매 가격은 0원 ~ 10,000원\n사이로 입력해주세요.");
						} else if(Integer.valueOf(sPrice) != 0)  {
							
							if( Integer.valueOf(sPrice) < 0 || Integer.valueOf(sPrice) > 10000 ) {
								MessageBox("판매가격 설정 오류", "판매 가격은 0원 ~ 10,000원\n사이로 입력해주세요.");
							} else {
								//정상 데이터
								UploadListAdapter.arSrc.get(iList_position).sPrice = makeMoneyType(sPrice) + "원";
							}
							
						} else {
							//판매 가격 0원은 범위 체크 없이 바로 설정
							UploadListAdapter.arSrc.get(iList_position).sPrice = makeMoneyType(sPrice) + "원";
						}
						list.invalidateViews();

					}
				}).setNegativeButton("닫기", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 닫기 버튼 클릭시 내용
					}
				}).show();
			// ----------------------------------- END
 			break;

 		default:
 			break;
 		}
 		 
 		return dig;
 	}

	//알람 메세지 창 만들기
    public void MessageBox(String strTitle, String strContent) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle( strTitle );
        bld.setMessage( strContent );
        bld.setIcon(R.drawable.icon_mini);
        bld.setPositiveButton("닫기", null);
        bld.show();
    }
    
    //토스트 메세지
    public void toast(String strContent) {
    		Toast.makeText(UploadBook.this, ( strContent == null ? "NULL" : strContent.toString() ) , Toast.LENGTH_SHORT).show();
    }
	
    //판매 가격 콤마 처리
	public String makeMoneyType(String moneyString) {
   	 // With grouping size 3 this gives e.g. "10000" → "10,000" and "0" → "0". The input is parsed
   	 // as a double first.
   	 String format = "#,##"; 

   	 DecimalFormat df = new DecimalFormat(format); 
   	 DecimalFormatSymbols dfs = new DecimalFormatSymbols(); 

   	 dfs.setGroupingSeparator(','); 
   	 df.setGroupingSize(3); 
   	 df.setDecimalFormatSymbols(dfs); 

   	 return df.format(Double.parseDouble(moneyString));
   	} 

	
	/**
	 * Binds each UploadBookData to a list row. The text views carry their row index as a tag so
	 * their click listeners know which row to edit.
	 */
	public class UploadDataAdapter extends BaseAdapter {
	        ArrayList<UploadBookData> arSrc;
	        LayoutInflater Inflater;
	        int layout;
	        Context maincon;
	        CheckBox upload_cb;
	        TextView title_tv;
	        TextView kind_tv;
	        TextView date_tv;
	        TextView Price_tv;
	        ImageView iv;
	        public UploadDataAdapter( Context context , int alayout, ArrayList<UploadBookData> aarSrc) {
	                maincon = context;
	                Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                layout = alayout;
	                arSrc = aarSrc;
	        }

	        //1. Adapter 전체 길이 설정 함수 return 리스트 크기
	        public int getCount(){
	                return arSrc.size();
	        }

	        //2. position 에 따라 Item 값 가져오기
	        public UploadBookData getItem(int position){
	                return arSrc.get(position);
	        }

	        //3. position 에 따라 item id 지정
	        public long getItemId(int position){
	                return position;
	        }
	        
	        // 4. 각각의 리스트 뷰 지정.
	        public View getView(int position, View convertView, ViewGroup parent){
	        	
	                final int pos = position;
	                
	                if (convertView == null){
	                        convertView = Inflater.inflate(layout, parent, false);
	                }

	                upload_cb = (CheckBox)convertView.findViewById(R.id.upcheck);
	                upload_cb.setChecked(arSrc.get(pos).bUpCheck);
	                // The row index is stored as the tag because a recycled convertView can belong
	                // to a different position next time.
	                upload_cb.setTag(pos);
	                
	                title_tv = (TextView)convertView.findViewById(R.id.data1);
	                title_tv.setText(arSrc.get(pos).sTitle.replace(".txt", ""));
	                title_tv.setTag(pos);
	                
	                kind_tv = (TextView)convertView.findViewById(R.id.data2);
	                kind_tv.setText(arSrc.get(pos).sKind);
	                kind_tv.setTag(pos);

	                date_tv = (TextView)convertView.findViewById(R.id.data3);
	                date_tv.setText(arSrc.get(pos).sDate);
	                date_tv.setTag(pos);

	                Price_tv = (TextView)convertView.findViewById(R.id.data4);
	                Price_tv.setText(arSrc.get(pos).sPrice);
	                Price_tv.setTag(pos);
	                
	                iv = (ImageView)convertView.findViewById(R.id.Thumbnail);
	                // A cover shows only for .png, .jpg or .bmp files. A row with no cover shows
	                // the noimage drawable.
	                if( arSrc.get(pos).ImageFile != null ){
	                	if( arSrc.get(pos).ImageFile.getName().endsWith(".png") || arSrc.get(pos).ImageFile.getName().endsWith(".jpg") || arSrc.get(pos).ImageFile.getName().endsWith(".bmp") )
	                         iv.setImageURI(Uri.fromFile(arSrc.get(pos).ImageFile));
	                    else
	                    	iv.setImageURI(null);
	                } else {
	                	iv.setImageResource(R.drawable.noimage);
	                }
	  
	                kind_tv.setOnClickListener(new OnClickListener() {
	                    public void onClick(View v){
	                        iList_position = (Integer) v.getTag();
	                        showDialog(UPLOAD_KIND_DIALOG);
	                    }
	                });

	                Price_tv.setOnClickListener(new OnClickListener() {
	                    public void onClick(View v){
	                        iList_position = (Integer) v.getTag();
	                        showDialog(UPLOAD_PRICE_DIALOG);
	                    }
	                });

	                return convertView;

	        }


	}

	//업로드 파일 클래스
	public class UploadBookData {
	        Boolean bUpCheck = false;
	        File ImageFile = null;
	        File UploadFile = null;
	        String sTitle = null;
	        String sKind = "소설";
	        String sPrice = "0원";
	        String sDate = null;
	        
	        public UploadBookData(String title, String date, File imagepath, File upfile) {
	        		bUpCheck = false;
                sTitle = title;
                sDate = date;
                ImageFile = imagepath;
                UploadFile = upfile;
	        }
	        
	}
}
