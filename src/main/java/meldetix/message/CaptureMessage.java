/*
 * Immutable record of one capture, holding three ints fixed at construction: the player who owned
 * the captured token, that token's index, and the capturing player.
 */
package meldetix.message;

/**
 * Una ficha vuelve a casa, capturada por otro jugador o por un tercer seis (capturador 6).
 */
public class CaptureMessage implements GameMessage {

    private final int capturedPlayer;
    private final int capturedToken;
    private final int capturingPlayer;

    public CaptureMessage(int capturedPlayer, int capturedToken, int capturingPlayer) {
        this.capturedPlayer = capturedPlayer;
        this.capturedToken = capturedToken;
        this.capturingPlayer = capturingPlayer;
    }

    public int getCapturedPlayer() {
        return capturedPlayer;
    }

    public int getCapturedToken() {
        return capturedToken;
    }

    public int getCapturingPlayer() {
        return capturingPlayer;
    }
}
