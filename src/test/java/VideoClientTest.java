/*
 * Runs SSA_VideoClient in AppletHost against a CameraServer streaming the given pictures in turn,
 * or a ScriptedServer with fixed replies, and checks one behaviour per test through the canvas
 * picture, the labels, the sliders, the debug list or the status. Both servers bind the same port,
 * so a test holds only one at a time. Pictures match when no colour channel differs by more than
 * TOLERANCE.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** The applet run as its host runs it, one test for each thing it does, against the stand-in camera server. */
public class VideoClientTest {
    static final BufferedImage BARS = colourBars();
    static final BufferedImage PATTERN = pattern(384, 288);
    /**
     * Per-channel slack for the rounding of the YCbCr conversion and the 2 x 2 chroma averaging
     * the encoder does.
     */
    static final int TOLERANCE = 6;

    private CameraServer server;
    private ScriptedServer scripted;
    private AppletHost host;

    /**
     * The host closes first, so the applet stops before its server goes away; each field may be
     * null when a test did not use it.
     */
    @After
    public void tearDown() throws Exception {
        if (host != null)
            host.close();
        if (server != null)
            server.stop();
        if (scripted != null)
            scripted.close();
    }

    static BufferedImage colourBars() {
        BufferedImage picture = new BufferedImage(384, 288, BufferedImage.TYPE_INT_RGB);
        Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
        Graphics2D g = picture.createGraphics();
        // Bars start at multiples of 48 and 384 x 288 are multiples of 16, so encodePicture keeps
        // the whole picture and every 2 x 2 chroma block falls inside one bar.
        for (int i = 0; i < bars.length; i++) {
            g.setColor(bars[i]);
            g.fillRect(i * 48, 0, 48, 288);
        }
        return picture;
    }

    /** A gradient, orange at the top, with a red square at the top left: shows which way is up. */
    static BufferedImage pattern(int width, int height) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.ORANGE, 0, height, new Color(0, 0, 128)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.RED);
        g.fillRect(32, 32, 64, 64);
        return picture;
    }

    /**
     * The server is bound before the applet starts, so the applet's first connect finds it; the
     * parameters are name and value pairs for AppletHost.
     */
    private AppletHost startWithCamera(List<BufferedImage> pictures, String... parameters) throws Exception {
        server = new CameraServer("camera1", pictures);
        return host = new AppletHost(parameters).start();
    }

    private static void click(Button button) throws Exception {
        EventQueue.invokeAndWait(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel())));
    }

    private Button button(java.awt.Container container, String label) {
        for (java.awt.Component component : container.getComponents())
            if (component instanceof Button && ((Button) component).getLabel().equals(label))
                return (Button) component;
        throw new AssertionError("no button " + label);
    }

    @Test
    public void livePictureShowsEachPictureUprightInItsColours() throws Exception {
        // The server sends frame id 1 from BARS and id 2 from PATTERN, alternating, so each wait
        // sees its picture within a few frames.
        startWithCamera(Arrays.asList(BARS, PATTERN));
        AppletHost.waitFor("the colour bars", () -> host.difference(BARS) <= TOLERANCE);
        AppletHost.waitFor("the next picture", () -> host.difference(PATTERN) <= TOLERANCE);
        // the page left and visited again: the host stops the applet and starts it once more
        EventQueue.invokeAndWait(() -> {
            host.applet.stop();
            host.applet.start();
        });
        AppletHost.waitFor("the colour bars again", () -> host.difference(BARS) <= TOLERANCE);
        AppletHost.waitFor("the next picture again", () -> host.difference(PATTERN) <= TOLERANCE);
    }

    @Test
    public void statisticsShowVersionSpeedAndFrameSizesForTheCaptionsGiven() throws Exception {
        // strAverageFrameSize set to null leaves no such parameter, so three labels remain instead
        // of a row for it.
        startWithCamera(Arrays.asList(BARS), "strAverageFrameSize", null);
        int frameBytes = CameraServer.encodePicture(BARS, 1).length * 4;
        String size = Float.toString(frameBytes / 1000f);
        // The caption shows kilobytes cut, not rounded, to two decimals: a 12345-byte payload
        // would give 12.345 and so 12.34Kb.
        String sizeText = size.substring(0, size.indexOf('.') + 3) + "Kb";
        // the stand-in sends five frames a second
        AppletHost.waitFor("about 5fps", () -> label("strAverageSpeed").getText().matches("[3-7]\\.[0-9][0-9]fps"));
        assertEquals("2.0.0.0", label("strVersion").getText());
        assertEquals(sizeText, label("strAverageFrameSizePiece").getText());
        assertEquals(3, host.components(SSA_Label.class).size());
    }

    private SSA_Label label(String name) {
        for (SSA_Label label : host.components(SSA_Label.class))
            if (label.ItsLabelName.equals(name))
                return label;
        throw new AssertionError("no row for " + name);
    }

    @Test
    public void cameraControlSendsThePositionAndCentresTheSliders() throws Exception {
        startWithCamera(Arrays.asList(BARS));
        List<Scrollbar> sliders = host.components(Scrollbar.class);
        assertEquals(3, sliders.size());
        // By CameraServer's packing the expected 70070080 is horizontal 70, vertical 70, zoom 80,
        // so the second and third sliders' 30 and 20 come out as 70 and 80.
        sliders.get(0).setValue(70);
        sliders.get(1).setValue(30);
        sliders.get(2).setValue(20);
        Button set = button(host.applet, "Set");
        assertTrue("Set within the applet", new Rectangle(host.applet.getSize()).contains(set.getBounds()));
        click(set);
        assertEquals("70070080", server.lastPosition);
        for (Scrollbar slider : sliders)
            assertEquals(50, slider.getValue());
        host.close();

        host = new AppletHost("control", "FALSE").start();
        assertEquals(1, host.components(SSA_MainCanvas.class).size());
        assertTrue(host.components(Scrollbar.class).isEmpty());
        assertTrue(host.components(Button.class).isEmpty());
    }

    @Test
    public void debugWindowShowsMessagesUntilStoppedAndHidesOnClose() throws Exception {
        startWithCamera(Arrays.asList(BARS));
        SSA_DebugFrame debug = host.applet.deb;
        assertTrue(debug.isShowing());
        // Waits until at least one decode-time message is listed, so frames are being decoded.
        AppletHost.waitFor("a decode time", () -> Arrays.toString(debug.listDebug.getItems()).contains("Время декомпрессии:"));
        assertArrayEquals(new String[] {"connectToServer()", AppletHost.BASE + "transponder.cgi?camera1", "OK"},
                Arrays.copyOf(debug.listDebug.getItems(), 3));
        click(button(debug, "Stop messages"));
        int stopped = debug.listDebug.getItemCount();
        // 600 ms spans three frames at CameraServer's 200 ms delay, yet no message may be added
        // while messages are stopped.
        Thread.sleep(600);
        assertEquals(stopped, debug.listDebug.getItemCount());
        click(button(debug, "Start messages"));
        AppletHost.waitFor("messages again", () -> debug.listDebug.getItemCount() > stopped);
        EventQueue.invokeAndWait(() -> debug.dispatchEvent(new WindowEvent(debug, WindowEvent.WINDOW_CLOSING)));
        assertFalse(debug.isVisible());
        host.close();

        host = new AppletHost("debug", "FALSE").start();
        AppletHost.waitFor("the picture", () -> host.difference(BARS) <= TOLERANCE);
        assertFalse(host.applet.deb.isVisible());
        assertEquals(0, host.applet.deb.listDebug.getItemCount());
    }

    @Test
    public void refusedCameraGetsNoPictureAndTheReplyIsInTheDebugWindow() throws Exception {
        // camera2 is not the served camera, so CameraServer answers with one line instead of OK;
        // the applet makes no canvas and lists that line last.
        startWithCamera(Arrays.asList(BARS), "sender", "camera2");
        assertTrue(host.components(SSA_MainCanvas.class).isEmpty());
        String[] messages = host.applet.deb.listDebug.getItems();
        assertEquals("Camera camera2 is not served here", messages[messages.length - 1]);
        release(300, 200);
        assertEquals(new Dimension(300, 200), host.applet.getSize());
        host.close();
        // Stopped here to free the port for the ScriptedServer; null keeps tearDown from stopping
        // it again.
        server.stop();
        server = null;

        // A null reply ends the stream after the HTTP header, before any line, so again no canvas
        // is made.
        scripted = new ScriptedServer((byte[]) null);
        host = new AppletHost().start();
        assertTrue(host.components(SSA_MainCanvas.class).isEmpty());
    }

    private void release(int x, int y) throws Exception {
        EventQueue.invokeAndWait(() -> host.applet.dispatchEvent(new MouseEvent(host.applet, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    private static byte[] frame(BufferedImage picture) {
        return CameraServer.packet(CameraServer.encodePicture(picture, 1));
    }

    /**
     * Sixteen bytes where a packet header is due that differ from any header packet() builds, so
     * the applet takes the header as bad.
     */
    private static final byte[] BAD_HEADER = {9, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0};

    @Test
    public void badHeaderWhenTheReconnectFailsShowsDisconnected() throws Exception {
        // One reply only: after it the scripted server closes its port, so the reconnect fails,
        // the status turns to Dis: and the canvas stays grey.
        scripted = new ScriptedServer(BAD_HEADER);
        host = new AppletHost().start();
        AppletHost.waitFor("the Dis: status", () -> host.status.startsWith("Dis:"));
        assertTrue(host.grey());
    }

    @Test
    public void badHeaderReconnectsOnceAndGoesOn() throws Exception {
        // The second stream carries one good frame; the server takes at most two streams, and the
        // count shows the reconnect happened once.
        scripted = new ScriptedServer(BAD_HEADER, frame(BARS));
        host = new AppletHost().start();
        AppletHost.waitFor("the picture after the reconnect", () -> host.difference(BARS) <= TOLERANCE);
        assertEquals(2, scripted.streams);
    }

    @Test
    public void mouseReleaseResizesToThePointAndTurnsThePictureGrey() throws Exception {
        scripted = new ScriptedServer(frame(BARS));
        host = new AppletHost().start();
        AppletHost.waitFor("the picture", () -> host.difference(BARS) <= TOLERANCE);
        release(300, 200);
        assertEquals(new Dimension(300, 200), host.applet.getSize());
        // The canvas follows the new width, 300, with height 131, and its picture is cleared to
        // grey.
        assertEquals(new Dimension(300, 131), host.canvas().getSize());
        assertTrue(host.grey());
    }

    @Test
    public void frameOfAnotherSizeIsShownInItsSize() throws Exception {
        // 320 x 240 are multiples of 16, so the frame keeps that size; the canvas and the first
        // slider follow it.
        BufferedImage small = pattern(320, 240);
        startWithCamera(Arrays.asList(BARS, small));
        AppletHost.waitFor("the smaller picture", () -> host.difference(small) <= TOLERANCE);
        assertEquals(320, host.components(Scrollbar.class).get(0).getWidth());
        assertEquals(new Dimension(320, 240), host.canvas().getSize());
    }
}
