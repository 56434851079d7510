/*
 * Uploads a picture file to the photo server as a multipart form post and hands the reply back to
 * the calling screen. The upload runs on a new thread, and every UI step is posted through the
 * handler of mContext. mContext is cast to WooriHttpActivity for the loading indicator and error
 * dialog, and to WooriHttpReceiver for the result, so the context passed in must be both. The file
 * is named after a timestamp to the second, and that timestamp is delivered together with the
 * reply.
 */
package com.telvalia.mission21kr;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WooriHttpUpload extends WooriHttpConnect {
    /**
     * Used for the casts to WooriHttpActivity and WooriHttpReceiver and to read preferences and
     * resources.
     */
    private Context mContext;

    public WooriHttpUpload(Context context) {
        super(context);
        mContext = context;
    }

    public void httpRequestPost_person(String connURL, String connParam, int part, boolean isMultiple) {
        // Passes straight through to the inherited httpRequestPost.
        httpRequestPost(connURL, connParam, part, isMultiple);
    }

    public void httpImagePost2(String path, String id, String imagename, int part) {
        // Delegates with personcode "0".
        httpImagePost2_person(path, id, imagename, part, "0");
    }

    // 사진 파일을 <yyyyMMddHHmmss>.jpg 이름으로 사진 서버(upload.php)에 올림
    public void httpImagePost2_person(final String path, String id, String imagename, final int part, String personcode) {
        // Runs on its own thread because HttpURLConnection blocks; results go back to the UI
        // thread through handler posts.
        new Thread() {
            public void run() {
                try {
                    ((WooriHttpActivity)mContext).handler.post(new Runnable() {
                        public void run() {
                            ((WooriHttpActivity)mContext).startLoading("Loading..");
                        }
                    });
                    // yyyyMMddHHmmss gives 14 digits, used both as the file name and as the
                    // boundary suffix.
                    final String nowTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    String ch_code = mContext.getSharedPreferences("PREF1", Context.MODE_PRIVATE).getString("ccode", "");
                    // A boundary must not appear inside the body; the timestamp suffix makes it
                    // differ from one upload to the next.
                    String boundary = "----mission21kr" + nowTime;

                    URL url = new URL(mContext.getResources().getString(R.string.photo_server_url) + "/upload.php");
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("content-type", "multipart/form-data; boundary=" + boundary);

                    DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                    // The churchcode field from PREF1 comes first, then the file part named
                    // userfile; each part opens with "--" plus the boundary, and lines end in CRLF
                    // as multipart requires.
                    output.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"churchcode\"\r\n\r\n" + ch_code + "\r\n");
                    output.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"" + nowTime + ".jpg\"\r\n");
                    output.writeBytes("Content-Type: image/jpeg\r\n\r\n");
                    FileInputStream input = new FileInputStream(path);
                    try {
                        // The file is copied in 8 KB chunks; read returns -1 at end of file, which
                        // ends the loop.
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = input.read(buffer)) > 0) {
                            output.write(buffer, 0, n);
                        }
                    } finally {
                        input.close();
                    }
                    // The boundary followed by "--" marks the end of the multipart body.
                    output.writeBytes("\r\n--" + boundary + "--\r\n");
                    output.flush();

                    // Reading the response completes the request; all reply lines are joined
                    // without line breaks.
                    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    StringBuilder builder = new StringBuilder();
                    String str;
                    while ((str = bufferReader.readLine()) != null) {
                        builder.append(str);
                    }
                    bufferReader.close();
                    conn.disconnect();
                    // result, part and nowTime are final so the posted runnable can hand them to
                    // getServerDataTime on the UI thread.
                    final String result = builder.toString();
                    ((WooriHttpActivity)mContext).handler.post(new Runnable() {
                        public void run() {
                            ((WooriHttpReceiver)mContext).getServerDataTime(result, part, nowTime);
                        }
                    });
                } catch (Exception e) {
                    ((WooriHttpActivity)mContext).handler.post(new Runnable() {
                        public void run() {
                            ((WooriHttpActivity)mContext).showAlertDialog(mContext, "Waring", "Connection Error");
                        }
                    });
                    // Any failure, from opening the file to reading the reply, produces the
                    // connection error dialog instead of a result callback.
                    e.printStackTrace();
                } finally {
                    ((WooriHttpActivity)mContext).handler.post(new Runnable() {
                        // Posted from finally, so the loading indicator ends after success and
                        // failure alike, queued behind the result or error runnable.
                        public void run() {
                            ((WooriHttpActivity)mContext).endLoading();
                        }
                    });
                }
            }
        }.start();
    }
}
