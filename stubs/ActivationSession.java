import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the client of the SMS billing service. The real client sends an activation SMS
 * and waits for the operator's reply; there is no billing service here, so no reply can come.
 * Each attempt starts the wait screen's countdown and, when it runs out, ends unpaid: stageMenu,
 * offering retry or back. It never reaches stageAgreement or any other paid stage.
 */
public class ActivationSession implements Runnable {
  public static boolean ready=false;
  public static FeeActivator canvas;

  public final byte stageStart=0;
  public final byte stageError=1;
  public final byte stageMenu=2;
  public final byte stageAgreement=3;
  public final byte stageExit=4;
  public final byte stageOk=5;

  public int retryCount;
  private AppCanvas appCanvas;
  private MIDlet midlet;
  private volatile byte stage;
  private byte channel;
  private String storeName;
  private String channelId;
  private String uid;

  public static void init() {
    ready=true;
  }

  public ActivationSession(AppCanvas appCanvas,MIDlet midlet) {
    this.appCanvas=appCanvas;
    this.midlet=midlet;
  }

  public void setChannel(byte channel) {
    this.channel=channel;
  }

  public void setStoreName(String storeName) {
    this.storeName=storeName;
  }

  public void setChannelId(String channelId) {
    this.channelId=channelId;
  }

  public void setUid(String uid) {
    this.uid=uid;
  }

  public void setStage(byte stage) {
    this.stage=stage;
  }

  public byte getState() {
    return stage;
  }

  public void start() {
    appCanvas.startRefreshTimer();
    new Thread(this).start();
  }

  /**
   * Waits for a reply until the countdown runs out; none comes, so the attempt fails.
   */
  public void run() {
    while(appCanvas.session==this&&stage==stageStart&&appCanvas.countdown>0) {
      try {
        Thread.sleep(100);
      } catch(InterruptedException e) {
      }
    }
    if(appCanvas.session==this&&stage==stageStart) {
      appCanvas.menuTitle=new String[]{"激活失败","未收到计费确认短信"};
      appCanvas.menuItems=new String[]{"重试","返回"};
      stage=stageMenu;
    }
  }
}
