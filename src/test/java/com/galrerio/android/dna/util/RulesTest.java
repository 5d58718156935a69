package com.galrerio.android.dna.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.galrerio.android.dna.AppTestCase;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.PageContainer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

public class RulesTest extends AppTestCase {

    @Test
    public void eachPhraseSourceIsEnabledByItsBitInTheFilter() {
        // The filter is a bitmask over source numbers. "5" is binary 101, which enables sources 0
        // and 2. "6" is 110, which enables 1 and 2. "8" is 1000, which sets only bit 3, so no
        // source from 0 to 2 is enabled.
        AppPreferences.setPhraseSourceFilter("5");
        assertTrue(PageContainer.isEnabledFor(0));
        assertFalse(PageContainer.isEnabledFor(1));
        assertTrue(PageContainer.isEnabledFor(2));
        AppPreferences.setPhraseSourceFilter("6");
        assertFalse(PageContainer.isEnabledFor(0));
        assertTrue(PageContainer.isEnabledFor(1) && PageContainer.isEnabledFor(2));
        AppPreferences.setPhraseSourceFilter("0");
        assertFalse(PageContainer.isEnabledFor(0) || PageContainer.isEnabledFor(1) || PageContainer.isEnabledFor(2));
        AppPreferences.setPhraseSourceFilter("8");
        assertFalse(PageContainer.isEnabledFor(0) || PageContainer.isEnabledFor(1) || PageContainer.isEnabledFor(2));
    }

    @Test
    public void settingsXmlKeepsWhatItHasAndFallsBackForTheConcernText() {
        // The parsers are inner classes and need a SettingsManager instance. An element missing
        // from the XML reads as null.
        SettingsManager.SettingsParser partial = new SettingsManager().new SettingsParser(
                "<AndroidDnaAgent>\n  <eSafety>\n    <ConcernInfo>Speak to Ms Patel</ConcernInfo>\n    <EnableReportAConcern>1</EnableReportAConcern>\n  </eSafety>\n</AndroidDnaAgent>");
        assertEquals("Speak to Ms Patel", partial.getReportConcernInfo());
        assertEquals("1", partial.getEnableReportAConcern());
        assertNull(partial.getShowHelpLinks());
        assertNull(partial.getRedirectionUrl());

        SettingsManager.SettingsParser noConcernText = new SettingsManager().new SettingsParser(
                "<AndroidDnaAgent><eSafety> <ShowHelpLinks>0</ShowHelpLinks> </eSafety></AndroidDnaAgent>");
        // When ConcernInfo is absent, the text falls back to one that begins with this string
        // resource.
        String intro = RuntimeEnvironment.getApplication().getString(R.string.ui_report_concern_tablet_screen_intro_blurb_1);
        assertTrue(noConcernText.getReportConcernInfo().startsWith(intro));
        assertEquals("0", noConcernText.getShowHelpLinks());

        // Truncated XML builds without throwing, and its values read as null.
        SettingsManager.SettingsParser broken = new SettingsManager().new SettingsParser("<AndroidDnaAgent><eSafety>");
        assertNull(broken.getEnableReportAConcern());

        // Empty or broken inner lists of contacts and support links leave those lists empty.
        assertTrue(new SettingsManager().new ContactsParser("<AndroidDnaAgent><ReportAConcernContacts/></AndroidDnaAgent>").contacts.isEmpty());
        // The escaped content decodes to an unclosed element, which leaves the list empty.
        assertTrue(new SettingsManager().new SupportLinksParser("<AndroidDnaAgent><SupportLinksList>&lt;SupportLinks&gt;</SupportLinksList></AndroidDnaAgent>").supportLinks.isEmpty());
    }

    @Test
    public void anAttachmentMayBeTwentyMillionBytesButNoMore() throws Exception {
        File file = File.createTempFile("attachment", ".bin");
        try (RandomAccessFile content = new RandomAccessFile(file, "rw")) {
            // The check reads these static fields, so both must be set before it is called.
            ConcernReporter.fileUri = Uri.fromFile(file);
            ConcernReporter.filePath = file.getPath();
            // The limit is inclusive and decimal: 20,000,000 bytes pass and one byte more fails.
            content.setLength(20000000);
            assertTrue(ConcernReporter.isFileSizeAllowed());
            content.setLength(20000001);
            assertFalse(ConcernReporter.isFileSizeAllowed());
        } finally {
            file.delete();
        }
    }

    @Test
    public void sizesDurationsAndDatesAreConverted() {
        // 2048 KB / 1024 = 2.0 MB; 1 GB = 1024 MB; 1048576 B = 1.0 MB; null gives "N/A".
        assertEquals("2.0", FormatUtils.convertToMegabytes("2048 KB"));
        assertEquals("1024.0", FormatUtils.convertToMegabytes("1 GB"));
        assertEquals("1.0", FormatUtils.convertToMegabytes("1048576 B"));
        assertEquals("N/A", FormatUtils.convertToMegabytes(null));

        // 90061000 ms = 86400000 (1 day) + 3600000 (1 h) + 60000 (1 min) + 1000 (1 s). Units stay
        // plural even at 1. In 125000 ms the zero days and hours are left out.
        assertEquals("1 days 1 hours 1 mins 1 secs", FormatUtils.formatDuration(90061000));
        assertEquals("2 mins 5 secs", FormatUtils.formatDuration(125000));
        assertEquals("0 secs", SessionUtils.calculateDuration("not a date", "01 Jan 2020 00:00:00"));

        long now = System.currentTimeMillis() / 1000;
        // The timestamp is in seconds. The 1 s tolerance covers a clock tick between the two
        // reads.
        assertTrue(Math.abs(FormatUtils.parseTimestamp(AgentTask.currentDateTime()) - now) <= 1);
        assertEquals(0, FormatUtils.parseTimestamp(""));

        // An unknown month gives an empty string rather than an exception.
        assertEquals("Sunday, January 05, 2025", BookmarkUtils.parseDate("Sun Jan 05 10:00:00 UTC 2025"));
        assertEquals("", BookmarkUtils.parseDate("Sun Foo 05 10:00:00 UTC 2025"));
    }
}
