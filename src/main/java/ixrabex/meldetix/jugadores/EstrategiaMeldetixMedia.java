package ixrabex.meldetix.jugadores;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import meldetix.game.Move;

import strategy.Estrategia;

/**
 * Intermediate strategy. Scores with floats and adds to the basic risk comparison a capture bonus
 * by the captured team's rank, pairs on safe squares, the change in attack strength and a
 * look-ahead when entering goal; ties are broken at random.
 */
public class EstrategiaMeldetixMedia extends Estrategia {

	// Variables globales de tablero
	private int[] casillasIniAbs; // absolutas
	private int[] casillasFinAbs;
	private List casillasSeguro;
	private int[] cuentaFichasEnCasa;
	private int[] cuentaFichasEnPar; // Cuenta las fichas que hay en el pasillo final
	private int[] cuentaFichasEnMeta;
	private int[] puntuacionProgreso;
	/**
	 * Attack count of the position before any move, the baseline for the sixth criterion.
	 */
	private int puntuacionEnTablero;
	// Datos del turno
	private boolean individual;
	private int indiceCompañero; //-1 si no hay
	private List casillasBloqueo;

	// Coste de movimiento de las fichas
	private int[] costeMovimientosFichas;
	private String[][] tablero;

	// Variables de tuneo de la estrategia
	private int puntuacionStar7 = -1;
	private int puntuacionStar5 = 2;
	private int puntuacionM1 = 5;
	private int puntuacionM2 = 3;
	private int puntuacionCapture = 10;
	private int puntuacionMalComJug = -10;

	// Comprueba si la casilla número es segura
	private boolean esSeguro(String token) {
		Iterator it = casillasSeguro.iterator();
		while (it.hasNext()) {
			int casilla = ((Integer) it.next()).intValue();
			if (token.equals("T" + casilla)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads casillasBloqueo, so it only answers for the current board after obtenCosteMovimientos
	 * has rebuilt that list.
	 */
	private boolean bloqueada(String token) {
		Iterator it = casillasBloqueo.iterator();
		while (it.hasNext()) {
			String fichaBlock = (String)it.next();
			if (token.equals(fichaBlock)) {
				return true;
			}
		}
		return false;
	}
	
	// Metodos estadisticos
	
	// Obtiene la nueva casilla del token despues de hacerle dar el numero de pasos
	private String nuevaCasilla(int indice, String token, int pasos) {
		if (token.contains("C")) return "!"; //En casa no se puede mover
		for (int paso=0;paso<pasos;paso++) {
			token = siguiente(indice, token);
			if (bloqueada(token)) token = "!"; //Invalida
		}
		return token;
	}
	
	private void initTables() {
		// Tabla de casillas de salida por color
		this.casillasIniAbs = new int[4];
		this.casillasIniAbs[0] = 4;
		this.casillasIniAbs[1] = 21;
		this.casillasIniAbs[2] = 38;
		this.casillasIniAbs[3] = 55;
		// Tabla de casillas de entrada al pasillo final por color
		this.casillasFinAbs = new int[4];
		this.casillasFinAbs[0] = 67;
		this.casillasFinAbs[1] = 16;
		this.casillasFinAbs[2] = 33;
		this.casillasFinAbs[3] = 50;
		// Casillas seguro
		this.casillasSeguro = new ArrayList();
		this.casillasSeguro.add(Integer.valueOf(4));
		this.casillasSeguro.add(Integer.valueOf(11));
		this.casillasSeguro.add(Integer.valueOf(16));
		this.casillasSeguro.add(Integer.valueOf(21));
		this.casillasSeguro.add(Integer.valueOf(28));
		this.casillasSeguro.add(Integer.valueOf(33));
		this.casillasSeguro.add(Integer.valueOf(38));
		this.casillasSeguro.add(Integer.valueOf(45));
		this.casillasSeguro.add(Integer.valueOf(50));
		this.casillasSeguro.add(Integer.valueOf(55));
		this.casillasSeguro.add(Integer.valueOf(62));
		this.casillasSeguro.add(Integer.valueOf(67));		
	}

	// Computa las casillas de bloqueo y el coste de movimiento de mis fichas
	private void obtenCosteMovimientos(int miFila) {
		// Inicializo la lista de las casillas de bloqueo
		this.casillasBloqueo = new ArrayList();
		int columna;
		int linea;
		int cuentaLinea = 0;
		// Rellenamos la tabla por fila
		for (linea = 0; linea < 4; linea++) { // 4 lineas
			for(columna = 0; columna < 4; columna++) { // 4 columnas de cada linea
				String tokenActual = this.tablero[linea][columna];
				// Si esta el token lo cuento, si hay dos lo marco
				if (tokenActual.contains("T") || tokenActual.contains("P")) { // En el tablero o en el pasillo
					cuentaLinea = this.enLinea(linea,tokenActual);
					if (cuentaLinea == 2) { // hay 2 fichas
						// Compruebo que no la tenemos ya
						Iterator it = this.casillasBloqueo.iterator();
						// Each pair is met once per token, so an existing entry is skipped.
						boolean nueva = true;
						while (it.hasNext()) {
							String registro = (String)it.next();
							if (registro.equals(tokenActual)) {
								nueva = false;
								break;
							}
						}
						if (nueva == true) this.casillasBloqueo.add(tokenActual);
					}
				}
			}
		}
		// Creo ahora la tabla donde meter el valor de movimiento de cada ficha
		this.costeMovimientosFichas = new int[4];
		int fila = 0;
		while (fila < 4) {
			// Runs after casillasBloqueo is filled, since valoraMovimiento calls bloqueada.
			this.costeMovimientosFichas[fila] = this.valoraMovimiento(miFila, this.tablero[miFila][fila]);
			fila++;
		}
		// Obtengo al final la fuerza de ataque de mi equipo
		this.puntuacionEnTablero = this.ataque(miFila);
	}
	
	// Computa los datos de progreso de todas las fichas de todos los equipos
	private void obtenProgresos() {
		// Inicializo las tablas necesarias
		this.cuentaFichasEnCasa = new int[4];
		this.cuentaFichasEnPar = new int[4];
		this.cuentaFichasEnMeta = new int[4];
		this.puntuacionProgreso = new int[4];
		// Recorro todas las fichas de todos los equipos
		for (int equipo = 0; equipo < 4; equipo++) {
			// Recalculo la puntuación de proceso
			this.puntuacionProgreso[equipo] = 0;
			for (int indice = 0; indice < 4; indice++) {
				//Por cada ficha
				if (this.tablero[equipo][indice].contains("C")) { //En casa
					this.cuentaFichasEnCasa[equipo]++;
				} else if (this.tablero[equipo][indice].contains("F")) { //Si es una ficha en la meta
					this.cuentaFichasEnMeta[equipo]++;
					this.puntuacionProgreso[equipo] += 25;
				} else { //Avanzando por el tablero
					// Cuento las fichas que estan en el pasillo final
					if(this.tablero[equipo][indice].contains("P")) {
						this.cuentaFichasEnPar[equipo]++;
					}
					int pasos = distanciaANueva(equipo,this.tablero[equipo][indice],"F"+equipo);
					// Same scale as the goal: 0 steps left gives 25, 36 steps gives 13.
					this.puntuacionProgreso[equipo] += (72-pasos)*(8*3)/72 + 1;
					
				}
			}
		}
	}
	
	// Cuenta los pasos entre dos casillas
	private int distanciaANueva(int indice, String origen, String destino) {
		if (origen.equals(destino)) return 0;
		String siguienteCasilla = siguiente(indice,origen);
		// Compruebo que en cada iteracion no me quedo sin espacio
		if (siguienteCasilla.equals("!")) return -1;
		// Actuo recursivamente
		int resto = distanciaANueva(indice,siguienteCasilla,destino);
		return resto == -1 ? -1 : resto+1;	
	}
	
	// Dice cuantas fichas hay en una casilla
	private int enTablero(String token) {
		// Recorremos todo el tablero contando las coincidencias
		int cantidad = 0;
		for(int indice = 0;indice!=4;indice++) {
			for(int columna=0;columna!=4;columna++) {
				if (this.tablero[indice][columna].equals(token)) cantidad++;
			}
		}
		return cantidad;
	}
	
	// Dice cuantas fichas de un equipo hay en una casilla
	private int enLinea(int indice,String token) {
		// Recorremos la linea contando las coincidencias
		int cantidad = 0;
		for (int columna = 0; columna < 4; columna++) {
			if (this.tablero[indice][columna].equals(token)) cantidad++;
		}
		return cantidad;
	}
	
	// Cuenta las tiradas (1 a 6) con las que alguna ficha del indice puede
	// caer sobre una ficha de un rival que no sea el compañero
	private int ataque(int indice) {
		int resultado = 0;
		// Each roll adds at most one point however many tokens hit, so the result is 0 to 6.
		for (int tirada = 1; tirada < 7; tirada++) {
			// Sin fichas en casa, el 6 cuenta como 7
			int pasos = tirada;
			if (tirada == 6 && this.cuentaFichasEnCasa[indice] == 0) pasos = 7;
			// El 5 con fichas en casa se trata aparte
			if (tirada == 5 && this.cuentaFichasEnCasa[indice] > 0 && this.enLinea(indice, "T" + this.casillasIniAbs[indice]) < 2) {
				if (this.enTablero("T" + this.casillasIniAbs[indice]) == 2) resultado++;
			} else {
				boolean alcanza = false;
				for (int columna = 0; columna < 4; columna++) {
					// Con un 6 y un bloqueo que pueda avanzar, solo cuentan las fichas del bloqueo
					if (tirada != 6 || !this.canMoveBlockade(indice) || this.bloqueada(this.tablero[indice][columna])) {
						String destino = this.nuevaCasilla(indice, this.tablero[indice][columna], pasos);
						for (int fila = 0; fila < 4; fila++) {
							if (fila != indice && fila != this.indiceCompañero) {
								for (int ficha = 0; ficha < 4; ficha++) {
									if (destino.equals(this.tablero[fila][ficha])) {
										// alcanza stays true for this roll once any token lands on
										// a token of a rival that is not the partner.
										alcanza = true;
										break;
									}
								}
							}
						}
					}
				}
				if (alcanza) resultado++;
			}
		}
		return resultado;
	}
	
	// Dado un indice, verifica si alguno de sus bloqueos puede avanzar
	private boolean canMoveBlockade(int indice) {
		// Busco los bloqueos formados por mis fichas
		Iterator it = this.casillasBloqueo.iterator();
		List bloqueadas = new ArrayList();
		while (it.hasNext()) {
			String token = (String)it.next();
			// Busco el bloqueo de mis fichas
			int fichas = 0;
			while (fichas < 4) {
				if (token.equals(this.tablero[indice][fichas])) {
					// A pair of mine is added once per token, so it appears twice in the list.
					bloqueadas.add(token);
				}
				fichas++;
			}
		}
		if (bloqueadas.isEmpty()) return false;
		// Tengo blockades, miro si alguno puede avanzar
		// Sin fichas en casa el 6 avanza 7
		int pasos = (this.cuentaFichasEnCasa[indice]==0)?7:6;
		it = bloqueadas.iterator();
		while (it.hasNext()) {
			String token = (String)it.next();
			String nueva = nuevaCasilla(indice, token, pasos);
			// One blockade able to move is enough.
			if (nueva.equals("!")!=true) return true; // No me salgo
		}
		return false;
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
		if (enMeta==true || destino.contains("P") || destino.contains("C")) return puntuacion;
		// Si es seguro
		if (esSeguro(destino)) {
			// Si es la salida de un rival con fichas en casa, me pueden comer
			int fila = 0;
			while (fila<4) {
				if (indice!=fila && destino.equals("T"+this.casillasIniAbs[fila]) && this.cuentaFichasEnCasa[fila]>0) {
					int cantidad = this.enTablero(destino);
					if (cantidad==2) return 2;
					return 1;
				}
				fila++;
			}
			return puntuacion;
		}
		// Si esta bloqueada, no lo considero
		if (bloqueada(destino)) return puntuacion;
		puntuacion = 1;
		// Por cada rival, sumo una puntuacion por cada tirada con la que me alcanza
		for (int sobreFila = 0; sobreFila < 4; sobreFila++) {
			if (sobreFila == indice || sobreFila == this.indiceCompañero) continue; // Si no soy yo o mi compañero
			for (int avance = 1; avance < 7; avance++) {
				// Sin fichas en casa, el 6 cuenta como 7
				int pasos = avance;
				if (avance == 6 && this.cuentaFichasEnCasa[sobreFila] == 0) pasos = 7;
				boolean alcanza = false;
				for (int columna = 0; columna < 4; columna++) {
					if (this.nuevaCasilla(sobreFila, this.tablero[sobreFila][columna], pasos).equals(destino)) {
						// Con un 5 y fichas en casa solo cuenta si su salida ya tiene dos fichas suyas
						if (avance == 5 && this.cuentaFichasEnCasa[sobreFila] > 0
								&& this.enLinea(sobreFila, "T" + this.casillasIniAbs[sobreFila]) < 2) {
							continue;
						}
						// Con un 6 y un bloqueo que pueda avanzar, solo cuentan las fichas del bloqueo
						if (avance != 6 || !this.canMoveBlockade(sobreFila) || this.bloqueada(this.tablero[sobreFila][columna])) {
							alcanza = true;
						}
					}
				}
				if (alcanza) puntuacion++;
			}
		}
		return puntuacion;
	}
	
	// Dado un token y un indice, avanza 1 casilla en su tablero
	private String siguiente(int indice, String token) {
		// Casos de excepcion
		if (token.contains("!")) return "!";
		if (token.contains("F")) return "!";
		if (token.contains("C")) return "T" + this.casillasIniAbs[indice];
		// Si estoy en la escalera final
		if (token.contains("P")) {
			// Desde la ultima casilla de la escalera entro en meta
			if (token.contains("6")) {
				return "F" + indice;
			}
			// "P13" becomes "P14".
			return "P"+indice+(Integer.parseInt(token.substring(2))+1);
		}
		// The corridor entry is tested before the wrap at 67, so colour 0, whose entry is 67,
		// enters its corridor instead of going to T0.
		int num = Integer.parseInt(token.substring(1));
		// Si estoy en el final
		if (num==this.casillasFinAbs[indice]) { //Si estoy en final de casilla relativa, me voy a la escalera
			// Pongo la escalera al principio con el 0
			return "P" + indice + "0";
		}
		// Si estoy en la casilla 67, voy a la casilla 0
		if (num==67 && indice!=0) {
			return "T0";
		}
		// En cualquier otro caso
		return "T"+(num+1);
	}
	
	// METODOS PUBLICOS
	
	@Override
	public Move chooseMove(List result, String[][] tablero, int jugador, int indice, int tiradas, boolean individual) {
		// Inicializo variables generales
		this.individual = individual;
		// -1 in an individual game matches no row, so no one is spared as partner.
		if (this.individual) this.indiceCompañero = -1;
		else this.indiceCompañero = (jugador+2)%4;
		// Si solo hay un movimiento, lo tomo directamente
		if (result.size()==1) {
			return (Move)result.get(0);
		}
		// Creo la tabla de puntuaciones por columna
		float[] puntuaciones = new float[result.size()];
		this.tablero = tablero;
		// Obtengo informacion de todas las casillas
		this.initTables();
		this.obtenProgresos();
		// Order matters: initTables before obtenProgresos, which needs the path tables, then
		// obtenCosteMovimientos, which needs the home counts.
		this.obtenCosteMovimientos(indice);
		// Ahora valoro los movimientos para cada una de las columnas
		Iterator it = result.iterator();
		while (it.hasNext()) {
			Move movimiento = (Move)it.next();
			// PRIMER CRITERIO DE DECISION
			// Salvo mis fichas, evalüo el movimiento
			int costeCasilla = this.valoraMovimiento(indice, movimiento.getTargetToken());
			puntuaciones[result.indexOf(movimiento)] += this.costeMovimientosFichas[movimiento.getColumn()] - costeCasilla;
			// DOS CRITERIO DE DECISION
			// Si se come alguien, lo prefiero, aunque no sea lo mejor de mi
			if (movimiento.isCapture()) {
				if (movimiento.getCapturedRow()==this.indiceCompañero) {
					puntuaciones[result.indexOf(movimiento)] += this.puntuacionMalComJug;
				} else { // No es mi compañero
					// Con un 90% de probabilidad lo sumare
					if (new Random().nextInt(10)<9) {
						puntuaciones[result.indexOf(movimiento)] += this.puntuacionCapture;
						// Bonus extra segun el puesto del equipo capturado
						if (rango(movimiento.getCapturedRow())==1) {
							puntuaciones[result.indexOf(movimiento)] += puntuacionM1;
						} else if (rango(movimiento.getCapturedRow())==2) {
							puntuaciones[result.indexOf(movimiento)] += puntuacionM2;
						}
					}
				}
			}
			// TERCER CRITERIO DE DECISION
			// Si formo pareja en un seguro que no es la salida de un rival con fichas en casa, sumo
			if (enLinea(indice, movimiento.getTargetToken())==1 && this.esSeguro(movimiento.getTargetToken())) {
				boolean salidaRival = false;
				for (int ii = 0; ii < 4; ii++) {
					if (indice!=ii && movimiento.getTargetToken().equals("T"+this.casillasIniAbs[ii]) && this.cuentaFichasEnCasa[ii]>0) {
						salidaRival = true;
						break;
					}
				}
				if (!salidaRival) puntuaciones[result.indexOf(movimiento)] += this.puntuacionStar5;
			}
			// CUARTO CRITERIO DE DECISION
			// Si deshago una pareja en un seguro, resto, salvo que el destino sea la salida de un rival con fichas en casa
			if (enLinea(indice, movimiento.getToken())==2 && this.esSeguro(movimiento.getToken())) {
				boolean salidaRival = false;
				for (int ii = 0; ii < 4; ii++) {
					if (indice!=ii && movimiento.getTargetToken().equals("T"+this.casillasIniAbs[ii]) && this.cuentaFichasEnCasa[ii]>0) {
						salidaRival = true;
						break;
					}
				}
				if (!salidaRival) puntuaciones[result.indexOf(movimiento)] += this.puntuacionStar7;
			}
			// QUINTO CRITERIO DE DECISION: Si deshago una pareja, miro si otras fichas pueden acercarse
			if (enLinea(indice, movimiento.getToken())==2) {
				for (int columna = 0; columna < 4; columna++) {
					// Mis otras fichas que estan hasta 7 pasos por detras de la pareja
					if (movimiento.getColumn()!=columna) {
						// Positive only when the square lies 1 to 7 steps ahead on that token's
						// own path.
						int avance = this.distanciaANueva(indice, this.tablero[indice][columna], movimiento.getToken());
						if (avance>0 && avance<8) {
							puntuaciones[result.indexOf(movimiento)] += 1.0F;
						}
					}
					// Fichas del compañero que estan hasta 7 pasos por detras del destino
					if (indice!=this.indiceCompañero && !this.individual) {
						int avanceCompañero = this.distanciaANueva(this.indiceCompañero, this.tablero[this.indiceCompañero][columna], movimiento.getTargetToken());
						if (avanceCompañero>0 && avanceCompañero<8) {
							puntuaciones[result.indexOf(movimiento)] += 1.0F;
						}
					}
				}
			}
			// SEXTO: Comparo mi fuerza de ataque tras el movimiento con la actual
			String backCasilla = this.tablero[indice][movimiento.getColumn()];
			// Trial position written into the caller's array; casillasBloqueo is not rebuilt, so
			// ataque sees the blockades of the position before the move.
			this.tablero[indice][movimiento.getColumn()] = movimiento.getTargetToken();
			int atqueNuevo = ataque(indice);
			// Integer division before adding: a gain of 3 gives +1, a loss of 3 gives -1.
			puntuaciones[result.indexOf(movimiento)] += (atqueNuevo-this.puntuacionEnTablero)/2;
			// Restored before the next move is scored, which reads the same board.
			this.tablero[indice][movimiento.getColumn()] = backCasilla;
			// SEPTIMO: Si me puedo meter en la meta
			if (movimiento.getTargetToken().contains("F")) {
				// Miro a donde pueden llegar mis otras fichas con diez avances
				boolean libre = true;
				boolean rivalAlAlcance = false;
				for (int columna = 0; columna < 4; columna++) {
					// "!" when the token cannot make 10 steps, from home, past goal or through a
					// blockade.
					String donde = this.nuevaCasilla(indice,this.tablero[indice][columna],10);
					if (columna!=movimiento.getColumn() && donde.equals("!")!=true) {
						libre = false;
						// Una ficha sola de un rival a mi alcance que no es mia ni del compañero
						if (esSeguro(donde)==false && this.enTablero(donde)==1 && this.enLinea(indice,donde)==0 && this.indiceCompañero!=-1 && this.enLinea(this.indiceCompañero,donde)==0) {
							rivalAlAlcance = true;
						}
					}
				}
				// No other token can make 10 steps: entering goal costs 5.
				if (libre) {
					puntuaciones[result.indexOf(movimiento)] -= puntuacionM1;
				} else {
					// Holds when exactly two of my tokens are in the final corridor.
					if(this.cuentaFichasEnPar[indice]+this.cuentaFichasEnPar[indice] == 4) {
						puntuaciones[result.indexOf(movimiento)] += puntuacionM1;
					} else if (rivalAlAlcance==true) {
						puntuaciones[result.indexOf(movimiento)] += puntuacionCapture;
					}
				}
			}
			// OCTAVO: Suerte
			if (new Random().nextInt(4)==0) {
				puntuaciones[result.indexOf(movimiento)]++;
			}
		}
		// Averiguo cuales son las mejores puntuaciones, por si se repiten
		float mejor = -100;
		// Averiguo la mejor
		for (int i=0;i<result.size();i++) {
			float puntuacion = puntuaciones[i];
			if (puntuacion > mejor) mejor = puntuacion;
		}
		/* Si se repite, lo almaceno en variable */
		List movMejor = new ArrayList();
		for (int i=0;i<result.size();i++) {
			if (puntuaciones[i]==mejor) movMejor.add((Move)result.get(i));
		}
		// Si tengo mas de uno, saco un numero al azar
		int mejores = movMejor.size();
		// result must not be empty, or nextInt(0) throws IllegalArgumentException.
		return (Move)movMejor.get(new Random().nextInt(mejores));
	}
	
	// Puesto del equipo segun su progreso (1 = menor progreso)
	private int rango(int equipo) {
		// Sorted copy, so puntuacionProgreso keeps its team order.
		int[] ordenados = Arrays.copyOf(this.puntuacionProgreso, this.puntuacionProgreso.length);
		// Ordeno las puntuaciones
		Arrays.sort(ordenados);
		// Obtengo el rango
		int progreso = this.puntuacionProgreso[equipo];
		int puesto = 4; //Ultima
		int posicion = 0;
		while (posicion<4) {
			// Ties take the last match: progress [10,30,30,50] gives rank 3 to either team at 30.
			if (ordenados[posicion]==progreso) puesto = posicion+1;
			posicion++;
		}
		return puesto;
	}
}
