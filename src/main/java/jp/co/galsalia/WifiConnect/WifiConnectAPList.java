/*
 * Lets the user browse the shared access-point data in three drill-down levels and search within
 * the current scope. Level 0 lists prefectures, level 1 lists one prefecture's entries by city,
 * and level 2 lists access points for a prefecture and city; each level starts a new copy of the
 * same activity with "level", "pref" and "city" extras. Tapping an access point opens
 * WifiConnectAPSummary with its data index, which shows its name and address and can open the map
 * on it. The static search_pref and search_city record the scope the nested search activity
 * filters on, and each instance saves and restores them around its lifetime.
 */
package jp.co.galsalia.WifiConnect;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class WifiConnectAPList extends ListActivity
{
  private static final int MENU_ID_SEARCH = Menu.FIRST + 1;
	/**
	 * Drill-down depth from the "level" extra; values other than 0, 1 and 2 leave the screen
	 * without content.
	 */
	private int level;
	/**
	 * Search scope shared through being static: -1 and null mean no prefecture or city filter.
	 * WifiConnectAPSearch reads both.
	 */
	private static int search_pref=-1;
	private static String search_city=null;
	/**
	 * Values of the statics when this instance was created, put back in onDestroy so closing a
	 * level hands the scope back to the screen beneath it.
	 */
	private int prev_search_pref=-1;
	private String prev_search_city=null;
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ID_SEARCH, Menu.NONE, R.string.ap_search_menu).setIcon(android.R.drawable.ic_search_category_default);
		return super.onCreateOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
  	boolean ret;
  	
		switch(item.getItemId()) {
		  case MENU_ID_SEARCH:
		  	  // The search query comes back as an ACTION_SEARCH intent handled by
		  	  // WifiConnectAPSearch.
		  	  onSearchRequested();
			  ret = true;
			  break;
		  default:
		  	  ret = super.onOptionsItemSelected(item);
		  	  break;
		}

		return ret;
	} 
  
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	
  	Intent intent;

  	intent = getIntent();  	
  	level = intent.getIntExtra("level",0);
  	
  	
  	// Saved before the branches below overwrite the statics.
  	prev_search_city = search_city;
  	prev_search_pref = search_pref;

  	// Without loaded data no layout or adapter is set.
  	if (WifiConnectAP.getAPData()==null) {
  		DebugLog.err(this,"onCreate(),getApData==null");
  	} else if (level==0) {
  		setContentView(R.layout.preflistview);
  		// The row position becomes the "pref" id in onListItemClick, so this list's order has to
  		// match the ids APData.getPref takes.
  		setListAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,WifiConnectAP.getAPData().getPrefs()));
  		setTitle(R.string.pref_list);
  		search_city =null;
  		search_pref = -1;
  	} else if (level==1) {
  		int pref = intent.getIntExtra("pref",0);

  		setContentView(R.layout.aplistview);
  		setListAdapter(new APListAdapter(this, WifiConnectAP.getAPData(), level,pref,null));
  		setTitle(APData.getPref(pref));
  		search_city = null;
  		search_pref = pref;
  	} else if (level==2) {
  		int pref = intent.getIntExtra("pref",0);
  		String city = intent.getStringExtra("city");
  		
  		setContentView(R.layout.aplistview);
  		setListAdapter(new APListAdapter(this,WifiConnectAP.getAPData(),level,pref,city));
  		search_city = city;
  		search_pref = pref;
  		String pref_str = APData.getPref(pref);
  		// A missing or empty prefecture name gives just the city as title; prefecture "A" and city
  		// "B" give "A - B".
  		if ((pref_str==null)||(pref_str.length()==0)) {
  			setTitle(city);
  		} else {
  			setTitle(pref_str+" - "+city);
  		}
  	}
  }

  protected void onListItemClick(ListView l, View v, int position, long id) {
  	Intent intent;
  	
  	if (level==0) {
  		// Each tap opens a new instance of this class one level deeper, so the back stack follows
  		// the drill-down.
  		intent = new Intent(this,getClass());
  		intent.putExtra("pref",position);
  		intent.putExtra("level",1);
  		intent.putExtra("search", "");
  		
  		startActivity(intent);
  	} else if (level==1) {
  		// The row text is the city set by APListAdapter, including APData.other_value for an empty
  		// city, and it becomes the next level's city filter.
  		TextView textview = (TextView)v;

  		intent = new Intent(this,getClass());
  		// The level-1 rows hold only city text, so the prefecture comes from this screen's own
  		// intent.
  		int pref = getIntent().getIntExtra("pref", 0);

  		intent.putExtra("pref",pref);
  		intent.putExtra("level",2);
  		intent.putExtra("search", "");
  		intent.putExtra("city",textview.getText());
  		
  		startActivity(intent);
  		
  	} else if (level==2) {
  		intent = new Intent(this,WifiConnectAPSummary.class);
  		
  		intent.putExtra("level",3);
  		// id is the data index from APListAdapter.getItemId, not the row position.
  		intent.putExtra("itemID", (int)id);
  		
  		
  		startActivity(intent);
  	}
  }
  
  public void onDestroy() {  	
  	
  	super.onDestroy();
  	
  	search_city = prev_search_city;
  	search_pref = prev_search_pref;
  }
  
 
  /**
   * Adapter over data indices picked once at construction by getSelectedAPs; each row looks its
   * access point up again in WifiConnectAP's data.
   */
  private static class APListAdapter extends BaseAdapter {
  	private final ArrayList<Integer> indices;
  	private final Context context;
  	private final int level;
 	
  	public APListAdapter(Context context,APData in_apdata, int level,int prefid, String city) {
  		this(context,in_apdata,null,level,prefid,city);
  	}
  	
  	public APListAdapter(Context context,APData in_apdata,String search,int level,int prefid, String city) {
  		this.context = context;
  		this.level = level;
  		indices = in_apdata.getSelectedAPs(prefid,city,search);
  	}
  	
  	public View getView(int position, View convertView, ViewGroup parent) {
      APData.AP ap;
      int index;
  		TextView text = (TextView) convertView;
  		
  		index = indices.get(position).intValue();
  		ap = WifiConnectAP.getAPData().getAP(index);

  		// A recycled row is reused; otherwise a one-line row is inflated.
  		if (text == null) {
  			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  			text = (TextView)inflater.inflate(android.R.layout.simple_list_item_1,parent,false);
  		}
  		
  		if (level==1) {
  			String city = ap.city;
  			
  			// Entries without a city are shown under APData.other_value.
  			if ((city==null)||(city.length()==0)) {
  				city = APData.other_value;
  			}
  			text.setText(city);
  		} else {
  			text.setText(ap.aname);
  		}

  		return text;
  	}
  	
		public int getCount() {
			return indices.size();
		}
		
  	public APData.AP getItem(int position) {
  		return WifiConnectAP.getAPData().getAP(indices.get(position).intValue());
  	}
  	
  	public long getItemId(int position) {
  		return indices.get(position).intValue();
  	}
  }
  
	/**
	 * Runs the platform search within the scope last stored in the statics, always at level 2 so
	 * rows show access-point names.
	 */
	public static class WifiConnectAPSearch extends ListActivity {
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent intent = getIntent();
			
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				
				doMySearch(query,search_pref,search_city);
			}
		}
		
		private void doMySearch(String query,int pref,String city) {
			
			setContentView(R.layout.aplistview);
 			APListAdapter adapter = new APListAdapter(this, WifiConnectAP.getAPData(), query, 2, pref, city);
 			
			setListAdapter(adapter);
		  // The title holds the query and hit count, e.g. "cafe (3)".
		  setTitle(query+" ("+adapter.getCount()+")");
		}

		public void onDestroy() {
			super.onDestroy();
		}
		
	  protected void onListItemClick(ListView l, View v, int position, long id) {
	  	Intent intent;
	  	
	  	intent = new Intent(this,WifiConnectAPSummary.class);
	  		
	  	intent.putExtra("level",3);
	  	intent.putExtra("itemID", (int)id);
	  		
	  		
			startActivity(intent);
  	}
		
		/**
		 * Returns true without calling super, so no search UI starts from the results screen.
		 */
		public boolean onSearchRequested() {
			return true;
	  }
 	}
	
	/**
	 * Detail screen for the access point whose index comes in "itemID" (0 when absent).
	 */
	public static class WifiConnectAPSummary extends Activity {
  	
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.ap_summary);

			Intent intent = getIntent();
			final int id = intent.getIntExtra("itemID", 0);
			
			APData.AP ap = WifiConnectAP.getAPData().getAP(id);

			TextView nameText = (TextView)findViewById(R.id.ap_name);				
			TextView summaryText = (TextView)findViewById(R.id.ap_summary);				
			
			String aname = ap.aname;
			// A null name is treated as empty so the uloc line can still be appended.
			if (aname==null) aname = "";
			
			if ((ap.uloc!=null)&&(ap.uloc.length()>0)) {
				
				aname += "\n"+ap.uloc;
			}
			// Both "<br>" and a literal backslash followed by N become line breaks; trim then
			// drops the leading newline left when the name was empty.
			aname = aname.replaceAll("<br>", "\n").replaceAll("\\\\N", "\n");
			aname = aname.trim();
			
			
			nameText.setText(aname);
			
			String adr = "";
			
			// Each part is used only if non-empty and not APData.other_value; trim removes the
			// leading space left when the prefecture is skipped.
			if ((ap.pref!=null)&&(ap.pref.length()>0)&&(ap.pref.equals(APData.other_value)==false)) {
				adr = ap.pref;
			}
			
			if ((ap.city!=null)&&(ap.city.length()>0)&&(ap.city.equals(APData.other_value)==false)) {
				adr += " "+ap.city;
			}
			
			if ((ap.adr!=null)&&(ap.adr.length()>0)&&(ap.adr.equals(APData.other_value)==false)) {
				adr += " "+ap.adr;
			}	
			adr = adr.replaceAll("<br>", "\n").replaceAll("\\\\N", "\n");
			adr = adr.trim();
			
			summaryText.setText(adr);
			
			Button b = (Button)findViewById(R.id.locate_map_button);
			
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
	  			Intent intent = new Intent(WifiConnectAPSummary.this,WifiConnectMap.class);
	  			// The map activity centres on this index and taps its pin.
	  			intent.putExtra("locate_index",id);
	  			
		  		startActivity(intent);
				}
			});
		}
		
	  public void onDestroy() {
	  	
	  	super.onDestroy();
	  }
	}	
}
