/*
 * Shows a map with pins for access points near the view centre and an overlay for the device's
 * location and compass. pushPin asks the shared APData for entries around a point and refills
 * PinItemizedOverlay, skipping the work when the centre has not moved unless forced. Pans trigger
 * reloads through a 500 ms SCROLL_END message that every further scroll, or, after a fling, every
 * draw that sees the view change, pushes back, so pins reload once the map stops; a long press
 * followed by lifting the finger also reloads. On start the map either centres on the entry given
 * as "locate_index" or waits for the first fix, centres there and zooms to fit the first entry
 * found. onDestroy detaches the overlays and clears Maps library internals through reflection.
 */
package jp.co.galsalia.WifiConnect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class WifiConnectMap extends MapActivity implements GestureDetector.OnGestureListener
{
  protected MapView m_mapView = null;
  
  
  private GestureDetector gestureDetector = null;
  private PinItemizedOverlay pinOverlay = null;
  
  /**
   * When true, each overlay draw compares the view with the last one and restarts the reload timer
   * on change; set by a fling or setCheckScroll, cleared by onScroll and SCROLL_END.
   */
  private boolean check_scroll=false;
  /**
   * Set by a long press; the next ACTION_UP seen by the location overlay reloads pins.
   */
  private boolean check_up=false;
  private CurrentLocationOverlay overlay=null;
  /**
   * True until the first location fix has been handled; cleared at once for a manual locate and in
   * onDestroy, so a later fix callback does nothing.
   */
  private boolean first = true;
  private DelayedHandler delayedHandler = null;
	/**
	 * Centre of the last pin load; starting at (0,0) makes the first unforced call load unless the
	 * centre is exactly (0,0).
	 */
	private GeoPoint last_pin_center=new GeoPoint(0,0);
  
  private int pushPin(boolean force) {
  	return pushPin(force,null);
  }
  private int pushPin(boolean force,GeoPoint loc) {
  	return pushPin(force,loc,-1);
  }
  
  /**
   * Returns the index of the first entry from getNearAPs, or -1 when no data, no overlay, no
   * change or no result; if ap_index is among the entries its pin position is passed to
   * pinOverlay.onTap after the refill.
   */
  private int pushPin(boolean force,GeoPoint loc,int ap_index) {
  	int scale_base_index=-1;
  	
  	if (WifiConnectAP.getAPData()==null) {
  		
  	} else if (WifiConnectAP.getAPData().isValid()==false) {
  		
  	} else if (pinOverlay==null) {
  	} else {
  		GeoPoint center;
  		
  		center = loc; 
  		if (center==null) {
  			center = m_mapView.getMapCenter();
  		}
  		
  		// Skip redrawing when the center has not moved, unless forced
  		if (!force) {
  			// Only an identical latitude and longitude reach the early return.
  			if (center.getLatitudeE6()!=last_pin_center.getLatitudeE6()) {
  			} else if (center.getLongitudeE6()!=last_pin_center.getLongitudeE6()) {
  			} else {
  				return scale_base_index;
  			}
  		}
  		
  		last_pin_center = center;
  		
  		pinOverlay.clearPoint();
  			
  		if (m_mapView != null) {
				int tap_index = -1;

  			// lockPin and unlockPin bracket the clear-and-refill of the pin list.
  			pinOverlay.lockPin();
  				ArrayList<Integer> indices = WifiConnectAP.getAPData().getNearAPs(center,1000);
  				
  				if (indices!=null) {
  					int n = indices.size();
  					
  					if (n>0) {
  						// onCreate uses this first entry to choose the initial zoom.
  						scale_base_index = indices.get(0).intValue();
  					}
  					
  	  			for(int i=0;i<n;i++) {
  	      	int index;
  	  				
  	  				index = indices.get(i).intValue();

  	  				pinOverlay.addPoint(index);	
  	  				if (ap_index==index) {
  	  					// Pins are added in list order after clearPoint, so i is this entry's
  	  					// position in the overlay.
  	  					tap_index = i;
  	  				}
  	  			
  	      	}
  	    			indices.clear();
  	  			} else {
  	  				DebugLog.err(this,"getNearAPs error");
  	  			}
  				
  			pinOverlay.unlockPin();
  			
  			// postInvalidate queues a redraw and can be called from any thread.
  			m_mapView.postInvalidate();
  			if (tap_index>=0) {
  				pinOverlay.onTap(tap_index);
  			}
  		} else {
  			DebugLog.err(this,"pushPin(),error no view");
  		}
  	}
		return scale_base_index;
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
  	int locate_index;
  	boolean manual_locate=false;
  	
  	super.onCreate(savedInstanceState);
 
  	// -1 means the map was opened normally rather than to show one entry.
  	locate_index = getIntent().getIntExtra("locate_index",-1);
  	
  	if (locate_index>=0) {
  		manual_locate = true;
  		first = false;
  	}
  	
  	gestureDetector = new GestureDetector(this, this);
  	delayedHandler = new DelayedHandler();
  	
    setContentView(R.layout.mapview_release);
    
    m_mapView = (MapView) findViewById(R.id.map_view);
    
    
    pinOverlay = new PinItemizedOverlay(m_mapView,this);
	  	pinOverlay.clearPoint();  	
  	m_mapView.getOverlays().add(pinOverlay);
  	
  	overlay = new CurrentLocationOverlay(this,m_mapView);
  	overlay.onProviderEnabled("gps");
  	overlay.enableMyLocation();
  	overlay.enableCompass();
  	
  	m_mapView.getOverlays().add(overlay);
    
    m_mapView.setEnabled(true);
    m_mapView.setClickable(true);
    m_mapView.setBuiltInZoomControls(true);
    
    
    if (manual_locate) {
    	m_mapView.getController().setZoom(18);
    } else {
    	m_mapView.getController().setZoom(17);
    }
    
    if (manual_locate==false) {
	    // The first-fix callback is registered only when no entry was requested.
	    overlay.runOnFirstFix(new Runnable() {
    		public void run() {
    			// The first fix is reported on a worker thread; the map is changed on the UI thread only.
    			if (Looper.myLooper() != Looper.getMainLooper()) {
    				// Posts this same Runnable to the UI thread and returns, so the body below
    				// runs only there.
    				runOnUiThread(this);
    				return;
    			}
    			if (first) {
			  		
			      first = false;
			  		
			  		GeoPoint loc = overlay.getMyLocation();
			  		
			  		
			  		int scale_base_index = pushPin(true, loc);
			  		m_mapView.getController().animateTo(loc);
			  		
			  		
			  		// Zoom so that the nearest access point is in view
			  		if (scale_base_index>=0) {
			  			APData.AP ap;
			  			
			  			ap = WifiConnectAP.getAPData().getAP(scale_base_index);

			  			// The span is 2.5 times the offset; since the view is centred on loc, 2
			  			// times would just reach the entry and the rest is margin. An offset of
			  			// 400 microdegrees gives a span of 1000.
			  			int difflat = Math.abs(loc.getLatitudeE6()-ap.location.getLatitudeE6());
		  				int difflon = Math.abs(loc.getLongitudeE6()-ap.location.getLongitudeE6());

	  					m_mapView.getController().zoomToSpan(
		    					(int)(difflat*2.5),
		    					(int)(difflon*2.5));
	  					// Caps the fitted zoom at 18, the level used for a manual locate.
	  					if (m_mapView.getZoomLevel()>18) {
					 			m_mapView.getController().setZoom(18);
					 		}
			  		}
    			}
    		}
	    });
    } else {
    	// locate_index is used directly as an index into APData.
    	APData.AP ap = WifiConnectAP.getAPData().getAP(locate_index);
    	
    	GeoPoint locate = ap.location;
    			
    	pushPin(true,locate,locate_index);
    	m_mapView.getController().animateTo(locate);    	
    }
  }
  
  public void onPause() {
  	
  	// Location updates and the compass stop while paused, and onResume turns them back on.
  	overlay.disableMyLocation();  	
  	overlay.disableCompass();
  	
    super.onPause();
    
    // Drops a pending reload so none runs while paused.
    delayedHandler.removeMessages(DelayedHandler.SCROLL_END);
  }
  
  
  public void onDestroy() {  	
  	super.onDestroy();
  	
  	
  	
  	// Stops a fix callback that arrives after destruction from acting.
  	first = false;
  	
  	pinOverlay.clearPoint();

  	if (m_mapView!=null) {
  		m_mapView.setVisibility(View.GONE);
  		pinOverlay.lockPin();
  		if (pinOverlay!=null) {
  			m_mapView.getOverlays().remove(pinOverlay);
  		}
		
  		if (overlay!=null) {
			  overlay.onProviderDisabled("gps");
  		  overlay.disableCompass();
  		  overlay.disableMyLocation();
  		  m_mapView.getOverlays().remove(overlay);
  		}

	  	
	  	pinOverlay = null;
	  	overlay = null;
	
	  	
	  	// Clear the Maps library's tile cache and internal map references via reflection
	  	try {
	  		// Each reflective step throws if the class or field is not found; the exception is
	  		// caught and logged, and the second block below runs either way.
	  		Class<?> tileClass = Class.forName("com.google.googlenav.map.Tile");

	  		Field fTileCache;
	  		
	  		fTileCache = tileClass.getDeclaredField("tileObjectCache");
				fTileCache.setAccessible(true);
	  		Object[] tileObjectCache = (Object[])fTileCache.get(null);
	  		
	  		for(int i=0;i<tileObjectCache.length;i++) {
	  			tileObjectCache[i] = null;
	  		}
	  		
	  	} catch (Exception e) {
	  		DebugLog.log(this,"onDestroy(),Exception="+e);
	  	}

	  	try {
				
				
				// Nulls the activity's and view's internal map, converter, controller and
				// zoom-helper fields; any missing field aborts the rest of this block only.
				Field fMapInActivity = MapActivity.class.getDeclaredField("mMap");
				AccessibleObject.setAccessible(new AccessibleObject[]{fMapInActivity}, true);
				fMapInActivity.set(this, null);
				
	  		
				Field fMapInView = MapView.class.getDeclaredField("mMap");
				AccessibleObject.setAccessible(new AccessibleObject[]{fMapInView}, true);
				fMapInView.set(m_mapView,null);

	  		Field fConverterInView = MapView.class.getDeclaredField("mConverter");
				AccessibleObject.setAccessible(new AccessibleObject[]{fConverterInView}, true);
				fConverterInView.set(m_mapView,null);
				
	  		Field fControllerInView = MapView.class.getDeclaredField("mController");
				AccessibleObject.setAccessible(new AccessibleObject[]{fControllerInView}, true);
				fControllerInView.set(m_mapView,null);
	  		
				
	  		Field fZoomHelperInView = MapView.class.getDeclaredField("mZoomHelper");
				AccessibleObject.setAccessible(new AccessibleObject[]{fZoomHelperInView}, true);
				fZoomHelperInView.set(m_mapView,null);
	  		
				
	  			
			} catch (Exception e) {
	  		DebugLog.log(this,"onDestroy(),Exception2="+e);
			}
	  	
  	}
  	
  	if (this.gestureDetector!=null) {
  		this.gestureDetector = null;
  	}
  	
  	// Drops the view reference; onPause and onResume still use overlay, which is null by now.
  	m_mapView = null;   
   }
  
  public void onResume() {  	
    super.onResume();

    overlay.enableMyLocation();
    overlay.enableCompass();
  }

  protected boolean isRouteDisplayed() {
    return false;
  }

	private static final int MENU_ID_MYLOCATION = Menu.FIRST + 1;

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ID_MYLOCATION, Menu.NONE, R.string.map_mylocation_menu).setIcon(android.R.drawable.ic_menu_mylocation);
		
		return super.onCreateOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
  	boolean ret;
		switch(item.getItemId()) {
		  case MENU_ID_MYLOCATION: 
		    GeoPoint loc = overlay.getMyLocation();
			  if (loc!=null) {
			  	pushPin(true,loc);
			  	MapController mc = m_mapView.getController();
			  	
			  	if (mc!=null) {
			  		mc.animateTo(loc);
			  	}
			  }	    	
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		
		return ret;
	}  
  
  
  @Override
  public boolean onDown(MotionEvent e) {
  	// Returning true on down lets the detector go on to report scrolls, flings and long presses
  	// for the gesture.
  	return true;
  }
  @Override
  public void onShowPress(MotionEvent e) {}
  
  @Override
  public boolean onSingleTapUp(MotionEvent e) {
  	return true;
  }
  
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
  	// While dragging, each scroll event pushes the reload back by another 500 ms, so it fires 500
  	// ms after the last one; check_scroll is cleared because the drag itself drives the timer.
  	check_scroll = false;
  	if (delayedHandler!=null) {
  		delayedHandler.removeMessages(DelayedHandler.SCROLL_END);
    	delayedHandler.sendEmptyMessageDelayed(DelayedHandler.SCROLL_END,500);
  	}
  	return true;
  }
  @Override
  public void onLongPress(MotionEvent e) {
    check_up = true;
  }
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
  	// After a fling the map keeps moving with no touch events, so draws take over watching the
  	// view.
  	check_scroll = true;
  	return true;
  }

  /**
   * Lets other code start the same draw-driven watch a fling does.
   */
  public void setCheckScroll() {
  	check_scroll = true;
  }
  
	private class CurrentLocationOverlay extends MyLocationOverlay {
		
		private Paint accuracyPaint;
		private Point center;
		private Point left;
		private Drawable drawable;
		private int width;
		private int height;
		/**
		 * Set once the built-in drawMyLocation throws; from then on the marker and accuracy circle
		 * are drawn here.
		 */
		private boolean bugged = false;
		
		private double last_latitude_span = 0;
		private double last_longitude_span = 0;
		private GeoPoint last_center = new GeoPoint(0,0);

		public CurrentLocationOverlay(Context context, MapView mapView) {
			super(context, mapView);
		}
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			boolean code = super.onTouchEvent(e, mapView);
			
			// Every touch the overlay sees also feeds the activity's gesture detector; the result
			// of super is still what is returned.
			WifiConnectMap.this.gestureDetector.onTouchEvent(e);
			
			if (check_up) {
				if (e.getAction() == MotionEvent.ACTION_UP) {
					check_up=false;
				  pushPin(false);
				}
			}
			return code;
		}
		
		// Draws the location marker and accuracy circle itself once the built-in drawing has failed
		@Override
		protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLoc, long when) {
			
			if (bugged) {
				if (drawable==null) {
					{
						accuracyPaint = new Paint();
						accuracyPaint.setAntiAlias(true);
						accuracyPaint.setStrokeWidth(2.0f);
		
						drawable = mapView.getContext().getResources().getDrawable(R.drawable.mylocation);
						width = drawable.getIntrinsicWidth();
						height = drawable.getIntrinsicHeight();
						
						center = new Point();
						left = new Point();
					}
				}
				
				Projection projection = mapView.getProjection();
				double latitude = lastFix.getLatitude();
				double longitude = lastFix.getLongitude();
				float accuracy = lastFix.getAccuracy();
				float[] result = new float[1];
				// Metres per degree of longitude at this latitude; accuracy divided by it gives
				// the radius in degrees. With 100,000 m per degree and 50 m accuracy, the left
				// point is 0.0005 degrees west, and its pixel distance to the centre is the
				// radius.
				Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
				
				float longitudeLineDistance = result[0];
				GeoPoint leftGeo = new GeoPoint((int)(latitude * 1e6), (int)((longitude - accuracy / longitudeLineDistance) * 1e6));
				
				projection.toPixels(leftGeo, left);
				projection.toPixels(myLoc, center);
				
				int radius = center.x - left.x;
				
				{
					// Same colour twice: an opaque outline, then a fill with a low alpha byte.
					accuracyPaint.setColor(0xff6666ff);
					accuracyPaint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
					
					accuracyPaint.setColor(0x186666ff);
					accuracyPaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
				}
				
				// Marker drawn with its intrinsic size, centred on the position.
				drawable.setBounds(center.x - width / 2, center.y - height / 2, center.x + width / 2, center.y + height / 2);
				drawable.draw(canvas);
			} else {
				try {
					super.drawMyLocation(canvas, mapView, lastFix, myLoc, when);
				} catch (Exception e) {
					bugged = true;
				}
			}
		}
		
		
		@Override
	  public synchronized boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
    {
			
			boolean ret;
			
			ret = super.draw(canvas,mapView,shadow,when);
			
	  	if (check_scroll) {
	  		
	  		double cur_latitude_span,cur_longitude_span;

		  	
	  		cur_latitude_span = mapView.getLatitudeSpan();
		  	
		  	
	  		cur_longitude_span = mapView.getLongitudeSpan();
	  		GeoPoint cur_center = mapView.getMapCenter();

	  		// Any change in centre or span restarts the timer; once the map stops, draws see no
	  		// change and SCROLL_END fires 500 ms later.
	  		if (cur_center.getLatitudeE6() != last_center.getLatitudeE6()
	  				|| cur_center.getLongitudeE6() != last_center.getLongitudeE6()
	  				|| cur_latitude_span != last_latitude_span
	  				|| cur_longitude_span != last_longitude_span) {
	  			last_center = cur_center;
	  			last_latitude_span = cur_latitude_span;
	  			last_longitude_span = cur_longitude_span;
	  			
				  if (delayedHandler!=null) {
				  	delayedHandler.removeMessages(DelayedHandler.SCROLL_END);
			    	delayedHandler.sendEmptyMessageDelayed(DelayedHandler.SCROLL_END,500);
				  }
	  		}
			}
	  
	  return ret;
    }
	}

  private class DelayedHandler extends Handler {
  	private static final int SCROLL_END = 1;
  	
  	@Override
  	public void dispatchMessage(Message msg) {
  		// Runs the normal dispatch first, then acts on SCROLL_END.
  		super.dispatchMessage(msg);
  		
  		switch(msg.what) {
  		  case SCROLL_END:
	  			// Clearing check_scroll stops draws from restarting the timer; the unforced
	  			// pushPin reloads only if the centre moved.
	  			check_scroll=false;
	  			pushPin(false);
  		  	break;
  		}
  	}
  }
}
