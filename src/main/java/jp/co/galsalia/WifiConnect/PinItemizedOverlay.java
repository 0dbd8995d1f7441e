/*
 * A map overlay that shows access-point pins taken from WifiConnectAP's shared AP data. addPoint
 * appends to two parallel lists, but pins appear only once unlockPin copies the list length into
 * mSize and calls populate. While locked, size, draw and getIndexToDraw report nothing. createItem
 * builds each pin's text and colour on demand from its AP record. onTap shows one reused balloon,
 * hides the balloons of other overlays of this class, and centres the map on the pin.
 */
package jp.co.galsalia.WifiConnect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class PinItemizedOverlay extends
	ItemizedOverlay<OverlayItem> {
	/**
	 * This is the count size() returns. It stays behind points until unlockPin, so points added in
	 * between are not drawn.
	 */
	private int mSize = 0;
	private boolean lock = false;
	/**
	 * points and points_index share positions: entry i is both the location and the AP index
	 * passed to getAP.
	 */
	private ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
	private ArrayList<Integer> points_index = new ArrayList<Integer>();

	final MapController mc;
	final WifiConnectMap mapActivity;

	private BalloonOverlayView balloonView;
	private View clickRegion;
	private MapView mapView;
	private int viewOffset;

	Drawable pin_blue;
	Drawable pin_green;
	Drawable pin_orange;
	Drawable pin_red;
	Drawable pin_yellow;

	PinItemizedOverlay(MapView mapView, WifiConnectMap activity) {
		// There is no default marker; every PinOverlayItem sets its own.
		super(null);
		lock = false;
		this.mapView = mapView;
		mapActivity = activity;
		viewOffset = 0;
		mSize = 0;

		mc = mapView.getController();
		// boundCenterBottom anchors each pin image's bottom centre on its geo point.
		pin_blue = this.boundCenterBottom(activity.getResources().getDrawable(R.drawable.mm_20_blue));
		pin_green = this.boundCenterBottom(activity.getResources().getDrawable(R.drawable.mm_20_green));
		pin_orange = this.boundCenterBottom(activity.getResources().getDrawable(R.drawable.mm_20_orange));
		pin_red = this.boundCenterBottom(activity.getResources().getDrawable(R.drawable.mm_20_red));
		pin_yellow = this.boundCenterBottom(activity.getResources().getDrawable(R.drawable.mm_20_yellow));
	}

	@Override
	public int getIndexToDraw(int i) {
		int result = 0;
		// While locked this returns 0 without asking the superclass, matching size() being 0.
		if(lock) {
			return result;
		}
		try {
			result = super.getIndexToDraw(i);
		} catch (Exception e) {
			DebugLog.err(this,"getIndexToDraw()," + i,"exception=" + e);
		}
		return result;
	}
	@Override
	public void draw(Canvas canvas, MapView pmapView, boolean shadow) {
		if(lock) {
			return;
		}
		// Any exception from superclass drawing is logged, and that pass draws nothing instead of
		// propagating.
		try {
			super.draw(canvas, pmapView, shadow);
		} catch (Exception e) {
			DebugLog.err(this,"draw(),exception=" + e);
		}
	}
	/**
	 * This hook runs on touch-up inside the balloon; this version does nothing.
	 */
	protected boolean onBalloonTap(int index) {
		return false;
	}
	/**
	 * The offset takes effect only when onTap first builds the balloon, because it is passed to
	 * the constructor just once.
	 */
	public void setBalloonBottomOffset(int pixels) {
		viewOffset = pixels;
	}

	protected final boolean onTap(int index) {
		GeoPoint point = this.createItem(index).getPoint();
		boolean isRecycled;
		// The balloon is created once and reused. isRecycled chooses between setLayoutParams and
		// addView, because a view that already has a parent cannot be added again.
		if(balloonView == null) {
			balloonView = new BalloonOverlayView(mapView.getContext(), viewOffset);
			clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
			isRecycled = false;
		} else {
			isRecycled = true;
		}
		balloonView.setVisibility(View.GONE);
		List<Overlay> mapOverlays = mapView.getOverlays();
		if (mapOverlays.size() > 1) {
			hideOtherBalloons(mapOverlays);
		}
		balloonView.setData(createItem(index));
		// The balloon's bottom centre sits on the geo point, and MODE_MAP makes it move with the
		// map.
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER);
		params.mode = MapView.LayoutParams.MODE_MAP;
		setBalloonTouchListener(index);
		balloonView.setVisibility(View.VISIBLE);
		if (isRecycled) {
			balloonView.setLayoutParams(params);
		} else {
			mapView.addView(balloonView, params);
		}
		mc.animateTo(point);
		mapActivity.setCheckScroll();
		return true;
	}
	private void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}
	private void hideOtherBalloons(List<Overlay> overlays) {
		for (Overlay overlay : overlays) {
			if (overlay instanceof PinItemizedOverlay && overlay != this) {
				((PinItemizedOverlay) overlay).hideBalloon();
			}
		}
	}
	private void setBalloonTouchListener(final int thisIndex) {
		try {
			clickRegion.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The pressed look goes on the sibling balloon_main_layout, found through the
					// touched region's parent.
					View l = (View) v.getParent();
					View main = l.findViewById(R.id.balloon_main_layout);
					Drawable d = main.getBackground();
					boolean b = false;
					// Down sets the pressed state, and up clears it and fires onBalloonTap. Both
					// return true to consume the touch; other actions return false.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						int[] states = { android.R.attr.state_pressed };
						if (d.setState(states)) {
							d.invalidateSelf();
						}
						b = true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						int[] states = {};
						if (d.setState(states)) {
							d.invalidateSelf();
						}
						onBalloonTap(thisIndex);
						b = true;
					} else {
						b = false;
					}
					return b;
				}
			});
		} catch (SecurityException e) {
			DebugLog.err(this, "setBalloonTouchListener reflection SecurityException" + e);
		}
	}
	
	@Override
	protected PinOverlayItem createItem(int i) {
		PinOverlayItem item = null;
		// While the AP data is invalid, a placeholder at (0,0) with empty text and no marker is
		// returned.
		if(!WifiConnectAP.getAPData().isValid()) {
			DebugLog.err(this,"createItem() but apdata is not valid.");
			item = new PinOverlayItem(new GeoPoint(0, 0), "", "", null);
		} else {
			GeoPoint p = points.get(i);
			int indexid = points_index.get(i);
			APData.AP apinfo = WifiConnectAP.getAPData().getAP(indexid);
			String title = apinfo.aname;
			// For example, uloc "Station", pref "Tokyo", city "Chiyoda" and adr null give
			// "Station\nTokyo Chiyoda". A leading space left when uloc and pref are null is
			// removed by trim.
			String desc = (apinfo.uloc != null) ? apinfo.uloc + "\n" : "";
			if(apinfo.pref != null)
				desc += apinfo.pref;
			if(apinfo.city != null)
				desc += " " + apinfo.city;
			if(apinfo.adr != null)
				desc += " " + apinfo.adr;
			Drawable marker;
			// The colour depends only on kbn: 10 is blue, 11 is red, 50 to 59 is green, and any
			// other value is logged and shown orange.
			if(apinfo.kbn == 10) {
				marker = pin_blue;
			} else if(apinfo.kbn == 11) {
				marker = pin_red;
			} else if(apinfo.kbn >= 50 && apinfo.kbn < 60) {
				marker = pin_green;
			} else {
				DebugLog.err(this,"createItem() unknown kbn ap.");
				marker = pin_orange;
			}
			// The regex matches a literal backslash followed by N in the data and replaces it with
			// a real line break.
			item = new PinOverlayItem(p, title.replaceAll("\\\\N", "\n").trim(), desc.replaceAll("\\\\N", "\n").trim(), marker);
		}
		return item;
	}
	@Override
	public int size() {
		int result = 0;
		// size() is 0 while locked or while AP data is missing or invalid; otherwise it is mSize.
		if(lock) {
			// ロック中
			result = 0;
		} else if(WifiConnectAP.getAPData() == null) {
			// APデータが無い
			result = 0;
		} else if(!WifiConnectAP.getAPData().isValid()) {
			// APデータが無効
			DebugLog.err(this,"size() but apdata is not valid.");
			result = 0;
		} else {
			result = mSize;
		}
		return result;
	}
	// itemを加える
	void addPoint(int i) {
		// addPoint neither changes mSize nor calls populate, so new points stay hidden until
		// unlockPin.
		if(!WifiConnectAP.getAPData().isValid()) {
			// APデータが無効
			DebugLog.err(this,"addPoint() but apdata is not valid.");
		} else {
			APData.AP apinfo = WifiConnectAP.getAPData().getAP(i);
			points.add(apinfo.location);
			points_index.add(i);
		}
	}
	// すべてのitemを消す
	void clearPoint() {
		mSize = 0;
		points.clear();
		points_index.clear();
		// Clearing the last focused index keeps it from pointing past the now-empty lists before
		// populate runs with size 0.
		this.setLastFocusedIndex(-1);
		this.lock = false;	// ロック解除
		populate();
	}
	// ロックする
	public void lockPin() {
		// lockPin does not call populate; hiding works because size, draw and getIndexToDraw check
		// lock.
		this.lock = true;
		mSize = 0;
	}
	// ロック解除する
	public void unlockPin() {
		this.lock = false;
		mSize = points.size();
		this.setLastFocusedIndex(-1);
		// populate rebuilds the items through createItem for indexes 0 to mSize-1.
		populate();
	}
	
	private class BalloonOverlayView extends FrameLayout {
		private LinearLayout layout;
		private TextView title;
		private TextView snippet;
		public BalloonOverlayView(Context context, int balloonBottomOffset) {
			super(context);
			// The bottom padding lifts the balloon above the pin by the configured offset.
			setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), balloonBottomOffset);
			layout = new LinearLayout(context);
			layout.setVisibility(VISIBLE);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.balloon_map_overlay, layout);
			title = (TextView) v.findViewById(R.id.balloon_item_title);
			snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
			ImageView image = (ImageView) v.findViewById(R.id.close_img_button);
			// The close button hides only the inner layout; the next setData shows it again.
			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					layout.setVisibility(GONE);
				}
			});
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.NO_GRAVITY;
			addView(layout, params);
		}
		public void setData(OverlayItem item) {
			layout.setVisibility(VISIBLE);
			// A null title or snippet collapses its text view. Items from createItem always carry
			// strings, so both fields show, possibly empty.
			if (item.getTitle() != null) {
				title.setVisibility(VISIBLE);
				title.setText(item.getTitle());
			} else {
				title.setVisibility(GONE);
			}
			if (item.getSnippet() != null) {
				snippet.setVisibility(VISIBLE);
				snippet.setText(item.getSnippet());
			} else {
				snippet.setVisibility(GONE);
			}
		}
	}
	
	private class PinOverlayItem extends OverlayItem {
		private PinOverlayItem(GeoPoint point, String title, String snippet, Drawable marker) {
			super(point, title, snippet);
			// Each item carries its own colour marker, which may be null for the placeholder.
			this.setMarker(marker);
		}
	}
}
