/*
 * Gathers sprite draw entries for one frame into horizontal bands by view y, optionally keeping
 * each band sorted by y, then draws and empties them. Each band is one row of parallel arrays
 * holding an entry's position, frame, sprite, flip, cloth data and step, with lastIndexes marking
 * the last filled slot. Callers fill the grid through insertSorted (SpriteList.paintLayers does
 * so) and then call paintRows, which draws row 0 first and empties every row it reaches. After
 * release the arrays are gone and every method fails.
 */
package app.image;

import javax.microedition.lcdui.Graphics;

public class LayerGrid {
  private short ids[][];
  private byte kinds[][];
  private short xs[][];
  private short ys[][];
  private short frameIds[][];
  private boolean flipped[][];
  private byte sprites[][];
  private byte cloths[][];
  private byte clothEntries[][];
  private short steps[][];
  /**
   * Index of the last filled slot in each row; -1 means the row is empty, so a row holds this
   * value plus one entries.
   */
  private int lastIndexes[];
  private int rows = 0;
  private int cellWidth;
  private int cellHeight;
  /**
   * Counts loop iterations and element shifts made by insertSorted; paintRows sets it back to 0
   * after a full pass.
   */
  public int comparisons = 0;

  /**
   * Each row gets columnCount slots, which caps how many entries one band can take before the next
   * paint.
   */
  public LayerGrid(int rowCount, int columnCount, int width, int height) {
	rows 	= rowCount;
	
	ids 	= new short[rows][columnCount];
	kinds 	= new byte[rows][columnCount];
	xs 		= new short[rows][columnCount];
	ys 		= new short[rows][columnCount];
	frameIds = new short[rows][columnCount];
	flipped = new boolean[rows][columnCount];
	
	sprites 	= new byte[rows][columnCount];
	cloths 	= new byte[rows][columnCount];
	clothEntries 	= new byte[rows][columnCount];
	steps 	= new short[rows][columnCount];
	lastIndexes 	= new int[rows];
	
	cellWidth = width;
	cellHeight = height;

	resetCounts();
  }

  public void resetCounts() {
	for (int i = 0; i < rows; i++)
      lastIndexes[i] = -1;
  }

  public int getRowCount() {
	return rows;
  }

  /**
   * Returns the last filled index, not a count: -1 for an empty row, 0 for one entry.
   */
  public int getCount(int row) {
	return lastIndexes[row];
  }

  public short getIdAt(int row, int col) {
    return ids[row][col];
  }

  public byte getKindAt(int row, int col) {
    return kinds[row][col];
  }

  // Each row holds the entries of one horizontal band of the view; with sortByY set they are kept sorted by y.
  public void insertSorted(boolean sortByY, byte kind, short id, short x, short y, short frame, byte sprite, 
	                       boolean flip, byte cloth, byte clothEntry, short step) {
    boolean ordered = false;

    // The band comes from the view y, while the sort below compares the raw y passed in.
    short viewY = TileMap.toViewY(y);

    // Any exception inside this block is swallowed and the entry is simply not stored.
    try {
      // Band height is cellHeight / rows in integer division; e.g. cellHeight 320 and 4 rows give
      // 80, so view y 170 lands in row 2, view y 400 gives 5 and is clamped to row 3, and a
      // negative y goes to row 0.
      int row = viewY < 0 ? 0 : (viewY / (cellHeight / rows));
      row = row >= rows ? rows - 1 : row;

      search:
      if (sortByY) {
        for (int i = 0; i <= lastIndexes[row]; i++) {
		  comparisons++;

		  // A y at or above the row's current last y belongs at the end; every iteration then
		  // takes this branch, and control falls through to the append below.
		  if (y >= ys[row][lastIndexes[row]]) {
		    ordered = false;
          } else if (y < ys[row][i]) {
		    ordered = true;
            
			for (int j = lastIndexes[row] + 1; j > i; j--) { // a full row fails here, before its count grows, and drops the entry
              comparisons++;

			  xs[row][j] = xs[row][j - 1];
              ys[row][j] = ys[row][j - 1];
              frameIds[row][j] = frameIds[row][j - 1];
              flipped[row][j] = flipped[row][j - 1];
              sprites[row][j] = sprites[row][j - 1];
              kinds[row][j] = kinds[row][j - 1];
              ids[row][j] = ids[row][j - 1];
              cloths[row][j] = cloths[row][j - 1];
              clothEntries[row][j] = clothEntries[row][j - 1];
              steps[row][j] = steps[row][j - 1];
            }
			lastIndexes[row]++;

			xs[row][i] 		= x;
            ys[row][i] 		= y;
            frameIds[row][i] = frame;
            flipped[row][i] = flip;
            sprites[row][i] 	= sprite;
            kinds[row][i] 	= kind;
            ids[row][i] 	= id;
            cloths[row][i] 	= cloth;
            clothEntries[row][i] 	= clothEntry;
            steps[row][i] 	= step;
            
			break search;
          }
        }
      }
		
      // Reached when sorting is off, the row is empty, or no stored y is larger than the new one.
      if (!ordered) {
		xs[row][lastIndexes[row] + 1] 		= x;
        ys[row][lastIndexes[row] + 1] 		= y;
        frameIds[row][lastIndexes[row] + 1] 	= frame;
        flipped[row][lastIndexes[row] + 1] 	= flip;
        sprites[row][lastIndexes[row] + 1] 	= sprite;
        kinds[row][lastIndexes[row] + 1] 	= kind;
        ids[row][lastIndexes[row] + 1] 		= id;
        cloths[row][lastIndexes[row] + 1] 	= cloth;
        clothEntries[row][lastIndexes[row] + 1] 	= clothEntry;
        steps[row][lastIndexes[row] + 1] 	= step;

        lastIndexes[row]++;
      }
    } catch (Exception err) {
       
    }
  }

  public void paintRows(Graphics output) {
    try {
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j <= lastIndexes[i]; j++) {
          SpriteManager.drawFrame(output, xs[i][j], ys[i][j], sprites[i][j], frameIds[i][j], 
						flipped[i][j]);
						
          // The cloth overlay is drawn over the frame only when both the cloth index and its part
          // index are non-negative.
          if (cloths[i][j] > -1 && clothEntries[i][j] > -1)
            SpriteManager.drawClothPart(output, cloths[i][j], clothEntries[i][j], xs[i][j], ys[i][j], sprites[i][j], 
						steps[i][j], flipped[i][j]);

          // paintCell is empty here and runs after each entry is drawn, as a per-entry hook for
          // subclasses.
          paintCell(output, i, j);
        }

        // Emptying the row after drawing means the grid has to be filled again before each paint.
        lastIndexes[i] = -1;
      }
			
	  // If drawing throws, the loop ends early: the current and later rows keep their entries and
	  // comparisons is not reset.
	  comparisons = 0;
    } catch (Exception err) {
	  System.out.println("Layer PaintVisible Expection " + err);
	}
  }

  public void paintCell(Graphics out, int row, int slot) {
    
  }

  /**
   * Unlike paintRows, this draws no sprites and leaves the rows filled; it only calls the empty
   * paintEntry hook for each stored entry.
   */
  public void paintAll(Graphics output) {
	for (int i = 0; i < rows; i++) {
      for (int j = 0; j <= lastIndexes[i]; j++) {
        paintEntry(output, i, j);
      }
    }
  }

  public void paintEntry(Graphics out, int row, int slot) {

  }

  public void release() {
    lastIndexes = null;

    for (int i = 0; i < ids.length; i++) {
      ids[i] = null;
      kinds[i] = null;
      xs[i] = null;
      ys[i] = null;
      frameIds[i] = null;
      flipped[i] = null;
      sprites[i] = null;
      cloths[i] = null;
      clothEntries[i] = null;
      steps[i] = null;
    }
              
    ids = null;
    kinds = null;
    xs = null;
    ys = null;
    frameIds = null;
    flipped = null;
    sprites = null;
    cloths = null;
    clothEntries = null;
    steps = null;
            
    try {
      // The collector request, yield and 500 ms sleep block the calling thread; an interrupt
      // during the sleep is ignored.
      System.gc();
      Thread.yield();
      Thread.sleep(500L);
    } catch (Exception err) {

    }
  }
}
