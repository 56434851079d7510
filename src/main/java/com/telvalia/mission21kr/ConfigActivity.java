/*
 * Settings screen. It shows the installed version name and the stored login id, opens a web page
 * in the browser, navigates back to the login screen and checks a market version on request. The
 * check calls getMarketVersion on a new thread and stores the result in PREF1 under versionp. It
 * then reads that value back on the UI thread and compares it with the installed version by exact
 * string equality.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ConfigActivity extends Activity {
	/**
	 * onCreate appends every ConfigActivity it creates to this static list, which outlives the
	 * activities it holds.
	 */
	public static ArrayList<Activity> actList = new ArrayList<Activity>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actList.add(this);

		setContentView(R.layout.activity_config);

		ImageButton toMain = (ImageButton) findViewById(R.id.toMain);
		toMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});

		PackageInfo i = null;
		try {
			i = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// versionName of this app's own package; it is shown on screen and also used in the later
		// comparison.
		final String c_version = i.versionName;

		final TextView tvversion = (TextView) findViewById(R.id.tv_version);
		tvversion.setText("현재버전: " + c_version);

		final SharedPreferences prefs = getSharedPreferences("PREF1", MODE_PRIVATE);
		// Empty string when no login id is stored in PREF1.
		String loginID = prefs.getString("loginid", "");
		TextView loginView = (TextView) findViewById(R.id.logid);
		loginView.setText(loginID);

		LinearLayout mobileweb = (LinearLayout) findViewById(R.id.mobileweb);
		mobileweb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.church-portal.example")));

			}
		});

		LinearLayout logout = (LinearLayout) findViewById(R.id.logout);
		logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings an existing LoginActivity in the task to the
				// front and finishes the activities above it, instead of stacking a new one. This
				// handler changes nothing in PREF1.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				Toast.makeText(getApplicationContext(), "로그아웃 되었습니다.", Toast.LENGTH_LONG).show();
			}
		});

		LinearLayout version_check = (LinearLayout) findViewById(R.id.vcehck);
		version_check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The lookup runs on a separate thread because it may access the network; UI
				// updates are posted back with runOnUiThread.
				new Thread() {
					public void run() {

						String newVersion = new MarketVersionChecker().getMarketVersion("example" + ".QRLotto");
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("versionp", newVersion);
						// commit writes synchronously, so the value is stored before the UI
						// runnable reads it back.
						editor.commit();
						runOnUiThread(new Runnable() {
							public void run() {
								String c_versionP = prefs.getString("versionp", "");
								String result = "";
								// Exact string match: any textual difference, even in formatting,
								// reports that an update is needed.
								if (c_versionP.equals(c_version))
									result = "최신버전 사용중";
								else
									result = "업데이트 필요";
								tvversion.setText("최신버전: " + c_versionP + " ( " + result + " )");
							}
						});
					}
				}.start();
			}
		});

	}
}
