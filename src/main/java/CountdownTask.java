import java.util.TimerTask;

/**
 * Counts the activation wait screen's countdown down by one each tick, and stops at 0.
 */
public class CountdownTask extends TimerTask {
  private AppCanvas canvas;

  public CountdownTask(AppCanvas canvas) {
    this.canvas=canvas;
  }

  public void run() {
    if(canvas.countdown>0) {
      canvas.countdown--;
    }
    if(canvas.countdown<=0) {
      cancel();
    }
  }
}
