/*
 * Builds and configures user-interface pieces for one bound Activity: toasts, alert, progress,
 * date, selection and text-input dialogs, popup windows, state-dependent drawables, unit
 * conversions, and intents for mail, sharing, gallery and browsing. Every method uses the Activity
 * passed to the constructor as its Context, dialog owner or intent launcher, and that Activity is
 * the only shared state. The dialog and popup factories only build and configure, so callers must
 * show them; the gallery chooser in callGallery2 is the one list that shows itself. The toast
 * methods hop to the UI thread, while the rest run on the caller's thread.
 */
package jp.co.vellato.android.extension;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GuiHelper {
	/**
	 * MIME type strings that callers can pass as the type argument of postShareIntent.
	 */
	public final static String TYPE_JPEG="image/jpeg";
	public final static String TYPE_PNG="image/png";
	/**
	 * Context, dialog owner and intent launcher for every method. It is set once in the
	 * constructor and never reassigned in this class.
	 */
	protected Activity currentActivity;
	
	public GuiHelper(Activity bindActivity){
		currentActivity= bindActivity;
	}
	
	/**
	 * Posts the toast through runOnUiThread so it can be called from a worker thread. On the UI
	 * thread the Runnable runs at once. errMessage is final so the Runnable can capture it.
	 */
	public void raiseToast(final String errMessage){
		currentActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(currentActivity, errMessage, Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	/**
	 * Same UI-thread hop as raiseToast, but with the long display duration.
	 */
	public void raiseLongToast(final String errMessage){
		currentActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(currentActivity, errMessage, Toast.LENGTH_LONG).show();
			}
			
		});
	}
	
	/**
	 * Builds a custom toast view with the image above the message, in a vertical LinearLayout on
	 * the framework's light alert frame, shown with the long duration. The paddings are 15 on the
	 * outer sides and 0 between image and text, so the two sit together inside the frame.
	 */
	public void raiseImageToast(final String message,final int imageRid){
		currentActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				ImageView imageView= new ImageView(currentActivity);
				imageView.setImageResource(imageRid);
				imageView.setPadding(15, 15, 15, 0);
				TextView textView= new TextView(currentActivity);
				
				textView.setText(message);
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(15, 0, 15, 15);
				LinearLayout layout= new LinearLayout(currentActivity);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setBackgroundResource(android.R.drawable.alert_light_frame);
				layout.addView(imageView);
				layout.addView(textView);
				// The toast is created with new Toast and setView instead of makeText, because
				// makeText supplies its own standard layout.
				Toast toast= new Toast(currentActivity);
				toast.setView(layout);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
			}
			
		});
		
	}

	/**
	 * Returns a spinner ProgressDialog owned by the Activity. The caller shows and dismisses it.
	 */
	public Dialog createProgressDialog(String message){
		ProgressDialog progressDialog= new ProgressDialog(currentActivity);
		progressDialog.setMessage(message);
		progressDialog.setOwnerActivity(currentActivity);
		return progressDialog;
	}
	
	/**
	 * Uses the defaults of no dismiss listener and cancellable, so the back key closes it.
	 */
	public Dialog createCustomProgressDialog(){
		return createCustomProgressDialog(null,true);
	}
	
	/**
	 * Full-screen translucent overlay with a centered indeterminate spinner. The layout fills the
	 * dialog and the theme is translucent with no title, so the screen is covered by the colour
	 * 0xaaaaaaaa, which in ARGB is alpha 0xaa (170 of 255) over a mid gray. When isCancel is false
	 * only dismiss() closes it; dismissListener runs on every dismissal.
	 */
	public Dialog createCustomProgressDialog(OnDismissListener dismissListener,boolean isCancel){
		ProgressBar progressBar = new ProgressBar(currentActivity);
		progressBar.setIndeterminate(true);
		LinearLayout layout = new LinearLayout(currentActivity);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xaaaaaaaa);
        layout.addView(progressBar, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        Dialog dialog = new Dialog(currentActivity,android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(layout,new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        dialog.setCancelable(isCancel);
        dialog.setOnDismissListener(dismissListener);
        dialog.setOwnerActivity(currentActivity);
		return dialog;
	}
	
	
	/**
	 * Horizontal determinate bar from 0 to maxCount that cannot be cancelled. The caller must
	 * advance it, for example with setProgress or incrementProgressBy, and close it with
	 * dismiss(), which runs dismissListener. For example, maxCount 50 with progress 10 fills a
	 * fifth of the bar.
	 */
	public ProgressDialog createProgressDialog2(String title,String msg,OnDismissListener dismissListener,int maxCount){
		ProgressDialog progressDialog= new ProgressDialog(currentActivity);
		progressDialog.setTitle(title);
		progressDialog.setMessage(msg);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(maxCount);
		progressDialog.incrementProgressBy(0);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setOwnerActivity(currentActivity);
		progressDialog.setOnDismissListener(dismissListener);
		return progressDialog;
	}
	
	/**
	 * Makes the view focusable in both key and touch mode, then tries requestFocus. If that
	 * returns false, requestFocusFromTouch is tried, which can take focus while the device is in
	 * touch mode.
	 */
	public void forceSetFocus(View v){
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		if(!v.requestFocus()){
			v.requestFocusFromTouch();
		}
	}
	
	/**
	 * Sets the window's soft-input state so the keyboard is shown whenever the window gains focus.
	 */
	public void alwaysKeybordShow(){
		currentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Toggles the window flag that keeps the screen from turning off while this Activity's window
	 * is visible. Clearing the flag restores the normal timeout.
	 */
	public void setBackLightAlwaysOn(boolean on){
		if(on){
			currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else{
			currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	
	/**
	 * Returns the bitmap held by the view's drawable. The drawable must be a BitmapDrawable or the
	 * cast throws ClassCastException, and a view with no drawable gives a NullPointerException.
	 */
	public Bitmap saveBitmapFromImageView(ImageView view){
		BitmapDrawable bd = (BitmapDrawable)view.getDrawable();
		return bd.getBitmap();
	}
	
	/**
	 * Cancellable one-button dialog. The null listener means the button only dismisses it.
	 */
	public Dialog createSimpleAlertDialog(String title,String message,String buttonText){
		 AlertDialog.Builder adb = new AlertDialog.Builder(
	                currentActivity).setTitle(title).
	        setMessage(message).
	        setCancelable(true).
	        setPositiveButton(buttonText, null);
		return adb.create();
	}
	
	
	/**
	 * Uses the framework "OK" string as the button text.
	 */
	public Dialog createSimpleAlertDialog(String title,String message){
		return createSimpleAlertDialog(title,message,currentActivity.getString(android.R.string.ok));
	}
	/**
	 * Behaves the same as createSimpleAlertDialog with the same arguments.
	 */
	public Dialog createAlertDialogWithSingleButton(String title,String message,String buttonText){
		 AlertDialog.Builder adb = new AlertDialog.Builder(
	                currentActivity).setTitle(title).
	        setMessage(message).
	        setCancelable(true).
	        setPositiveButton(buttonText, null);
		return adb.create();
	}
	
	public Dialog createAlertDialogWithSingleButton(String title,String message){
		return createAlertDialogWithSingleButton(title,message,currentActivity.getString(android.R.string.ok));
	}
	
	/**
	 * The positive button runs clickListener. The negative button uses the framework "Cancel" text
	 * with no listener, so it only dismisses. The dialog is built as not cancellable, so the back
	 * key does not close it and the user must press a button.
	 */
	public AlertDialog createAlertDialog(String title,String message,OnClickListener clickListener,String positivebuttonText){
		return createAlertDialog(title,message,clickListener,positivebuttonText,null,currentActivity.getString(android.R.string.cancel),false,null);
	}
	
	/**
	 * General two-button builder that sets both buttons and their listeners, cancel behaviour and
	 * owner. cancelListener runs only when the dialog is cancelled, which requires isCancelable
	 * true. It does not run when a button dismisses the dialog.
	 */
	public AlertDialog createAlertDialog(String title,
			String message,OnClickListener listener1,
			String button1Text,
			OnClickListener listener2,
			String button2Text,boolean isCancelable,OnCancelListener cancelListener){
		 AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		 builder.setMessage(message);
         builder.setTitle(title);
         builder.setCancelable(isCancelable);
         builder.setPositiveButton(button1Text, listener1);
         builder.setNegativeButton(button2Text,listener2);
         builder.setOnCancelListener(cancelListener);
         AlertDialog dialog =builder.create();
         dialog.setOwnerActivity(currentActivity);
         return dialog;
	}
	
	/**
	 * Unlike the four-argument createAlertDialog, this variant is cancellable. Its negative button
	 * shows the framework "Cancel" text and has no listener.
	 */
	public Dialog createAlertDialogWithTwoButtons(String title,String message, OnClickListener clickListener,String positivebuttonText){
		return createAlertDialogWithTwoButtons(title, message,positivebuttonText,clickListener, currentActivity.getString(android.R.string.cancel), null,true,null);
	}
	
	/**
	 * Same result as the eight-argument createAlertDialog, except that each button's text comes
	 * before its listener and the return type is Dialog.
	 */
	public Dialog createAlertDialogWithTwoButtons(String title,String message,String positivebuttonText,OnClickListener positiveClickListener,String negativeButtonText,OnClickListener negativeClickListener,boolean isCancelable,OnCancelListener cancelListener){
	  AlertDialog.Builder builder = new AlertDialog.Builder( currentActivity).setMessage(message).setTitle(title)
	        	  				.setCancelable(isCancelable)
	        	  				.setPositiveButton(positivebuttonText, positiveClickListener)
	        					.setNegativeButton(negativeButtonText, negativeClickListener)
	        					.setOnCancelListener(cancelListener);
	  Dialog dialog =builder.create();
	  dialog.setOwnerActivity(currentActivity);
	  return dialog;
	}
	
	/**
	 * Builds an about box. The message is "Version <versionName>", a blank line, then the
	 * messageRid text; if the package lookup fails, only the text is shown. The neutral button
	 * opens a mail chooser addressed to the mailAddressRid string. The mail body starts with three
	 * blank lines, then lists app version, device, model and SDK level.
	 */
	public Dialog createAppInfoDialog(int iconRid,
			final int appNameRid,
			int messageRid,
			final int mailRid,
			final int mailAddressRid,
			final int subjectRid,
			final int chooserRid){
		
		String message;
		try {
			// Flags 0 requests only basic package information, which is enough for versionName.
			PackageInfo info = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
			message =  "Version "+info.versionName+"\n\n"+ currentActivity.getString(messageRid);
		} catch (android.content.pm.PackageManager.NameNotFoundException e1) {
			message = currentActivity.getString(messageRid);
		}
		AlertDialog.Builder adb = new AlertDialog.Builder( currentActivity).setIcon(iconRid)
	        .setTitle(appNameRid)
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, null)
	        .setNeutralButton(currentActivity.getString(mailRid),new DialogInterface.OnClickListener() {
	          public void onClick(final DialogInterface dialog, final int which) {
	        	  // アプリのバージョンを取得する
	        	String versionName="unknown";
	        	try {
		        	PackageInfo packageInfo = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
					 versionName = packageInfo.versionName;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
	        	  final StringBuilder sb = new StringBuilder("\n\n\n");
	        	  sb.append("APP VERSION: ").append(versionName).append("\n");
	        	  sb.append("DEVICE: ").append(Build.DEVICE).append("\n");
				  sb.append("MODEL: ").append(Build.MODEL).append("\n");
				  // SDK_INT is the numeric API level, not the release name.
				  sb.append("OS VERSION: ").append(Build.VERSION.SDK_INT).append("\n");
				  
				  Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				  final String[] to = {currentActivity.getString(mailAddressRid)};
				  intent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
				  intent.putExtra(android.content.Intent.EXTRA_TEXT,sb.toString());
				  intent.putExtra(android.content.Intent.EXTRA_SUBJECT, currentActivity.getString(subjectRid));
				  // The message/rfc822 type limits the chooser to apps that handle mail.
				  intent.setType("message/rfc822");
				  currentActivity.startActivity(Intent.createChooser(intent, currentActivity.getString(chooserRid)));
	          }
	        });
		return adb.create();
	}
	
	/**
	 * Same about box, driven by a string array instead of resource IDs. Index roles are 0 title
	 * and mail subject, 1 neutral button label, 2 chooser title, 3 recipient address and 4 message
	 * text. With fewer than 5 entries, reading strs[4] throws ArrayIndexOutOfBoundsException
	 * before any dialog is built.
	 */
	public Dialog createAppInfoDialog(int iconRid,
			final String[] strs){
		
		String message;
		try {
			PackageInfo info = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
			message =  "Version "+info.versionName+"\n\n"+ strs[4];
		} catch (android.content.pm.PackageManager.NameNotFoundException e1) {
			message = strs[4];
		}
		AlertDialog.Builder adb = new AlertDialog.Builder( currentActivity).setIcon(iconRid)
	        .setTitle(strs[0])
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, null)
	        .setNeutralButton(strs[1],new DialogInterface.OnClickListener() {
	          public void onClick(final DialogInterface dialog, final int which) {
	        	  // アプリのバージョンを取得する
	        	String versionName="unknown";
	        	try {
		        	PackageInfo packageInfo = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
					 versionName = packageInfo.versionName;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
	        	  final StringBuilder sb = new StringBuilder("\n\n\n");
	        	  sb.append("APP VERSION: ").append(versionName).append("\n");
	        	  sb.append("DEVICE: ").append(Build.DEVICE).append("\n");
				  sb.append("MODEL: ").append(Build.MODEL).append("\n");
				  sb.append("OS VERSION: ").append(Build.VERSION.SDK_INT).append("\n");
				  
				  Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				  final String[] to = {strs[3]};
				  intent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
				  intent.putExtra(android.content.Intent.EXTRA_TEXT,sb.toString());
				  // The subject reuses strs[0], the dialog title.
				  intent.putExtra(android.content.Intent.EXTRA_SUBJECT, strs[0]);
				  intent.setType("message/rfc822");
				  currentActivity.startActivity(Intent.createChooser(intent, strs[2]));
	          }
	        });
		return adb.create();
	}
	
	/**
	 * Three buttons: positive and neutral run the given listeners, and the framework Cancel button
	 * in the negative slot has no listener, so it only dismisses.
	 */
	public AlertDialog createTripleChoiceDialog(String title,String message,String button1text,OnClickListener button1ClickListener,String button2text,OnClickListener button2ClickListener){
		AlertDialog.Builder adb = new AlertDialog.Builder( currentActivity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(button1text,button1ClickListener)
        .setNeutralButton(button2text,button2ClickListener)
        .setNegativeButton(android.R.string.cancel, null);
		return adb.create();
	}
	
	
	/**
	 * Cancellable list dialog with no cancel listener.
	 */
	public AlertDialog createSelectDialog(String title,String[] items, OnClickListener clickListener){
		return createSelectDialog(title, items, clickListener,null);
	}
	/**
	 * Tapping an item calls clickListener with that item's index in items and closes the list.
	 * Backing out calls cancelListener instead.
	 */
	public AlertDialog createSelectDialog(String title,String[] items, OnClickListener clickListener,OnCancelListener cancelListener){
		AlertDialog.Builder builder = new AlertDialog.Builder( currentActivity);
         builder.setTitle(title);
         builder.setItems(items,clickListener);
         builder.setOnCancelListener(cancelListener);
         builder.setCancelable(true);
         AlertDialog dialog =builder.create();
         dialog.setOwnerActivity(currentActivity);
		return dialog;
	}
	
	/**
	 * Opens on the current date from Calendar.getInstance, which uses the default time zone and
	 * locale.
	 */
	public DatePickerDialog creaetDatePickerDialog(String title,OnDateSetListener dateSetListener){
		Calendar calendar= Calendar.getInstance();
		return creaetDatePickerDialog(title, calendar, dateSetListener);
	}
	
	/**
	 * Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so no adjustment is
	 * needed: a calendar set in March gives monthOfYear 2. The listener also receives a zero-based
	 * month.
	 */
	public DatePickerDialog creaetDatePickerDialog(String title ,Calendar cal,OnDateSetListener dateSetListener){
		int year = cal.get(Calendar.YEAR);
	    int monthOfYear = cal.get(Calendar.MONTH);
	    int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog= new DatePickerDialog(currentActivity,dateSetListener,year,monthOfYear,dayOfMonth);
		dialog.setTitle(title);
		dialog.setOwnerActivity(currentActivity);
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * Radio-button list with index checked preselected. Each tap calls checkedChangeListener with
	 * the new index. Closing is done by a button placed in the negative slot with the OK label,
	 * which calls okListener.
	 */
	public AlertDialog createSelectDialog(String title,String[] items,int checked, OnClickListener checkedChangeListener,OnClickListener okListener){
		AlertDialog.Builder builder = new AlertDialog.Builder( currentActivity);
         builder.setTitle(title);
         builder.setSingleChoiceItems(items,checked, checkedChangeListener);
         builder.setCancelable(true);
         builder.setNegativeButton(android.R.string.ok, okListener);
         AlertDialog dialog =builder.create();
         dialog.setOwnerActivity(currentActivity);
		return dialog;
	}
	
	
	/**
	 * Replaces any existing input filters on v with a single length filter, so earlier filters are
	 * dropped. max must be at least 1, and 0 or a negative value throws IllegalArgumentException.
	 * With max 10, text typed or pasted beyond 10 characters is cut off.
	 */
	public void setMaxLength(EditText v,int max){
		if(max <=0){
			throw new IllegalArgumentException("Max must be more tha 1");
		}
		InputFilter[] inputFilter = {new InputFilter.LengthFilter(max)};
		v.setFilters(inputFilter);
	}
	
	
	
	/**
	 * Builds a popup that shows a decoded image file at 80% of the given size; width 1080 and
	 * height 1920 give 864 by 1536. Returns null when BitmapFactory cannot decode the file. Any
	 * touch that reaches the interceptor dismisses the window if it is showing, and returning
	 * false lets the event continue to normal handling.
	 */
	public PopupWindow createImagePopUpWindow(String filePath,int width,int height) throws IOException{
    	int w = (int)( width * 0.8);
    	int h = (int)( height * 0.8);
    	PopupWindow popupWindow = createPopupWindow(w,h);
        // Replaces the FILL_PARENT layout mode set in createPopupWindow with WRAP_CONTENT.
        popupWindow.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        ImageView  imageView = new ImageView(currentActivity);
        Bitmap bm = BitmapFactory.decodeFile(filePath);
        if(bm == null){
        	return null;
        }
        LinearLayout viewRoot = new LinearLayout(currentActivity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        viewRoot.setLayoutParams(lp);
        LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        imageView.setImageBitmap(bm);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(lpImage);
        // CENTER_CROP scales the image with its aspect ratio kept until it fills the view, then
        // crops what overflows.
        imageView.setScaleType(ScaleType.CENTER_CROP);
        viewRoot.addView(imageView);
        popupWindow.setContentView(viewRoot);
        // Lets the popup also receive touches outside its own bounds.
        popupWindow.setOutsideTouchable(true);
		// Final copy so the anonymous listener can refer to the window.
		final PopupWindow window = popupWindow;
        popupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (window.isShowing()) {
                    window.dismiss();
                }
				return false;
			}
		});
        return popupWindow;
    }
    
    /**
     * Builds a popup on a white background at 80% of the given size, showing a drawable resource
     * centered without scaling. Outside touches are disabled and no touch handler is set, so the
     * caller must dismiss it.
     */
    public PopupWindow createImageSplashWindow(int id,int width,int height){
    	int w = (int)( width * 0.8);
    	int h = (int)( height * 0.8);
    	PopupWindow popupWindow = createPopupWindow(w,h);
        popupWindow.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
        ImageView  imageView = new ImageView(currentActivity);
        LinearLayout viewRoot = new LinearLayout(currentActivity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        viewRoot.setLayoutParams(lp);
        imageView.setImageResource(id);
        imageView.setLayoutParams(lp);
        // CENTER draws the image at its own size, cropped if it is larger than the view.
        imageView.setScaleType(ScaleType.CENTER);
        imageView.setBackgroundColor(Color.WHITE);
        viewRoot.addView(imageView);
        popupWindow.setContentView(viewRoot);
        popupWindow.setOutsideTouchable(false);
        return popupWindow;
    }
    /**
     * Common popup base with explicit width and height and FILL_PARENT layout mode. Both callers
     * replace the mode afterwards.
     */
    private PopupWindow createPopupWindow(int width,int height) {
    	PopupWindow popupWindow = new PopupWindow(currentActivity);
    	popupWindow.setWindowLayoutMode(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
         popupWindow.setWidth(width);
         popupWindow.setHeight(height);
        return popupWindow;
    }
	

    
	/**
	 * Reads the default display's metrics into a Rect whose right and bottom are the last pixel
	 * index. A 1080 by 1920 display gives left 0, top 0, right 1079 and bottom 1919.
	 */
	public Rect getDisplaySizeWithPixcel(){
        DisplayMetrics metrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Rect rect = new Rect();
        rect.right=metrics.widthPixels -1;
        rect.bottom= metrics.heightPixels - 1;
        rect.top=0;
        rect.left=0;
        return rect;
	}
	
	/**
     * returns an ImageView with an icon and a selector background
     * @param pressedBackGroundResourceId
     * @param selectedBackGroundResourceId
     * @param normalBackGroundResorceId
     * @param iconResourceId
     * @return
     */
	public ImageView createImageView(
    		int pressedBackGroundResourceId,int selectedBackGroundResourceId,int normalBackGroundResorceId,
    		int iconResourceId){
        ImageView imageView = new ImageView(currentActivity);
        imageView.setImageResource(iconResourceId);
        // The background is a state selector built from the three resource IDs, and
        // createStatesDrawable skips any ID of 0. The icon does not change with state.
        imageView.setBackgroundDrawable(createStatesDrawable(pressedBackGroundResourceId, selectedBackGroundResourceId, normalBackGroundResorceId));
        return imageView;
    }
	/**
     * returns an ImageView whose image is a selector
     * @param pressedIconResourceId
     * @param selectedIconResourceId
     * @param normalIconResorceId
     * @return
     */
    public ImageView createImageView(
    		int pressedIconResourceId,int selectedIconResourceId,int normalIconResorceId){
        ImageView imageView = new ImageView(currentActivity);
        // Here the selector is the image itself, so the icon changes with pressed and selected
        // state, and no background is set.
        imageView.setImageDrawable(createStatesDrawable(pressedIconResourceId, selectedIconResourceId, normalIconResorceId));
        return imageView;
    }
    
   

    /**
     * set Weight
     * width is 0 and height is fill_parent, so the view gets
     * weight / (sum of all weights) of the parent's width
     */

    public View setWeight(View view,int weight){
        // LayoutParams here is LinearLayout.LayoutParams, so the view is meant for a LinearLayout
        // parent. The view is returned so the call can be nested.
        LayoutParams params= new LayoutParams(
                0, 
                LayoutParams.FILL_PARENT,
                weight);
        view.setLayoutParams(params);
        return view;
    }
    
    /**
     * 背景リソースを設定したViewを返す
     * @param backGroundResorceId
     * @return
     */
    public View createView(int backGroundResorceId){
        View view= new View(currentActivity);
        view.setBackgroundResource(backGroundResorceId);
        return view;
    }
    
    /**
     * pressed / selected / normal のselectorを返す
     * 0のリソースIDは追加しない
     * @param pressedResourceId
     * @param selectedResourceId
     * @param normalResorceId
     * @return
     */
    public  StateListDrawable createStatesDrawable(int pressedResourceId,int selectedResourceId,int normalResorceId){
        // StateListDrawable uses the first entry whose states match, so the order matters. Pressed
        // is checked before selected, so a view that is both shows the pressed image. The empty
        // state array matches any state, so it must stay last or it would hide the other entries.
        // If the normal ID is 0, a view in neither listed state draws nothing.
        StateListDrawable states = new StateListDrawable();
        if (pressedResourceId != 0){
        states.addState(new int[] {android.R.attr.state_pressed},
            currentActivity.getResources().getDrawable(pressedResourceId));
        }
        if(selectedResourceId != 0){
        	states.addState(new int[] { android.R.attr.state_selected },
                    currentActivity.getResources().getDrawable(selectedResourceId));
        }
        if(normalResorceId != 0){
        	  states.addState(new int[] {},
                      currentActivity.getResources().getDrawable(normalResorceId));
        }
        return states;
    }
    
    
    /**
     * Divides by scaledDensity, which includes the user's font-size scale as well as screen
     * density. For example, 300 px at scaledDensity 2.0 gives 150.0.
     */
    public  float convertPixcelToDip(int pixcel){
    	 DisplayMetrics metrics = new DisplayMetrics();
         currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	return (float)pixcel / metrics.scaledDensity;
    }
    
    public int convertDipToPixcel(int dip){
    	 DisplayMetrics metrics = new DisplayMetrics();
         currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// Multiplies and then truncates toward zero. For example, 3 dip at scaledDensity 1.5 gives
    	// 4.5, returned as 4.
    	return (int) (dip * metrics.scaledDensity);
    }
      
    /**
     * Pressed and selected share one ColorDrawable. Pressed comes first, and the empty-state
     * normal entry comes last as the fallback.
     */
    public   StateListDrawable createStatesColorDrawable(int pressedColor,int normalColor){
        StateListDrawable states = new StateListDrawable();
         ColorDrawable pressedDrawable= new ColorDrawable(pressedColor);
         ColorDrawable normalDrawable= new ColorDrawable(normalColor);
        states.addState(new int[] {android.R.attr.state_pressed},pressedDrawable);
        states.addState(new int[] { android.R.attr.state_selected },pressedDrawable);
        states.addState(new int[] {},normalDrawable);
        return states;
    }
    
    
    /**
     * Builds a looping animation with one frame per resource, using the duration at the same index
     * in milliseconds. durations needs at least as many entries as resources, or
     * ArrayIndexOutOfBoundsException is thrown. An empty resources array gives an animation with
     * no frames.
     */
    public  AnimationDrawable createAnimationDrawable(int[] resources,int[] durations){
    	AnimationDrawable animDrawable = new AnimationDrawable();
    	animDrawable.setOneShot(false);
    	// setVisible(true, true) marks the drawable visible and restarts it from its first frame.
    	animDrawable.setVisible(true, true);
    	for (int i = 0; i < resources.length; i++) {
    		animDrawable.addFrame(currentActivity.getResources().getDrawable(resources[i]), durations[i]);
		}
    	return animDrawable;
    }
    
    /**
     * Parameters come in the order pressed, normal, selected, but states are added pressed,
     * selected, normal so the empty-state fallback stays last.
     */
    public  StateListDrawable createButtonSelector(Drawable pressed,Drawable normal,Drawable selected){
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed},pressed);
        states.addState(new int[] { android.R.attr.state_selected },selected);
        states.addState(new int[] {},normal);
        return states;
    }

    /**
     * returns a centered TextView with a selector background
     * @param text
     * @param pressedBackGroundResourceId
     * @param selectedBackGroundResourceId
     * @param normalBackGroundResorceId
     * @return
     */
    public TextView createTextView(String text,
                        int pressedBackGroundResourceId,int selectedBackGroundResourceId,int normalBackGroundResorceId){
        TextView textView = new TextView(currentActivity);
        textView.setText(text);
        // Same background selector as createImageView, and the text is centered both ways.
        textView.setBackgroundDrawable(createStatesDrawable(pressedBackGroundResourceId, selectedBackGroundResourceId, normalBackGroundResorceId));
        textView.setGravity(Gravity.CENTER);
        return textView;
    }
    
    /**
     * Callback for createInputDialog that also receives the edit field's text at the moment a
     * button is pressed.
     */
    public static interface InputDialogListener{
		void onClick(DialogInterface dialog,int which,String text);
	}
    
    /**
     * Asks for any app that can pick an image. The result comes back to the Activity's
     * onActivityResult with requestCode.
     */
    public void startGalleryIntent(int requestCode) {
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_PICK);
	    intent.setType("image/*");
	    currentActivity.startActivityForResult(intent, requestCode);
	}
    
    /**
     * Opens a gallery app and reports whether something was launched. If no listed gallery app is
     * found, it tries to view the media store's external image collection, and any exception
     * leaves the result false. A single match is started directly. Several matches are offered in
     * a list dialog labelled with each app's name, and true is returned once that list is shown,
     * even if the user then cancels it.
     */
    public boolean callGallery2(int dialogTitleRid){
    	boolean launched = false;
    	
    	final PackageManager pm = currentActivity.getPackageManager();
    	final ArrayList<ResolveInfo> list = getGalleryList();
    	if(list.size() == 0){
    		try {
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setData(Uri.parse("content://media/external/images/media"));
    			currentActivity.startActivity(intent);
    			launched= true;
    		} catch (Exception e) {
    		}
    	}else if(list.size() ==1){
    		
    		ResolveInfo info = list.get(0);
    		Intent intent = new Intent();
    		// The intent carries only the component, so the chosen launcher activity opens with no
    		// data.
    		intent.setClassName(info.activityInfo.packageName,info.activityInfo.name);
    		currentActivity.startActivity(intent);
    		launched = true;
    	}else{
    		
    		String[] items = new String[list.size()];
    		
    		for (int i = 0; i < list.size(); i++) {
    			items[i] =list.get(i).loadLabel(pm).toString();
			}
    		createSelectDialog(currentActivity.getString(dialogTitleRid) ,items,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row, which matches the index in list because items was
					// filled in the same order.
					ResolveInfo info = list.get(which);
		    		Intent intent = new Intent();
		    		intent.setClassName(info.activityInfo.packageName,info.activityInfo.name);
		    		currentActivity.startActivity(intent);
				}
			}).show();
    		launched = true;
    	}
    	return launched;
    }
    
    /**
     * Returns the launcher activities whose package is in a fixed list of gallery packages, in the
     * order the package manager reports them.
     */
    private ArrayList<ResolveInfo> getGalleryList(){
    	// 対応するギャラリー一覧
    	final String[] galleryPackageList =
    		{
    			"com.alensw.PicFolder",
    			"com.justpictures",
    			"com.google.android.gallery3d",
    			"com.android.gallery3d",
    		    "com.cooliris.media",
    		    "com.htc.album"
    		};
    	
    	Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		final PackageManager pm = currentActivity.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		
		ArrayList<ResolveInfo> appList =new ArrayList<ResolveInfo>();
		
		// The break adds each launcher entry at most once. A package with several launcher
		// activities can still add several entries.
		for (ResolveInfo item : list) {
			String packageName = item.activityInfo.packageName;
			for (int i = 0; i < galleryPackageList.length; i++) {
				if (packageName.equals(galleryPackageList[i])) {
					appList.add(item);
					break;
				}
			}
		}
    	return appList;
    }
    
    /**
     * Asks the media scanner to index the file so gallery apps can list it. The MIME type is
     * always image/jpeg, whatever the file is. No completion callback is passed, so the scan
     * finishes in the background with no notice.
     */
    public void addImageToGallery(final String filepath){
    	String[] paths = { filepath };
    	String[] mimeTypes = { "image/jpeg" };
    	MediaScannerConnection.scanFile(currentActivity, paths, mimeTypes, null);
    	
    }
	
	public AlertDialog createInputDialog(String title,
			String btnLeft,final InputDialogListener leftListener,
			String btnRight,final InputDialogListener rightListener){
		// This single EditText is read by the shared listener when a button is clicked.
		final EditText editView = new EditText(currentActivity);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
					// One listener serves both buttons and dispatches on which: positive (btnLeft)
					// goes to leftListener and negative (btnRight) goes to rightListener. A null
					// listener makes its button only dismiss the dialog.
					if(DialogInterface.BUTTON_POSITIVE == which){
						if(leftListener != null){leftListener.onClick(dialog, which, editView.getText().toString());}
					}else if(DialogInterface.BUTTON_NEGATIVE == which){
						if(rightListener != null){rightListener.onClick(dialog, which, editView.getText().toString());}
					}
			}
		};
		
		return new AlertDialog.Builder(currentActivity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(title)
			.setView(editView)
			.setPositiveButton(btnLeft, listener)
			.setNegativeButton(btnRight,listener).create();
	}
    
    
	
	/**
	 * Unlike convertDipToPixcel, it takes any Context and adds 0.5 before truncating, which rounds
	 * positive values to the nearest pixel. For example, 3 dp at scaledDensity 1.5 gives 4.5 + 0.5
	 * = 5.
	 */
	public int getPixelFromDip(Context context, int dp){
       WindowManager wm =(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
       DisplayMetrics dm = new DisplayMetrics();
       wm.getDefaultDisplay().getMetrics(dm);
       float displayScale = dm.scaledDensity;
       return (int) (dp * displayScale + 0.5f);
	}
	
	public void postShareIntent(String type,int mailSubjectRid,int extraTextRid,File file,int chooserStrRid){
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_TEXT, currentActivity.getString(extraTextRid));
        intent.putExtra(Intent.EXTRA_SUBJECT, currentActivity.getString(mailSubjectRid)); // メールの件名
        intent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://"+file.getAbsolutePath()));
        currentActivity.startActivity(Intent.createChooser(intent,currentActivity.getString(chooserStrRid)));
	}
	
	/**
	 * Creates a new WebView on every call only to read its default user-agent string. WebView must
	 * be created on the UI thread.
	 */
	public String getUserAgent(){
		WebView webView = new WebView(currentActivity);
		WebSettings webSettings = webView.getSettings();
		return webSettings.getUserAgentString();
	}
	
	/**
	 * Opens url with whichever app handles viewing that URI. startActivity throws
	 * ActivityNotFoundException if no app does.
	 */
	public void startUriAction(String url){
		Uri uri=Uri.parse(url);
		Intent intent =new Intent(Intent.ACTION_VIEW,uri);
		currentActivity.startActivity(intent);
	}
    
}
