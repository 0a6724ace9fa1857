/*
 * Map layer that paints one cell at a time: a cell of kind 1 holds an enemy id, and for enemy
 * codes 1 to 4, 6 and 7 with a non-zero palette the owner's mainScreen draws that sprite at its
 * position plus delta, shifted by the map's scroll offset.
 */
import javax.microedition.lcdui.Graphics;

import app.image.LayerGrid;
import app.image.TileMap;

public class MapTile extends LayerGrid {

    MainCanvas owner;

    public MapTile(int rowCount, int columnCount, int width, int height, MainCanvas owner) {
        super(rowCount, columnCount, width, height);
        this.owner = owner;

    }

    public void reset() {
        // Clears owner before releasing the grid; paintCell reads owner, so no cell can be painted
        // after reset.
        owner = null;
        release();
    }

    public void paintCell(Graphics g, int row, int col) {

        byte kind = getKindAt(row, col);
        short id = getIdAt(row, col);

        switch (kind) {

            case 1:

                short code = owner.enemies.getCode(id);
                if( code == 1 ||
                    code == 2 ||
                    code == 3 ||
                    code == 4 ||
                    code == 6 ||
                    code == 7 ){

                    if(owner.enemies.getPalette(id) != 0 ){
                    // The sprite goes 70 pixels above the enemy's on-screen position.
                    owner.mainScreen.paintSprite(g, owner.enemies.getPalette(id),
                            owner.enemies.getPosX(id) + owner.enemies.getDeltaX(id) - TileMap.getOffsetX(),
                            owner.enemies.getPosY(id) + owner.enemies.getDeltaY(id) - TileMap.getOffsetY() - 70);
                    }

                  }

                break;
        }
    }

    public void paintEntry(Graphics g, int row, int col) {


        byte kind = getKindAt(row, col);
        short id = getIdAt(row, col);

        switch (kind) {

            case 1:
                break;

        }
    }
}
