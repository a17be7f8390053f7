/*
 * Shows a full-screen prompt with wrapped text and a yes/no choice, runs an ActivationSession when
 * the user accepts, and hands the result back to a caller that blocks until the user leaves the
 * screen. showAndWait puts the canvas in modeTwo, starts a repaint thread and polls outOk; the tap
 * and key handlers set outOk and readScreenPasser, then switch the display away. state picks the
 * paint and input branch, screenState picks the bottom labels inside modeTwo, and the session
 * stage picks the branch inside modeOne. A user id is kept in a record store named from storeName:
 * the constructor loads it, or writes it if loading fails.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppCanvas extends Canvas implements Runnable {
  public MIDlet midlet;
  public String storeName;
  public Font font;
  /**
   * Selects which branch of paint, pointerPressed and keyPressed runs: modeNone draws the
   * access-point menu, modeOne follows the session stage, and modeTwo draws the text screen.
   */
  public byte state;
  public final byte modeNone=0;
  public final byte modeOne=1;
  public final byte modeTwo=2;
  /**
   * Read only while state is modeTwo: flagNone shows the scrolling text with left/right labels,
   * flagOne the waiting text, flagTwo a left confirm label and flagThree a right back label.
   */
  public byte screenState;
  public final byte flagNone=0;
  public final byte flagOne=1;
  public final byte flagTwo=2;
  public final byte flagThree=3;
  public String statusText;
  public int maxLen;
  public ActivationSession session;
  public Displayable returnCanvas;
  /**
   * outOk ends the wait loop in showAndWait, and readScreenPasser is then its return value; every
   * exit path in the handlers sets both.
   */
  public boolean readScreenPasser;
  public boolean outOk;
  public final byte code0=0;
  public final byte code1=1;
  public final byte code3=3;
  public final byte code4=4;
  public final byte code5=5;
  public final byte code6=6;
  public final byte code7=7;
  public long startTime;
  private Thread worker;
  public byte channel;
  public int keyA;
  public int keyB; 
  public boolean isReady() { 
    return ActivationSession.ready;
  }
  /**
   * Returns true at once when the session is not ready. Otherwise it sleeps in 100 ms steps until
   * a handler sets outOk, so it must run on a thread other than the one that delivers the key and
   * pointer events that end the wait.
   */
  public boolean showAndWait() {
    if(!ActivationSession.ready) {
      return true;
    }
    state=modeTwo;
    screenState=flagNone;
    outOk=false;
    readScreenPasser=false;
    selected=0;
    setFullScreenMode(true);
    Display.getDisplay(midlet).setCurrent(this);
    // The repaint thread is created only once; later calls reuse it, since run never returns.
    if(worker==null){
      worker=new Thread(this);
      worker.start();
    }
    while(!outOk){
      try{
        Thread.sleep(100);
      }catch(InterruptedException e){
        e.printStackTrace();
      }
    }
    if(readScreenPasser) {
      return true;
    }else {
      return false;
    }
  }
  public Timer timer;
  public CountdownTask refreshTask;
  /**
   * Resets countdown to 30 and schedules a fresh CountdownTask to run after 1000 ms and then every
   * 1500 ms.
   */
  public void startRefreshTimer() { 
    timer=null;
    refreshTask=null;
    refreshTask=new CountdownTask(this);
    countdown=30;
    timer=new Timer();
    timer.schedule(refreshTask,1000,1500);
  }
  public int countdown;
  /**
   * Writes uid as one UTF string. If the store already holds a record, record 1 is overwritten;
   * otherwise the record is added, so loadUid can always read record 1.
   */
  private void saveUid() throws Exception {
    RecordStore rs=
        RecordStore.openRecordStore(storeName+".1UID",true);
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    DataOutputStream dos=new DataOutputStream(baos);
    dos.writeUTF(uid);
    byte[] data=baos.toByteArray();
    dos.close();
    baos.close();
    if(rs.getNumRecords()!=0) {
      rs.setRecord(1,data,0,data.length);
    } else {
      rs.addRecord(data,0,data.length);
    }
    rs.closeRecordStore();
  }

  /**
   * Opens without creating the store, so a first run throws here; the constructor relies on that
   * throw to fall back to saveUid.
   */
  private String loadUid() throws Exception {
    RecordStore rs=
        RecordStore.openRecordStore(storeName+".1UID",false);
    byte[] data=rs.getRecord(1);
    ByteArrayInputStream bais=new ByteArrayInputStream(data);
    DataInputStream dis=new DataInputStream(bais);
    String uid_=dis.readUTF();
    dis.close();
    bais.close();
    rs.closeRecordStore();
    return uid_;
  }

  public String[] lines;
  /**
   * Splits by a fixed character count and ignores word boundaries. The count is the width left
   * after a 20 px margin divided by one wide glyph. Example: width 240 and a 12 px glyph give
   * 220/12 = 18 per line, so 40 characters become 40/18+1 = 3 lines covering 0-18, 18-36 and
   * 36-40. A length that is an exact multiple, such as 36, leaves an empty last line.
   */
  public String[] wrapText(String content) {
    String[] lines=null;
    int charCnt=font.stringWidth("否")*1;
    int lineChars=((getWidth()-20)/charCnt);
    lines=new String[content.length()/lineChars+1];
    for(int i=0;i<lines.length;i++) {
      int end=lineChars*(i+1);
      if(end>content.length()) {
        end=content.length();
      }
      lines[i]=content.substring(lineChars*i,end);
    }
    return lines;
  }
  /**
   * Replaces each '&' with the text from ActivationSession.canvas.getPlaceholderText() and copies
   * every other character unchanged.
   */
  private String expandPlaceholders(String source) {
    int length=source.length();
    StringBuffer result=new StringBuffer();
    for(int i=0;i<length;++i) {
      char ch=source.charAt(i);
      switch(ch) {
      case '&':
        result.append(ActivationSession.canvas.getPlaceholderText());
        break;
      default:
        result.append(ch);
      }
    }
    String s=result.toString();
    result=null;
    return s;
  }
  /**
   * In modeOne the session stage decides the handler; any other stage ignores taps.
   */
  public void pointerPressed(int x,int y) {
    switch(state) {
    case modeTwo: {
      handleTap(x,y);
      break;
    }
    case modeOne: { 
      if(session.getState()==session.stageError) {
        handleErrorTap(x,y);
      } else if(session.getState()==session.stageMenu) {
        handleMenuTap(x,y);
      } else if(session.getState()==session.stageAgreement) {
        handleAgreementTap(x,y);
      }
      break;
    }
    case modeNone: {
      handleMenuSelectionTap(x,y);
      break;
    }
    }
  }
  /**
   * The order matters: ActivationSession.canvas is set and init is called before
   * expandPlaceholders reads the placeholder, and font is set before wrapText measures glyphs. The
   * key set comes from the soft-key codes: (-6,-5) gives 0, (-21,-20) gives 1, (-21,-5) gives 2,
   * and any other pair gives 3.
   */
  public AppCanvas(MIDlet midlet,Displayable returnCanvas,
                   String content,int keyA,int keyB,int keyC) {
    statusText="";
    maxLen=200;
    ActivationSession.canvas=FeeActivator.midlet;
    ActivationSession.init();
    this.keyA=keyA;
    this.keyB=keyB;
    random=new Random();
    font=Font.getFont(0,0,8);
    lines=wrapText(expandPlaceholders(content));
    this.midlet=midlet;
    this.returnCanvas=returnCanvas;
    if(keyA==-6&&keyC==-5) {
      KeyMapper.setKeySet((byte)0);
    } else if(keyA==-21&&keyC==-20) {
      KeyMapper.setKeySet((byte)1);
    } else if(keyA==-21&&keyC==-5) {
      KeyMapper.setKeySet((byte)2);
    } else {
      KeyMapper.setKeySet((byte)3);
    }
    // If loading fails, the current uid, initially the empty string, is saved so a later load
    // finds a record; a failing save is silently ignored.
    try {
      uid=loadUid();
    } catch(Exception ee) {
      try {
        saveUid();
      } catch(Exception ex) {

      }
    }
  }

  /**
   * Moves to modeOne and flagOne, resets the selection, countdown and start time, then builds a
   * new session. It passes channel, store name, channel id and uid to the session before starting
   * it. menuItems is cleared so drawMenu shows only the title lines while waiting.
   */
  public void startActivation() {
    state=modeOne;
    selected=0;
    countdown=30;
    startTime=System.currentTimeMillis();
    screenState=flagOne;
    session=null;
    session=new ActivationSession(this,FeeActivator.midlet);
    session.setChannel(channel);
    session.setStoreName(storeName);
    session.retryCount=0;
    menuItems=null;
    waitHint="正在激活请稍后...";
    session.setStage(session.stageStart);
    // The property is read from the application descriptor; the fixed default is used when it is
    // absent.
    String chid=midlet.getAppProperty("CHID");
    if(chid==null) {
      chid="022000";
    }
    session.setChannelId(chid);
    session.setUid(uid);
    session.start();
  }
  /**
   * The tap must fall strictly inside the option rectangle left by the last drawMenu call; this
   * path ends showAndWait with true.
   */
  private void handleAgreementTap(int x,int y) {
    if(x>optX&&x<(optX+optWidth)&&
       y>optY&&(y<optY+optHeight)) { 
      outOk=true;
      readScreenPasser=true;
      Display.getDisplay(midlet).setCurrent(returnCanvas);
    }
  }
  /**
   * Same hit test as the agreement tap, but this path ends showAndWait with false.
   */
  private void handleErrorTap(int x,int y) {
    if(x>optX&&x<(optX+optWidth)&&
       y>optY&&(y<optY+optHeight)) { 
      outOk=true;
      readScreenPasser=false;
      Display.getDisplay(midlet).setCurrent(returnCanvas);
    }
  }
  /**
   * Rows are font-height bands starting at optY. Row 0 restarts activation and row 1 leaves with
   * false. Bounds are strict here, while handleMenuSelectionTap accepts taps on the edges; the
   * first matching row ends the search.
   */
  private void handleMenuTap(int x,int y) {
    if(menuItems!=null) {
      int startX=optX;
      int startY=optY;
      for(int i=0;i<menuItems.length;i++) {
        int itemY=optY+i*font.getHeight();
        if(x>startX&&x<(startX+optWidth)&&
           y>itemY&&y<(itemY+font.getHeight())) {
          selected=(byte)i;
          if(selected==0) { 
            startActivation();
          } else if(selected==1) { 
            outOk=true;
            readScreenPasser=false;
            Display.getDisplay(midlet).setCurrent(returnCanvas);
          }
          return;
        }
      }
    }
  }
  /**
   * Inclusive bounds, so a tap exactly on a row edge selects that row. When two rows share an
   * edge, the upper row wins because rows are checked from the top.
   */
  private void handleMenuSelectionTap(int x,int y) {
    if(menuItems!=null) {
      int startX=optX;
      int startY=optY;
      for(int i=0;i<menuItems.length;i++) {
        int itemY=optY+i*font.getHeight();
        if(x>=startX&&x<=(startX+optWidth)&&
           y>=itemY&&y<=(itemY+font.getHeight())) {
          selected=(byte)i;
          if(selected==0) { 
            startActivation();
          } else if(selected==1) { 
            outOk=true;
            readScreenPasser=false;
            Display.getDisplay(midlet).setCurrent(returnCanvas);
          }
          return;
        }
      }
    }
  }
  /**
   * Label zones lie in the bottom strip, one font height tall: the left label starts at x=5, and
   * the right label ends 5 px before the right edge.
   */
  private void handleTap(int x,int y) {
    switch(screenState) {
    case flagNone: { 
      if(x>5&&x<(5+font.stringWidth("是"))&&
         y>getHeight()-font.getHeight()&&y<getHeight()) {
        startActivation();
      } else if(x>getWidth()-font.stringWidth("否")-5&&
                x<getWidth()-5&&
                y>getHeight()-font.getHeight()&&y<getHeight()) { 
        outOk=true;
        readScreenPasser=false;
        Display.getDisplay(midlet).setCurrent(returnCanvas);
      }
      break;
    }
    case flagOne:
    case flagThree: { 
      if(x>getWidth()-font.stringWidth("返回")-5&&
         x<getWidth()-5&&
         y>getHeight()-font.getHeight()&&y<getHeight()) { 
        outOk=true;
        readScreenPasser=false;
        Display.getDisplay(midlet).setCurrent(returnCanvas);
      }
      break;
    }
    case flagTwo: { 
      if(x>5&&x<(5+font.stringWidth("确定"))&&
         y>getHeight()-font.getHeight()&&y<getHeight()) {
        outOk=true;
        readScreenPasser=true;
        Display.getDisplay(midlet).setCurrent(returnCanvas);
      }
    }
    }
    // Every tap, label or not, also scrolls one line: the lower half scrolls down and the upper
    // half scrolls up. Example: with 10 lines and maxLines 6, textLineNum stays within 0..4.
    if(y>getHeight()/2) {
      if(textLineNum<lines.length-maxLines) {
        textLineNum++;
      }
    } else {
      if(textLineNum>0) {
        textLineNum--;
      }
    }
  }
  public void keyPressed(int keyCode) {
    // codes from KeyMapper: 12 select, 15 up, -2 down, 10 left soft key, 11 right soft key
    int gameAction=KeyMapper.mapKey(keyCode);

    // Each state reads the mapped code, and the raw digit keys 2, 5 and 8 act as up, select and
    // down.
    switch(state) {
    case modeNone: {
      if(gameAction==15||
         gameAction==Canvas.KEY_NUM2) {
        if(selected>0) {
          selected--;
        }
      } else if(gameAction==-2||
                gameAction==Canvas.KEY_NUM8) {
        if(selected<menuItems.length-1) {
          selected++;
        }
      } else if(gameAction==12||
                gameAction==Canvas.KEY_NUM5) {
        if(selected==0) { 
          startActivation();
        } else if(selected==1) { 
          outOk=true;
          readScreenPasser=false;
          // This exit, unlike the menu exits in modeOne, returns through
          // ActivationSession.canvas.returnToGame instead of setting returnCanvas.
          ActivationSession.canvas.returnToGame();
        } 
      }
      break;
    }
    case modeOne: {
      // In the error stage only select is handled, and it ends the wait with false.
      if(session.getState()==session.stageError) {
        if(gameAction==12||
           gameAction==Canvas.KEY_NUM5) {
          outOk=true;
          readScreenPasser=false;
          Display.getDisplay(midlet).setCurrent(returnCanvas);
        }
      }
      if(session.getState()==session.stageMenu) {
        if(gameAction==15||
           gameAction==Canvas.KEY_NUM2) {
          if(selected>0) {
            selected--;
          }
        } else if(gameAction==-2||
                  gameAction==Canvas.KEY_NUM8) {
          if(selected<menuItems.length-1) {
            selected++;
          }
        } else if(gameAction==12||
                  gameAction==Canvas.KEY_NUM5) {
          if(selected==0) { 
            startActivation();
          } else if(selected==1) { 
            outOk=true;
            readScreenPasser=false;
            Display.getDisplay(midlet).setCurrent(returnCanvas);
          } 
        }
      } else if(session.getState()==session.stageAgreement) {
        if(gameAction==Canvas.KEY_NUM5||
           gameAction==12) {
          outOk=true;
          readScreenPasser=true;
          Display.getDisplay(midlet).setCurrent(returnCanvas);
        }
      }
      break;
    }
    // In modeTwo, code 10 or select accepts in flagNone and confirms with true in flagTwo. Code 11
    // declines in flagNone and flagThree. flagOne ignores both, so the waiting screen cannot be
    // left by key.
    case modeTwo: { 
      if(screenState==flagNone) { 
        if(gameAction==10||
           gameAction==Canvas.KEY_NUM5||
           gameAction==12) { 
          startActivation();
        } else if(gameAction==11) { 
          outOk=true;
          readScreenPasser=false;
          ActivationSession.canvas.returnToGame();
        }
      } else if(screenState==flagThree) { 
        if(gameAction==11) { 
          outOk=true;
          readScreenPasser=false;
          ActivationSession.canvas.returnToGame();
        }
      } else if(screenState==flagTwo) { 
        if(gameAction==10||
           gameAction==Canvas.KEY_NUM5||
           gameAction==12) {
          outOk=true;
          readScreenPasser=true;
          ActivationSession.canvas.returnToGame();
        }
      }
      // Runs after the label handling for every screenState: down keys scroll down while lines
      // remain below, up keys scroll up while above 0, and other keys leave textLineNum unchanged.
      if(gameAction!=-2&&gameAction!=Canvas.KEY_NUM8) {
        if((gameAction==15||gameAction==Canvas.KEY_NUM2)&&textLineNum>0) {
          textLineNum--;
        }
      } else {
        if(textLineNum<lines.length-maxLines) {
          textLineNum++;
        }
      }
      break;
    }
    }
  }
  private byte selected;

  /**
   * These hold the hit rectangle of the first menu row as laid out by the latest drawMenu call.
   * optX and optY are reset to -1 on each call and set again only when items are drawn, so tap
   * tests always use the last painted layout.
   */
  private int optX;
  private int optY;
  private int optWidth;
  private int optHeight;

  /**
   * maxLines, lineTop and endLine are recomputed on each modeTwo paint; textLineNum is the index
   * of the first visible line.
   */
  public int maxLines;
  public int lineTop;
  public int endLine;
  public int textLineNum;

  public String[] menuTitle;
  public String[] menuItems;
  public String waitHint;

  public String uid="";
  public Random random;

  public void paint(Graphics g) {
    switch(state) {
    case modeNone: { 
      g.setColor(0);
      g.fillRect(0,getHeight()-font.getHeight()-5,
                 getWidth(),font.getHeight()+5);
      // The title and items are rebuilt on every paint, so the handlers always see two items in
      // modeNone.
      menuTitle=new String[]{ "接入点请选：","移动梦网/cmwap"};
      menuItems=new String[]{"确定","返回"};
      drawMenu(g,menuTitle,menuItems);
      break;
    }
    case modeOne: { 
      // While the session is in stageStart, the title shows waitHint and the live countdown. When
      // the stage is stageExit, the canvas switches to modeTwo for the next frame. Other stages
      // keep the title and items they already have.
      if(session.getState()==session.stageStart) {
        menuTitle=new String[]{waitHint,countdown+"s..."};
      } else if(session.getState()!=session.stageMenu) {
        if(session.getState()==session.stageExit) {
          state=modeTwo;
        } else if(session.getState()==session.stageOk) { 
        }
      }
      drawMenu(g,menuTitle,menuItems);
      break;
    }
    case modeTwo: { 
      g.setColor(0);
      g.fillRect(0,0,getWidth(),getHeight());
      g.setColor(0,0,255);
      g.setFont(font);
      g.drawString(statusText,(getWidth()-font.stringWidth(statusText))/2, 0,
                   Graphics.TOP|Graphics.LEFT);
      g.setColor(255,255,255);
      if(lines!=null&&screenState==flagNone) {
        // lineTop leaves room for the status line. Example: height 320 and font 16 give lineTop 31
        // and maxLines (320-16-5-31)/16 = 16.
        lineTop=15+font.getHeight();
        maxLines=(getHeight()-font.getHeight()-5-lineTop)/font.getHeight();
        endLine=maxLines+textLineNum;
        for(int i=textLineNum;i<endLine;i++) {
          if(i<lines.length) {
            // The y position is shifted up by textLineNum rows, so the first visible line sits at
            // lineTop.
            g.drawString(lines[i], (getWidth()-font.stringWidth(lines[i]))/2,
                         lineTop+i*font.getHeight()-textLineNum*font.getHeight() ,
                         Graphics.TOP|Graphics.LEFT);
          }
        }

        g.setColor(255,0,0);
        // Each arrow is five stacked lines that widen by one pixel per step. The top one, pointing
        // up, appears only when scrolled; the bottom one, pointing down, appears only when more
        // lines lie below endLine.
        for(int i=0;i<5;++i) {
          if(textLineNum>0) {
            g.drawLine(getWidth()/2-i,lineTop+i-6,
                       getWidth()/2+i,lineTop+i-6);
          }
          if(endLine<lines.length) {
            g.drawLine(getWidth()/2-i,
                       lineTop-i+5+maxLines*font.getHeight(),
                       getWidth()/2+i,
                       lineTop-i+5+maxLines*font.getHeight());
          }
        }
      }
      switch(screenState) {
      case flagNone: { 
        // The clip limits drawing to the bottom strip for the rest of this paint. Clearing
        // waitHintStrings means no wait text is drawn outside that strip.
        g.setClip(0,getHeight()-font.getHeight()-2,getWidth(),font.getHeight()+2);
        waitHintStrings=null;
        g.setColor(255,255,255);
        g.drawString("是",5,
                     getHeight()-font.getHeight(),
                     Graphics.TOP|Graphics.LEFT);
        g.drawString("否",getWidth()-font.stringWidth("否")-5,
                     getHeight()-font.getHeight(),
                     Graphics.TOP|Graphics.LEFT);
        break;
      }
      case flagOne: { 
        // Rebuilt on each flagOne paint with the current countdown. flagTwo and flagThree leave it
        // as it is, so the last wait text keeps being drawn until flagNone clears it.
        waitHintStrings=new String[]{waitHint,
            "请稍候（"+countdown+"秒）…","请勿退出产品"};
        break;
      }
      case flagThree: { 
        g.setColor(255,255,255);
        g.drawString("返回",getWidth()-font.stringWidth("返回")-5,
                     getHeight()-font.getHeight(),
                     Graphics.TOP|Graphics.LEFT);
        break;
      }
      case flagTwo: { 
        g.setColor(255,255,255);
        g.drawString("确定",5,getHeight()-font.getHeight(),
                     Graphics.TOP|Graphics.LEFT);
        break;
      }
      }
      if(waitHintStrings!=null) { 
        g.setColor(0,255,0);
        for(int i=0;i<waitHintStrings.length;i++) {
          g.drawString(waitHintStrings[i],
                       (getWidth()-font.stringWidth(waitHintStrings[i]))/2,
                       10+font.getHeight()*i,
                       Graphics.TOP|Graphics.LEFT);
        }
      }
      break;
    }
    }
  }

  public String[] waitHintStrings;
  /**
   * Draws a panel 130 px tall inside a 5 px margin and centres the title lines and items
   * vertically as one block; optY becomes the top of the first item. Example: height 320, font 16,
   * two titles and two items give optY = 160-32+32 = 160. The selected row is filled white and its
   * text drawn in black. Callers must pass a title whenever they pass items, because its length is
   * read.
   */
  public void drawMenu(Graphics g,String[] title,String[] Items) {
    optY=-1;
    optX=-1;

    // The left edge expression works out to 5, and the clip is one pixel larger on each side so
    // the border rectangle is not cut off.
    g.setClip((getWidth()-(getWidth()-10))/2-1,(getHeight()-130)/2-1,getWidth()-8,132);
    g.setColor(0);
    g.fillRect((getWidth()-(getWidth()-10))/2,(getHeight()-130)/2,getWidth()-10,130);
    g.setColor(255,0,0);
    g.drawRect((getWidth()-(getWidth()-10))/2,(getHeight()-130)/2,getWidth()-10,130);
    g.setFont(font);
    g.setColor(0,255,0);
    if(title!=null) { 
      for(int i=0;i<title.length;i++) {
        if(Items==null) {
          g.drawString(title[i],(getWidth()-font.stringWidth(title[i]))/2,
                       getHeight()/2-font.getHeight()*(title.length)/2+i*font.getHeight(),
                       g.TOP|g.LEFT);
        } else {
          g.drawString(title[i],(getWidth()-font.stringWidth(title[i]))/2,
                       getHeight()/2-font.getHeight()*(title.length+Items.length)/2+i*font.getHeight(),
                       g.TOP|g.LEFT);
        }
      }
    }
    if(Items!=null) { 
      optY=(getHeight()/2-font.getHeight()*
                           (title.length+Items.length)/2+font.getHeight()*(title.length));
      optX=((getWidth()-(getWidth()-10))/2+2);
      optWidth=getWidth()-13;
      optHeight=font.getHeight();
      g.setColor(255,255,255);
      g.fillRect(optX,(optY+selected*font.getHeight()),optWidth,optHeight);
      System.out.println("触屏高度="+optY);
      for(int i=0;i<Items.length;i++) { 
        if(selected==i) {
          g.setColor(0);
        } else {
          g.setColor(255,255,255);
        }
        g.drawString(Items[i],(getWidth()-font.stringWidth(Items[i]))/2,
                     optY+i*font.getHeight(),
                     g.TOP|g.LEFT);
      }
    }
  }
  /**
   * Repaints about every 40 ms, roughly 25 frames a second, and never stops; the countdown and
   * session stage appear on screen only through this loop.
   */
  public void run() {
    while(true) {
      repaint();
      try {
        Thread.sleep(40);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
}
