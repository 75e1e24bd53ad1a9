/*
 * Creates, reads, exports and deletes the SAML service provider's certificate, stored as a row of
 * SamlSPCertificate. generateCertificate inserts a row without removing earlier ones, and
 * clearSPCertificate deletes every row. checkForCertificateExists reads one column through
 * DataAccessUtil. writeCertToFile and getCertificateAttributes decode the Base64 certificate it
 * returns. Each database call opens its own connection.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * The SAML service provider's certificate, kept in the database (SamlSPCertificate) with its
 * private key, both in Base64 of their encoded form.
 */
public class SDPSamlUtil {

	private static final SDPSamlUtil INSTANCE = new SDPSamlUtil();
	private static final String CERTIFICATE_TABLE = "SamlSPCertificate";

	public static SDPSamlUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The value of the stored certificate that the getter names (getCertificateContent: the
	 * certificate, Base64 of its DER), or null when no certificate is stored.
	 */
	public String checkForCertificateExists(String getterName) throws Exception {
		// Any name loses its first three characters and is upper-cased in the English locale, so
		// getCertificateContent becomes CERTIFICATECONTENT whatever the default locale.
		String columnName = getterName.substring("get".length()).toUpperCase(Locale.ENGLISH);
		SelectQuery query = new SelectQueryImpl(Table.getTable(CERTIFICATE_TABLE));
		query.addSelectColumn(Column.getColumn(CERTIFICATE_TABLE, columnName));
		// An empty table leaves no Row for it, so the result is null; only the one column is
		// selected.
		Row row = DataAccessUtil.getInstance().get(query).getRow(CERTIFICATE_TABLE);
		return row == null ? null : row.getString(columnName);
	}

	public JSONObject getCertificateAttributes(String certificateContent) throws Exception {
		// Bad Base64 throws IllegalArgumentException before the certificate is parsed.
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificateContent)));
		// Only the signature algorithm is reported, such as SHA256withRSA for certificates made by
		// generateCertificate.
		return new JSONObject().put("sigAlgName", certificate.getSigAlgName());
	}

	public void clearSPCertificate() throws Exception {
		try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
			statement.executeUpdate("DELETE FROM SamlSPCertificate");
		}
	}

	/**
	 * Stores a new RSA key pair and its self-signed SHA256withRSA certificate.
	 */
	public void generateCertificate() throws Exception {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		X500Name subject = new X500Name("CN=SAML Service Provider");
		Instant now = Instant.now();
		// Issuer and subject are the same name, so the certificate is self-signed. The serial is
		// the current epoch milliseconds, and validity runs from now for 3650 days.
		byte[] certificate = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now.toEpochMilli()), Date.from(now),
				Date.from(now.plus(3650, ChronoUnit.DAYS)), subject, keyPair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement("INSERT INTO SamlSPCertificate (CERTIFICATECONTENT, PRIVATEKEY) VALUES (?, ?)")) {
			statement.setString(1, Base64.getEncoder().encodeToString(certificate));
			// The private key is stored in its encoded form, which is PKCS#8 for JDK RSA keys.
			statement.setString(2, Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
			statement.executeUpdate();
		}
	}

	/**
	 * Writes the stored certificate to the file as PEM, making the missing folders.
	 */
	public void writeCertToFile(String filePath) throws Exception {
		// With no stored certificate, null reaches decode, which throws before any file is
		// touched.
		byte[] certificate = Base64.getDecoder().decode(checkForCertificateExists("getCertificateContent"));
		Path path = Paths.get(filePath);
		// getParent is null for a bare file name, so filePath must include a folder.
		Files.createDirectories(path.getParent());
		// The MIME encoder wraps lines at 64 characters with \n and adds no final separator, hence
		// the newline before the END line; an existing file is replaced.
		Files.writeString(path, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate)
				+ "\n-----END CERTIFICATE-----\n");
	}

	private Connection getConnection() throws Exception {
		return ConnectionUtil.getConnection(PersistenceInitializer.getConfigurationValue("DBName"));
	}
}
