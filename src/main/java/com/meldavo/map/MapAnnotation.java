package com.meldavo.map;

/**
 * A clickable rectangle on a zoomable image (InteractiveMapView), in image pixels, tied to the
 * location or booth it stands for.
 */
public class MapAnnotation {

	public int x;
	public int y;
	public int right;
	public int bottom;
	public String locationUuid;
	public String boothUuid;
	public boolean rotated;
}
