package com.meldavo.map.navigation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.meldavo.map.Edge;
import com.meldavo.map.Vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the route of a MapNavigationRouteView on the floor being shown: the edges already walked,
 * the edges still ahead, the current step's edges highlighted, and a point at every step.
 */
public class RouteDrawer {

	private final MapNavigationRouteView view;
	private Canvas canvas;

	private final Path visitedPath = new Path();
	private final Path unvisitedPath = new Path();
	private final Path highlightedPath = new Path();
	private final List<Vertex> stepNodes = new ArrayList<Vertex>();

	public RouteDrawer(MapNavigationRouteView view) {
		this.view = view;
	}

	/**
	 * The route is drawn in page coordinates, so the part of the page on screen (the focusing
	 * rect) does not change it.
	 */
	public void setVars(Canvas canvas, RectF focusingRect) {
		this.canvas = canvas;
	}

	public void createRoute() {
		visitedPath.reset();
		unvisitedPath.reset();
		highlightedPath.reset();
		stepNodes.clear();

		List<Edge> edges = view.getNavigationEdges();
		Edge stepEdge = view.getCurrentStepEdge();
		if (edges == null || stepEdge == null) {
			return;
		}
		String floor = stepEdge.getDestination().getLocationUuid();

		// The current step runs back from its last edge to the edge leaving the step's source.
		int highlightEnd = -1;
		int highlightStart = 0;
		if (!stepEdge.isPoint() && !stepEdge.getShowRoute()) {
			highlightEnd = stepEdge.getEdgeIndex();
			highlightStart = highlightEnd;
			while (highlightStart > 0 && !edges.get(highlightStart).getSource().equals(stepEdge.getSource())) {
				highlightStart--;
			}
		}

		for (int i = 0; i < edges.size(); i++) {
			Edge edge = edges.get(i);
			if (!onFloor(edge.getSource(), floor) || !onFloor(edge.getDestination(), floor)) {
				continue;
			}
			Path path = i >= highlightStart && i <= highlightEnd ? highlightedPath : (i < view.getCurrentPosition() ? visitedPath : unvisitedPath);
			path.moveTo(x(edge.getSource()), y(edge.getSource()));
			path.lineTo(x(edge.getDestination()), y(edge.getDestination()));
		}

		List<Edge> steps = view.getStepEdges();
		if (steps != null) {
			for (Edge step : steps) {
				if (step.isPoint() && !step.getShowRoute() && onFloor(step.getDestination(), floor)) {
					stepNodes.add(step.getDestination());
				}
			}
		}
	}

	public void drawVisitedPaths(Paint paint) {
		canvas.drawPath(visitedPath, paint);
	}

	public void drawUnvisitedPaths(Paint paint) {
		canvas.drawPath(unvisitedPath, paint);
	}

	public void drawHighlightedPaths(Paint paint) {
		canvas.drawPath(highlightedPath, paint);
	}

	public void drawStepNodes(Bitmap point) {
		for (Vertex vertex : stepNodes) {
			canvas.drawBitmap(point, x(vertex) - point.getWidth() / 2f, y(vertex) - point.getHeight() / 2f, null);
		}
	}

	private static boolean onFloor(Vertex vertex, String floor) {
		return floor != null && floor.equals(vertex.getLocationUuid());
	}

	private float x(Vertex vertex) {
		return Float.parseFloat(vertex.getXNormalized()) * view.getWidth();
	}

	private float y(Vertex vertex) {
		return Float.parseFloat(vertex.getYNormalized()) * view.getHeight();
	}
}
