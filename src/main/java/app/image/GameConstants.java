/*
 * Shared static constants: five integer kind codes plus KIND_LIMIT, three byte type codes, three
 * directory prefix strings, and row and column bounds of 999 and 1000.
 */
package app.image;

public class GameConstants {

  public static final int KIND_EMPTY = 0;

  public static final int KIND_ONE = 1;

  public static final int KIND_TWO = 2;

  public static final int KIND_THREE = 3;

  public static final int KIND_FOUR = 4;

  public static final int KIND_LIMIT = 55;
  
  public static final byte TYPE_PLAIN = 0;

  public static final byte TYPE_ALT = 1;

  public static final byte TYPE_THIRD = 2;

  public static final String DIR_DATA = "/da/";

  public static final String DIR_SPRITES = "/sp/";

  public static final String DIR_MAPS = "/mp/";
  
  public static final short MAX_ROWS = 999;
  
  public static final short MAX_COLUMNS = 1000;
  
}
