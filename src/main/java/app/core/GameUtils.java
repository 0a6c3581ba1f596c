package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

public final class GameUtils {

	private static Random random = new Random();

	/** Returns a random integer in [0, bound). */
	public static int randomBelow(int bound) {
		for (;;) {
			// Unsigned shift keeps v in 0..2^31-1. bound must be positive; zero throws
			// ArithmeticException.
			int v = random.nextInt() >>> 1;
			int result = v % bound;
			// The sum overflows negative only when v falls in the last, partial run of bound
			// values; redrawing those keeps every result equally likely.
			if (v - result + (bound - 1) >= 0)
				return result;
		}
	}

	private static long lastSecond;
	private static long lastTime;

	static {
		lastTime = System.currentTimeMillis();
		lastSecond = lastTime;
	}

	public static long frameDelta = 100;
	public static long currentTime;

	/**
	 * Caps one step at 250 ms, so a long pause cannot push time-based motion far ahead in a single
	 * frame.
	 */
	public static void clampFrameDelta() {
		if (frameDelta > 250)
			frameDelta = 250;
	}

	public static void updateTimer() {
		long now = System.currentTimeMillis();
		// A clock that moves backwards is held at the last reading, so frameDelta is never
		// negative.
		if (now < GameUtils.lastTime)
			now = GameUtils.lastTime;
		GameUtils.frameDelta = now - GameUtils.lastTime;
		GameUtils.currentTime = now;
		GameUtils.lastTime = now;
		if (GameUtils.frameDelta == 0)
			return;
		if (GameUtils.lastTime - GameUtils.lastSecond >= 1000)
			GameUtils.lastSecond = GameUtils.lastTime;
	}

	/** Full-screen offscreen buffer used as render target. */
	public static Sprite buffer;
	/** Graphics context of the offscreen buffer. */
	public static Painter graphics;
	/** Current canvas width in pixels. */
	public static int width = 128;
	/** Current canvas height in pixels. */
	public static int height = 128;

	public static void setScreenSize(int w, int h) {
		width = w;
		height = h;
	}

	/** Allocates the offscreen buffer and binds graphics to it. */
	public static void createCanvas(int w, int h) {
		width = w;
		height = h;
		buffer = Sprite.createBlank(w, h);
		graphics = buffer.createPainter();
		graphics.setColor(0x040404);
		graphics.fillRect(0, 0, w, h);
		graphics.setClip(0, 0, w, h);
	}

	/** Blits the offscreen buffer to the screen. */
	public static void drawBuffer(Painter display) {
		display.drawAligned(buffer, 0, 0, 0);
	}

	/** Returns true when the array contains value. */
	public static boolean containsString(String[] arr, String value) {
		// value must be non-null; null entries in arr are fine because equals is called on value.
		for (int i = 0; i < arr.length; i++) {
			if (value.equals(arr[i]))
				return true;
		}
		return false;
	}

	public static int positiveMod(int v, int d) {
		// Java's % keeps the dividend's sign, e.g. positiveMod(-3, 5): -3 % 5 = -3, returned as 2.
		// d must be positive.
		int m = v % d;
		if (m < 0)
			return m + d;
		return m;
	}

	/** Shallow copy of a string array. */
	public static String[] copyArray(String[] arr) {
		String[] copy = new String[arr.length];
		int length = arr.length;
		for (int i = 0; i < length; i++) {
			copy[i] = arr[i];
		}
		return copy;
	}

	/** Shallow copy of a vector (null-safe). */
	public static Vector copyVector(Vector old) {
		if (old == null)
			return null;
		Vector vec = new Vector();
		Enumeration enumeration = old.elements();
		while (enumeration.hasMoreElements()) {
			vec.addElement(enumeration.nextElement());
		}
		return vec;
	}

	/** Converts a string array to a Vector. */
	public static Vector toVector(String[] arr) {
		Vector vec = new Vector();
		for (int i = 0; i < arr.length; i++) {
			vec.addElement(arr[i]);
		}
		return vec;
	}

	/** Splits a string by '|'. Empty input → empty vector. */
	public static Vector splitPipes(String str) {
		// Otherwise n pipes give n + 1 parts, with empty parts kept: "a||b" gives "a", "", "b",
		// and "|" gives two empty strings.
		if (str.length() == 0)
			return new Vector();
		Vector parts = new Vector();
		int from = 0;
		for (;;) {
			int idx;
			if ((idx = str.indexOf('|', from)) == -1) {
				parts.addElement(str.substring(from));
				break;
			}
			parts.addElement(str.substring(from, idx));
			from = idx + 1;
		}
		return parts;
	}

	/**
	 * Formats a long as an integer or fixed-point decimal with the given
	 * number of decimal digits. Handles negatives.
	 */
	public static String formatDecimal(long num, int decimals) {
		String str = "";
		boolean neg = false;
		if (num < 0) {
			neg = true;
			num = -num;
		}
		boolean zeroTrimmed = false;
		// Digits are taken lowest first. Fraction zeros below the last nonzero fraction digit are
		// dropped, e.g. (1250, 2): 0 is skipped, 5 gives ".5", then "12.5"; (100, 2) gives "1"
		// with no point.
		while (num > 0) {
			long digit = num % 10;
			num /= 10;
			if (decimals > 0) {
				if (digit > 0 || str.length() > 0)
					str = String.valueOf(digit) + str;
				decimals--;
				if (decimals == 0 && str.length() > 0) {
					str = "." + str;
				}
			} else {
				str = String.valueOf(digit) + str;
				// Records that the integer part has at least one digit.
				zeroTrimmed = true;
			}
		}
		// fraction digits ran out before all decimal places were filled
		if (decimals > 0 && str.length() > 0) {
			// e.g. (5, 2): "5" is padded to ".05".
			for (; decimals > 0; decimals--) {
				str = "0" + str;
			}
			str = "." + str;
		}
		// No integer digit was written, so a 0 is prefixed: (5, 2) gives "0.05" and (0, 2) gives
		// "0".
		if (!zeroTrimmed) {
			str = "0" + str;
		}
		if (neg) {
			str = "-" + str;
		}
		return str;
	}

	/** Replaces the first occurrence of c in obj's string form with str. */
	private static String replaceFirst(Object obj, String str, char c) {
		String orig;
		int chi;
		// Only the first match is replaced; with no match the string comes back unchanged.
		if ((chi = (orig = obj.toString()).indexOf(c)) < 0) {
			return orig;
		}
		return orig.substring(0, chi) + str + orig.substring(chi + 1);
	}

	/** Replaces the first occurrence of '%' in obj with integer i. */
	public static String replacePercentWithInt(Object obj, int i) {
		return replaceFirst(obj, Integer.toString(i), '%');
	}

	/** Replaces the first occurrence of '%' in orig with str. */
	public static String replacePercent(String orig, String str) {
		return replaceFirst(orig, str, '%');
	}

	/** Replaces the first occurrence of aChar in orig with str. */
	public static String replaceChar(String orig, String str, char aChar) {
		return replaceFirst(orig, str, aChar);
	}

	/** Replaces successive '%' tokens with args in order. */
	public static String replacePercents(String orig, String[] args) {
		for (int i = 0; i < args.length; i++) {
			// Each call fills the leftmost remaining '%'. A '%' inside an inserted arg becomes the
			// next one filled. Surplus args change nothing.
			orig = replaceFirst(orig, args[i], '%');
		}
		return orig;
	}

	/** Replaces every successive occurrence of char c with v[i]. */
	public static String replaceCharAll(String orig, char c, String[] v) {
		for (int i = 0; i < v.length; i++) {
			orig = replaceFirst(orig, v[i], c);
		}
		return orig;
	}

	/** Replaces all '%' tokens with the same str; c is not used. */
	public static String replaceAllPercent(String orig, char c, String str) {
		int chi;
		int from = 0;
		while ((chi = orig.indexOf('%', from)) >= 0) {
			orig = orig.substring(0, chi) + str + orig.substring(chi + 1);
			from = chi + str.length();
		}
		return orig;
	}

	/** Naive replace-all for a substring. */
	public static String replaceAll(String orig, String oldStr, String str) {
		int chi;
		int from = 0;
		while ((chi = orig.indexOf(oldStr, from)) >= 0) {
			orig = orig.substring(0, chi) + str
					+ orig.substring(chi + oldStr.length());
			from = chi + str.length();
		}
		return orig;
	}

	/** Formats milliseconds as seconds with up to three fractional digits. */
	public static String formatSeconds(int ms, int minFrac) {
		// Whole seconds truncate toward zero; minFrac is not used.
		StringBuffer out = new StringBuffer((ms < 0 && ms > -1000 ? "-" : "")
				+ String.valueOf(ms / 1000));
		int rem = Math.abs(ms) % 1000;
		if (rem > 0) {
			String frac = String.valueOf(rem);
			int trailingZeros = 0;
			// Ends because rem > 0 guarantees at least one nonzero digit.
			while (frac.charAt(frac.length() - 1 - trailingZeros) == '0') {
				trailingZeros++;
			}
			if (trailingZeros > 0)
				frac = frac.substring(0, frac.length() - trailingZeros);
			// Padding restores the zeros lost by String.valueOf: 1050 gives rem 50, frac "5",
			// padded to "05", so "1.05". 1005 gives "1.005" and 1500 gives "1.5".
			out.append(".").append(
					padLeft(frac, '0', Integer.toString(1000).length()
							- 1
							- trailingZeros));
		}
		return out.toString();
	}

	/** Formats a millisecond duration as "Hч Mм Sс". */
	public static String formatDuration(long ms) {
		int s = (int) (ms / 1000);
		int sec = s % 60;
		int hour = s / 3600;
		// e.g. 3725000 ms: s 3725, hour 1, min (125 - 5) / 60 = 2, sec 5, giving "1ч 2м 5с". Hours
		// do not wrap at 24. Zero hours and minutes are omitted; seconds always appear.
		int min = ((s % 3600) - sec) / 60;
		String str = "";
		if (hour != 0) {
			str += hour + "ч ";
		}
		if (min != 0) {
			str += min + "м ";
		}
		str += sec + "с";
		return str;
	}

	/** Left-pads orig with '0' to at least `length` characters; padChar is not used. */
	public static String padLeft(String orig, char padChar, int length) {
		int left = length - orig.length();
		if (left <= 0)
			return orig;
		StringBuffer sb = new StringBuffer(left);
		for (int i = 0; i < left; i++) {
			sb.append('0');
		}
		sb.append(orig);
		return sb.toString();
	}

	/** Percent-encodes a byte array using %XX hex pairs. */
	public static String toPercentEncoding(byte[] buf) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
			// Masking maps signed bytes to 0..255. Every byte is escaped in lowercase hex, e.g. -1
			// becomes "%ff".
			int b = buf[i] & 0xff;
			sb.append("%");
			if (b < 16)
				sb.append("0");
			sb.append(Integer.toHexString(b));
		}
		return sb.toString();
	}

	/** Percent-encodes the non-ASCII bytes of a string's modified UTF-8 form; spaces become %20. */
	public static String urlEncode(String string) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(
				byteStream);
		String code = "";
		// writeUTF emits modified UTF-8 and throws UTFDataFormatException above 65535 encoded
		// bytes.
		output.writeUTF(string);
		ByteArrayInputStream input = new ByteArrayInputStream(
				byteStream.toByteArray());
		// skip the two-byte length prefix written by writeUTF
		input.read();
		input.read();
		for (int bite = input.read(); bite >= 0; bite = input.read()) {
			// ASCII other than space is copied as is, including characters such as & and =.
			if (bite == 32) {
				code = code + "%20";
			} else if (bite <= 127) {
				code = code + ((char) bite);
			} else if (bite < 128) {
				code = appendHexByte(bite, code);
			} else if (bite < 224) {
				String lead = appendHexByte(bite, code);
				code = appendHexByte(input.read(), lead);
			} else if (bite < 240) {
				String lead = appendHexByte(bite, code);
				String middle = appendHexByte(input.read(), lead);
				code = appendHexByte(input.read(), middle);
			}
		}
		return code;
	}

	/** Appends value to str as a two-digit %XX escape. */
	private static String appendHexByte(int value, String str) {
		String code = str + '%';
		// The leading zero makes each escape exactly two lowercase hex digits.
		if (value < 16)
			code = code + '0';
		return code + Integer.toHexString(value);
	}

	/** Returns spacing * (dim + 1), less one when spacing > 1; cols is not used. */
	public static int computeStep(int spacing, int dim, int cols) {
		// e.g. spacing 2, dim 3: 2 * 4 - 1 = 7. Spacing 1 gives dim + 1.
		return spacing * (dim + 1) - (spacing > 1 ? 1 : 0);
	}

	public static long square(long value) {
		return value * value;
	}

}
