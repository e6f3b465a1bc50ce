/*
 * Opens a JavaConsole window whose caption is the title, followed by " - " and the subtitle when
 * one is set, and offers a Scanner on System.in for reading typed lines. Closing the window sets a
 * quit flag that isQuit reports.
 */
package com.drarenor.app.server;

import java.awt.Font;
import java.awt.event.WindowEvent;
import java.util.Scanner;

import javaConsole.JavaConsole;

/**
 * Drarenor java console utils class.
 * 
 */
public class DWConsole {

	/**
	 * Set to true by the window-closed handler on the console; it stays false until the window
	 * closes.
	 */
	private boolean _quit;
	private JavaConsole _console;
	private Scanner _scanner;
	private String _title = "Drarenor Console";
	private String _subTitle;

	public DWConsole(String title) {
		if (title != null && !title.isEmpty()) {
			_title = title;
		}

		// Must run before refreshConsoleCaption, which calls setTitle on the console created here.
		this.createGUIConsol();

		_scanner = new Scanner(System.in);

		this.refreshConsoleCaption();
	}

	public void setSubtitle(String subtitle) {
		_subTitle = subtitle;
	}

	public void setFont(Font font) {
		if (font != null) {
			_console.setFont(font);
		}
	}

	public Scanner getScanner() {
		return _scanner;
	}

	private void refreshConsoleCaption() {
		StringBuilder caption = new StringBuilder();
		caption.append(_title);

		if (_subTitle != null && !_subTitle.isEmpty()) {
			caption.append(" - ").append(_subTitle);
		}

		_console.setTitle(caption.toString());
	}

	private void createGUIConsol() {

		_console = new JavaConsole() {
			public synchronized void windowClosed(WindowEvent evt) {
				_quit = true;
				super.windowClosed(evt);
			}
		};

		_console.setFont(new Font("Arial Unicode MS", Font.PLAIN, 14));
	}

	public boolean isQuit() {
		return _quit;
	}
}
