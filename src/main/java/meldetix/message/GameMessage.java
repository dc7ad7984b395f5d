package meldetix.message;

/**
 * Mensaje que el juego deja en su cola para la pantalla y los jugadores.
 */
public interface GameMessage {
}
