package com.galrerio.android.dna.util;

import android.text.TextUtils;

import com.galrerio.android.dna.MainActivity;
import com.galrerio.android.dna.WebBrowser.InternetMetering.PageSession;
import com.galrerio.android.dna.WebBrowser.InternetMetering.SessionLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class InternetMeteringTask extends AgentTask implements SessionLoader.LoadSessionsCallback, Refreshable{

	@Override
	public void refresh(boolean wait) {
		updateInternetMetering();
	}

	public void updateInternetMetering(){

		// When offline, no sessions are loaded and nothing is sent.
		if(NetworkUtils.isNetworkConnected()){
			new SessionLoader(this);
		}
	}

	/**
	 * Both strings must match the currentDateTime pattern, and an unparsable one gives 0.
	 * Truncates to whole seconds: 10:00:00 to 10:01:30 on the same day gives 90.
	 */
	private static long durationSeconds(String start, String end){
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyy HH:mm:ss", Locale.ENGLISH);
		long duration = 0;
		try{
			long startTime = formatter.parse(start).getTime();
			long endTime = formatter.parse(end).getTime();
			duration  = endTime - startTime;
		}catch (Exception e) {
			e.printStackTrace();
		}

		return duration / 1000;
	}

	private static String escapeXml(String value){
		// A null value stays null and is appended as the text "null".
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	private String buildMeteringXml(ArrayList<PageSession> sessions){
		StringBuilder meteringInternet = new StringBuilder();

		for(int i = 0; i < sessions.size(); i++){
			PageSession session = sessions.get(i);

			long start = FormatUtils.parseTimestamp(session.getStart());
			long stop = FormatUtils.parseTimestamp(session.getStop());
			long cpStart = FormatUtils.parseTimestamp(session.getCpStart());

			// A stop of 0 means the session is still open, so its duration is measured up to now.
			String end = stop == 0 ? currentDateTime() : session.getStop();
			long duration = durationSeconds(session.getStart(), end);
			String url = session.getUrl();

			meteringInternet.append("           <AddInternetActivity>" +
					"    <ActivatingPage>"+escapeXml(session.getTitle())+"</ActivatingPage>" +
					"    <ActivatingURL>"+escapeXml(url)+"</ActivatingURL>" +
					"    <LoggedOnUser>"+AppPreferences.getUserName()+"</LoggedOnUser>" +
					"    <StartTime>"+start+"</StartTime>" +
					"    <StopTime>"+stop+"</StopTime>" +
					"    <CummulativeActiveTime>"+duration+
					"</CummulativeActiveTime> " +
					"    <CummulativePreviousStartTime>"+cpStart+ "</CummulativePreviousStartTime>" +
					"  </AddInternetActivity>");
		}

		return "<AndroidDnaAgent>" +
				"                 <InternetMonitoring>" + meteringInternet +
				"    </InternetMonitoring>" +
				"</AndroidDnaAgent>";
	}

	@Override
	public void onLoaded(final ArrayList<PageSession> sessions) {
		// Sending runs on its own thread because the loop below blocks. A "-1" reply is resent at
		// once, with no pause and no limit.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String meteringInternetXML = buildMeteringXml(sessions);
				String result;

				do{
					result = MainActivity.SendInternetMeteringToServer(meteringInternetXML);
				}while (result.equals("-1"));

				// Every reply ends the thread the same way, and nothing is reported back.
				if(result.isEmpty()){
					return;
				}else if(result.equals("No route to host")){
					return;
				}else if(result.equals("Network is unreachable")){
					return;
				}
			}
		});
		thread.start();
	}
}
