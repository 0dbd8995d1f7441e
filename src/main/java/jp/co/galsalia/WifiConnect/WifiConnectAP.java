package jp.co.galsalia.WifiConnect;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.io.File;

public class WifiConnectAP extends PreferenceActivity implements Preference.OnPreferenceClickListener,DialogInterface.OnCancelListener,HttpGet.CallbackHandler {
	final static int REQUEST = 1;
	private boolean hasChild = false;
	
	/**
	 * Static so the loaded list outlives recreation of this activity; shared through getAPData().
	 */
	private static APData apdata = null;
	/**
	 * Update state: -1 idle, 0 fetching the version file, 1 downloading the list, 2 swapping
	 * files, 3 done, -3 failed and rolled back.
	 */
	private int update_step = -1;
	private HttpGet httpGet = null;
	
	private String aplist_data_version = null;
	private String new_aplist_data_version = null;
    private APDataInitThread initThread = null; 
    private ProgressDialog progressDialog = null;
	
	public static APData getAPData() {
		return apdata;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.apsearch);
        
        Preference pref = findPreference("ap_update");
    	pref.setOnPreferenceClickListener(this);
    	
    	update_step = -1;
    	hasChild = false;
    	if(httpGet != null) httpGet.cancel(true);
    	httpGet = null;
    	// Load only once; a recreated activity reuses the list already in memory.
    	if(apdata == null) {
    		apdata = new APData(this);

            ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDlg.setTitle("");
            progressDlg.setMessage(getString(R.string.wait_aplist_read));
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);
            initThread = new APDataInitThread();
            initThread.execute(progressDlg);
    	}
	}
    
	/**
	 * Routed through startActivityForResult so onActivityResult can clear hasChild when the child
	 * returns.
	 */
	@Override
	public void startActivity(Intent intent) {
		hasChild = true;
		super.startActivityForResult(intent, REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		hasChild = false;
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        // While a child activity is open the shared list is kept; otherwise pending work is
        // cancelled and the list released.
        if(hasChild == false) {
    		if(initThread != null) {
    			initThread.cancel(true);
    			initThread = null;
    		}
        	if(httpGet != null) {
        		httpGet.cancel(true);
        		httpGet = null;
        	}
    		apdata.finish();
    		apdata = null;
        }
    }
	
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onResume() {
		super.onResume();
    }
	
	public boolean onPreferenceClick(Preference preference) {
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setMessage(getString(R.string.aplist_download_start));
	    progressDialog.setCancelable(true);
	    progressDialog.setOnCancelListener(this);
	    progressDialog.show();
		update_step = 0;
	    // A click during a running update drops the earlier request and restarts from the version
	    // file.
	    if(httpGet != null) httpGet.cancel(true);
		httpGet = new HttpGet(this,this);
		httpGet.get("https://aplist.example/area/");
		return true;
	}
    
	public void onCancel(DialogInterface dialog) {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(httpGet != null) {
			httpGet.cancel(false);
			httpGet = null;
		}
		// Remove any partial download so it is never swapped in as the list.
		this.getFileStreamPath("temp.dat").delete();
		
		Toast.makeText(this, R.string.aplist_download_cancel, Toast.LENGTH_LONG).show();
	}

	public void callbackHandler(WLANControl.WLANControlParam param) {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(param.code != WLANControl.ERROR_CODE.ERROR_NO_ERROR) {
			Toast.makeText(this, getString(R.string.aplist_download_error)+param.code, Toast.LENGTH_LONG).show();
			return;
		}
		if(update_step == 0) {
			// The version file holds "<version>\t<download url>"
			String[] items = param.result_data.split("\t");
			if(items.length != 2) {
				Toast.makeText(this, getString(R.string.aplist_download_error)+"version file", Toast.LENGTH_LONG).show();
				return;
			}
			new_aplist_data_version = items[0];
			aplist_data_version = getAPData().version();
			// Plain string comparison, so versions only order correctly when they share length and
			// digit layout.
			if(new_aplist_data_version.compareTo(aplist_data_version) > 0) {
				update_step = 1;

				progressDialog = new ProgressDialog(this);
			    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			    progressDialog.setMessage(getString(R.string.aplist_download_start2));
			    progressDialog.setCancelable(true);
			    progressDialog.setOnCancelListener(this);
			    progressDialog.show();

				httpGet = new HttpGet(this,this);
				String ofile = this.getFileStreamPath("temp.dat").toString();
				String url = items[1];
				url = url.trim();
				httpGet.getToFile(url,ofile);
			} else {
				Toast.makeText(this, R.string.aplist_already_updated, Toast.LENGTH_LONG).show();
			}
		} else {
			// Finish the old list before its files are renamed underneath it.
			if(getAPData() != null) {
				update_step = 2;
				getAPData().finish();
			}
			File temp = getFileStreamPath("temp.dat");
			File file = getFileStreamPath("aplist.dat");
			File bfile = getFileStreamPath("aplist.old");
			// Keep one backup: the current list becomes aplist.old, which the init thread restores
			// if the new list fails to load.
			bfile.delete();
			file.renameTo(bfile);
			temp.renameTo(file);
			apdata = new APData(this);

			ProgressDialog progressDlg = new ProgressDialog(this);
			progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDlg.setTitle("");
			progressDlg.setMessage(getString(R.string.wait_aplist_read));
			progressDlg.setIndeterminate(true);
			progressDlg.setCancelable(false);
			initThread = new APDataInitThread();
			initThread.execute(progressDlg);
		}
	}

    private class APDataInitThread extends AsyncTask<ProgressDialog, Void, Void> {
    	private ProgressDialog dlg;

    	@Override
    	protected void onPreExecute() {
    	}

    	protected void onProgressUpdate(Void... progress) {
    		this.dlg.show();
    	}

    	protected void onPostExecute(Void result) {
    		// Steps 3 and -3 are set only after an update, so a plain first load shows no toast.
    		if(update_step == 3) {
       			Toast.makeText(WifiConnectAP.this, R.string.aplist_update_complete, Toast.LENGTH_LONG).show();
    		} else if(update_step == -3) {
       			Toast.makeText(WifiConnectAP.this, R.string.aplist_update_error, Toast.LENGTH_LONG).show();
    		}
       		update_step = -1;
    		this.dlg.dismiss();
		}

		@Override
		protected Void doInBackground(ProgressDialog... params) {
			dlg = params[0];

			// Routed to onProgressUpdate so the dialog is shown on the UI thread.
			publishProgress();

			// Version used when no newer one is known.
			String version = Customize.initial_aplist_version;
			if(getAPData() != null) {
	    		if(update_step == 2) {
	    			if(new_aplist_data_version != null) {
	    				version = new_aplist_data_version;
	    			}
	    			// The database is moved aside so a failed load can put it back.
	    			File db = getFileStreamPath("aplist.db");
	    			File odb = getFileStreamPath("aplsit.dbk");
	    			odb.delete();
	    			db.renameTo(odb);
	    		}
	    		if(getAPData().init(version) == false) {
	    			if(update_step == 2) {
	    				// Restore the previous list and database after a failed update
	        			File file = getFileStreamPath("aplist.dat");
	        			File bfile = getFileStreamPath("aplist.old");
	    				// With a list backup only the list is restored; otherwise both list files
	    				// go and the database backup returns.
	    				if(bfile.canRead()) {
	    					file.delete();
	    					bfile.renameTo(file);
	    				} else {
	    	    			file.delete();
	    	    			bfile.delete();
	    	    			File db = getFileStreamPath("aplist.db");
	    	    			File odb = getFileStreamPath("aplsit.dbk");
	    	    			db.delete();
	    	    			odb.renameTo(db);
	    				}
						if(aplist_data_version != null) {
							version = aplist_data_version;
						} else {
							version = Customize.initial_aplist_version;
						}
	    				// Last resort: remove the list and load with the zero version.
	    				if(getAPData().init(version) == false) {
	    					File efile = getFileStreamPath("aplist.dat");
	    					efile.delete();
	    					getAPData().init(Customize.initial_aplist_version);
	    				}
						update_step = -3;
	    			}
				} else {
		    		// Success: both backups are no longer needed.
		    		if(update_step == 2) {
		    			File bfile = getFileStreamPath("aplist.old");
		    			File odb = getFileStreamPath("aplsit.dbk");
		    			odb.delete();
		    			bfile.delete();
	    				update_step = 3;
		    		}
				}
			}
			return null;
		}
    
    	@Override
    	protected void onCancelled() {
    		if(getAPData() != null) {
    			getAPData().finish();
    		}
    		// Reset so the next click starts from idle.
    		update_step = -1;
    		this.dlg.dismiss();
    	}
    }
}
