/*
 * Pluggable move picker for machine seats. JugadorIA builds subclasses from a class name, so each
 * one needs an accessible no-argument constructor.
 */
package strategy;

import java.util.List;

import meldetix.game.Move;

/**
 * Estrategia con la que un jugador de la máquina elige entre los movimientos posibles.
 */
public abstract class Estrategia {

    public abstract Move chooseMove(List moves, String[][] board, int seat, int actingRow,
                                    int rollCount, boolean individual);
}
