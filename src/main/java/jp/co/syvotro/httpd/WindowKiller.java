/*
 * Stops the given applet when its window starts closing, by overriding the window-closing
 * callback.
 */
package jp.co.syvotro.httpd;

import java.applet.Applet;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowKiller extends WindowAdapter {
	private Applet target;

	public WindowKiller(Applet target) {
		this.target = target;
	}

	public void windowClosing(WindowEvent e) {
		target.stop();
	}
}
