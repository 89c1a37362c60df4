package unnamed;

/**
 * Projection settings filled in by GameCanvas.setPerspective and turned into a matrix by
 * GameCanvas.computeViewProjection. Lengths are in world units, fovy in degrees. A new camera is
 * generic (type 48) with an identity projection.
 */
public class Camera {
    public float fovy;
    public float aspectRatio;
    public float near;
    public float far;
    /**
     * 48 generic, 49 parallel, 50 perspective.
     */
    public int projectionType = 48;
    public boolean transformValid = true;
    /**
     * null until setPerspective allocates it.
     */
    public int[] projectionMatrix;
    public final Transform projectionTransform = new Transform();

    public Camera() {
    }
}
