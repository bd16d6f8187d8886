/*
 * Checks a software license with the license library's LicenseManager. The constructor builds
 * parameter objects that name a public keystore file, use the subject as both license subject and
 * key alias, supply fixed passwords and point at a preferences node for this package. It hands
 * them to one LicenseManager. checkInstall installs a license file when it exists, and isLicensed
 * and getLicenseContent both verify the installed license. main verifies first, then installs
 * license.lic and verifies again, exiting with status 1 on failure.
 */
package de.fenletec.ito.common.license;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.prefs.Preferences;

/**
 * Standalone main class for the LICENCE tool.
 * Read license.lic on startup. If no license is found
 * or is expired, an error is printed and the program exits.
 */

public class lictool {
	public static final String KEYSTORE_STORE_PWD = "<keystore-store-password>";
	public static final String KEYSTORE_KEY_PWD   = "<key-password>";
	public static final String CIPHER_KEY_PWD     = "<key-password>";

	private final LicenseParam licenceParam;
	private final LicenseManager lm;

	/**
	 * keystore_resource is a file path reopened on each getStream call, so a missing file surfaces
	 * as FileNotFoundException from the FileInputStream constructor.
	 */
	public lictool(final String keystore_resource, final String subject) {
		final KeyStoreParam publicKeyStoreParam = new KeyStoreParam() {
			public InputStream getStream() throws IOException {
				InputStream in = new FileInputStream(keystore_resource);
				if (in == null)
					throw new FileNotFoundException(keystore_resource);
				return in;
			}

			public String getAlias() {
				return subject;
			}

			public String getStorePwd() {
				return KEYSTORE_STORE_PWD;
			}

			public String getKeyPwd() {
				return null;
			}
		};

		final CipherParam cipherParam = new CipherParam() {
			public String getKeyPwd() {
				return CIPHER_KEY_PWD;
			}
		};

		licenceParam = new LicenseParam() {

			public String getSubject() {
				return subject;
			}

			public Preferences getPreferences() {
				// The installed license is kept under this package's user preferences node, so an
				// install in one run is seen by verify in a later run.
				return Preferences.userNodeForPackage(lictool.class);
			}

			public KeyStoreParam getKeyStoreParam() {
				return publicKeyStoreParam;
			}

			public CipherParam getCipherParam() {
				return cipherParam;
			}
		};
		lm = new LicenseManager(licenceParam);
	}

	@Override
	protected void finalize() throws Throwable {
	}

	/**
	 * Does nothing when the file is absent; install can throw when the file does not hold a valid
	 * license.
	 */
	public void checkInstall(String s) throws Exception {
		File licenseFile = new File(s);
		if (licenseFile.exists())
			lm.install(licenseFile);
	}

	/**
	 * Any exception from verify, such as no license installed or an expired one, maps to false.
	 */
	public boolean isLicensed() {
		try {
			lm.verify();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Unlike isLicensed, this lets verification failures propagate to the caller.
	 */
	public LicenseContent getLicenseContent() throws Exception {
		LicenseContent content = (LicenseContent) lm.verify();
		return content;
	}

	public static void main(String[] args) {
        // create test instance from the keystore file and the license subject
		lictool l = new lictool("public_keystore", "tdsalarmhandler");
		if (!l.isLicensed()) {
			// check if there is a license file
			try {
				l.checkInstall("license.lic");
				// Verifying again confirms the license just installed; when license.lic is
				// missing, nothing was installed and the program exits here with status 1.
				if (l.isLicensed() == false) {
					System.err.println("No valid license found!");
					System.exit(1);
				}
			} catch (Exception ex) {
				System.err.println("No valid license found!");
				ex.printStackTrace(System.err);
				System.exit(1);
			}
		}
	}
}
