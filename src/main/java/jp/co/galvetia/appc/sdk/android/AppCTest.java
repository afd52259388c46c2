/*
 * Builds a screen of two launch buttons and a scrolling text view, then hands the content root to
 * AppClient on resume and on finish. Both buttons start activities through the shared mContext:
 * one opens FloatContents, the other opens WebViewActivity.
 */
package jp.co.galvetia.appc.sdk.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.vellato.android.costumeplaycamera.R;

/**
 * プルーフのためのテストアプリ
 */
public class AppCTest extends FragmentActivity {
	LinearLayout linearLayout;
	private Button button_option, button_option2;
	private Intent mFloatContentsIntent = null;
	private Context mContext = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is built with this activity and the reference is not kept.
		new AgreementDialogHelper(this);

		mContext = this;

		setContentView(R.layout.activity_appc_test);
		LinearLayout ll = (LinearLayout)findViewById(R.id.appc_test_layout);
		mContext = this;
		// Built once here so that every tap of the dialog button reuses the same intent.
		mFloatContentsIntent = new Intent(this, FloatContents.class);

		// ボタン「ダイアログ起動」を作成
		button_option2 = new Button(this);
		button_option2.setText("ダイアログ起動");
		button_option2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(mFloatContentsIntent);
			}});
		button_option = new Button(this);
		button_option.setText("Float Contents スタート！");
		button_option.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, WebViewActivity.class);
				// The "type" extra tells WebViewActivity which content to load.
				intent.putExtra("type", "pr_list");
				mContext.startActivity(intent);
			}});
		ll.addView(button_option2);
		ll.addView(button_option);

        MarkeeView mv = new MarkeeView(this);

        mv.setTextColor("#ffff0000");

        // 广告栏的TextView
        ll.addView(mv.getView());
	}

	@Override
	public void onResume() {
		super.onResume();
		AppClient ac =
			AppClient.getInstance(this); // 获得单例AppClient对象.
		ViewGroup contentRoot = (ViewGroup)findViewById(android.R.id.content);
		//关键初期化.(将广告作成callBackBtnAdArea入下)
		ac.callBackBtnAdAreaInit(contentRoot);
	}

	@Override
	public void finish() {
		AppClient ac =
			AppClient.getInstance(this);// 获得单例AppClient对象.
		ViewGroup contentRoot = (ViewGroup)findViewById(android.R.id.content);
		// Passes the same content root that onResume set up.
		ac.callBackBtnAdArea(contentRoot);
	}
}
