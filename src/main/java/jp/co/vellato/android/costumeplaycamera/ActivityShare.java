package jp.co.vellato.android.costumeplaycamera;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;

/**
 * Share screen: shows the merged photo that ActivityCamera wrote to temp.jpg, shares it through
 * the system chooser, or saves a copy of it under a new name and registers it with the gallery.
 */
public class ActivityShare extends SherlockActivity {

	private GuiHelper mGuiHelper = new GuiHelper(this);
	/** ActivityCameraが書き出した合成済みの写真 */
	private File mTmpFile;

	/**
	 * 初期化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView: requesting a window feature after content is set
		// throws.
		initActionBar();
		setContentView(R.layout.activity_share);

		// The same directory and name ActivityCamera writes to; both sides must change together.
		mTmpFile = new File(FileEx.getDefaultStoragePath(this, false), "temp.jpg");
		initViews();
	}

	/**
	 * Viewの初期化
	 */
	private void initViews(){
		// 合成済みの写真を表示
		ImageView image = (ImageView) findViewById(R.id.imageShare);
		// decodeFile returns null for a missing or unreadable file, leaving the image empty.
		image.setImageBitmap(BitmapFactory.decodeFile(mTmpFile.getAbsolutePath()));

		findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 共有 (アプリ選択)
				mGuiHelper.postShareIntent(GuiHelper.TYPE_JPEG, R.string.share_subject,
						R.string.share_text, mTmpFile, R.string.choose_app);
			}
		});
		findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveImage();
			}
		});
	}

	/**
	 * 写真を別名で保存してギャラリーに登録
	 */
	private void saveImage(){
		// Each save gets its own name from the time; a second save within the same second gets a
		// numbered suffix, so saving twice always leaves two files.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// Saved copies go next to temp.jpg. Locale.US keeps the name's digits ASCII on any device
		// locale.
		File dir = mTmpFile.getParentFile();
		File file = new File(dir, name + ".jpg");
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, name + "_" + i + ".jpg");
		}
		try {
			// Copied, not moved, so temp.jpg stays available for sharing or another save.
			FileEx.copyFile(mTmpFile, file.getAbsolutePath());
			// The file is registered with the gallery only after the copy succeeded. A failed copy
			// shows the failure toast instead.
			mGuiHelper.addImageToGallery(file.getAbsolutePath());
			mGuiHelper.raiseToast(getString(R.string.toast_saved) + "\n" + file.getAbsolutePath());
		} catch (IOException e) {
			Logger.e("saveImage() " + e.getMessage());
			mGuiHelper.raiseToast(getString(R.string.toast_save_failed));
		}
	}

	private void initActionBar(){
		// ActionBar設定
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setTheme(R.style.Theme_Sherlock_Light);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.abs__cab_background_top_holo_light));
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setSubtitle(getString(R.string.subtitle_activityshare));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Every item counts as handled; only home does anything (closes this screen).
		return true;
	}
}
