// A plain stand-in for the MascotCapsule micro3d renderer, which can't be had: only the members
// the game calls, and it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    public Texture(byte[] data, boolean isForModel) {
    }
}
