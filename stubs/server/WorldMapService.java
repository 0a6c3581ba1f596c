/*
 * Stand-in for the game's server: the world map (menu 96, the client's MapScreen) - the size of
 * its cells on the world map picture and where each map lies on it.
 * WORLD_MAP 1120100 {} (no log-in needed) -> 1120101 {int cell width, int cell height,
 * int margin x, int margin y, int n, n x {int map id, int column, int row}}.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class WorldMapService {
	static final int WORLD_MAP = 1120100;
	/** {map id, column, row} on the picture (/Data/All/world_map.png: 5 x 4 cells of 40 px). */
	static final int[][] PLACES = { { 1, 1, 1 }, { 2, 2, 1 } };

	static boolean handle(Session session, int opcode, DataInputStream request, DataOutputStream reply) throws IOException {
		if (opcode != WORLD_MAP) {
			return false;
		}
		reply.writeInt(WORLD_MAP + 1);
		reply.writeInt(40);
		reply.writeInt(40);
		reply.writeInt(20);
		reply.writeInt(20);
		int n = 0;
		for (int i = 0; i < PLACES.length; i++) {
			if (session.server.getMap(PLACES[i][0]) != null) {
				n++;
			}
		}
		reply.writeInt(n);
		for (int i = 0; i < PLACES.length; i++) {
			if (session.server.getMap(PLACES[i][0]) != null) {
				reply.writeInt(PLACES[i][0]);
				reply.writeInt(PLACES[i][1]);
				reply.writeInt(PLACES[i][2]);
			}
		}
		return true;
	}
}
