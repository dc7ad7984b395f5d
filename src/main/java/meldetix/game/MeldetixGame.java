package meldetix.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import meldetix.message.CaptureMessage;
import meldetix.message.DiceRoll;
import meldetix.message.ExitDenied;
import meldetix.message.GameMessage;
import meldetix.message.GameStarted;
import meldetix.message.MoveMade;
import meldetix.message.MoveRequested;
import meldetix.message.PieceOut;
import meldetix.message.TurnPassed;
import meldetix.message.TurnStarted;
import meldetix.player.GameListener;
import meldetix.player.MoveRequest;
import meldetix.player.Player;

/**
 * <code>MeldetixGame</code> es la clase encargada de gestionar las reglas de negocio del juego.
 * <p />
 * Las interfaces de comunicación con el resto de los elementos del juego constan de:
 * - Cola de mensajes donde el juego vuelca los eventos que provocan reacciones en juego y jugadores.
 * - Interfaces de escucha por las que el juego recibe tiradas y movimientos.
 */

public class MeldetixGame implements DiceListener, MoveListener, GameListener {


    /**
     * Cola que será usada para enviar los mensajes generados por las reglas del juego a los jugadores y elementos necesarios para cada partida del juego.
     */
    private BlockingQueue<GameMessage> outbox = new LinkedBlockingQueue<>();
    /**
     * lista de jugadores que participan en la partida
     */
    private List<Player> players;
    /**
     * jugador activo del juego que le corresponde tirar el dado y llevar a cabo un movimiento
     */
    private Player currentPlayer;
    /**
     * representación del estado de la partida mediante cuatro filas (jugadores) de cuatro fichas cada una
     */
    private String board[][];
    /**
     * para el jugador activo se almacena el turno, consistente en la/s tirada/s y el listado de movimientos del histórico hasta el momento
     */
    private TurnState turnState;
    /**
     * si es false, el jugador con sus cuatro fichas en meta juega con las de su compañero
     */
    private boolean individual;
    /**
     * casillas de salida de los jugadores
     */
    private int startCells[];
    /**
     * jugadores a los que, tras su jugada, se les pide un movimiento de 5
     */
    private boolean pendingFives[];
    /**
     * casillas de entrada al pasillo final de los jugadores
     */
    private int goalCells[];
    /**
     * casillas seguras (estrellas y entrada de casas de final de carrera)
     */
    private List<Integer> safeCells;
    /**
     * posiciones ocupadas por dos fichas del mismo jugador (barreras)
     */
    private List<String> barriers;
    /**
     * fila y columna de la ficha ajena que ocupa la casilla de salida de cada jugador
     */
    private String startOccupants[];


    /**
     * Constructor del juego.
     *
     * @param individual si es false, el jugador con sus cuatro fichas en meta juega con las de su compañero
     */

    public MeldetixGame(boolean individual) {
        this.individual = individual;
        // Board cells and startOccupants stay null until startNewGame or restoreState fills them.
        // startOccupants must then hold "" rather than null, because onMoveMade calls equals on
        // every entry.
        initBoard();
    }

    /**
     * Método de inicialización del tablero: lista de jugadores, casillas de salida, de entrada, seguras y arrays de control de fichas
     */

    private void initBoard() {
        // lista de jugadores
        this.players = new ArrayList<>();

        // tablero
        this.board = new String[4][4];

        // lista de barreras
        this.barriers = new ArrayList<>();

        // movimiento de 5 pendiente
        this.pendingFives = new boolean[4];

        // casillas de salida
        this.startCells = new int[4];
        // Start cells are 17 apart, one quarter each of the 68-cell track T0 to T67.
        this.startCells[0] = 4;
        this.startCells[1] = 21;
        this.startCells[2] = 38;
        this.startCells[3] = 55;

        // fichas ajenas en las casillas de salida
        this.startOccupants = new String[4];

        // casillas de entrada al pasillo final
        this.goalCells = new int[4];
        // Each corridor entry is five cells before that player's start cell, wrapping round: 4 - 5
        // gives 67, and 21 - 5 gives 16.
        this.goalCells[0] = 67;
        this.goalCells[1] = 16;
        this.goalCells[2] = 33;
        this.goalCells[3] = 50;

        // celdillas estrellas y de entrada a casas de final de carrera
        this.safeCells = new ArrayList<>();
        // Each quarter has three safe cells: the corridor entry, the start cell and the cell seven
        // past the start (4 gives 11, 21 gives 28).
        this.safeCells.add(4);
        this.safeCells.add(11);
        this.safeCells.add(16);
        this.safeCells.add(21);
        this.safeCells.add(28);
        this.safeCells.add(33);
        this.safeCells.add(38);
        this.safeCells.add(45);
        this.safeCells.add(50);
        this.safeCells.add(55);
        this.safeCells.add(62);
        this.safeCells.add(67);
    }

    /**
     * Método invocado cuando un jugador tiene sus cuatro fichas en meta
     */

    private void sendPlayerFinished(int playerIndex) {
        try {
            if (individual)
                outbox.put(new DiceRoll(playerIndex));
            else {
                // compañero del jugador
                Player compi = players.get((playerIndex + 2) % 4);

                // el compañero aún no tiene todas sus fichas en meta
                if (countToken("F" + players.indexOf(compi)) != 4) {
                    // Unless the partner also has all four pieces at goal, the request is refused
                    // and the turn passes to the next player.
                    outbox.put(new ExitDenied(playerIndex));
                    // se señala al siguiente jugador el inicio del turno
                    currentPlayer = nextPlayer(currentPlayer);
                    startNewTurn();
                    return;
                }
                outbox.put(new DiceRoll(playerIndex % 2));
            }
        } catch (InterruptedException e) {
            // The queue is unbounded, so put fails only on interrupt, and the whole request is
            // then repeated.
            sendPlayerFinished(playerIndex);
        }
    }

    /**
     * Crea un nuevo mensaje de inicio de turno.
     */

    private void sendTurnStart() {
        try {
            outbox.put(new TurnStarted(players.indexOf(currentPlayer),this));
        } catch (InterruptedException e) {
            sendTurnStart();
        }
    }

    /**
     * Método de inicio de turno: con el nuevo objeto TurnState
     */

    private void startNewTurn() {
        // A fresh TurnState has an empty roll list, so isExtraRoll stays true until the new
        // player's first roll.
        turnState = new TurnState(currentPlayer);
        sendTurnStart();
    }

    /**
     * Método para recalcular las barreras del tablero
     */

    private void refreshBarriers() {
        String token;

        // se eliminan las barreras anteriores
        this.barriers.clear();

        // bucles por cada jugador (fila) y cada una de sus fichas (columna)
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                // Home (C) and goal (F) stacks never count; only track and corridor cells form
                // barriers.
                token = board[row][column];

                // dos fichas del mismo jugador en la misma casilla del recorrido o del pasillo
                if ((token.contains("T") || token.contains("P")) && countTokenOf(players.get(row), token) == 2) {
                    // se comprueba que no sea una barrera ya registrada
                    boolean unique = true;
                    // Both pieces of a pair reach this check, so the cell is listed once: two
                    // pieces of row 1 on T30 give one entry "T30".
                    for (String old : this.barriers) {
                        if (old.equals(token)) {
                            unique = false;
                            break;
                        }
                    }

                    if (unique) {
                        this.barriers.add(token);
                    }
                }
            }
        }
    }

    /**
     * Método que calcula la posición alcanzada por la ficha tras avanzar
     *
     * @param currentPlayer jugador que desea mover ficha
     * @param column        columna de la ficha a mover
     * @param steps         casillas a avanzar con la ficha
     */

    private String computeTarget(Player currentPlayer, int column, int steps) {
        // This walks nextPosition from the stored token. buildMove passes steps after turning a 6
        // into a 7, so the target matches the path it checked.
        int row = players.indexOf(currentPlayer);
        String token = board[row][column];

        // avance de la ficha en función de los pasos especificados en el movimiento
        for (int next = 0; next < steps; next++)
            token = nextPosition(currentPlayer, token);

        return token;
    }

    /**
     * Método donde se recibe el movimiento elegido por el jugador.
     * Se actualiza el tablero y se decide cómo continúa el juego.
     */

    @Override
    public void onMoveMade(Move move) {
        // The board is updated first because the start-cell entries, barriers and goal count below
        // all read the new position.
        try {

            // se informa del movimiento realizado
            outbox.put(new MoveMade(move));

            // se añade el movimiento realizado por el jugador al turno del jugador en activo
            this.turnState.addMove(move);

            // tablero
            this.board[move.getPlayer()][move.getColumn()] = move.getTargetToken();

            // jugador y columna que mueve la ficha
            String playerColumn = String.valueOf(move.getPlayer()) + move.getColumn();

            // fichas ajenas en las casillas de salida
            forgetStartOccupant(playerColumn);
            for (int row = 0; row < 4; row++) {
                // la ficha llega a la casilla de salida de otro jugador
                if (move.getTargetToken().equals("T" + this.startCells[row]) && move.getPlayer() != row)
                    this.startOccupants[row] = playerColumn;
            }

            // se recalculan las barreras
            this.refreshBarriers();

            // Checks run in priority order: all four pieces at goal, a piece reaching goal (10
            // bonus), a capture (20 bonus), a pending 5, another roll, then the next player. When
            // the fourth piece arrives, the finish message replaces the 10-cell bonus.
            if (countToken("F" + move.getPlayer()) == 4)
                // todas las fichas del jugador en meta
                sendPlayerFinished(move.getPlayer());
            else if (move.getTargetToken().contains("F")) {
                // ficha llegada a meta
                sendPieceOut(move);
            } else if (move.isCapture()) {
                // captura
                applyBonusMove(move);
            } else if (this.pendingFives[move.getPlayer()]) {
                // movimiento de 5 pendiente para el jugador
                this.pendingFives[move.getPlayer()] = false;
                // Like the 10 and 20 bonuses, this adds no roll. After the chosen move,
                // isExtraRoll again reads the last real roll, so a 6 followed by a bonus still
                // earns a roll.
                requestMoves(5);

            } else if  (this.turnState.isExtraRoll())
                // otra tirada
                sendTurnStart();
            else {
                // turno del siguiente jugador
                this.currentPlayer = nextPlayer(this.currentPlayer);
                startNewTurn();
            }
        } catch (InterruptedException e) {
            onMoveMade(move);
        }
    }

    /**
     * Método donde se recibe el valor de una tirada del dado.
     * Con el tercer seis seguido la última ficha movida vuelve a casa y pasa el turno.
     */

    @Override
    public void onDiceRoll(int value) {
        // The roll is recorded first so that isTripleSix sees it.
        this.turnState.addRoll(value);
        if (this.turnState.isTripleSix()) {
            // passTurn stores null moves, hence the null check.
            Move last = this.turnState.getMoves().get(this.turnState.getMoves().size() - 1);
            // The piece goes home only from the track; a piece in the corridor or at goal stays
            // put.
            if (last != null && this.board[last.getPlayer()][last.getColumn()].contains("T"))
                sendCapture(last.getPlayer(), last.getColumn(), 6);
            // se recalculan las barreras
            refreshBarriers();
            // After a third six the turn passes without a move for that roll.
            this.currentPlayer = nextPlayer(this.currentPlayer);
            startNewTurn();
        } else
            requestMoves(value);
    }

    /**
     * Método para aplicar las consecuencias de una captura: la ficha capturada vuelve a casa y se cuentan 20
     */

    private void applyBonusMove(Move move) {
        // se envía a casa la ficha capturada
        sendCapture(move.getCapturedRow(), move.getCapturedColumn(), move.getPlayer());

        // se recalculan las barreras
        refreshBarriers();

        // se solicita el movimiento de bonus
        requestMoves(20);
    }

    /**
     * Construye la lista de movimientos posibles y la envía al jugador para que tome la decisión.
     *
     * @param steps casillas a avanzar
     */

    private void requestMoves(int steps) {
        // When individual is false and all four own pieces are at goal, moves are built for
        // the partner's pieces.
        Player currentPlayer = getActingPlayer();

        // iteramos por casillas y generamos movimientos
        List<Move> moves = new ArrayList<>();

        Move move;
        for (int column = 0; column < 4; column++) {
            // se añaden los posibles movimientos para cada una de las fichas
            move = buildMove(currentPlayer, column, steps);
            if (move != null)
                moves.add(move);
        }

        // con un 6 se obliga a mover las fichas que forman barrera
        List<Move> allMoves;
        // This tests the roll as given, before buildMove turns a 6 into a 7.
        if (steps == 6) {
            allMoves = new ArrayList<>();

            // With a 6, if any piece standing on a barrier cell can move, only those moves are
            // offered.
            for (int column = 0; column < 4; column++) {
                if (isInBarrier(currentPlayer, column)) {
                    move = buildMove(currentPlayer, column, steps);
                    if (move != null)
                        allMoves.add(move);
                }
            }

            // si no se puede abrir ninguna barrera, valen todos los movimientos
            if (allMoves.isEmpty())
                allMoves = moves;


        } else
            // no hay restricciones
            allMoves = moves;

        // With no legal move the roll is spent and the player passes.
        if (allMoves.size() > 0) {
            // se solicita al jugador actual la selección de movimiento
            Player player = this.currentPlayer;
            // The seated player chooses even when the pieces belong to the partner, so both
            // indices are passed, along with the rolls so far.
            player.chooseMove(this, allMoves, this.board, this.players.indexOf(player), this.players.indexOf(currentPlayer), this.turnState.getRollCount(), individual);
        } else
            // jugador PASA
            passTurn();
    }

    /**
     * Devuelve el jugador cuyas fichas se mueven
     */
    private Player getActingPlayer() {
        if (individual)
            return currentPlayer;
        else if (countToken("F" + players.indexOf(currentPlayer)) == 4)
            // todas sus fichas en meta: se juega con las del compañero
            return players.get((this.players.indexOf(this.currentPlayer) + 2) % 4);

        return currentPlayer;
    }

    /**
     * <code>buildMove</code> construye un objeto del tipo Move con el movimiento propuesto.
     *
     * @param currentPlayer jugador cuyas fichas se mueven
     * @param column        columna de la ficha a mover
     * @param steps         casillas a avanzar
     *
     * @see requestMoves
     */

    private Move buildMove(Player currentPlayer, int column, int steps) {
        int playerIndex = this.players.indexOf(currentPlayer);

        // se identifica la ficha origen
        String token = this.board[playerIndex][column];

        // fichas en casa
        int tokensAtHome = this.countTokenOf(currentPlayer, "C" + playerIndex);
        // True when no piece is at home: then a 6 counts as 7, and a 5 need not be used to leave
        // home.
        boolean noneAtHome = tokensAtHome == 0;

        // barrera propia en la casilla de salida
        int ownOnStart = this.countTokenOf(currentPlayer, "T" + this.startCells[playerIndex]);
        // Two own pieces on the start cell stop any piece leaving home.
        boolean startBlocked = ownOnStart == 2;

        if (token.contains("C")) {
            // ficha en casa: sale con un 5
            if (steps == 5 && !startBlocked) {
                // Leaving home lands directly on the start cell, and resolveMove decides whether
                // that captures.
                Move move = new Move(playerIndex, column, token, "T" + this.startCells[playerIndex], 2);
                this.resolveMove(move);
                return move;
            }

        } else if (!token.contains("F")) {
            // A 5 must bring a piece out whenever one is at home and the start cell is open, so no
            // other piece gets a move.
            if (steps == 5 && !noneAtHome && !startBlocked)
                // con un 5 hay que sacar ficha de casa
                return null;
            else {
                if (steps == 6 && noneAtHome)
                    // sin fichas en casa el 6 cuenta como 7
                    steps = 7;

                // recorrido
                boolean blocked = false;
                String destination = token;

                // Counts must be exact: from P15 with 3 steps the path is P16, F1, then "!", so
                // the move is dropped.
                for (int counter = 0; counter < steps; counter++) {
                    destination = nextPosition(currentPlayer, destination);

                    if (destination.equals("!")) {
                        // se sobrepasa la meta
                        blocked = true;
                        break;
                    } else {

                        // Cells passed on the way may not be any player's barrier. The last cell
                        // may instead not already hold two pieces, except at goal.
                        if (counter != steps - 1) {
                            // no se puede atravesar una barrera
                            for (String bad : barriers) {
                                if (destination.equals(bad)) {
                                    blocked = true;
                                    break;
                                }
                            }
                        } else if (!destination.contains("F") && countToken(destination) == 2) {
                            // casilla destino ocupada por dos fichas
                            blocked = true;
                            break;
                        }
                    }
                }


                // movimiento válido
                if (!blocked) {
                    Move move = new Move(playerIndex, column, token, computeTarget(currentPlayer, column, steps), steps);
                    this.resolveMove(move);
                    return move;
                }
            }
        }
        // sin posibles movimientos
        return null;
    }

    /**
     * This counts every row, so it includes pieces of all players.
     */
    private int countToken(String token) {
        int count = 0;
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                if (this.board[row][column].equals(token))
                    count++;
            }
        }

        return count;
    }

    /**
     * Suma el número de fichas <c>token</c> del <c>player</c>
     */
    private int countTokenOf(Player player, String token) {
        int playerIndex = this.players.indexOf(player);
        int count = 0;
        for (int column = 0; column < 4; column++) {
            if (this.board[playerIndex][column].equals(token))
                count++;
        }

        return count;
    }

    /**
     * El jugador pasa por no tener movimientos posibles
     */
    private void passTurn() {
        try {
            // tragar tirada
            outbox.put(new TurnPassed(players.indexOf(currentPlayer)));
            // A null move keeps one entry per roll, and onDiceRoll skips it.
            turnState.addMove(null);

            if (turnState.isExtraRoll())
                sendTurnStart();
            else {
                currentPlayer = nextPlayer(currentPlayer);
                startNewTurn();
            }
        } catch (InterruptedException e) {
            passTurn();
        }
    }

    /**
     * Devuelve la posición siguiente a <c>token</c> para las fichas de <c>player</c>
     *
     * @param player jugador que posee la ficha
     * @param token  posición actual
     */

    private String nextPosition(Player player, String token) {
        // Token forms: C<row> home, T<cell> track 0 to 67, P<row><step> corridor steps 0 to 6,
        // F<row> goal, and "!" past goal.
        int index = players.indexOf(player);

        // más allá de la meta
        if (token.contains("!")) {
            return "!";
        } else if (token.contains("F")) {
            return "!";

        } else if (token.contains("C")) {
            // se sale de casa
            return "T" + startCells[index];

        } else if (token.contains("P") && token.contains("6")) {
            // llegada a meta
            return "F" + index;

            // tramo recorrido en el pasillo final
        } else if (token.contains("P")) {

            // This skips "P" and the one-digit row: "P14" gives 4, which becomes "P15".
            int step = Integer.parseInt(token.substring(2));
            return "P" + index + (step + 1);
        } else {
            // movimiento normal
            int pos = Integer.parseInt(token.substring(1));

            // This is checked before the wrap, so player 0 enters its corridor from T67 while
            // others go on to T0. For example, player 1 at T16 moves to P10.
            if (pos == goalCells[index])
                // entrada al pasillo final
                return "P" + index + "0";

            else if (pos == 67 && index != 0)
                // se da la vuelta al tablero
                return "T0";

            else
                return "T" + (pos + 1);
        }
    }

    /**
     * Envía a casa la ficha indicada y lo notifica
     *
     * @param targetRow    fila del tablero de la ficha
     * @param targetColumn columna del tablero de la ficha
     * @param capturer     jugador que captura, o 6 si la ficha vuelve a casa por el tercer seis
     */

    private void sendCapture(int targetRow, int targetColumn, int capturer) {
        try {
            // se envía el mensaje de captura y se ejecuta en el tablero
            outbox.put(new CaptureMessage(targetRow, targetColumn, capturer));
            // The home token is C plus the captured piece's own row.
            board[targetRow][targetColumn] = "C" + targetRow;
            forgetStartOccupant(targetRow + String.valueOf(targetColumn));

        } catch (InterruptedException e) {
            sendCapture(targetRow, targetColumn, capturer);
        }
    }

    /**
     * Rebuilds, or leaves empty, the start-cell entries that record the given piece once it has
     * left that cell.
     *
     * @param playerColumn the piece as <row><column>
     */

    private void forgetStartOccupant(String playerColumn) {
        for (int row = 0; row < 4; row++)
            // la ficha que ocupaba la salida se ha movido
            if (this.startOccupants[row].equals(playerColumn)) {
                String occupant = "";
                for (int compi = 0; compi < 4; compi++)
                    for (int column = 0; column < 4; column++) {
                        if (row != compi && this.board[compi][column].equals("T" + this.startCells[row]))
                            occupant = compi + String.valueOf(column);
                    }

                // Entries have the form <row><column>, for example "23" for row 2, column 3;
                // resolveMove splits them at the first character.
                this.startOccupants[row] = occupant;
            }
    }

    /**
     * Devuelve el jugador que sigue a <c>currentPlayer</c>
     */

    public Player nextPlayer(Player currentPlayer) {
        int index = players.indexOf(currentPlayer);

        return players.get((index + 1) % players.size());
    }

    /**
     * Notifica la llegada de una ficha a meta y solicita el movimiento de bonus
     *
     * @param move movimiento que lleva la ficha a meta
     */

    private void sendPieceOut(Move move) {
        try {
            outbox.put(new PieceOut(move.getPlayer()));
            requestMoves(10);

        } catch (InterruptedException e) {
            sendPieceOut(move);
        }
    }

    private void resolveMove(Move move) {
        // jugador activo y casilla destino
        int fila = move.getPlayer();
        String token = move.getTargetToken();

        // This counts the board before the move is applied. Two pieces on one's own start cell, at
        // most one of them own (buildMove refuses two), means the foreign occupant recorded in
        // startOccupants is captured.
        if (token.equals("T" + startCells[fila]) && countToken(token) == 2)
            // salida ocupada: se captura la ficha ajena que la ocupa
            move.setCaptured(Integer.parseInt(this.startOccupants[fila].substring(0, 1)), Integer.parseInt(this.startOccupants[fila].substring(1)));
        else if (!isSafeToken(token) && countToken(token) == 1 && countTokenOf(players.get(fila), token) == 0) {
            // captura de una ficha ajena en casilla no segura
            int capturedRow = -1, capturedColumn = -1;
            // Exactly one piece stands on this cell here, so the scan finds that piece.
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    // se identifica la ficha que está en la casilla
                    if (this.board[x][y].equals(token)) {
                        capturedRow = x;
                        capturedColumn = y;
                    }
                }
            }

            move.setCaptured(capturedRow, capturedColumn);
        }
    }

    /**
     * Comprueba si la casilla es segura
     */
    private boolean isSafeToken(String token) {
        // Only track tokens can match; corridor, home and goal tokens are never safe here.
        for (int row : this.safeCells) {
            if (token.equals("T" + row))
                return true;
        }
        return false;
    }

    /**
     * Comprueba si la ficha de la columna indicada forma parte de una barrera
     *
     * @param currentPlayer jugador que posee la ficha
     * @param column        columna de la ficha
     */

    private boolean isInBarrier(Player currentPlayer, int column) {
        int playerIndex = this.players.indexOf(currentPlayer);

        String token = this.board[playerIndex][column];
        for (String old : this.barriers) {
            if (token.equals(old))
                return true;
        }

        return false;
    }

    /**
     * Notifica los movimientos entre los que debe elegir un jugador
     */

    @Override
    public void onMoveChoices(MoveRequest request, List moves) {
        try {
            outbox.put(new MoveRequested(request, moves));
        } catch (InterruptedException e) {
            onMoveChoices(request, moves);
        }
    }

    public void addPlayer(Player player) {
        players.add(player);
    }

    /**
     * Extrae el siguiente mensaje de la cola, o null si está vacía
     */

    public GameMessage pollMessage() {
        // This does not block; it returns null at once when the queue is empty.
        return outbox.poll();
    }

    /**
     * Método para guardar el estado de la partida
     *
     * @see #restoreState(String)
     */

    public String saveState() {
        // Layout: 16 board tokens, 4 start-cell entries, 4 S/N flags, then the current player
        // index, 25 lines in all, read back in the same order by restoreState.
        StringBuilder state = new StringBuilder();

        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                state.append(board[x][y]);
                state.append("\n");
            }
        }

        for (int i = 0; i < 4; i++) {
            // An empty entry leaves an empty line, and split keeps it because the turn index
            // always follows.
            state.append(startOccupants[i]);
            state.append("\n");
        }

        for (int i = 0; i < 4; i++) {
            state.append(this.pendingFives[i] ? "S\n" : "N\n");
        }

        // turno
        state.append(players.indexOf(currentPlayer));

        return state.toString();
    }

    /**
     * Método para iniciar el juego
     */

    public void startNewGame(int mode) {

        int playerNo = GameSettings.getInstance().getPlayerCount();
        // Nothing happens unless exactly the configured number of players (4) were added.
        if (this.players.size() != playerNo) {
            return;
        }

        // se preparan las casillas
        switch (mode) {
            // Mode 3 also sets every pending-5 flag. Modes 1 and 2 put one or two pieces per
            // player on its start cell.
            case 0:
            case 3: {
                for (int x = 0; x < 4; x++) {
                    if (mode == 3)
                        this.pendingFives[x] = true;
                    for (int y = 0; y < 4; y++)
                        this.board[x][y] = "C" + x;
                }
                break;
            }

            case 1: // una ficha de cada jugador en su salida
                for (int x = 0; x < 4; x++) {
                    this.board[x][0] = "T" + this.startCells[x];
                    for (int y = 1; y < 4; y++)
                        this.board[x][y] = "C" + x;
                }
                break;

            case 2: // dos fichas de cada jugador en su salida
                for (int x = 0; x < 4; x++) {
                    for (int y = 0; y < 2; y++)
                        this.board[x][y] = "T" + this.startCells[x];
                    for (int y = 2; y < 4; y++)
                        this.board[x][y] = "C" + x;
                }
                break;
        }

        // sin fichas ajenas en las salidas
        for (int i = 0; i < 4; i++)
            this.startOccupants[i] = "";

        // se selecciona un turno al azar e iniciamos el juego
        int firstPlayer = new Random().nextInt(this.players.size());
        this.currentPlayer = this.players.get(firstPlayer);


        try {
            // se inicia la partida informando a los jugadores
            outbox.put(new GameStarted(this.players, firstPlayer));
            startNewTurn();

        } catch (InterruptedException e) {
            startNewGame(mode);
        }
    }

    /**
     * Método para reanudar una partida guardada
     *
     * @see #saveState()
     */

    public void restoreState(String state) {
        // This expects the 25-line layout of saveState. Barriers are not stored, so they are
        // rebuilt from the restored board before the turn starts.
        String lines[] = state.split("\n");
        int line = 0;

        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                this.board[x][y] = lines[line];
                line++;
            }
        }

        for (int i = 0; i < 4; i++) {
            this.startOccupants[i] = lines[line];
            line++;
        }

        for (int i = 0; i < 4; i++) {
            this.pendingFives[i] = lines[line].equals("S");
            line++;
        }

        // jugador en turno
        this.currentPlayer = players.get(Integer.parseInt(lines[line]));

        // se recalculan las barreras
        this.refreshBarriers();

        try {
            // se inicia el turno informando a los jugadores
            outbox.put(new GameStarted(this.players, Integer.parseInt(lines[line])));
            startNewTurn();
        } catch (InterruptedException e) {
            restoreState(state);
        }
    }

}
