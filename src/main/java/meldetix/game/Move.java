package meldetix.game;

/**
 * <code>Move</code> es una clase para codificar el movimiento de una ficha en el tablero.
 */

public class Move {

    /**
     * índice del jugador que posee la ficha a mover
     */
    private int pieceIndex;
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
    private boolean resolved;
    /**
     * columna de la ficha capturada
     */
    private int targetColumn;
    /**
     * fila de la ficha capturada
     */
    private int targetRow;

    /**
     * Constructor del movimiento.
     *
     * @param pieceIndex  índice del jugador que realiza el movimiento
     * @param column      columna de la ficha dentro de la fila del jugador
     * @param token       posición actual de la ficha
     * @param targetToken posición que alcanza la ficha
     * @param steps       casillas a avanzar
     */

    public Move(int pieceIndex, int column, String token, String targetToken, int steps) {
        this.pieceIndex = pieceIndex;
        this.column = column;
        this.token = token;
        this.targetToken = targetToken;
        this.steps = steps;
        // No capture until setTarget runs, so -1 in both target fields means no captured piece.
        this.resolved = false;
        this.targetColumn = -1;
        this.targetRow = -1;
    }

    /**
     * Método para indicar la ficha que captura el movimiento.
     *
     * @param row    fila del tablero de la ficha capturada
     * @param column columna del tablero de la ficha capturada
     */

    public void setTarget(int row, int column) {
        // resolved becomes true only here, so onMoveMade sends a piece home only for moves that
        // passed through this call.
        this.resolved = true;
        this.targetColumn = column;
        this.targetRow = row;
    }


    public boolean isResolved() {
        return this.resolved;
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

    public int getTargetColumn() {
        return this.targetColumn;
    }

    public int getPieceIndex() {
        return this.pieceIndex;
    }

    public int getTargetRow() {
        return this.targetRow;
    }

    public int getSteps() {
        return this.steps;
    }

}
