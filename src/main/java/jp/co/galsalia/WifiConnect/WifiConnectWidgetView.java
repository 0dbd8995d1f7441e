/*
 * Builds the widget's RemoteViews from R.layout.appwidget and pushes it to one widget id. setMode
 * and updateRSSI only record text, visibility and image changes on this object. updateUI then
 * attaches click handlers that send WifiConnectService an action for the touched view, and sends
 * everything recorded so far to AppWidgetManager for that id.
 */
package jp.co.galsalia.WifiConnect;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

public class WifiConnectWidgetView extends RemoteViews {
	
	   private final static Uri CONTENT_URI
	            = Uri.parse("content://jp.co.galsalia.WifiConnect.WifiConnectService");
	 private final Intent createIntent(Context c, String intent, int id_num) {
	        // サービスを起動するためのIntentを生成
		 Uri uri = ContentUris.withAppendedId(CONTENT_URI, id_num);
		 Intent newintent = new Intent(c, WifiConnectService.class);  
	    	newintent.setAction(intent); 
	    	newintent.setData(uri); 
	    	newintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id_num);
	        return newintent;
	    }


	public WifiConnectWidgetView(Context context) {
		// Every instance starts from the same layout; nothing reaches the screen until updateUI
		// sends it.
		super(context.getPackageName(), R.layout.appwidget);

	}
	public void updateUI(Context context, int id_num, String ssid){
		// Writes the SSID text and records it only when it differs from the SSID last recorded for
		// this id; click handlers and the push happen either way.
		if (!Customize.is_last_ssid(ssid, id_num)){
			setTextViewText(R.id.SSID_Text, ssid);
			Customize.update_last_ssid(ssid, id_num);
		}
		updateUI(context, id_num);
	}
	public void updateUI(Context context, int id_num) {
        // ウィジェットのビューを更新する
		
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // Click Button to change state
        Intent newintent = createIntent(context, WifiConnectService.ACTION_BUTTON_CLICK, id_num);
        // All five PendingIntents use request code 0 and stay distinct because each carries a
        // different action.
        PendingIntent pending = PendingIntent.getService(context, 0, newintent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.setOnClickPendingIntent(R.id.ConnectButton, pending);

        // Click ProgressBar to change state
        newintent = createIntent(context, WifiConnectService.ACTION_PROGRESS_CLICK, id_num);
        pending = PendingIntent.getService(context, 0, newintent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.setOnClickPendingIntent(R.id.ProgressBar, pending);
        
        // Click Status to change state
        newintent = createIntent(context, WifiConnectService.ACTION_STATUS_CLICK, id_num);
        pending = PendingIntent.getService(context, 0, newintent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.setOnClickPendingIntent(R.id.SSID_Text, pending);
        
        // Click Ant to change state
        newintent = createIntent(context, WifiConnectService.ACTION_ANT_CLICK, id_num);
        pending = PendingIntent.getService(context, 0, newintent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.setOnClickPendingIntent(R.id.AntImage, pending);
        
        newintent = createIntent(context, WifiConnectService.ACTION_SETTING_CLICK, id_num);
        pending = PendingIntent.getService(context, 0, newintent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.setOnClickPendingIntent(R.id.SettingButton, pending);

        // RemoteView使ってウィジェットを更新
        manager.updateAppWidget(id_num, this);

    }
	
	public void setMode(Context context, WifiConnectService.CurrentMode mode, boolean ignore_logout){
    	// DISCONNECT and CONNECT hide the progress layout; the two in-progress modes show it and
    	// label the button as cancel; any other mode leaves these views untouched.
    	switch(mode){
    	case DISCONNECT:
    		setViewVisibility(R.id.ProgressBarLayout, View.INVISIBLE);
            setTextViewText(R.id.Status_Text, "");
            setTextViewText(R.id.ConnectButton, context.getString(R.string.btn_connect));
            break;
    	case CONNECT:
    		setViewVisibility(R.id.ProgressBarLayout, View.INVISIBLE);
    	    setTextViewText(R.id.Status_Text, context.getString(R.string.status_login));
    	    setTextViewText(R.id.ConnectButton, context.getString(R.string.btn_disconnect));
    	    // Only CONNECT sets the disabled twin's label, since it is the only mode in which the
    	    // twin can be shown.
    	    setTextViewText(R.id.ConnectButtonDisable, context.getString(R.string.btn_disconnect));
    	    break;
    	case DISCONNECTING:
    		setViewVisibility(R.id.ProgressBarLayout, View.VISIBLE);
    	    setTextViewText(R.id.Status_Text, context.getString(R.string.status_logout_process));
    	    setTextViewText(R.id.ConnectButton, context.getString(R.string.btn_cancel));
    		
    		break;
    	case CONNECTING:
    		setViewVisibility(R.id.ProgressBarLayout, View.VISIBLE);
    	    setTextViewText(R.id.Status_Text, context.getString(R.string.status_login_process));
    	    setTextViewText(R.id.ConnectButton, context.getString(R.string.btn_cancel));
    		break;
    	default:
    		break;
    	}
    	// In CONNECT with ignore_logout the live button is removed (GONE) and the disabled twin
    	// shown in its place; every other case restores the live button and removes the twin.
    	if (mode==WifiConnectService.CurrentMode.CONNECT){
    		if (ignore_logout){
    			setViewVisibility(R.id.ConnectButton,View.GONE);
    			setViewVisibility(R.id.ConnectButtonDisable,View.VISIBLE);
    		}else {
    			setViewVisibility(R.id.ConnectButton,View.VISIBLE);
    			setViewVisibility(R.id.ConnectButtonDisable,View.GONE);
    		}
    	}else {
			setViewVisibility(R.id.ConnectButton,View.VISIBLE);
			setViewVisibility(R.id.ConnectButtonDisable,View.GONE);
		}
      }
	public void updateRSSI(Context context, int rssi, WifiConnectService.CurrentMode mode){
		Bitmap ant;
		// Negative values are mapped onto the antenna level range
		if (rssi<0)
			rssi = -rssi - 100; 
		// After the mapping, 0 to 5 pick ant0 to ant5: -103 becomes 3 and shows ant3, -100 becomes
		// 0, while -90 becomes -10 and -107 becomes 7, both showing antout. Non-negative input is
		// used as a level directly.
		switch (rssi){
        case 0:
        	ant = BitmapFactory.decodeResource(context.getResources(), 
    				  R.drawable.ant0);
        	break;
        case 1:
        	ant = BitmapFactory.decodeResource(context.getResources(), 
  				  R.drawable.ant1);
        	break;
        case 2:
        	ant = BitmapFactory.decodeResource(context.getResources(), 
  				  R.drawable.ant2);
        	break;
        case 3:
        	ant = BitmapFactory.decodeResource(context.getResources(), 
  				  R.drawable.ant3);
        	break;
        case 4:
        	ant = BitmapFactory.decodeResource(context.getResources(), 
  				  R.drawable.ant4);
        	break;
        case 5:
        	ant = BitmapFactory.decodeResource(context.getResources(), 
  				  R.drawable.ant5);
        	break;
        default:
        	ant = BitmapFactory.decodeResource(context.getResources(), 
  				  R.drawable.antout);
        	break;
		}
		// decodeResource returns null when the image cannot be decoded, and the antenna image then
		// stays as it was.
		if (ant!=null)
			setImageViewBitmap(R.id.AntImage, ant);
	}
}
