import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Implementation of the main canvas
 */
public class      SSA_MainCanvas
       extends    Canvas
       implements MouseListener {
  /** The maximum board width */
  static final int MAX_BOARD_WIDTH = (640 + 128);

  /** The maximum board height */
  static final int MAX_BOARD_HEIGHT = (480 + 96);


  /** Owner */
  SSA_VideoClient own;

  /**
   * Off-screen buffers are allocated once at the maximum board size, 768 by 576, regardless of
   * canvas size.
   */
  Dimension  prevSize = new Dimension(1, 1);
  Graphics   shadowGC, copyGC;
  Image      shadowScreen, copyScreen;
  Image      curImage;


  /** Constructor */
  public SSA_MainCanvas(SSA_VideoClient owner) {
    own = owner;

    setBackground(Color.black);

    // Image
    curImage = own.getImage(own.getDocumentBase(), "ball.gif");

    // Buffer for flicker-free redrawing
    shadowScreen = own.createImage(MAX_BOARD_WIDTH, MAX_BOARD_HEIGHT);
    copyScreen   = own.createImage(MAX_BOARD_WIDTH, MAX_BOARD_HEIGHT);

    // Get sub-contexts
    shadowGC = shadowScreen.getGraphics();
    copyGC   = copyScreen.getGraphics();

    addMouseListener(this);

    // Wait for image objects to load
    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(curImage, 0);

    try {
      // Blocks the constructor until the image finishes loading; an interrupt is swallowed and
      // construction continues.
      tracker.waitForAll();
    } catch (InterruptedException e) {}
  }



  /** Free the resources. */
  public void destroy() {
    removeMouseListener(this);
    shadowGC.dispose();
    copyGC.dispose();
  }



  /** Just paint. No erase. */
  public void update(Graphics g) {
    paint(g);
  }



  /** Paint the canvas. */
  public void paint(Graphics g) {
    // Draw the image into the off-screen buffer
    shadowGC.drawImage(curImage,0,0,own);

    g.drawImage(shadowScreen, 0, 0, own);
  }



  public void mouseClicked(MouseEvent evt) { }

  public void mousePressed(MouseEvent evt) { }

  public void mouseReleased(MouseEvent evt) { }

  public void mouseEntered(MouseEvent evt) { }

  public void mouseExited(MouseEvent evt) { }



  /**
   * Swaps the displayed image and schedules a repaint; painting happens later on the AWT thread.
   */
  protected void setImage(Image image) {
    curImage = image;
    repaint();
  }
}
