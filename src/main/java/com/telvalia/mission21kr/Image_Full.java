/*
 * Shows one photo full screen with its info text and lets the user delete it. onCreate loads the
 * image from the URL in extra "i" with Glide. It also wires the delete button to two chained
 * server calls: photoDelete removes the record by id, then unlinkImage removes the file by name
 * under the church code. The activity result starts as RESULT_OK and becomes
 * Pic_View.REMOVED_PICTURE only when both calls succeed. A separate download helper and AsyncTask
 * fetch bitmaps through ImageCache.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

public class Image_Full extends Activity {

    /**
     * rec_id is sent as "photoid" when deleting. imagefile holds the full image URL.
     */
    Drawable img;
    ImageView user_pic;
    String rec_id;
    String imagefile;
    String fileinfo;


    String ch_code;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_full);

        user_pic= (ImageView) findViewById(R.id.user_pic);
        // 보내온 Intent를 얻는다
        Intent intent = getIntent();

        rec_id = intent.getStringExtra("RecID");
        imagefile = intent.getStringExtra("i");

        // Takes the text after the last '/': ".../photos/123.jpg" gives "123.jpg". With no '/',
        // lastIndexOf returns -1 and the whole string is kept. The "i" extra must be present for
        // this line to run.
        final String fileName = imagefile.substring(imagefile.lastIndexOf('/')+1, imagefile.length());


        fileinfo = intent.getStringExtra("file_info");

        SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1", Activity.MODE_PRIVATE);
        ch_code = pref.getString("ccode", "");

        TextView t = (TextView)findViewById(R.id.image_info);
        t.setText(fileinfo);

        // Loads a thumbnail at 10% size first, then the full image. If loading fails, no_image is
        // shown.
        Glide.with(this).load(imagefile).thumbnail(0.1f).error(R.drawable.no_image).into(user_pic);

        Button delBtn = (Button)findViewById(R.id.delBtn);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AsyncHttpClient client = new AsyncHttpClient(80, 443);

                client.addHeader("content-type", "application/x-www-form-urlencoded");
                final RequestParams rp = new RequestParams();
                rp.add("photoid", rec_id);
                rp.setContentEncoding("UTF-8");

                client.post(getResources().getString(R.string.photo_server_api) + "/photoDelete.php", rp, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        try {
                            Log.d("WE-1", new String(response,"UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // after the photo record is deleted, remove the image file itself
                        final AsyncHttpClient client = new AsyncHttpClient(80, 443);

                        client.addHeader("content-type", "application/x-www-form-urlencoded");
                        final RequestParams rp = new RequestParams();
                        rp.add("churchcode", ch_code);
                        rp.add("imagefile", fileName);
                        rp.setContentEncoding("UTF-8");

                        // Uses a different base address (photo_server_url) from the record delete
                        // (photo_server_api).
                        client.post(getResources().getString(R.string.photo_server_url) + "/unlinkImage.php", rp, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                try {
                                    // This reply is decoded as EUC-KR, unlike the UTF-8 used for
                                    // the first reply.
                                    Log.d("WE-2", new String(response,"euc-kr"));
                                    // Tells the caller the picture is gone before the screen
                                    // closes.
                                    setResult(Pic_View.REMOVED_PICTURE);
                                    finish();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                try {
                                    if (errorResponse != null) {
                                        Log.d("WE-2-FAIL", new String(errorResponse,"euc-kr"));
                                    }
                                    // A failed file removal still closes the screen, and the
                                    // result stays RESULT_OK as set in onCreate.
                                    finish();
                                } catch (UnsupportedEncodingException e1) {
                                    e1.printStackTrace();
                                }

                            }
                        });

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // If the record deletion fails, the screen stays open and the file removal
                        // is not sent.
                        Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onRetry(int retryNo) {
                   
                    }
                });


            }
        });

        // Set at the end of onCreate so that pressing back, or a failed file removal, returns
        // RESULT_OK. The full delete success path replaces it.
        setResult(RESULT_OK);

    }

    /**
     * Downloads on the calling thread and blocks until done. Any exception, including a bad URL,
     * gives null, and decodeStream also gives null for data it cannot decode.
     */
    public Bitmap ImageDownLoad(String imgUrl) {

        try {
            URL url = new URL(imgUrl);
            URLConnection conn = url.openConnection();
            conn.connect();

            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            Bitmap bmp = BitmapFactory.decodeStream(bis);
            bis.close();
            return bmp;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Raw AsyncTask: execute takes the URL as its first argument, and the resulting bitmap goes to
     * the ImageView given to the constructor.
     */
    private class DoImageLoad extends AsyncTask {

        String image_url;
        ImageView imageView;
        public DoImageLoad ( ImageView _v ) {
            imageView = _v;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground( Object... arg0) {
            image_url = (String)arg0[0];

            // Checks the cache first, and a miss downloads the image. A failed download falls back
            // to the no_image drawable, which is also cached under that URL so later lookups skip
            // the network.
            Bitmap user_bm = ImageCache.getImage(image_url);
            if(user_bm == null) {
                user_bm = ImageDownLoad(image_url);
                if(user_bm!=null) {
                    ImageCache.setImage(image_url, user_bm );
                }else{
                    user_bm = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
                    ImageCache.setImage(image_url, user_bm );

                }
            }

            return user_bm;
        }


        @Override
        protected void onCancelled () {
            super.onCancelled();
        }


        @Override
        protected void onPostExecute (Object bm) {
            // onPostExecute runs on the UI thread, so the bitmap can be set on the view here.
            imageView.setImageBitmap((Bitmap)bm);
        }

        @Override
        protected void onProgressUpdate( Object... arg0 ) {

        }

    }
}
