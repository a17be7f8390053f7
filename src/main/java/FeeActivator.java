import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet as the fee-activation screen (AppCanvas) sees it.
 */
public abstract class FeeActivator extends MIDlet {
  public static FeeActivator midlet;

  // the text put where the fee notice has '&'
  public abstract String getPlaceholderText();

  // shows the game canvas again
  public abstract void returnToGame();
}
