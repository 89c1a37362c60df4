package unnamed;

/**
 * Translation, orientation (an angle about an axis), scale and an extra transform, composed in
 * that order: T * R * S * M. Values are 16.16; the angle is in degrees.
 */
public abstract class Transformable {
    int translationX;
    int translationY;
    int translationZ;
    int orientationAngle;
    int orientationX;
    int orientationY;
    int orientationZ;
    int scaleX = 65536;
    int scaleY = 65536;
    int scaleZ = 65536;
    /**
     * null stands for the identity.
     */
    Transform transform;

    public void setTranslation(int x, int y, int z) {
        translationX = x;
        translationY = y;
        translationZ = z;
    }

    public void setOrientation(int angle, int x, int y, int z) {
        orientationAngle = angle;
        orientationX = x;
        orientationY = y;
        orientationZ = z;
    }

    public void setScale(int x, int y, int z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }

    /**
     * Copies transform; null resets it to the identity.
     */
    public void setTransform(Transform transform) {
        if (transform == null) {
            this.transform = null;
            return;
        }
        if (this.transform == null) {
            this.transform = new Transform();
        }
        this.transform.set(transform);
    }

    /**
     * Multiplies result on the right by this object's composed transform.
     */
    final void postComposite(Transform result) {
        result.postTranslate(translationX, translationY, translationZ);
        result.postRotate(orientationAngle, orientationX, orientationY, orientationZ);
        result.postScale(scaleX, scaleY, scaleZ);
        if (transform != null) {
            result.postMultiply(transform);
        }
    }

    final void copyTransformTo(Transformable copy) {
        copy.setTranslation(translationX, translationY, translationZ);
        copy.setOrientation(orientationAngle, orientationX, orientationY, orientationZ);
        copy.setScale(scaleX, scaleY, scaleZ);
        copy.setTransform(transform);
    }
}
