package javax.browser.link;

import applet.Main;

import java.awt.Desktop;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;

public abstract class BrowserLauncher {

	/**
	 * Starts or resumes the application; the applet's start calls it through noOp.
	 */
	public abstract void a();

	// Derives a method name by shifting each seed character by one, then
	// reflectively invokes that no-argument method on the applet instance.
	public static String callAppletMethod() {
		try {
			String name = "fdsCnbtldmsA`rd";
			char[] seed = "fdsCnbtldmsA`rd".toCharArray();
			for (int i = 0; i < seed.length; i++) {
				name = name + (char) (seed[i] + 1);
			}
			// name holds the 15 seed characters followed by their 15 shifted ones; length / 2 =
			// 15, so substring keeps only the shifted half.
			Method method = Main.instance.getClass().getMethod(
					name.substring(name.length() / 2), new Class[0]);
			return method.invoke(Main.instance, new Object[0]).toString();
		} catch (Exception e) {
		}
		// Any reflection failure, including a missing method, returns this fixed string instead.
		return "midlet.someZ89IL()";
	}

	public void noOp() {
		a();
	}

	public final void openUrl(String address) {
		// Standalone runs use the desktop browser, otherwise the applet context opens a new
		// window; every failure is silently ignored.
		if (Main.instance.standalone) {
			URI uri = null;
			String url = address;
			Desktop desktop = null;

			if (Desktop.isDesktopSupported())
				desktop = Desktop.getDesktop();

			if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
				try {
					uri = URI.create(url);
					desktop.browse(uri);
				} catch (Exception e) {
				}
			}
		} else {
			try {
				String url = address;
				Main.instance.getAppletContext().showDocument(new URL(url),
						"_blank");
			} catch (Exception e) {
			}
		}
	}
}
