package ixrabex.meldetix.jugadores;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import meldetix.game.Move;

import strategy.Estrategia;

/**
 * Move-choosing strategy for four-player meldetix. It scores every legal move as a float and picks
 * the best one, breaking ties at random. Squares are strings: "T<n>" is a track square 0..67,
 * "C..." is home, "P<row><i>" is a corridor square, "F<row>" is the finish, and "!" means
 * unreachable.
 */
public class EstrategiaMeldetixPro extends Estrategia {
	private int[] salidas;
	private int[] metas;
	private List seguras;
	private int[] fichasEnCasa;
	private int[] fichasEnMeta;
	private int[] fichasLlegadas;
	private int[] puntuacion;
	private int valorActual;
	private List rivalesPeligrosos;
	private boolean individual;
	private int companero;
	private boolean companeroTerminado;
	private boolean rivalTerminado;
	private int[] prioridades;
	private String[][] tablero;
	private List parejas;
	
	private int puntosAlto = 10;
	private int puntosBajo = -10;
	private int puntosMedio = 5;
	private int puntosLeve = 3;

	/**
	 * Simula n avances de fichas dado unas coordenadas
	 * @param row
	 * @param target
	 * @param avance
	 * @return las coordenadas resultado del avance
	 */
	private String simularAvance(int row, String target, int avance) {
		String result = null;
		// A piece at home cannot be simulated here. A blocked square anywhere on the path,
		// including the last one, makes the whole result "!", because siguienteCasilla keeps
		// returning "!".
		if(target.contains("C")){
			return "!";
		}else{
			result = target;
			for(int i = 0; i<avance; i++) {
				result = siguienteCasilla(row, result);
				
				if(estaBloqueada(result))
					result = "!";
			}
		}
		
		return result;
	}
	
	/**
	 * Verifica si una casilla es segura
	 * @param casilla
	 * @return true si la casilla esta en la lista de seguras
	 */
	private boolean esCasillaSegura(String casilla){
		for(Iterator i = seguras.iterator(); i.hasNext(); ){
			int segura = ((Integer)i.next()).intValue();
			if(casilla.equals("T"+segura))
				return true;
		}
		return false;
	}
	
	/**
	 * Verifica si una casilla esta bloqueada
	 * @param casilla
	 * @return true si la casilla esta dentro de la lista de parejas
	 */
	private boolean estaBloqueada(String casilla){
		for(Iterator i =parejas.iterator(); i.hasNext(); ){
			String pareja = (String)i.next();
			if(casilla.equals(pareja)) 
				return true;
		}
		return false;
	}
	
	/**
	 * Inicializar las casillas especiales 
	 */
	private void inicializarCasillas(){
		salidas = new int[4];
		// Exits are 17 squares apart, and each player's corridor entrance in metas sits 5 squares
		// before its exit, wrapping at 68 (4-5 becomes 67).
		salidas[0] = 4; salidas[1] = 21; salidas[2] = 38; salidas[3] = 55;
		
		metas = new int[4];
		metas[0] = 67; metas[1] = 16; metas[2] = 33; metas[3] = 50;
		
		seguras = new ArrayList<Integer>(); 
		// The safe squares are each exit, each corridor entrance, and each exit plus 7 (4+7=11).
		seguras.add(4); seguras.add(11); seguras.add(16); seguras.add(21); seguras.add(28); seguras.add(33); 
		seguras.add(38); seguras.add(45); seguras.add(50); seguras.add(55); seguras.add(62); seguras.add(67);
	}
	
	/**
	 * Preparar el turno de cada jugador
	 * @param row
	 */
	private void prepararTurno(int row){
		parejas = new ArrayList<String>();
		for(int i=0;i<4;i++){
			for(int j=0;j<4;j++){
				String target = tablero[i][j];
				// A block is a T or P square holding exactly two pieces of the same player. Pieces
				// of different players never form one. Each square is listed once.
				if (target.contains("T") || target.contains("P")) {
					if (contarEnFila(i, target) == 2) {
						boolean yaTenemos = false;
						for (Iterator it = parejas.iterator(); it.hasNext();) {
							String sol = (String) it.next();
							if (sol.equals(target))
								yaTenemos = true;
						}
						if (!yaTenemos)
							parejas.add(target);
					}
				}
			}
		}
		prioridades = new int[4];
		for(int i=0;i<4;i++) {
			// Baseline threat on each of our pieces where it stands now. Moves are scored against
			// this.
			prioridades[i] = calcularAmenazas(row, tablero[row][i], true); 
		}
		// Baseline for the evaluarTablero delta. It needs parejas, fichasEnCasa and prioridades
		// already built.
		valorActual = evaluarTablero(row);
	}
	
	/**
	 * Decidimos si un rival es peligroso o no
	 * @param row
	 */
	private void calcularPuntuacion(int row){
		fichasEnCasa = new int[4]; fichasEnMeta = new int[4];
		fichasLlegadas = new int[4]; 
		puntuacion = new int[4];
		
		for (int i=0 ; i<4 ; i++){
			puntuacion[i] = 0;
			for(int j=0;j<4;j++){
				if (tablero[i][j].contains("C"))
					fichasEnCasa[i]++;
				else{
					if (tablero[i][j].contains("F"))
						{fichasLlegadas[i]++; puntuacion[i] += 25;}
					else{
						if (tablero[i][j].contains("P"))
							fichasEnMeta[i]++;	
						int distancia = distanciaHasta(i, tablero[i][j],"F"+i);
						// Each piece is worth 1 to 25 by distance to its finish, and a finished
						// piece is worth 25. For example, d=72 gives 1, d=36 gives 13 and d=0
						// gives 25. Pieces at home add nothing.
						puntuacion[i] += ((72-distancia)*24) / 72 + 1; 
					}
				}
			}
			// Finish flags are only set when there is a partner, meaning individual is false.
			if(!individual && fichasLlegadas[i] == 4){
				if(i == row || i == (row +2) % 4)
					companeroTerminado = true;
				else
					rivalTerminado = true;
			}
		}
		
		rivalesPeligrosos = new ArrayList();
		for(int i = 0; i < 4; i++) {
			if(i != row && i != companero) {
				// A rival counts as dangerous with 3 pieces in the corridor or finished, or when
				// it leads us by more than 30 points. A rival with all 4 pieces finished never
				// counts.
				if((fichasLlegadas[i] + fichasEnMeta[i]) == 3 && fichasLlegadas[i] != 4) {
					rivalesPeligrosos.add(i);
				} else if (puntuacion[i] - puntuacion[row] > 30 && fichasLlegadas[i] != 4) {
					rivalesPeligrosos.add(i);
				}
			}
		}
	}
	
	/**
	 * Distancia entre dos fichas
	 * @param row
	 * @param casillaActual
	 * @param casillaFinal
	 * @return distancia entre fichas
	 */
	private int distanciaHasta(int row, String casillaActual, String casillaFinal) {
		// Recurses one call per square along siguienteCasilla's path, so the depth equals the
		// distance.
		if(casillaActual.equals(casillaFinal))
			return 0;
		else {
			String sig = siguienteCasilla(row, casillaActual);
			if(sig.equals("!"))
				return -1;
			int resto = distanciaHasta(row, sig, casillaFinal);
			return resto == -1 ? -1 : resto + 1; 
		}
	}
	
	/**
	 * Si hay fichas en una casilla concreta del tablero
	 * @param target
	 * @return el número de fichas que están en dicha casilla
	 */
	private int contarFichaTablero(String target){
		int res = 0;
		for(int i=0;i<4;i++){
			for(int j=0;j<4;j++)
				if(tablero[i][j].equals(target)) res++;
		}
		return res;
	}
	
	/**
	 * Si hay fichas en una casilla concreta en una fila
	 * @param row
	 * @param target
	 * @return el número de fichas que están en una casilla de una fila 
	 */
	private int contarEnFila(int row, String target){
		int res = 0;
		for(int i = 0; i<4; i++){
			if(tablero[row][i].equals(target)) res++;
		}
		return res;
		
	}
	
	/**
	 * Hay alguna pareja que puede salir del bloque
	 * @param row
	 * @return true si puede salir del bloque
	 */
	private boolean puedeSalirDeBloqueo(int row){
		List emparejadas = new ArrayList();
		for(Iterator i = parejas.iterator(); i.hasNext(); ){
			String pareja = (String)i.next();
			for(int j=0;j<4;j++){
				if(pareja.equals(tablero[row][j])) emparejadas.add(pareja);
			}
		}
		if(emparejadas.isEmpty()) return false;
		
		int avance = 6;
		// With no pieces at home a 6 moves 7, so the pair must be able to open by 7 squares.
		if(fichasEnCasa[row] == 0) avance = 7; // Sin fichas en casa el 6 cuenta como 7
		
		for(Iterator i = emparejadas.iterator(); i.hasNext(); ){
			String pareja = (String)i.next();
			if(!simularAvance(row, pareja, avance).equals("!"))
				return true;
		}
		return false;
	}
	
	/**
	 * Evaluar el tablero y otorgarle un valor
	 * @param row
	 * @return el valor del tablero
	 */
	private int evaluarTablero(int row){
		int result = 0;
		// Returns 0..6, one point per die value with which some own piece could land on a rival's
		// piece.
		for (int i = 1; i < 7; i++) {
			int avance;
			if ((i == 6) && fichasEnCasa[row] == 0)
				avance = 7; // Sin fichas en casa el 6 cuenta como 7
			else
				avance = i;

			// With a 5 and pieces at home, this die value is decided only by the count on the exit
			// square, and no landing check is done.
			if (i == 5 && fichasEnCasa[row] > 0 && contarEnFila(row, "T"+salidas[row]) < 2) {
				if (contarFichaTablero("T"+salidas[row]) == 2)
					result++;
			} else {
				boolean hayAmenaza = false;
				for (int j = 0; j < 4; j++) {
					// With a 6 and a pair able to open, only pieces on blocked squares may move.
					if (i == 6 && puedeSalirDeBloqueo(row) && !estaBloqueada(tablero[row][j])) 
						continue; 

					String origen = tablero[row][j];
					String destino = simularAvance(row, origen, avance);

					// Comprobar si al moverme caigo en una casilla con fichas rivales
					for (int k = 0; k < 4; k++) {
						if (k == row || k == companero)
							continue;

						for (int h = 0; h < 4; h++) {
							if (destino.equals(tablero[k][h])) {
								hayAmenaza = true;
							}
						}
					}
				}
				if (hayAmenaza)
					result++;
			}
		}
		return result;
	}
	
	/**
	 * Posicion de un ranking dado un jugador
	 * @param row
	 * @return la posicion en el ranking (1 = menor puntuación)
	 */
	private int posicionRanking(int row) {
		// The sort is ascending on a copy. Tied players get the highest tied position, for example
		// scores {10,20,20,30} give 3 for a 20.
		int rankingPuntuaciones[] = Arrays.copyOf(puntuacion, puntuacion.length);
		Arrays.sort(rankingPuntuaciones);
		int puntos = puntuacion[row];
		int posicion = 4;

		for(int i=0;i < 4;i++) 
			if(rankingPuntuaciones[i] == puntos) posicion = i+1;
		return posicion;
	}
	
	/**
	 * Calcula los riesgos que tiene el jugador en la casilla que quiere moverse
	 * @param row debe ser = a la columna en el codigo que se llame
	 * @param target
	 * @param esEstatico
	 * @return el número de amenazas que tiene el jugador en esa casilla
	 */
	private int calcularAmenazas(int row, String target, boolean esEstatico) {
		int rivalPeligroso = -1;
		// When only our side has finished, the rival next to the evaluated player is ignored as a
		// threat.
		if(companeroTerminado && !rivalTerminado) { // termina solo el compañero
			if(row == companero) {
				rivalPeligroso = (row + 1) % 4;
			} else {
				rivalPeligroso = (row + 3) % 4;
			}
		}
		if(target.contains("F") || target.contains("P") || target.contains("C")) {
			return 0;
		}
		if (esCasillaSegura(target)) {
			for(int i = 0; i < 4; i++) {
				if(row == i) continue;

				if(target.equals("T"+salidas[i]) && fichasEnCasa[i]>0) {
					int fichasEnTarget = contarFichaTablero(target);
					int presionSalida = 2;
					// On a rival's exit the threat is 2 when the square already holds 2 pieces, or
					// 1 piece and we are moving there. Otherwise it is 1.
					if(fichasEnTarget != 2 && (fichasEnTarget != 1 || esEstatico)) {
						
						presionSalida = 1;
					}
					if(rivalPeligroso == i) presionSalida = 1;
					return presionSalida;
				} 
			}
			return 0;
		} else if (!estaBloqueada(target)) {
			// Base 1 plus one per rival and die value that can reach the target. Bonus moves count
			// too: 10 after finishing, and 20 after a capture, which may be taken by any piece
			// including the capturer from its new square.
			int amenazas = 1; // Valor base

			for(int i=0;i<4;i++){
				if (i == row || i == companero) continue; // Amigos o nosotros mismos
				if(i == rivalPeligroso) continue;
				
				for(int j=1;j<7;j++){
					boolean hayAmenaza = false;

					int avance;
					if ((j == 6) && fichasEnCasa[i] == 0)
						avance = 7; // Sin fichas en casa el 6 cuenta como 7

					else
						avance = j;

					for (int k=0;k<4;k++){
						String origen = tablero[i][k];
						String destino = simularAvance(i, origen, avance);

						if (destino.equals(target)){
							if(j==5 && fichasEnCasa[i]>0) { 
								// Si sale de casa
								int fichasEnRival = contarEnFila(i, "T"+salidas[i]);
								if(fichasEnRival < 2) continue;
							}

							// Con el 6 y una pareja que puede abrirse solo cuentan las fichas bloqueadas
							if(j == 6 && puedeSalirDeBloqueo(i) && !estaBloqueada(tablero[i][k])) {
							} else {
								hayAmenaza = true;
							}
						} else if(destino.contains("F")) {
							// Si llega a la meta cuenta 10 con otra ficha
							for(int otra=0; otra<4; otra++){
								String fin = simularAvance(i, tablero[i][otra], 10);
								if(otra != k && fin.equals(target)) {
									hayAmenaza = true;
								}
							}
						} else if(!esCasillaSegura(destino) 
								&& contarFichaTablero(destino) == 1 
								&& contarEnFila(i, destino) == 0 ){
							// Si come una ficha cuenta 20
							for(int otra=0; otra<4; otra++){
								if(otra==k) {
									String fin = simularAvance(i, destino, 20);
										if(fin.equals(target)) {
											hayAmenaza = true; 
										}
								} else {
									String nuevoDestino = simularAvance(i, tablero[i][otra], 20);
									if(nuevoDestino.equals(target)) {
										hayAmenaza = true;
									}
								}
							}
						}
					}
					if(hayAmenaza) amenazas++;
				}
			}
			return amenazas;
		} else {
			return 0; // Casilla bloqueada por una pareja
		}
	}
	
	/**
	 * Mediante las coordenadas de una ficha calcula la siguiente casilla en la que estará dependiendo del jugador
	 * @param row
	 * @param target
	 * @return la siguiente casilla
	 */
	private String siguienteCasilla(int row, String target) {
		if(target.contains("!")) {
			return "!";
		} else if(target.contains("F")) { // está en la meta
			return "!";
		} else if(target.contains("C")) {
			return "T"+salidas[row];
		} else if(target.contains("P")) {
			// Row is 0..3, so a 6 can only be the corridor index. Corridor square 6 is the last
			// one before the finish.
			if(target.contains("6")) { // Si es la última casilla de la casa
				return "F"+row;
			} else { // Cualquier otra casilla de la casa
				return "P"+row+(Integer.parseInt(target.substring(2))+1);
			}
		} else {
			int posicion = Integer.parseInt(target.substring(1));
			// A player's own entrance is checked before the wrap, so row 0 leaves the track at 67
			// instead of wrapping to T0.
			if(posicion == metas[row]) {
				return "P"+row+"0";
			} else if(posicion == 67 && row != 0) {
				return "T0";
			} else {
				return "T"+(posicion+1);
			}
		}
	}
	
	@Override
	public Move chooseMove(List moves, String[][] tablero, int row, int col, int tiradas, boolean individual) {
		this.individual = individual;
		// Without a partner, companero is -1 and the partner checks are skipped. The partner comes
		// from row, while this player's board row is col.
		this.companero = individual ? -1 : (row+2)%4;
		
		Move move;
		if(moves.size() == 1) {
			move = (Move) moves.get(0);
		} else {
			float[] puntuaciones = new float[moves.size()];
			this.tablero = tablero;
			// Order matters. metas is needed by distanciaHasta, and calcularPuntuacion fills
			// fichasEnCasa and the finish flags that prepararTurno and calcularAmenazas read.
			inicializarCasillas();
			calcularPuntuacion(col);
			prepararTurno(col);

			for(Iterator it = moves.iterator(); it.hasNext();) {
				Move m = (Move)it.next();
				int presion = calcularAmenazas(col, m.getTargetToken(), false);
				// Positive when the move lowers the threat on the moved piece.
				puntuaciones[moves.indexOf(m)] += prioridades[m.getColumn()] - presion; 
				if(presion>1 && presion == prioridades[m.getColumn()]) {
					puntuaciones[moves.indexOf(m)] += 0.5f;
				}
				if(m.isCapture()) {
					// Comerse una ficha es bueno
					if(m.getCapturedRow() == companero) {
						String fin = "";
						boolean faltaMin = true;
						// fin keeps the result for the last piece that can still take a 20 bonus.
						for(int j=0;j<4;j++){
							if(!simularAvance(col, tablero[col][j], 20).equals("!")) {
								fin = simularAvance(col, tablero[col][j], 20);
								faltaMin = false;
							}
						}
						
						// Si + 1 y puedo provocar un - 1
						if((fichasEnMeta[companero] + fichasLlegadas[companero]) < 3
								&& (fichasEnMeta[col] + fichasLlegadas[col]) == 3
								&& !faltaMin && (fin.contains("F") || fin.contains("P") 
								|| esCasillaSegura(fin))) {
							puntuaciones[moves.indexOf(m)] += puntosAlto;
						} else {
							puntuaciones[moves.indexOf(m)] += puntosBajo;
						}
					} else {
						puntuaciones[moves.indexOf(m)] += puntosAlto;
						// Extra según la posición en el ranking del rival comido (1 = menor puntuación)
						if(posicionRanking(m.getCapturedRow()) == 1) {
							puntuaciones[moves.indexOf(m)] += puntosMedio;
						} else if(posicionRanking(m.getCapturedRow()) == 2) {
							puntuaciones[moves.indexOf(m)] += puntosLeve;
						}
					}
				}
				// Quedarse solo en una casilla segura que no es salida con fichas en casa suma
				if(contarEnFila(col, m.getTargetToken()) == 1 && esCasillaSegura(m.getTargetToken())) {
					boolean otroJugadorTendria = true;
					for(int j = 0; j<4; j++) {
						if((col != j && m.getTargetToken().equals("T"+salidas[j]) && fichasEnCasa[j]>0) 
								|| (col == j && m.getTargetToken().equals("T"+salidas[col]) && fichasEnCasa[j]>0)) {
							otroJugadorTendria = false;
						}
					}
					if(otroJugadorTendria) {
						puntuaciones[moves.indexOf(m)] += 1;
					}
				}
				// Quedarse solo en una casilla no segura penaliza
				if(contarEnFila(col, m.getTargetToken()) == 1 && !esCasillaSegura(m.getTargetToken())) {
					puntuaciones[moves.indexOf(m)] -= 1;
				}
				
				// Quedarse solo con fichas propias o del compañero detrás penaliza
				if(contarEnFila(col, m.getTargetToken()) == 1) {
					for(int j = 0; j<4; j++) {
						if((m.getColumn() != j)) {
							int casillasHasta = distanciaHasta(col, tablero[col][j], m.getTargetToken());
							if(casillasHasta > 0 && casillasHasta < 8)
								puntuaciones[moves.indexOf(m)] -= 1;
						}
						if(col != companero && !individual) {
							int casillasHasta = distanciaHasta(companero, tablero[companero][j], m.getTargetToken());
							if(casillasHasta > 0 && casillasHasta < 8)
								puntuaciones[moves.indexOf(m)] -= 1;
						}
					}
				}
				
				// Romper una pareja en casilla segura penaliza
				if(contarEnFila(col, m.getToken()) == 2 && esCasillaSegura(m.getToken())) {
					boolean otroJugadorTendria = true;
					for(int j = 0; j<4; j++) {
						if((col != j && m.getTargetToken().equals("T"+salidas[j]) && fichasEnCasa[j]>0) 
								|| (col == j && m.getTargetToken().equals("T"+salidas[col]) && fichasEnCasa[j]>0)) {
							otroJugadorTendria = false;
						}
					}
					if (otroJugadorTendria) {
						puntuaciones[moves.indexOf(m)] -= 1;
					}
				}
				// Romper una pareja con fichas propias o del compañero cerca suma
				if(contarEnFila(col, m.getToken()) == 2) {
					for(int j = 0; j<4; j++) {
						if((m.getColumn() != j)) {
							int casillasHasta = distanciaHasta(col, tablero[col][j], m.getToken());
							if(casillasHasta > 0 && casillasHasta < 8)
								puntuaciones[moves.indexOf(m)] += 1;
						}
						if(col != companero && !individual) {
							int casillasHasta = distanciaHasta(companero, tablero[companero][j], m.getTargetToken());
							if(casillasHasta > 0 && casillasHasta < 8)
								puntuaciones[moves.indexOf(m)] += 1;
						}
					}
				}
				
				String viejoToken = tablero[col][m.getColumn()];
				// This temporarily writes to the caller's board array. It must be restored before
				// the checks below, which read the original position.
				tablero[col][m.getColumn()] = m.getTargetToken();
				
				int nuevoValor = evaluarTablero(col);
				// The change is halved, for example going from 2 to 5 adds 1.5.
				puntuaciones[moves.indexOf(m)] += ((float)(nuevoValor - valorActual)) / 2;
				
				tablero[col][m.getColumn()] = viejoToken;
				
				// Llegar a la meta
				if(m.getTargetToken().contains("F")) {
					boolean solofinal = true;
					boolean haySuicidio = false;
					int prioridadMeta = 100;
					for(int i = 0; i < 4; i++){
						int casillero = 10;
						String fin = simularAvance(col, tablero[col][i], casillero);
						if(i != m.getColumn() && !fin.equals("!")){
							if(!esCasillaSegura(fin) && contarFichaTablero(fin) == 1 && contarEnFila(col, fin) == 0) {
								if(companero != -1 && contarEnFila(companero, fin) == 0) {
									haySuicidio = true;
									solofinal = false;
									continue;
								}
							}
							
							// The change in threat if another piece takes the 10 bonus. The lowest
							// change is kept.
							int dif = calcularAmenazas(col, fin, false) - prioridades[i];
							if(dif < prioridadMeta) {
								prioridadMeta = dif;
							}
							solofinal = false;
						}
					}
					 if(solofinal && (fichasEnMeta[col] + fichasLlegadas[col]) < 4) {
						puntuaciones[moves.indexOf(m)] -= puntosMedio; 
					} else if ((fichasEnMeta[col] + fichasLlegadas[col]) == 4) {
						puntuaciones[moves.indexOf(m)] += puntosMedio;  
					} else {
						if(haySuicidio) {
							// Capture reachable with the 10 bonus. This is only found when there
							// is a partner.
							puntuaciones[moves.indexOf(m)] += puntosAlto;
						} else {
							// For example, a change of -2 adds 3, and a change of 1 adds 0.
							puntuaciones[moves.indexOf(m)] += 1-prioridadMeta;
						}
					}
				} else if (m.getToken().contains("P")) {
					// Mover una ficha del pasillo penaliza
					puntuaciones[moves.indexOf(m)] -= 1;
				}
				
				// Abandonar una casilla segura con rivales cerca penaliza, salvo en la salida de un rival con fichas en casa
				if(esCasillaSegura(m.getToken()) && contarEnFila(col, m.getToken()) == 1) {
					boolean esSalidaRival = false;
					for(int j = 0; j < 4; j++) {
						if(j != col && j != companero && m.getToken().equals("T"+salidas[j]) && fichasEnCasa[j]>0) {
							esSalidaRival = true;
							break;
						}
					}
					if(!esSalidaRival) {
						int perseguidores = 0;
						for(int j = 0; j < 4; j++) {
							if(j == col || j == companero) continue;
							for(int k = 0; k < 4; k++) {
								int distancia = distanciaHasta(j, tablero[j][k], m.getToken());
								// Rival pieces 0..9 squares behind count. Dangerous rivals count
								// double, and each counts 0.5.
								if(distancia >= 0 && distancia < 10) {
									if(rivalesPeligrosos.contains(j))
										perseguidores += 2;
									else
										perseguidores++;
								}
							}
						}
						puntuaciones[moves.indexOf(m)] -= perseguidores * 0.5f;
					}
				}
				
				// Perseguir a los rivales peligrosos
				for(int i = 0; i < 4; i++) {
					if(rivalesPeligrosos.contains(i)) {
						for(int j = 0; j < 4; j++) {
							int caminoHasta = distanciaHasta(col, m.getTargetToken(), tablero[i][j]);
							// Rival pieces on the track 1..7 squares ahead add 2, and those 10..15
							// ahead add 1.
							if(caminoHasta > 0 && caminoHasta < 8 && !tablero[i][j].equals("P"+metas[i])
								&& tablero[i][j].contains("T")) {
								puntuaciones[moves.indexOf(m)] += 2;
							} else if (caminoHasta > 9 && caminoHasta < 16 && !tablero[i][j].equals("P"+metas[i])
									&& tablero[i][j].contains("T")) {
								puntuaciones[moves.indexOf(m)] += 1;
							}
						}
					}
				}

				if(m.getTargetToken().contains("T")) {
					int caminoHastaSalvacion = distanciaHasta(col,m.getToken(),"F"+col);
					// Favours moving pieces farther from the finish. For example, 36 squares left
					// adds 0.5.
					float salvacion = (float)caminoHastaSalvacion / 72;
					puntuaciones[moves.indexOf(m)] += salvacion; 
				}
				
				// En la segunda tirada, avanzar 6 o 7 hasta el pasillo o la meta suma
				if(tiradas==2 && (m.getSteps() == 6 || m.getSteps() == 7)) {
					if(m.getTargetToken().contains("P")) {
						puntuaciones[moves.indexOf(m)] += puntosMedio;
					} else if(m.getTargetToken().contains("F")) {
						puntuaciones[moves.indexOf(m)] += puntosLeve;
					}
				}
				// Jitter of 0..0.09 spreads near-equal scores.
				int randomN = new Random().nextInt(10);
				puntuaciones[moves.indexOf(m)] += ((float)randomN) / 100;
			}
			
			// A move is chosen only if some score is above -100.
			float mejorPuntuacion = -100;
			for(int i=0;i<moves.size(); i++) {
				if(puntuaciones[i]>mejorPuntuacion)
					mejorPuntuacion = puntuaciones[i];
			}
			 
			List elegidos = new ArrayList();
			for(int i=0;i<moves.size(); i++) {
				// Ties need exact float equality.
				if(puntuaciones[i] == mejorPuntuacion)
					elegidos.add((Move) moves.get(i));
			} 
			int cantEleg=elegidos.size();
			
			// En caso de que haya empate, se calcula aleatoriamente cuál jugar
			move = (Move)elegidos.get(new Random().nextInt(cantEleg));
		}
		
		return move;
	}
}
