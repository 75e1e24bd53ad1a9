/*
 * Switches an installed, stopped application into FIPS mode from the console by overriding the
 * phases of DefaultFIPSHandler. init checks server state and consent, then loads the Bouncy Castle
 * FIPS jars and registers their provider. preHandle refuses to continue unless the database, the
 * HTTPS connector, default passwords, the UEM integration and the SNMP v3 credentials qualify.
 * configureJRE edits wrapper settings and converts keystores to BCFKS, configureDB changes the
 * read-only database user's password setup, and postHandle writes an HA marker, migrates the SAML
 * SP certificate and rewrites the run script. Any failed check stops the run by throwing
 * RuntimeException. The static edition flags and a static deferred-task list carry state between
 * phases, so the server.xml keystore work queued in preHandle only happens if configureJRE runs
 * afterwards.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;
import com.zoho.mickey.fips.DefaultFIPSHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handler for the FIPS configuration script.
 */
public class CommonFIPSHandler extends DefaultFIPSHandler {
	
	private static final Logger LOGGER = Logger.getLogger(CommonFIPSHandler.class.getName());
	
	/**
	 * These three names serve both as attribute names on the server.xml Connector element and as
	 * keys in the map that readServerXMLFile returns.
	 */
	private static final String KEYSTORE_FILE = "keystoreFile";
	private static final String KEYSTORE_PASS = "keystorePass";
	private static final String KEYSTORE_TYPE = "keystoreType";
	/**
	 * File name of the UEM channel keystore, used both as the FILENAME value searched in
	 * CustomTrustStore and as the last segment of the keystore path on disk.
	 */
	private static final String UEM_KEYSTORE = "DCAPIChannel.keystore";
	/**
	 * Set once in the static block from Wield and compared by exact string in the switch there.
	 */
	private static final String PRODUCT_NAME; 
	/**
	 * True only for the asset edition; it changes the UEM keystore path, the minimum UEM build and
	 * whether the guest password is checked.
	 */
	private static boolean isAssetBuild = false;
	/**
	 * Filled by registerDeferredTask during preHandle and run in order by executeDeferredTasks in
	 * configureJRE; entries are only added and iterated here, and the list is static, so it is
	 * shared by every instance.
	 */
	private static final List<Runnable> DEFERRED_TASKS = new ArrayList<>();
	/**
	 * Set together with exactly one of isMSP or isSCP; getUserConsent reads these only to choose
	 * the backup help link.
	 */
	private static boolean isMSPOrSCP = false;
	private static boolean isMSP = false;
	private static boolean isSCP = false;
	
	static {
		// Reads the product name once per class load and maps the three recognised names to the
		// edition flags; any other name leaves every flag false, which is treated as the default
		// edition.
		Wield wield = Wield.getInstance();
		String homeDir = SDDataManager.getInstance().getRootDir();
		wield.validateInvoke("License Agreement",homeDir,false,"lib",true );
		PRODUCT_NAME = wield.getProductName();
		switch (PRODUCT_NAME) {
			case "AdventNet CalvoDex AssetExplorer" -> isAssetBuild = true;
			case "AdventNet CalvoDex ServiceDesk Plus - MSP" -> {
				isMSPOrSCP = true;
				isMSP = true;
			}
			case "AdventNet CalvoDex SupportCenter Plus" -> {
				isMSPOrSCP = true;
				isSCP = true;
			}
		}
	}
	
	/**
	 * Order matters here: cold start and server state are rejected before the console prompt,
	 * consent comes before any base-class initialisation, and the FIPS provider is loaded last.
	 * Each showErrorMessage call throws, so the method stops at the first failure.
	 */
	@Override
	public void init(boolean isColdStart) throws Exception {
		if (isColdStart) {
			String errorMsg = "FIPS not supported in Cold Start.";
			String solution = "Start and stop the application once before running the FIPS script.";
			showErrorMessage(errorMsg, solution);
		}
		validateServerStatus();
		// showMessage with isExit true throws, so a refusal or an unreadable answer ends init here
		// even though the message is tagged INFO.
		if (!getUserConsent()) {
			showMessage("User has not given consent to proceed with FIPS Configuration", null, "INFO", true);
		}
		try {
			super.init(isColdStart);
			PersistenceInitializer.loadModule("Authorization");
			PersistenceInitializer.loadModule("Asset");
			PersistenceInitializer.loadModule("CustomView");
		} 
		catch (Exception e) {
			// Walks e, e.getCause(), e.getCause().getCause() and so on until null, and keeps the
			// first SSLHandshakeException in that chain, so a handshake failure wrapped several
			// levels deep is still recognised.
			Optional<Throwable> sslException = Stream.iterate(e, element -> element != null, Throwable::getCause)
							.filter(element -> element instanceof SSLHandshakeException)
							.findFirst();
			if (sslException.isPresent()) {
				// Both recognised messages end in showErrorMessage, which throws its own
				// RuntimeException, so the original exception is rethrown below only for unmatched
				// messages or non-SSL failures.
				if (sslException.get().getMessage().contains("PKIX path building failed")) {
					String errorMsg = "PKIX Path Building Failed due to Untrusted Certificate. ";
					String solution = "Kindly install a Valid SSL Certificate in the Database (or) " +
							"Manually add the untrusted certificate to application's truststore ( Refer : https://help.docs.example/configurations/general/generate-self-signed-certificate.html )  ";
					showErrorMessage(errorMsg, solution);
				} 
				else if (sslException.get().getMessage().contains("Failed to validate the server name")) {
					String errorMsg = "Failed to validate the server name in SSL Handshake. ";
					String solution = "Kindly configure a hostname which is compliant with subject alternative name of the SSL certificate presented by database server";
					showErrorMessage(errorMsg, solution);				
				}
			}
			throw e;
		}
		
		// Only a bundled PostgreSQL passes here; other database names skip this check and are
		// validated in preHandle.
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		if (dbName.equalsIgnoreCase("postgres")) {
			if (!RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {	
				String errorMsg = "FIPS not supported with External PostgreSQL";
				String solution = "Please migrate the application DB to SQL Server or bundled PostgreSQL for FIPS mode. " +
						"Admin Guide : https://help.docs.example/database-migration-tool ";
				showErrorMessage(errorMsg, solution);
			}
		} 
		// Must run after the checks above so the provider is registered only when the run is
		// allowed to continue; convertToBCFKS later depends on the BCFIPS provider this loads.
		loadFipsJars();
	}
	
	/**
	 * Runs the base JRE setup, then the wrapper edit, then the truststore conversions, then the
	 * deferred server.xml conversion queued during preHandle; the conversions need the BCFIPS
	 * provider registered in init.
	 */
	@Override
	public void configureJRE() {
		super.configureJRE();
		updateWrapperConfig();
		handleOtherKeystores();
		executeDeferredTasks();
	}
	
	/**
	 * Only the Windows wrapper is changed: the FIPS wrapper fragment is copied into conf and
	 * wrapper.conf gets an include line for it.
	 */
	private void updateWrapperConfig(){
		String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);

		if(osName.contains("windows")) {
			try {
				// Files.copy without REPLACE_EXISTING fails when conf/common_fips_wrapper.conf
				// already exists, so a repeat run stops here before the include line can be
				// appended twice.
				Files.copy(Paths.get(serverHome + File.separator + "tools/fips/conf/common_fips_wrapper.conf")
						, Paths.get(serverHome + File.separator + "conf/common_fips_wrapper.conf"));
			} catch (Exception e) {
				logAndThrowException(e,"Error while copying common_fips_wrapper.conf");
			}

			Path file = Paths.get(serverHome, "conf", "wrapper.conf");
			// The leading newline keeps the include on its own line even when wrapper.conf does
			// not end with a line break.
			String lineToAppend = "\n#include ../conf/common_fips_wrapper.conf";
			try {
				Files.write(file, lineToAppend.getBytes(), StandardOpenOption.APPEND);
				logAndPrintMessage("Appended the line to include common_fips_wrapper.conf in wrapper.conf", Level.INFO);
			} catch (Exception e) {
				logAndThrowException(e,"Error while updating wrapper.conf");
			}
		} 
		else {
			LOGGER.log(Level.INFO, "wrapper is not available for non-windows OS hence skipping update wrapper config");
		}
	}
	
	/**
	 * Replaces the SAML Service Provider certificate only when one exists and its signature
	 * algorithm is not SHA256withRSA. For example, a SHA1withRSA certificate is cleared, a new one
	 * is generated and written under conf/SamlCertUpgrade, and a non-exiting warning tells the
	 * admin to upload it to the Identity Provider. Every exception is logged and swallowed, so
	 * postHandle continues to the run-script update.
	 */
	public void handleSamlCertMigration() {
	    LOGGER.log(Level.INFO, "handleSamlCertMigration: enter");
	    try {
	        SDPSamlUtil samlUtil = SDPSamlUtil.getInstance();
	        String samlCert = samlUtil.checkForCertificateExists("getCertificateContent");
	        
	        if (samlCert == null || samlCert.isEmpty()) {
	            LOGGER.log(Level.INFO, "handleSamlCertMigration: SAML certificate is not present. Hence returning...");
	            return;
	        }
	        
	        String sigAlgName = samlUtil.getCertificateAttributes(samlCert)
	                                    .getString("sigAlgName");
	        if ("SHA256withRSA".equals(sigAlgName)) {
	            //Indicates saml already in SHA256 & no migration is needed
	            LOGGER.log(Level.INFO, "handleSamlCertMigration: SAML algorithm is already in SHA256. Hence returning...");
	            return;
	        }
	        
	        LOGGER.log(Level.INFO, "handleSamlCertMigration: SAML cert is present with algorithm: " + sigAlgName);
	        
	        // Clear old saml cert
	        samlUtil.clearSPCertificate();
	        LOGGER.log(Level.INFO, "handleSamlCertMigration: Cleared old saml certificate");
	        
	        // Generate new saml certificate
	        samlUtil.generateCertificate();
	        LOGGER.log(Level.INFO, "handleSamlCertMigration: Generated new saml certificate");
	        
	        // Built from user.dir plus "..", so the file lands in conf only when the process runs
	        // from a directory one level below the server home.
	        String filePath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator+"SamlCertUpgrade"+ File.separator + "sdp_public_new.cer";
	        samlUtil.writeCertToFile(filePath);
	        LOGGER.log(Level.INFO, "handleSamlCertMigration: wrote SAML certificate in " + filePath);
	        
	        String message = "SAML Service Provider certificate algorithm has been updated. "
	                + "SAML login/logout functionality may be affected.\n\n"
	                + "Upload the certificate from " + filePath + " to your Identity Provider to restore SAML functionality.";
	        showMessage(message, null, "Warning", false);
	    } 
	    
	    catch (Exception e) {
	        LOGGER.log(Level.SEVERE, "handleSamlCertMigration: Exception occurred: " + e.getMessage(), e);
	    }
	    
	    LOGGER.log(Level.INFO, "handleSamlCertMigration: Completed. Returning...");
	}
	
	/**
	 * Checks run in a fixed order and the first failing one throws, so later checks (HTTPS, UEM,
	 * remote servers, SNMP) are skipped once an earlier one fails.
	 */
	@Override
	public void preHandle() {
		super.preHandle();
		LOGGER.log(Level.INFO, "In Pre-handling method");
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		if ("mssql".equals(dbName)) {	
			String dbUrl = dbProps.getProperty("url");
			// Logged at FINE so the connection URL reaches the log file but is not printed to the
			// console.
			logAndPrintMessage(dbUrl, Level.FINE);
			// Both flags must be present, compared case-insensitively; for example a URL with
			// encrypt=true but trustServerCertificate=true is rejected.
			if (!dbUrl.toLowerCase().contains("encrypt=true") || !dbUrl.toLowerCase().contains("trustservercertificate=false")) {
				String error = "FIPS configuration failed. FIPS not supported for SQL server without SSL";
				String solution = "Enable SSL in SQL SERVER and perform the FIPS configuration";							
				showErrorMessage(error, solution);				
			}
		}
		else if ("postgres".equals(dbName)) {	
			String password = dbProps.getProperty("password");
			String username = dbProps.getProperty("username");
			// A 15-character password fails and 16 passes; the user name is included in the
			// message so the admin knows which account to change.
			if (password.length() < 16) {
				showErrorMessage("Password of postgres database user "+username+" is less than 16 characters.", "Update the password to be " +
						"more than or equal to 16 characters using changeDBPassword to make it FIPS compatible and run the script again.");
			}
		}
		verifyDefaultUserPwdReset();
		verifyTomcatForHttps();
		checkIfUEMIsCompatible();
		messageForRemoteServers();
		try {
			// showMessage with isExit true throws a RuntimeException, which the catch below then
			// wraps again through logAndThrowException, so the abort surfaces with the outer
			// message.
			if (hasFipsRestrictedSnmpV3Credentials()){
				showMessage("FIPS conversion stopped due to restricted algorithms in SNMP v3 credentials.", 
						"Some credentials use encryption or authentication algorithms that are not supported in the FIPS mode (DES, MD5, SHA). "
						+ "Update or delete the credentials under Admin > Credentials Library. Know more: "
						+ "https://help.docs.example/configurations/discovery/config-credentials-snmpv3.html", 
						"Unsupported protocols in SNMP V3 credentials", true);
			}
		}
		catch (Exception e) {
			logAndThrowException(e, "Exception while checking for FIPS restricted SNMP V3 credentials");
		}
	}
	
	/**
	 * The HA marker and SAML migration run first; an exception from createTouchFileForHA is
	 * rethrown and skips the run-script update, while handleSamlCertMigration never throws.
	 */
	public void postHandle() {
		try {
			createTouchFileForHA();
			handleSamlCertMigration();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		includeFipsChangesInRunScript();
	}
	
	/**
	 * Copies every entry of an existing keystore into a new BCFKS store from the BCFIPS provider,
	 * reusing the store password as each key's password. Missing files and stores already of type
	 * BCFKS are skipped. The output replaces the extension with .keystore, so conf/server.pfx
	 * becomes conf/server.keystore beside the original, while a file already named .keystore or
	 * with no dot is overwritten in place.
	 */
	private void convertToBCFKS(String keystoreFilePath, char[] password) throws Exception {
		logAndPrintMessage("Converting keystore to BCFKS: " + keystoreFilePath, Level.INFO);
		File file = new File(keystoreFilePath);
		if(!file.exists()) {
			logAndPrintMessage("Keystore file not found: " + keystoreFilePath + " ,Ignoring this file for bcfks conversion.", Level.INFO);
			return;
		}
		// KeyStore.getInstance(File, char[]) detects the store type from the file contents, so JKS
		// and PKCS12 sources are both accepted.
		KeyStore sourceKeyStore = KeyStore.getInstance(file, password);
		if(sourceKeyStore.getType().equalsIgnoreCase("bcfks")) {
			logAndPrintMessage("Keystore Already in BCFKS format: " + keystoreFilePath + " , hence ignore this file", Level.INFO);
			return;
		}
		KeyStore bcfksKeyStore = KeyStore.getInstance("BCFKS", "BCFIPS");
		// Loading with a null stream creates an empty store that the loop then fills.
		bcfksKeyStore.load(null, password);
		Enumeration<String> aliases = sourceKeyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			logAndPrintMessage("Processing alias: " + alias, Level.INFO);
			Certificate[] chain = sourceKeyStore.getCertificateChain(alias);
			// Trusted-certificate entries have no chain, so their single certificate is wrapped in
			// a one-element array to let the checks below handle both entry kinds alike.
			if (chain == null) {
				Certificate cert = sourceKeyStore.getCertificate(alias);
				chain = new Certificate[]{cert};
			}
			if (sourceKeyStore.isKeyEntry(alias)) {
				Key key = sourceKeyStore.getKey(alias, password);
				if (key != null && chain.length > 0) {
					bcfksKeyStore.setKeyEntry(alias, key, password, chain);
					logAndPrintMessage("Migrated key entry for alias: " + alias, Level.INFO);
				} else {
					logAndPrintMessage("Skipping invalid key entry for alias: " + alias + " (null key or chain)", Level.INFO);
				}
			} else if (sourceKeyStore.isCertificateEntry(alias) && chain.length > 0) {
				bcfksKeyStore.setCertificateEntry(alias, chain[0]);
				logAndPrintMessage("Migrated cert entry for alias: " + alias, Level.INFO);
			} else {
				logAndPrintMessage("Skipping unrecognized entry for alias: " + alias, Level.INFO);
			}
		}
		String targetFilePath = file.getAbsolutePath();
		// Takes the text from the last dot onward, so for server.pfx the extension is ".pfx" and
		// the target is rewritten; for x.keystore it equals ".keystore" and the original path is
		// kept.
		if(file.getName().contains(".") && !".keystore".equals(file.getName().substring(file.getName().lastIndexOf(".")))) {
			targetFilePath = keystoreFilePath.substring(0, keystoreFilePath.lastIndexOf('.')) + ".keystore";
		}
		try (FileOutputStream fos = new FileOutputStream(targetFilePath)) {
			bcfksKeyStore.store(fos, password);
		}
		logAndPrintMessage("Successfully converted keystore to BCFKS: " + targetFilePath, Level.INFO);
	}
	
	/**
	 * Builds a class loader over every .jar in tools/fips/lib, makes it the thread's context
	 * loader, and instantiates the Bouncy Castle FIPS provider through it by reflection.
	 * Security.addProvider appends the provider at the lowest priority. If the directory is
	 * missing the run stops; if listFiles returns null nothing is registered.
	 */
	private void loadFipsJars() throws Exception {
		String fipsLibPath = serverHome + File.separator + "tools" + File.separator + "fips" + File.separator + "lib";
		File fipsLibDir = new File(fipsLibPath);
		if (!fipsLibDir.exists() || !fipsLibDir.isDirectory()) {
			logAndThrowException(new FileNotFoundException("FIPS library directory not found: " + fipsLibPath), "FIPS library directory not found");
		}
		File[] jarFiles = fipsLibDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
		if (jarFiles != null) {
			URL[] jarUrls = new URL[jarFiles.length];
			int i=0;
			for (File jarFile : jarFiles) {
				URL jarUrl = jarFile.toURI().toURL();
				jarUrls[i++] = jarUrl;
			}
			// The system class loader is the parent, so a provider class found on the normal
			// classpath is loaded from there before the FIPS jars.
			URLClassLoader classLoader = new URLClassLoader(jarUrls, ClassLoader.getSystemClassLoader());
			Thread.currentThread().setContextClassLoader(classLoader);
			
			Class<?> providerClass = Class.forName(
					"org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider", true, classLoader);
			Provider provider = (Provider) providerClass.getConstructor().newInstance();
			Security.addProvider(provider);
		}
	}
	
	/**
	 * Always throws; callers use it as a terminal step, and the RuntimeException carries errorMsg
	 * with the original exception as cause.
	 */
	private void logAndThrowException(Exception e, String errorMsg) {
		LOGGER.log(Level.SEVERE, errorMsg, e);
		throw new RuntimeException(errorMsg, e);
	}
	
	/**
	 * FINE messages go only to the log; every other level is also printed to the console.
	 */
	private void logAndPrintMessage(String message, Level level) {
		LOGGER.log(level, message);
		if(!level.equals(Level.FINE)) {
			ConsoleOut.println(message);
		}
	}
	
	private void showErrorMessage(String error, String solution) {
		showMessage(error, solution, "Error", true);
	}
	
	
	/**
	 * Prints the message in a banner; when isExit is true it throws RuntimeException, which is how
	 * each failed check stops the FIPS run.
	 */
	private void showMessage(String message, String solution, String type, boolean isExit) {
		logAndPrintMessage("\n\n*******************************************", Level.INFO);
		logAndPrintMessage(type.toUpperCase() + ": " + message, Level.INFO);
		if(solution!=null) {
			logAndPrintMessage("SOLUTION: " + solution, Level.INFO);
		}
		logAndPrintMessage("*******************************************\n", Level.INFO);
		if(isExit) {
			throw new RuntimeException("Exiting the configureFIPS script. Cause : "+message);
		}
	}
	
	/**
	 * Returns the keystore file, decrypted password and keystore type from the first Connector
	 * whose scheme is https, plus "isHTTPS" as "true" or "false". When no https connector exists,
	 * only the isHTTPS key is set, so the keystore keys are absent and get returns null for them.
	 */
	private HashMap<String, String> readServerXMLFile() throws Exception {
		HashMap<String, String> serverXMLProperties = new HashMap<>();
		try {
			Boolean isHTTPS=false;
			String serverXMLPath = SDDataManager.getInstance().getConfDir()+"server.xml";
			File f = new File(serverXMLPath);
			DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
			Document document = docBuilder.parse(f);
			// The AES-256 implementation is installed before decrypting so that CryptoUtil.decrypt
			// reads the keystorePass attribute with it.
			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
			Element rootElement = document.getDocumentElement();
			NodeList connectorList = rootElement.getElementsByTagName("Connector");
			for(int i=0;i<connectorList.getLength();i++){
				Element connectorElement = (Element) connectorList.item(i);
				if(!connectorElement.getAttribute("scheme").equals("https")){
					continue;
				}
				isHTTPS=true;
				serverXMLProperties.put(KEYSTORE_FILE, connectorElement.getAttribute(KEYSTORE_FILE));
				serverXMLProperties.put(KEYSTORE_PASS, CryptoUtil.decrypt(connectorElement.getAttribute(KEYSTORE_PASS)));
				serverXMLProperties.put(KEYSTORE_TYPE, connectorElement.getAttribute(KEYSTORE_TYPE));
				break;
			}
			serverXMLProperties.put("isHTTPS", String.valueOf(isHTTPS));
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred when reading server.xml file for SSL certificate entries! : {0}", e.getMessage());
			throw e; 
		}
		return serverXMLProperties;
	}

    /**
     * Points every https Connector at the new keystore path, stores the password re-encrypted with
     * AES-256, and drops keystoreType so no explicit type stays on the connector. The edited DOM
     * is written back over server.xml with indentation.
     */
    private void updateServerXMLFile(String keystorePath, String keystorePassword) throws Exception {		
		String serverXMLPath = Paths.get(SDDataManager.getInstance().getConfDir(), "server.xml").toString();
		DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
		Document document = docBuilder.parse(new File(serverXMLPath));
		CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
		Element rootElement = document.getDocumentElement();
		NodeList connectorList = rootElement.getElementsByTagName("Connector");
		for (int i=0;i<connectorList.getLength();i++) {
			Element connectorElement = (Element) connectorList.item(i);
			if(!"https".equals(connectorElement.getAttribute("scheme"))){
				continue;
			}
			connectorElement.setAttribute(KEYSTORE_FILE, keystorePath);
			connectorElement.setAttribute(KEYSTORE_PASS, CryptoUtil.encrypt(keystorePassword));
			connectorElement.removeAttribute(KEYSTORE_TYPE);
		}
		TransformerFactory fac = TransformerFactory.newInstance();
		// Empty values for these two properties block access to external DTDs and stylesheets
		// during the transform.
		fac.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
		fac.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
		Transformer trans = fac.newTransformer();
		trans.setOutputProperty("indent", "yes");
		Path filePath = Paths.get(serverXMLPath);
        try (FileWriter writer = new FileWriter(filePath.toFile())) {
            DOMSource domSource = new DOMSource(rootElement);
            StreamResult streamResult = new StreamResult(writer);
            trans.transform(domSource, streamResult);
        }
	}
	
	/**
	 * On Windows writes an encrypt_share properties file with a shareName key under the root
	 * directory, only if it is absent, so an existing file is left untouched; other systems only
	 * log.
	 */
	private void createTouchFileForHA() throws Exception {
		// This check is case-sensitive against "Windows", unlike the lowercased checks used
		// elsewhere in this class.
		if (System.getProperty("os.name").indexOf("Windows") != -1) { 
			String filePath = SDDataManager.getInstance().getRootDir() + "encrypt_share"; 
			File encryptShare = new File(filePath);
			if (!encryptShare.exists()) {
				Properties haProp = new Properties();
				try (OutputStream output = Files.newOutputStream(encryptShare.toPath())) {		 
					haProp.setProperty("shareName", "CalvoDex");
					haProp.store(output, "");
					LOGGER.log(Level.INFO, "encrypt_share file created successfully");
				} catch (Exception ex) {
					logAndThrowException(ex,"Exception occurred when creating encrypt_share file for HA ");
				}
			}	
		} 
		else {
			LOGGER.log(Level.INFO, "HA is not supported for non-windows OS hence skipping touch file creation");
		}
	}
	
	/**
	 * Rewrites bin/run.bat or bin/run.sh so that, right after the first CLASS_PATH assignment,
	 * lib/fips jars are prepended to the class path and JAVA_OPTS gains the FIPS security
	 * properties file and the approved-only flag. The original is kept as run_original with the
	 * same extension. Any failure only prints a warning, because the FIPS changes are already
	 * applied by then.
	 */
	private void includeFipsChangesInRunScript() {
		LOGGER.log(Level.INFO, "Going to uncomment the FIPS related configurations in run.bat/run.sh file.");
		String binDir = SDDataManager.getInstance().getRootDir() + File.separator + "bin" + File.separator;
		String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
		String line;
		StringBuilder content = new StringBuilder();

		String fileExt = osName.contains("windows") ? ".bat" : ".sh";

		try {
			try (BufferedReader reader = new BufferedReader(new FileReader(binDir + "run"+fileExt))) {
				boolean isFipsConfigAppended=false;
				while ((line = reader.readLine()) != null) {
					content.append(line).append(System.lineSeparator());
					// Windows matches "set CLASS_PATH=" anywhere in a line while Linux and macOS
					// match lines starting with "CLASS_PATH="; the flag limits the insertion to
					// the first match. An OS name containing none of these gets the .sh file with
					// no lines added.
					if(line.contains("set CLASS_PATH=") && osName.contains("windows")&& !isFipsConfigAppended){
						content.append("set CLASS_PATH=%SERVER_HOME%\\lib\\fips\\*;%CLASS_PATH%").append(System.lineSeparator());
						content.append("set JAVA_OPTS=%JAVA_OPTS% -Djava.security.properties=../conf/fips.security -Dorg.bouncycastle.fips.approved_only=true -Dorg.bouncycastle.jsse.client.assumeOriginalHostName=true").append(System.lineSeparator());
						isFipsConfigAppended = true;
					}
					else if(line.startsWith("CLASS_PATH=") && (osName.contains("linux") || osName.contains("mac"))&& !isFipsConfigAppended) {
						content.append("CLASS_PATH=\"$SERVER_HOME/lib/fips/*:$CLASS_PATH\"").append(System.lineSeparator());
						content.append("JAVA_OPTS=\"$JAVA_OPTS -Djava.security.properties=../conf/fips.security -Dorg.bouncycastle.fips.approved_only=true -Dorg.bouncycastle.jsse.client.assumeOriginalHostName=true\"").append(System.lineSeparator());
						isFipsConfigAppended = true;
					}
				}
			}
			File originalFile = new File(binDir + "run"+fileExt);
			// Renaming fails and aborts the rewrite when the file cannot be moved, for example
			// when run_original already exists on a system where renameTo does not replace
			// existing files.
			if(!originalFile.renameTo(new File(binDir + "run_original"+fileExt))) {
				throw new RuntimeException("Error while renaming the original run.bat/run.sh file to run_original.bat/run_original.sh");
			}
			LOGGER.log(Level.INFO, "Renamed the original run.bat/run.sh file to run_original.bat/run_original.sh");
			try(BufferedWriter writer = new BufferedWriter(new FileWriter(binDir+"run"+fileExt))){
				writer.write(content.toString());
			}
		} 
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error while updating run.bat/run.sh file to include fips jars", e);
			String message = "FIPS Configuration Script executed Successfully.But could not update run.bat/run.sh file to include fips jars.\n Cause :  " + e.getMessage();
			String solution = "Please update the run.bat/run.sh file to include fips jars manually.";
			showMessage(message, solution, "Warning", false);
		}
	}
	
	/**
	 * The base database configuration runs first, then the read-only user is adjusted.
	 */
	@Override
	public void configureDB() {
		super.configureDB();
		modifyRoUserAlgo();
	}
	
	/**
	 * A read-only user password shorter than 16 characters is replaced through
	 * changePasswordForUser, its algorithm changed, and the new value stored encrypted under
	 * rodatasource.password in the DB configuration. A longer password keeps its value and only
	 * the algorithm changes. Any exception is logged and not rethrown, so configureDB continues.
	 */
	private void modifyRoUserAlgo() {
		LOGGER.log(Level.INFO, "Modifying ROUser's password algorithm");
		try {
			String userName = dbProps.getProperty("rodatasource.username");
			
			// The stored value is passed through the postgres password provider to obtain the
			// usable password before its length is checked.
			String password = PersistenceUtil.getDBPasswordProvider("postgres").getPassword(dbProps.getProperty("rodatasource.password"));
			if (password.length() < 16) {
				LOGGER.log(Level.INFO, "Password is less than 16 chars");
				PostgresDBAdapter dbAdapter = (PostgresDBAdapter)RelationalAPI.getInstance().getDBAdapter();
				String newPassword = changePasswordForUser("rouser", password, dbAdapter);
                modifyPostgresUserAlgorithm(userName, newPassword);
                PersistenceUtil.removeKeyInDBConf("rodatasource.password");
                PersistenceUtil.addKeyInDBConf("rodatasource.password", CryptoUtil.encrypt(newPassword));
                LOGGER.log(Level.INFO, "Successfully modified the password and algorithm");
			}
			else {
				modifyPostgresUserAlgorithm(userName, password);
				LOGGER.log(Level.INFO, "Successfully modified the algorithm alone");
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in modifyRoUserAlgo",e);
		}
		
	}
	
	/**
	 * When a "UEM Products" service is configured, calls its /dcapi/productMeta endpoint with the
	 * stored, decrypted access token and stops the run if the reported buildNumber is below the
	 * minimum. For https URLs the client uses the UEM keystore as both key and trust material.
	 * When no service row exists only a console line is printed.
	 */
	private void checkIfUEMIsCompatible() {		
		try {
			// Redirects are disabled, so a redirecting UEM server returns the redirect response
			// itself instead of being followed.
			RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(false).build();
			CloseableHttpClient httpClient = null;
			ConsoleOut.println("Checking if the integrated UEM is compatible........");
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceActionConfig"));
			sql.addSelectColumn(new Column("ServiceActionConfig", "PARAM_KEY"));
			sql.addSelectColumn(new Column("ServiceActionConfig", "PARAM_VALUE"));
			sql.addSelectColumn(new Column("Services", "SERVICENAME"));
			sql.addSelectColumn(new Column("ServiceAction", "SERVICEACTIONID"));
			sql.addSelectColumn(new Column("ServiceActionConfig", "SERVICEACTIONCONFIGID"));
			sql.addSelectColumn(new Column("Services", "SERVICEID"));
			Join serviceActionJoin = new Join("ServiceActionConfig", "ServiceAction", new String[] { "SERVICEACTIONID" }, new String[] { "SERVICEACTIONID" }, Join.INNER_JOIN);
			sql.addJoin(serviceActionJoin);
			Join servicesJoin = new Join("ServiceAction", "Services", new String[] { "SERVICEID" }, new String[] { "SERVICEID" }, Join.INNER_JOIN);
			sql.addJoin(servicesJoin);
			Criteria criteria = new Criteria(new Column("Services","SERVICENAME"), "UEM Products", Criteria.EQUAL);
			sql.setCriteria(criteria);
			DataObject dobj = DataAccessUtil.getInstance().get(sql);
			if(dobj.getRow("ServiceActionConfig") != null) {
				ConsoleOut.println("UEM service is configured in the product");
				ConsoleOut.println("Checking for UEM version.....");
				String encryptedAccessToken = dobj
						.getRow("ServiceActionConfig",
								new Criteria(new Column("ServiceActionConfig", "PARAM_KEY"), "accesstoken", Criteria.EQUAL))
						.getString("PARAM_VALUE");
				String apikey = CryptoUtil.decrypt(encryptedAccessToken);
				String url = dobj
						.getRow("ServiceActionConfig",
								new Criteria(new Column("ServiceActionConfig", "PARAM_KEY"), "url", Criteria.EQUAL))
						.getString("PARAM_VALUE");
				if(url.startsWith("https")) {
					SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CustomTrustStore"));
					query.addSelectColumn(new Column("CustomTrustStore","TRUSTSTOREID"));
					query.addSelectColumn(new Column("CustomTrustStore","FILENAME"));
					query.addSelectColumn(new Column("CustomTrustStore","PASSWORD"));
					query.addSelectColumn(new Column("CustomTrustStore","HELPDESKID"));
					Criteria trustStoreCriteria = new Criteria(new Column("CustomTrustStore", "FILENAME"), UEM_KEYSTORE, Criteria.EQUAL);
					query.setCriteria(trustStoreCriteria);
					DataObject dataObject = DataAccessUtil.getInstance().get(query);
					if(dataObject.getRow("CustomTrustStore") == null){
						logAndThrowException(new Exception("No Data Store is available for UEM server"), "Try removing and integrationg the UEM server to generate Truststore");
					}
					// Defaults to 1 and is overwritten by each row with a non-null HELPDESKID, so
					// with several matching rows the last one read decides the directory.
					Long helpdeskIdForUEMTrustStore = 1L;
					Iterator<Row> iter = dataObject.getRows("CustomTrustStore");
					while (iter.hasNext()) {
						Row row = iter.next();
						if(row.getLong("HELPDESKID") != null){
							helpdeskIdForUEMTrustStore = row.getLong("HELPDESKID");
						}
					}
				String path;
				// Asset builds keep the UEM keystore directly under conf/ssl, other editions under
				// a per-help-desk folder; for help desk id 3 the path ends in
				// conf/ssl/3/DCAPIChannel.keystore.
				if(isAssetBuild) {
					path = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf"+ File.separator + "ssl" + File.separator + UEM_KEYSTORE;
				}
				else{
					path = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf"+ File.separator + "ssl" + File.separator + helpdeskIdForUEMTrustStore +  File.separator + UEM_KEYSTORE;
				}
				File file = new File(path);
				path = file.getCanonicalPath();
				// The password comes from the first CustomTrustStore row, which may differ from
				// the row whose HELPDESKID chose the path.
				char[] keyStorePassPhrase = dataObject.getRow("CustomTrustStore").getString("PASSWORD").toCharArray();
				SSLContext sslContext;
				// Loaded with the JVM default keystore type and used for both the
				// KeyManagerFactory and the TrustManagerFactory.
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					try (FileInputStream fin = new FileInputStream(path)) {
						keyStore.load(fin, keyStorePassPhrase);	 
						KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
						kmf.init(keyStore, keyStorePassPhrase);
						TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						tmf.init(keyStore);
						TrustManager[] tm = tmf.getTrustManagers();
						sslContext = SSLContext.getInstance("TLS");
						sslContext.init(kmf.getKeyManagers(), tm, null);
					}
					catch (Exception ex) {
						LOGGER.log(Level.SEVERE, "Exception in initiating SSL socket factory");
						throw ex;
					}
					httpClient = HttpClients.custom().setSSLContext(sslContext).setDefaultRequestConfig(requestConfig).build();
				}
				// Only reached without a client for non-https URLs, which get a plain client with
				// the same no-redirect settings.
				if(httpClient == null) {
					httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
				}
				URIBuilder uriBuilder = new URIBuilder(url + "/dcapi/productMeta");	
				HttpGet method = new HttpGet(uriBuilder.build());
				method.setHeader("Accept", "application/productMeta.v1+json");
				method.setHeader("Authorization", apikey);
				method.setHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
				String responseString;
				// Closing the client also releases the connection of its response.
				try (CloseableHttpClient client = httpClient) {
					HttpResponse response = client.execute(method);
					HttpEntity httpEntity = response.getEntity();
					responseString = EntityUtils.toString(httpEntity);
				}
				JSONObject uemProductMeta = new JSONObject(responseString);
				long buildNumber = uemProductMeta.getLong("buildNumber");
				// For example a reported buildNumber of 113242700 stops a non-asset run, while an
				// asset build needs at least 114250601.
				long compUEMBuildNumber = 113242701; // Minimum compatible UEM build
				if(isAssetBuild){
					compUEMBuildNumber = 114250601;   // Minimum compatible UEM build for asset builds
				}
				if(buildNumber < compUEMBuildNumber) {
					showMessage("UEM service Integrated is not compatible","Your UEM is outdated to configure fips, please update to "+compUEMBuildNumber+" (EXE NL build that supports user activation and new algorithm) or above : "+compUEMBuildNumber+" : "+
							"https://www.vendor.example/products/uem/", "Compability Check",true);
				}
			}
			else {
				ConsoleOut.println("No UEM service is configured in the product");
			}			
		}
		catch(Exception e) {
			logAndThrowException(e, "Error while checking for UEM server compatibility");
		}
	}
	
	/**
	 * Looks for any CentralDataInfo row whose IMPORTEDTIME falls within the last 90 days (90 ×
	 * 86,400,000 = 7,776,000,000 ms before now) and, if found, prints a non-exiting
	 * acknowledgement that remote servers also need FIPS.
	 */
	private void messageForRemoteServers() {
		LOGGER.log(Level.INFO, "Checking if Remote server is connected to the server");
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("CentralDataInfo"));
			selectQuery.addSelectColumn(new Column("CentralDataInfo", "IMPORTEDTIME"));
			selectQuery.addSelectColumn(new Column("CentralDataInfo", "CENTRALDATAID"));
			final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;
			final long NINETY_DAYS_IN_MILLIS = ONE_DAY_IN_MILLIS * 90;
			Criteria criteria = new Criteria(new Column("CentralDataInfo", "IMPORTEDTIME"), System.currentTimeMillis()-NINETY_DAYS_IN_MILLIS, Criteria.GREATER_EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			if(dataObject.getRow("CentralDataInfo") != null) {
				showMessage("Remote Server is connected with the Central Server, So please also configure FIPS for the remote servers", "FIPS might not be configured in remote server", "ACKNOWLEDGEMENT", false);		
			}
		}		
		catch(Exception e) {
			logAndThrowException(e, "Error while checking for Remote Server compatibility");
		}
	}
	
	/**
	 * Prompts once on the console and returns true only for "y" or "yes" after trimming and
	 * lowercasing. End of input makes readLine return null, which throws inside the try and is
	 * logged, so the result is false.
	 */
	private boolean getUserConsent() {
		boolean userConsent=false;
		String backupHelpDocLink;
		// The edition flags only pick which backup help link is shown; the rest of the prompt is
		// identical for every edition.
		if(isMSPOrSCP)
		{
			if(isMSP)
			{
				backupHelpDocLink="https://www.vendor.example/products/msp/help/adminguide/general-features/backup.html";
			}
			else
			{
				backupHelpDocLink="https://help.support.example/portal/en/kb/articles/backup-process";
			}
		}
		else
		{
			backupHelpDocLink="https://help.docs.example/general-features/backup.html$file";
		}
		String message =
				"\nThis script enables FIPS (Federal Information Processing Standards) mode, which strengthens your security by enforcing compliance with FIPS-140-3 and restricting the use of non-compliant algorithms. " +
				"Please note that once FIPS mode is enabled, it cannot be disabled. Ensure that you read this document before changing to FIPS mode: https://help.docs.example/fips-mode\n\n" +
				"IMPORTANT: It is strongly recommended to back up your application before proceeding, as this change is irreversible. " +
				"To learn more about backing up application data, refer to: " + backupHelpDocLink + "\n\n" +
				"Do you wish to continue? (y/n) ";
		// Closing this reader also closes System.in, so no later code in the process can read
		// console input.
		try(BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			  ConsoleOut.print(message);
			  String input = in.readLine().trim().toLowerCase();
			  if("y".equals(input) || "yes".equals(input)) {
				  userConsent = true;
			  }
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getUserContent",e);
			logAndPrintMessage("Error while reading user input to get his consent for FIPS Configuration", Level.SEVERE);
		}
		return userConsent;
	}
	
	/**
	 * Maps the status read by getServerStatus to an error and stops the run; any status value not
	 * listed here passes. A failed or empty query yields -1 and therefore the cold start message.
	 */
	private void validateServerStatus() {
		int serverStatus = getServerStatus();
		String errorMsg = null;
		String solution = null;
		if (serverStatus == -1) {
			errorMsg = "FIPS not supported in Cold Start.";
			solution = "Start and stop the application once before running the FIPS script.";
		}
		else if (5 == serverStatus || 4 == serverStatus) {
			errorMsg = "Cold Start has not completed successfully. Hence, cannot execute FIPS Script";
			solution = "Please Reinitialize the application and run the FIPS script";
		}
		else if (6 == serverStatus) {
			errorMsg = "Migration Invoked/Failed, hence cannot execute FIPS Script";
			solution = "Please check if the last upgrade is successful. Either the last upgrade has failed or currently running. Please contact Support for further assistance.";
		}
		else if (1 == serverStatus || 2 == serverStatus) {
			errorMsg = "Application is currently starting/running, hence, FIPS mode cannot be executed ";
			solution = "Please stop the application and run the FIPS script";
		}
		if (errorMsg != null || solution != null) {
			showErrorMessage(errorMsg,solution);
		}
	}
	
	/**
	 * Returns the STATUS of the first ServerStatus row, or -1 if there is no row or the query
	 * fails.
	 */
	private int getServerStatus() {
		int status = -1;
		try (Connection conn = ConnectionUtil.getConnection(PersistenceInitializer.getConfigurationValue("DBName"));
				Statement stmt = conn.createStatement();
				ResultSet result = stmt.executeQuery("SELECT * FROM ServerStatus;")) {
			if(result.next()) {
				status = result.getInt("STATUS");
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in checkColdStart",e);
		}
		finally {
			try {
				// Runs in finally, so the database is shut down after the status read whether or
				// not the query succeeded.
				ConnectionUtil.stopDBServer = true;
				ConnectionUtil.shutDownDB();
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in checkColdStart",e);
			}
		}
		return status;
	}
	
	/**
	 * Requires both default-account password flags in the SECURITY global config to read "true";
	 * asset builds skip the guest flag. The error thrown by showErrorMessage is caught by the
	 * catch below and rethrown wrapped, as is a null config value.
	 */
	private void verifyDefaultUserPwdReset() throws RuntimeException {
		logAndPrintMessage("Verifying default user login status before proceeding with FIPS configuration.", Level.INFO);
		try {
			boolean isAdminPwdReset = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED","SECURITY").equals("true");
			boolean isGuestPwdReset = true;
			if(!isAssetBuild) {
				isGuestPwdReset = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED","SECURITY").equals("true");
			}
			if(isAdminPwdReset && isGuestPwdReset) {
				logAndPrintMessage("Default user passwords have been reset. Proceeding with FIPS configuration.", Level.INFO);
			}
			else {
				String message = "Unable to enable FIPS because the administrator " + (isAssetBuild ? "account ":"or guest account ") + "uses a default password.";
				String solution = isAssetBuild ? "Log in to the application and change the default password for the administrator account." : "Log in to the application and change the default passwords for administrator and guest accounts.";
				showErrorMessage(message, solution);
			}
		}
		catch(Exception e) {
			logAndThrowException(e, "Error while verifying default user password reset status");
		}
	}
	
	/**
	 * Stops the run unless an https connector exists, then queues the keystore conversion for
	 * configureJRE using the values read now. The queued task converts the keystore at root dir
	 * plus the keystoreFile attribute, and for type pkcs12 points server.xml at the same relative
	 * name with a .keystore extension, such as conf/server.pfx becoming conf/server.keystore.
	 */
	private void verifyTomcatForHttps() {
		try {
			HashMap<String,String> serverXMLProperties = readServerXMLFile();
			if(serverXMLProperties.get("isHTTPS").equals("false")){
				String error = "FIPS configuration script failed to execute. Application is not running in HTTPS mode";
				String solution = "Enable HTTPS in Application and perform the FIPS configuration";							
				showErrorMessage(error, solution);				
			}
			registerDeferredTask(() -> {
					try {
						String keystoreFileFromServerXML = serverXMLProperties.get(KEYSTORE_FILE);
						String keystoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator + keystoreFileFromServerXML;
						logAndPrintMessage("Converting keystore file from server.xml: " + keystoreFilePath, Level.INFO);
						convertToBCFKS(keystoreFilePath, serverXMLProperties.get(KEYSTORE_PASS).toCharArray());
						if("pkcs12".equals(serverXMLProperties.get(KEYSTORE_TYPE))){
							String fileName = keystoreFileFromServerXML.substring(0, keystoreFileFromServerXML.lastIndexOf('.')) + ".keystore";
							logAndPrintMessage("Updating server.xml with new keystore file name: " + fileName, Level.INFO);
							updateServerXMLFile(fileName, serverXMLProperties.get(KEYSTORE_PASS));
						}
						logAndPrintMessage("Updated server.xml with BCFKS keystore details.", Level.INFO);	
					} 
					catch (Exception e) {
						logAndThrowException(e, "Error while updating server.xml file for keystore path!");
					}
				});
		} 
		catch (Exception e) {
			logAndThrowException(e, "Error while reading server.xml file for SSL certificate entries!");
		}
	}
	
	/**
	 * Removes the conf keystore named below if present, then converts every custom truststore that
	 * PKIXPathUtil lists to BCFKS with its stored password; the first failure stops the run.
	 */
	private void handleOtherKeystores() {
		logAndPrintMessage("Handling keystore files for FIPS configuration", Level.INFO);
		try {
			String deltaSyncKeystorePath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "calvodex.keystore";
			if(Files.deleteIfExists(Paths.get(deltaSyncKeystorePath))) {
				logAndPrintMessage("Deleted existing calvodex.keystore file", Level.INFO);
			}
		} 
		catch (Exception e) {
			logAndThrowException(e, "Error while handling calvodex.keystore file!");
		}
		try {
			HashMap<String, String> filePathToPasswordMap = PKIXPathUtil.getInstance().getAllTrustStoresFileToPasswordMap();
			for(String trustStoreFilePath : filePathToPasswordMap.keySet()) {
				convertToBCFKS(trustStoreFilePath, filePathToPasswordMap.get(trustStoreFilePath).toCharArray());

			}
		} catch (Exception e) {
			logAndThrowException(e, "Error while handling Custom TrustStore files!");
		}
	}
	
	/**
	 * Reports whether any SNMP v3 credential uses MD5 or SHA authentication or DES encryption. The
	 * range fetches at most one row, since one match is enough. A query failure is logged and
	 * returns false, so the check then passes.
	 */
	private boolean hasFipsRestrictedSnmpV3Credentials(){
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SnmpV3Credentials"));
		boolean hasRestrictedCreds = false;
		try {
			Criteria authCri = new Criteria(Column.getColumn("SnmpV3Credentials", "AUTHENTICATIONPROTOCOL"),  new String[]{"MD5", "SHA"}, Criteria.IN);
			Criteria encCri = new Criteria(Column.getColumn("SnmpV3Credentials", "ENCRYPTIONPROTOCOL"),  "DES", Criteria.EQUAL);
			sq.setCriteria(authCri.or(encCri));
			sq.addSelectColumn(Column.getColumn("SnmpV3Credentials", "CREDENTIALID"));
			sq.setRange(new Range(0, 1)); // Looking only for the Positive Scenario.
			hasRestrictedCreds = !DataAccessUtil.getInstance().get(sq).isEmpty();
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in hasFipsRestrictedSnmpV3Credentials()");
		}
		return hasRestrictedCreds;
	}
	
	private void registerDeferredTask(Runnable r) {
		DEFERRED_TASKS.add(r);
		logAndPrintMessage("Registered deferred task. Total deferred tasks count: " + DEFERRED_TASKS.size(), Level.FINE);
	}
	
	/**
	 * Runs tasks in registration order; the first exception wraps and rethrows, so remaining tasks
	 * do not run.
	 */
	private void executeDeferredTasks() {
		try {
			logAndPrintMessage("Executing deferred tasks", Level.INFO);
			for(Runnable task : DEFERRED_TASKS) {
				task.run();
			}
		} catch (Exception e) {
			logAndThrowException(e, "Error while executing deferred tasks");
		}
	}
	
}
