/*
 * Holds one map-graph edge between two vertices, with its straight-line length in normalized
 * coordinates computed once when built from a row. makeSourcePoint and makeDestinationPoint turn
 * an edge into a point step: the same uuid, one vertex at both ends, and isPoint set.
 */
package com.meldavo.map;

import android.content.ContentValues;

import com.meldavo.database.generated.EntityColumns;

/**
 * A graph edge from an EDGE row, weighted by its length in normalized map coordinates. The same
 * class also describes navigation steps: a point step starts and ends at one vertex.
 */
public class Edge {

	public Vertex source;
	public Vertex destination;
	public double distance;

	private String uuid;
	private boolean showRoute;
	private boolean isPoint;
	private boolean isStartPoint;
	private int edgeIndex;

	public Edge() {
	}

	/**
	 * Both vertices must be set before calculateDistance runs. Only the row's UUID is read from
	 * the values.
	 */
	public Edge(ContentValues edge, Vertex nodeA, Vertex nodeB) {
		uuid = edge.getAsString(EntityColumns.UUID);
		source = nodeA;
		destination = nodeB;
		distance = calculateDistance();
	}

	public static Edge makeSourcePoint(Edge edge) {
		return makePoint(edge, edge.getSource());
	}

	public static Edge makeDestinationPoint(Edge edge) {
		return makePoint(edge, edge.getDestination());
	}

	/**
	 * A point keeps distance 0 and false flags, because only the uuid, the ends and isPoint are
	 * copied.
	 */
	private static Edge makePoint(Edge edge, Vertex vertex) {
		Edge point = new Edge();
		point.uuid = edge.uuid;
		point.source = vertex;
		point.destination = vertex;
		point.isPoint = true;
		return point;
	}

	public String getUuid() {
		return uuid;
	}

	public Vertex getSource() {
		return source;
	}

	public Vertex getDestination() {
		return destination;
	}

	public boolean getShowRoute() {
		return showRoute;
	}

	public void setShowRoute(boolean showRoute) {
		this.showRoute = showRoute;
	}

	public boolean isPoint() {
		return isPoint;
	}

	public boolean isStartPoint() {
		return isStartPoint;
	}

	public void setIsStartPoint(boolean isStartPoint) {
		this.isStartPoint = isStartPoint;
	}

	public int getEdgeIndex() {
		return edgeIndex;
	}

	public void setEdgeIndex(int edgeIndex) {
		this.edgeIndex = edgeIndex;
	}

	/**
	 * Euclidean length from the vertices' normalized coordinates, parsed from strings. For
	 * example, source (0.1, 0.2) to destination (0.4, 0.6) gives dx 0.3, dy 0.4 and length 0.5. A
	 * null or non-numeric coordinate makes parseFloat throw.
	 */
	public float calculateDistance() {
		float dx = Float.parseFloat(destination.getXNormalized()) - Float.parseFloat(source.getXNormalized());
		float dy = Float.parseFloat(destination.getYNormalized()) - Float.parseFloat(source.getYNormalized());
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
