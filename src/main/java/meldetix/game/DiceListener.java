/*
 * Callback through which a die value reaches the game, as handed out by TurnStarted.getRoller.
 */
package meldetix.game;

/**
 * Recibe el valor de cada tirada del dado.
 */
public interface DiceListener {

    void onDiceRoll(int value);
}
