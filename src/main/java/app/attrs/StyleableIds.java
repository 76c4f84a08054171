package app.attrs;

/**
 * Holds four constant int arrays of resource identifiers under fixed names. The class is final and
 * declares only static members.
 */
public final class StyleableIds {
   public static final int[] ANIMATION_IDS = {16843039, 16843840, 2130968656, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968673, 2130968674, 2130968675, 2130969045, 2130969351, 2130969353, 2130969354, 2130969357, 2130969437, 2130969440};
   public static final int[] THEME_IDS = {2130968628, 2130968631, 2130968957, 2130968966, 2130969474};
   public static final int[] ITEM_IDS = {2130969470};
   public static final int[] VIEW_IDS = {2130969654};
}
