/*
 * Shows one church member's photo album, the member being the jdom2 Element passed in the "object"
 * extra, and lets the user add gallery or camera pictures to it. List requests go to photolist.php
 * as type 1 or 3 and Imagelist rebuilds the grid; a picked picture goes through
 * getRealPathFromURI, an upload tagged 99, getServerDataTime and a photoInsert.php post of type 2.
 * onCreate also reads the device location and geocodes the member's ADDRESS so the route tab can
 * open a map app between the two points, while the other tabs hand the same member to sibling
 * screens.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class Pic_View_Person extends WooriHttpActivity implements WooriHttpReceiver{
	/**
	 * Request codes for startActivityForResult, matched by the switch in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int CAMERA_PICTURE = 2;

	/**
	 * Sends the picked file and then the photoInsert.php record, while whc carries the list
	 * requests.
	 */
	WooriHttpUpload whfc;
	GridView list;

	String selectedImagePath;
	String filemanagerstring;

	/**
	 * Static, so the last resolved path is shared by every instance of this class; set in
	 * getRealPathFromURI before the upload.
	 */
	static String imgUrl = "";
	private String ch_code;

    private GpsInfo gps;

	/**
	 * Every request and tab reads PER_NUM or ADDRESS from this record, so it must be set before
	 * any of them run.
	 */
	private Element member_info_object;

	private WooriHttpConnect whc;

	private Button picSelect;
	private Button camSelect;

	private ImageAdapter mImgAdapter;

    /**
     * Both are "latitude,longitude" strings; gpsHere is set only when GpsInfo has a location and
     * gpsThere only when geocoding succeeds, and each stays null otherwise.
     */
    private String gpsHere;
    private String gpsThere;
	private String ImageFileInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		whc = new WooriHttpConnect(this);
		whfc = new WooriHttpUpload(this);
		setContentView(R.layout.greed_album_person);

        ImageButton MainButton = (ImageButton) findViewById(R.id.toMain);
        MainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

		list = (GridView) findViewById(R.id.photo_list);

		SharedPreferences spf3;
		spf3 = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);
		ch_code = spf3.getString("ccode", "");

		picSelect = (Button) findViewById(R.id.photo_btn);
		camSelect = (Button) findViewById(R.id.camera_btn);

		picSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, SELECT_PICTURE);
			}
		});

		camSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				startActivityForResult(intent, CAMERA_PICTURE);
			}
		});


		Intent intent = getIntent();
		// getExtras() must be non-null and "object" must hold an Element, otherwise this line
		// throws.
		member_info_object = (Element) intent.getExtras().get("object");


        gps = new GpsInfo(this);
        if (gps.isGetLocation()) {
            // For example latitude 37.5 and longitude 127.0 give "37.5,127.0", the form the route
            // URI uses for its sp and ep values.
            gpsHere = gps.getLatitude()+","+gps.getLongitude();
        }
        //gpsThere를 만들어야 하는데.......
        //ADDRESS를 해석해야만 한다...!!!
        String address = member_info_object.getChildText("ADDRESS");
        try {
            String encodedAddress=URLEncoder.encode(address, "UTF-8");
            AsyncHttpClient client = new AsyncHttpClient();
            // Asynchronous geocoding request for an XML reply in Korean; the callback can arrive
            // well after onCreate returns, so gpsThere may still be null when the route tab is
            // pressed.
            client.get("https://maps.googleapis.com/maps/api/geocode/xml?sensor=false&language=ko&address="+encodedAddress, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String str = "";
                    try {
                        // Addresses of 10 characters or fewer are skipped, the same limit that
                        // blocks the route tab; only the first result's geometry/location lat and
                        // lng are read.
                        if (member_info_object.getChildText("ADDRESS").length() > 10) {
                            str = new String(responseBody, "UTF-8");
                            SAXBuilder builder = new SAXBuilder();
                            StringReader reader = new StringReader(str);
                            Document doc = builder.build(reader);
                            Element root = doc.getRootElement();
                            Element result = root.getChild("result");
                            // With no result element, e.g. an address the service could not find,
                            // gpsThere stays null.
                            if (result != null) {
                                Element geometry = result.getChild("geometry");
                                Element loc = geometry.getChild("location");
                                String mLat = loc.getChildText("lat");
                                String mLng = loc.getChildText("lng");
                                gpsThere = mLat + "," + mLng;
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JDOMException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed request also leaves gpsThere null, and the route tab then shows its
                    // "try again" toast.
                    return;
                }
            });
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }





        Button tabButton1 = (Button)findViewById(R.id.tabButton1);
        tabButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tabs pass the same member Element to the next screen and finish this one, so
                // they replace each other instead of stacking.
                Intent intent = new Intent(Pic_View_Person.this, MemberInfoActivity.class);
                intent.putExtra("object",member_info_object);
                startActivity(intent);
                finish();
            }
        });

        Button tabButton2 = (Button)findViewById(R.id.tabButton2);
        tabButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Pic_View_Person.this, VisitActivity.class);
                intent.putExtra("object",member_info_object);
                startActivity(intent);
                finish();
            }
        });

        Button tabButton3 = (Button)findViewById(R.id.tabButton3);
        tabButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Pic_View_Person.this, AttendActivity.class);
                intent.putExtra("object",member_info_object);
                startActivity(intent);
                finish();
            }
        });

        Button tabButton5 = (Button)findViewById(R.id.tabButton5);
        tabButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same 10-character limit as the geocoding callback: a shorter address never
                // produced a destination, so an address error dialog is shown instead.
                if (member_info_object.getChildText("ADDRESS").length()<=10) {
                    //주소오류! 인증할 것///
                    new AlertDialog.Builder(Pic_View_Person.this).setTitle("주소 오류").setMessage("주소를 다시 확인해주세요.").setNeutralButton
                        ("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                    }).create().show();
                } else {
                    existDaumMap();
                }
            }
            // Checks by package name whether the map app is installed; if it is, opens a car route
            // from gpsHere to gpsThere through that app's URI scheme, otherwise the
            // NameNotFoundException branch opens the app's store page.
            public void existDaumMap() {
                PackageManager pkgMgr = getPackageManager();
                try {
                    PackageInfo pi = pkgMgr.getPackageInfo("net.daum.android.map", PackageManager.GET_SIGNATURES);
                    if (pi != null) {
                        // Either point may be missing because no location fix was available or the
                        // geocoding reply has not arrived or failed.
                        if (gpsHere == null || gpsThere == null) { // 현재 위치나 주소 좌표를 아직 모름
                            Toast.makeText(getApplicationContext(), "위치를 확인하지 못했습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        //////// 웹이 아니라 앱으로 바로 건너가는 코드  /////////////////////////////
                        intent.setData(Uri.parse(
                                "daummaps://route?sp="+gpsHere+"&ep="+gpsThere+"&by=CAR"
                            ));
                        startActivity(intent);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Map app not installed: open its store page
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.daum.android.map"));
                    startActivity(intent);
                }
            }
        });


        Button tabButton4 = (Button)findViewById(R.id.tabButton4);
        // A fixed fill colour, rounded corners and a thin white border set this tab apart from the
        // others.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF9761BF);
        shape.setCornerRadius(15);
        shape.setStroke(1, 0xFFFFFFFF);
        tabButton4.setBackground(shape);
        tabButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts this same screen with the same member and finishes the current
                // instance, so the whole screen and its list load again.
                Intent intent = new Intent(Pic_View_Person.this, Pic_View_Person.class);
                intent.putExtra("object",member_info_object);
                startActivity(intent);
                finish();
            }
        });

		String url = getResources().getString(R.string.photo_server_api) + "/photolist.php";
		String query = "churchcode="+ch_code+"&personcode="+member_info_object.getChildText("PER_NUM");

		// Type 1 is the first load, so an empty reply shows the "no photos" alert.
		whc.httpRequestPost(url,query,1, false);
	}

	/**
	 * Also runs right after onCreate, so the first display sends both a type 1 and a type 3 list
	 * request; every later return to this screen fetches the list again as type 3.
	 */
	@Override
	public void onResume(){
		super.onResume();
		String url = getResources().getString(R.string.photo_server_api) + "/photolist.php";
		String query = "churchcode="+ch_code+"&personcode="+member_info_object.getChildText("PER_NUM");

		whc.httpRequestPost(url,query,3, false);
	}

	/**
	 * Only RESULT_OK reaches the switch; a cancelled pick or capture does nothing, and there is no
	 * branch for other result codes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Result code is RESULT_OK only if the user selects an Image
		if (resultCode == Activity.RESULT_OK)
			switch (requestCode) {
			case SELECT_PICTURE:
				//data.getData return the content URI for the selected Image
				Uri selectedImageUri = data.getData();
				//This will be our image filename
				filemanagerstring = selectedImageUri.getPath();

				File f = new File(selectedImageUri.getPath());
				try {
					f.getCanonicalPath();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Resolve the file path and upload the image
				this.getRealPathFromURI(getApplicationContext(),selectedImageUri);
				break;

				//If the file selection was from CAMERA
			case CAMERA_PICTURE:
				Uri selectedImagecamUri = data.getData();

				// Without a content URI, store the returned thumbnail in the gallery
				if (selectedImagecamUri == null) {
					// Saves the camera thumbnail into MediaStore so the later DATA lookup has a
					// row; a null path means the insert failed, and the alert ends this case.
					String path = MediaStore.Images.Media.insertImage(getContentResolver(), (Bitmap) data.getParcelableExtra("data"), "Title", null);
					if (path == null) {
						showAlertDialog(this, "알림", "사진을 가져올 수 없습니다.");
						break;
					}
					selectedImagecamUri = Uri.parse(path);
				}

				//This will be our image filename
				filemanagerstring = selectedImagecamUri.getPath();

				File fcam = new File(selectedImagecamUri.getPath());
				try {
					fcam.getCanonicalPath();

				} catch (IOException e) {
					e.printStackTrace();
				}

				// Resolve the file path and upload the image
				this.getRealPathFromURI(getApplicationContext(),selectedImagecamUri);

			}
	}

	@Override
	public void getServerData(String xmlInfo, int type)
	{


		//j = 1/// 사진가져오기 플래그
		if(type == 1)
		{   Log.d("WE",xmlInfo);
			Imagelist(xmlInfo, type);
		}


		//j = 2/// 사진업로드 하기
		if(type == 2)
		{
			//새로고침 해주기

			new AlertDialog.Builder(this).setTitle("알림").setMessage("업로드가 완료되었습니다.").setPositiveButton
					("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							//서버에 등록된 이미지 리스트를 새로 갱신함(DB에 이미지 리스트 갱신)
							String url = getResources().getString(R.string.photo_server_api) + "/photolist.php";
							String query = "churchcode="+ch_code+"&personcode=" + member_info_object.getChildText
									("PER_NUM");

							// Reloads as type 1, so an empty reply here shows the "no photos"
							// alert rather than clearing the grid.
							whc.httpRequestPost(url,query,1, false);
						}
					}).create().show();

			return;
		}

		//j = 3/// 개별이미지 등록이나 삭제가 있었음
		if (type == 3)
		{
			Imagelist(xmlInfo,type);
		}

	}


  /**
   * Parses the reply with ImageListParser and, if any items came back, installs a new adapter and
   * a click listener over them.
   */
  public void Imagelist(String xmlinfo ,int type_){
	  ArrayList<ImageDate> result  = new ImageListParser().getXmlParser(xmlinfo,0);
	  if(result.size() >0 ){

		  mImgAdapter = new ImageAdapter(this,result);
		  list.setAdapter(mImgAdapter);
		  // Reads the tapped item from result directly, since the adapter's getItem returns null
		  // and getItemId returns 0.
		  list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				  Log.d("WE",result.size()+"cnt");
				  Intent it_in = new Intent(Pic_View_Person.this, Image_Full.class);
				  it_in.putExtra("RecID", result.get(position).getRecID());
				  it_in.putExtra("i", result.get(position).getImagefile());
				  it_in.putExtra("file_info", ImageFileInfo);
				  // Plain startActivity, so nothing returns through onActivityResult; the list is
				  // refreshed by onResume when this screen comes back.
				  startActivity(it_in);
			  }
		  });

		  mImgAdapter.notifyDataSetChanged();
	  } else{
		  // Empty reply: type 1 only alerts and keeps the grid, while type 3 installs an empty
		  // adapter so pictures that are gone disappear.
		  if (type_ == 1){
			  showAlertDialog(this, "알림", "등록된 사진이 없습니다.");
		  } else if (type_ == 3)  {
			  mImgAdapter = new ImageAdapter(this,result);
			  list.setAdapter(mImgAdapter);
			  mImgAdapter.notifyDataSetChanged();
		  }
	  }
  }

	/**
	 * Reads the MediaStore DATA column for contentUri; on success stores the path in imgUrl,
	 * starts the upload and returns the path. A missing cursor, no row or an empty path shows an
	 * alert and returns null. The cursor is closed in finally on every path, and callers use only
	 * the side effects.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
			if (cursor == null || !cursor.moveToFirst() || TextUtils.isEmpty(cursor.getString(cursor.getColumnIndexOrThrow(proj[0])))) {
				showAlertDialog(this, "알림", "사진을 가져올 수 없습니다.");
				return null;
			}
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();

			imgUrl = cursor.getString(cursor.getColumnIndex(proj[0]));

			// The upload also carries the member's PER_NUM, and 99 is the type getServerDataTime
			// acts on.
			whfc.httpImagePost2_person(imgUrl, "id", "imagename",99,member_info_object.getChildText("PER_NUM"));

			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}


	/**
	 * Reply to the upload started in getRealPathFromURI; nowTime is the server time string that
	 * names the stored file.
	 */
	@Override
	public void getServerDataTime(String xmlInfo, int type, String nowTime)
	{

		Log.d("WE_111",nowTime);

SharedPreferences spf3;
				spf3  = getApplicationContext().getSharedPreferences("PREF1",MODE_PRIVATE);
				// Re-reads the church code from the same preference into a local that hides the
				// field.
				String ch_code = spf3.getString("ccode","");

		//j = 99// 사진업로드 하기
		if(type == 99)
		{



			// Hands result code 11 back to whichever activity started this one.
			setResult(11);

			// nowTime must hold at least 14 characters laid out as yyyyMMddHHmmss, which become
			// "yyyy-MM-dd HH:mm:ss"; a shorter string throws StringIndexOutOfBoundsException.
			String currentDate = nowTime.substring(0, 4) + "-" + nowTime.substring(4, 6) + "-" + nowTime.substring(6, 8) + " " + nowTime.substring(8, 10) + ":" + nowTime.substring(10, 12) + ":" + nowTime.substring(12,14);

			String url = getResources().getString(R.string.photo_server_api) + "/photoInsert.php";
			// personcode is the member's PER_NUM, imagefile is photo_server_url/person/<church
			// code>/<nowTime>.jpg, and filename is nowTime followed by "_ ".
			String query = "personcode="+member_info_object.getChildText("PER_NUM")+"&churchcode="+ch_code+"&currentdate="+currentDate+"&imagefile="+getResources().getString(R.string.photo_server_url)+"/person/"+ch_code+"/"+nowTime+".jpg&long="+2+"&lat="+1+"&filename="+nowTime+"_ ";
					//insert문 사용
			whfc.httpRequestPost_person(url, query, 2, false);

		}

	}

	/**
	 * Keeps the list it is given and never changes it, so Imagelist builds a new adapter for each
	 * reply.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<ImageDate> mList;

		public ImageAdapter(Context c, ArrayList<ImageDate> mlist) {
			mContext = c;
			mList = mlist;
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		//create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Recycled views are reused as they are, and only new ones get the 250x250 pixel cell,
			// centre crop and padding; Glide then loads the item's image URL into either, first at
			// a tenth of full size, showing no_image if loading fails.
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(2, 2, 2, 2);
				imageView.setLayoutParams(new GridView.LayoutParams(250,250));


			} else {
				imageView = (ImageView) convertView;
			}
			//// Glide 라이브러리 이용할 것 ////

			Glide.with(mContext).load(mList.get(position).getImagefile()).thumbnail(0.1f).error(R.drawable.no_image).into(imageView);
			return imageView;
		}

	}




}
