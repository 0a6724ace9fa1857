/*
 * Sprite list whose update keeps code-5 sprites tagged 11 or 111 hovering 55 pixels above the
 * player, hides tag-11 ones while the player's target is -1, and then advances the sprite; the
 * other lifecycle hooks do nothing.
 */
import app.image.SpriteList;

public class ControlPanel extends SpriteList {

    private MainCanvas game;

    public ControlPanel(boolean preserveScroll, MainCanvas game) {
        super(preserveScroll);

        this.game = game;

    }

    public void onPause() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onRelease(int index) {
    }

    public void onUpdate(int index) {

        if (getCode(index) == 5) {
            if (getTag(index) == 11 && game.player.getTarget() == -1) {
                setHidden(index, true);
            } else if (getTag(index) == 11 || getTag(index) == 111) {

                setPosition(index, game.player.getPosX(0),
                        game.player.getPosY(0) - 55);
            }

        }

        advance(index);
    }


}
