/*
 * Fetches from the game server over HTTP on a worker thread. An intent with the ver extra fetches
 * the version text and broadcasts it. An intent with the text extra fetches the download list and
 * saves each listed file that is not yet in app storage. Every result goes out as an ACTION
 * broadcast; list progress carries the total, now, fin and err extras.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * ゲームサーバーからバージョン情報（extra "ver"）またはダウンロードリストのファイル（extra "text"）を取得し、
 * 結果と進捗を DOWNLOAD_PROGRESS_ACTION で通知する
 */
public class DownloadService extends IntentService {
	public static final String ACTION = "DOWNLOAD_PROGRESS_ACTION";
	private static final String VER_URL  = Nizikano.SERVER_URL + "/app_ver.php";
	private static final String LIST_URL = Nizikano.SERVER_URL + "/app_dl_list.php";

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent.hasExtra("ver")) {
			String ver = "";
			try {
				// If the fetch fails, ver stays "" and is still broadcast, so the listener gets a
				// reply either way.
				ver = new String(get(VER_URL), "UTF-8").trim();
			} catch (IOException e) {
				LogUtil.d("ver : " + e);
			}
			Intent result = new Intent(ACTION);
			result.putExtra("ver", ver);
			sendBroadcast(result);
		} else if (intent.hasExtra("text")) {
			downloadFiles();
		}
	}

	/**
	 * リストにあり、まだ端末にないファイルを取得する。1ファイルごとに進捗を通知する
	 */
	private void downloadFiles() {
		int total = 0;
		int now = 0;
		try {
			ArrayList<String> names = new ArrayList<String>();
			for (String line : new String(get(LIST_URL), "UTF-8").split("\n")) {
				// Blank lines and surrounding whitespace are dropped, so "a.ogg\r\n\nb.ogg" gives
				// [a.ogg, b.ogg].
				if (line.trim().length() > 0) {
					names.add(line.trim());
				}
			}
			total = names.size();
			if (total == 0) {
				// An empty list is reported as finished at 0 of 0.
				progress(0, 0, true, "");
			}
			for (String name : names) {
				if (!getFileStreamPath(name).exists()) {
					// The whole body is read before the file is opened, so a failed request leaves
					// no file behind and the next run fetches it again.
					byte[] data = get(Nizikano.SERVER_URL + "/" + name);
					FileOutputStream out = openFileOutput(name, MODE_PRIVATE);
					out.write(data);
					out.close();
				}
				// Files already present are counted as well, so now reaches total and the last
				// broadcast has fin set.
				now++;
				progress(total, now, now == total, "");
			}
		} catch (IOException e) {
			// A failure sends fin false with the error text; now tells how many files were done
			// before it.
			progress(total, now, false, e.toString());
		}
	}

	private void progress(int total, int now, boolean fin, String err) {
		Intent intent = new Intent(ACTION);
		intent.putExtra("total", total);
		intent.putExtra("now", now);
		intent.putExtra("fin", fin);
		intent.putExtra("err", err);
		sendBroadcast(intent);
	}

	private byte[] get(String url) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setRequestProperty("User-Agent", Title._userAgent);
		try {
			// Any status other than 200 becomes an IOException, which the callers turn into a
			// failure reply.
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + http.getResponseCode() + " " + url);
			}
			InputStream in = http.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toByteArray();
		} finally {
			http.disconnect();
		}
	}
}
