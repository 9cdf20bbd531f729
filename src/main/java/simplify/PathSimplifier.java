package simplify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// polyline simplification: radial distance pass, then Douglas-Peucker (3D, z from the extractor)
public class PathSimplifier {

    private final Object[] sample;
    private final CoordinateExtractor extractor;

    public PathSimplifier(Object[] sample, CoordinateExtractor extractor) {
        this.sample = sample;
        this.extractor = extractor;
    }

    public Object[] simplify(Object[] points, double tolerance, boolean highQuality) {
        if (points == null || points.length <= 2)
            return points;
        double sqTolerance = tolerance * tolerance;
        List<Object> list = Arrays.asList(points);
        if (!highQuality)
            list = radial(list, sqTolerance);
        boolean[] keep = new boolean[list.size()];
        keep[0] = true;
        keep[list.size() - 1] = true;
        douglasPeucker(list, 0, list.size() - 1, sqTolerance, keep);
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            if (keep[i])
                result.add(list.get(i));
        return result.toArray(Arrays.copyOf(sample, 0));
    }

    private List<Object> radial(List<Object> points, double sqTolerance) {
        List<Object> result = new ArrayList<>();
        Object prev = points.get(0);
        result.add(prev);
        Object point = prev;
        for (int i = 1; i < points.size(); i++) {
            point = points.get(i);
            if (sqDistance(point, prev) > sqTolerance) {
                result.add(point);
                prev = point;
            }
        }
        if (prev != point)
            result.add(point);
        return result;
    }

    private void douglasPeucker(List<Object> points, int first, int last, double sqTolerance, boolean[] keep) {
        double maxSqDist = sqTolerance;
        int index = -1;
        for (int i = first + 1; i < last; i++) {
            double sqDist = sqSegmentDistance(points.get(i), points.get(first), points.get(last));
            if (sqDist > maxSqDist) {
                index = i;
                maxSqDist = sqDist;
            }
        }
        if (index < 0)
            return;
        keep[index] = true;
        douglasPeucker(points, first, index, sqTolerance, keep);
        douglasPeucker(points, index, last, sqTolerance, keep);
    }

    private double sqDistance(Object a, Object b) {
        double dx = extractor.getX(a) - extractor.getX(b);
        double dy = extractor.getY(a) - extractor.getY(b);
        double dz = extractor.getZ(a) - extractor.getZ(b);
        return dx * dx + dy * dy + dz * dz;
    }

    // squared distance from p to the segment a-b
    private double sqSegmentDistance(Object p, Object a, Object b) {
        double x = extractor.getX(a), y = extractor.getY(a), z = extractor.getZ(a);
        double dx = extractor.getX(b) - x, dy = extractor.getY(b) - y, dz = extractor.getZ(b) - z;
        if (dx != 0 || dy != 0 || dz != 0) {
            double t = ((extractor.getX(p) - x) * dx + (extractor.getY(p) - y) * dy + (extractor.getZ(p) - z) * dz)
                    / (dx * dx + dy * dy + dz * dz);
            if (t > 1) {
                x = extractor.getX(b);
                y = extractor.getY(b);
                z = extractor.getZ(b);
            } else if (t > 0) {
                x += dx * t;
                y += dy * t;
                z += dz * t;
            }
        }
        dx = extractor.getX(p) - x;
        dy = extractor.getY(p) - y;
        dz = extractor.getZ(p) - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
