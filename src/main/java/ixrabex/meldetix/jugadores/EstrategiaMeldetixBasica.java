package ixrabex.meldetix.jugadores;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import meldetix.game.Move;

import strategy.Estrategia;

/*
 * Estrategia básica
 * Valora cada movimiento segun el riesgo de la casilla destino frente a la de origen.
 * Prefiere comer fichas de rivales (nunca las del compañero) y entrar en meta.
 * Añade algo de azar y, ante empates, escoge al azar entre los mejores.
 */
public class EstrategiaMeldetixBasica extends Estrategia {

	// Tablas de configuracion del tablero

	private int[] casillasIniAbs;
	private int[] casillasFinAbs;
	private List casillasSeguro;
	// Tablas de peso para evaluar los movimientos
	private int[] cuentaFichasEnCasa;
	private int[] cuentaFichasEnMeta;
	private int[] puntuacionProgreso;
	// Puntuacion por comer a un rival
	private int puntuacionBonus = 10;
	private int puntuacionMalComJug = -10;
	// Datos generales
	private boolean individual;
	private int indiceCompañero;
	// Puntuación de valores de movimientos
	private int[] costeMovimientosFichas;
	// Tablero de todos los jugadores
	private String[][] tablero;

	// Obtiene la nueva casilla del token despues de hacerle dar el numero de
	// pasos
	private String nuevaCasilla(int indice, String token, int pasos) {
		// A token at home never counts as reaching any square, whatever the roll, even though
		// siguiente would take it to its start square.
		if (token.contains("C")) { // En casa no se puede mover
			return "!";
		}
		for (int paso = 0; paso < pasos; paso++) {
			token = siguiente(indice, token);
			// Checked after every step, so a blockade anywhere on the path, destination included,
			// invalidates the move; once "!", siguiente keeps returning "!".
			if (bloqueada(token)) {
				token = "!"; // Invalida
			}
		}
		return token;
	}

	// -- Metodos

	// Comprueba si la casilla token es segura
	private boolean esSeguro(String token) {
		Iterator it = casillasSeguro.iterator();
		while (it.hasNext()) {
			int casilla = ((Integer) it.next()).intValue();
			// Only track squares "T<n>" can be safe; corridor squares never match.
			if (token.equals("T" + casilla)) {
				return true;
			}
		}
		return false;
	}

	// Comprueba si la casilla token tiene un bloqueo
	private boolean bloqueada(String token) {
		for (int color = 0; color < 4; color++) {
			// A blockade is two tokens of one colour; two tokens of different colours do not
			// block.
			if (enLinea(color, token) == 2) {
				return true;
			}
		}
		return false;
	}

	// Inicializa las tablas especificas del tablero
	private void CrearTablas() {
		// Tabla de casillas de salida por color
		casillasIniAbs = new int[4];
		casillasIniAbs[0] = 4;
		casillasIniAbs[1] = 21;
		casillasIniAbs[2] = 38;
		casillasIniAbs[3] = 55;
		// Tabla de casillas de entrada al pasillo final por color
		casillasFinAbs = new int[4];
		casillasFinAbs[0] = 67;
		casillasFinAbs[1] = 16;
		casillasFinAbs[2] = 33;
		casillasFinAbs[3] = 50;
		// Casillas seguro
		casillasSeguro = new ArrayList();
		casillasSeguro.add(Integer.valueOf(4));
		casillasSeguro.add(Integer.valueOf(11));
		casillasSeguro.add(Integer.valueOf(16));
		casillasSeguro.add(Integer.valueOf(21));
		casillasSeguro.add(Integer.valueOf(28));
		casillasSeguro.add(Integer.valueOf(33));
		casillasSeguro.add(Integer.valueOf(38));
		casillasSeguro.add(Integer.valueOf(45));
		casillasSeguro.add(Integer.valueOf(50));
		casillasSeguro.add(Integer.valueOf(55));
		casillasSeguro.add(Integer.valueOf(62));
		casillasSeguro.add(Integer.valueOf(67));
	}

	// Computa el coste de movimiento de cada una de mis fichas
	private void obtenCosteMovimientos(int miIndice) {
		// Variable para obtener cada ficha
		this.costeMovimientosFichas = new int[4];

		// Rellenamos la tabla
		for (int indice = 0; indice < 4; indice++) {
			// Risk of the square each of my tokens stands on now, the baseline the target square
			// is compared against.
			this.costeMovimientosFichas[indice] = valoraMovimiento(miIndice,
					this.tablero[miIndice][indice]);
		}
	}

	// Computa los datos de progreso de todas las fichas de todos los equipos
	private void obtenProgresos() {
		// Inicializo las tablas necesarias
		this.cuentaFichasEnCasa = new int[4];
		this.cuentaFichasEnMeta = new int[4];
		this.puntuacionProgreso = new int[4];
		// Recorro todas las fichas de todos los equipos
		for (int equipo = 0; equipo < 4; equipo++) {
			// Recalculo la puntuación de proceso
			this.puntuacionProgreso[equipo] = 0;
			for (int indice = 0; indice < 4; indice++) {
				// Por cada ficha
				if (this.tablero[equipo][indice].contains("C")) { // En casa
					this.cuentaFichasEnCasa[equipo]++;
				} else if (this.tablero[equipo][indice].contains("F")) { // Si
																			// es
																			// una
																			// ficha
																			// en
																			// la
																			// meta
					this.cuentaFichasEnMeta[equipo]++;
					this.puntuacionProgreso[equipo] += 25;
				} else { // Avanzando por el tablero
					int pasos = distanciaANueva(equipo,
							this.tablero[equipo][indice], "F" + equipo);
					// Multiplies before the integer division: 0 steps left gives 72*24/72+1 = 25,
					// the same as a token in goal; 36 steps gives 13; 72 steps gives 1.
					this.puntuacionProgreso[equipo] += (72 - pasos)
							* (8 * 3) / 72 + 1;
				}
			}
		}
	}

	// Cuenta los pasos entre dos casillas
	private int distanciaANueva(int indice, String origen, String destino) {
		if (origen.equals(destino)) {
			return 0;
		}
		// Recursion depth equals the steps walked, at most one lap plus the corridor before goal
		// turns into "!".
		String siguienteCasilla = siguiente(indice, origen);
		// Compruebo que en cada iteracion no me quedo sin espacio
		if (siguienteCasilla.equals("!")) {
			return -1;
		}
		// Actuo recursivamente
		return distanciaANueva(indice, siguienteCasilla, destino) + 1;
	}

	// Dice cuantas fichas hay en una casilla
	private int enTablero(String token) {
		// Recorremos todo el tablero contando las coincidencias
		int cantidad = 0;
		for (int indice = 0; indice < 4; indice++) {
			for (int columna = 0; columna < 4; columna++) {
				if (this.tablero[indice][columna].equals(token)) {
					cantidad++;
				}
			}
		}
		return cantidad;
	}

	// Dice cuantas fichas de un equipo hay en una casilla
	private int enLinea(int indice, String token) {
		// Recorremos la linea contando las coincidencias
		int cantidad = 0;
		for (int columna = 0; columna < 4; columna++) {
			if (this.tablero[indice][columna].equals(token)) {
				cantidad++;
			}
		}
		return cantidad;
	}

	// Funcion que valora el riesgo de una casilla destino
	// Si es la salida de un rival con fichas en casa, vale 1 (2 si hay dos fichas)
	// Si no esta bloqueada, vale 1 mas una por cada tirada con la que un rival
	// (que no sea el compañero) puede alcanzarla
	private int valoraMovimiento(int indice, String destino) {
		// variables
		boolean enMeta = destino.contains("F");
		int puntuacion = 0;
		// Si no esta viva, no lo considero
		if (enMeta || destino.contains("P") || destino.contains("C")) {
			return puntuacion;
		}
		// Si es seguro
		if (esSeguro(destino)) {
			// Si es la salida de un rival con fichas en casa, me pueden comer
			for (int otraFila = 0; otraFila < 4; otraFila++) {
				if (indice != otraFila && destino.equals("T" + casillasIniAbs[otraFila])
						&& cuentaFichasEnCasa[otraFila] > 0) {
					// Counts tokens of every colour on the square, so two tokens of any colours
					// give 2.
					int cantidad = enTablero(destino);
					if (cantidad == 2) {
						return 2;
					}
					return 1;
				}
			}
			return puntuacion;
		}
		// Si la casilla no esta bloqueada
		if (!bloqueada(destino)) {
			puntuacion = 1;
			// Recorro las fichas de los rivales con todas las tiradas
			// Por cada tirada con la que me alcanzan, sumo una puntuacion.
			for (int sobreFila = 0; sobreFila < 4; sobreFila++) {
				int avance;
				if (sobreFila == indice || sobreFila == this.indiceCompañero) {
					continue;
				} // Si no soy yo o mi compañero
				for (avance = 1; avance < 7; avance++) {
					// Sin fichas en casa, el 6 cuenta como 7
					int pasos = avance;
					if (avance == 6 && this.cuentaFichasEnCasa[sobreFila] == 0) {
						pasos = 7;
					}
					// Set once per roll, so each rival adds at most 6 however many of its tokens
					// reach the square; with three rivals the most is 1 + 3*6 = 19.
					boolean seQuita = false;
					for (int columna = 0; columna < 4; columna++) {
						// Cojo una por una las fichas del rival
						String posNueva = nuevaCasilla(sobreFila,
								this.tablero[sobreFila][columna], pasos);
						// Con un 5 y fichas en casa solo cuenta si su salida
						// ya tiene dos fichas suyas
						if (posNueva.equals(destino)
								&& !(avance == 5
										&& this.cuentaFichasEnCasa[sobreFila] > 0 && enLinea(
										sobreFila, "T"
												+ this.casillasIniAbs[sobreFila]) < 2)) {
							seQuita = true;
						}
					}
					if (seQuita == true) {
						// Ya tengo la certeza de que me pueden alcanzar
						puntuacion++;
					}
				}
			}
		}
		// A blocked square that is not safe keeps 0.
		return puntuacion;
	}

	// Dado un token y un indice, avanza 1 casilla en su tablero
	private String siguiente(int indice, String token) {
		// Casos de excepcion
		if (token.contains("!")) {
			return "!";
		}
		// The goal has no next square.
		if (token.contains("F")) {
			return "!";
		}
		// Leaving home lands on the colour's start square.
		if (token.contains("C")) {
			return "T" + this.casillasIniAbs[indice];
		}
		// The index digit is 0 to 3, so a "6" can only be the corridor position, the last one
		// before goal.
		if (token.contains("P") && token.contains("6")) {
			return "F" + indice;
		}
		// Si estoy en la escalera final
		if (token.contains("P")) {
			// substring(2) skips "P" and the one-digit index: "P13" becomes "P14".
			return "P" + indice
					+ (Integer.parseInt(token.substring(2)) + 1);
		}
		// Track tokens are "T<n>". The corridor entry is tested before the wrap at 67, so colour
		// 0, whose entry is 67, turns into its corridor instead of going to T0; colour 1 at T16
		// goes to "P10".
		int num = Integer.parseInt(token.substring(1));
		// Si estoy en el final
		if (num == this.casillasFinAbs[indice]) { // Si estoy en final de casilla
													// relativa, me voy a la
													// escalera
			return "P" + indice + "0";
		}
		// Si estoy en la casilla 67, voy a la casilla 0
		if (num == 67 && indice != 0) {
			return "T0";
		}
		// En cualquier otro caso
		return "T" + (num + 1);
	}

	// -- Interfaz de Estrategia

	@Override
	public Move chooseMove(List result, String[][] tablero, int jugador,
			int indice, int tiradas, boolean individual) {
		// Inicializo variables generales
		this.individual = individual;
		// In an individual game there is no partner: -1 matches no row, so the partner is scored
		// as a rival and capturing it carries no penalty.
		if (this.individual) {
			this.indiceCompañero = -1;
		} else {
			// The partner sits opposite: player 3 pairs with 1.
			this.indiceCompañero = (jugador + 2) % 4;
		}
		// Si solo hay un movimiento, lo tomo directamente
		if (result.size() == 1) {
			// Returns before any table is built, so a single move skips all scoring.
			return (Move) result.get(0);
		}
		// Creo la tabla de puntuaciones por columna
		int[] puntuaciones = new int[result.size()];
		this.tablero = tablero;
		// Obtengo informacion de todas las casillas
		CrearTablas();
		this.obtenProgresos();
		this.obtenCosteMovimientos(indice);
		// Ahora valoro los movimientos para cada una de las columnas
		Iterator it = result.iterator();
		while (it.hasNext()) {
			Move movimiento = (Move) it.next();
			// PRIMER CRITERIO DE DECISION
			// Salvo mis fichas, evalüo el movimiento
			int costeCasilla = this.valoraMovimiento(jugador,
					movimiento.getTargetToken());
			// Positive when the move leaves a riskier square for a safer one: from a square three
			// rival rolls reach (1+3 = 4) to a plain safe square (0) adds 4.
			puntuaciones[result.indexOf(movimiento)] += this.costeMovimientosFichas[movimiento
					.getColumn()]
					- costeCasilla;
			// DOS CRITERIO DE DECISION
			// Si se come alguien, lo prefiero, aunque no sea lo mejor de mi
			if (movimiento.isCapture()) {
				if (movimiento.getCapturedRow() == this.indiceCompañero) {
					puntuaciones[result.indexOf(movimiento)] += puntuacionMalComJug;
				} else { // No es mi compañero
					// Con un 70% de probabilidad lo sumare
					if (new Random().nextInt(10) < 7) {
						puntuaciones[result.indexOf(movimiento)] += puntuacionBonus;
					}
				}
			}
			// TERCER CRITERIO DE DECISION
			// Si me lleva a la meta, lo prefiero, aunque no sea lo mejor de mi
			if (movimiento.getTargetToken().contains("F")) {
				puntuaciones[result.indexOf(movimiento)]++;
			}
			// CUARTO CRITERIO DE DECISION
			// Si sale al azar, sumo una puntuacion
			if (new Random().nextInt(3) == 0) {
				puntuaciones[result.indexOf(movimiento)]++;
			}
		}
		// INFORMACION COMPLEMENTARIA
		// Averigüo cuales son las mejores puntuaciones, por si se repiten
		int mejor = -100;
		// Averigüo la mejor
		for (int i = 0; i < result.size(); i++) {
			int puntuacion = puntuaciones[i];
			if (puntuacion > mejor) {
				mejor = puntuacion;
			}
		}
		// Si se repite, lo almaceno en variable
		List movMejor = new ArrayList();
		for (int i = 0; i < result.size(); i++) {
			if (puntuaciones[i] == mejor) {
				movMejor.add((Move) result.get(i));
			}
		}
		// Si tengo mas de uno, saco un numero al azar
		int mejores = movMejor.size();
		// result must not be empty: with no moves movMejor is empty and nextInt(0) throws
		// IllegalArgumentException.
		return (Move) movMejor.get(new Random().nextInt(mejores));
	}

}
