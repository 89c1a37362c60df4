// A plain stand-in for the MascotCapsule micro3d renderer, which can't be had: only the members
// the game calls, and it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public FigureLayout() {
    }

    public final void setCenter(int x, int y) {
    }

    public final void setPerspective(int zNear, int zFar, int angle) {
    }

    public final void setAffineTrans(AffineTrans trans) {
    }
}
