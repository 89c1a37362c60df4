// A plain stand-in for the MascotCapsule micro3d renderer, which can't be had: only the members
// the game calls, and it draws nothing.
package com.mascotcapsule.micro3d.v3;

/**
 * A 3x4 matrix, 4096 = 1.0.
 */
public class AffineTrans {
    public int m00;
    public int m01;
    public int m02;
    public int m03;
    public int m10;
    public int m11;
    public int m12;
    public int m13;
    public int m20;
    public int m21;
    public int m22;
    public int m23;

    public AffineTrans() {
    }
}
