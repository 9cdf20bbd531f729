package simplify;

// coordinates of a point for the path simplifier
public interface CoordinateExtractor {

    double getX(Object point);

    double getY(Object point);

    double getZ(Object point);
}
