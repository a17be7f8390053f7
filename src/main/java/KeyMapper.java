/**
 * Turns a phone's key codes into the codes AppCanvas reads: 10 left soft key, 11 right soft key,
 * 12 select, 15 up, -2 down; any other code is returned as it is.
 */
public class KeyMapper {
  // per key set: left soft, right soft, select, up, down
  private static final int[][] keySets={
    {-6,-7,-5,-1,-2},
    {-21,-22,-20,-1,-6},
    {-21,-22,-5,-1,-2},
    {-1,-4,-26,-59,-60}};
  private static final int[] mapped={10,11,12,15,-2};
  private static int[] keys=keySets[0];

  public static void setKeySet(byte set) {
    keys=keySets[set];
  }

  public static int mapKey(int keyCode) {
    for(int i=0;i<keys.length;i++) {
      if(keys[i]==keyCode) {
        return mapped[i];
      }
    }
    return keyCode;
  }
}
