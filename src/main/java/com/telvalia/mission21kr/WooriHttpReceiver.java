package com.telvalia.mission21kr;

public interface WooriHttpReceiver {
	public void getSeverData(String data, int part);
	public void getSeverDataTime(String data, int part, String time);
}
