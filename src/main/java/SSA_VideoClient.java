/*
 * Applet that shows a video stream read over HTTP. init reads the page parameters, opens the
 * stream through connectToServer and, if the server accepts, lays out a canvas, optional statistic
 * labels and optional camera-control scrollbars. readyPacket reads one packet header of
 * little-endian 32-bit words into rcvPacket, then lets SSA_Compressor unpack the frame into the
 * shared image array, which a MemoryImageSource pushes to the canvas. The shared state is
 * inStream, rcvPacket, image, the connect flag and a ring of QUEUE_LEN slots of frame sizes and
 * times, which paint turns into speed and size figures. The camera scrollbars and button send one
 * encoded position request.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;

public class SSA_VideoClient extends Applet implements ActionListener, MouseListener {
    private static final String versionText="2.0.0.0";
    /**
     * Starts at 384x288 in init and afterwards follows the size of each decoded frame.
     */
    private int widthScreen; // видимая ширина окна
    private int heightScreen;
    /**
     * Set by mouseReleased; once both are nonzero, readyPacket applies them with setSize whenever
     * the frame size changes.
     */
    private int newwidthScreen=0; // будущая ширина окна
    private int newheightScreen=0;
    private SSA_MainCanvas canvas;
    protected SSA_DebugFrame deb = null;
    private SSA_ReadThread reader = null;
    private DataInputStream inStream =null;
    private boolean connect;
    private Scrollbar scrollHorzMove;
    private Scrollbar scrollVertMove;
    private Scrollbar scrollZoom;
    /**
     * Word buffer for recvBytes; a length whose word count reaches 16384 is refused, so the index
     * of the trailing partial word always fits.
     */
    private int rcvPacket[] = new int[16384];
    private int image[];

    /**
     * Passed to decompressImageColor on every frame and never changed here.
     */
    private int isColor=1;
    private Socket serverSock;
    /**
     * Payload byte count taken from the last header; readyPacket adds it to the totals and hands
     * it to the decompressor.
     */
    private int dataSize;
    private SSA_Compressor compress;
    private MemoryImageSource memSource = null;
    private Choice choiceSpeed = new Choice();
    private final static int QUEUE_LEN = 20;
    private final static String infoText="Coded by Dev Team, Example Co, 2004"; 
    private int totalCounter = 0;
    /**
     * Index of the newest ring slot; start sets it to QUEUE_LEN-1 so the first readyPacket wraps
     * it to 0.
     */
    private int queuePointer;
    /**
     * Number of filled ring slots, capped at QUEUE_LEN, used as the frame count in the speed
     * figure.
     */
    private int queueCounter;
    private int totalSize = 0;
    private int queueImageSize[]=new int[QUEUE_LEN];
    private long timeConnect;
    private long totalBeginTime;
    private long queueTimeUnpack[] = new long[QUEUE_LEN];
    /**
     * Milliseconds after timeConnect at which readyPacket reconnects before reading the next
     * packet.
     */
    private long timeToReconnect = 200000; // время, по прошествии которого осуществляем реконнект
    private int color=128; // цвет задней подоконки на которой пишется статусная строка
    private String statusString=""; // статусная строка
    private int topCanvas; // отступ сверху для канвы
    private int topScrollHorz; // отступ сверху для горизонтальной полосы перемещения картинки
    private int heightScroll=20;  // высота полоса перемещения
    private int topScrollZoom; // отступ сверху для полосы масштабирования
    private Label LabelZoom;
    private final static int FRAME_TEXT_LABELS_COUNT=4;
    private Label FrameTextLabel[] = new Label[FRAME_TEXT_LABELS_COUNT];
    private final static int FRAME_STATISTIC_LABELS_COUNT=4;
    private SSA_Label FrameStatisticLabel[] = new SSA_Label[FRAME_STATISTIC_LABELS_COUNT];
    private final static int HTML_STRINGS_NAMES_COUNT=4;
    private String HTMLStringsNames[]=new String[HTML_STRINGS_NAMES_COUNT];
    private final static int STR_VERSION=0;
    private final static int STR_AVERAGE_SPEED=1;
    private final static int STR_AVERAGE_FRAME_SIZE=2;
    private final static int STR_AVERAGE_FRAME_SIZE_PIECE=3;
    private int widthApplet;
    private int heightApplet;
    private Button btnSetCameraPosition;

    private boolean showStatistic;
    private boolean rotationDevice; // управление вращением камеры
    private String senderName; // имя камеры
    private String script_prefix;
    /**
     * Order matters: the reader is interrupted, then told to stop running, and this call spins
     * until the reader reports it has stopped, so start can safely replace it.
     */
    public void stop() {
        if(reader == null)
            return;
        reader.interrupt();
        if(reader.getRunning()){
            reader.setRunning(false);
            while(true){
                if(reader.getStopped()){
                    break;
                }
            }
        }
    }

    public void destroy() {
         if(inStream!=null)
         {
            try {
                inStream.close();
            }catch (IOException e) {
                e.printStackTrace (); 
            }   
         }
    }
    
    /**
     * Rows go only to parameters present on the page, 13 px apart from y=5, so absent ones leave
     * no gap: with only strVersion and strAverageFrameSize given, their rows sit at y=5 and y=18.
     * All four label pairs are still built, so later SetText calls never meet a null entry.
     */
    public void AddingLabels(){
      int labelY=-13;
      int labelX=265;
      HTMLStringsNames[STR_VERSION]="strVersion";
      HTMLStringsNames[STR_AVERAGE_SPEED]="strAverageSpeed";
      HTMLStringsNames[STR_AVERAGE_FRAME_SIZE]="strAverageFrameSize";
      HTMLStringsNames[STR_AVERAGE_FRAME_SIZE_PIECE]="strAverageFrameSizePiece";
      for (int i = 0; i <= FRAME_TEXT_LABELS_COUNT-1; i++)
        FrameTextLabel[i] = new Label();
      for (int i = 0; i <= FRAME_STATISTIC_LABELS_COUNT-1; i++)
        FrameStatisticLabel[i] = new SSA_Label();
      for (int i = 0; i <= FRAME_TEXT_LABELS_COUNT-1; i++)
      if(getParameter(HTMLStringsNames[i])!=null){
          labelY=labelY+13;
          FrameTextLabel[i].setText(getParameter(HTMLStringsNames[i]));
          FrameStatisticLabel[i].ItsLabelName=HTMLStringsNames[i];
          FrameTextLabel[i].setBounds(5,5+labelY,250,13);
          FrameStatisticLabel[i].setBounds(labelX,5+labelY,70,13);
          FrameTextLabel[i].setAlignment(Label.LEFT);
          FrameStatisticLabel[i].setAlignment(Label.LEFT);
          add(FrameTextLabel[i]);
          add(FrameStatisticLabel[i]);
      }
    }


    /**
     * The debug frame is created first because connectToServer logs through deb. With camera
     * control the applet is 384+20+4=408 by 49+20+20+288+5+20+5=407, without it 388 by 357.
     * topScrollHorz is 67 with statistics or 0 without, minus 20 when there are no scrollbars.
     * Statistics plus control give 67, a canvas top of 87 and a zoom row at 380; neither gives -20
     * and a canvas top of 0.
     */
    public void init() {
        addMouseListener(this);
        senderName=getParameter("sender");
        script_prefix=getParameter("prefix");
        if(script_prefix==null)
            script_prefix="";
        if((getParameter("debug")).equalsIgnoreCase("TRUE") )
            deb=new SSA_DebugFrame("Debug frame", this, true);
        else
            deb = new SSA_DebugFrame("Debug frame", this, false);
        showStatistic=(getParameter("statistic")).equalsIgnoreCase("TRUE") ;
        rotationDevice=(getParameter("control")).equalsIgnoreCase("TRUE");
        // Set before connecting: under IcedTea-Web init runs on the event thread with the applet
        // showing, and setBackground paints at once, which would reach the missing labels.
        setBackground(Color.lightGray);
        setFont(new Font("Monospaced", Font.PLAIN, 12));
        connectToServer();
        widthScreen=384;
        heightScreen=288;
        if(rotationDevice){
            widthApplet = widthScreen+heightScroll+4;
            heightApplet = 49+20+heightScroll+heightScreen+5+heightScroll+5;
        }
        else {
            widthApplet = widthScreen+4;
            heightApplet = 49+20+heightScreen;
        }
        if(widthApplet < 320)
                widthApplet = 320;
        setSize(widthApplet, heightApplet);
        // Выделяем 512*864=442368 пикселей
        image = new int[442368];
        setLayout(null);
        if(showStatistic)
          topScrollHorz  = 67;
        else
          topScrollHorz = 0;
        if (!rotationDevice)
          topScrollHorz -= heightScroll;
        topCanvas    = topScrollHorz+heightScroll;
        topScrollZoom = topCanvas+heightScreen+5;
        
        // Components, compressor and image source exist only after a successful first connect;
        // otherwise paint draws the status string directly.
        if(connect==true) {
          AddingLabels();
          FrameStatisticLabel[STR_VERSION].SetText(versionText,HTMLStringsNames[STR_VERSION]);
          // Создаем канву
          canvas =new SSA_MainCanvas(this);
          canvas.setSize(widthScreen, heightScreen);
          canvas.setLocation(2, topCanvas);
          add(canvas);
          if (rotationDevice) {
              scrollHorzMove = new Scrollbar(Scrollbar.HORIZONTAL, 50, 40, 0, 140);
              scrollHorzMove.setBounds(2,topScrollHorz,widthScreen,heightScroll);
              add(scrollHorzMove);
              scrollVertMove = new Scrollbar(Scrollbar.VERTICAL, 50, 40, 0, 140);
              scrollVertMove.setBounds(widthScreen + 2,topCanvas,heightScroll,heightScreen);
              
              add(scrollVertMove);
              LabelZoom  = new Label("Zoom:",Label.LEFT);
              LabelZoom.setBounds(5,topScrollZoom,40,20);
              add(LabelZoom);              
              scrollZoom = new Scrollbar(Scrollbar.HORIZONTAL, 50, 40, 0, 140);
              scrollZoom.setBounds(45,topScrollZoom,widthScreen-150,heightScroll);
              add(scrollZoom);  
              btnSetCameraPosition=new Button("Set");
              btnSetCameraPosition.setBounds(widthScreen-100,topScrollZoom,100,20);
              add(btnSetCameraPosition);
              btnSetCameraPosition.addActionListener(this); 
          }
          // Создаем компрессор/декомпрессор
          compress = new SSA_Compressor(this);
          // The source reads image row by row with a stride of widthScreen; animated mode lets
          // newPixels push each decoded frame without a new image.
          memSource = new MemoryImageSource(widthScreen, heightScreen, image, 0,widthScreen);
          memSource.setAnimated(true);
          canvas.setImage(createImage(memSource));  
        }
    }
    
    /**
     * Every slot is stamped with the same start time and zero size, so speed and size figures
     * begin from an empty ring.
     */
    public void start() {
      if (connect==true) {
        long timeC = System.currentTimeMillis();
        for (int j = 0; j < QUEUE_LEN; j++) {
            queueImageSize[j]=0;
            queueTimeUnpack[j] = timeC;
        }
        queuePointer = QUEUE_LEN-1;
        queueCounter = 0;
        // A thread runs only once: after stop() a new reader goes on with the same stream.
        if (reader != null && reader.getState() != Thread.State.NEW) {
            reader = new SSA_ReadThread(this);
            reader.setNewStream(inStream);
        }
        if (reader != null)
            reader.start();
        totalBeginTime = System.currentTimeMillis();
      }
    }

    public void update(Graphics g) {
      paint(g);
    }
    // функция промежуточной отрисовки
    public void paint(Graphics g) {
      long uspeed;
      int  queueSize;
      String strAverage, strQueueImageSize, strSpeed;
      float farSpeed, farAverage, farQueueImageSize;
      int pointPosition1, pointPosition2, pointPosition3;
      queueSize = 0;
      uspeed = 0;
      showStatus(statusString);
      for (int j = 0; j < QUEUE_LEN; j++)
          queueSize += queueImageSize[j];
      if (queuePointer >= QUEUE_LEN-1)
          uspeed = System.currentTimeMillis()-queueTimeUnpack[0];
      else
          uspeed = System.currentTimeMillis()-queueTimeUnpack[queuePointer+1];
      if (totalCounter != 0)
          farAverage = (float)totalSize / totalCounter / 1000;
      else
          farAverage = 0;
      if (queueCounter != 0)
          farQueueImageSize = (float)queueSize / queueCounter / 1000;
      else
          farQueueImageSize = 0;
      if (uspeed != 0)
          farSpeed = (float)(queueCounter * 1000) / uspeed;
      else 
          farSpeed=0;
      strAverage = Float.toString(farAverage);
      pointPosition1 = strAverage.indexOf(".");
      strQueueImageSize = Float.toString(farQueueImageSize);
      pointPosition2 = strQueueImageSize.indexOf(".");
      strSpeed = Float.toString(farSpeed);
      pointPosition3 = strSpeed.indexOf(".");
      if(connect) {
        if (showStatistic) {
          // Cuts the number to two decimals, or pads it with a 0 when it has fewer. This relies on
          // Float.toString always containing a '.' and at least one decimal.
          if ((pointPosition3 + 3) < strSpeed.length())
              FrameStatisticLabel[STR_AVERAGE_SPEED].SetText(strSpeed.substring(0, pointPosition3+3)+"fps",HTMLStringsNames[STR_AVERAGE_SPEED]);
          else
              FrameStatisticLabel[STR_AVERAGE_SPEED].SetText((strSpeed+"0").substring(0, pointPosition3+3)+"fps",HTMLStringsNames[STR_AVERAGE_SPEED]);
          if ((pointPosition1 + 3) < strAverage.length())
              FrameStatisticLabel[STR_AVERAGE_FRAME_SIZE].SetText(strAverage.substring(0, pointPosition1+3)+"Kb",HTMLStringsNames[STR_AVERAGE_FRAME_SIZE]);
          else
              FrameStatisticLabel[STR_AVERAGE_FRAME_SIZE].SetText((strAverage+"0").substring(0, pointPosition1+3)+"Kb",HTMLStringsNames[STR_AVERAGE_FRAME_SIZE]);
          if ((pointPosition2 + 3) < strQueueImageSize.length())
              FrameStatisticLabel[STR_AVERAGE_FRAME_SIZE_PIECE].SetText(strQueueImageSize.substring(0, pointPosition2+3)+"Kb",HTMLStringsNames[STR_AVERAGE_FRAME_SIZE_PIECE]);
          else
              FrameStatisticLabel[STR_AVERAGE_FRAME_SIZE_PIECE].SetText((strQueueImageSize+"0").substring(0, pointPosition2+3)+"Kb",HTMLStringsNames[STR_AVERAGE_FRAME_SIZE_PIECE]);
        }
      }
      else {
          g.setColor(Color.black);
          g.drawString(statusString, 5, 37);
      }        
    }

    // преобразование байта в интеджер
    protected int convertByteToInt(byte byteValue) {
      // A negative byte maps to 128 plus its low seven bits, giving 0..255; -1 becomes 128+127 =
      // 255.
      if(byteValue>=0) return byteValue;
      return 128+(0x7f&byteValue);
    }
    
    /**
     * Returns 0 after reading rcvLen bytes into rcvPacket from index 0, or -1 on a bad length or
     * any read failure. Whole words come first, then the rcvLen&3 leftover bytes are packed the
     * same way into one more word. For 10 bytes, two words fill rcvPacket[0..1] and two bytes fill
     * rcvPacket[2]. For 16 bytes, four words are read and rcvPacket[4] is set to 0.
     */
    protected int recvBytes(int rcvLen)
    {
        int i, val, msgSize;   
        int j = 0;
        if (rcvLen < 0 || (rcvLen >> 2) >= rcvPacket.length)
            return -1;
        msgSize = rcvLen >> 2 ; // деление на 4
        do {
            val = 0;
            try {
                for (i = 0; i < 4; i++)
                {
                    // Each 4-byte group is assembled little-endian: the first byte read lands in
                    // bits 0-7 and the fourth in bits 24-31. End of stream throws, failing the read.
                    val |= (inStream.readUnsignedByte() << (8 * i));
                }
            }
            catch (Exception e)
            {
                return -1;
            }
            rcvPacket[j++] = val;  
        } while (j < msgSize);
        i = 0;
        msgSize = rcvLen & 0x3; // остаток от деления на 4
        val    = 0;
        while (i < msgSize) {
            try 
            {   
                val |= (convertByteToInt(inStream.readByte()) << (8 * i));
                i++;
            }
            catch (Exception e)
            {
                return -1;
            }
        }
        rcvPacket[j] = val;
        return 0;
    }
    // readyPacket (принимаем пакет и распаковываем его в изображение)
    protected boolean readyPacket() {
      long sinceConnect;
      sinceConnect = System.currentTimeMillis()-timeConnect;
      queuePointer++;
      if (queuePointer >= QUEUE_LEN) queuePointer = 0;
      queueTimeUnpack[queuePointer] = System.currentTimeMillis();
      if (sinceConnect>timeToReconnect) {
          connectToServer();
      }  
      // Принимаем заголовок пакета
      if (recvPacketHeader() == 0) {
          totalCounter++;
          totalSize += dataSize;
          queueCounter++;
          if(queueCounter>QUEUE_LEN)queueCounter=QUEUE_LEN;
          queueImageSize[queuePointer] = dataSize;
          if (compress.decompressImageColor(rcvPacket, image, inStream, dataSize, isColor) == SSA_General.DECOMPRESS_OK) {
              // Если изображение обновилось по размеру
              if (widthScreen != compress.widthImage || heightScreen != compress.heightImage) {
                  widthScreen  = compress.widthImage;
                  heightScreen = compress.heightImage;
               if(rotationDevice){
                  widthApplet = widthScreen + heightScroll+4;
                  heightApplet = 49+20+heightScroll+heightScreen+5+heightScroll+5;
               }
               else {
                  widthApplet = widthScreen+4;
                  heightApplet = 49+20+heightScreen;
               }
               // The size chosen by the last mouse release overrides the computed applet size.
               if(newwidthScreen!=0 && newheightScreen != 0) setSize(newwidthScreen, newheightScreen);
               if(showStatistic) topScrollHorz=67; else topScrollHorz=0;
               if (!rotationDevice)topScrollHorz-=heightScroll;
                  topCanvas    = topScrollHorz + heightScroll;
                  topScrollZoom = topCanvas+heightScreen+5;
                if(rotationDevice){
                  scrollHorzMove.setBounds(2,topScrollHorz,widthScreen,heightScroll);
                  scrollVertMove.setBounds(widthScreen + 2,topCanvas,heightScroll,heightScreen);
                  LabelZoom.setBounds(5,topScrollZoom,40,20);              
                  scrollZoom.setBounds(45,topScrollZoom,widthScreen-150,heightScroll);
                  btnSetCameraPosition.setBounds(widthScreen-100,topScrollZoom,100,20);
                }
                  canvas.setSize(widthScreen, heightScreen);
                  memSource = new MemoryImageSource(widthScreen, heightScreen, image, 0, widthScreen);
                  memSource.setAnimated(true);
                  canvas.copyScreen.getScaledInstance(widthScreen, heightScreen, Image.SCALE_REPLICATE);
                  canvas.setImage(createImage(memSource));
              } else {
                  // Same size: the existing source just pushes the freshly decoded pixels.
                  memSource.newPixels();
              }
          } else {
              return false;
          }
          // Перерисовка на экран
          canvas.repaint();
          repaint();
      } else {
          if (connectToServer() == true && connect)
              return true;
          disconnect();
          return false;
      }
      return true;
    }
    // recvPacketHeader
    protected int recvPacketHeader() {
      if (recvBytes(16) == 0) { // ошибок не оказано
          if (rcvPacket[0] != 8) return -1;  
          if ((rcvPacket[3] & 0x8) == 0) {
              dataSize = rcvPacket[1] - 48;
              if (dataSize < 0) return -1;
              return recvBytes(40);
          } 
          dataSize = rcvPacket[1] - 8;
          if (dataSize < 0) return -1;
          return 0;
      } 
      // Ошибка чтения
      return -1;
    }
    // disconnect
    protected void disconnect() {
        connect = false;
        statusString = "Dis: Соединение разорвано с сервером";
        deb.msg("Dis: Соединение разорвано с сервером");
        // Устанавливаем заставку
        for (int i = 0; i < widthScreen * heightScreen; i++) 
          image[i] = 0xff808080;
        memSource.newPixels();
        canvas.repaint();
    }
    
    public void actionPerformed(ActionEvent ae)
    {
        if(ae.getSource()==btnSetCameraPosition){
           setCameraPosition();
        }
    }
    // запрос: script_prefix + "transponder.cgi?" + sender, сервер отвечает строкой OK
    // возвращает false только при ошибке ввода-вывода
    public boolean connectToServer() {
        boolean retValue;
        deb.msg("connectToServer()");
        URL transponderURL;
        String requestString;

        retValue=false;
        requestString = "nope";
        try
        {
          if(inStream!=null){
            inStream.close();
            inStream=null;
            connect=false; 
          }
          requestString = script_prefix+"transponder.cgi?"+senderName;
          transponderURL = new URL(requestString);
          deb.msg(transponderURL.toString());
          inStream = new DataInputStream(transponderURL.openStream());

          String inLine = inStream.readLine();
          deb.msg(inLine);

          // connect becomes true only on an "OK" reply. Any other reply, or none, still returns
          // true, with connect left false.
          if(inLine != null && inLine.equalsIgnoreCase("OK") == true){
           if(reader == null)
              reader = new SSA_ReadThread(this);
              reader.setNewStream(inStream);
              connect=true;
          }
          retValue=true;
        }
        catch (IOException ioe)
        {
            retValue=false;
            deb.msg("Ошибка передачи команды в "+requestString);
        }
        timeConnect = System.currentTimeMillis();
        return retValue;
    }
    
    /**
     * Each scrollbar spans 0..140 with a visible amount of 40, so values run 0..100 and fit three
     * decimal digits each. Vertical and zoom are inverted as 100 minus the value. The centred
     * defaults encode as 50*1000000 + 50*1000 + 50 = 50050050. The reply line is only logged, and
     * all three bars return to 50 whatever the outcome.
     */
    public boolean setCameraPosition(){
        boolean retValue;
        URL requestURL;
        String inString;
        int horizontal = scrollHorzMove.getValue();
        int vertical = 100-scrollVertMove.getValue();
        int zoom = 100-scrollZoom.getValue();
        String position = horizontal*1000000+vertical*1000+zoom+"";
        retValue=false;
        try{
           requestURL = new URL(getCodeBase()+"web701.exe?"+position);
           deb.msg(requestURL.toString());
                    
           BufferedReader inputReader = new BufferedReader(new InputStreamReader(requestURL.openStream()));
           inString = inputReader.readLine();
           inputReader.close();
           deb.msg(inString);
              retValue=true;
            }
            catch (IOException ioe)
            {
                retValue=false;
                deb.msg("Ошибка передачи команды в web701.exe");
            }   
            scrollHorzMove.setValue(50);
            scrollVertMove.setValue(50);
            scrollZoom.setValue(50);
            return retValue;
    }
    
    public void mouseClicked(MouseEvent me){

    }
    
    public void mousePressed(MouseEvent me){
    }

    /**
     * The release point becomes the new applet size, and the canvas loses the 69 px (49+20) above
     * it in the layout. The stored size is reapplied by readyPacket on the next frame-size change.
     * The picture is then cleared through disconnect.
     */
    public void mouseReleased(MouseEvent me){
      Point p=me.getPoint();
      newwidthScreen=p.x;
      newheightScreen=p.y;
      setSize(newwidthScreen, newheightScreen);
      deb.msg("MouseReleased");
      // Without a first connect there is no canvas or picture to resize or turn grey.
      if (canvas != null) {
          canvas.setSize(newwidthScreen,newheightScreen-69);
          disconnect();
      }
    }
    public void mouseEntered(MouseEvent me){
    }
    
    public void mouseExited(MouseEvent me){
    
    }
}
