package com.meldavo.map;

import android.content.ContentValues;

import com.meldavo.database.generated.EntityColumns;

import java.util.HashMap;
import java.util.Map;

/**
 * A navigation graph node built from a NODE row. Vertices are ordered by their current Dijkstra
 * distance, ties broken by uuid, so a TreeSet keeps every vertex; equality is by uuid.
 */
public class Vertex implements Comparable<Vertex> {

	public Map<Vertex, Double> neighbors = new HashMap<Vertex, Double>();
	public Vertex previous;
	public double minDistance = Double.POSITIVE_INFINITY;
	public String annotationUuid;
	public String nodeType;

	private String uuid;
	private String label;
	private String locationUuid;
	private String xNormalized;
	private String yNormalized;

	public Vertex(ContentValues node) {
		uuid = node.getAsString(EntityColumns.NODE.UUID);
		label = node.getAsString(EntityColumns.NODE.LABEL);
		annotationUuid = node.getAsString(EntityColumns.NODE.ANNOTATION);
		locationUuid = node.getAsString(EntityColumns.NODE.LOCATION);
		xNormalized = node.getAsString(EntityColumns.NODE.X_NORMALIZED);
		yNormalized = node.getAsString(EntityColumns.NODE.Y_NORMALIZED);
		String type = node.getAsString(EntityColumns.NODE.NODE_TYPE);
		nodeType = type != null ? type : "";
	}

	public String getUuid() {
		return uuid;
	}

	public String getLabel() {
		return label;
	}

	public String getAnnotationUuid() {
		return annotationUuid;
	}

	public String getLocationUuid() {
		return locationUuid;
	}

	public String getXNormalized() {
		return xNormalized;
	}

	public String getYNormalized() {
		return yNormalized;
	}

	/**
	 * The search start points at itself, so it has no previous vertex either.
	 */
	public boolean hasPrevious() {
		return previous != null && previous != this;
	}

	@Override
	public int compareTo(Vertex other) {
		int result = Double.compare(minDistance, other.minDistance);
		return result != 0 ? result : uuid.compareTo(other.uuid);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vertex && uuid != null && uuid.equals(((Vertex) o).uuid);
	}

	@Override
	public int hashCode() {
		return uuid != null ? uuid.hashCode() : 0;
	}

	@Override
	public String toString() {
		return uuid;
	}
}
