/*
 * Overlays exhibitor logo grids on the map at each booth's centroid, and hides them while the map
 * is moving or zoomed out. setupBoothLogosFromCursor groups the cursor's logo rows by annotation,
 * inflates one grid view per annotation tagged with its normalized centroid, and requests a
 * layout. Each visible layout pass then turns the centroids into pixel rectangles over the layer's
 * current size and writes them into the children's absolute positions before the parent places
 * them. Touches are reported as unhandled, so the layer only draws.
 */
package com.meldavo.map.logos;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.GridView;

import com.artifex.mupdf.ReaderView;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.map.AnnotationWrapper;
import com.meldavo.map.MapUtils;
import com.meldavo.utils.GridViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapBoothLogosLayer extends AbsoluteLayout{

	/**
	 * Supplies the interaction state and zoom level that decide whether logos show; until it is
	 * set, onLayout does nothing.
	 */
	private ReaderView readerView;
	/**
	 * Layer size from the last visible layout pass; calculateRects multiplies the normalized
	 * centroids by these.
	 */
	int width;
	int height;
	/**
	 * Resource ids used as keys for View.setTag(int, Object) on each logo view: the centroid
	 * point, its pixel rectangle and the annotation uuid.
	 */
	int CENTROID = R.id.centroid;
	int RECTANGLE = R.id.rectangle;
	int UUID = R.id.uuid;
	
	/**
	 * Normalized centroid per annotation, filled from the cursor and copied onto each logo view's
	 * tag.
	 */
	private HashMap<AnnotationWrapper, PointF> centroids = new HashMap<AnnotationWrapper, PointF>();
	/**
	 * Icons grouped by annotation; rows whose wrappers are equal as map keys share one list and so
	 * one grid.
	 */
	private HashMap<AnnotationWrapper, ArrayList<BoothIcon>> boothLogoUrlsMap = new HashMap<AnnotationWrapper, ArrayList<BoothIcon>>();
	
	/**
	 * One inflated grid view per annotation, each also added as a child of this layer.
	 */
	private List<View> boothIconViews = new ArrayList<View>();

    private boolean showLogos = true;
	
	/**
	 * Held weakly; the methods that need a context return early once it has been cleared.
	 */
	private WeakReference<Context> weakContext;

	public MapBoothLogosLayer(Context context) {
		super(context);
		this.weakContext = new WeakReference<Context>(context);
		setBackgroundDrawable(MapUtils.getLayoutBackgroundColor(context.getResources().getColor(android.R.color.transparent)));
	}

	public void setReaderView(ReaderView readerView) {
		this.readerView = readerView;
		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		if(this.readerView == null) {
			// don't draw
			return;
		}
		
		// Logos show only when all three hold: no user interaction, a zoom at or above the
		// device-adjusted minimum, and logos switched on.
		boolean interacting = readerView.isUserInteracting();
		
		float minimumDisplayScale = getZoomLevelBasedOnDevice(CurrentEventConfigurationProvider.getMapExhibitorLogoZoomLevel());
		float currentScale = readerView.getMapZoomLevel();
		
		if(!interacting && !(currentScale < minimumDisplayScale) && showLogos) {
			
			setVisibility(View.VISIBLE);
            setAlpha(1f);

			width = right - left;
			height = bottom - top;
				
			if(boothIconViews != null && boothIconViews.size() > 0) {
				// calculateRects must run first, because displayViews reads the RECTANGLE tag it
				// stores.
				calculateRects(boothIconViews);
				displayViews(boothIconViews);
			}
			
			// super.onLayout places the children at the x and y just written into their layout
			// params.
			super.onLayout(changed, left, top, right, bottom);
		}
		else {
			// INVISIBLE, not GONE: the page goes on laying the layer out, so this pass runs
			// again and the logos come back once the map is still and zoomed in enough.
			setVisibility(View.INVISIBLE);
            setAlpha(0f);
		}	
	}
	
	public void showMapBoothLogos(boolean showLogos) {
		this.showLogos = showLogos;
	}
	
	public void setupBoothLogosFromCursor(Cursor cursor){
		// Earlier state is dropped before the rows are read, so each call rebuilds the logo data
		// from this cursor alone.
		centroids.clear();
		boothIconViews.clear();
		boothLogoUrlsMap.clear();
		
		if(cursor != null && cursor.getCount() > 0) {
		
			cursor.moveToFirst();
			
			do {
				// Columns by position: 0 is the annotation uuid, 1 the normalized centroid JSON, 6
				// the logo URL and 7 the exhibitor uuid.
				String annotUuid = cursor.getString(0);
				String centroidNormalizedJsonString = cursor.getString(1);
				String centroidActualJsonString = cursor.getString(2);
				String annotationUuid = cursor.getString(3);
				String uuType = cursor.getString(4);
				String annotPointType  = cursor.getString(5);
				String logoUrl = cursor.getString(6);
				String exhibitorUuid = cursor.getString(7);
				
				AnnotationWrapper annot = new AnnotationWrapper(annotUuid, null, null, centroidNormalizedJsonString, null, null);
				
				PointF centroidPoint = AnnotationWrapper.getCentroidNormalizedPoint(annot.getCentroidNormalized());
				centroids.put(annot, centroidPoint);
				
				BoothIcon icon = new BoothIcon(exhibitorUuid, logoUrl);
				
				// The first row for an annotation starts its list and later rows for an equal
				// annotation append to it, so a booth with several exhibitors gets one grid with
				// several logos.
				if(!boothLogoUrlsMap.containsKey(annot)) {
					ArrayList<BoothIcon> boothIconsList = new ArrayList<BoothIcon>();
					boothIconsList.add(icon);
					
					boothLogoUrlsMap.put(annot, boothIconsList);
				}
				else {
					ArrayList<BoothIcon> boothIconsList = boothLogoUrlsMap.get(annot);
					boothIconsList.add(icon);
				}
				
			} while (cursor.moveToNext());
			
			cursor.close();
		}
		
		// Views are built only after all rows are read, so each grid gets its full icon list.
		for (Map.Entry<AnnotationWrapper, ArrayList<BoothIcon>> entry : boothLogoUrlsMap.entrySet()) {
		    AnnotationWrapper annot = entry.getKey();
		    ArrayList<BoothIcon> boothIconsList = entry.getValue();
		    initializeViews(boothIconsList, annot);
		}
		
		// Triggers onLayout, which positions the new views.
		requestLayout();
		
	}
	
	private void initializeViews(ArrayList<BoothIcon> logoImageUrls, AnnotationWrapper annot) {
		if (weakContext.get() == null) {
			return;
		}
		
		View view = View.inflate(weakContext.get(), R.layout.map_booth_logo, null);
		if (view != null) {
			GridView gridView = (GridView) view.findViewById(R.id.logosGridView);
			gridView.setAdapter(new MapBoothLogosAdapter(weakContext.get(), logoImageUrls));

			// Each column is one logo wide; the column count comes from the item count and logo
			// size, and the grid's height and width are then set explicitly from those values.
			int logoSize = (int)weakContext.get().getResources().getDimension(R.dimen.map_booth_logo_size);
			int numItems = gridView.getAdapter().getCount();
			
			int numColumns = GridViewUtils.getGridViewNumberOfColumns(weakContext.get(), numItems, logoSize);
			gridView.setNumColumns(numColumns);
			
			int columnWidth = logoSize;
			gridView.setColumnWidth(columnWidth);
			int rowActualHeight = 1;
			
			// Calculate view height based on the number of items
			int actualHeight = GridViewUtils.getGridViewHeight(numItems, rowActualHeight, columnWidth, numColumns);
			int actualWidth = GridViewUtils.getGridViewWidth(rowActualHeight, columnWidth, numColumns);
			
			gridView.getLayoutParams().height = actualHeight;
			gridView.getLayoutParams().width = actualWidth;
			
			// The centroid and uuid travel on the view's tags, so the layout pass needs only the
			// view list.
			view.setTag(CENTROID, centroids.get(annot));
			view.setTag(UUID, annot.getUuid());
			addView(view);
			view.setVisibility(View.VISIBLE);
			
			boothIconViews.add(view);
		}
	}
	
	private void calculateRects(List<View> boothLogoViews) {
		for (int i=0; i<boothLogoViews.size(); i++) {
			View boothLogoView = boothLogoViews.get(i);
			// The measured size of this inner layout, from the measure pass before onLayout, is
			// used to centre the logo block on the centroid.
			View layoutView = boothLogoView.findViewById(R.id.map_booth_logo_layout);

			if(layoutView != null) {
				PointF centroidPoint = (PointF) boothLogoView.getTag(CENTROID);
				
				// Example: centroid (0.25, 0.5) on a 1000×800 layer with a 100×60 block gives xR
				// 250, yR 400, left 200, top 370 and the rect (200, 370, 300, 430).
				float xR = centroidPoint.x*width;
				float yR = centroidPoint.y*height;
				
				int left = (int) (xR - (1.0f*layoutView.getMeasuredWidth()/2f));
				int top = (int) (yR - (1.0f*layoutView.getMeasuredHeight()/2f));
				
				Rect r = new Rect();
				r.set(left, top, left+layoutView.getMeasuredWidth(), top+ layoutView.getMeasuredHeight());
				boothLogoView.setTag(RECTANGLE, r);
			}
		}
	}
	
	private void displayViews(List<View> boothLogoViews) {
		for (int i=0; i<boothLogoViews.size(); i++) {
			View boothLogoView = boothLogoViews.get(i);
			// The views are children of this AbsoluteLayout, so their params are its LayoutParams,
			// whose x and y set the top-left corner.
			LayoutParams params = (LayoutParams) boothLogoView.getLayoutParams();
			
			Rect correctRect = (Rect) boothLogoView.getTag(RECTANGLE);
			
			int left = correctRect.left;
			int top = correctRect.top;
			params.x = left;
			params.y = top;
			boothLogoView.setLayoutParams(params);
		}		
	}
	
	/**
	 * Turns the configured zoom level into a minimum reader scale by screen width: up to 480 px
	 * times 3, up to 720 times 2, up to 1080 unchanged, up to 1280 halved, up to 1600 divided by
	 * 3, wider unchanged. Example: level 4 gives 12 at 480 px and 2.0 at 1280 px.
	 */
	private float getZoomLevelBasedOnDevice(int zoomLevel) {
		if (weakContext.get() == null) {
			// With no context the minimum is 0, so zoom never hides the logos.
			return 0;
		}
		
		WindowManager wm = (WindowManager) weakContext.get().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        if (screenWidth <= 480) {
        	return 3*zoomLevel;
        }
        else if (screenWidth <= 720) {
        	return 2*zoomLevel;
        }
        else if (screenWidth <= 1080) {
        	return zoomLevel;
        }
        else if (screenWidth <= 1280) {
        	return zoomLevel/2f;
        }
        else if (screenWidth <= 1600) {
        	return zoomLevel/3f;
        }
        
        return zoomLevel; 
	}
	
    /**
     * Let all touch events pass through this layer.
     **/
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false without calling super means no logo view ever receives the event.
        return false;
    }
	
}
