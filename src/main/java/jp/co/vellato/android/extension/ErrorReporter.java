/*
 * Saves a crash report to a private file when an uncaught exception reaches the installed handler,
 * and a later call to bugreport offers to send it by mail. setup must run first, because it
 * installs the handler and sets sContext, which save needs at crash time. The report file is the
 * only state the crash path and bugreport share. bugreport deletes the file whether or not reading
 * it succeeds, so each report is offered at most once.
 */
package jp.co.vellato.android.extension;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 強制終了時のレポートを保存し、次回起動時にメールで送信する
 */
public class ErrorReporter {
	/**
	 * The name resolves under the app's private files directory both through openFileOutput and
	 * through getFileStreamPath, so the writer and the reader reach the same file.
	 */
	private static final String REPORT_FILE = "bugreport.txt";
	/**
	 * Holds the application context rather than the caller's, so the static field keeps no
	 * Activity alive; the handler reads it when a crash happens.
	 */
	private static Context sContext;

	/**
	 * 捕捉されなかった例外のレポート(スタックトレース、アプリのバージョン、端末)を
	 * 既定のハンドラーより先にファイルへ保存する
	 */
	public static void setup(Context context) {
		sContext = context.getApplicationContext();
		// 画面を開くたびに呼ばれるので、ハンドラーは一度だけ登録する
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// The instanceof check stops our handler from being wrapped in a second one, which would
		// save the report twice and add another link to the chain on every call.
		if (!(current instanceof ReportHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new ReportHandler(current));
		}
	}

	/**
	 * 前回保存したレポートがあれば、メールで送るかを尋ねるダイアログを出し、レポートを消す。
	 * strs: 0 ダイアログのタイトル, 1 メッセージ, 2 送信ボタン, 3 メールアプリ選択のタイトル,
	 * 4 宛先アドレス, 5 件名
	 */
	public static void bugreport(final Activity activity, int iconRid, final String[] strs) {
		File file = activity.getFileStreamPath(REPORT_FILE);
		if (!file.exists()) {
			return;
		}
		final String report;
		try {
			// Any IOException ends the call without a dialog, but the finally block still removes
			// the file.
			report = read(file);
		} catch (IOException e) {
			Logger.e("bugreport: " + e);
			return;
		} finally {
			// 一度尋ねたレポートは次回以降出さない
			file.delete();
		}
		// By this point the file is already gone; the text survives only in the final local that
		// the click listener captures.
		new AlertDialog.Builder(activity).setIcon(iconRid)
			.setTitle(strs[0])
			.setMessage(strs[1])
			.setPositiveButton(strs[2], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { strs[4] });
					intent.putExtra(Intent.EXTRA_SUBJECT, strs[5]);
					intent.putExtra(Intent.EXTRA_TEXT, report);
					// Asks the chooser for apps that handle message/rfc822, the MIME type of a
					// mail message.
					intent.setType("message/rfc822");
					activity.startActivity(Intent.createChooser(intent, strs[3]));
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	private static String read(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			// The buffer is sized from the file length. A single read may return fewer bytes, so
			// the loop repeats until the buffer is full or the stream ends, and len trims the
			// result. Example: a 3000-byte file read as 2048 and then 952 bytes fills the buffer
			// exactly.
			byte[] buf = new byte[(int) file.length()];
			int len = 0;
			while (len < buf.length) {
				int n = in.read(buf, len, buf.length - len);
				if (n < 0) {
					break;
				}
				len += n;
			}
			return new String(buf, 0, len, "UTF-8");
		} finally {
			in.close();
		}
	}

	private static class ReportHandler implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler mDefaultHandler;

		ReportHandler(Thread.UncaughtExceptionHandler defaultHandler) {
			mDefaultHandler = defaultHandler;
		}

		/**
		 * Save errors are caught and only logged, so the previous handler still receives the
		 * exception; without the catch a failing save would skip it.
		 */
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				save(ex);
			} catch (Throwable e) {
				Logger.e("ErrorReporter: " + e);
			}
			// 既定の処理(強制終了ダイアログなど)に渡す
			if (mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(thread, ex);
			}
		}

		/**
		 * If the package lookup fails, the version stays "unknown" and the report is still
		 * written.
		 */
		private void save(Throwable ex) throws IOException {
			String versionName = "unknown";
			try {
				versionName = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.append("APP VERSION: ").append(versionName).append("\n");
			pw.append("DEVICE: ").append(Build.DEVICE).append("\n");
			pw.append("MODEL: ").append(Build.MODEL).append("\n");
			pw.append("OS VERSION: ").append(String.valueOf(Build.VERSION.SDK_INT)).append("\n\n");
			ex.printStackTrace(pw);
			pw.flush();
			// MODE_PRIVATE replaces any earlier report, so only the most recent crash is kept.
			FileOutputStream out = sContext.openFileOutput(REPORT_FILE, Context.MODE_PRIVATE);
			try {
				out.write(sw.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
	}
}
