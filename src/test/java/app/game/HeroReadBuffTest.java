package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;

/**
 * An inventory item in the order the server writes it, with every optional block present (an
 * open requirement, a craft block and a pet block), read by Hero.readBuff.
 */
public class HeroReadBuffTest {

	/** Also the item ItemMenuAndMarketTest shows. */
	public static byte[] item(boolean withBlocks) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(77); // uid
		out.writeInt(5); // kind key
		out.writeShort(3); // count
		out.writeByte(1); // category
		out.writeInt(25); // durability
		out.writeInt(-1); // linked index
		out.writeBoolean(true); // wearable
		out.writeByte(1); // one training level
		out.writeByte(2);
		out.writeInt(4);
		out.writeBoolean(true); // usable now
		out.writeByte(withBlocks ? 2 : 0); // open state
		if (withBlocks) {
			out.writeBoolean(true); // open requirement
			out.writeLong(9L);
			out.writeInt(2);
			out.writeUTF("ключ");
			out.writeUTF("Открыть сундук");
		}
		out.writeBoolean(withBlocks); // craftable
		if (withBlocks) {
			out.writeUTF("Собрать");
			out.writeInt(10);
			out.writeLong(500L);
			out.writeBoolean(false);
		}
		out.writeInt(-1); // look group
		out.writeUTF("Меч");
		out.writeUTF(" +2");
		out.writeUTF("Острый меч");
		out.writeBoolean(false); // no command
		out.writeByte(0); // no look layers
		out.writeByte(0); // no look pairs
		out.writeByte(1); // equipped
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(12);
		out.writeBoolean(true); // marketable
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeInt(6); // repair price
		out.writeInt(40); // max durability
		out.writeBoolean(true); // usable
		out.writeBoolean(true); // sharpen for coins
		out.writeByte(2); // sharpen level
		out.writeByte(7); // max sharpen level
		out.writeBoolean(true); // stable
		out.writeByte(-1); // look type
		out.writeBoolean(withBlocks); // pet
		if (withBlocks) {
			out.writeUTF("Питомец");
			for (int i = 0; i < 8; i++) {
				out.writeBoolean(i == 1);
			}
		}
		for (int i = 0; i < 8; i++) {
			out.writeInt(100 + i);
		}
		return bytes.toByteArray();
	}

	@Test
	public void readsEveryBlockInTheServersOrder() throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(item(true)));
		MobType item = Hero.readBuff(in);
		assertEquals(0, in.available());
		assertEquals(3, item.count);
		assertEquals(25, item.durability);
		assertEquals(40, item.maxDurability);
		assertEquals(2, item.sharpenLevel);
		assertEquals(7, item.maxSharpenLevel);
		assertEquals(4, item.getTrainLevel((byte) 2));
		assertEquals(9L, item.openRequirement.timestamp);
		assertEquals("Открыть сундук", item.openDescription);
		assertEquals(500L, item.craftCoins);
		assertTrue(item.pullPaid);
		assertEquals(107, item.quaternaryStatShown);
		assertEquals("3xМеч +2", item.getDisplayName());
	}

	@Test
	public void absentBlocksAreNotRead() throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(item(false)));
		MobType item = Hero.readBuff(in);
		assertEquals(0, in.available());
		assertEquals(null, item.openRequirement);
		assertFalse(item.pet);
		assertEquals(2, item.sharpenLevel);
	}
}
