package com.galrerio.android.dna.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AgentTask {

	private static String[] phraseFiles = new String[] { "phrase.enc", "phrase_cz.enc", "phrase_fr.enc", "phrase_ge.enc", "phrase_lt.enc", "phrase_lv.enc", "phrase_pl.enc", "phrase_po.enc", "phrase_ro.enc", "phrase_sc.enc", "phrase_sl.enc", "phrase_sp.enc", "phrase_ur.enc", "phrase_we.enc" };
	/**
	 * Static, so it is shared by every instance; copyPhraseFiles resets it to 0 before each pass.
	 */
	private static int fileIndex = 0;
	private static ExecutorService executor;

	/**
	 * JPEG has no alpha channel, so the round trip yields an opaque image. The final copy is
	 * mutable so callers can draw on it.
	 */
	public static Bitmap createBlankBitmap(int width, int height ) {
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap bmp = Bitmap.createBitmap(width, height, conf);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 50, stream);

		byte[] byteArray = stream.toByteArray(); //Converting bitmap image to byte array

		bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

		return bmp.copy( Bitmap.Config.ARGB_8888 , true);
	}
	
	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html){
	    Spanned result;
	    // Html.fromHtml(String) is deprecated from API 24; FROM_HTML_MODE_LEGACY keeps the older
	    // parsing.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
	        result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
	    } else {
	        result = Html.fromHtml(html);
	    }
	    return result;
	}

	/**
	 * Synchronized on the instance, so the pool threads started by copyPhraseFiles run their
	 * copies one at a time.
	 */
	private synchronized void copyAssetToFiles(String enc) {
		ByteBuffer encBuffer = null;
		try {
			InputStream inputStream = App.applicationContext.getAssets().open(enc);
			encBuffer = FormatUtils.readToDirectBuffer(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Logger.logDebug(AgentTask.class.getSimpleName() , enc + "\n");

		MainActivity.ProvideSystemAgentFile(enc, encBuffer, encBuffer.capacity(), App.applicationContext.getFilesDir().getAbsolutePath());
	}

	public static String currentDate() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
		return sdf.format(cal.getTime());
	}
	
	public static String currentDateTime() {
		Calendar cal = Calendar.getInstance();
		// The "yyy" year field prints the full year, the same as "yyyy".
		// InternetMeteringTask.durationSeconds parses with this exact pattern, so change both
		// together.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyy HH:mm:ss", Locale.ENGLISH);
		return sdf.format(cal.getTime());
	}

    public void copyPhraseFiles(){
		// One thread per phrase file. shutdown() lets the submitted copies finish but returns
		// without waiting for them.
		executor = Executors.newFixedThreadPool(phraseFiles.length);

		fileIndex = 0;

        while (fileIndex < phraseFiles.length){
			final String phraseFile = phraseFiles[fileIndex++];
			executor.submit(new Runnable() {
				@Override
				public void run() {
					copyAssetToFiles(phraseFile);
				}
			});
        }
		executor.shutdown();
    };
}
