/*
 * Stand-in for the third-party javaConsole library (a Swing console window; no registry serves it).
 * No window is opened: the console is the process's own standard input and output, so the server
 * reads its commands from stdin as before and the title is written to stdout.
 */
package javaConsole;

import java.awt.Font;
import java.awt.event.WindowAdapter;

public class JavaConsole extends WindowAdapter {

    public void setTitle(String title) {
        System.out.println("=== " + title + " ===");
    }

    /** A terminal keeps its own font. */
    public void setFont(Font font) {
    }
}
