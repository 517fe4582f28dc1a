/*
 * Hosts one SSA_VideoClient as a browser plugin would, serving as both its stub and its context:
 * parameters come from a map of defaults and overrides, and both bases are the local camera
 * server's URL. start() must come first; it sets the stub, then on the event thread puts the
 * applet in a visible Frame and calls init() and start(). Tests then read the canvas picture
 * through picture(), difference() or grey(), poll with waitFor, and finish with close().
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Does the host's part for the tests: parameters, URLs and status, the applet in a visible Frame. */
class AppletHost implements AppletStub, AppletContext {
    /**
     * Built on SSA_General.SERVER_PORT, the port CameraServer and ScriptedServer bind on the
     * loopback address, so every request the applet makes from its bases reaches them.
     */
    static final String BASE = "http://localhost:" + SSA_General.SERVER_PORT + "/";

    final Map<String, String> parameters = new HashMap<>();
    final SSA_VideoClient applet = new SSA_VideoClient();
    final Frame frame = new Frame("host");
    volatile String status = "";

    /** The parameters of the JNLP, then pairs of name and value that replace or add to them. */
    AppletHost(String... nameValues) {
        String[] defaults = {"sender", "camera1", "prefix", BASE, "debug", "TRUE", "statistic", "TRUE",
                "control", "TRUE", "strVersion", "Version:", "strAverageSpeed", "Average speed:",
                "strAverageFrameSize", "Average frame size:", "strAverageFrameSizePiece", "Average (last 20):"};
        // Defaults go in first, so a later pair with the same name replaces one; nameValues must
        // have even length, or pairs[i + 1] runs past its end.
        for (String[] pairs : new String[][] {defaults, nameValues})
            for (int i = 0; i < pairs.length; i += 2)
                parameters.put(pairs[i], pairs[i + 1]);
        // A pair with a null value drops the name altogether, so getParameter returns null for it,
        // as the statistics test does with strAverageFrameSize.
        parameters.values().removeIf(value -> value == null);
    }

    /** As IcedTea-Web does: the applet showing, then init() and start() on the event thread. */
    AppletHost start() throws Exception {
        applet.setStub(this);
        EventQueue.invokeAndWait(() -> {
            // No layout manager, so the bounds set below keep the applet at 408 x 407 inside the
            // 800 x 600 frame.
            frame.setLayout(null);
            frame.setSize(800, 600);
            frame.add(applet);
            applet.setBounds(0, 0, 408, 407);
            frame.setVisible(true);
            applet.init();
            applet.start();
        });
        return this;
    }

    void close() throws Exception {
        // stop() runs on the caller's thread; destroy() and the disposal of both windows then run
        // on the event thread, and close() returns once they are done.
        applet.stop();
        EventQueue.invokeAndWait(() -> {
            applet.destroy();
            applet.deb.dispose();
            frame.dispose();
        });
    }

    <T> List<T> components(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : applet.getComponents())
            if (type.isInstance(component))
                found.add(type.cast(component));
        return found;
    }

    SSA_MainCanvas canvas() {
        return components(SSA_MainCanvas.class).get(0);
    }

    /** The pixels of the canvas's picture, width * height of them, ARGB. */
    int[] picture() throws InterruptedException {
        // Width and height -1 take the whole image, and forceRGB gives default ARGB ints;
        // grabPixels waits at most 5 seconds.
        PixelGrabber grabber = new PixelGrabber(canvas().curImage, 0, 0, -1, -1, true);
        grabber.grabPixels(5000);
        return (int[]) grabber.getPixels();
    }

    /** Largest difference of a colour channel between the canvas's picture and the one sent. */
    int difference(BufferedImage sent) throws InterruptedException {
        int[] shown = picture();
        // A missing or mis-sized picture counts as the largest possible difference, 255, so a
        // waitFor on it keeps polling.
        if (shown == null || shown.length != sent.getWidth() * sent.getHeight())
            return 255;
        int worst = 0;
        // Shifts 0, 8 and 16 compare blue, green and red, skipping alpha; with width 384, pixel
        // 400 lies at x 16, y 1.
        for (int i = 0; i < shown.length; i++)
            for (int shift = 0; shift < 24; shift += 8)
                worst = Math.max(worst, Math.abs((shown[i] >> shift & 0xFF)
                        - (sent.getRGB(i % sent.getWidth(), i / sent.getWidth()) >> shift & 0xFF)));
        return worst;
    }

    boolean grey() throws InterruptedException {
        // True only when every pixel is opaque grey 128 in all three channels.
        for (int pixel : picture())
            if (pixel != 0xff808080)
                return false;
        return true;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The condition is tried first and then every 50 ms; once 15 seconds have passed, a false
     * result throws, and an exception from the condition ends the wait at once.
     */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return url(BASE); }
    public URL getCodeBase() { return url(BASE); }
    public String getParameter(String name) { return parameters.get(name); }
    public AppletContext getAppletContext() { return this; }
    /**
     * Resize requests are ignored, so the size changes only through setBounds or the applet's own
     * calls.
     */
    public void appletResize(int width, int height) { }

    // AppletContext
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
    public void showStatus(String text) { status = text; }
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }

    /**
     * Turns MalformedURLException into IllegalStateException so the stub's methods, which declare
     * no checked exceptions, can use it.
     */
    private static URL url(String spec) {
        try {
            return new URL(spec);
        } catch (java.net.MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
