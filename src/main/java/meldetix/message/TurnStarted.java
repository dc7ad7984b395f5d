/*
 * Announces a roll for one player. It also carries the callback that the handler must call with
 * the die value, so that the value reaches the game.
 */
package meldetix.message;

import meldetix.game.DiceListener;

/**
 * Empieza una tirada del jugador: quien la atiende entrega el valor del dado a getRoller().
 */
public class TurnStarted implements GameMessage {

    private final int player;
    private final DiceListener roller;

    public TurnStarted(int player, DiceListener roller) {
        this.player = player;
        this.roller = roller;
    }

    public int getPlayer() {
        return player;
    }

    public DiceListener getRoller() {
        return roller;
    }
}
