/*
 * Builds an undirected weighted graph over the given vertices and finds shortest paths with
 * Dijkstra's algorithm. The constructor links each edge's two vertices as neighbours of each
 * other. dijkstra stores each vertex's distance and predecessor on the vertex itself, and
 * getShortestPath walks those predecessors back from the target, looking up the matching edges.
 * dijkstra must run for the same start before getShortestPath.
 */
package com.meldavo.map.navigation;

import android.content.Context;

import com.meldavo.map.Edge;
import com.meldavo.map.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

public class Graph
{
	private final ArrayList<Vertex> graph;
	ArrayList<Edge> edgesList;
	Context context;

	public Graph(Context context, ArrayList<Edge> edgesList, ArrayList<Vertex> graph)
	{
		this.context = context;
		this.graph = graph;
		this.edgesList = edgesList;

		// Each edge's endpoints must be in the vertex list, since indexOf returns -1 otherwise and
		// get fails. A second edge between the same pair overwrites the first distance in both
		// neighbour maps.
		for(Edge edge : edgesList){

			int src = this.graph.indexOf( edge.source );
            int dst = this.graph.indexOf( edge.destination );
            
            double dist = edge.distance;
            
            Vertex sourceNode = this.graph.get( src );
            Vertex destinationNode = this.graph.get( dst );
            
            Map<Vertex, Double> sourceNeighbors = sourceNode.neighbors;
            Map<Vertex, Double> destinationNeighbors = destinationNode.neighbors;
            
            sourceNeighbors.put( destinationNode, dist );
            destinationNeighbors.put( sourceNode, dist );
            
		}
	}

	public void dijkstra(Vertex startNode)
	{
		// Every vertex's previous and minDistance are reset here, so results from an earlier start
		// vertex are discarded. The start may be a vertex built from its node row: it matches by uuid.
		NavigableSet<Vertex> q = new TreeSet<Vertex>();

		for (Vertex node : graph)
		{
			node.previous = node.equals(startNode) ? node : null;
			node.minDistance = node.equals(startNode) ? 0 : Integer.MAX_VALUE;
			q.add(node);
		}

		dijkstra(q);
	}

	public void dijkstra(NavigableSet<Vertex> q)
	{
		Vertex u, v;
		while (!q.isEmpty())
		{
			u = q.pollFirst();

			// A polled vertex still at MAX_VALUE was never reached from the start, so the search
			// ends here.
			if (u.minDistance == Integer.MAX_VALUE)
				break;

			for (Map.Entry<Vertex, Double> a : u.neighbors.entrySet())
			{
				v = a.getKey();

				double alternateDist = u.minDistance + a.getValue();
				if (alternateDist < v.minDistance)
				{
					// v leaves the set before its distance changes and goes back in afterwards, so
					// its place in the set is recomputed with the new distance.
					q.remove(v);
					v.minDistance = alternateDist;
					v.previous = u;
					q.add(v);
				}
			}
		}
	}

	public ShortestPath getShortestPath(Vertex source, Vertex v) {
        // Stays -1, with an empty edge list, when v was never reached.
        double totalWeight = -1.0;
		ArrayList<Edge> path = new ArrayList<Edge>();
		// A vertex built from its node row stands for the graph's vertex of the same uuid.
		if (graph.contains(v)) {
			v = graph.get(graph.indexOf(v));
		}
		if(v.hasPrevious()) {
			
			Vertex previousVert = null;
			Vertex current = v;
			// The path's length is v's distance from the source.
			totalWeight = v.minDistance;
			
			// Example: edges A–B 2 and B–C 3 with start A give C a distance of 5; walking C to B
			// to A collects B–C then A–B, reversed below to A–B, B–C.
			while(current.hasPrevious()) {
		        previousVert = current.previous;
		        Edge edge = getEdge(previousVert, current);
		        if(edge != null) {
		        	path.add(edge);
		        }
		        current = previousVert;
			}
			Collections.reverse(path);
		}	
		
		return new ShortestPath(source, v, totalWeight, path);
	}

	/**
	 * Linear scan matching by uuid in either direction, as edges are undirected; the first match
	 * wins.
	 */
	private Edge getEdge(Vertex node1, Vertex node2) {
		if(edgesList != null && edgesList.size() > 0) {
			for(Edge edge : edgesList) {
				if((edge.source.getUuid().equals(node1.getUuid()) && edge.destination.getUuid().equals(node2.getUuid())) || 
						(edge.source.getUuid().equals(node2.getUuid()) && edge.destination.getUuid().equals(node1.getUuid()))) {
					return edge;
				}
			}
		}

		return null;
	}

}
