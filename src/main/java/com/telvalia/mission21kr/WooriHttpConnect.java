/*
 * Runs HTTP POST and GET requests on background threads and hands the reply text back to the
 * screen that owns this object. Every UI step is posted to that screen's handler: first the
 * loading indicator, then the reply through getServerData or a connection-error alert, then,
 * unless isMultiple is set, the end of loading. Sharing one handler keeps these steps in that
 * order on its thread.
 */
package com.telvalia.mission21kr;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WooriHttpConnect {
    /**
     * Shared by both request methods; the object must be a WooriHttpActivity and also implement
     * WooriHttpReceiver, since it is cast to each.
     */
    private Context mContext;
    /**
     * Encodes the POST body and decodes the POST response; the GET path does not use it.
     */
    private final String CHAR_SET = "utf-8";

    
    public WooriHttpConnect(Context context) {
        super();
        mContext = context;
    }
    
    
    /**
     * connParam is sent unchanged as the form body, so it must already be in key=value&key=value
     * form and URL-encoded by the caller; part is only passed back to getServerData to tell
     * replies apart.
     */
    public void httpRequestPost(final String connURL, final String connParam, final int part, final boolean isMultiple) {
    	new Thread() {
            public void run() {
            	try {   
            		((WooriHttpActivity)mContext).handler.post(new Runnable() {
            			public void run() {
            				((WooriHttpActivity)mContext).startLoading("Loading..");
            			}
            		});
                    URL url = new URL(connURL);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setDefaultUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    //POST 방식이므로 반드시 대소문자 구별해서 입력
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("content-type","application/x-www-form-urlencoded");     
                    //OutputStreamWriter를 이용해서 POST방식으로 넘겨줌, "parameter1=xxxx&parameter2=xxxx&..." 형태
                    OutputStreamWriter output=new OutputStreamWriter(conn.getOutputStream(), CHAR_SET);
                    PrintWriter writer=new PrintWriter(output);
                    writer.write(connParam);
                    writer.flush();
                    writer.close();
                    //넘어온 데이터를 InputStreamReader과 BufferedReader를 사용하여 읽음
                    InputStreamReader inputreader=new InputStreamReader(conn.getInputStream(), CHAR_SET);
                    BufferedReader bufferReader=new BufferedReader(inputreader);
                    StringBuilder builder = new StringBuilder();
                    String str;
                    while ((str=bufferReader.readLine())!=null) {
                        // A newline is appended after every line, including the last, so a reply
                        // of "a", line break, "b" arrives as "a\nb\n".
                        builder.append(str + "\n");
                    }					
                    bufferReader.close();
					final String result = builder.toString();
					((WooriHttpActivity)mContext).handler.post(new Runnable() {
	        			public void run() {
	        				Log.d("WE", "ONE!!!!!!!!!!!!!!!");
	        				((WooriHttpReceiver)mContext).getServerData(result, part);
	        			}
	        		});
            	} catch (Exception e) {
            		((WooriHttpActivity)mContext).handler.post(new Runnable() {
            			public void run() {
            				((WooriHttpActivity)mContext).showAlertDialog(mContext, "Waring", "Connection Error");
            			}
            		});
            		// Reached on any failure, including an HTTP error status, which makes
            		// getInputStream throw; the receiver then gets no data, only the alert.
            		e.printStackTrace();
            	} finally {
            		// With isMultiple true the indicator stays up, so the caller must end loading
            		// itself after its last request.
            		if(!isMultiple) {
            			((WooriHttpActivity)mContext).handler.post(new Runnable() {
            				public void run() {
            					((WooriHttpActivity)mContext).endLoading();
            				}
            			});
            		}
            	}
            }
        }.start();
    }
    
    
    public void httpRequestGet(final String url, final String param, final int part, final boolean isMultiple) {
    	Thread workThread = new Thread(new Runnable() {
            public void run() {
            	try {
            		((WooriHttpActivity)mContext).handler.post(new Runnable() {
            			public void run() {
            				((WooriHttpActivity)mContext).startLoading("Loading..");
            			}
            		});
					
					// The query is joined with a bare "?", so param must already be encoded; an
					// empty param leaves the URL ending in "?".
					HttpGet httpget = new HttpGet(url + "?" + param);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					// Unlike the POST path, a non-2xx status does not throw here, so an error page
					// body still reaches getServerData.
					HttpResponse httpResponse = httpClient.execute(httpget);
		                    
					HttpEntity entity = httpResponse.getEntity();
		                    
					// With no entity the receiver is never called, yet loading still ends in the
					// finally block.
					if (entity != null) {
						final String res= EntityUtils.toString(entity);
						((WooriHttpActivity)mContext).handler.post(new Runnable() {
		        			public void run() {
		        				Log.d("WE", "ONE!!!!!!!!!!!!!!!");
		        				((WooriHttpReceiver)mContext).getServerData(res, part);
		        			}
		        		});
					}
					httpClient.getConnectionManager().shutdown();
            	} catch (Exception e) {
            		((WooriHttpActivity)mContext).handler.post(new Runnable() {
            			public void run() {
            				((WooriHttpActivity)mContext).showAlertDialog(mContext, "Waring", "Connection Error");
            			}
            		});
            		e.printStackTrace();
            	} finally {
            		if(!isMultiple) {
            			((WooriHttpActivity)mContext).handler.post(new Runnable() {
            				public void run() {
            					((WooriHttpActivity)mContext).endLoading();
            				}
            			});
            		}
            	}
            }
		});
		workThread.start();
    }
    
    
}
