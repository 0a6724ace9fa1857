/*
 * Per-frame update logic for a sprite list of pickups tied to the player in game. Only sprites
 * with code 5 get special handling: type 100 follows the player and counts its level down until
 * hidden, types 2 and 3 are skipped, and other types are tested against the player's body box. On
 * overlap the tag picks a reward written into CellGrid cells or passed to addBadge, doubled while
 * isPurchased6 holds, then the cells are capped, the bonus rises and the sprite is hidden. Every
 * sprite is advanced at the end of its update.
 */
import app.image.SpriteList;

public class EventHandler extends SpriteList
{
    /**
     * Read on every update for the player's position and body box and for mainScreen, so it must
     * be set before the first onUpdate call.
     */
    private MainCanvas game;

    /**
     * preserveScroll goes unchanged to the SpriteList constructor.
     */
    public EventHandler(boolean preserveScroll, MainCanvas game)
    {
        super(preserveScroll);
        this.game = game;
    }

    /**
     * The start, stop, pause and release hooks do nothing; all work happens in onUpdate.
     */
    public void onStart() { }

    public void onStop() { }

    public void onPause() { }

    /**
     * Every branch falls through to advance(idx), so the sprite steps on whether or not it was
     * handled.
     */
    public void onUpdate(int idx)
    {
        // Sprites with any other code skip straight to advance.
        if (getCode(idx) == 5)
        {
            if (getType(idx) == 100)
            {
                // Position is the player's position plus delta, shifted 50 px left for action 31,
                // or 50 px right and 3 px up for action 32; e.g. player x 100 with delta 4 gives x
                // 54 or 154. Other actions keep the current position.
                if( getAction(idx) == 31)
                    setPosition(idx, game.player.getPosX(0) + game.player.getDeltaX(0) - 50, game.player.getPosY(0) + game.player.getDeltaY(0));
                else if( getAction(idx) == 32)
                    setPosition(idx, game.player.getPosX(0) + game.player.getDeltaX(0) + 50, game.player.getPosY(0) + game.player.getDeltaY(0) - 3);

                // Level works as a frame countdown: starting at 3 it becomes 2, then 1, then 0 on
                // the third update, when the sprite is hidden; the <= test also hides one that
                // starts at 0 and goes negative.
                setLevel(idx, (byte) (getLevel(idx) - 1));
                if(getLevel(idx) <= 0)
                    setHidden(idx, true);
            }

            else if( getType(idx) == 2 || getType(idx) == 3); // 不与不能撞击的游戏道具进行碰撞运算

            else if ( GameUi.rectsCollide( game.player.getPosX(0) + game.player.getBodyX(0), game.player.getPosY(0) + game.player.getBodyY(0), game.player.getBodyWidth(0), game.player.getBodyHeight(0),
                                           getPosX(idx) + (getBodyX(idx)), getPosY(idx) + (getBodyY(idx)), getBodyWidth(idx), getBodyHeight(idx)) )
            {
                if( game.enemies.frozen || game.mainScreen.isPurchased6() )
                ;

                // A tag outside 0 to 14 grants nothing but still shows item text, raises the bonus
                // and hides the sprite.
                short num = getTag(idx);

                // Tags 0 to 3 add 250, 500, 1000 or 2500 to cell (3, 0, 12), twice that while
                // isPurchased6 is true.
                if( num == 0 )
                {
                    if( game.mainScreen.isPurchased6() )
                        CellGrid.setCellData(3, 0, 12, CellGrid.getCellData(3, 0, 12) + 500);
                    else
                        CellGrid.setCellData(3, 0, 12, CellGrid.getCellData(3, 0, 12) + 250);
                }
                else if( num == 1 )
                {
                    if( game.mainScreen.isPurchased6() )
                        CellGrid.setCellData(3, 0, 12, CellGrid.getCellData(3, 0, 12) + 1000);
                    else
                        CellGrid.setCellData(3, 0, 12, CellGrid.getCellData(3, 0, 12) + 500);
                }
                else if( num == 2 )
                {
                    if( game.mainScreen.isPurchased6() )
                        CellGrid.setCellData(3, 0, 12, CellGrid.getCellData(3, 0, 12) + 2000);
                    else
                        CellGrid.setCellData(3, 0, 12, CellGrid.getCellData(3, 0, 12) + 1000);
                }
                else if( num == 3 )
                {
                    if( game.mainScreen.isPurchased6() )
                        CellGrid.setCellData(3, 0, 12, CellGrid.getCellData(3, 0, 12) + 5000);
                    else
                        CellGrid.setCellData(3, 0, 12, CellGrid.getCellData(3, 0, 12) + 2500);
                }
                else if( num == 4 )
                {
                    // Tags 4 to 7 add 10, 15, 25 or 40 to cell (3, 0, 13), again doubled while
                    // isPurchased6 holds.
                    if( game.mainScreen.isPurchased6() )
                        CellGrid.setCellData(3, 0, 13, CellGrid.getCellData(3, 0, 13) + 20);
                    else
                        CellGrid.setCellData(3, 0, 13, CellGrid.getCellData(3, 0, 13) + 10);
                }
                else if( num == 5 )
                {
                    if( game.mainScreen.isPurchased6() )
                        CellGrid.setCellData(3, 0, 13, CellGrid.getCellData(3, 0, 13) + 30);
                    else
                        CellGrid.setCellData(3, 0, 13, CellGrid.getCellData(3, 0, 13) + 15);
                }
                else if( num == 6 )
                {
                    if( game.mainScreen.isPurchased6() )
                        CellGrid.setCellData(3, 0, 13, CellGrid.getCellData(3, 0, 13) + 50);
                    else
                        CellGrid.setCellData(3, 0, 13, CellGrid.getCellData(3, 0, 13) + 25);
                }
                else if( num == 7 )
                {
                    if( game.mainScreen.isPurchased6() )
                        CellGrid.setCellData(3, 0, 13, CellGrid.getCellData(3, 0, 13) + 80);
                    else
                        CellGrid.setCellData(3, 0, 13, CellGrid.getCellData(3, 0, 13) + 40);
                }
                else if( num == 8 )
                {
                    // Tags 8 to 13 call addBadge with first argument 0, 0, 1, 1, 2, 2 and amount
                    // 10 for even tags or 25 for odd ones, becoming 20 and 50 while isPurchased6
                    // holds.
                    if( game.mainScreen.isPurchased6() )
                        game.mainScreen.addBadge( (byte) 0, (byte) 20);
                    else
                        game.mainScreen.addBadge( (byte) 0, (byte) 10);
                }
                else if( num == 9 )
                {
                    if( game.mainScreen.isPurchased6() )
                        game.mainScreen.addBadge( (byte) 0, (byte) 50);
                    else
                        game.mainScreen.addBadge( (byte) 0, (byte) 25);
                }
                else if( num == 10 )
                {
                    if( game.mainScreen.isPurchased6() )
                        game.mainScreen.addBadge( (byte) 1, (byte) 20);
                    else
                        game.mainScreen.addBadge( (byte) 1, (byte) 10);
                }
                else if( num == 11 )
                {
                    if( game.mainScreen.isPurchased6() )
                        game.mainScreen.addBadge( (byte) 1, (byte) 50);
                    else
                        game.mainScreen.addBadge( (byte) 1, (byte) 25);
                }
                else if( num == 12 )
                {
                    if( game.mainScreen.isPurchased6() )
                        game.mainScreen.addBadge( (byte) 2, (byte) 20);
                    else
                        game.mainScreen.addBadge( (byte) 2, (byte) 10);
                }
                else if( num == 13 )
                {
                    if( game.mainScreen.isPurchased6() )
                        game.mainScreen.addBadge( (byte) 2, (byte) 50);
                    else
                        game.mainScreen.addBadge( (byte) 2, (byte) 25);
                }
                else if( num == 14 )
                {
                    // Tag 14 adds 50 to badge 3 in either branch.
                    if( game.mainScreen.isPurchased6() )
                        game.mainScreen.addBadge( (byte) 3, (byte) 50);
                    else
                        game.mainScreen.addBadge( (byte) 3, (byte) 50);
                }

                // The tag is narrowed to a byte here; every rewarded tag, 0 to 14, fits.
                game.mainScreen.showItemText((byte) num);
                // Cell (3, 0, 12) is capped at cell (3, 0, 10) after the add: at 2800 with a cap
                // of 3000, tag 1 adds 500 to reach 3300, which is cut back to 3000.
                if(CellGrid.getCellData(3, 0, 12) > CellGrid.getCellData(3, 0, 10))
                    CellGrid.setCellData(3, 0, 12, CellGrid.getCellData(3, 0, 10));

                // The same cap holds cell (3, 0, 13) at or below cell (3, 0, 11).
                if(CellGrid.getCellData(3, 0, 13) > CellGrid.getCellData(3, 0, 11))
                    CellGrid.setCellData(3, 0, 13, CellGrid.getCellData(3, 0, 11));

                // The bonus count rises by one per pickup whatever the tag.
                game.mainScreen.setBonus(game.mainScreen.getBonus() + 1);

                setHidden(idx, true);
            }
        } // 道具和我们冲突结束

        // Runs for every sprite, hidden ones and those with other codes included.
        advance(idx);

    } // 更新结束

    public void onRelease(int idx) { }

}
