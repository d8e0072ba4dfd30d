/*
 * Pairs an annotation with its path polygon in normalized coordinates and tests whether a point
 * lies inside it. The polygon is built once in the constructor with scale factors of 1, so
 * contains expects normalized coordinates too. A missing or malformed path leaves no points, and
 * contains then reports false.
 */
package com.meldavo.map;

import android.graphics.PointF;

public class HotSpot {
    private AnnotationWrapper annotation;
    private PointF[] points;

    public HotSpot(AnnotationWrapper annotationWrapper) {
        this.annotation = annotationWrapper;
        this.points = annotationWrapper.getPathNormalized(1, 1);
    }

    public AnnotationWrapper getAnnotation() {
        return annotation;
    }

    // Even-odd ray casting: counts polygon edges crossed to the left of the point.
    public boolean contains(float srcX, float srcY) {
        if (points == null || points.length == 0)
            return false;

        int crossings = 0;
        // j trails i, so the first pass tests the closing edge from the last point back to the
        // first.
        for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
            float x1 = points[j].x;
            float y1 = points[j].y;
            float x2 = points[i].x;
            float y2 = points[i].y;

            if (y2 == y1)
                continue;

            float minX;
            // The crossings counted are with a ray from the point toward larger x, so an edge that
            // lies entirely at or left of srcX cannot cross it.
            if (x2 < x1) {
                if (srcX >= x1)
                    continue;
                minX = x2;
            } else {
                if (srcX >= x2)
                    continue;
                minX = x1;
            }

            double dx;
            float dy;
            if (y2 < y1) {
                // The half-open y range counts a vertex shared by two edges only once.
                if (srcY < y2 || srcY >= y1)
                    continue;
                if (srcX < minX) {
                    crossings++;
                    continue;
                }
                dx = srcX - x2;
                dy = srcY - y2;
            } else {
                if (srcY < y1 || srcY >= y2)
                    continue;
                if (srcX < minX) {
                    crossings++;
                    continue;
                }
                dx = srcX - x1;
                dy = srcY - y1;
            }
            // Compares the point's x offset with the edge's x offset at srcY. For the edge (0,0)
            // to (2,2) and the point (1.5, 1), dx is 1.5 and the edge offset is 1, so the edge
            // lies left of the point and is not counted.
            if (dx < (double) dy / (y1 - y2) * (x1 - x2)) {
                crossings++;
            }
        }
        // An odd number of crossings means the point is inside.
        return ((crossings & 1) != 0);
    }
}
