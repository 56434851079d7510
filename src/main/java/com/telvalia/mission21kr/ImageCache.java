/*
 * Keeps recently used images in memory as JPEG bytes keyed by string, and trims itself when their
 * total size passes 50 MiB. The static state shares one cache across the whole process. age orders
 * the keys, and getImage moves a hit to the front.
 */
package com.telvalia.mission21kr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageCache {
    private static HashMap<String,byte[]> cache = new HashMap<String,byte[]>();
    private static ArrayList<String> age = new ArrayList<String>();
    private static int total_size = 0;


    /**
     * Every hit decodes a new Bitmap from the stored bytes; a miss returns null.
     */
    public static Bitmap getImage(String key) {
        if(cache.containsKey(key)) {
            Log.d("WE", "cache hit!");
            String temp = age.get(age.indexOf(key));
            age.remove(age.indexOf(key));
            age.add(0, temp);

            BitmapFactory.Options options = new BitmapFactory.Options();
            return BitmapFactory.decodeByteArray(cache.get(key),0,cache.get(key).length,options);

        }else{
            return null;
        }
    }
    public static void setImage(String key, Bitmap bitmap) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Recompresses at JPEG quality 70, so transparency and exact pixels are not kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteArray = stream.toByteArray();

        cache.put(key, byteArray);
        age.add(key);
        total_size += byteArray.length;

        // 50*1024*1024 is 52,428,800 bytes. Once that is exceeded, only the first third of age
        // survives. With 9 keys, indices 0 to 2 stay, while 3 to 8 are removed and their sizes
        // subtracted.
        if( total_size > 50*1024*1024 ) {
            ArrayList<String> temp = new ArrayList<String>(age.subList(0, age.size() / 3));
            Log.d("WE", "ready cache clear! - " + total_size);
            for(int i = age.size() / 3; i< age.size(); i++ ) {
                total_size -= cache.get(age.get(i)).length;
                cache.remove(age.get(i));
            }
            age.clear();
            age = temp;

            Log.d("WE", "cache clear done! - " + total_size);
        }
    }
}
