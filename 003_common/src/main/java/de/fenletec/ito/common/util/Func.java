package de.fenletec.ito.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

/**
 * Hilfsfunktionen
 * 
 */
public class Func {
	/**
	 * Systemlinebreaker
	 */
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	/**
	 * Berechnet Anzahl an Monaten zw. 2 Daten ohne den Rest zu beachten
	 * @param g1 Erstes Datum
	 * @param g2 Zweites Datum
	 * @return Anzahl an Monaten zw. g1 und g2
	 */
	public static int getMonths(GregorianCalendar g1, GregorianCalendar g2) {
		// check which is the bigger date
		GregorianCalendar gc1;
		GregorianCalendar gc2;
		int elapsed = 0;

		// Puts the earlier date in gc1 so the count is never negative, whatever the argument
		// order. Clones keep the caller's calendars unchanged.
		if (g2.after(g1)) {
			gc2 = (GregorianCalendar) g2.clone();
			gc1 = (GregorianCalendar) g1.clone();
		} else {
			gc2 = (GregorianCalendar) g1.clone();
			gc1 = (GregorianCalendar) g2.clone();
		}

		gc1.clear(GregorianCalendar.MILLISECOND);
		gc1.clear(GregorianCalendar.SECOND);
		gc1.clear(GregorianCalendar.MINUTE);
		gc1.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gc1.clear(GregorianCalendar.DATE);

		gc2.clear(GregorianCalendar.MILLISECOND);
		gc2.clear(GregorianCalendar.SECOND);
		gc2.clear(GregorianCalendar.MINUTE);
		gc2.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gc2.clear(GregorianCalendar.DATE);

		// Steps gc1 one month at a time until it is no longer before gc2. The cost grows with the
		// span.
		while (gc1.before(gc2)) {
			gc1.add(GregorianCalendar.MONTH, 1);
			elapsed++;
		}

		return elapsed;
	}

	/**
	 * Gibt Anzahl an Tagen zw. 2 Daten zurück
	 * @param g1 Erstes Datum
	 * @param g2 Zweites Datum
	 * @return Anzahl an Tagen [0..*]
	 */
	public static int getDays(GregorianCalendar g1, GregorianCalendar g2) {
		// check which is the bigger date
		GregorianCalendar gc1;
		GregorianCalendar gc2;
		int elapsed = 0;

		// Puts the earlier date in gc1 and works on clones; equal dates give 0.
		if (g2.after(g1)) {
			gc2 = (GregorianCalendar) g2.clone();
			gc1 = (GregorianCalendar) g1.clone();
		} else {
			gc2 = (GregorianCalendar) g1.clone();
			gc1 = (GregorianCalendar) g2.clone();
		}

		gc1.clear(GregorianCalendar.MILLISECOND);
		gc1.clear(GregorianCalendar.SECOND);
		gc1.clear(GregorianCalendar.MINUTE);
		gc1.set(GregorianCalendar.HOUR_OF_DAY, 0);

		gc2.clear(GregorianCalendar.MILLISECOND);
		gc2.clear(GregorianCalendar.SECOND);
		gc2.clear(GregorianCalendar.MINUTE);
		gc2.set(GregorianCalendar.HOUR_OF_DAY, 0);

		// add, not roll, carries the day across month and year ends. One step per day, so long
		// spans loop long.
		while (gc1.before(gc2)) {
			gc1.add(GregorianCalendar.DAY_OF_YEAR, 1);
			elapsed++;
		}

		return elapsed;
	}

	/**
	 * Konvertiert String in einen Reader
	 * @param content Eingabestring
	 * @return StringReader
	 * @throws IOException
	 */
	public static Reader asReader(String content) throws IOException {
		StringReader reader = new StringReader(content);
		return reader;
	}

	/**
	 * Gibt einen Stacktrace einer Exception als String zurueck
	 * @param th Throwable (Exception, Abfrage, Error) 
	 * @return String mit Stacktrace
	 */
	public static String getExceptionStackTraceAsString(Throwable th) {
		StringWriter s = new StringWriter();
		PrintWriter p = new PrintWriter(s);
		th.printStackTrace(p);
		return (s.toString());
	}

	/**
	 * Verbesserte String Split Funktion
	 * 
	 * @param string
	 *                String, der gesplittet werden soll
	 * @param regex
	 *                Seperator des Text.<br>
	 *                Is ein Regulaerer Ausdruck moeglich
	 * @param allowEmpty
	 *                true: Leere Ergebnisse sind OK<br>
	 *                false: Leere Ergebnisse werden nicht zurueckgegeben
	 * @param trim
	 *                true: Ergebnisse werden vorm Rueckgeben noch getrimmt <br>
	 *                false: Ergebnisse werden unveraendert zurueckgegeben.
	 * @return Array des Ergebnisses
	 */
	public static String[] split(String string, String regex,
			boolean allowEmpty, boolean trim) {
		return (split(string, regex, 0, allowEmpty, trim));
	}

	/**
	 * Verbesserte String Split Funktion
	 * 
	 * @param string
	 *                String, der gesplittet werden soll
	 * @param regex
	 *                Seperator des Text.<br>
	 *                Is ein Regulaerer Ausdruck moeglich
	 * @param count
	 *                Maximale Anzahl an Ergebnissen. Alles nach dem letzten
	 *                Split-Punkt wird dann in ein Ergebnis gepackt.
	 * @param allowEmpty
	 *                true: Leere Ergebnisse sind OK<br>
	 *                false: Leere Ergebnisse werden nicht zurueckgegeben
	 * @param trim
	 *                true: Ergebnisse werden vorm Rueckgeben noch getrimmt <br>
	 *                false: Ergebnisse werden unveraendert zurueckgegeben.
	 * @return Array des Ergebnisses
	 */
	public static String[] split(String string, String regex, int count,
			boolean allowEmpty, boolean trim) {
		// A null input yields an empty array rather than an exception.
		if (string == null) {
			return (new String[0]);
		}

		// The separator is a regular expression, so '.', '|' and similar must be escaped. Count 0
		// lets String.split drop trailing empty strings even when allowEmpty is true. A count
		// above zero caps the pieces before empties are removed, so fewer may come back.
		String[] tmp = string.split(regex, count);
		Vector<String> v = new Vector<String>(tmp.length);

		for (String s : tmp) {
			if (!trim && !allowEmpty && s.length() == 0) {
				continue;
			}
			// With trim, whitespace-only items count as empty. Example: " a, ,b " on "," gives [a,
			// b], or [a, , b] with allowEmpty.
			if (trim && !allowEmpty && s.trim().length() == 0) {
				continue;
			}

			if (trim) {
				v.addElement(s.trim());
			} else {
				v.addElement(s);
			}
		}

		String[] retval = new String[v.size()];
		retval = v.toArray(retval);
		return (retval);
	}

	/**
	 * Liefert Inhalt einer Datei in einem String zurueck
	 * @param fileName Dateiname
	 * @return Inhalt der Datei
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String getFileContent(String fileName)
			throws FileNotFoundException, IOException {
		StringBuffer retval = new StringBuffer("");
		byte buffer[] = new byte[16386];
		File file = new File(fileName);
		BufferedInputStream in = new BufferedInputStream(
				new FileInputStream(file), buffer.length);
		int len = -1;

		try {
			while ((len = in.read(buffer)) != -1) {
				// Bytes are decoded with the platform default charset.
				retval.append(new String(buffer, 0, len));
			}
		} finally {
			in.close();
		}

		return (retval.toString());
	}

	/**
	 * Liefert Inhalt einer Datei in einem Vector von Strings zurueck
	 * @param directory Pfad
	 * @param fileName Dateiname
	 * @return Vector von String
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static Vector<String> getFileContentRows(String directory, String fileName)
			throws FileNotFoundException, IOException {
		File file = new File(directory, fileName);
		return (getFileContentRows(file));
	}

	/**
	 * Liefert Inhalt einer Datei in einem Vector von Strings zurueck
	 * @param fileName Dateiname
	 * @return Vector von String
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static Vector<String> getFileContentRows(String fileName)
			throws FileNotFoundException, IOException {
		File file = new File(fileName);
		return (getFileContentRows(file));
	}

	/**
	 * Zerlegt Inhalt eines Strings in einem Vector von Strings zurueck
	 * @param content String
	 * @return Vector von String
	 * @throws IOException
	 */
	public static Vector<String> getStringContentRows(String content)
			throws IOException {
		Vector<String> retval = new Vector<String>(10);
		BufferedReader r = null;

		try {
			r = new BufferedReader(asReader(content));
			String line = null;

			// readLine strips \n, \r or \r\n. A final terminator adds no empty row.
			while ((line = r.readLine()) != null) {
				retval.addElement(line);
			}
		} catch (IOException e) {
			throw (e);
		} finally {
			try {
				// Close errors are swallowed so they never replace the result or the original
				// exception.
				r.close();
			} catch (Exception e) {
			}
		}

		return (retval);
	}

	/**
	 * Liefert Inhalt einer Datei in einem Vector von Strings zurueck
	 * @param file File-Objekt
	 * @return Vector von String
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static Vector<String> getFileContentRows(File file)
			throws FileNotFoundException, IOException {
		Vector<String> retval = new Vector<String>(10);
		BufferedReader r = null;

		try {
			r = new BufferedReader(new FileReader(file));
			String line = null;

			while ((line = r.readLine()) != null) {
				retval.addElement(line);
			}
		} catch (FileNotFoundException e) {
			throw (e);
		} catch (IOException e) {
			throw (e);
		} finally {
			try {
				// If opening failed, r is still null. The exception this raises is swallowed, so
				// the FileNotFoundException is what the caller sees.
				r.close();
			} catch (Exception e) {
			}
		}

		return (retval);
	}

	/**
	 * Schreibt Inhalt eines Strings in eine Datei
	 * @param fileName Dateiname
	 * @param content Inhalt als String
	 * @throws IOException
	 */
	public static void setFileContent(String fileName, String content)
			throws IOException {
		File file = new File(fileName);
		byte buffer[] = new byte[16386];
		BufferedOutputStream out = null;

		try {
			out = new BufferedOutputStream(new FileOutputStream(file),
				buffer.length);
			// Encodes with the platform default charset and replaces any existing file.
			out.write(content.getBytes());
		} catch (IOException e) {
			throw (e);
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Schreibt Inhalt eines InputStreams in eine Datei
	 * @param fileName Dateiname
	 * @param in InputStream
	 * @throws IOException
	 */
	public static void setFileContent(String fileName, InputStream in)
			throws IOException {
		File file = new File(fileName);

		// Missing parent directories are created; a name without a directory has none. The mkdirs
		// result is not checked, so a failure surfaces when the file is opened.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		byte buffer[] = new byte[16386];
		int len = -1;
		BufferedOutputStream out = null;

		try {
			out = new BufferedOutputStream(new FileOutputStream(file),
				buffer.length);

			// The caller owns the input stream; it is read to the end but not closed here.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			throw (e);
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stellt ein Array von Objekten als Vector dar
	 * @param o Array von Objekten
	 * @return Vector von Objekten
	 */
	public static Vector arrayToVector(Object[] o) {
		Vector retval = new Vector(o.length);
		for (int i = 0; i < o.length; i++) {
			retval.addElement(o[i]);
		}
		return (retval);
	}

	/**
	 * Fuegt ein Array von Objekten in einen Vector ein
	 * @param vector Vector von Objekten, in den eingefuegt werden soll
	 * @param o Array von Objekten, das eingefuegt werden soll
	 */
	public static void arrayIntoVector(Vector vector, Object[] o) {
		for (int i = 0; i < o.length; i++) {
			vector.addElement(o[i]);
		}
	}

	/**
	 * Entfernt von dem Vector all alle Elemente aus dem Vector substract
	 * @param all Vector von Objekten (alle)
	 * @param substract Vector von Objekten (zu entfernende)
	 * @return Vector von Objekten
	 */
	public static Vector substractElements(Vector all, Vector substract) {
		Vector remaining = new Vector();
		Object allElement;
		Object substractElement;
		boolean insert = true;

		for (int i = 0; i < all.size(); i++) {
			allElement = all.elementAt(i);
			insert = true;

			for (int j = 0; j < substract.size(); j++) {
				substractElement = substract.elementAt(j);

				// Matching uses equals, so all must not hold null. Every duplicate in all that
				// matches is removed. The cost is all.size() times substract.size().
				if (allElement.equals(substractElement)) {
					insert = false;
					break;
				}
			}

			if (insert) {
				remaining.addElement(allElement);
			}
		}

		return (remaining);
	}

	/**
	 * Erzeugt ein Clone eines Properties-Objektes
	 * @param p Properties-Objekt
	 * @return SortableProperties-Objekt
	 */
	public static SortableProperties cloneProperties(Properties p) {
		SortableProperties s = new SortableProperties();
		// Keys and values are shared with p, not copied; defaults of p are copied as values.
		Enumeration e = p.propertyNames();
		Object key;

		while (e.hasMoreElements()) {
			key = e.nextElement();
			s.put(key, p.get(key) != null ? p.get(key) : p.getProperty((String) key));
		}

		return (s);
	}

	/**
	 * Erzeugt ein Clone eines Vector-Objektes mit Strings<br>
	 * Es wird auch noch jeder Vector String als neuer String
	 * gespeichert.
	 * @param v Vector von Strings
	 * @return Vector von Strings
	 */
	public static Vector<String> cloneStringVector(Vector<String> v) {
		Vector<String> retval = new Vector<String>(v.size());

		for (int i = 0; i < v.size(); i++) {
			retval.addElement(new String(v.elementAt(i)));
		}

		return (retval);
	}

	/**
	 * Gibt IP des Servers zurueck
	 * @return IP-Adressentext
	 */
	public static String getIP() {
		String IP = "127.0.0.1";

		try {
			// Falls back to the loopback text when the local host cannot be resolved.
			IP = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException ex) {
		}
		return (IP);
	}

	/**
	 * Gibt den Hostname der IP zurueck
	 * @param IP IP-Adressentext
	 * @return Hostname
	 */
	public static String getHostname(String IP) {
		try {
			// getHostName gives back the address text when reverse lookup fails. The input is
			// returned unchanged when the name cannot be resolved at all.
			return (InetAddress.getByName(IP).getHostName());
		} catch (UnknownHostException ex) {
			return (IP);
		}
	}

	/**
	 * Haengt alle Elemente des Vectors zueinander und benutzt das Seperator dazwischen.
	 * @param sep Seperator (z.B. Leerzeichen)
	 * @param vector Vector von Strings
	 * @return Vector als String
	 */
	public static String vectorAsString(String sep, Vector<String> vector) {
		StringBuffer buffer = new StringBuffer();

		for (String s : vector) {
			// The first element is recognised by the empty buffer, so an empty first element also
			// drops the next separator: ["", "a"] with "," gives "a".
			if (buffer.length() == 0) {
				buffer.append(s);
			} else {
				buffer.append(sep + s);
			}
		}

		return (buffer.toString());
	}

	/**
	 * Veraendert den Dateiort einer Datei
	 * @param file File-Objekt
	 * @param targetDirectory Zielverzeichnis einer Datei
	 * @return true->OK
	 */
	public static boolean mvFile(File file, File targetDirectory) {
		File newFile = new File(targetDirectory, file.getName());
		// renameTo reports failure only as false, for example when the target exists or lies on
		// another file system. The file keeps its name.
		return (file.renameTo(newFile));
	}

	/**
	 * Versucht aus einer unkorrekten Telefonnummer eines Ortsnetzes die richtige zu erzeugen.
	 * @param pre Ortsvorwahl (Format: 03413)
	 * @param telnum Telefonnummer
	 * @return Normalisierte Telefonnummer
	 */
	public static String normalizeTelnum(String pre, String telnum) {
		String receiver=telnum;
		// Keeps only digits, '+' and '|'. The '|' and any lone '+' go at the \D pass.
		receiver=receiver.replaceAll("[^\\+|\\d]*","");
		
		// Three or more leading zeros collapse to the international "00".
		receiver=receiver.replaceAll("^0{3,}", "00");
		
		// The rule with the trailing zero must run first: it drops a zero after the two-digit
		// code. Once pre is in front, the general rule no longer matches at the start.
		receiver=receiver.replaceAll("^00([1-9]{2})0", pre+"00$1");
		receiver=receiver.replaceAll("^00([1-9]{2})", pre+"00$1");
		
		// Not anchored, so a "+" with two digits is rewritten wherever it appears. Again the
		// zero-dropping form runs first.
		receiver=receiver.replaceAll("\\+([1-9]{2})0", pre+"00$1");
		receiver=receiver.replaceAll("\\+([1-9]{2})", pre+"00$1");
		
		receiver=receiver.replaceAll("\\D*","");

		// One leading zero, or a first digit other than zero followed by five or more digits, gets
		// pre in front. With pre "0341", "123 456" becomes "0341123456".
		receiver=receiver.replaceAll("^0([^0].*)", pre+"0$1");
		receiver=receiver.replaceAll("^([^0]\\d{5,})", pre+"$1");
		
		if(receiver.length()<=5)
			// less then the Vorwahl -> so this
			// must be a part of another number
			receiver=receiver.replaceAll("^"+pre+"0+", "");
		
		// After the \D pass only an empty result lacks a digit, so empty or digit-free input
		// returns "".
		if(!receiver.matches(".*\\d.*")) return("");

		return(receiver);
	}

	/**
	 * Verzeichnis loeschen
	 * @param dir Verzeichnis
	 * @return True->OK, False->Error
	 */
	public static boolean deleteDir(File dir) {
		// Wenn Datei dann kann man es gleich loeschen
		if (dir.isDirectory()) {
			String[] children = dir.list();

			for (int i = 0; i < children.length; i++) {
				// Stops at the first child that cannot be deleted. It returns false and leaves the
				// remaining entries and this directory in place.
				boolean success = deleteDir(new File(dir, children[i]));

				if (!success) {
					return (false);
				}
			}
		}

		// Und zum Schluss entfernt man das Verzeichnis (leer natuerlich)
		return (dir.delete());
	}
}
