package mil.peldaren.usace.mvn.evangeline;

/**
 * Decodes the Base64 text of a metadata thumbnail; line breaks in the text are allowed.
 */
public class Base64 {

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
