package meldetix.game;

/**
 * <code>Move</code> es una clase para codificar el movimiento de una ficha en el tablero.
 */

public class Move {

    /**
     * índice del jugador que posee la ficha a mover
     */
    private int player;
    /**
     * columna de la ficha dentro de la fila del jugador
     */
    private int column;
    /**
     * posición actual de la ficha
     */
    private String token;
    /**
     * posición que alcanza la ficha tras el movimiento
     */
    private String targetToken;
    /**
     * casillas a avanzar
     */
    private int steps;
    /**
     * se indica true cuando el movimiento supone la captura de otra ficha
     */
    private boolean capture;
    /**
     * columna de la ficha capturada
     */
    private int capturedColumn;
    /**
     * fila de la ficha capturada
     */
    private int capturedRow;

    /**
     * Constructor del movimiento.
     *
     * @param player      índice del jugador que realiza el movimiento
     * @param column      columna de la ficha dentro de la fila del jugador
     * @param token       posición actual de la ficha
     * @param targetToken posición que alcanza la ficha
     * @param steps       casillas a avanzar
     */

    public Move(int player, int column, String token, String targetToken, int steps) {
        this.player = player;
        this.column = column;
        this.token = token;
        this.targetToken = targetToken;
        this.steps = steps;
        // No capture until setCaptured runs, so -1 in both captured fields means no captured piece.
        this.capture = false;
        this.capturedColumn = -1;
        this.capturedRow = -1;
    }

    /**
     * Método para indicar la ficha que captura el movimiento.
     *
     * @param row    fila del tablero de la ficha capturada
     * @param column columna del tablero de la ficha capturada
     */

    public void setCaptured(int row, int column) {
        // capture becomes true only here, so onMoveMade sends a piece home only for moves that
        // passed through this call.
        this.capture = true;
        this.capturedColumn = column;
        this.capturedRow = row;
    }


    public boolean isCapture() {
        return this.capture;
    }

    /**
     * This is computed when the move is built, from the board as it was then; onMoveMade writes it
     * into the board as it is.
     */
    public String getTargetToken() {
        return this.targetToken;
    }

    public String getToken() {
        return this.token;
    }

    public int getColumn() {
        return this.column;
    }

    public int getCapturedColumn() {
        return this.capturedColumn;
    }

    public int getPlayer() {
        return this.player;
    }

    public int getCapturedRow() {
        return this.capturedRow;
    }

    public int getSteps() {
        return this.steps;
    }

}
