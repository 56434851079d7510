/*
 * Receives response text from the HTTP helper, tagged with its request part.
 */
package com.telvalia.mission21kr;

public interface WooriHttpReceiver {
	public void getServerData(String data, int part);
	public void getServerDataTime(String data, int part, String time);
}
