public interface Constants
{

  public static final int[] TUTORIAL_TITLES =
  {
    71, 72, 73, 74, 75
  };
  /**
   * Packed 0xRRGGBB colours.
   */
  public static final int[] COLORS =
  {
    0xffffff, 0xc0c0c0, 0xff0000, 0xffff00, 0xff00, 0x804000, 0xff, 0
  };
  public static final int[] BRUSH_SIZES =
  {
    1, 3, 5, 7, 9
  };
  public static final int[] CURSOR_SPEEDS =
  {
    8, 16, 20, 24, 28, 32, 38, 42
  };
}
