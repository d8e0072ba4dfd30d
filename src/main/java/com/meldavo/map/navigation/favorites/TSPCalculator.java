/*
 * Produces a visiting order over a square matrix of ShortestPath weights, starting at node c. From
 * the node on top of a stack it moves to the cheapest unvisited neighbour with a weight above -1.
 * When no such neighbour remains, it pops back to the previous node and tries again from there.
 */
package com.meldavo.map.navigation.favorites;

import com.meldavo.map.navigation.ShortestPath;

import java.util.ArrayList;
import java.util.Stack;

/*
* Traveling Salesman Problem
* using the nearest neighbour algorithm
*/
	
public class TSPCalculator 
{
	
  private Stack<Integer> stack = new Stack<Integer>();
	
  public ArrayList<Integer> calculateTsp(ShortestPath[][] path, int c)
  {
	ArrayList<Integer> shortest_path = new ArrayList<Integer>();
	shortest_path.add(c);
	int number_of_nodes = path[0].length;
	int[] visited = new int[number_of_nodes + 1];
	visited[c] = 1;
	stack.push(c);
	int element, dst = 0, i;
	System.out.println("\n The citys are visited as follows: \n");
	System.out.print(c + "\t");
	// Reset for each node on top of the stack, so any reachable weight beats it.
	double min = Integer.MAX_VALUE;
	boolean minFlag = false;

	while (!stack.isEmpty()) 
	{
	  element = stack.peek();
	  // Scanning starts at index 1, so node 0 joins the route only when it is the start.
	  i = 1;
	  min = Integer.MAX_VALUE;
	  while (i < number_of_nodes) 
	  {
		// A weight of -1 or less means there is no edge.
		if (path[element][i].getWeight() > -1 && visited[i] == 0) 
		{
		  if (min > path[element][i].getWeight()) 
		  {
			min =  path[element][i].getWeight();
			dst = i;
			minFlag = true;
		  }
		}
		i++;
	  }
	  if (minFlag) 
	  {
		visited[dst] = 1;
		stack.push(dst);
		System.out.print(dst + "\t");
		shortest_path.add(dst);
		minFlag = false;
		continue;
	  }
	  stack.pop();
	}
	return shortest_path;
  }
}
