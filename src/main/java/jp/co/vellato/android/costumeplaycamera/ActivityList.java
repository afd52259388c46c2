/*
 * Shows the main list screen, whose rows are built from string resources and each open the camera
 * screen with the row position, and handles premium-upgrade billing and ad visibility. A premium
 * flag kept by SettingManager decides the ad layout. setBilling starts asynchronous billing setup,
 * then an inventory query whose listener writes that flag and calls updateUi; a completed purchase
 * does the same through mPurchaseFinishedListener. On a Japanese default locale, onResume prepares
 * a back-button-linked ad area on the content root, and finish hands that same root to AppClient
 * instead of closing directly.
 */
package jp.co.vellato.android.costumeplaycamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.adlantis.android.AdlantisView;
import jp.co.galvetia.appc.sdk.android.AppClient;
import jp.co.galvetia.appc.sdk.android.WebViewActivity;
import jp.co.imobile.android.AdView;
import jp.co.vellato.android.billingv3test.util.IabHelper;
import jp.co.vellato.android.billingv3test.util.IabResult;
import jp.co.vellato.android.billingv3test.util.Inventory;
import jp.co.vellato.android.billingv3test.util.Purchase;
import jp.co.vellato.android.extension.ErrorReporter;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;

/**
 * List画面用Activity
 */
public class ActivityList extends SherlockActivity {


    private ActionBar mActionbar;
    /**
     * Holds the activity so the anonymous click listener can build its Intent, since `this` inside
     * the listener refers to the listener.
     */
    private Activity mCurrentActivity = this;
    private SettingManager mSettingManager;
    private GuiHelper mGuiHelper = new GuiHelper(this);
    private IabHelper mHelper;
    /**
     * Captured in onCreateOptionsMenu so onKeyUp can trigger the overflow submenu; until the
     * options menu is created it stays null.
     */
    private Menu mMainMenu;
    private SubMenu mSubMenu1;

    /**
     * Must equal the request code checked in onActivityResult; any other code there falls through
     * to super and closes this screen.
     */
    private static final int RC_REQUEST = 10001; // arbitrary, 0未満でさえなければ

    /**
     * The five ids run consecutively from Menu.FIRST and are matched in onOptionsItemSelected.
     */
    private static final int OPTIONS_MENU_ROOT = Menu.FIRST;
    private static final int OPTIONS_MENU_SHOW_GALLERY = Menu.FIRST + 1;
    private static final int OPTIONS_MENU_SODA = Menu.FIRST + 2;
    private static final int OPTIONS_MENU_APPC = Menu.FIRST + 3;
    private static final int OPTIONS_MENU_APP_INFO = Menu.FIRST + 4;

    // SKU for the premium upgrade
    private static final String SKU_PREMIUM = "premium_menu";

    /**
     * Activityの生成
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first because setAdVisiblity and the billing listeners read the premium flag
        // from this instance.
        mSettingManager = SettingManager.getInstance(this);
        // エラーレポート送信用のメール作成
        ErrorReporter.setup(this); 
        ErrorReporter.bugreport(this, R.drawable.ic_launcher, getResources().getStringArray(R.array.error_reporter));

        // Must run before setContentView, since requestWindowFeature and setTheme take effect only
        // when called before the content view is set.
        initActionBar();
        setContentView(R.layout.activity_list);
        initViews();
        setAdVisiblity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs on every resume, so the ad area is initialised again each time the screen returns
        // to the foreground.
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            // ボタン連動型広告 呼び出し
            AppClient appClient = AppClient.getInstance(this);
            ViewGroup parent = (ViewGroup)findViewById(android.R.id.content);
            appClient.callBackBtnAdAreaInit(parent);
        }
    }

    /**
     * Viewの初期設定
     */
    private void initViews() {
        setListMenu();
    }
    
    /**
     * 広告表示の初期設定
     */
    private void setAdVisiblity() {
        // Both ad views must exist in activity_list, because each branch below calls setVisibility
        // on both.
        AdlantisView adlantisView = ((AdlantisView)findViewById(R.id.adView));
        AdView imobileAdView = ((AdView)findViewById(R.id.ad));
        // Premium hides both ads; otherwise a Japanese default locale shows only the image ad and
        // every other locale shows only the Adlantis ad.
        if (mSettingManager.hasPurchasedPremium()) {
            //Adlantis広告エリアの非表示
            adlantisView.setVisibility(View.GONE);
            //イメージ広告エリアの非表示
            imobileAdView.setVisibility(View.GONE);
            //広告エリアの大きさを０にする
            View floatView = findViewById(R.id.floatview_1);
            // Editing the existing LayoutParams in place does not relayout by itself, so
            // requestLayout is needed for the zero height to collapse the ad area.
            floatView.getLayoutParams().height = 0;
            floatView.requestLayout();
        } else {
            //購入していない場合
            if (Locale.getDefault().equals(Locale.JAPAN)) {
                adlantisView.setVisibility(View.GONE);
                //イメージ広告エリアの表示
                imobileAdView.setVisibility(View.VISIBLE);
            } else {
                adlantisView.setVisibility(View.VISIBLE);
                //イメージ広告エリアの非表示
                imobileAdView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * メイン画面のメニューを作成
     */
    public void setListMenu() {
        // Row i pairs titles[i] with AppConfig.IMAGE_PROPERTY[i][4]; for example, the third title
        // takes IMAGE_PROPERTY[2][4], so that array needs at least as many rows as there are
        // titles.
        List<CustomData> arrayData = new ArrayList<CustomData>();
        String[] titles = getResources().getStringArray(R.array.array_listitem_title);
        int index = 0;
        for (String title : titles) {
            CustomData data = new CustomData(title, AppConfig.IMAGE_PROPERTY[index++][4]);
            arrayData.add(data);
        }
        // アダプターに表示する内容を設定する
        CustomAdapter adp=new CustomAdapter(this, 0, arrayData);
        ListView lv =(ListView)findViewById(R.id.listview);
        lv.setAdapter(adp);
        lv.setOnItemClickListener(mItemClickListener);
    }
    
    /**
     * メイン画面でメニューが選択された時に呼び出されるlistener
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            Intent intent = new Intent();
            intent.setClass(mCurrentActivity, ActivityCamera.class);
            // The clicked position is the same index used for IMAGE_PROPERTY when the rows were
            // built, so the camera screen receives the row number, such as 0 for the first title.
            intent.putExtra("item_index", position);
            startActivity(intent);
        }
    };

    
    /**
     * Starts the billing chain: setup completes asynchronously, then the inventory query reports
     * through mGotInventoryListener; mHelper stays set until onDestroy disposes it.
     */
    public void setBilling() {
        //TODO: 自分のkeyに修正すること
        String base64EncodedPublicKey = "hoge";

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Logger.d("onIabSetupFinished() isSuccess : " + result.isSuccess());
                
                // Only a successful setup moves on to the inventory query; a failed setup shows a
                // toast and closes the screen through the finish override.
                if (!result.isFailure()) {
                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } else {
                    // handle error
                    mGuiHelper.raiseToast("failed to setup purchase");
                    finish();
                }
            }
        });
    }

    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.d("onQueryInventoryFinished() isSuccess : " + result.isSuccess());

            // A failed query leaves the stored premium flag unchanged.
            if (result.isFailure()) {
                mGuiHelper.raiseToast("failed inquiry");
                return;
            }

            // Do we have the premium upgrade?
            final boolean has = inventory.hasPurchase(SKU_PREMIUM);
            // When no premium purchase is recorded, nothing is written and the UI is not
            // refreshed.
            if (has) {
                Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
                // Purchase state 0 means purchased in the Play billing v3 API; any other state
                // stores false. updateUi redraws only when the flag is true, so a false result
                // leaves the current views in place.
                if (premiumPurchase.getPurchaseState() == 0) {
                    Logger.d("premium is purchased");
                    mSettingManager.setPurchasePremium(true);
                } else {
                    Logger.d("premium is cancelled");
                    mSettingManager.setPurchasePremium(false);
                }
                // UI更新
                updateUi();
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.d("isSuccess:" + result.isSuccess() + " message:" + result.getMessage());

            // Failed purchases and purchases of any other SKU leave the flag and UI untouched;
            // only the premium SKU sets the flag and redraws.
            if (result.isFailure()) {
                return;
            }
            if(!purchase.getSku().equals(SKU_PREMIUM)) {
                return;
            }
            Logger.d("purchased " + SKU_PREMIUM);
            
            mSettingManager.setPurchasePremium(true);
            // UI更新
            updateUi();
        }
    };

    
    // ActionBarを初期化
    private void initActionBar() {
        // ActionBar を生成
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        //ライトテーマを使用
        setTheme(R.style.Theme_Sherlock_Light);

        //ActionBarの背景を変更
        mActionbar = getSupportActionBar();
        mActionbar.setBackgroundDrawable( 
            getResources().getDrawable(R.drawable.abs__cab_background_top_holo_light));

        //アプリ名の左アイコンを有効化
        mActionbar.setHomeButtonEnabled(true);
    }
    
    //OptionsMenuの生成時
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // Kept so the menu key can open the submenu from onKeyUp.
        mMainMenu = menu;
        
        mSubMenu1 = menu.addSubMenu(Menu.NONE, OPTIONS_MENU_ROOT, Menu.FIRST, this.getString(R.string.menu_share));
        MenuItem subMenuItem1 = mSubMenu1.getItem();
        subMenuItem1.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_light);
        subMenuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        mSubMenu1.add(Menu.NONE, OPTIONS_MENU_SHOW_GALLERY, Menu.FIRST + 1, this.getString(R.string.menu_others_show_gallery)).setIcon(android.R.drawable.ic_menu_gallery);
        // The order argument, not the call order, sets display order: Gallery (FIRST+1), then Soda
        // (FIRST+2), then AppC (FIRST+3), then Info (FIRST+4).
        mSubMenu1.add(Menu.NONE, OPTIONS_MENU_APPC, Menu.FIRST + 3, this.getString(R.string.menu_others_appc)).setIcon(android.R.drawable.ic_menu_add);
        mSubMenu1.add(Menu.NONE, OPTIONS_MENU_SODA, Menu.FIRST + 2, this.getString(R.string.menu_others_soda)).setIcon(android.R.drawable.ic_menu_add);
        mSubMenu1.add(Menu.NONE, OPTIONS_MENU_APP_INFO, Menu.FIRST + 4, this.getString(R.string.menu_others_info)).setIcon(android.R.drawable.ic_menu_info_details);
        return true;
    }

    //OptionsMenu選択時
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The home icon, enabled in initActionBar, closes the screen through the overridden
        // finish.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case OPTIONS_MENU_SHOW_GALLERY:
                if (!mGuiHelper.callGallery2(R.string.choose_app)) {
                    mGuiHelper.raiseToast(this.getString(R.string.gallery_no_connect));
                }
                break;
            case OPTIONS_MENU_APPC:
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("type", "pr_list");
                startActivity(intent);
                break;
            case OPTIONS_MENU_SODA:
                Intent intentSoda = new Intent(Intent.ACTION_VIEW);
                intentSoda.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"));
                this.startActivity(intentSoda);
                break;
            case OPTIONS_MENU_APP_INFO:
                String[] messageArray = getResources().getStringArray(R.array.app_info_dialog);
                mGuiHelper.createAppInfoDialog(R.drawable.ic_launcher, messageArray).show();
                break;
        }
        // Returns true for every item, including ids not matched above.
        return true;
    }

    
    //KeyPress時に呼び出される
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        // The menu key opens the overflow submenu through the stored menu, so it behaves like a
        // tap on the action bar icon; other keys get default handling.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            // アクションバーのアイコンだけでなくオーバーフローボタンで開くサブメニュー項目も選択されたとする
            mMainMenu.performIdentifierAction(mSubMenu1.getItem().getItemId(), 0);
            result = true;
        } else {
            // 他のキーの場合は本来の処理を実行
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    
    /**
     * onActivityResult handles result of purchase flow
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("requestCode:" + requestCode + " resultCode:" + resultCode);
        // Only a result carrying RC_REQUEST that the helper accepts is consumed; anything else
        // goes to super and then closes this screen.
        if (requestCode != RC_REQUEST || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
            finish();
        }
    }

    /**
     * 終了時の処理
     */
    @Override
    public void onDestroy() {
        // Disposed before super.onDestroy and then set to null, so any later null check sees that
        // the helper is gone.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        super.onDestroy();
    }

    /**
     * UIの更新
     */
    private void updateUi() {
        // Redraws only when premium is set: the list is rebuilt and the ad views are hidden and
        // collapsed.
        if (mSettingManager.hasPurchasedPremium()) {
            setListMenu();
            setAdVisiblity();
        }
    }
    
    /**
     * 終了時の処理
     */
    @Override
    public void finish() {
        // Only non-Japanese locales reach super.finish here; on a Japanese locale the content root
        // is passed to AppClient's back-button ad area in place of a direct close. The home item,
        // setup failure and unhandled activity results all come through this path.
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            // ボタン連動型広告 呼び出し
            AppClient appClient = AppClient.getInstance(this);
            ViewGroup parent = (ViewGroup)findViewById(android.R.id.content);
            appClient.callBackBtnAdArea(parent);
        } else {
            super.finish();
        }
    }

}
