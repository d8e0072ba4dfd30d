/*
 * Holds one computed route between two vertices and derives from it an identifier for the endpoint
 * pair and a comma-separated string of its edge uuids.
 */
package com.meldavo.map.navigation;

import com.meldavo.map.Edge;
import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

/**
 * A route between two vertices: its edges in order and its length, -1 when there is no route.
 */
public class ShortestPath {

	private Vertex source;
	private Vertex destination;
	private double weight;
	private ArrayList<Edge> edges;

	public ShortestPath(Vertex source, Vertex destination, double weight, ArrayList<Edge> edges) {
		this.source = source;
		this.destination = destination;
		this.weight = weight;
		this.edges = edges;
	}

	/**
	 * The uuid depends only on source and destination, so two paths between the same vertices
	 * share it whatever their edges.
	 */
	public String getUuid() {
		return FavoritesNavigationUtils.getShortestPathUuidForVertexes(source, destination);
	}

	public ArrayList<Edge> getEdgesList() {
		return edges;
	}

	public double getWeight() {
		return weight;
	}

	public Vertex getSource() {
		return source;
	}

	public Vertex getDestination() {
		return destination;
	}

	/**
	 * Edge uuids are collected in list order, so the string keeps the route order; edges must not
	 * be null here.
	 */
	public String getCommaSeparatedListString() {
		ArrayList<String> uuids = new ArrayList<String>();
		for (Edge edge : edges) {
			uuids.add(edge.getUuid());
		}
		return Utils.getCommaSeparatedListString(uuids);
	}
}
