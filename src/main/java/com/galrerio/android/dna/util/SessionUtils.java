/*
 * Works out session durations from timestamp strings and starts a SessionUpdateTask with a tab's
 * URLs and title.
 */
package com.galrerio.android.dna.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.galrerio.android.dna.WebBrowser.Browser.WebBrowserFragment;
import com.galrerio.android.dna.WebBrowser.tabs.TabItem;

public class SessionUtils extends AgentTask {

    /**
     * Both times use "dd MMM yyy HH:mm:ss" in the default locale. A parse failure leaves 0 ms and
     * gives "0 secs", and an end 5 s before the start gives "-5 secs".
     */
    public static String calculateDuration(String startTime, String endTime) {
        long milliseconds = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyy HH:mm:ss");

        try {
            Date startDate = formatter.parse(startTime);
            Date endDate = formatter.parse(endTime);
            milliseconds = endDate.getTime() - startDate.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return FormatUtils.formatDuration(milliseconds);
    }

    /**
     * item.getUrl() is passed as the previous URL. The task runs asynchronously, so this returns
     * before the session update finishes.
     */
    public static void startTransfer(TabItem item) {

        String currentUrl = item.getCurrentUrl();
        String initialUrl = item.getInitialUrl();
        String currentTitle = item.getTitle();
        String previousUrl = item.getUrl();

        WebBrowserFragment.SessionUpdateTask task = new WebBrowserFragment.SessionUpdateTask(currentUrl, initialUrl, currentTitle, previousUrl);
        task.execute();
    }
}
