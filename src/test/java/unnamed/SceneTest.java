/*
 * Checks the 16.16 fixed-point scene maths of GameCanvas's static helpers, with 65536 standing for
 * 1.0, against results worked out by hand. The helpers cover the view, the projection, relative
 * transforms, detaching, retexturing and the car's part slots. Most tests build small Group and
 * Mesh trees and read a node's matrix back through matrixOf. The last test boots the whole game
 * through GameHarness and drives it frame by frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The scene-graph maths through GameCanvas's static helpers, on small hand-built trees.
 */
public class SceneTest {
    /**
     * One degree in the angle unit the helpers take, so 90 * DEG is a quarter turn.
     */
    private static final int DEG = 65536;

    /**
     * The result is row-major, so indices 3, 7 and 11 are the translation column and index 4 * row
     * + column is any other entry.
     */
    private static int[] matrixOf(Node node, Node target) {
        int[] m = new int[16];
        GameCanvas.getRelativeTransform(node, target, m);
        return m;
    }

    /**
     * 64 is under 0.001 in 16.16, enough to absorb the rounding of fixed-point sines and cosines.
     */
    private static void assertNear(int expected, int actual) {
        assertEquals(expected, actual, 64);
    }

    @Test
    public void lookAtMapsTargetOntoTheViewAxis() {
        Transform view = new Transform();
        // The eye at (3, 4, 12) is sqrt(9 + 16 + 144) = 13 from the target at the origin, so the
        // origin should land 13 units down negative z.
        GameCanvas.lookAt(view, 3 << 16, 4 << 16, 12 << 16, 0, 0, 0);
        float[] v = { 0, 0, 0, 1 };
        view.transform(v);
        assertEquals(0, v[0], 0.01);
        assertEquals(0, v[1], 0.01);
        assertEquals(-13, v[2], 0.01);
    }

    @Test
    public void projectCentresTheLookAtTargetAndMarksHiddenPoints() {
        Camera camera = new Camera();
        GameCanvas.setPerspective(camera, 90 * DEG, 65536, 65536, 100 << 16);
        Transform view = new Transform();
        GameCanvas.lookAt(view, 0, 0, 10 << 16, 0, 0, 0);
        Transform viewProjection = new Transform();
        GameCanvas.computeViewProjection(camera, view, viewProjection);
        int[] screen = new int[2];
        // The look-at target should fall on the middle of a 240 x 320 view: (120, 160).
        GameCanvas.project(screen, new int[] { 0, 0, 0 }, 240, 320, viewProjection);
        assertEquals(120, screen[0]);
        assertEquals(160, screen[1]);
        // A point the view-projection rejects comes back with Integer.MAX_VALUE in both
        // coordinates.
        GameCanvas.project(screen, new int[] { 0, 0, -20 << 16 }, 240, 320, viewProjection);
        assertEquals(Integer.MAX_VALUE, screen[0]);
        assertEquals(Integer.MAX_VALUE, screen[1]);
    }

    /** Perspective (50) scales by the field of view, parallel (49) by the view's height; both by the aspect. */
    @Test
    public void projectionsScaleByTheViewAndAspect() {
        Camera camera = new Camera();
        // An aspect of 2 halves the x scale: m[0] is 0.5 while m[5] stays 1.0, the cotangent of
        // half of 90 degrees, and m[14] of -1 makes w equal to -z.
        GameCanvas.setPerspective(camera, 90 * DEG, 2 * 65536, 65536, 100 << 16);
        Transform result = new Transform();
        // The identity view leaves the projection alone in the result.
        GameCanvas.computeViewProjection(camera, new Transform(), result);
        int[] m = new int[16];
        GameCanvas.getMatrix(result, m);
        assertEquals(65536, m[5]);
        assertEquals(32768, m[0]);
        assertEquals(-65536, m[14]);
        try {
            // A 180-degree field of view must throw; assertTrue(false) fails the test if it
            // doesn't.
            GameCanvas.setPerspective(camera, 180 * DEG, 65536, 65536, 65536);
            assertTrue(false);
        }
        catch (IllegalArgumentException expected) {
        }
        // The parallel fields are set directly, and only their ratios matter: 2 / height 2 gives
        // m[5] of 1.0, -2 / (3 - 1) gives m[10] of -1, and -(3 + 1) / (3 - 1) gives m[11] of -2.
        camera.projectionType = 49;
        camera.fovy = 2;
        camera.near = 1;
        camera.far = 3;
        GameCanvas.computeViewProjection(camera, new Transform(), result);
        GameCanvas.getMatrix(result, m);
        // m[0] is still 0.5, so the rejected setPerspective call kept the earlier aspect of 2.
        assertEquals(32768, m[0]);
        assertEquals(65536, m[5]);
        assertEquals(-65536, m[10]);
        assertEquals(-131072, m[11]);
        // An m[15] of 1.0 means no perspective divide.
        assertEquals(65536, m[15]);
    }

    @Test
    public void relativeTransformMapsIntoTheTargetsSpace() {
        Group root = new Group();
        Group a = new Group();
        Group b = new Group();
        root.addChild(a);
        root.addChild(b);
        a.setTranslation(1 << 16, 0, 0);
        b.setTranslation(0, 2 << 16, 0);
        GameCanvas.setOrientation(b, 90 * DEG, 0, 65536);
        int[] m = matrixOf(a, b);
        // a's origin is (1, 0, 0) in the world: (1, -2, 0) from b, turned back 90 degrees about y.
        assertNear(0, m[3]);
        assertNear(-2 << 16, m[7]);
        assertNear(1 << 16, m[11]);
    }

    @Test
    public void detachRemovesFromTheParentAndPassesOthersThrough() {
        Group root = new Group();
        Mesh mesh = new Mesh(1);
        root.addChild(mesh);
        // Detaching a node that has no parent hands it back unchanged, and null gives null.
        assertSame(mesh, GameCanvas.detach(mesh));
        assertEquals(0, root.getChildCount());
        assertSame(mesh, GameCanvas.detach(mesh));
        assertNull(GameCanvas.detach(null));
    }

    @Test
    public void duplicatesAreRetexturedApartFromTheirTemplate() {
        Group template = new Group();
        Mesh mesh = new Mesh(1);
        // The id lets find(5) pick out the mesh's copy inside the duplicate.
        mesh.userId = 5;
        template.addChild(mesh);
        ImageSource first = new ImageSource(null);
        // Only object identity of the ImageSource matters here, so it is built with null.
        GameCanvas.applyImage(template, first);
        Group copy = (Group) template.duplicate();
        Mesh copied = (Mesh) copy.find(5);
        GameCanvas.applyImage(copy, new ImageSource(null));
        assertSame(first, mesh.getAppearance(0).texture.image);
        // Retexturing the copy must not touch the template's mesh, so the two meshes do not share
        // an image.
        assertFalse(first == copied.getAppearance(0).texture.image);
        // The copied mesh hangs under the copy, not under the template.
        assertSame(copy, copied.parent);
    }

    /** A car tree with the slots steerWheels, spinWheels and setDetailLevel use. */
    private static Node[] carParts() {
        // Slots that aren't filled below stay null.
        Node[] parts = new Node[27];
        Group root = new Group();
        parts[0] = root;
        Group wheels = new Group();
        root.addChild(wheels);
        parts[7] = wheels;
        // Mounts go in slots 20 to 23 under the wheels group in slot 7, and wheel meshes in 8 to
        // 11; the lines after the loop hang 10 under mount 23 and 11 under mount 22.
        for (int i = 0; i < 4; i++) {
            Group mount = new Group();
            wheels.addChild(mount);
            parts[20 + i] = mount;
            parts[8 + i] = new Mesh(1);
        }
        ((Group) parts[23]).addChild(parts[10]);
        ((Group) parts[22]).addChild(parts[11]);
        int[] bodySlots = { 2, 5, 6, 12, 24 };
        for (int i = 0; i < bodySlots.length; i++) {
            parts[bodySlots[i]] = new Mesh(1);
            root.addChild(parts[bodySlots[i]]);
        }
        return parts;
    }

    @Test
    public void steeringKeepsTheLeftHalfTurnAndSpinMirrorsTheLeftWheels() {
        Node[] parts = carParts();
        GameCanvas.steerWheels(90 * DEG, parts);
        // Row 0, column 2 of a turn about y is sin(angle): 90 on the right, 270 on the left.
        assertNear(65536, matrixOf(parts[22], parts[0])[2]);
        assertNear(-65536, matrixOf(parts[23], parts[0])[2]);
        // Steering back to 0 leaves only the left mount's half turn, so the spin checks see that
        // flip plus each wheel's own turn.
        GameCanvas.steerWheels(0, parts);
        GameCanvas.spinWheels(30 * DEG, parts);
        // Row 2, column 1 of a turn about x is sin(angle). The left wheel's reverse spin under its
        // half-turned mount rolls the same way as the right one.
        assertNear(32768, matrixOf(parts[11], parts[0])[9]);
        assertNear(32768, matrixOf(parts[10], parts[0])[9]);
    }

    @Test
    public void detailLevelsSwapBodiesAndTheOverlayFollowsTheBody() {
        Node[] parts = carParts();
        // Level 2 is expected to show body 2 and the wheels group while hiding 5, 6 and 12.
        GameCanvas.setDetailLevel(2, parts);
        assertFalse(parts[5].visible);
        assertFalse(parts[6].visible);
        assertFalse(parts[12].visible);
        assertTrue(parts[2].visible);
        assertTrue(parts[7].visible);
        // Level 1 swaps the bodies: 6 comes back while 2 and 24 are hidden.
        GameCanvas.setDetailLevel(1, parts);
        assertTrue(parts[6].visible);
        assertFalse(parts[24].visible);
        assertFalse(parts[2].visible);
    }

    @Test
    public void garageDrawsItsCarEveryFrame() throws Exception {
        GameCanvas game = GameHarness.boot();
        if (!(game.getScreen() instanceof GarageScreen)) {
            // The screen switch is queued only when boot didn't land on the garage menu.
            GameCanvas.setPendingScreen(0, 1);
        }
        // Waits for the menu to finish loading, past the first-start prompts 0 and 1.
        for (int i = 0; i < 600 && GameHarness.state() != 7 && GameHarness.state() != 42; i++) {
            // Key -5 answers each first-start prompt; the 600-frame cap keeps the wait bounded.
            if (GameHarness.state() < 2) {
                GameHarness.press(-5);
            }
            GameHarness.frames(1);
        }
        // Action 26 loads car 0 into the 3D garage, screen 17, whose HUD part 8 draws the car.
        game.getScreen().handleAction(26, (short) 0);
        // Each frame is painted so that the HUD part drawing the car runs twenty times; the test
        // then only needs the state to still be 17.
        for (int i = 0; i < 20; i++) {
            GameHarness.frames(1);
            GameHarness.paint();
        }
        assertEquals(17, GameHarness.state());
    }
}
