/*
 * Checks that every AuthValidater check returns false while no licence is loaded, and that
 * loadLicense refuses both a missing path and two files whose contents are not licences.
 * DecryptUtil.decrypy must return null for those same two strings.
 */
package com.gardaza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gardaza.itextpdf.text.pdf.security.auth.AuthValidater;
import com.gardaza.itextpdf.text.pdf.security.auth.DecryptUtil;

/** Without /auth/auth.lic every licence check refuses; a file that is not a licence is refused. */
public class LicenceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void withoutALicenceEveryCheckRefuses() throws Exception {
		assertFalse(AuthValidater.validateLic());
		assertFalse(AuthValidater.validateIp());
		assertFalse(AuthValidater.validateMac());
		assertFalse(AuthValidater.validateDate("CLD-0001", "0"));
		assertFalse(AuthValidater.validateNum("CLD-0001", "0", 1));
		assertFalse(AuthValidater.isTestModel("CLD-0001", "0"));
		assertFalse(AuthValidater.validateAll("CLD-0001", "0"));

		// A name inside the empty temporary folder, so the file never exists.
		assertFalse(AuthValidater.loadLicense(new File(tmp.getRoot(), "missing.lic").getPath()));
		for (String content : new String[] { "no separator", "0011_aabbcc" }) {
			// Each string is written to a new file of its own, so loadLicense reads real bytes
			// rather than a missing path.
			File file = tmp.newFile();
			FileOutputStream out = new FileOutputStream(file);
			out.write(content.getBytes());
			out.close();
			assertFalse(content, AuthValidater.loadLicense(file.getPath()));
			assertNull(DecryptUtil.decrypy(content));
		}
		// Checked again after the refused loads, so a failed load must leave the licence state
		// unloaded.
		assertFalse(AuthValidater.validateLic());
	}
}
