/*
 * Parses script files into named scripts of command codes with argument arrays, and runs them in a
 * fixed number of thread slots. runScript puts a script into a free slot and calls the handler's
 * resetRound. Each update then steps the started threads in slot order, passing each command's
 * code to runAction; the handler reads that command's arguments through getIntArg and getStringArg
 * while it runs. A thread advances only when runAction returns true, ends when its commands run
 * out, and can be ended from inside an action through stop.
 */
package engine.logic.script;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Scripts are read from the resource /sc/<name>.txt (UTF-8), one command a line. Blank lines and lines
 * starting with # are ignored. ":label" starts a script named label; lines before the first label form a
 * script named after the file. A command is its decimal code (GameScreen2.ACTION_*) followed by at most
 * maxArgs arguments separated by blanks; "a quoted argument" may hold blanks (the quotes are removed).
 */
public class ScriptRunner {

	/**
	 * Caps the commands one thread runs in a single update, bounding the work per frame when many
	 * commands finish at once.
	 */
	static final int STEPS_PER_FRAME = 50;

	private ScriptHandler handler;
	private boolean trace;
	private int maxArgs;
	private boolean active;
	private Hashtable scripts;

	// per thread: the script's codes and arguments, the next command, the start number (0 = free)
	private int[][] codes;
	private String[][][] args;
	private int[] pos;
	private int[] serial;
	/**
	 * Counts starts; each started thread takes the next value, so a slot that is ended and reused
	 * gets a new number.
	 */
	private int started;

	/**
	 * Slot of the command inside runAction, -1 otherwise; stop uses it to tell whether it is
	 * called from an action.
	 */
	private int running = -1;
	/**
	 * Arguments of the command being run, read by getStringArg and getIntArg.
	 */
	private String[] current;

	public ScriptRunner(ScriptHandler handler, boolean trace, int maxThreads, int maxArgs, int maxScripts) {
		this.handler = handler;
		this.trace = trace;
		this.maxArgs = maxArgs;
		scripts = new Hashtable(maxScripts);
		codes = new int[maxThreads][];
		args = new String[maxThreads][][];
		pos = new int[maxThreads];
		serial = new int[maxThreads];
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void loadScript(String name) throws IOException {
		// Any class resolves an absolute resource path, so a plain Object's class is enough here.
		InputStream in = new Object().getClass().getResourceAsStream("/sc/" + name + ".txt");
		if (in == null) {
			throw new IOException("no script file " + name);
		}
		StringBuffer text = new StringBuffer();
		try {
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			char[] buffer = new char[512];
			int n;
			while ((n = reader.read(buffer, 0, buffer.length)) > 0) {
				text.append(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		String all = text.toString();
		String label = name;
		boolean labelled = false;
		Vector lines = new Vector();
		int line = 0;
		// line counts every physical line, blank and comment lines too, so an error message names
		// the line as it stands in the file.
		for (int start = 0; start < all.length(); line++) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			String s = all.substring(start, end).trim();
			start = end + 1;
			if (s.length() == 0 || s.charAt(0) == '#') {
				continue;
			}
			if (s.charAt(0) == ':') {
				// A label with nothing before it registers no script under the file's name, but a
				// labelled script is registered even when it has no commands.
				if (labelled || lines.size() > 0) {
					register(label, lines);
				}
				label = s.substring(1).trim();
				labelled = true;
				lines = new Vector();
				continue;
			}
			String[] command = split(s);
			// command[0] is the code, so with maxArgs 3 a line may hold at most four tokens.
			if (command.length - 1 > maxArgs) {
				throw new IOException(name + " line " + (line + 1) + ": more than " + maxArgs + " arguments");
			}
			lines.addElement(command);
		}
		if (labelled || lines.size() > 0) {
			register(label, lines);
		}
	}

	public void runScript(String name) {
		// A null or unknown name only prints a message; no thread is started.
		Object[] script = name == null ? null : (Object[]) scripts.get(name);
		if (script == null) {
			System.out.println("script " + name + " not loaded");
			return;
		}
		// The first free slot wins; a serial of 0 marks a slot as free.
		for (int i = 0; i < serial.length; i++) {
			if (serial[i] == 0) {
				codes[i] = (int[]) script[0];
				args[i] = (String[][]) script[1];
				pos[i] = 0;
				serial[i] = ++started;
				if (trace) {
					System.out.println("script " + name + " in thread " + i);
				}
				handler.resetRound(i);
				return;
			}
		}
		System.out.println("script " + name + ": no free thread");
	}

	public void update() {
		// Only threads whose serial is at most this value run now, so a thread started by an
		// action during this update waits for the next.
		int last = started;
		for (int i = 0; i < serial.length && active; i++) {
			int id = serial[i];
			// a thread started during this update waits for the next one
			for (int steps = 0; id != 0 && id <= last && steps < STEPS_PER_FRAME && active; steps++) {
				if (pos[i] >= codes[i].length) {
					end(i);
					break;
				}
				running = i;
				current = args[i][pos[i]];
				if (trace) {
					System.out.println("thread " + i + ": " + codes[i][pos[i]]);
				}
				boolean done = handler.runAction(codes[i][pos[i]]);
				running = -1;
				// A changed serial means the action ended this thread through stop, or the slot
				// was reused, so pos must not advance for it.
				if (serial[i] != id || !done) {
					break;
				}
				pos[i]++;
			}
		}
		running = -1;
	}

	public int getIntArg(int i) {
		String s = getStringArg(i);
		try {
			// A missing or non-numeric argument reads as 0.
			return s == null ? 0 : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getStringArg(int i) {
		return current != null && i >= 0 && i < current.length ? current[i] : null;
	}

	public void stop() {
		// From inside an action only the calling thread ends; outside, every thread ends.
		if (running >= 0) {
			end(running);
		} else {
			for (int i = 0; i < serial.length; i++) {
				end(i);
			}
		}
	}

	public void reset() {
		// Cleared first so that stop ends every thread instead of only the one marked as running.
		running = -1;
		stop();
		scripts.clear();
		current = null;
	}

	private void end(int i) {
		codes[i] = null;
		args[i] = null;
		serial[i] = 0;
	}

	private void register(String label, Vector lines) {
		int n = lines.size();
		int[] c = new int[n];
		String[][] a = new String[n][];
		for (int i = 0; i < n; i++) {
			String[] command = (String[]) lines.elementAt(i);
			// A code that is not a decimal number throws NumberFormatException out of loadScript.
			c[i] = Integer.parseInt(command[0]);
			a[i] = new String[command.length - 1];
			System.arraycopy(command, 1, a[i], 0, a[i].length);
		}
		// Loading the same label again replaces the earlier script; threads already running keep
		// their own arrays.
		scripts.put(label, new Object[] { c, a });
	}

	// Splits a line at blanks; "..." is one token without its quotes.
	private static String[] split(String s) {
		Vector tokens = new Vector();
		int i = 0;
		int n = s.length();
		while (i < n) {
			char ch = s.charAt(i);
			if (ch == ' ' || ch == '\t') {
				i++;
			} else if (ch == '"') {
				// An unclosed quote runs to the end of the line; for example 5 "a b" c splits into
				// 5, a b and c.
				int end = s.indexOf('"', i + 1);
				if (end < 0) {
					end = n;
				}
				tokens.addElement(s.substring(i + 1, end));
				i = end + 1;
			} else {
				int end = i;
				while (end < n && s.charAt(end) != ' ' && s.charAt(end) != '\t') {
					end++;
				}
				tokens.addElement(s.substring(i, end));
				i = end;
			}
		}
		String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		return result;
	}
}
