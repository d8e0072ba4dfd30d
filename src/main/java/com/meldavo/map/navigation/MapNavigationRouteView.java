/*
 * Draws a navigation route over a map shown in a ReaderView and splits that route into steps the
 * user can page through. The caller sets the start and end with setStartNode and setEndNode, then
 * calls preCalculatePath. That either reverses the current route when switching, or asks
 * MapNavigationManager for a shortest path, orients its edges and groups them into step edges. The
 * step methods move two shared indexes: currentStep into the step list and currentPosition into
 * the edge list. onDraw and getNavigationStep read those indexes to draw the route and icons and
 * to build the current step's text and icon.
 */
package com.meldavo.map.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.artifex.mupdf.ReaderView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.map.Edge;
import com.meldavo.map.MapUtils;
import com.meldavo.map.Vertex;
import com.meldavo.utils.Utils;
import com.meldavo.widget.TimeWatch;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapNavigationRouteView extends View {

	private Context context;

	/**
	 * Steps built by makeStepEdges from navigationEdges; each carries the index of the navigation
	 * edge it ends on.
	 */
	private List<Edge> stepEdges;
	private List<Edge> navigationEdges;

	/**
	 * currentStep indexes stepEdges, while currentPosition indexes navigationEdges and is kept in
	 * range by setCurrentPosition.
	 */
	private int currentStep;
	private int currentPosition;

	private ReaderView readerView;
	private Paint pathPaint;
	private Paint visitedPathPaint;
	private Paint highlightedPathPaint;
	private RouteDrawer routeDrawer;

	private Bitmap generalPoint;
	private Bitmap currentPoint;
	private Bitmap sourcePoint;
	private Bitmap destinationPoint;

	private String startBoothLocationUuid;
	private String endBoothLocationUuid;

	private Vertex startVertex;
	private Vertex endVertex;

	/**
	 * Set in onSizeChanged; drawIcon multiplies normalized vertex coordinates by these to get
	 * pixel positions.
	 */
	private int width;
	private int height;

	private boolean isSwitching;
	private int currentFavoriteNavigationPosition;

	private ArrayList<String> favoritesNavigationBoothLocations;

	public MapNavigationRouteView(Context context) {
		super(context);
		isSwitching = false;
		currentFavoriteNavigationPosition = 0;
		this.context = context;

		// The highlighted paint is built as a copy of pathPaint, so pathPaint must be initialised
		// first.
		initPathPaint();
		initHighlightedPathPaint();
		initVisitedPathPaint();
		initPointBitmaps();

		routeDrawer = new RouteDrawer(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		setMapRouteEdgesList(canvas);

		if (navigationEdges != null && navigationEdges.size() > 0) {

			// The current-position marker is shown only after the first step, and only when the
			// current step is a point step rather than a segment.
			if (getCurrentStep() != 0) {
				if (getCurrentStepEdge() != null && getCurrentStepEdge().isPoint()) {
					drawIcon(canvas, getCurrentEdge(), currentPoint, true);
				}
			}
			drawIcon(canvas, navigationEdges.get(navigationEdges.size() - 1), destinationPoint, true);
			drawIcon(canvas, navigationEdges.get(0), sourcePoint, false);
		}
	}

	/**
	 * Needs both vertices set. When switching with an existing route, it reverses the list and
	 * swaps each edge's ends instead of recomputing, so the route runs from the old end back to
	 * the old start. In both cases the steps are rebuilt from the resulting edges.
	 */
	public void preCalculatePath() {
		if (startVertex != null && endVertex != null) {

			if (isSwitching() && navigationEdges != null && navigationEdges.size() > 0) {
				Collections.reverse(navigationEdges);
				for (Edge edge : navigationEdges) {

					Vertex temp = edge.getDestination();
					edge.destination = edge.getSource();
					edge.source = temp;
				}
			} else {
				calculatePath();
			}

			stepEdges = makeStepEdges();
		}
	}

	public void setIsSwitching(boolean isSwitching) {
		this.isSwitching = isSwitching;
	}

	private boolean isSwitching() {
		return isSwitching;
	}

	public void reset() {
		removeEndAnnotation();
		removeStartAnnotation();
		setMapRouteEdgesList(null);

		endVertex = null;
		startVertex = null;

		if(navigationEdges != null) {
			navigationEdges.clear();
		}

		// While switching, the step and position are kept so the reversed route can reuse them.
		if (!isSwitching()) {
			setCurrentPosition(0);
			currentStep = 0;
		}

		invalidate();
	}

	public void setStartNode(Vertex vertex, String startBoothLocationUuid) {
		setCurrentPosition(0);
		currentStep = 0;

		// Outside switching, the old route is replaced by an empty list, so nothing is drawn until
		// preCalculatePath runs. While switching, the old edges are kept for preCalculatePath to
		// reverse.
		if (!isSwitching) {
			setNavigationEdges(new ArrayList<Edge>());
		}

		setStartBoothLocation(startBoothLocationUuid);

		this.startVertex = vertex;
		setStartVertex(vertex);
	}

	public void setEndNode(Vertex vertex, String endBoothLocationUuid) {
		setCurrentPosition(0);
		currentStep = 0;

		if (!isSwitching) {
			setNavigationEdges(new ArrayList<Edge>());
		}

		setEndBoothLocation(endBoothLocationUuid);

		this.endVertex = vertex;
		setEndVertex(vertex);
	}

	public Vertex getStartVertex() {
		return startVertex;
	}

	public Vertex getEndVertex() {
		return endVertex;
	}

	public void setStartBoothLocation(String startBoothLocationUuid) {
		this.startBoothLocationUuid = startBoothLocationUuid;
	}

	public void setEndBoothLocation(String endBoothLocationUuid) {
		this.endBoothLocationUuid = endBoothLocationUuid;
	}

	public String getStartBoothLocation() {
		return startBoothLocationUuid;
	}

	public String getEndBoothLocation() {
		return endBoothLocationUuid;
	}

	/**
	 * Requires a non-empty stepEdges. It stops at the last step and moves currentPosition to the
	 * navigation edge that the new step ends on.
	 */
	public Edge moveToNextStep() {
		if (currentStep < stepEdges.size() - 1) {
			currentStep += 1;
			setCurrentPosition(stepEdges.get(currentStep).getEdgeIndex());
		}
		return stepEdges.get(currentStep);
	}

	public Edge moveToPreviousStep() {
		if (currentStep > 0) {
			currentStep -= 1;
			setCurrentPosition(stepEdges.get(currentStep).getEdgeIndex());
		}
		return stepEdges.get(currentStep);
	}

	/**
	 * Jumps to the last step. If already there, it wraps back to step 0 without changing
	 * currentPosition.
	 */
	public Edge moveToLastStep() {
		if (currentStep < stepEdges.size() - 1) {
			currentStep = stepEdges.size() - 1;
			setCurrentPosition(stepEdges.get(currentStep).getEdgeIndex());
		} else {
			currentStep = 0;
		}
		return stepEdges.get(currentStep);
	}

	/**
	 * In favorites mode, on the last step of this route, the answer depends on the favorite index.
	 * With 4 favorites, size is 3, and only favorite position 2 returns false. Otherwise true
	 * means a later step exists in this route.
	 */
	public boolean hasNextStep() {
		boolean isLastStep;
		boolean hasNextStep = false;
		if (isFavoritesNavigationEnabled()) {
			isLastStep = (getCurrentStep() == getStepEdges().size() - 1);
			int size = getFavoriteNavigationBoothLocations().size() - 1;

			if (isLastStep) {
				return !(getCurrentStep() == getStepEdges().size() - 1 && getCurrentFavoriteNavigationPosition() == size - 1);
			}
		}

		if (getCurrentStep() < getStepEdges().size() - 1) {
			hasNextStep = true;
		}

		return hasNextStep;
	}

	/**
	 * True when a previous step exists in this route, or, in favorites mode, when on step 0 of a
	 * favorite that is not the first.
	 */
	public boolean hasPreviousStep() {
		boolean hasPreviousStep = false;

		if (isFavoritesNavigationEnabled()) {
			final boolean isFirstStep = getCurrentStep() == 0;
			if (isFirstStep && getCurrentFavoriteNavigationPosition() != 0) {
				hasPreviousStep = true;
			}
		}

		if (getCurrentStep() > 0) {
			hasPreviousStep = true;
		}

		return hasPreviousStep;
	}

	public boolean isFavoritesNavigationEnabled() {
		final ArrayList<String> boothLocationUuids = getFavoriteNavigationBoothLocations();
		return boothLocationUuids != null && boothLocationUuids.size() != 0;
	}

	/**
	 * Branch order matters: the last step is tested first. Because of that, in the stair branch
	 * currentStep + 1 is always a valid index into stepEdges. Step 0 normally has showRoute set,
	 * and so gets the plain overview. Later overview steps name the floor of their destination.
	 * stepText and iconName hold keys: the icon is looked up by field name in R.drawable, and the
	 * text goes through LocalizationManager.getString.
	 */
	public NavigationStep getNavigationStep() {
		NavigationStep step = new NavigationStep();
		String stepText = "map_step_origin";
		String iconName = "map_step_change_floor";

		if (stepEdges != null && currentStep == stepEdges.size() - 1) {
			String exhibitorName = NavigationUtils.getExhibitorTitleFromBoothLocationUuid(context, getEndBoothLocation());
			stepText = exhibitorName != null ? exhibitorName : "map_step_destination";
			iconName = "map_step_destination";
		} else if (currentStep > 0 && getCurrentStepEdge() != null && getCurrentStepEdge().getShowRoute()) {
			stepText = String.format(LocalizationManager.getString("map_step_floor_overview"), MapUtils.getFloorLabel(context, getCurrentStepEdge().getDestination().getLocationUuid()));
			iconName = "map_step_overview";
		} else if (getCurrentStepEdge() != null && getCurrentStepEdge().getShowRoute()) {
			stepText = "map_step_overview";
			iconName = "map_step_overview";
		} else if (currentStep > 1 && getCurrentStepEdge() != null && getCurrentStepEdge().isStartPoint()) {
			stepText = "map_step_floor_origin";
			iconName = "map_step_origin";
		} else if (getCurrentStepEdge() != null && getCurrentStepEdge().getDestination().nodeType.equals("stair")) {
			stepText = String.format(LocalizationManager.getString("map_step_change_floor"), MapUtils.getFloorLabel(context, stepEdges.get(currentStep + 1).getDestination().getLocationUuid()));
		} else if (getCurrentStepEdge() != null && getCurrentStepEdge().isStartPoint()) {
			iconName = "map_step_origin";
		} else {
			if (stepEdges != null && stepEdges.size() > 0 && navigationEdges != null) {
				if (stepEdges.get(currentStep).isPoint()) {
					// The turn is measured between the current edge and the next navigation edge.
					// For example, an angle of -30 gives "map_step_turn_slight_left", which serves
					// as both the icon and the text key.
					iconName = "map_step_turn_" + getDirection(getCurrentEdge(), (navigationEdges.get(currentPosition + 1)));
					stepText = iconName;
				} else {
					iconName = "map_step_straight";
					stepText = "map_step_go_straight";
				}
			} else {
				stepText = null;
				iconName = null;
			}
		}

		// If iconName is null or has no matching drawable, the exception is printed and the step
		// keeps no icon.
		try {
			Field field = R.drawable.class.getField(iconName);
			int bitmapId = field.getInt(null);
			step.setDrawableIcon(ContextCompat.getDrawable(context, bitmapId));

		} catch (Exception e) {
			e.printStackTrace();
		}

		step.setStepText(LocalizationManager.getString(stepText));
		return step;
	}

	public List<Edge> getNavigationEdges() {
		return navigationEdges;
	}

	public List<Edge> getStepEdges() {
		return stepEdges;
	}

	public Edge getCurrentStepEdge() {
		if (stepEdges != null && stepEdges.size() > currentStep) {
			return stepEdges.get(currentStep);
		}
		return null;
	}

	public Edge getCurrentEdge() {

		// Expects navigationEdges to be non-null; returns null when currentPosition is past the
		// end.
		if (navigationEdges.size() > getCurrentPosition()) {
			return navigationEdges.get(getCurrentPosition());
		}
		return null;
	}

	public int getCurrentStep() {
		return currentStep;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public int getCurrentFavoriteNavigationPosition() {
		return currentFavoriteNavigationPosition;
	}

	public void setCurrentFavoriteNavigationPosition(int currentFavoriteNavigationPosition) {
		this.currentFavoriteNavigationPosition = currentFavoriteNavigationPosition;
	}

	public ArrayList<String> getFavoriteNavigationBoothLocations() {
		return favoritesNavigationBoothLocations;
	}

	public void setFavoritesNavigationBoothLocations(ArrayList<String> favoritesNavigationBoothLocations) {
		this.favoritesNavigationBoothLocations = favoritesNavigationBoothLocations;
	}

	private void setNavigationEdges(List<Edge> navigationEdges) {
		this.navigationEdges = navigationEdges;
	}

	/**
	 * A missing list or an index at or past the size falls back to 0.
	 */
	private void setCurrentPosition(int position) {
		if (navigationEdges == null || position >= navigationEdges.size()) {
			this.currentPosition = 0;
		} else {
			this.currentPosition = position;
		}
	}

	public void setReaderView(ReaderView readerView) {
		this.readerView = readerView;
	}

	private void removeEndAnnotation() {
		endVertex = null;
	}

	private void removeStartAnnotation() {
		startVertex = null;
	}

	private void setMapRouteEdgesList(Canvas canvas) {
		if (canvas == null) {
			return;
		}
		if (navigationEdges != null && navigationEdges.size() > 0) {
			onlyDrawRoute(canvas);
		}
	}

	/**
	 * Later calls draw over earlier ones, so highlighted paths and step nodes end up on top.
	 * readerView must be set with setReaderView before a route is drawn.
	 */
	private void onlyDrawRoute(Canvas canvas) {
		routeDrawer.setVars(canvas, readerView.getCurrentFocusingRect());
		routeDrawer.createRoute();
		routeDrawer.drawVisitedPaths(visitedPathPaint);
		routeDrawer.drawUnvisitedPaths(pathPaint);
		routeDrawer.drawHighlightedPaths(highlightedPathPaint);
		routeDrawer.drawStepNodes(generalPoint);
	}

	private void setStartVertex(Vertex startVertex) {
		this.startVertex = startVertex;
	}

	private void setEndVertex(Vertex endVertex) {
		this.endVertex = endVertex;
	}

	/**
	 * Set by calculatePath when the shortest-path lookup leaves no edges.
	 */
	public boolean routeNotFound = false;

	private void calculatePath() {
		routeNotFound = false;

		if (startVertex != null && endVertex != null) {
			TimeWatch w = TimeWatch.start();
			// Null entries are removed from the returned edge list. If the lookup returns null,
			// navigationEdges stays as it was, normally the empty list set by setStartNode.
			ShortestPath shortestPath = MapNavigationManager.getInstance(context).getShortestPath(startVertex, endVertex);

			if (shortestPath != null) {
				ArrayList<Edge> shortestPathEdges = shortestPath.getEdgesList();
				shortestPathEdges.removeAll(Collections.singleton(null));
				setNavigationEdges(shortestPathEdges);
			}
			w.printTime("Finish calculate Shortest Path");

			if (navigationEdges == null || navigationEdges.size() == 0) {
				routeNotFound = true;
			} else {
				directEdges();
			}
		}
		// postInvalidate queues a redraw on the UI thread and may be called from this worker
		// thread.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				postInvalidate();
			}
		});
		thread.start();
	}

	/**
	 * Tracks the current endpoint (x2, y2), starting at the start vertex. An edge whose source
	 * matches is kept and the endpoint moves to its destination. An edge whose destination matches
	 * is flipped and the endpoint moves to its old source. An edge matching neither is left as is
	 * and the endpoint stays put. Coordinates are compared with exact float equality after
	 * parsing.
	 */
	private void directEdges() {
		// Orient each edge so that it starts where the previous one ended, beginning at the start vertex
		if (startVertex != null) {
			float x2 = Float.parseFloat(startVertex.getXNormalized());
			float y2 = Float.parseFloat(startVertex.getYNormalized());

			for (Edge edge : navigationEdges) {
				float x0 = Float.parseFloat(edge.getSource().getXNormalized());
				float y0 = Float.parseFloat(edge.getSource().getYNormalized());

				float x1 = Float.parseFloat(edge.getDestination().getXNormalized());
				float y1 = Float.parseFloat(edge.getDestination().getYNormalized());

				if (x0 == x2 && y0 == y2) {
					x2 = x1;
					y2 = y1;
				} else if (x1 == x2 && y1 == y2) {
					Vertex temp = edge.getSource();
					edge.source = edge.getDestination();
					edge.destination = temp;

					x2 = x0;
					y2 = y0;
				}
			}
		}
	}

	/**
	 * Segment steps whose calculateDistance is at or below this value are dropped; the point step
	 * at their end is still added.
	 */
	private static final float MINIMUM_DISTANCE_BETWEEN_STEPS = 0.012f;

	/**
	 * Starts with an overview step and a start-point step built from the first edge. A step
	 * boundary falls at the last edge, at any edge ending on a stair, or where PathMath reports a
	 * direction change to the next edge. The i == size - 1 test comes first, so i + 1 is never
	 * read past the end. Example: three edges with a turn after edge 1 give overview, start,
	 * segment to edge 1, point 1, segment to edge 2, point 2.
	 */
	private List<Edge> makeStepEdges() {
		List<Edge> stepEdges = new ArrayList<>();

		if (navigationEdges != null && navigationEdges.size() > 0) {

			Edge sourcePoint = Edge.makeSourcePoint(navigationEdges.get(0));

			sourcePoint.setShowRoute(true);
			sourcePoint.setEdgeIndex(0);
			stepEdges.add(sourcePoint);

			Edge sourcePoint2 = Edge.makeSourcePoint(sourcePoint);
			sourcePoint2.setShowRoute(false);
			sourcePoint2.setIsStartPoint(true);
			stepEdges.add(sourcePoint2);

			Vertex lastSource = sourcePoint2.getSource();
			String currentLocation = sourcePoint2.getSource().getLocationUuid();

			for (int i = 0; i < navigationEdges.size(); i++) {
				Edge edge = navigationEdges.get(i);

				if (i == navigationEdges.size() - 1 || edge.getDestination().nodeType.equals("stair") || PathMath.isDirectionChange(edge, navigationEdges.get(i + 1))) {

					Edge linearEdge = new Edge();
					linearEdge.source = lastSource;
					linearEdge.destination = edge.getDestination();
					linearEdge.setEdgeIndex(i);

					float distanceBetweenSteps = linearEdge.calculateDistance();
					if (distanceBetweenSteps > MINIMUM_DISTANCE_BETWEEN_STEPS) {
						stepEdges.add(linearEdge);
					}
					// When the boundary reaches a different location, an extra overview step is
					// inserted before the point step.
					if (!currentLocation.equals(edge.getDestination().getLocationUuid())) {
						Edge destinationPointStep = Edge.makeDestinationPoint(edge);
						destinationPointStep.setShowRoute(true);
						destinationPointStep.setEdgeIndex(i);
						stepEdges.add(destinationPointStep);
					}
					Edge destinationPointStep = Edge.makeDestinationPoint(edge);
					destinationPointStep.setEdgeIndex(i);
					// A point step reached by a stair-to-stair edge is marked as a start point,
					// which getNavigationStep treats as a floor origin.
					if (edge.getSource().nodeType.equals("stair") && edge.getDestination().nodeType.equals("stair")) {
						destinationPointStep.setIsStartPoint(true);
					}
					stepEdges.add(destinationPointStep);

					lastSource = edge.getDestination();
					currentLocation = edge.getDestination().getLocationUuid();
				}
			}
		}

		return stepEdges;
	}

	final String STRAIGHT = "straight";
	final String SLIGHT_LEFT = "slight_left";
	final String LEFT = "left";
	final String SHARP_LEFT = "sharp_left";

	final String SLIGHT_RIGHT = "slight_right";
	final String RIGHT = "right";
	final String SHARP_RIGHT = "sharp_right";

	/**
	 * Negative angles are left turns and positive angles are right turns. Exactly ±25 counts as
	 * straight, 45 counts as right, and 135 or more counts as sharp right. For example, 30 gives
	 * slight_right and -140 gives sharp_left.
	 */
	private String getDirection(Edge segment1, Edge segment2) {

		String direction = STRAIGHT;
		double angle = PathMath.getAngle(segment1, segment2);

		if (angle < -135) {
			direction = SHARP_LEFT;
		} else if (angle < -45) {
			direction = LEFT;
		} else if (angle < -25) {
			direction = SLIGHT_LEFT;
		} else if (angle <= 25) {
			direction = STRAIGHT;
		} else if (angle < 45) {
			direction = SLIGHT_RIGHT;
		} else if (angle < 135) {
			direction = RIGHT;
		} else {
			direction = SHARP_RIGHT;
		}

		return direction;
	}

	/**
	 * Draws the route as dots: a 3dp circle stamped every 7dp along the path.
	 */
	private void initPathPaint() {
		pathPaint = new Paint();
		pathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		pathPaint.setColor(0xFF3750F6);
		pathPaint.setStrokeWidth(convertUnit(context, 5));
		Path circle = new Path();
		circle.addCircle(0, 0, convertUnit(context, 3), Path.Direction.CW);
		pathPaint.setPathEffect(new PathDashPathEffect(circle, convertUnit(context, 7), 0, PathDashPathEffect.Style.TRANSLATE));
	}

	private void initHighlightedPathPaint() {
		highlightedPathPaint = new Paint(pathPaint);
		highlightedPathPaint.setColor(0xFFF47E00);
	}

	private void initVisitedPathPaint() {
		visitedPathPaint = new Paint();
		visitedPathPaint.setStyle(Paint.Style.STROKE);
		visitedPathPaint.setColor(0xFF3750F6);
		visitedPathPaint.setStrokeWidth(convertUnit(context, 3));
	}

	private void initPointBitmaps() {
		generalPoint = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_general_point);
		currentPoint = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_current_point);
		sourcePoint = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_origin_point);
		destinationPoint = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_destination_point);
	}

	/**
	 * Only draws when the edge's destination has the same location as the current step's
	 * destination; this check also applies to the source icon. The bitmap is centred on the
	 * vertex: for example, x 0.5 in a 1000px-wide view with a 40px icon is drawn at 480.
	 */
	private void drawIcon(Canvas canvas, Edge edge, Bitmap point, boolean destination) {
		if (edge == null) {
			return;
		}

		float fx, fy;
		if (getCurrentStepEdge() == null || !getCurrentStepEdge().getDestination().getLocationUuid().equals(edge.getDestination().getLocationUuid())) {
			return;
		}

		Vertex vertex;
		if (destination) {
			vertex = edge.getDestination();
		} else {
			vertex = edge.getSource();
		}

		fx = Float.parseFloat(vertex.getXNormalized());
		fy = Float.parseFloat(vertex.getYNormalized());

		fx = fx * width;
		fy = fy * height;

		canvas.drawBitmap(point, fx - (point.getWidth() / 2), fy - (point.getHeight() / 2), null);
	}

	private float convertUnit(Context context, int dp) {
		return Utils.dpToPx(dp, context);
	}
}
