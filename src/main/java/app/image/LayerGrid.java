package app.image;

import javax.microedition.lcdui.Graphics;

public class LayerGrid {
  private short ids[][];
  private byte kinds[][];
  private short xs[][];
  private short ys[][];
  private short heights[][];
  private boolean visible[][];
  private byte frames[][];
  private byte groups[][];
  private byte levels[][];
  private short extras[][];
  private int counts[];
  private int rows = 0;
  private int cellWidth;
  private int cellHeight;
  public int comparisons = 0;

  public LayerGrid(int rowCount, int columnCount, int width, int height) {
	rows 	= rowCount;
	
	ids 	= new short[rows][columnCount];
	kinds 	= new byte[rows][columnCount];
	xs 		= new short[rows][columnCount];
	ys 		= new short[rows][columnCount];
	heights = new short[rows][columnCount];
	visible = new boolean[rows][columnCount];
	
	frames 	= new byte[rows][columnCount];
	groups 	= new byte[rows][columnCount];
	levels 	= new byte[rows][columnCount];
	extras 	= new short[rows][columnCount];
	counts 	= new int[rows];
	
	cellWidth = width;
	cellHeight = height;

	resetCounts();
  }

  public void resetCounts() {
	for (int i = 0; i < rows; i++)
      counts[i] = -1;
  }

  public int getRowCount() {
	return rows;
  }

  public int getCount(int row) {
	return counts[row];
  }

  public short getIdAt(int row, int col) {
    return ids[row][col];
  }

  public byte getKindAt(int row, int col) {
    return kinds[row][col];
  }

  // Each row holds the entries of one horizontal band of the view; with ortho set they are kept sorted by y.
  public void insertSorted(boolean ortho, byte kind, short id, short x, short y, short model, byte frame, 
	                       boolean flip, byte level, byte color, short index) {
    boolean ordered = false;

    short tempY = TileMap.toViewY(y);

    try {
      int row = tempY < 0 ? 0 : (tempY / (cellHeight / rows));
      row = row >= rows ? rows - 1 : row;

      label:
      if (ortho) {
        for (int i = 0; i <= counts[row]; i++) {
		  comparisons++;

		  if (y >= ys[row][counts[row]]) {
		    ordered = false;
          } else if (y < ys[row][i]) {
		    ordered = true;
            
			for (int j = counts[row] + 1; j > i; j--) { // a full row fails here, before its count grows, and drops the entry
              comparisons++;

			  xs[row][j] = xs[row][j - 1];
              ys[row][j] = ys[row][j - 1];
              heights[row][j] = heights[row][j - 1];
              visible[row][j] = visible[row][j - 1];
              frames[row][j] = frames[row][j - 1];
              kinds[row][j] = kinds[row][j - 1];
              ids[row][j] = ids[row][j - 1];
              groups[row][j] = groups[row][j - 1];
              levels[row][j] = levels[row][j - 1];
              extras[row][j] = extras[row][j - 1];
            }
			counts[row]++;

			xs[row][i] 		= x;
            ys[row][i] 		= y;
            heights[row][i] = model;
            visible[row][i] = flip;
            frames[row][i] 	= frame;
            kinds[row][i] 	= kind;
            ids[row][i] 	= id;
            groups[row][i] 	= level;
            levels[row][i] 	= color;
            extras[row][i] 	= index;
            
			break label;
          }
        }
      }
		
      if (!ordered) {
		xs[row][counts[row] + 1] 		= x;
        ys[row][counts[row] + 1] 		= y;
        heights[row][counts[row] + 1] 	= model;
        visible[row][counts[row] + 1] 	= flip;
        frames[row][counts[row] + 1] 	= frame;
        kinds[row][counts[row] + 1] 	= kind;
        ids[row][counts[row] + 1] 		= id;
        groups[row][counts[row] + 1] 	= level;
        levels[row][counts[row] + 1] 	= color;
        extras[row][counts[row] + 1] 	= index;

        counts[row]++;
      }
    } catch (Exception err) {
       
    }
  }

  public void paintRows(Graphics output) {
    try {
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j <= counts[i]; j++) {
          SpriteManager.drawFrame(output, (int)xs[i][j], (int)ys[i][j], (int)frames[i][j], (int)heights[i][j], 
						visible[i][j]);
						
          if (groups[i][j] > -1 && levels[i][j] > -1)
            SpriteManager.drawClothPart(output, groups[i][j], levels[i][j], xs[i][j], ys[i][j], frames[i][j], 
						extras[i][j], visible[i][j]);

          paintCell(output, i, j);
        }

        counts[i] = -1;
      }
			
	  comparisons = 0;
    } catch (Exception err) {
	  System.out.println("Layer PaintVisible Expection " + err);
	}
  }

  public void paintCell(Graphics out, int row, int slot) {
    
  }

  public void paintAll(Graphics output) {
	for (int i = 0; i < rows; i++) {
      for (int j = 0; j <= counts[i]; j++) {
        paintEntry(output, i, j);
      }
    }
  }

  public void paintEntry(Graphics out, int row, int slot) {

  }

  public void release() {
    counts = null;

    for (int i = 0; i < ids.length; i++) {
      ids[i] = null;
      kinds[i] = null;
      xs[i] = null;
      ys[i] = null;
      heights[i] = null;
      visible[i] = null;
      frames[i] = null;
      groups[i] = null;
      levels[i] = null;
      extras[i] = null;
    }
              
    ids = null;
    kinds = null;
    xs = null;
    ys = null;
    heights = null;
    visible = null;
    frames = null;
    groups = null;
    levels = null;
    extras = null;
            
    try {
      System.gc();
      Thread.yield();
      Thread.sleep(500L);
    } catch (Exception err) {

    }
  }
}
