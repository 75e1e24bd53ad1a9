/*
 * Follows the certificate from none, to a generated one with the expected algorithm, to a PEM file
 * that parses back to the stored DER bytes, and back to none after clearing.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.tools.TestServerHome;

class SDPSamlUtilTest {

	@Test
	void generatedCertificateIsSha256WithRsaAndWrittenAsPem() throws Exception {
		TestServerHome.create();
		SDPSamlUtil samlUtil = SDPSamlUtil.getInstance();
		assertNull(samlUtil.checkForCertificateExists("getCertificateContent"));

		samlUtil.generateCertificate();
		String content = samlUtil.checkForCertificateExists("getCertificateContent");
		assertEquals("SHA256withRSA", samlUtil.getCertificateAttributes(content).getString("sigAlgName"));

		// The handler's path: the folder does not exist beforehand.
		Path file = TestServerHome.HOME.resolve("bin/../conf/SamlCertUpgrade/sdp_public_new.cer");
		samlUtil.writeCertToFile(file.toString());
		try (InputStream in = Files.newInputStream(file)) {
			// Equal DER bytes show the file holds exactly the stored certificate.
			assertArrayEquals(Base64.getDecoder().decode(content), CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
		}

		// Clearing deletes the row, so the lookup gives null again.
		samlUtil.clearSPCertificate();
		assertNull(samlUtil.checkForCertificateExists("getCertificateContent"));
	}
}
