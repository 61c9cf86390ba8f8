/*
 * Draws an augmented-reality layer over the camera view: place markers, route markers, route
 * segments, a target or home icon, direction arrows, a compass needle and status circles. Each
 * item is placed on screen from its bearing relative to the camera heading and its distance from
 * the activity's last known location. updateLocation and the status, sensor and provider callbacks
 * call refresh, and redraw does a lighter version of it. When the activity reports its map ready,
 * these recompute rotated bitmaps, marker screen points and route paths into fields, then
 * invalidate so onDraw paints that cached state. Touching a visible marker selects it and reports
 * the place back to the activity.
 */
package com.garlavan.android.guardianangel.guideme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.garlavan.android.guardianangel.guardianangelservice.GuardianAngelService;
import com.garlavan.android.guardianangel.guardianangelservice.GuardianAngelService.NavigationState;
import com.garlavan.android.guardianangel.guardianangelservice.Place;
import com.garlavan.android.guardianangel.guardianangelservice.RoutePoint;
import com.garlavan.android.guardianangel.guideme.GuideMeActivity.MapMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * Augmented reality overlay view for the GuideMe feature.
 */
public class GuideMeOverlayView extends View {

    /**
     * Source of all heading, pitch, location, navigation-state, route and marker data, and target
     * of the marker-selection callback; every refresh and draw reads it, so it must be set before
     * either runs.
     */
    GuideMeActivity activity;

    /**
     * Decoded once in the constructor and never changed; the rotated copies below are new bitmaps
     * drawn from these.
     */
    private Bitmap compassNeedleBitmap;
    private Bitmap arrowBitmap;
    /**
     * Stays null until the first rotateArrow call whose conditions hold; after that a failed
     * condition keeps the last built bitmap. projectToScreen subtracts its height, so its presence
     * shifts every projected y.
     */
    private Bitmap rotatedArrow;
    private Bitmap rotatedCompassNeedle;
    private Bitmap targetBitmap;
    private Bitmap homeBitmap;

    /**
     * Several paints are shared between draw steps and change color, alpha or text size during
     * onDraw, so each text draw sets its own size just before drawing.
     */
    private Paint gridPaint;
    private Paint bitmapPaint;
    private Paint distanceTextPaint;
    private Paint markerTextPaint;
    private Paint markerPaint;
    private Paint circlePaint;
    private Paint fillPaint;

    /**
     * Metres and radians from the last location to the navigation target, and below to home, as
     * computed in updateLocation; they keep their previous values whenever the location or the
     * destination is null.
     */
    private double navDistance;
    private double navBearing;
    private double homeDistance;
    private double homeBearing;
    private boolean showHome = false;
    /**
     * Base label size in pixels; labelTextSize keeps distance-scaled sizes between a quarter of it
     * and this value.
     */
    private int textSize;
    /**
     * Full fields of view in radians, defaulting to 90 degrees; visibility tests accept bearings
     * within plus or minus half of horizontalFov, and the projection and span formulas scale by
     * them.
     */
    private double horizontalFov = Math.PI / 2;
    private double verticalFov = Math.PI / 2;
    
    /**
     * Takes the full horizontal angle in radians; with the default of PI/2 a marker is visible
     * within 45 degrees either side of the heading.
     */
    public void setHorizontalFov(double feildOfView) {
        this.horizontalFov = feildOfView;
    }
    
    /**
     * Takes the full vertical angle in radians, used by projectToScreen, verticalSpan and
     * markerHeight.
     */
    public void setVerticalFov(double feildOfView) {
        this.verticalFov = feildOfView;
    }

    /**
     * Only onDraw reads this flag, and nothing here invalidates, so the change shows on the next
     * draw.
     */
    public void setShowHome(boolean showHome) {
        this.showHome = showHome;
    }
   

    /**
     * Loads the bitmaps and prepares the paints; the activity is stored before any method that
     * reads it can run.
     */
    public GuideMeOverlayView(Context context, GuideMeActivity activity) {
        super(context);

        textSize = context.getResources().getDimensionPixelSize(R.dimen.text_size);

        this.activity = activity;

        arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
        // Radii come from the arrow size with integer division: a 64 by 64 arrow gives (64 + 64) /
        // 4 = 32 here and (64 + 64) / 6 = 21 below.
        largeCircleRadius = (arrowBitmap.getWidth() + arrowBitmap.getHeight()) / 4;
        smallCircleRadius = (arrowBitmap.getWidth() + arrowBitmap.getHeight()) / 6;

        compassNeedleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_needle);
        targetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.target);
        homeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home);

        bitmapPaint = new Paint();

        markerPaint = new Paint();
        // Starting alpha only; onDraw overwrites it for each perspective marker by distance.
        markerPaint.setAlpha(192);

        pathArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.path_arrow);
        routePaint = new Paint();
        routePaint.setDither(true);
        // Half-transparent red fill and stroke for the route ribbons built in buildRoutePaths.
        routePaint.setColor(Color.argb(128, 255, 0, 0));
        routePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        routePaint.setStrokeJoin(Paint.Join.ROUND);
        routePaint.setStrokeCap(Paint.Cap.ROUND);
        routePaint.setAntiAlias(true);
        routePaint.setStrokeWidth(6f);

        // Its initial color is overwritten in onDraw, which reuses this paint for the activity
        // circle, the category circle and the accuracy band.
        activityPaint = new Paint();
        activityPaint.setDither(true);
        activityPaint.setColor(Color.argb(128, 255, 0, 0));
        activityPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        activityPaint.setStrokeJoin(Paint.Join.ROUND);
        activityPaint.setStrokeCap(Paint.Cap.ROUND);
        activityPaint.setStrokeWidth(3f);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(0xee4d2eff);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        // Rings the selected marker in both drawing modes.
        circlePaint.setColor(getResources().getColor(R.color.UserActivityLevelHighCurrent));
        circlePaint.setStrokeWidth(getResources().getDimension(R.dimen.action_mode_border_size));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xff00ffff);
        fillPaint.setARGB(128, 255, 255, 0);

        distanceTextPaint = new Paint();

        distanceTextPaint.setARGB(128, 0, 0, 255);
        distanceTextPaint.setTextSize(textSize);
        distanceTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        markerTextPaint = new Paint();

        markerTextPaint.setARGB(128, 0, 0, 192);
        markerTextPaint.setTextSize(textSize);
        markerTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    /**
     * The sum is treated as radians, since it is subtracted from bearings that bearingTo and
     * updateLocation convert from degrees.
     */
    private double getHeading() {
        // Every relative bearing in this view uses this sum, so changing the camera pitch shifts all
        // of them.
        return activity.getCameraHeading() + activity.getCameraPitch();
    }
    
    /**
     * These helpers ask the activity on every call and cache nothing in the view.
     */
    private Location getHomeLocation() {
        return activity.getHomeLocation();
    }
    
    private NavigationState getNavigationState() {
        return activity.getNavigationState();
    }
    
    private double getCameraPitch() {
        return activity.getCameraPitch();
    }

    private List<RoutePoint> getRoutePoints() {
        return activity.getRoutePoints();
    }

    private Location getTargetLocation() {
        return activity.getTargetLocation();
    }

    /**
     * Builds a fresh ARGB_8888 copy of the arrow rotated about its center by the angle from the
     * heading to the target bearing, or to the home bearing in any state other than navigation on.
     * Example: heading 0.5 rad and navBearing 1.0 rad give 0.5 rad, about 28.6 degrees clockwise
     * on the canvas.
     */
    private void rotateArrow() {
        if (getNavigationState() == NavigationState.NavigationStateNavigationOn ) {
            // Needs an active route, a last location and a target; otherwise the previous bitmap,
            // or null, remains.
            if (activity.isRouteActive() && GuideMeActivity.getLastLocation() != null && getTargetLocation() != null) {
                rotatedArrow = Bitmap.createBitmap(arrowBitmap.getWidth(), arrowBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rotatedArrow);
                canvas.rotate((float) Math.toDegrees(angleDifference(getHeading(), navBearing)), arrowBitmap.getWidth() / 2, arrowBitmap.getHeight() / 2);
                canvas.drawBitmap(arrowBitmap, 0, 0, null);
            }
        } else {
            // Covers every other state, including navigation off and navigation to home, and needs
            // both a location and a home location.
            if (GuideMeActivity.getLastLocation() != null && getHomeLocation() != null) {
                rotatedArrow = Bitmap.createBitmap(arrowBitmap.getWidth(), arrowBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rotatedArrow);
                canvas.rotate((float) Math.toDegrees(angleDifference(getHeading(), homeBearing)), arrowBitmap.getWidth() / 2, arrowBitmap.getHeight() / 2);
                canvas.drawBitmap(arrowBitmap, 0, 0, null);
            }
        }
    }

    /**
     * Farthest visible marker distance; refresh and onDraw each reset it to 0 before scanning
     * markers.
     */
    private double maxDistance = 0;

    /**
     * Metres from the projected location to nextRoutePoint, drawn beside the path arrow.
     */
    private double nextDistance = 0;
    
    /**
     * Running distance along the route, starting with the distance to the first drawn point; its
     * final value is drawn beside the main arrow.
     */
    private double routeDistance = 0;
    
    /**
     * Parallel lists: entry k of labelPaths belongs to entry k of routePaths. After a full build,
     * routeDistances holds the distance to the starting point followed by one running total per
     * drawn segment, so it has one more entry than routePaths.
     */
    private ArrayList<Path> routePaths = new ArrayList<Path>();
    private ArrayList<Path> labelPaths = new ArrayList<Path>();

    private ArrayList<Double> routeDistances = new ArrayList<Double>();

    private Bitmap rotatedPathArrow;
    private Bitmap pathArrowBitmap;
    private Paint routePaint;
    private Paint activityPaint;

    // bearing of the next route point relative to the heading
    private double pathArrowBearing = 0;

    /**
     * Point where path building starts; unlike nextRoutePoint it is not reset at the start of each
     * build, so it keeps its last value when no segment is found.
     */
    private RoutePoint currentRoutePoint;

    /**
     * Reset to null on every build and set only when a candidate is found; rotatePathArrow and the
     * next-distance text in onDraw both require it.
     */
    private RoutePoint nextRoutePoint;

    /**
     * Finds, among route points in front of the view, the nearest one and the nearest one outside
     * the location's accuracy. It steps back to a point behind the viewer, then walks forward,
     * building a screen-space ribbon, a label line and a running distance for each segment whose
     * end lies in front.
     */
    private void buildRoutePaths() {
        RoutePoint nearestRoutePoint = null;
        nextRoutePoint = null;
        // The lists are cleared only inside this guard, so with no location or fewer than two
        // route points the previous build stays in place; onDraw draws paths only when there are
        // at least two route points.
        if (getRoutePoints() != null && GuideMeActivity.getLastLocation() != null && getRoutePoints().size() > 1) {
            // keep all paths updated in ARVIew
            routePaths.clear();
            labelPaths.clear();
            routeDistances.clear();

            // get projected location from current line of sight
            Location location = GuideMeActivity.getLastLocation();
            // The copy constructor keeps the reading's accuracy, which the next-point filter below
            // reads.
            Location projectedCurrentLocation = new Location(location);
            double distance = 0.05;
            double bearing = getHeading() - Math.PI/2;
            double dx = distance * Math.cos(bearing);
            double dy = distance * Math.sin(bearing);
            double dlng = Math.toDegrees(dx / 6370973.27862);
            double dlat = Math.toDegrees(dy / (Math.cos(location.getLongitude()) * 6370973.27862));
            projectedCurrentLocation.setLatitude(location.getLatitude() + dlat);
            projectedCurrentLocation.setLongitude(location.getLongitude() + dlng);

            projectedCurrentLocation.distanceTo(location);
            // Both thresholds start at the distance to the target, so only points nearer than the
            // target qualify. With a null target distanceBetween returns 0, no point qualifies,
            // and the cleared lists stay empty.
            double nearestRoutePointDistance = distanceBetween(projectedCurrentLocation, getTargetLocation());
            double nextRoutePointDistance = nearestRoutePointDistance;
            RoutePoint nextCandidate = null;
            int i = 0;
            // Stays -1 until a nearest point is found; i counts every point, behind or in front,
            // so the index matches getRoutePoints().get.
            int nearestRoutePointIndex = -1;

            //iterate route points and find the nearest one
            for (RoutePoint point : getRoutePoints()) {
                double pointDistance = distanceTo(projectedCurrentLocation, point.getPosition());
                // check the line of sight - we only want points and paths in front of us
                double d = angleDifference(getHeading(), bearingTo(projectedCurrentLocation, point.getPosition()));
                // Points within 90 degrees either side of the heading count as in front; the rest
                // are ignored for both choices.
                if (Math.abs(d) < Math.PI / 2) {
                    if (pointDistance < nearestRoutePointDistance) {
                        nearestRoutePointIndex = i;
                        nearestRoutePointDistance = pointDistance;
                        nearestRoutePoint = point;
                    }
                    // The next point must also be at least max(accuracy, 15) metres away. An
                    // accuracy of 8 gives 15 m, 30 gives 30 m, and a location without accuracy
                    // reports 0 and so gives 15 m.
                    if (pointDistance < nextRoutePointDistance
                            && pointDistance >= Math.max(projectedCurrentLocation.getAccuracy(), 15.0)) {
                        nextRoutePointDistance = pointDistance;
                        nextCandidate = point;
                    }
                }
                i = i + 1;
            }

            // Both choices are needed; otherwise the lists stay empty and nextRoutePoint stays
            // null.
            if (nearestRoutePoint != null && nextCandidate != null) {

                nextRoutePoint = nextCandidate;
                currentRoutePoint = nearestRoutePoint;

                // step back along the route while the current point is still in front of us
                double initialCurrentBearingDiff = angleDifference(getHeading(), bearingTo(projectedCurrentLocation, currentRoutePoint.getPosition()));
                // Example: if the nearest point is index 5 and index 4 is also in front but index
                // 3 is behind, drawing starts at index 3. The loop also stops at index 0, so the
                // start may still be in front.
                while (Math.abs(initialCurrentBearingDiff) < (Math.PI / 2.0)
                        && nearestRoutePointIndex > 0) {
                    currentRoutePoint = getRoutePoints().get(--nearestRoutePointIndex);
                    initialCurrentBearingDiff = angleDifference(getHeading(), bearingTo(projectedCurrentLocation, currentRoutePoint.getPosition()));
                }

                // we're at then end of the line, so no navigation possible
                
                if (this.currentRoutePoint == null || nextRoutePoint == null) {
                    return;
                }

                // start of the segment currently being built
                RoutePoint segmentStart = currentRoutePoint;

                // Seeds routeDistance and the first routeDistances entry with the straight
                // distance to the starting point.
                double currentDistance = distanceTo(projectedCurrentLocation, currentRoutePoint.getPosition());
                nextDistance = distanceTo(projectedCurrentLocation, nextRoutePoint.getPosition());
                routeDistance = currentDistance;
                routeDistances.add(routeDistance);

                //recalculate some relevant variables
                final double navBearingDiff = angleDifference(getHeading(), bearingTo(projectedCurrentLocation, nextRoutePoint.getPosition()));
                pathArrowBearing = navBearingDiff;

                // calculate size and position of arrows
                final double currentBearing = angleDifference(getHeading(), bearingTo(projectedCurrentLocation, currentRoutePoint.getPosition()));
                // Screen position and ribbon half-sizes at the starting point; these become the
                // near end of the first segment.
                Point currentScreenPoint = projectToScreen(currentBearing, getCameraPitch(), currentDistance);
                float currentPointY = currentScreenPoint.y;
                float currentPointX = currentScreenPoint.x;
                // UNIT_SCALE gives the ribbon's half-thickness in metres, so its on-screen size
                // shrinks as distance grows.
                float currentPathHeightHalf = (float) verticalSpan(UNIT_SCALE, currentDistance);
                float currentPathWidthHalf = (float) horizontalSpan(UNIT_SCALE, currentDistance);

                // indexOf matches with equals and returns the first match, so with duplicate
                // points the walk starts from the earliest equal entry.
                final int j = getRoutePoints().indexOf(currentRoutePoint);
                for (int i2 = j + 1; i2 < getRoutePoints().size(); i2++) {

                    RoutePoint nextPoint = getRoutePoints().get(i2);

                    // Skips null entries; if the list ends first, the check below returns and
                    // keeps the segments already built.
                    while (nextPoint == null) {
                        i2++;
                        if (i2 < getRoutePoints().size()) {
                            nextPoint = getRoutePoints().get(i2);
                        } else {
                            break;
                        }
                    }

                    if (nextPoint == null) {
                        return;
                    }

                    // calculate size and position of arrows
                    final double nextBearing = angleDifference(getHeading(), bearingTo(projectedCurrentLocation, nextPoint.getPosition()));
                    final double nextDistancePathToStep = distanceTo(projectedCurrentLocation, nextPoint.getPosition());
                    Point nextScreenPoint = projectToScreen(nextBearing, getCameraPitch(), nextDistancePathToStep);
                    float nextPointY = nextScreenPoint.y;
                    float nextPointX = nextScreenPoint.x;
                    float nextPathHeightHalf = (float) verticalSpan(UNIT_SCALE, nextDistancePathToStep);
                    float nextPathWidthHalf = (float) horizontalSpan(UNIT_SCALE, nextDistancePathToStep);

                    // Only the end point has to be in front; the start may be behind the viewer
                    // and project off-screen.
                    if (Math.abs(nextBearing) < (Math.PI / 2.0)) { // only segments in front of us
                        // Each quadTo puts its control point on its own start or end, so every
                        // edge is straight. The outline runs down the start's left side, across to
                        // the end's lower-left, diagonally to the end's upper-right, back to the
                        // start's upper-right, then closes.
                        Path path = new Path();
                        path.moveTo(currentPointX - currentPathWidthHalf, currentPointY - currentPathHeightHalf);
                        path.quadTo(currentPointX - currentPathWidthHalf, currentPointY + currentPathHeightHalf, currentPointX - currentPathWidthHalf, currentPointY + currentPathHeightHalf);
                        path.quadTo(currentPointX - currentPathWidthHalf, currentPointY + currentPathHeightHalf, nextPointX - nextPathWidthHalf, nextPointY + nextPathHeightHalf);
                        path.quadTo(nextPointX - nextPathWidthHalf, nextPointY + nextPathHeightHalf, nextPointX - nextPathWidthHalf, nextPointY + nextPathHeightHalf);
                        path.quadTo(nextPointX - nextPathWidthHalf, nextPointY + nextPathHeightHalf, nextPointX + nextPathWidthHalf, nextPointY - nextPathHeightHalf);
                        path.quadTo(nextPointX + nextPathWidthHalf, nextPointY - nextPathHeightHalf, currentPointX + currentPathWidthHalf, currentPointY - currentPathHeightHalf);
                        path.lineTo(currentPointX - currentPathWidthHalf, currentPointY - currentPathHeightHalf);
                        // draw current point
                        float pointHeight = (float) verticalSpan(4, nextDistancePathToStep);
                        float pointWidth = (float) horizontalSpan(4, nextDistancePathToStep);
                        path.addOval(new RectF(
                                currentPointX - (pointWidth / 2.0f),
                                currentPointY + (pointHeight / 2.0f),
                                currentPointX + (pointWidth / 2.0f),
                                currentPointY - (pointHeight / 2.0f)
                                ), Path.Direction.CW);
                        // rectangle around Current Point
                        if (nextPoint.getIndex() < 0 ) {
                            float rectWidth =  (float) markerHeight(4, nextDistancePathToStep);
                            float rectHeight =  (float) markerWidth(0.2, nextDistancePathToStep);
                            path.addRect(new RectF(
                                    currentPointX - (rectHeight / 2.0f),
                                    currentPointY,
                                    currentPointX + (rectHeight / 2.0f),
                                    currentPointY - rectWidth
                                    ), Path.Direction.CW);
                            // Arrow towards Next Point
                            float arrowHeight = (float) markerWidth(1.5, nextDistancePathToStep);
                            float arrowWidth = (float) markerHeight(0.3, nextDistancePathToStep);
                            // convert length and angle to cartesian coords
                            double angle = Math.atan2(nextPointX - currentPointX, nextPointY - currentPointY);
                            double length = arrowHeight;
                            int xOffset = (int)(Math.sin(angle) * length);
                            int yOffset = (int)(Math.cos(angle) * length);
                            path.addRect(new RectF(
                                    currentPointX,
                                    currentPointY - rectWidth + arrowWidth,
                                    currentPointX + xOffset,
                                    currentPointY - rectWidth + (2f * arrowWidth)
                                    ), Path.Direction.CW);
                        }
                        routePaths.add(path);

                        // make a path for the label text of this path
                        Path labelPath = new Path();
                        labelPath.moveTo(currentPointX, currentPointY);
                        labelPath.lineTo(currentPointX + ((textSize * 10)), currentPointY);
                        labelPaths.add(labelPath);
                        // The route distance adds the ground length between consecutive points,
                        // starting from the distance to the segment's start. Hidden segments below
                        // still count toward it.
                        routeDistance += routeSegmentLength(segmentStart.getPosition(), nextPoint.getPosition());
                        routeDistances.add(routeDistance);
                    } else {
                        routeDistance += routeSegmentLength(segmentStart.getPosition(), nextPoint.getPosition());
                    }

                    // The end point always becomes the next segment's start, even when this
                    // segment was not drawn, so a drawn segment after a hidden one begins at the
                    // hidden point's screen position.
                    currentPointY = nextPointY;
                    currentPointX = nextPointX;
                    currentPathWidthHalf = nextPathWidthHalf;
                    currentPathHeightHalf = nextPathHeightHalf;
                    segmentStart = nextPoint;
                }
            }
        }


    }

    /**
     * Must run after buildRoutePaths, which sets nextRoutePoint and pathArrowBearing; refresh and
     * redraw both keep that order. When the conditions fail, the last rotated bitmap stays.
     */
    private void rotatePathArrow() {
        if (getNavigationState() != NavigationState.NavigationStateNavigationOff
                &&  GuideMeActivity.getLastLocation() != null && nextRoutePoint != null) {
            rotatedPathArrow = Bitmap.createBitmap(pathArrowBitmap.getWidth(), pathArrowBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rotatedPathArrow);
            canvas.rotate((float) Math.toDegrees(pathArrowBearing), pathArrowBitmap.getWidth() / 2, pathArrowBitmap.getHeight() / 2);
            canvas.drawBitmap(pathArrowBitmap, 0, 0, null);
        }
    }

    /**
     * Runs only once the activity's map is ready. Place markers are projected after rotateArrow
     * because projectToScreen subtracts the rotated arrow's height. Route markers and the path
     * arrow follow buildRoutePaths, and invalidate comes last so onDraw sees everything.
     */
    private void refresh() {
        if (isReady()) {
            // rotate the compass needle against the heading
            rotatedCompassNeedle = Bitmap.createBitmap(compassNeedleBitmap.getWidth(), compassNeedleBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rotatedCompassNeedle);
            // Rotating by the negative heading keeps the needle fixed against the turning view; a
            // heading of 0.5 rad turns it about 28.6 degrees counter-clockwise.
            canvas.rotate((float) -Math.toDegrees(getHeading()), compassNeedleBitmap.getWidth() / 2, compassNeedleBitmap.getHeight() / 2);
            canvas.drawBitmap(compassNeedleBitmap, 0, 0, null);
    
            rotateArrow();
            
            maxDistance = 0;
    
            //iterate markers and update marker view based on bearing and distance
            for (MapMarker marker : GuideMeActivity.getSortedMarkers(true)) {
                final double bearing = angleDifference(getHeading(), bearingTo(GuideMeActivity.getLastLocation(), marker.getPosition()));
                final double distance = distanceTo(GuideMeActivity.getLastLocation(), marker.getPosition());
                
    
                // With the default 90-degree field, a marker at 0.6 rad is visible and one at 0.9
                // rad is hidden.
                if (bearing >= -horizontalFov / 2 && bearing <= horizontalFov / 2) { // visible
                    if (distance > maxDistance) {
                        maxDistance = distance;
                    }
    
                    // Icon size is the on-screen width of 10 m at that distance, with a floor of
                    // 10 px. Example: width 1080 px, default field, 100 m gives sin(atan2(10,
                    // 100)) ≈ 0.0995, so about 107 px.
                    int containingWidth = (int) Math.max(markerWidth(10, distance), 10);
                    int containingHeight = containingWidth;
    
                    // A new scaled bitmap is made for every visible marker on every refresh and
                    // handed to the marker for drawing.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(marker.getIcon(), containingWidth, containingHeight, false);
    
                    Point screenPoint = projectToScreen(bearing, getCameraPitch(), distance);
    
                    marker.setIconFull(scaledBitmap);
                    marker.visible = true;
                    marker.screenPoint = screenPoint;
                    marker.fallbackWidth = containingWidth;
                    marker.fallbackHeight = containingHeight;
                } else {
                    // A hidden marker keeps its old screen point, but drawing and touch handling
                    // both skip markers that are not visible.
                    marker.visible = false;
                }
            }
    
            buildRoutePaths();
            updateNearbyMarkers();
            rotatePathArrow();
    
            invalidate();
        }
     }

    private MapMarker selectedMarker;
    /**
     * Mark a place's icon as selected
     */
    public void selectPlace(Place place) {
        // Clears the old selection first. A null place leaves nothing selected, and a place with
        // no matching marker leaves selectedMarker null. Matching relies on MapMarker.equals
        // accepting a Place.
        if (selectedMarker != null) {
            selectedMarker.selected = false;
        }
        if (place != null) {
            MapMarker _selectedMarker = null;
            if (GuideMeActivity.getSortedMarkers(false) != null) {
                for (MapMarker marker : GuideMeActivity.getSortedMarkers(false)) {
                    if (marker.equals(place)) {
                        _selectedMarker = marker;
                        break;
                    }
                }
            }
            selectedMarker = _selectedMarker;

            if (selectedMarker != null) {
                selectedMarker.selected = true;
            }
        }
        
        invalidate();
    }

    /**
     * Location.bearingTo returns degrees, so the bearings are converted to radians here; 90
     * degrees becomes PI/2. A null home or target leaves the matching pair unchanged, and refresh
     * runs in every case.
     */
    public void updateLocation() {
        if (GuideMeActivity.getLastLocation() != null && getHomeLocation() != null) {
            this.homeDistance = distanceBetween(GuideMeActivity.getLastLocation(), getHomeLocation());
            this.homeBearing = (GuideMeActivity.getLastLocation().bearingTo(getHomeLocation()) * Math.PI) / 180.0;
        }

        if (GuideMeActivity.getLastLocation() != null && getTargetLocation() != null) {
            this.navDistance = distanceBetween(GuideMeActivity.getLastLocation(), getTargetLocation());
            this.navBearing = (GuideMeActivity.getLastLocation().bearingTo(getTargetLocation()) * Math.PI) / 180.0;
        }
        

        refresh();
    }

    /**
     * Returns the on-screen height in pixels of an object of the given size
     * at the given distance.
     */
    public double verticalSpan(double markerHeight, double distance) {
        // At distance 0 the span is the full view height. Otherwise it maps the angle atan2(7.5,
        // d) at the far edge, distance + size/2, and at the near edge, distance - size/2, through
        // a cosine scale, and returns the difference. Example: size 1, distance 10, 90-degree
        // field, 1000 px height gives about 364 - 266 = 98 px.
        if (distance == 0) {
            return getHeight();
        }
        double noneLinearFunction = (Math.PI - verticalFov) / 2;
        double distanceVerticallyOffset = markerHeight / 2;
        double modifiedDistance = distance - distanceVerticallyOffset;
        double y = ((Math.sin(Math.PI / 2.0 - Math.atan2(7.5, modifiedDistance)) - Math.sin(noneLinearFunction)) / (Math.sin(Math.PI / 2.0) - Math.sin(noneLinearFunction))) * getHeight();
        return (((Math.sin(Math.PI / 2.0 - Math.atan2(7.5, distance + distanceVerticallyOffset)) - Math.sin(noneLinearFunction)) / (Math.sin(Math.PI / 2.0) - Math.sin(noneLinearFunction))) * getHeight()) - y;
    }
    
    /**
     * An object at least as wide as its distance fills the whole width; otherwise the result is
     * sin(atan2(width, distance)) divided by sin(horizontalFov), times the view width. This is the
     * same formula as markerWidth.
     */
    public double horizontalSpan(double markerWidth, double distance) {
        if (distance <= markerWidth) {
            return getWidth();
        }

        double angleOfWidth = Math.atan2(markerWidth, distance);

        return (Math.sin(angleOfWidth) / Math.sin(horizontalFov)) * getWidth();        
    }

    /**
     * Example: width 2 at 100 m in a 1080 px view with the default field gives sin(atan2(2, 100))
     * ≈ 0.02, so about 21.6 px.
     */
    public double markerWidth(double markerWidth, double distance) {
        if (distance <= markerWidth) {
            return getWidth();
        }

        double angleOfWidth = Math.atan2(markerWidth, distance);

        return (Math.sin(angleOfWidth) / Math.sin(horizontalFov)) * getWidth();
    }
    
    /**
     * Vertical counterpart of markerWidth, using verticalFov and the view height; it returns the
     * full height when the distance does not exceed the size.
     */
    public double markerHeight(double markerHeight, double distance) {
        if (distance <= markerHeight) {
            return getHeight();
        }

        double angleOfHeight = Math.atan2(markerHeight, distance);

        return (Math.sin(angleOfHeight) / Math.sin(verticalFov)) * getHeight();
    }

    /**
     * x runs from the center by sin(bearing + offset) over sin(half the horizontal field), so a
     * bearing at half the field lands on the edge. Example: 1080 px width, default field, bearing
     * PI/8, offset 0 gives 540 + 0.5412 × 540 ≈ 832. Nearer points get a larger atan2(7.5,
     * distance) and so sit lower. The result is truncated to int.
     */
    public Point projectToScreen(final double bearing, final double offset, final double distance) {
        double x = (getWidth() / 2.0) + ((Math.sin(bearing + offset) / Math.sin(horizontalFov / 2)) * (getWidth() / 2.0));
        double y = (getHeight() / 2.0) + ((Math.sin(Math.atan2(7.5, distance) + offset) / Math.sin(verticalFov / 2)) * (getHeight() / 2.0)) - (rotatedArrow != null ? rotatedArrow.getHeight() : 0);
        return new Point((int)x, (int)y);
    }

    private int largeCircleRadius;
    private int smallCircleRadius;
    
    /**
     * Paints cached state in layers, with later items on top: place markers, target, home,
     * navigation arrows and route, status circles, then the accuracy band. Only the target, home
     * and accuracy band are projected here.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        maxDistance = 0;

    // draw markers
    ArrayList<MapMarker> visibleMarkers = GuideMeActivity.getSortedMarkers(false);
    for (MapMarker marker : new ListWrapper<MapMarker>(visibleMarkers)) {
        double distance = marker.getDistanceToUser();
        if (marker.visible) {
            // Perspective mode draws the distance-scaled icon with fading, distance-sized text;
            // the other mode draws the unscaled icon with fixed-size text.
            if (GuideMeActivity.isPerspective()) {
                Point screenPoint = marker.screenPoint;
                int iconWidth = marker.getIconWidth();
                int iconHeight = marker.getIconHeight();
                int alpha = 0;
                // fade out labels of distant markers
                if (distance <= 25.0f) { // metres
                    alpha = 255;
                } else {
                    alpha = (int) Math.min(255.0d * (Math.log(25.0f) / Math.log(distance)), 255);
                }

                markerPaint.setAlpha(alpha);
                Bitmap markerIcon = marker.getIconFull();
                canvas.drawBitmap(markerIcon, screenPoint.x - (iconWidth / 2), screenPoint.y - (iconHeight / 2), markerPaint);
                // Twice the distance-scaled label size. The name sits one text height above the
                // distance line, both to the right of the icon.
                float textSize = labelTextSize(distance) * 2;
                markerTextPaint.setTextSize(textSize );
                markerTextPaint.setAlpha(alpha);
                canvas.drawText(
                        marker.getPlace().getName(),
                        screenPoint.x + (iconWidth / 2),
                        screenPoint.y + (iconHeight / 2) - textSize, markerTextPaint);
                canvas.drawText(String.format("%.0f m", distance),
                        screenPoint.x + (iconWidth / 2),
                        screenPoint.y + (iconHeight / 2), markerTextPaint);
                if (marker.selected) {
                    // Ring radius is the larger icon side, so the ring reaches beyond the icon.
                    canvas.drawCircle(screenPoint.x, screenPoint.y, Math.max(marker.getIconWidth(), marker.getIconHeight()), circlePaint);
                }
            } else { 
                if (distance > maxDistance) {
                    maxDistance = distance;
                }
                Point screenPoint = marker.screenPoint;
                int markerWidth = marker.getIcon().getWidth();
                int markerHeight = marker.getIcon().getHeight();                
                canvas.drawBitmap(marker.getIcon(), screenPoint.x - (markerWidth / 2), screenPoint.y - (markerHeight / 2), bitmapPaint); 
                // draw marker name text & distance
                distanceTextPaint.setTextSize(textSize);
                canvas.drawText(marker.getPlace().getName(), screenPoint.x + (markerWidth / 2), screenPoint.y + (markerHeight / 2) - textSize, distanceTextPaint);
                canvas.drawText(String.format("%.0f m", distance), screenPoint.x + (markerWidth / 2), screenPoint.y + (markerHeight / 2), distanceTextPaint);
                if (marker.selected) {
                   canvas.drawCircle(screenPoint.x, screenPoint.y, Math.max(marker.getIconWidth(), marker.getIconHeight()), circlePaint);
                }
            }
        }
    }

    // draw target
    if (activity.isRouteActive() && GuideMeActivity.getLastLocation() != null) {
        Location targetLocation = null;
        if (getNavigationState() == NavigationState.NavigationStateNavigationOn) {
            targetLocation = getTargetLocation();
        } else if (getNavigationState() == NavigationState.NavigationStateNavigationToHomeOn) {
            targetLocation = getHomeLocation();
        }

        if (targetLocation != null && GuideMeActivity.getSortedMarkers(false).isEmpty()) { // only show the target when all place's icons are hidden
            boolean toHome = getNavigationState() == NavigationState.NavigationStateNavigationToHomeOn;
            // Uses the bearings and distances cached by updateLocation, not a fresh calculation.
            double bearing = angleDifference(getHeading(), toHome ? homeBearing : navBearing);
            if (bearing >= -horizontalFov / 2 && bearing <= horizontalFov / 2) { // visible
                Point screenPoint = projectToScreen(bearing, getCameraPitch(), toHome ? homeDistance : navDistance);
                int targetWidth = targetBitmap.getWidth();
                int targetHeight = targetBitmap.getHeight();
                canvas.drawBitmap(targetBitmap, screenPoint.x - (targetWidth / 2), screenPoint.y - (targetHeight / 2), bitmapPaint);
            }
        } 
    }

    // draw home
    if (showHome) {
        double bearing = angleDifference(getHeading(), homeBearing);

        if (bearing >= -horizontalFov / 2 && bearing <= horizontalFov / 2) { // visible
            Point screenPoint = projectToScreen(bearing, getCameraPitch(), homeDistance);

            int homeWidth = homeBitmap.getWidth();
            int homeHeight = homeBitmap.getHeight();
            canvas.drawBitmap(homeBitmap, screenPoint.x - (homeWidth / 2), screenPoint.y - (homeHeight / 2), bitmapPaint);
            distanceTextPaint.setTextSize(textSize);
            canvas.drawText(String.format("%.0f m", homeDistance), screenPoint.x + (homeWidth / 2), screenPoint.y + (homeHeight / 2), distanceTextPaint);
        }
    }
    
    // Bottom-center layout: the path arrow ends at the center line, and the main arrow starts at
    // it.
    if (getNavigationState() != NavigationState.NavigationStateNavigationOff) {
        if (rotatedPathArrow != null) {
            canvas.drawBitmap(rotatedPathArrow, (getWidth() / 2) - rotatedPathArrow.getWidth(), getHeight() - rotatedPathArrow.getHeight(), bitmapPaint);
        }
        
        if (rotatedArrow != null) {
            canvas.drawBitmap(rotatedArrow, getWidth() / 2, getHeight() - rotatedArrow.getHeight(), bitmapPaint);
        }
    
        // With a route, the next-point distance goes left of the path arrow, the route total goes
        // right of the main arrow, and the needle moves two arrow widths right; without one, the
        // needle sits one arrow width right.
        if (getRoutePoints() != null && getRoutePoints().size() > 1) {

            if (nextRoutePoint != null && rotatedPathArrow != null) {
                distanceTextPaint.setTextSize(textSize);
                canvas.drawText(String.format("%.0f m", nextDistance),
                        (getWidth() / 2) - (rotatedPathArrow.getWidth() * 2),
                        getHeight() - (rotatedPathArrow.getHeight() / 2), distanceTextPaint);
            }
            if (rotatedArrow != null) {
                distanceTextPaint.setTextSize(textSize);
                canvas.drawText(String.format("%.0f m", routeDistance),
                        (getWidth() / 2) + rotatedArrow.getWidth(),
                        getHeight() - (rotatedArrow.getHeight() / 2), distanceTextPaint);
            }

            if (rotatedArrow != null && rotatedCompassNeedle != null) {
                canvas.drawBitmap(rotatedCompassNeedle, (getWidth() / 2) + (rotatedArrow.getWidth() * 2), getHeight() - rotatedCompassNeedle.getHeight(), bitmapPaint);
            }

            // Path k is labelled with routeDistances entry k, the distance up to that segment's
            // start. The extra final distance entry keeps the index in range, and the text starts
            // two text sizes along the label line.
            int i = 0;
            for (Path path : routePaths) {
                double routeDistance =  routeDistances.get(i++);
                Path labelPath = labelPaths.get(i-1);
                // draw the route line
                canvas.drawPath(path, routePaint);
                float textSize = labelTextSize(routeDistance);
                distanceTextPaint.setTextSize(textSize);
                canvas.drawTextOnPath(String.format("%.0f m", routeDistance), labelPath, textSize * 2, 0, distanceTextPaint);
            }
            // draw route markers
            for (MapMarker marker : activity.getRouteMarkers()) {
                if (marker.visible) {
                    Point screenPoint = marker.screenPoint;
                    int iconWidth = marker.getIconWidth();
                    canvas.drawBitmap(marker.getIconFull(), screenPoint.x - (iconWidth / 2), screenPoint.y - iconWidth, bitmapPaint);
                    String text = marker.getRoutePoint().getLabel();
                    if (text != null && !text.isEmpty()) {
                        float textSize = labelTextSize(marker.getDistanceToUser());
                        distanceTextPaint.setTextSize(textSize);
                        canvas.drawText(text, screenPoint.x + iconWidth, screenPoint.y - textSize * 1, distanceTextPaint);
                    }
                }
            }
        } else { // if not on route points then show compass
            if (rotatedArrow != null && rotatedCompassNeedle != null) {
                canvas.drawBitmap(rotatedCompassNeedle, (getWidth() / 2) + rotatedArrow.getWidth(), getHeight() - rotatedCompassNeedle.getHeight(), bitmapPaint);
            }
        }

        // draw circle representing the user's activity level
        if (activity.getUserActivity() != null) {

            // Colors follow the enum's ordinal: 0, 1, 3 and 4 have their own colors, and 2 or any
            // other value uses the default color.
            switch (activity.getUserActivity().ordinal()) {
                case 0: activityPaint.setColor(activity.getResources().getColor(R.color.UserActivityLevelHighDayAverage)); break;
                case 1: activityPaint.setColor(activity.getResources().getColor(R.color.UserActivityLevelMediumDayAverage)); break;
                case 3: activityPaint.setColor(activity.getResources().getColor(R.color.UserActivityLevelLowDayAverage)); break;
                case 4: activityPaint.setColor(activity.getResources().getColor(R.color.UserActivityLevelRestDayAverage)); break;
                default: activityPaint.setColor(activity.getResources().getColor(R.color.UserActivityLevelDefaultDayAverage)); break;
            }
            // Centred on the bottom edge, so only the upper half shows.
            canvas.drawCircle(getWidth() / 2, getHeight(), largeCircleRadius, activityPaint);
        }
    } else {
        // With navigation off, only the needle is drawn, starting at the horizontal center.
        if (rotatedCompassNeedle != null) {
            canvas.drawBitmap(rotatedCompassNeedle, getWidth() / 2, getHeight() - rotatedCompassNeedle.getHeight(), bitmapPaint);
        }
    }


    // draw circle representing the selected category
    if (activity.getSelectedCategory() != null)  {
        activityPaint.setColor(activity.getCategoryColor(activity.getSelectedCategory()));

        canvas.drawCircle(getWidth() / 2, getHeight(), smallCircleRadius, activityPaint);
    }

    // Projects the accuracy distance straight ahead to get a screen row, draws a line across it,
    // shades everything below, and writes the rounded accuracy and the provider name there.
    if (GuideMeActivity.getLastLocation() != null) {
        // draw accuracy of the current location
        activityPaint.setColor(0x154d2eff);
        Point screenPoint = projectToScreen(0, getCameraPitch(), GuideMeActivity.getLastLocation().getAccuracy());
        canvas.drawLine(0, screenPoint.y, getWidth(), screenPoint.y, gridPaint);
        canvas.drawRect(0f, screenPoint.y, getWidth(), getHeight(), activityPaint);
        distanceTextPaint.setTextSize(textSize);
        canvas.drawText(String.format("%.0f m %s", GuideMeActivity.getLastLocation().getAccuracy(), GuideMeActivity.getLastLocation().getProvider()), screenPoint.x, screenPoint.y, distanceTextPaint);

    }

}

    /**
     * Returns the label text size for the given distance: the base text size
     * scaled down with distance, clamped between a quarter of it and the full size.
     * @param distance
     * @return
     */
    float labelTextSize(double distance) {
        // The local textSize hides the field, so the clamp uses this.textSize. Example with a base
        // of 40: distance 150 gives 4000 / 150 ≈ 26.7, distance 500 gives 8, raised to 10, and any
        // distance of 1 or less gives 4000, lowered to 40.
        double maxSize = textSize * 100.0f;
        double textSize = 0;
        if (distance <= 1) {
            textSize = maxSize;
        } else { 
            textSize = maxSize / distance;
        }
        return Math.max(Math.min((float)textSize, this.textSize), this.textSize / 4.0f);
    }
    
    /**
     * Returns true if the visual overlay is ready to accept new changes.
     */
    public boolean isReady() {
        // Gates refresh and redraw, so no projection happens before the activity reports its map
        // ready.
        return activity.isMapReady();
    }

    /**
     * Status, sensor and provider changes all trigger the same full refresh.
     */
    public void onStatusChanged() {
        refresh();
    }

    public void onSensorChanged() {
        refresh();
    }

    public void onProviderChanged() {
        refresh();
    }

    /**
     * Evaluates to 1.0 and sets the route ribbon half-size in the span calls.
     */
    private static double UNIT_SCALE = 4.0d / 4.0d;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only the initial press is handled. The hit box is the icon rectangle centred on the
        // marker's screen point, and the first visible marker in list order wins. Returning true
        // for every event keeps the whole gesture in this view.
        if(e.getAction() == MotionEvent.ACTION_DOWN) {
            int touchX = (int) e.getX();
            int touchY = (int) e.getY();

            //find clicked marker
            if (GuideMeActivity.getSortedMarkers(false) != null) {
    find_marker:
                for (MapMarker marker : GuideMeActivity.getSortedMarkers(false)) {
                    if (marker.visible) {
                        int iW = marker.getIconWidth();
                        int iH = marker.getIconHeight();
                        Point p = marker.screenPoint;
                        if (touchX >= p.x - (iW/2) && touchX <= p.x + (iW/2)
                           && touchY >= p.y - (iH/2) && touchY <= p.y + (iH/2)) {
                            // The previous marker is unselected only if it differs, and the view
                            // is invalidated before the activity callback runs.
                            if (selectedMarker != null && !selectedMarker.equals(marker))  {
                                 selectedMarker.selected = false;
                            }

                            selectedMarker = marker;
                            selectedMarker.selected = true;
                            invalidate();

                            //call activity callback for marker selection
                            if (activity != null && selectedMarker != null) {
                                activity.selectPlace(selectedMarker.getPlace());
                            }
                            break find_marker;
                        }
                    }
                }
            }

            
        }
        return true;
    }

    /**
     * Projects route markers the same way refresh projects places, but at the width of 2 m with a
     * 10 px floor: 100 m in a 1080 px view gives about 21 px, and 500 m gives about 4, raised to
     * 10.
     */
    void updateNearbyMarkers() {
        final List<MapMarker> routeMarkers = activity.getRouteMarkers();
        for (MapMarker marker : routeMarkers) {
            final double bearing = angleDifference(getHeading(), bearingTo(GuideMeActivity.getLastLocation(), marker.getPosition())); 
            final double distance = distanceTo(GuideMeActivity.getLastLocation(), marker.getPosition());
           
            if (bearing >= -horizontalFov / 2 && bearing <= horizontalFov / 2) { // visible
                Point screenPoint = projectToScreen(bearing, getCameraPitch(), distance);
                int width = (int) Math.max(markerWidth( 2, distance), 10);
                int height =  width;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(marker.getIcon(), width, height, false);
                marker.visible = true;
                marker.screenPoint = screenPoint;

                marker.setIconFull(scaledBitmap);
                marker.fallbackWidth = width;
                marker.fallbackHeight = height;
            } else {
                marker.visible = false;
            }
        }
    }

    /**
     * Builds a Location from the LatLng and returns Location.bearingTo converted to radians, so
     * 180 degrees gives PI.
     */
    public double bearingTo(Location a, LatLng b) {
        Location location = new Location("default");
        location.setLatitude((float) b.latitude);
        location.setLongitude((float) b.longitude);

        return (a.bearingTo(location) * Math.PI) / 180.0;
    }
    /**
     * Returns b measured from a, passed to the service's normalization; callers pass the heading
     * first to get a bearing relative to the view.
     */
    public double angleDifference(double a, double b) {
        return GuardianAngelService.normalizeAngleDouble(b - a);
    }

    /**
     * A null on either side yields 0, which buildRoutePaths relies on to skip all route points
     * when there is no target.
     */
    public double distanceBetween(Location a, Location b) {
        if (a != null && b != null) {
            return a.distanceTo(b);
        } else {
            return 0;
        }
    }

    /**
     * Straight-line metres from a to the point; unlike distanceBetween, a must not be null.
     */
    public double distanceTo(Location a, LatLng b) {
        Location location = new Location("default");
        location.setLatitude((float) b.latitude);
        location.setLongitude((float) b.longitude);
        return a.distanceTo(location);
    }
    
    /**
     * Ground length in metres between two route points, used to add up the running route distance.
     */
    public double routeSegmentLength(LatLng start, LatLng end) {
        Location l1 = new Location("default");
        l1.setLatitude(start.latitude);
        l1.setLongitude(start.longitude);
        
        Location l2 = new Location("default");
        l2.setLatitude(end.latitude);
        l2.setLongitude(end.longitude);
        
        return l1.distanceTo(l2);
    }

    /**
     * Lighter than refresh: it leaves the compass needle and the place marker positions as they
     * are, but rebuilds the arrow, route paths, route markers and path arrow in the same order
     * before invalidating.
     */
    public void redraw() {
        if (isReady()) {
            rotateArrow();
            
            buildRoutePaths();
            updateNearbyMarkers();
            rotatePathArrow();
            

            invalidate();
        }
    }
}
