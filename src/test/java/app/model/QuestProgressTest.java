package app.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.Hero;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class QuestProgressTest {

	/**
	 * One quest whose goal is two tools matched on the map "forest"; the stream already holds one.
	 * Its reward is safety for the given seconds.
	 */
	private static byte[] questList(int wolvesSoFar, long safetySeconds) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1); // quests
		// Quest: ItemRef, gates, title, text
		out.writeUTF("forest"); out.writeShort(3); out.writeShort(0);
		for (int i = 0; i < 3; i++) { out.writeInt(0); out.writeInt(99999); } // x, y, z ranges
		out.writeInt(0); out.writeInt(99999); // levels
		out.writeByte(0); out.writeByte(0); // kinds, stat requirements
		out.writeUTF("Волки"); out.writeUTF("Победить двух волков");
		out.writeInt(-1); out.writeBoolean(false); // time limit, repeat
		out.writeShort(0); // options
		out.writeBoolean(false); out.writeShort(0); // isLast, rewards
		out.writeBoolean(false); out.writeShort(2); out.writeShort(0); // requiresHero, tolerance, resources
		out.writeInt(0); out.writeInt(0); out.writeBoolean(true); out.writeShort(0); // ticks, points, items
		out.writeShort(1); // required tools
		out.writeUTF("wolf"); out.writeShort(2); out.writeShort(1); out.writeUTF("forest"); out.writeBoolean(false);
		out.writeShort(0); // required materials
		for (int i = 0; i < 5; i++) out.writeInt(0); // max tokens .. xp
		out.writeShort(0); out.writeShort(-1); out.writeBoolean(false); // effects, stat index, retrains
		out.writeLong(safetySeconds); out.writeByte(0); out.writeLong(0L); out.writeInt(0); // safety, hero type, heroism, bonus
		out.writeShort(0); out.writeShort(0); // skills, give items
		out.writeUTF(""); out.writeUTF(""); // transfer
		out.writeShort(-1); out.writeShort(-1); out.writeShort(-1); out.writeBoolean(false); // indexes, artifact
		out.writeUTF(""); out.writeBoolean(false); // icon name, level range
		out.writeUTF(""); out.writeUTF(""); // alias, hint
		for (int i = 0; i < 8; i++) out.writeBoolean(i == 0 || i == 2); // isActive .. checkTarget
		// RuleSet after its header
		out.writeLong(-1L); out.writeBoolean(false); // timestamp, legacy
		out.writeInt(-1); // no hunted target
		out.writeShort(0); // static flags
		out.writeShort(1); out.writeUTF("wolf"); out.writeShort(wolvesSoFar); // body flags
		out.writeShort(0); out.writeShort(0); out.writeShort(0); // item, owner, status flags
		for (int i = 0; i < 7; i++) out.writeByte(0); // index grids and flag index
		out.writeBoolean(false); // nothing tracked
		out.flush();
		return bytes.toByteArray();
	}

	@Test
	public void questCompletesWhenItsCountIsReached() throws IOException {
		QuestManager manager = new QuestManager();
		manager.readQuests(new DataInputStream(new ByteArrayInputStream(questList(1, 0L))), true);
		RuleSet quest = (RuleSet) manager.quests.elementAt(0);
		Hero hero = new Hero(0, 0, 0, 0);
		assertFalse(quest.header.isComplete(hero, quest));

		// A match on another map does not count.
		manager.advanceMatching("desert", (short) 5, "wolf");
		assertFalse(quest.header.isComplete(hero, quest));

		manager.advanceMatching("forest", (short) 5, "wolf");
		assertTrue(quest.header.isComplete(hero, quest));
	}

	@Test
	public void thirtyDaysOfSafetyAreShownAs720Hours() throws IOException {
		QuestManager manager = new QuestManager();
		manager.readQuests(new DataInputStream(new ByteArrayInputStream(questList(1, 30 * 24 * 3600L))), true);
		RuleSet quest = (RuleSet) manager.quests.elementAt(0);
		String description = quest.header.getDescription(new Hero(0, 0, 0, 0), quest);
		assertTrue(description, description.indexOf("Безопасность на 720ч 0с") >= 0);
	}
}
