package app.image;

import javax.microedition.lcdui.Graphics;

public class SpriteList {
  private byte ticks[];
  private byte deltas[];
  private byte rates[];
  private byte states[];
  private byte speeds[];
  private byte frames[];
  private byte types[];
  private byte levels[];
  private byte colors[];
  private short xOffsets[];
  private short widths[];
  private short spans[];
  private short blocks[];
  private short spanXs[];
  private short anchorYs[];
  private short anchorXs[];
  private short slots[];
  private byte models[];
  private byte stepX[];
  private byte stepY[];
  private byte bands[];
  private byte kinds[];
  private short tags[];
  private short frameTimes[];
  private short frameIndex[];
  private short weights[];
  private short packedWords[];
  private short codes[];
  private int xs[];
  private int ys[];
  private String labels[];
  private boolean flipped[];
  private boolean hasFrame[];
  private boolean loops[];
  private boolean selected[];
  private boolean hidden[];
  private boolean keepScroll;
  private byte kind;
  private int cursor;
  private int scrollStart;
  private int scrollMargin;
  private byte header[] = new byte[8];
  private byte frameBytes[] = new byte[20];
  private short scratchWords[] = new short[4];
  private byte scratchBytes[] = new byte[4];
  private byte typeIndex[];
  private byte codeIndex[];

  public SpriteList(boolean preserveScroll) {
    scrollMargin = 4;
    keepScroll = preserveScroll;
    scrollStart = 0;
  }
  
  public SpriteList() {
    scrollMargin = 4;
    keepScroll = false;
    scrollStart = 0;
  }

  public final void allocate(int size, byte listKind) {
    ticks 		= new byte[size];
    deltas 		= new byte[size];
    rates 		= new byte[size];
    states 		= new byte[size];
    speeds 		= new byte[size];
    frames 		= new byte[size];
    xOffsets 	= new short[size];
    widths 		= new short[size];
    spans 		= new short[size];
    blocks		= new short[size]; 
    spanXs 		= new short[size];
    anchorYs 	= new short[size];
    anchorXs 	= new short[size];
    slots 		= new short[size];
    models 		= new byte[size];
    stepX 		= new byte[size];
    stepY 		= new byte[size];
    bands 		= new byte[size];
    types 		= new byte[size];
    kinds 		= new byte[size];
    levels 		= new byte[size];
    colors 		= new byte[size];
    frameTimes	= new short[size];
    frameIndex 	= new short[size];
    weights 	= new short[size];
    labels 		= new String[size];
    packedWords = new short[size];
    codes 		= new short[size];
    tags 	 	= new short[size];
    xs 			= new int[size];
    ys 			= new int[size];
    flipped 	= new boolean[size];
    hasFrame 	= new boolean[size];
    loops 		= new boolean[size];
    selected 	= new boolean[size];
    hidden 		= new boolean[size];
    cursor 		= 0;
    kind 		= listKind;
    typeIndex 	= new byte[size];
    codeIndex 	= new byte[size];
    
    for (int i = 0; i < codes.length; i++)
      hidden[i] = true;
      
  }

  public final void setScrollMargin(int margin) {
    scrollMargin = margin;
  }

  public final void shiftTicks(byte shift) {
    for (int i = 0; i < states.length; i++)
      if (!hidden[i])
        ticks[i] += shift;
  }

  protected final void addItem(byte type, short tag, int x, int y, short frameCode, byte frame, short weight, 
		String label, byte group, byte level, byte color, boolean flip) {
    tags[cursor] 		= tag;
    xs[cursor] 			= x;
    ys[cursor] 			= y;
    types[cursor] 		= frame;
    weights[cursor] 	= weight;
    labels[cursor] 		= label;
    onLabelChanged(label);
    kinds[cursor] 		= type;
    codes[cursor] 		= frameCode;
    hidden[cursor] 		= false;
    levels[cursor] 		= level;
    colors[cursor] 		= color;
    flipped[cursor] 	= flip;
    typeIndex[cursor] 	= (byte)SpriteManager.findClothIndex(frameCode);
    
    refresh(cursor, group, 0);
    
    cursor++;
  }
  
  public final void setPosition(int index, int x, int y) {
    xs[index] = x;
    ys[index] = y;
  }

  public final void setX(int index, int x) {
    xs[index] = x;
  }

  public final void setY(int index, int y) {
    ys[index] = y;
  }

  public final void setStep(int index, byte rx, byte ry) {
    stepX[index] = rx;
    stepY[index] = ry;
  }

  public final void setEnabled(int index, boolean flip) {
    flipped[index] = flip;
  }

  public final void setGroup(int index, byte group) {
    levels[index] = group;
  }

  public final void setColor(int index, byte color) {
    colors[index] = color;
  }

  public final void setWeight(int index, short weight) {
    weights[index] = weight;
  }

  public final void setSelected(int index, boolean flag) {
    selected[index] = flag;
  }

  public final void setHidden(int index, boolean flag) {
    hidden[index] = flag;
  }

  public final void setFrame(int index, byte frame) {
    hasFrame[index] = true;
    frames[index] = frame;
  }

  public void setLabel(String label, int index) {
    labels[index] = label;
  }

  public byte getKind() {
    return kind;
  }

  public short getTag(int index) {
    return tags[index];
  }

  public int getCount() {
    return cursor;
  }

  public String getLabelByTag(short tag) {
    int index = indexOfTag(tag);
    return index == -1 ? null : labels[index];
  }

  public String getLabel(int index) {
    return labels[index];
  }

  public int indexOfTag(short tag) {
    int index = -1;
    for (int i = 0; i < tags.length; i++)
      if (tags[i] == tag) {
        index = i;
        break;
      }
      
    return index;
  }

  public final int getFrame(int index) {
    return frames[index];
  }

  public final short getSignedX(int index) {
    short result = 0;
    
    if (flipped[index])
      result = (short)(-xOffsets[index] - spans[index]);
    else
      result = xOffsets[index];
    
    return result;
  }

  public final short getWidth(int index) {
    return widths[index];
  }

  public final short getSpan(int index) {
    return spans[index];
  }
  
  public final short getBlock(int index) {
	return blocks[index];
  }

  public final short getSignedY(int index) {
    short result = 0;
    
    if (flipped[index])
      result = (short)(-spanXs[index] - anchorXs[index]);
    else
      result = spanXs[index];
    
    return result;
  }

  public final short getAnchorY(int index) {
    return anchorYs[index];
  }

  public final short getSpanX(int index) {
    return anchorXs[index];
  }

  public final short getSlot(int index) {
    return slots[index];
  }

  public final int getTypeOf(int index) {
    return bands[index];
  }

  public final int getModel(int index) {
    return models[index];
  }

  public final int getPosX(int index) {
    return xs[index];
  }

  public final int getPosY(int index) {
    return ys[index];
  }

  public final int getDeltaX(int index) {
    return stepX[index];
  }

  public final int getDeltaY(int index) {
    return stepY[index];
  }

  public final boolean isFlipped(int index) {
    return flipped[index];
  }

  public final boolean hasFrame(int index) {
    return hasFrame[index];
  }

  public final byte getType(int index) {
    return types[index];
  }

  public final short getCode(int index) {
    return codes[index];
  }

  public final boolean isHidden(int index) {
    return hidden[index];
  }

  public final boolean isSelected(int index) {
    return selected[index];
  }

  public final byte getLevel(int index) {
    return levels[index];
  }

  public final byte getPalette(int index) {
    return colors[index];
  }

  public final short getWeight(int index) {
    return weights[index];
  }

  public final int getLength() {
    return codes.length;
  }

  public final void advance(int index) {
    xs[index] += stepX[index];
    ys[index] += stepY[index];
  }

  public final void refresh(int slot, int frame, int flags) {
    bands[slot] = (byte)frame;
    frameIndex[slot] = (short)flags;
		
    decodeHeader(slot);
    decodeFrames(slot);
    
    if (typeIndex[slot] > -1)
      codeIndex[slot] = (byte)SpriteManager.findClothPart(typeIndex[slot], (byte)frame);
  }

  // Values are stored little-endian: low byte first, high byte second.
  private final void decodeHeader(int slot) {
    header 			= SpriteManager.getActionHeader(kinds[slot], bands[slot]);
	packedWords[slot] = (short)((header[1] << 8) | (header[0] & 0xFF));
    loops[slot] 	= header[2] != 0;
    speeds[slot] 	= header[3];
    frames[slot] 	= header[4];
    hasFrame[slot] 	= header[5] != 0;
    frameTimes[slot] = (short)header[7];
    states[slot] 	= 1;
  }

  private final void decodeFrames(int slot) {
    frameBytes = SpriteManager.getStepRecord(kinds[slot], frameIndex[slot], packedWords[slot]);
    models[slot] 	= frameBytes[0];
    ticks[slot] 	= frameBytes[1];
    deltas[slot] 	= frameBytes[2];
    rates[slot] 	= frameBytes[3];
    xOffsets[slot]	= (short)((frameBytes[5] << 8) | (frameBytes[4] & 0xFF));
    widths[slot] 	= (short)((frameBytes[7] << 8) | (frameBytes[6] & 0xFF));
    spans[slot] 	= (short)((frameBytes[9] << 8) | (frameBytes[8] & 0xFF));
    blocks[slot] 	= (short)((frameBytes[11] << 8) | (frameBytes[10] & 0xFF));
    spanXs[slot]	= (short)((frameBytes[13] << 8) | (frameBytes[12] & 0xFF));
    anchorYs[slot] 	= (short)((frameBytes[15] << 8) | (frameBytes[14] & 0xFF));
    anchorXs[slot] 	= (short)((frameBytes[17] << 8) | (frameBytes[16] & 0xFF));
    slots[slot] 	= (short)((frameBytes[19] << 8) | (frameBytes[18] & 0xFF));
  }

  public final short[] decodeWords(int slot) {
    short result[];
    byte data[] 	= SpriteManager.getFrameBox(kinds[slot], models[slot]);
    result 			= new short[4];
    result[0] 		= (short) ((data[1] << 8) | (data[0] & 0xFF));
    result[1] 		= (short) ((data[3] << 8) | (data[2] & 0xFF));
    result[2] 		= (short) ((data[5] << 8) | (data[4] & 0xFF));
    result[3] 		= (short) ((data[7] << 8) | (data[6] & 0xFF));
    
    int clientWidth = (result[2] < 0) ? result[2] + 256 : result[2];
    int controlHeight = (result[3] < 0) ? result[3] + 256 : result[3];
		
    result[2] = (short)(result[0] + clientWidth);
    result[3] = (short)(result[1] + controlHeight);
    
    data 			= null;

    return result;
  }

  public final byte step(int index) {
    byte moved = 0;
    
    if (states[index] < 0)
      refresh(index, bands[index], 0);

    if (states[index] >= ticks[index]) {
      frameIndex[index]++;
      states[index] = 1;

      advanceFrame(index);
      
      decodeFrames(index);
    } else {
      moved = 1;
      
      states[index]++;
      advanceFrame(index);
    }

    stepX[index] = (byte)((flipped[index]) ? -deltas[index] : deltas[index]);
    stepY[index] = rates[index];
    
    return moved;
  }

  private final void advanceFrame(int index) {
    if (hasFrame[index]) {
      if (frameIndex[index] >= frameTimes[index]) {
        frameIndex[index] = loops[index] == true ? speeds[index] : (short)(frameIndex[index] - 1);
        onRelease(index);
				
        refresh(index, frames[index], 0);
      }
    } else if (frameIndex[index] >= frameTimes[index]) {
      frameIndex[index] = loops[index] == true ? speeds[index] : (short)(frameIndex[index] - 1);
      states[index] = 1;
      onRelease(index);
    }
  }

  public void paintLayers(Graphics target, LayerGrid grid, boolean ortho) {
    try {
      boolean scrolled = false;
      
      scrollStart = keepScroll == true ? 0 : scrollStart;
      
      for (int i = scrollStart; i < codes.length; i++) {
        if (!hidden[i]) {
          step(i);
          onUpdate(i);
            
          updateVisibility(i);

          if (!scrolled && selected[i]) {
            scrollStart = (i - scrollMargin) < 0 ? 0 : i - scrollMargin;
            scrolled = true;
          }
						
          if (selected[i])
            grid.insertSorted(ortho, kind, (short)i, (short)xs[i], (short)ys[i], (short)models[i], kinds[i], flipped[i], 
				typeIndex[i], codeIndex[i], frameIndex[i]);
        }
      }
    } catch (Exception e) {
      System.out.println("move Expection " + e);
    }
  }

  public final void paintItem(Graphics output, int slot) {
    SpriteManager.drawFrame(output, xs[slot], ys[slot], kinds[slot], models[slot], flipped[slot]);
    if (typeIndex[slot] > -1 && codeIndex[slot] > -1)
      SpriteManager.drawClothPart(output, typeIndex[slot], codeIndex[slot], xs[slot], ys[slot], kinds[slot], 
									frameIndex[slot], flipped[slot]);
									
    onPaint(output, slot);
  }

  public void onRelease(int slot) {
	
  }

  public void onPaint(Graphics output, int slot) {
	
  }

  public void onUpdate(int slot) {
	
  }

  public void onLabelChanged(String label) {
	
  }

  protected final void updateVisibility(int slot) {
    short x = TileMap.toViewX(xs[slot]);
    short y = TileMap.toViewY(ys[slot]);
		
    scratchBytes = SpriteManager.getFrameBox(kinds[slot], models[slot]);
		
    scratchWords[0] = (short) ((scratchBytes[1] << 8) | (scratchBytes[0] & 0xFF));
    scratchWords[1] = (short) ((scratchBytes[3] << 8) | (scratchBytes[2] & 0xFF));
    scratchWords[2] = (short) ((scratchBytes[5] << 8) | (scratchBytes[4] & 0xFF));
    scratchWords[3] = (short) ((scratchBytes[7] << 8) | (scratchBytes[6] & 0xFF));
    
    int span = scratchWords[2] < 0 ? scratchWords[2] + 256 : scratchWords[2];
    int height = scratchWords[3] < 0 ? scratchWords[3] + 256 : scratchWords[3];
    
    scratchWords[0] = 
		flipped[slot] ? (short)(-scratchWords[0] - span) : scratchWords[0];
		
    scratchWords[2] = (short)(scratchWords[0] + span);
    scratchWords[3] = (short)(scratchWords[1] + height);
		
    if (selected[slot]) {
      if(x + scratchWords[2] <= 0 || y + scratchWords[3] <= 0 ||
         x + scratchWords[0] >= TileMap.getViewWidth() ||
         y + scratchWords[1] >= TileMap.getViewHeight())
        selected[slot] = false;
    } else {
      if(x + scratchWords[2] > 0 && y + scratchWords[3] > 0 &&
         x + scratchWords[0] < TileMap.getViewWidth() &&
         y + scratchWords[1] < TileMap.getViewHeight())
        selected[slot] = true;
      else
        selected[slot] = false;
    }
  }

  public final void insertItem(int slot, int x, int y, short frameCode, byte type, byte weight, 
		boolean flip, String label, byte group, byte level, byte color, short tag) {
    cursor = (short)slot;
    
    tags[slot] 			= tag;
    xs[slot] 			= x;
    ys[slot] 			= y;
    types[slot] 		= type;
    weights[slot] 		= (short)weight;
    labels[slot] 		= label;
    kinds[slot]	 		= SpriteManager.findSpriteById(frameCode);
    codes[slot] 		= frameCode;
    hidden[slot] 		= false;
    flipped[slot] 		= flip;
    selected[slot]		= true;
    levels[slot] 		= group;
    colors[slot] 		= level;
    states[slot] 		= -1;
    bands[slot] 		= color;
	
    typeIndex[slot] 	= (byte)SpriteManager.findClothIndex(frameCode);
	
    cursor++;
  }

  // Searches for a hidden slot from the cursor on, wrapping around to the start once.
  public final int allocateSlot(int x, int y, short frameCode, byte type, byte weight, 
		boolean flip, String label, byte group, byte level, byte color, short tag) {
    boolean done = false;
    int index = 0;

    for (int i = 0; i < 2; i++) {
      cursor = cursor >= codes.length - 1 ? 0 : cursor;
      for (int j = cursor; j < codes.length; j++) {
        if (hidden[j]) {
          index = j;
          done = true;
          break;
        }
        cursor++;
      }

      if (done) {
        cursor = (short)index;
        insertItem(index, x, y, frameCode, type, weight, flip, label, group, level, color, tag);
        break;
      }
      cursor = 0;
    }

    return done ? cursor - 1 : -1;
  }

  public final void paintVisible(Graphics output) {
    try {
      boolean scrolled = false;
      
      scrollStart = keepScroll == true ? 0 : scrollStart;
      
      for (int i = scrollStart; i < codes.length; i++) {
        if (!hidden[i]) {
          step(i);
          onUpdate(i);
          
          updateVisibility(i);

          if (!scrolled && selected[i]) {
            scrollStart = (i - scrollMargin) < 0 ? 0 : i - scrollMargin;
            scrolled = true;				
          }
					
          if (!keepScroll)
            if (!selected[i] && scrolled && xs[i] > TileMap.getOffsetX() + TileMap.getViewWidth())
              break;

          if (selected[i])
            paintItem(output, i);
        }
      }
    } catch (Exception e) {
      System.out.println("Paint Expection " + e);
    }
  }

  public final void reportItem(int index) {
    SpriteManager.addShadow(xs[index], ys[index], bands[index], frameIndex[index], flipped[index]);
  }

  public final void resetAll() {
    for (int i = 0; i < codes.length; i++)
      hidden[i] = true;

    resetCursor();
  }

  protected final void resetCursor() {
    cursor = 0;
    scrollStart = 0;
  }

  public final void release() {
    try {
      ticks = null;
      deltas = null;
      rates = null;
      states = null;
      speeds = null;
      frames = null;
      types = null;
      levels = null;
      colors = null;
      xOffsets = null;
      widths = null;
      spans = null;
      blocks = null;
      spanXs = null;
      anchorYs = null;
      anchorXs = null;
      slots = null;
      models = null;
      stepX = null;
      stepY = null;
      bands = null;
      labels = null;
      packedWords = null;
      kinds = null;
      frameTimes = null;
      frameIndex = null;
      weights = null;
      codes = null;

      cursor = 0;
      scrollStart = 0;

      xs = null;
      ys = null;

      flipped = null;
      hasFrame = null;
      loops = null;
      selected = null;
      hidden = null;

      typeIndex = null;
      codeIndex = null;
 
      System.gc();
    } catch (Exception err) {

    }
  }

}
