/*
 * Holds one map annotation's fields as strings, filled from a database row or passed in directly,
 * and parses the geometric fields on demand. The centroid text becomes a PointF, the path text
 * becomes a scaled PointF array, and the JSON bounding box becomes a RectF. Two wrappers are equal
 * when their uuids match ignoring case. HotSpot builds its hit-test polygon from the path parser.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.graphics.PointF;
import android.graphics.RectF;

import com.meldavo.database.generated.EntityColumns;

import java.util.ArrayList;

import org.json.JSONObject;

public class AnnotationWrapper {
    private String uuid;
    private String mapLocation;
    private String label;
    private String centroidNormalized;
    private String svgPathNormalized;
    private String boundingBoxNormalized;

    /**
     * Columns absent from the row leave the matching field null, and the parsing methods then
     * return null.
     */
    public AnnotationWrapper(ContentValues cv) {
        this.uuid = cv.getAsString(EntityColumns.UUID);
        this.mapLocation = cv.getAsString(EntityColumns.MAP_LOCATION);
        this.label = cv.getAsString(EntityColumns.LABEL);
        this.centroidNormalized = cv.getAsString(EntityColumns.CENTROID_NORMALIZED);
        this.svgPathNormalized = cv.getAsString(EntityColumns.SVG_PATH_NORMALIZED);
        this.boundingBoxNormalized = cv.getAsString(EntityColumns.BOUNDING_BOX_NORMALIZED);
    }

    public AnnotationWrapper(String uuid, String mapLocation, String label,
                             String centroidNormalized, String svgPathNormalized, String boundingBoxNormalized) {
        this.uuid = uuid;
        this.mapLocation = mapLocation;
        this.label = label;
        this.centroidNormalized = centroidNormalized;
        this.svgPathNormalized = svgPathNormalized;
        this.boundingBoxNormalized = boundingBoxNormalized;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMapLocation() {
        return mapLocation;
    }

    public String getLabel() {
        return label;
    }

    public String getCentroidNormalized() {
        return centroidNormalized;
    }

    public String getSvgPathNormalized() {
        return svgPathNormalized;
    }

    public String getBoundingBoxNormalized() {
        return boundingBoxNormalized;
    }

    /**
     * Takes the text after the first ':' of the part before the first comma as x, and the text
     * between the ':' and '}' of the second part as y; for example "{x:0.25,y:0.75}" gives (0.25,
     * 0.75). The argument must be non-null; the instance overload checks this first.
     */
    public static PointF getCentroidNormalizedPoint(String stringValue) {
        String[] centerSplit = stringValue.split(",");
        String xString = centerSplit[0].substring(centerSplit[0].indexOf(":") + 1);
        String yString = centerSplit[1].substring(centerSplit[1].indexOf(":") + 1, centerSplit[1].indexOf("}"));
        double centerX = Double.parseDouble(xString);
        double centerY = Double.parseDouble(yString);
        return new PointF((float) centerX, (float) centerY);
    }

    /**
     * Splits the path on single spaces and turns each "M" or "L" token (any case) and the two
     * numbers after it into a point scaled by the image size. For example, "M 0.1 0.2 L 0.5 0.2"
     * at 200 by 100 gives (20, 20) and (100, 20). Other tokens are skipped, and null is returned
     * when the path is null or the last command has no y value.
     */
    public PointF[] getPathNormalized(int imgWidth, int imgHeight) {
        if (svgPathNormalized != null) {
            ArrayList<PointF> result = new ArrayList<>();
            String[] splitPath = svgPathNormalized.trim().split(" ");
            for (int i = 0; i < splitPath.length; i++) {
                if (splitPath[i].equalsIgnoreCase("M") || splitPath[i].equalsIgnoreCase("L")) {
                    double centerXNormalized = Double.parseDouble(splitPath[i + 1]);
                    float x = (float) (centerXNormalized * imgWidth);
                    if (i + 2 >= splitPath.length) {
                        return null;
                    }
                    double centerYNormalized = Double.parseDouble(splitPath[i + 2]);
                    float y = (float) (centerYNormalized * imgHeight);
                    result.add(new PointF(x, y));
                }
            }
            return result.toArray(new PointF[result.size()]);
        }
        return null;
    }

    public PointF getCentroidNormalizedPoint() {
        if (centroidNormalized != null) {
            return getCentroidNormalizedPoint(centroidNormalized);
        }
        return null;
    }

    /**
     * Expects JSON with keys x, y, w and h; for example {"x":0.1,"y":0.2,"w":0.3,"h":0.4} gives
     * left 0.1, top 0.2, right 0.4, bottom 0.6. A missing key or bad JSON prints the stack trace
     * and returns null.
     */
    public RectF getBoundingBoxNormalizedRect() {
        try {
            if (boundingBoxNormalized != null) {
                JSONObject jsonObject = new JSONObject(boundingBoxNormalized);
                float left = (float) jsonObject.getDouble("x");
                float top = (float) jsonObject.getDouble("y");
                float width = (float) jsonObject.getDouble("w");
                float height = (float) jsonObject.getDouble("h");
                return new RectF(left, top, left + width, top + height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public boolean equals(Object o) {
        return (o instanceof AnnotationWrapper &&
                ((AnnotationWrapper)o).uuid.equalsIgnoreCase(uuid));
    }

    @Override
    public int hashCode() {
        // Uuids that are equal ignoring case have the same length, so this hash agrees with
        // equals.
        return uuid.length();
    }

    @Override
    public String toString() {
        return uuid;
    }

}
