/*
 * Manages a fixed-size pool of animated sprite instances kept in parallel arrays indexed by slot,
 * where a hidden slot counts as free. Each slot plays an action whose header and per-step records
 * come from SpriteManager: refresh decodes them, step counts ticks, moves through steps and
 * switches to a chained next action when one ends. Each frame, paintVisible or paintLayers steps
 * every live slot from scrollStart on, updates its on-screen flag against the TileMap view, and
 * either draws it or queues it in a LayerGrid. allocate must run before other calls; subclasses
 * react through the empty on* hooks.
 */
package app.image;

import javax.microedition.lcdui.Graphics;

public class SpriteList {
  /**
   * Ticks each step lasts, taken from the step record and replaced at every new step.
   */
  private byte durations[];
  /**
   * Raw per-step movement from the step record; stepX and stepY hold what advance applies, with x
   * negated when flipped.
   */
  private byte dxs[];
  private byte dys[];
  /**
   * Ticks spent in the current step, starting at 1; insertItem sets -1 so the next step call
   * decodes the action first.
   */
  private byte elapsedTicks[];
  /**
   * Step an action restarts at when it loops.
   */
  private byte loopSteps[];
  private byte nextActions[];
  private byte types[];
  private byte levels[];
  private byte palettes[];
  private short attackXs[];
  private short attackYs[];
  private short attackWidths[];
  private short attackHeights[];
  private short bodyXs[];
  private short bodyYs[];
  private short bodyWidths[];
  private short bodyHeights[];
  private byte frameIds[];
  private byte stepX[];
  private byte stepY[];
  private byte actions[];
  private byte sprites[];
  private short tags[];
  /**
   * Number of steps in the current action, read from header byte 7.
   */
  private short stepCounts[];
  private short steps[];
  private short weights[];
  /**
   * Offset of the current action's step records, passed to SpriteManager each time a step is read.
   */
  private short stepOffsets[];
  private short spriteIds[];
  private int xs[];
  private int ys[];
  private String labels[];
  private boolean flipped[];
  private boolean chained[];
  private boolean loops[];
  /**
   * True while the slot's frame box overlaps the view, as kept by updateVisibility.
   */
  private boolean visible[];
  /**
   * Marks a free slot; allocate and resetAll set it for every slot, addItem and insertItem clear
   * it.
   */
  private boolean hidden[];
  /**
   * When true, both paint loops scan from slot 0 every frame and paintVisible never stops early.
   */
  private boolean keepScroll;
  private byte kind;
  /**
   * Next slot addItem writes to, and the point where allocateSlot starts searching.
   */
  private int cursor;
  /**
   * First slot the paint loops scan, set each frame to the first visible slot minus scrollMargin.
   */
  private int scrollStart;
  private int scrollMargin;
  /**
   * Scratch buffers; actionHeader, stepRecord and boxBytes are reassigned to the arrays
   * SpriteManager returns.
   */
  private byte actionHeader[] = new byte[8];
  private byte stepRecord[] = new byte[20];
  private short box[] = new short[4];
  private byte boxBytes[] = new byte[4];
  /**
   * Cloth index per slot; a negative value turns the overlay off. clothEntries holds the cloth
   * part chosen for the current action.
   */
  private byte cloths[];
  private byte clothEntries[];

  /**
   * preserveScroll sets keepScroll; the scan margin starts at 4 slots in both constructors.
   */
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

  /**
   * Creates every array with size slots and marks them all free, dropping earlier contents; slot
   * fields such as cloths stay 0 until addItem or insertItem fills them.
   */
  public final void allocate(int size, byte listKind) {
    durations 		= new byte[size];
    dxs 		= new byte[size];
    dys 		= new byte[size];
    elapsedTicks 		= new byte[size];
    loopSteps 		= new byte[size];
    nextActions 		= new byte[size];
    attackXs 	= new short[size];
    attackYs 		= new short[size];
    attackWidths 		= new short[size];
    attackHeights		= new short[size]; 
    bodyXs 		= new short[size];
    bodyYs 	= new short[size];
    bodyWidths 	= new short[size];
    bodyHeights 		= new short[size];
    frameIds 		= new byte[size];
    stepX 		= new byte[size];
    stepY 		= new byte[size];
    actions 		= new byte[size];
    types 		= new byte[size];
    sprites 		= new byte[size];
    levels 		= new byte[size];
    palettes 		= new byte[size];
    stepCounts	= new short[size];
    steps 	= new short[size];
    weights 	= new short[size];
    labels 		= new String[size];
    stepOffsets = new short[size];
    spriteIds 		= new short[size];
    tags 	 	= new short[size];
    xs 			= new int[size];
    ys 			= new int[size];
    flipped 	= new boolean[size];
    chained 	= new boolean[size];
    loops 		= new boolean[size];
    visible 	= new boolean[size];
    hidden 		= new boolean[size];
    cursor 		= 0;
    kind 		= listKind;
    cloths 	= new byte[size];
    clothEntries 	= new byte[size];
    
    for (int i = 0; i < spriteIds.length; i++)
      hidden[i] = true;
      
  }

  public final void setScrollMargin(int margin) {
    scrollMargin = margin;
  }

  /**
   * Only live slots change, and only until decodeStep loads their next step; the byte sum wraps,
   * e.g. 120 plus 10 gives -126.
   */
  public final void shiftTicks(byte shift) {
    for (int i = 0; i < elapsedTicks.length; i++)
      if (!hidden[i])
        durations[i] += shift;
  }

  /**
   * Writes at cursor without checking that the slot is free; once cursor passes the last slot an
   * ArrayIndexOutOfBoundsException is thrown.
   */
  protected final void addItem(byte sprite, short tag, int x, int y, short spriteId, byte type, short weight, 
		String label, byte action, byte level, byte palette, boolean flip) {
    tags[cursor] 		= tag;
    xs[cursor] 			= x;
    ys[cursor] 			= y;
    types[cursor] 		= type;
    weights[cursor] 	= weight;
    labels[cursor] 		= label;
    onLabelChanged(label);
    sprites[cursor] 		= sprite;
    spriteIds[cursor] 		= spriteId;
    hidden[cursor] 		= false;
    levels[cursor] 		= level;
    palettes[cursor] 		= palette;
    flipped[cursor] 	= flip;
    // The cloth index has to be set before refresh, which reads it to pick the cloth part for the
    // action.
    cloths[cursor] 	= (byte)SpriteManager.findClothIndex(spriteId);
    
    // Decodes the action header and step 0 at once, while insertItem leaves this to the first step
    // call.
    refresh(cursor, action, 0);
    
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

  public final void setStep(int index, byte dx, byte dy) {
    stepX[index] = dx;
    stepY[index] = dy;
  }

  public final void setFlipped(int index, boolean flip) {
    flipped[index] = flip;
  }

  public final void setLevel(int index, byte level) {
    levels[index] = level;
  }

  public final void setPalette(int index, byte palette) {
    palettes[index] = palette;
  }

  public final void setWeight(int index, short weight) {
    weights[index] = weight;
  }

  public final void setOnScreen(int index, boolean shown) {
    visible[index] = shown;
  }

  public final void setHidden(int index, boolean flag) {
    hidden[index] = flag;
  }

  /**
   * refresh rewrites chained and nextActions from the action header, so this has to come after any
   * refresh to last.
   */
  public final void setNextAction(int index, byte action) {
    chained[index] = true;
    nextActions[index] = action;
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

  /**
   * Scans every slot, hidden ones included, and returns the first match or -1; free slots keep old
   * tags or the default 0, which can match.
   */
  public int indexOfTag(short tag) {
    int index = -1;
    for (int i = 0; i < tags.length; i++)
      if (tags[i] == tag) {
        index = i;
        break;
      }
      
    return index;
  }

  public final int getNextAction(int index) {
    return nextActions[index];
  }

  /**
   * When flipped, the box is mirrored about the sprite origin as -x - width: x 5 and width 10 give
   * -15, so the box covers -15..-5 instead of 5..15.
   */
  public final short getAttackX(int index) {
    short result = 0;
    
    if (flipped[index])
      result = (short)(-attackXs[index] - attackWidths[index]);
    else
      result = attackXs[index];
    
    return result;
  }

  public final short getAttackY(int index) {
    return attackYs[index];
  }

  public final short getAttackWidth(int index) {
    return attackWidths[index];
  }
  
  public final short getAttackHeight(int index) {
	return attackHeights[index];
  }

  /**
   * Mirrors the body box the same way getAttackX mirrors the attack box.
   */
  public final short getBodyX(int index) {
    short result = 0;
    
    if (flipped[index])
      result = (short)(-bodyXs[index] - bodyWidths[index]);
    else
      result = bodyXs[index];
    
    return result;
  }

  public final short getBodyY(int index) {
    return bodyYs[index];
  }

  public final short getBodyWidth(int index) {
    return bodyWidths[index];
  }

  public final short getBodyHeight(int index) {
    return bodyHeights[index];
  }

  public final int getAction(int index) {
    return actions[index];
  }

  public final int getFrameId(int index) {
    return frameIds[index];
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

  public final boolean isChained(int index) {
    return chained[index];
  }

  public final byte getType(int index) {
    return types[index];
  }

  public final short getCode(int index) {
    return spriteIds[index];
  }

  public final boolean isHidden(int index) {
    return hidden[index];
  }

  public final boolean isOnScreen(int index) {
    return visible[index];
  }

  public final byte getLevel(int index) {
    return levels[index];
  }

  public final byte getPalette(int index) {
    return palettes[index];
  }

  public final short getWeight(int index) {
    return weights[index];
  }

  public final int getLength() {
    return spriteIds.length;
  }

  /**
   * Applies the movement stored by the last step call.
   */
  public final void advance(int index) {
    xs[index] += stepX[index];
    ys[index] += stepY[index];
  }

  /**
   * decodeAction resets elapsedTicks to 1, then the step record and the cloth part are reloaded
   * for the new action.
   */
  public final void refresh(int slot, int action, int step) {
    actions[slot] = (byte)action;
    steps[slot] = (short)step;
		
    decodeAction(slot);
    decodeStep(slot);
    
    if (cloths[slot] > -1)
      clothEntries[slot] = (byte)SpriteManager.findClothPart(cloths[slot], (byte)action);
  }

  // Values are stored little-endian: low byte first, high byte second.
  private final void decodeAction(int slot) {
    actionHeader 			= SpriteManager.getActionHeader(sprites[slot], actions[slot]);
	// The low byte is masked so its sign does not spread: bytes 0x80, 0x00 give 128, not -128.
	stepOffsets[slot] = (short)((actionHeader[1] << 8) | (actionHeader[0] & 0xFF));
    // Header bytes 2 to 5 give the loop flag, loop restart step, next action and chained flag;
    // byte 6 is not read.
    loops[slot] 	= actionHeader[2] != 0;
    loopSteps[slot] 	= actionHeader[3];
    nextActions[slot] 	= actionHeader[4];
    chained[slot] 	= actionHeader[5] != 0;
    stepCounts[slot] = actionHeader[7];
    elapsedTicks[slot] 	= 1;
  }

  /**
   * Step record layout: frame, duration, dx and dy in bytes 0 to 3, then attack x, y, width,
   * height and body x, y, width, height as eight two-byte values in bytes 4 to 19.
   */
  private final void decodeStep(int slot) {
    stepRecord = SpriteManager.getStepRecord(sprites[slot], steps[slot], stepOffsets[slot]);
    frameIds[slot] 	= stepRecord[0];
    durations[slot] 	= stepRecord[1];
    dxs[slot] 	= stepRecord[2];
    dys[slot] 	= stepRecord[3];
    attackXs[slot]	= (short)((stepRecord[5] << 8) | (stepRecord[4] & 0xFF));
    attackYs[slot] 	= (short)((stepRecord[7] << 8) | (stepRecord[6] & 0xFF));
    attackWidths[slot] 	= (short)((stepRecord[9] << 8) | (stepRecord[8] & 0xFF));
    attackHeights[slot] 	= (short)((stepRecord[11] << 8) | (stepRecord[10] & 0xFF));
    bodyXs[slot]	= (short)((stepRecord[13] << 8) | (stepRecord[12] & 0xFF));
    bodyYs[slot] 	= (short)((stepRecord[15] << 8) | (stepRecord[14] & 0xFF));
    bodyWidths[slot] 	= (short)((stepRecord[17] << 8) | (stepRecord[16] & 0xFF));
    bodyHeights[slot] 	= (short)((stepRecord[19] << 8) | (stepRecord[18] & 0xFF));
  }

  /**
   * Returns a new array with the current frame box as left, top, right and bottom, without the
   * flip mirroring updateVisibility applies.
   */
  public final short[] decodeWords(int slot) {
    short result[];
    byte data[] 	= SpriteManager.getFrameBox(sprites[slot], frameIds[slot]);
    result 			= new short[4];
    result[0] 		= (short) ((data[1] << 8) | (data[0] & 0xFF));
    result[1] 		= (short) ((data[3] << 8) | (data[2] & 0xFF));
    result[2] 		= (short) ((data[5] << 8) | (data[4] & 0xFF));
    result[3] 		= (short) ((data[7] << 8) | (data[6] & 0xFF));
    
    // A negative width or height gets 256 added; e.g. bytes 0xC8, 0xFF read as -56 and become 200.
    int width = (result[2] < 0) ? result[2] + 256 : result[2];
    int height = (result[3] < 0) ? result[3] + 256 : result[3];
		
    // Turns width and height into right and bottom edges: left 4 with width 200 gives right 204.
    result[2] = (short)(result[0] + width);
    result[3] = (short)(result[1] + height);
    
    data 			= null;

    return result;
  }

  /**
   * Returns 1 while the tick stays within the current step and 0 when the step advanced. With
   * duration 3, calls move elapsedTicks from 1 to 2, then 2 to 3, and the third call advances, so
   * a step lasts duration calls; a duration of 0 or 1 advances every call.
   */
  public final byte step(int index) {
    byte moved = 0;
    
    // A slot filled by insertItem has no decoded action yet, so it is decoded here from step 0.
    if (elapsedTicks[index] < 0)
      refresh(index, actions[index], 0);

    if (elapsedTicks[index] >= durations[index]) {
      steps[index]++;
      elapsedTicks[index] = 1;

      advanceStep(index);
      
      // Reads the record of the new step, or of the step advanceStep wrapped or held to.
      decodeStep(index);
    } else {
      moved = 1;
      
      elapsedTicks[index]++;
      advanceStep(index);
    }

    // Flipped sprites move the opposite way in x; y is never mirrored.
    stepX[index] = (byte)((flipped[index]) ? -dxs[index] : dxs[index]);
    stepY[index] = dys[index];
    
    return moved;
  }

  private final void advanceStep(int index) {
    if (chained[index]) {
      if (steps[index] >= stepCounts[index]) {
        // This value is overwritten by the refresh below, which starts the next action at step 0;
        // onRelease sees the wrapped or held step.
        steps[index] = loops[index] ? loopSteps[index] : (short)(steps[index] - 1);
        onRelease(index);
				
        refresh(index, nextActions[index], 0);
      }
    } else if (steps[index] >= stepCounts[index]) {
      // Without a chain, a looping action restarts at loopSteps and any other holds its last step;
      // e.g. with 4 steps and no loop, reaching 4 sets 3 again, so onRelease fires each time step
      // 3's duration runs out.
      steps[index] = loops[index] ? loopSteps[index] : (short)(steps[index] - 1);
      elapsedTicks[index] = 1;
      onRelease(index);
    }
  }

  /**
   * Same scan as paintVisible, but visible slots are queued into the grid, with the slot index as
   * id and this list's kind, instead of drawn, and the scan never stops early. Positions are cut
   * to short.
   */
  public void paintLayers(Graphics target, LayerGrid grid, boolean sortByY) {
    try {
      boolean scrolled = false;
      
      // Slots before scrollStart are neither stepped nor drawn this frame.
      scrollStart = keepScroll ? 0 : scrollStart;
      
      for (int i = scrollStart; i < spriteIds.length; i++) {
        if (!hidden[i]) {
          step(i);
          onUpdate(i);
            
          updateVisibility(i);

          if (!scrolled && visible[i]) {
            // The first visible slot sets where the next scan starts: first visible 10 with margin
            // 4 gives 6, and anything below 0 gives 0. With no visible slot, scrollStart keeps its
            // value.
            scrollStart = (i - scrollMargin) < 0 ? 0 : i - scrollMargin;
            scrolled = true;
          }
						
          if (visible[i])
            grid.insertSorted(sortByY, kind, (short)i, (short)xs[i], (short)ys[i], frameIds[i], sprites[i], flipped[i], 
				cloths[i], clothEntries[i], steps[i]);
        }
      }
    } catch (Exception e) {
      // An exception ends this frame's scan, so later slots are not stepped.
      System.out.println("move Expection " + e);
    }
  }

  /**
   * Draws the frame, then the cloth overlay when both cloth indexes are non-negative, then the
   * onPaint hook.
   */
  public final void paintItem(Graphics output, int slot) {
    SpriteManager.drawFrame(output, xs[slot], ys[slot], sprites[slot], frameIds[slot], flipped[slot]);
    if (cloths[slot] > -1 && clothEntries[slot] > -1)
      SpriteManager.drawClothPart(output, cloths[slot], clothEntries[slot], xs[slot], ys[slot], sprites[slot], 
									steps[slot], flipped[slot]);
									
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

  /**
   * Moves the position into view coordinates, builds the frame box (mirrored when flipped) and
   * marks the slot visible exactly when the box overlaps the view; both branches reach the same
   * result.
   */
  protected final void updateVisibility(int slot) {
    short x = TileMap.toViewX(xs[slot]);
    short y = TileMap.toViewY(ys[slot]);
		
    boxBytes = SpriteManager.getFrameBox(sprites[slot], frameIds[slot]);
		
    box[0] = (short) ((boxBytes[1] << 8) | (boxBytes[0] & 0xFF));
    box[1] = (short) ((boxBytes[3] << 8) | (boxBytes[2] & 0xFF));
    box[2] = (short) ((boxBytes[5] << 8) | (boxBytes[4] & 0xFF));
    box[3] = (short) ((boxBytes[7] << 8) | (boxBytes[6] & 0xFF));
    
    // Width and height get the same +256 correction as in decodeWords.
    int span = box[2] < 0 ? box[2] + 256 : box[2];
    int height = box[3] < 0 ? box[3] + 256 : box[3];
    
    box[0] = 
		flipped[slot] ? (short)(-box[0] - span) : box[0];
		
    box[2] = (short)(box[0] + span);
    box[3] = (short)(box[1] + height);
		
    if (visible[slot]) {
      // An edge on the view border counts as outside: with view width 240, a box whose left edge
      // is at view x 240 is off screen.
      if(x + box[2] <= 0 || y + box[3] <= 0 ||
         x + box[0] >= TileMap.getViewWidth() ||
         y + box[1] >= TileMap.getViewHeight())
        visible[slot] = false;
    } else {
      if(x + box[2] > 0 && y + box[3] > 0 &&
         x + box[0] < TileMap.getViewWidth() &&
         y + box[1] < TileMap.getViewHeight())
        visible[slot] = true;
      else
        visible[slot] = false;
    }
  }

  /**
   * Fills the given slot directly and leaves cursor at slot + 1; the action is decoded only on the
   * first step call, since elapsedTicks is -1.
   */
  public final void insertItem(int slot, int x, int y, short spriteId, byte type, byte weight, 
		boolean flip, String label, byte level, byte palette, byte action, short tag) {
    cursor = slot;
    
    tags[slot] 			= tag;
    xs[slot] 			= x;
    ys[slot] 			= y;
    types[slot] 		= type;
    weights[slot] 		= weight;
    labels[slot] 		= label;
    // The sprite is looked up from spriteId here, while addItem takes it as given.
    sprites[slot]	 		= SpriteManager.findSpriteById(spriteId);
    spriteIds[slot] 		= spriteId;
    hidden[slot] 		= false;
    flipped[slot] 		= flip;
    visible[slot]		= true;
    levels[slot] 		= level;
    palettes[slot] 		= palette;
    elapsedTicks[slot] 		= -1;
    actions[slot] 		= action;
	
    cloths[slot] 	= (byte)SpriteManager.findClothIndex(spriteId);
	
    cursor++;
  }

  // Searches for a hidden slot from the cursor on, wrapping around to the start once.
  public final int allocateSlot(int x, int y, short spriteId, byte type, byte weight, 
		boolean flip, String label, byte level, byte palette, byte action, short tag) {
    boolean done = false;
    int index = 0;

    for (int i = 0; i < 2; i++) {
      // A cursor at or past the last index restarts the pass at 0.
      cursor = cursor >= spriteIds.length - 1 ? 0 : cursor;
      for (int j = cursor; j < spriteIds.length; j++) {
        if (hidden[j]) {
          index = j;
          done = true;
          break;
        }
        cursor++;
      }

      if (done) {
        cursor = index;
        // insertItem leaves cursor one past the slot, so the return below yields that slot; e.g. 8
        // slots, cursor 5, slots 5 to 7 busy and slot 2 free: the first pass fails, the second
        // finds 2, returns 2 and leaves cursor at 3.
        insertItem(index, x, y, spriteId, type, weight, flip, label, level, palette, action, tag);
        break;
      }
      cursor = 0;
    }

    // -1 when neither pass finds a free slot.
    return done ? cursor - 1 : -1;
  }

  public final void paintVisible(Graphics output) {
    try {
      boolean scrolled = false;
      
      scrollStart = keepScroll ? 0 : scrollStart;
      
      for (int i = scrollStart; i < spriteIds.length; i++) {
        if (!hidden[i]) {
          step(i);
          onUpdate(i);
          
          updateVisibility(i);

          if (!scrolled && visible[i]) {
            scrollStart = (i - scrollMargin) < 0 ? 0 : i - scrollMargin;
            scrolled = true;				
          }
					
          // Without keepScroll, the scan stops at the first off-screen slot lying right of the
          // view once a visible slot was seen; slots after it are neither stepped nor drawn this
          // frame.
          if (!keepScroll)
            if (!visible[i] && scrolled && xs[i] > TileMap.getOffsetX() + TileMap.getViewWidth())
              break;

          if (visible[i])
            paintItem(output, i);
        }
      }
    } catch (Exception e) {
      System.out.println("Paint Expection " + e);
    }
  }

  /**
   * Passes the slot's position, action, step and flip to SpriteManager.addShadow.
   */
  public final void reportItem(int index) {
    SpriteManager.addShadow(xs[index], ys[index], actions[index], steps[index], flipped[index]);
  }

  /**
   * Frees every slot without clearing its data; reuse through addItem or allocateSlot overwrites
   * it.
   */
  public final void resetAll() {
    for (int i = 0; i < spriteIds.length; i++)
      hidden[i] = true;

    resetCursor();
  }

  protected final void resetCursor() {
    cursor = 0;
    scrollStart = 0;
  }

  /**
   * Drops every array; afterwards the paint loops catch and log the resulting exceptions, while
   * other methods throw.
   */
  public final void release() {
    try {
      durations = null;
      dxs = null;
      dys = null;
      elapsedTicks = null;
      loopSteps = null;
      nextActions = null;
      types = null;
      levels = null;
      palettes = null;
      attackXs = null;
      attackYs = null;
      attackWidths = null;
      attackHeights = null;
      bodyXs = null;
      bodyYs = null;
      bodyWidths = null;
      bodyHeights = null;
      frameIds = null;
      stepX = null;
      stepY = null;
      actions = null;
      labels = null;
      stepOffsets = null;
      sprites = null;
      stepCounts = null;
      steps = null;
      weights = null;
      spriteIds = null;

      cursor = 0;
      scrollStart = 0;

      xs = null;
      ys = null;

      flipped = null;
      chained = null;
      loops = null;
      visible = null;
      hidden = null;

      cloths = null;
      clothEntries = null;
 
      System.gc();
    } catch (Exception err) {

    }
  }

}
