package app.anim;

import app.model.QuestItem;
import java.util.Hashtable;

/**
 * Состояние меню между экранами: выбранные герои, кланы, списки с сервера.
 * Config.session — данные карточек и списков; Config.Session — выборы и цены меню.
 */
public final class Config {
	public static Config session = new Config();

	// Стартовое меню
	public int entryMode;
	public boolean resumeGame;
	public String filePath = "";

	// Карточка героя и списки
	public ItemInfo viewedHero;
	public int viewedLevel;
	public String viewedClan = "";
	public int viewedRating;
	public String viewedStatus = "";
	public int heroViewMode;
	public ItemInfo[] nearby = new ItemInfo[0];
	public String attackInfo = "";
	public boolean noAttackZone;
	public int photoOwnerId;
	public int target;

	// Кланы
	public String clanName = "";
	public ItemInfo[] infos = new ItemInfo[0];
	public ItemInfo[] applicants = new ItemInfo[0];
	public boolean showApplications;
	public int memberId;

	/** Строка из одних цифр (не пустая). */
	public static boolean isAllDigits(String s) {
		if (s == null || s.length() == 0) return false;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) return false;
		}
		return true;
	}

	/** Выборы в меню, цены и списки, общие для всех меню. */
	public static final class Session {
		public static int selectedIndex;
		public static int playerId;
		public static Hashtable menuSelections = new Hashtable();
		public static ItemInfo[] entries = new ItemInfo[0];
		public static ItemInfo[] battles = new ItemInfo[0];
		public static int[] itemIndexes = new int[0];
		public static QuestItem[] items = new QuestItem[0];
		public static QuestItem[] shopItems = new QuestItem[0];
		public static int goldCost, crystalCost;
		public static String rewardLabel = "";
		public static String mapName = "";
		public static String sessionName = "";
		public static String sessionToken = "";
		public static String searchName = "";
		public static String lastSearchName = "";
		public static boolean clanPending;
		public static boolean raceChange;
		public static boolean raceChangeMode;
	}
}
