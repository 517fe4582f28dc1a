/*
 * Polls a stream for available bytes and calls the client's readyPacket whenever any arrive. The
 * loop ends when readyPacket returns false, or when available throws, which also disconnects the
 * client. setNewStream must be called before start; otherwise the first available call fails and
 * disconnects.
 */
import java.io.DataInputStream;

public class      SSA_ReadThread
       extends    Thread {
  // Private properties
  private SSA_VideoClient videoClient;
  private boolean         running;
  private boolean         stopped;
  private DataInputStream inStream;


  public SSA_ReadThread(SSA_VideoClient vc) {
    videoClient = vc;
  }



  public void run() {
    running = true;
    setStopped(false);
    while (running) {
      int availSize = 0;
      try {
        availSize = inStream.available();
      } catch (Exception e) {
        e.printStackTrace();

        // Disconnect
        videoClient.disconnect();
        setRunning(false);
        break;
      }

      if (availSize != 0) {
        if (!videoClient.readyPacket()) {
          setRunning(false);
          break;
        }
      }
    }
    // Reached on every exit path, so getStopped tells others the loop has ended.
    setStopped(true);
  }



  public void setNewStream(DataInputStream is) {
    inStream = is;
  }



  protected synchronized void setRunning(boolean f) {
    running = f;
  }



  protected synchronized boolean getRunning() {
    return running;
  }



  protected synchronized void setStopped(boolean f) {
    stopped = f;
  }



  protected synchronized boolean getStopped() {
    return stopped;
  }
}
