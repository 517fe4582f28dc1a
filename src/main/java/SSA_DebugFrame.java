/*
 * Shows debug messages in a window with a list and Stop and Start buttons. msg appends a line only
 * while printMsg is on, and the buttons clear and set that flag. Closing the window hides it
 * rather than disposing it, so later messages still go into the list. The constructor's last
 * argument sets both the starting flag and visibility, so a frame built with false is hidden and
 * ignores messages.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class      SSA_DebugFrame
       extends    Frame
       implements ActionListener, WindowListener {
  // Private properties
  private SSA_VideoClient videoClient;


  // Public properties
  public List listDebug;


  // Private properties
  private Button btnStop;
  private Button btnStart;
  /**
   * Volatile so a change made by a button click is seen by msg on whichever thread calls it.
   */
  private volatile boolean printMsg;



  SSA_DebugFrame(String Name_, SSA_VideoClient vc, boolean printMsgFlag) {
    super(Name_);

    videoClient = vc;
    setBackground(Color.lightGray);
    // No layout manager, so the fixed setBounds coordinates below place each component.
    setLayout(null);
    setBounds(300,10,400,360);

    listDebug = new List();
    listDebug.setBackground(Color.white);
    listDebug.setBounds(5,25,390,275);
    btnStop  = new Button("Stop messages");
    btnStop.setBounds(5,305,120,25);
    btnStart = new Button("Start messages");
    btnStart.setBounds(130,305,120,25);

    this.addWindowListener(this);
    btnStop.addActionListener(this);
    btnStart.addActionListener(this);

    add(listDebug);
    add(btnStop);
    add(btnStart);

    printMsg = printMsgFlag;
    setVisible(printMsgFlag);
  }



  public synchronized void msg(String MsgStr) {
    if (printMsg) {
      listDebug.add(MsgStr);
      // The last index is the item count minus one. Selecting it and making it visible highlights
      // the newest line and scrolls to it.
      listDebug.select(listDebug.getItemCount()-1);
      listDebug.makeVisible(listDebug.getItemCount()-1);
    }
  }



  public void actionPerformed(ActionEvent e) {
    Object eventSource = e.getSource();

    if (eventSource == btnStop) {
      printMsg = false;
    }
    if (eventSource == btnStart) {
      printMsg = true;
    }
  }



  public void windowClosing(WindowEvent e) {
    // The window is hidden, not disposed.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      setVisible(false);
    }
  }

  public void windowOpened(WindowEvent e)      { ; }
  public void windowDeactivated(WindowEvent e) { ; }
  public void windowDeiconified(WindowEvent e) { ; }
  public void windowIconified(WindowEvent e)   { ; }
  public void windowClosed(WindowEvent e)      { ; }
  public void windowActivated(WindowEvent e)   { ; }
}
