/*
 * Handles widget broadcasts for this provider by starting WifiConnectService for each widget id on
 * update and asking it to unbind on deletion. onReceive reloads the stored list of ids that
 * arrived with the mobi.intuitit ready action. It then routes by action to onUpdate or onDeleted,
 * or hands the intent to the base class. Once any id is in that list, checkValidClients is on and
 * onUpdate only starts the service for listed ids. The flag and list are static fields shared by
 * all calls, and each change to them is followed by saveValidClients, which copies them into
 * default shared preferences.
 */
package jp.co.galsalia.WifiConnect;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class WifiConnectWidget extends AppWidgetProvider {
	/**
	 * When true, onUpdate skips ids missing from ValidClients; it is set by addValidClient or
	 * loaded from preferences, and cleared in onDisabled.
	 */
	private static boolean checkValidClients = false;
	/**
	 * Widget ids that arrived with the ready action, held once each; stored as valid_clients_count
	 * plus keys valid_client_0 up to valid_client_(count-1).
	 */
	private static ArrayList<Integer> ValidClients = new ArrayList<Integer>();
	private static boolean isSetWidget = false;
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Restores the stored flag and id list before any update is filtered against them.
		loadValidClients(context);
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(context);
		// Until the Inited preference is true, no service is started, and of the given ids only
		// negative ones are acted on, as deletions.
		boolean inited = prefMgr.getBoolean("Inited", false);
		if (!inited){
			for (int id : appWidgetIds) {
				// A negative id stands for deleting its positive counterpart; for example -5 runs
				// onDeleted for widget 5.
				if (id<0){
					int[] ids = {-id};
					onDeleted(context, ids);
				}
			}
			return;
		}
		for (int id : appWidgetIds) {
			Customize.delete_last_ssid(id);
			if (id<0){
				int[] ids = {-id};
				onDeleted(context, ids);
			}else {
				// When the host has registered its widgets, only update those
				if (checkValidClients){
					boolean valid = false; 
					for(Integer validId : ValidClients){
						if (validId == id){
							valid = true;
							break;
						}
					}
					if (!valid)
						continue;
				}
				// Each id that passes the filter gets its own service start carrying that id; with
				// checking off, that is every non-negative id.
				Intent intent = new Intent(context, WifiConnectService.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
				context.startService(intent);
			}
		}
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// A single unbind request with id -1 is sent, rather than one per widget.
		Intent intent = new Intent(context, WifiConnectService.class);
		intent.setAction(WifiConnectService.ACTION_UNBIND_SERVICE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		context.startService(intent);
		// Turning checking off before saving makes the next loadValidClients ignore the stored
		// list, since it returns as soon as the stored flag is false.
		checkValidClients = false;
		saveValidClients(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (int id : appWidgetIds) {
			Customize.delete_last_ssid(id);
			Intent intent = new Intent(context, WifiConnectService.class);
			intent.setAction(WifiConnectService.ACTION_UNBIND_SERVICE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			context.startService(intent);
			// Does nothing while checking is off.
			deleteValidClient(id);
		}
		saveValidClients(context);
		// When the last listed widget is gone, every id still bound to this provider gets an
		// unbind request, then the whole provider is torn down by broadcast.
		if (checkValidClients&&ValidClients.isEmpty()){
			ComponentName thisWidget = new ComponentName(context,
					getClass());
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			int [] ids = manager.getAppWidgetIds(thisWidget);			
			
			if (ids.length>0){
				for (int id : ids) {
					Intent intent = new Intent(context, WifiConnectService.class);
					intent.setAction(WifiConnectService.ACTION_UNBIND_SERVICE);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
					context.startService(intent);
				}
				// The internal extra keeps onReceive from running onDeleted on these ids a second
				// time.
				Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
				intent.setComponent(thisWidget);
				intent.putExtra("internal", true);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				context.sendBroadcast(intent);
			}
			// Sent without an id, so onReceive hands it to the base class, which dispatches it to
			// onDisabled.
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
			intent.setComponent(thisWidget);
			context.sendBroadcast(intent);
 		}
	}
	
	private void saveValidClients(Context context) {
		SharedPreferences prefMgr = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (prefMgr == null)
			return;
		SharedPreferences.Editor ed = prefMgr.edit();
		if (ed == null)
			return;
		ed.putBoolean("check_valid_clients", checkValidClients);
		ed.putInt("valid_clients_count", ValidClients.size());
		// Entries past the new count left over from an earlier, longer save stay in the
		// preferences but are never read, because loading stops at count.
		for (int i =0;i<ValidClients.size();i++){
			ed.putInt("valid_client_"+i,ValidClients.get(i));
		}
		ed.commit();
	}
	private void loadValidClients(Context context){
		SharedPreferences prefMgr = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (prefMgr == null)
			return;
		checkValidClients = prefMgr.getBoolean("check_valid_clients", false);
		// With checking off, the in-memory list is left as it is; it is also kept when the stored
		// count is 0.
		if (!checkValidClients) return;
		int count = prefMgr.getInt("valid_clients_count", 0);
		if (count>0){
			ValidClients.clear();
			for (int i=0; i<count; i++){
				int id = prefMgr.getInt("valid_client_"+i, 0);
				ValidClients.add(id);
			}
		}
	}
	private void addValidClient(int id){
		checkValidClients = true;
		// Returns before adding if the id is already listed, so each id appears once.
		for(Integer validId : ValidClients){
			if (validId == id) return;
		}
		ValidClients.add(id);
	}
	private void deleteValidClient(int id){
		if (!checkValidClients) return;
		for(int i=0;i<ValidClients.size();i++){
			if (ValidClients.get(i) == id){
				// i is an int, so this removes by index rather than by Integer value; only the
				// first match is removed.
				ValidClients.remove(i);
				break;
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// 0 means the intent carries no single widget id; the branches below act on one id only
		// when it is non-zero.
		int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		String action = intent.getAction();
		// A null action becomes an empty string so the equals calls below cannot throw.
		if (action==null) action = "";
		Customize.init(context);
		// The lists live in static fields, lost when the process restarts: start from the stored ones.
		loadValidClients(context);
		ComponentName thisWidget = new ComponentName(context,
				getClass());
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.getAppWidgetIds(thisWidget);
		// Update broadcasts use the id array first and fall back to the lone EXTRA_APPWIDGET_ID
		// when the array is missing or empty.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
		{
			int[] appWidgetIds = null;
			Bundle extras = intent.getExtras(); 
			if (extras != null) { 
				appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS); 
				if (appWidgetIds != null &&appWidgetIds.length > 0){ 
					this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
				}else if(id!=0){
					manager = AppWidgetManager.getInstance(context);
					int [] arIds = {id};
					this.onUpdate(context, manager, arIds);
				}
			} else if(id!=0){
				manager = AppWidgetManager.getInstance(context);
				int [] arIds = {id};
				this.onUpdate(context, manager, arIds);
			} 
		}else if (id!=0&&action.equals("mobi.intuitit.android.hpp.ACTION_READY")){
			addValidClient(id);
			saveValidClients(context);
			Customize.delete_last_ssid(id);
			Intent intentUP = new Intent(context, WifiConnectService.class);
			intentUP.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			context.startService(intentUP);
		}else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)){
			// Broadcasts sent by onDeleted itself are ignored
			boolean isInternal = intent.getBooleanExtra("internal", false);
			if (!isInternal){
				int [] delids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				if (delids !=null){
					this.onDeleted(context, delids);
				}else {
					int [] arIds = {id};
					this.onDeleted(context, arIds);
				}
			}
		}else if (id != 0)
			if (action.length()==0)
				super.onReceive(context, intent);
			else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)||
					action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)||
					action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)||
					action.equals(AppWidgetManager.ACTION_APPWIDGET_PICK)
					){
				// With an id present, an empty action and the standard configure, disable, enable
				// and pick actions go to the base class; without an id, every remaining action
				// does.
				super.onReceive(context, intent);
			}else {
				// Any other action carrying an id refreshes just that widget, as an update would.
				manager = AppWidgetManager.getInstance(context);
				int [] arIds = {id};
				this.onUpdate(context, manager, arIds);
			}
		else
			super.onReceive(context, intent);
	}
}
