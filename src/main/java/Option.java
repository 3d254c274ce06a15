/*
 * Holds the state of one menu entry: its resolved title, prefix and suffix strings, its labels,
 * and parallel per-item arrays for index, range, step and enabled flag. Each constructor that
 * takes arguments goes through setUp, which looks text up in GameCanvas2.strings and sizes every
 * per-item array to the length of optionIds. The no-argument constructor instead builds
 * one-element arrays with the same defaults. The remaining public fields are left for other code
 * to fill and read.
 */
import javax.microedition.lcdui.Image;

public class Option
{
  public int listY;
  public int layout;
  public String title;
  public Image icon;
  public String prefix;
  public String suffix;
  public String[] labels;
  public int[] optionIds;
  public String hint;

  public int[] subIndexes;
  public int[] currentIndex;
  public int[] minValues;
  public int[] maxValues;
  public int[] stepSizes;
  public int[] values;
  public int[] extras;
  public int[] extraCounts;
  public int itemCount;
  public int defaultValue;
  public int selected;
  public long timestamp;
  public int row;
  public int column;
  public int width;
  public int height;
  public int rowCount;
  public int[] positions;
  public boolean[] enabled;
  public int spacing;
  public int savedHighlight;

  public Option()
  {
    subIndexes = new int[1];
    currentIndex = new int[1];
    minValues = new int[1];
    maxValues = new int[1];
    stepSizes = new int[1];
    // These single-slot defaults match what setUp gives each item: index -1, step 1 and a range of
    // 0 to 1.
    for (int i = 0; i < currentIndex.length; i++)
    {
        currentIndex[i] = -1;
        stepSizes[i] = 1;
        minValues[i] = 0;
        maxValues[i] = 1;
    }
    hint = "";
  }

  public Option(int title, short[] titles, int prefix, int suffix, int layout)
  {
    String[] labels = new String[titles.length];
    // optionIds stays all zeros, so every item's id is 0, while its length sizes the arrays that
    // setUp builds.
    int[] optionIds = new int[titles.length];
    for (int i = 0; i < titles.length; i++)
    {
        labels[i] = GameCanvas2.strings[titles[i]];
    }
    // setUp's third and sixth arguments land in layout and listY, so this passes layout as the
    // layout and zero as listY.
    setUp(this, title, layout, labels, optionIds, 0, 0, prefix, suffix);
  }

  public Option(int title, Image icon, int count, int prefix, int suffix)
  {
    // Because labels is null here, setUp leaves subIndexes unset. icon and itemCount are filled in
    // only after setUp returns.
    setUp(this, title, 1, null, new int[count], 0, 0, prefix, suffix);
    this.icon = icon;
    itemCount = count;
  }

  public Option(int title, int label, int layout, int prefix, int suffix, int optionId, int type, int defaultValue)
  {
    // defaultValue is passed in the slot that becomes layout, and type in the slot that becomes
    // listY, so the names at the call do not match the fields set.
    setUp(this, title, defaultValue, new String[] { GameCanvas2.strings[label] }, new int[] { optionId }, type, layout, prefix, suffix);
  }

  public final void setUp(Option option, int title, int type, String[] labels, int[] optionIds, int defaultValue, int selected, int prefix, int suffix)
  {
    // hint is set on this rather than on option; the two are the same object in every call shown.
    hint = "";

    option.title = GameCanvas2.strings[title];
    option.layout = type;
    option.labels = labels;
    option.optionIds = optionIds;
    option.listY = defaultValue;
    // Each per-item array takes the length of optionIds, so an empty optionIds gives zero-length
    // arrays.
    option.currentIndex = new int[option.optionIds.length];
    option.minValues = new int[option.optionIds.length];
    option.maxValues = new int[option.optionIds.length];
    option.stepSizes = new int[option.optionIds.length];
    option.enabled = new boolean[option.optionIds.length];

    for (int i = 0; i < option.currentIndex.length; i++)
    {
        option.currentIndex[i] = -1;
        option.stepSizes[i] = 1;
        option.minValues[i] = 0;
        option.maxValues[i] = 1;
    }

    for (int i = 0; i < option.enabled.length; i++)
    {
        option.enabled[i] = true;
    }

    option.selected = selected;
    option.savedHighlight = -1;
    // prefix and suffix are indexes into the string table, and an index outside it throws.
    option.prefix = GameCanvas2.strings[prefix];
    option.suffix = GameCanvas2.strings[suffix];
    if (labels != null)
    {
        // subIndexes follows the length of labels, which the constructors with labels keep equal
        // to the length of optionIds.
        option.subIndexes = new int[labels.length];
    }
  }
}
