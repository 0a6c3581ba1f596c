/*
 * Tests GameController.receive and applyResponse against a server thread on a loopback socket that
 * serves a single connection. For each request it reads a 4-byte length and that many body bytes
 * into lastLength and lastBody, then answers with nextReply framed the same way. The test thread
 * and the server thread share these static volatile fields, so a test must set nextReply before it
 * sends anything; ask does this for the event-block tests. @BeforeClass points
 * GameController.socketConnection at the server, and every test then reuses that one connection
 * and the state earlier tests leave behind.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.Hero;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import javax.connection.SocketConnection;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameController.receive and the event blocks of its replies, against a socket on this machine
 * that answers each framed request with the reply a test has prepared.
 */
public class GameControllerNetTest {
	/**
	 * The reply the server sends to the next request it receives; the test thread writes it and
	 * the server thread reads it.
	 */
	private static volatile byte[] nextReply;
	/**
	 * The length prefix of the most recent request, as the server read it.
	 */
	private static volatile int lastLength;
	/**
	 * The body bytes of the most recent request, kept so a test can decode what the client framed.
	 */
	private static volatile byte[] lastBody;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back for the client connection.
		final ServerSocket server = new ServerSocket(0);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Only the first accepted connection is served, so all tests go through the
					// same socket.
					Socket socket = server.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					// The loop ends when a read throws, for example at end of stream once the
					// client side closes; the catch below swallows that.
					while (true) {
						lastLength = in.readInt();
						byte[] body = new byte[lastLength];
						in.readFully(body);
						lastBody = body;
						// The reply is framed like the request: a 4-byte big-endian length, then
						// the bytes.
						out.writeInt(nextReply.length);
						out.write(nextReply);
						out.flush();
					}
				} catch (IOException e) {
				}
			}
		});
		// As a daemon, the thread blocked in accept or read does not keep the JVM alive after the
		// tests finish.
		thread.setDaemon(true);
		thread.start();
		GameController.socketConnection = new SocketConnection("127.0.0.1", server.getLocalPort());
	}

	/**
	 * Stores the reply, sends a request that holds only an int, asserts that receive succeeded,
	 * and returns the writer whose input now reads the reply.
	 */
	private static PacketWriter ask(byte[] reply) {
		nextReply = reply;
		PacketWriter p = new PacketWriter();
		p.writeInt(1200000);
		assertTrue(GameController.receive(p));
		return p;
	}

	/**
	 * The timeout stops the test from hanging if no reply comes back.
	 */
	@Test(timeout = 10000)
	public void receiveFramesRequestAndReply() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream reply = new DataOutputStream(bytes);
		reply.writeInt(1234501);
		reply.writeUTF("ответ");
		nextReply = bytes.toByteArray();

		PacketWriter p = new PacketWriter();
		p.writeInt(1234500);
		p.output.writeUTF("абв");
		int sent = GameController.bytesSent;
		assertTrue(GameController.receive(p));

		// writeUTF writes a 2-byte length and then the text; each of the 3 Cyrillic letters takes
		// 2 bytes, so the body is 4 + 2 + 6 = 12 bytes.
		assertEquals(4 + 2 + 6, lastLength);
		assertEquals(1234500, new DataInputStream(new java.io.ByteArrayInputStream(lastBody)).readInt());
		// bytesSent grows by the 4-byte length header plus the 12-byte body, 16 in all.
		assertEquals(sent + 4 + 4 + 2 + 6, GameController.bytesSent);
		assertTrue(p.closed);
		assertEquals(1234501, p.input.readInt());
		assertEquals("ответ", p.input.readUTF());
	}

	/** A whole hero (-126) in version 1 of a block. */
	private static byte[] heroReply(String name, int gold, int mapId) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeInt(1100001);
		// Block header with phase 0 and version 1; after the block is applied, the test expects
		// EventQueue to report version 1.
		o.writeByte(0);
		o.writeInt(1);
		o.writeBoolean(true);
		o.writeInt(1);
		o.writeByte(-126);
		o.writeInt(77); // step (id)
		o.writeUTF(name);
		o.writeByte(0);
		o.writeShort(5); // level
		o.writeInt(gold); // gold
		o.writeInt(0);
		o.writeShort(0);
		o.writeInt(300); // x
		o.writeInt(200); // y
		o.writeShort(mapId); // selectedIndex (map)
		o.writeUTF("");
		o.writeUTF("");
		o.writeInt(9); // crystals
		o.writeByte(-1); // Pose: kind, no parts
		o.writeByte(0);
		o.writeShort(0);
		o.writeShort(0);
		o.writeShort(0);
		o.writeInt(0);
		o.writeByte(0);
		o.writeInt(0);
		o.writeByte(0); // slot levels
		o.writeByte(0); // targets
		o.writeInt(0);
		o.writeInt(0);
		o.writeInt(0);
		o.writeByte(0);
		o.writeByte(0);
		o.writeLong(0L);
		o.writeBoolean(false);
		o.writeLong(0L);
		o.writeInt(0);
		o.writeShort(0); // items
		// The last of these 15 ints is 14, which the test expects to find in potions.
		for (int i = 0; i < 15; i++) {
			o.writeInt(i);
		}
		o.writeBoolean(false);
		o.writeInt(0);
		o.writeInt(0);
		o.writeBoolean(false);
		o.writeByte(0); // slot bonuses
		o.writeBoolean(false);
		o.writeBoolean(false);
		o.writeBoolean(true);
		o.writeBoolean(true);
		o.writeByte(0);
		o.writeByte(1);
		o.writeBoolean(true);
		o.writeByte(2);
		o.writeShort(0); // quests
		o.writeBoolean(false);
		o.writeShort(0); // quest keys
		return bytes.toByteArray();
	}

	@Test(timeout = 10000)
	public void fullHeroStateFillsDefaultHero() throws IOException {
		PacketWriter p = ask(heroReply("Тестов", 450, 2));
		// The reply code has to be read off first, because applyResponse starts reading at the
		// block.
		assertEquals(1100001, p.input.readInt());
		GameController.applyResponse(p);

		assertEquals("Тестов", Hero.defaultInstance.nameText);
		assertEquals(450, Hero.defaultInstance.gold);
		assertEquals(2, Hero.defaultInstance.selectedIndex);
		assertEquals(300, Hero.defaultInstance.x);
		assertEquals(14, Hero.defaultInstance.potions);
		assertEquals(1, EventQueue.instance.getVersion());
	}

	/**
	 * The longer timeout leaves room for applyResponse to wait at least 30 seconds, which the test
	 * asserts.
	 */
	@Test(timeout = 60000)
	public void blockOfAnotherVersionWaitsThenFails() throws IOException {
		// Gold and version are taken as earlier tests left them, so the checks below hold in any
		// test order.
		int gold = Hero.defaultInstance.gold;
		int version = EventQueue.instance.getVersion();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeInt(1400001);
		o.writeByte(5); // a phase the client is not in
		o.writeInt(7);
		o.writeBoolean(true);
		o.writeInt(1);
		o.writeByte(-96); // gold
		// If this block were applied, gold would change; the assertions show that it stays as it
		// was.
		o.writeInt(gold + 1000);
		PacketWriter p = ask(bytes.toByteArray());
		assertEquals(1400001, p.input.readInt());

		long start = System.currentTimeMillis();
		GameController.applyResponse(p);
		// applyResponse waits at least 30 seconds for the matching phase and version before it
		// drops the block.
		assertTrue(System.currentTimeMillis() - start >= 30000L);
		assertEquals(gold, Hero.defaultInstance.gold);
		assertEquals(version, EventQueue.instance.getVersion());
	}
}
