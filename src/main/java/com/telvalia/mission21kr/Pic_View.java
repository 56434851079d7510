/*
 * Shows the church-wide photo album as a grid and lets the user add pictures from the gallery or
 * the camera. onCreate asks photolist.php for the list as request type 1, and getServerData passes
 * list replies (types 1 and 3) to Imagelist, which rebuilds the grid adapter. A new picture goes
 * through onActivityResult to getRealPathFromURI, which starts an upload tagged 99.
 * getServerDataTime answers type 99 by posting the record to photoInsert.php as type 2, and that
 * reply shows a notice whose button reloads the list as type 3. Every request sends personcode=0
 * and the church code read in onCreate.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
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

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Result code that an activity started from the grid can return; onActivityResult treats it as a
 * removal and reloads the list whatever the request code was.
 */
public class Pic_View extends WooriHttpActivity implements WooriHttpReceiver{
    public static final int REMOVED_PICTURE = 3;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell a
     * gallery pick from a camera shot.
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
     * Static, so the last resolved file path is shared by every instance of this class;
     * getRealPathFromURI sets it just before the upload starts.
     */
    static String imgUrl = "";
    /**
     * Church code from the "ccode" preference, or an empty string if none was stored; sent with
     * every list request.
     */
    private String ch_code;

    /**
     * Supplies the longitude and latitude sent with the photoInsert.php record.
     */
    private GpsInfo gps;

    private WooriHttpConnect whc;

    private Button picSelect;
    private Button camSelect;

    private ImageAdapter mImgAdapter;

    private String ImageFileInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gps = new GpsInfo(this);
        whc = new WooriHttpConnect(this);
        whfc = new WooriHttpUpload(this);

        setContentView(R.layout.greed_album);

        ImageButton MainButton = (ImageButton) findViewById(R.id.toMain);

        MainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // Opens the main screen in a fresh task, clearing this activity and everything
                // under it from the back stack.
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
                // Opens the system gallery picker; the chosen content URI returns to
                // onActivityResult under SELECT_PICTURE.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, SELECT_PICTURE);
            }
        });

        camSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No output file is given, so the camera may return only a small bitmap in the
                // "data" extra, which the CAMERA_PICTURE case handles.
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                startActivityForResult(intent, CAMERA_PICTURE);
            }
        });

        String url = getResources().getString(R.string.photo_server_api) + "/photolist.php";
        String query = "churchcode=" + ch_code + "&personcode=0";

        // Type 1 is the first load, so Imagelist shows a "no photos" alert if this list comes back
        // empty.
        whc.httpRequestPost(url,query,1, false);
    }

    @Override
    public void onResume(){
        super.onResume();

    }

    /**
     * Only RESULT_OK reaches the switch; other codes except REMOVED_PICTURE, such as a cancelled
     * pick, do nothing.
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


                case CAMERA_PICTURE:

                    Uri selectedImagecamUri = data.getData();

                    // Without a content URI, store the returned thumbnail in the gallery
                    if (selectedImagecamUri == null) {
                        // The thumbnail is saved through getImageUri so it gets a MediaStore row
                        // whose file path can be looked up.
                        Bitmap thumbnail = data.getParcelableExtra("data");
                        selectedImagecamUri = getImageUri(getApplicationContext(), thumbnail);
                    }
                    // Null here means getImageUri could not insert the bitmap, so the case stops
                    // with an alert instead of querying a null URI.
                    if (selectedImagecamUri == null) {
                        showAlertDialog(this, "알림", "사진을 가져올 수 없습니다.");
                        break;
                    }

                    filemanagerstring = selectedImagecamUri.getPath();

                    File fcam1 = new File(selectedImagecamUri.getPath());
                    try {
                        fcam1.getCanonicalPath();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Resolve the file path and upload the image
                    this.getRealPathFromURI(getApplicationContext(),selectedImagecamUri);

            }else if(resultCode == REMOVED_PICTURE) {

            // An image was removed: reload the list
            String url = getResources().getString(R.string.photo_server_api) + "/photolist.php";
            String query = "churchcode=" + ch_code + "&personcode=0";

            // Type 3 rather than 1, so an empty reply clears the grid instead of alerting, e.g.
            // after the last picture was removed.
            whc.httpRequestPost(url,query,3, false);
        }
    }


    /**
     * Inserts the bitmap into the shared image collection titled "Title" and returns its content
     * URI, or null when the insert yields no path.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return path == null ? null : Uri.parse(path);
    }

    /**
     * Receives replies that carry no server time; type names the request that produced xmlInfo.
     */
    @Override
    public void getServerData(String xmlInfo, int type)
    {


        //j = 1/// 사진가져오기 플래그
        if(type == 1)
        {
            Log.d("WE", xmlInfo);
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
                            String query = "churchcode="+ch_code+"&personcode=0";

                            // Reloads as type 3, so an empty reply still resets the grid.
                            whc.httpRequestPost(url,query,3, false);
                        }
                    }).create().show();

            return;
        }

        //j = 3 개별이미지 등록이나 삭제가 있었음
        if (type == 3)
        {
            Imagelist(xmlInfo, type);
        }

    }


    /**
     * Parses the reply with ImageListParser; when any items came back it installs a new adapter
     * over them plus a click listener that opens the tapped picture.
     */
    public void Imagelist(String xmlinfo ,int type)
    {

        ArrayList<ImageDate> result  = new ImageListParser().getXmlParser(xmlinfo,0);

        if(result.size() >0 )
        {

            mImgAdapter = new ImageAdapter(this,result);

            list.setAdapter(mImgAdapter);

            // The listener reads from result directly, since the adapter's getItem returns null
            // and getItemId returns 0.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


                    Log.d("WE",result.size()+"cnt");

                    Intent it_in = new Intent(Pic_View.this, Image_Full.class);
                    it_in.putExtra("RecID", result.get(position).getRecID());
                    it_in.putExtra("i", result.get(position).getImagefile());
                    it_in.putExtra("file_info", ImageFileInfo);
                    // Request code 0 matches no case in the switch, but a REMOVED_PICTURE result
                    // from this screen still triggers the reload in onActivityResult.
                    startActivityForResult(it_in,0);
                }
            });



            mImgAdapter.notifyDataSetChanged();
        } else
        {
            // Empty reply: type 1 only alerts and leaves the grid as it was, while type 3 installs
            // an empty adapter so pictures that are gone disappear.
            if (type == 1)
                showAlertDialog(this, "알림", "등록된 사진이 없습니다.");
            else if (type == 3)
            {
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

            // 99 is the type that getServerDataTime acts on.
            whfc.httpImagePost2(imgUrl, "id", "imagename",99);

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
    public void getServerDataTime(String xmlInfo, int type,String nowTime)
    {

        Log.d("WE_111",nowTime);

        SharedPreferences spf3;
        spf3 = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);
        // Re-reads the church code from the same preference into a local that hides the field.
        String ch_code = spf3.getString("ccode", "");

        //j = 99// 사진업로드 하기
        if(type == 99)
        {
            // Hands result code 11 back to whichever activity started this one.
            setResult(11);

            // nowTime must hold at least 14 characters laid out as yyyyMMddHHmmss: characters 0-3
            // become the year, 4-5 the month, 6-7 the day, then hour, minute and second, giving
            // "yyyy-MM-dd HH:mm:ss". A shorter string throws StringIndexOutOfBoundsException.
            String currentDate = nowTime.substring(0,4)+"-"+nowTime.substring(4,6)+"-"+nowTime.substring(6,8)+" "+nowTime.substring(8,10)
                    +":"+nowTime.substring(10,12)+":"+nowTime.substring(12,14);

            String url = getResources().getString(R.string.photo_server_api) + "/photoInsert.php";
            // imagefile is photo_server_url/person/<church code>/<nowTime>.jpg, and type 2 makes
            // getServerData show the upload-complete notice.
            String query = "personcode=0&churchcode="+ch_code+"&currentdate="+currentDate+"&imagefile="+getResources().getString(R.string.photo_server_url)+"/person/"+ch_code+"/"+nowTime+".jpg&long="+gps.getLongitude()+"&lat="+gps.getLatitude()+"&filename="+nowTime+"_ ";
            //insert문 사용
            whfc.httpRequestPost(url, query, 2, false);

        }

    }

    /**
     * Keeps the list it is given and never changes it, so Imagelist builds a new adapter for each
     * reply.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<ImageDate> mList;

        public ImageAdapter(Context context,ArrayList<ImageDate> mlist) {
            mContext = context;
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
