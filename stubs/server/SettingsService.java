/*
 * Stand-in for the game's server: the hero's settings and his account. Answers the password
 * rules 1160000 (asked before log-in), the text about himself 1452000, the settings 1458000
 * (refusals of trades, duels and squads, minimap, auto-repair as switches; panel, compass and
 * chat stream as modes) and the password change 4670000. Kept per hero on ServerHero; a changed
 * setting goes back as the event the client sets it from. Also the help topics 1451000, the clan
 * prices 4400000 (both asked without log-in), and what a death does to the worn items (died).
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class SettingsService {
	static final int PASSWORD_RULES = 1160000;
	static final int SIGNATURE = 1452000;
	static final int SETTING = 1458000;
	static final int PASSWORD = 4670000;
	static final int HELP = 1451000;
	static final int CLAN_RULES = 4400000;

	/** The help topics: title, text. */
	private static final String[][] HELP_TOPICS = {
		{ "Как ходить", "Коснись места на карте, и герой пойдёт туда; стрелки тоже ведут героя. Переходы на другие карты лежат у краёв карты, мировая карта - в меню МИР." },
		{ "Меню", "МИР: карта, сделки, соседи, клан, отряд, рынок, записи боёв. ЧАТ: общий, клан, отряд, приват, друзья. ГЕРОЙ: качества, умения, квесты. ИНВЕНТАРЬ: вещи. БОНУСЫ: услуги за кристаллы. НАСТРОЙКИ: помощь, подпись, пароль, выход." },
		{ "Бои", "Коснись монстра на карте, чтобы напасть. В бою касание места ведёт героя, касание врага - удар. В мирной зоне нападать нельзя." },
		{ "Вещи", "В инвентаре вещи надевают, снимают, точат, чинят и продают. При гибели надетые вещи изнашиваются; авто-починка чинит их сразу за золото." },
		{ "Настройки", "Отказы от сделок, нападений и отряда, миникарта и авто-починка хранятся на сервере, шрифт чата и авто-вход - в игре. Пароль: от " + SettingsService.PASSWORD_MIN + " до " + SettingsService.PASSWORD_MAX + " символов, не только цифры." },
	};

	/**
	 * Clans, as ClanService keeps them: any level may apply; the application and the summon cost
	 * no crystals; a general gives at most DAILY_SHARE % of the treasury a day; a gift keeps
	 * nothing back in the treasury (the two factors of what it keeps, 0).
	 */
	private static final int APPLY_LEVEL = 1, APPLY_PRICE = 0, SUMMON_PRICE = 0, KEPT_FACTOR = 0;

	/** A death wears each worn item down by this share (per cent) of its full durability, at least 1. */
	static final int DEATH_WEAR = 10;

	/** Password length, inclusive. */
	static final int PASSWORD_MIN = 6;
	static final int PASSWORD_MAX = 20;
	/** Longest text about oneself. */
	static final int SIGNATURE_MAX = 512;

	/** Setting ids of the switches (0 trades, 1 duels, 2 squads, 5 minimap, 7 auto-repair) and their events. */
	private static final int[] SWITCH_IDS = { 0, 1, 2, 5, 7 };
	private static final int[] SWITCH_EVENTS = { -76, -75, -74, -71, -62 };
	/** Setting ids of the modes (8 panel, 9 compass, 10 chat stream), their events and their counts. */
	private static final int[] MODE_IDS = { 8, 9, 10 };
	private static final int[] MODE_EVENTS = { -72, -69, -61 };
	private static final int[] MODE_COUNTS = { 3, 4, 4 };

	static boolean handle(Session session, int opcode, DataInputStream request, DataOutputStream reply) throws IOException {
		ServerHero hero = session.hero;
		switch (opcode) {
			case HELP:
				reply.writeInt(HELP + 1);
				reply.writeInt(HELP_TOPICS.length);
				for (int i = 0; i < HELP_TOPICS.length; i++) {
					reply.writeUTF(HELP_TOPICS[i][0]);
					reply.writeUTF(HELP_TOPICS[i][1]);
				}
				return true;
			case CLAN_RULES:
				reply.writeInt(CLAN_RULES + 1);
				reply.writeInt(APPLY_LEVEL);
				reply.writeInt(APPLY_PRICE);
				reply.writeInt(SUMMON_PRICE);
				reply.writeInt(ClanService.DAILY_SHARE);
				reply.writeInt(KEPT_FACTOR);
				reply.writeInt(KEPT_FACTOR);
				return true;
			case PASSWORD_RULES:
				reply.writeInt(PASSWORD_RULES + 1);
				reply.writeInt(PASSWORD_MIN);
				reply.writeInt(PASSWORD_MAX);
				return true;
			case SIGNATURE: {
				String text = request.readUTF();
				if (hero == null || text.length() > SIGNATURE_MAX) {
					reply.writeInt(SIGNATURE + 2);
				} else {
					hero.description = text;
					reply.writeInt(SIGNATURE + 1);
				}
				return true;
			}
			case SETTING:
				setting(session, request.readInt(), request.readInt(), reply);
				return true;
			case PASSWORD: {
				String password = request.readUTF();
				String refusal = hero == null ? "Нет входа в игру" : passwordRefusal(password);
				if (refusal != null) {
					reply.writeInt(PASSWORD + 2);
					reply.writeUTF(refusal);
				} else {
					hero.password = password;
					reply.writeInt(PASSWORD + 1);
					session.writeEvents(reply, new EventBlock());
				}
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * The hero's unit fell in a battle: each worn item loses DEATH_WEAR % of its durability; with
	 * auto-repair on, the worn items are then mended for their share of the repair price, as far
	 * as his gold goes (as ItemService's repair of everything worn). Events: −121 each item, −96.
	 */
	static void died(ServerHero hero, EventBlock events) throws IOException {
		int spent = 0;
		for (int k = 0; k < hero.items.size(); k++) {
			ServerItem item = (ServerItem) hero.items.elementAt(k);
			if (!item.equipped || item.maxDurability <= 0) {
				continue;
			}
			item.durability = Math.max(0, item.durability - Math.max(1, item.maxDurability * DEATH_WEAR / 100));
			if (hero.autoRepair) {
				int points = Math.min(item.maxDurability - item.durability, (hero.gold - spent) * item.maxDurability / Math.max(item.repairPrice, 1));
				int cost = ItemService.ceilDiv(points * item.repairPrice, item.maxDurability);
				if (points > 0 && spent + cost <= hero.gold) {
					item.durability += points;
					spent += cost;
				}
			}
			ItemService.changed(events, k, item);
		}
		ItemService.gold(hero, -spent, events);
	}

	/** The same rules the client checks before sending: no space, the length, not only digits. */
	static String passwordRefusal(String password) {
		if (password.indexOf(' ') >= 0) {
			return "Нельзя использовать пробел в пароле";
		}
		if (password.length() < PASSWORD_MIN || password.length() > PASSWORD_MAX) {
			return "Неверная длина пароля";
		}
		for (int i = 0; i < password.length(); i++) {
			if (!Character.isDigit(password.charAt(i))) {
				return null;
			}
		}
		return "Нужны буквы и символы!";
	}

	/** Sets one setting of the hero and sends its event; an unknown id or value is refused (+2, no fields). */
	private static void setting(Session session, int id, int value, DataOutputStream reply) throws IOException {
		ServerHero hero = session.hero;
		EventBlock events = new EventBlock();
		int index = indexOf(SWITCH_IDS, id);
		if (hero != null && index >= 0 && (value == 0 || value == 1)) {
			boolean on = value == 1;
			switch (id) {
				case 0: hero.declineTrades = on; break;
				case 1: hero.declineDuels = on; break;
				case 2: hero.declineInvites = on; break;
				case 5: hero.showMinimap = on; break;
				default: hero.autoRepair = on; break;
			}
			events.add(SWITCH_EVENTS[index]).writeBoolean(on);
		} else if (hero != null && (index = indexOf(MODE_IDS, id)) >= 0 && value >= 0 && value < MODE_COUNTS[index]) {
			switch (id) {
				case 8: hero.hudMode = value; break;
				case 9: hero.compassMode = value; break;
				default: hero.chatFilter = value; break;
			}
			events.add(MODE_EVENTS[index]).writeByte(value);
		} else {
			reply.writeInt(SETTING + 2);
			return;
		}
		reply.writeInt(SETTING + 1);
		session.writeEvents(reply, events);
	}

	private static int indexOf(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}
}
