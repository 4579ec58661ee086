package com.ixvoza.mcf2.ws.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.NestedRuntimeException;
import org.springframework.util.StringUtils;

public abstract class WsSecurityUtils {
    private static final Log log = LogFactory.getLog(WsSecurityUtils.class);

	private static final String UTF_8 = "UTF-8";
	private static final String SHA_1 = "SHA-1";
	private static int linelength = 76;
	private static byte[] lineseparator = new byte[0];
	private static boolean urlsafe = false;
	private static Base64 base64 = new Base64(linelength, lineseparator, urlsafe);
	private static Random random = new Random();

	public static void checkPrerequisites() {
        if (log.isDebugEnabled()) {
            log.debug("WS-Security: Prerequisites check");
        }
		try {
			// UTF-8
			"MCF-§$%-ÖÄÜß".getBytes(UTF_8);
                        if (log.isDebugEnabled()) {
                            log.debug("WS-Security: UTF-8 ok");
                        }
		} catch (UnsupportedEncodingException e) {
            log.error("WS-Security: Prerequisites check failed (UTF-8)", e);
            throw new IllegalStateException("WS-Security: Prerequisites check failed (UTF-8)", e);
		}
		try {
			// SHA-1
			MessageDigest.getInstance(SHA_1);
                        if (log.isDebugEnabled()) {
                            log.debug("WS-Security: SHA-1 ok");
                        }
		} catch (NoSuchAlgorithmException e) {
            log.error("WS-Security: Prerequisites check failed (SHA-1)", e);
            throw new IllegalStateException("WS-Security: Prerequisites check failed (SHA-1)", e);
		}
	}

	// put ws-security params into message properties
	public static void signMessage(String username, String password, Message message) throws JMSException, NestedRuntimeException {
		try {
			String nonce = createNonce();
			String created = createTimestamp();
			String digest = encrypt(nonce, created, password);
	        message.setStringProperty("SBUS_AUTH_USER", username);
	        message.setStringProperty("SBUS_AUTH_TIMESTAMP", created);
	        message.setStringProperty("SBUS_AUTH_NONCE", nonce);
	        message.setStringProperty("SBUS_AUTH_DIGEST", digest);
		} catch (NoSuchAlgorithmException e) {
			throw new NestedRuntimeException("WS-Security prerequisite failed (UTF-8)", e) {
				private static final long serialVersionUID = 6957756357668509057L; };
		} catch (UnsupportedEncodingException e) {
            throw new NestedRuntimeException("WS-Security prerequisite failed (SHA-1)", e) {
                private static final long serialVersionUID = 7283774337683132087L; };
		}
	}

	// check ws-security params from message properties
	public static boolean checkSigning(String password, Message message) throws JMSException, NestedRuntimeException {
		String username = WsSecurityUtils.getUsername(message);
		if (!StringUtils.hasText(username)) {
            log.warn("authentication failed: no username or endpoint given");
			return false;
		}
        String nonce = message.getStringProperty("SBUS_AUTH_NONCE");
        String created = message.getStringProperty("SBUS_AUTH_TIMESTAMP");
        String digest = message.getStringProperty("SBUS_AUTH_DIGEST");
		try {
			String localDigest = encrypt(nonce, created, password);
			if (StringUtils.hasText(localDigest) && localDigest.equals(digest)) {
				return true;
			} else {
                if (log.isDebugEnabled()) {
                    log.warn("authentication failed: " +
                            "username=" + username +
                            ", created=" + created +
                            ", nonce=" + nonce +
                            ", digest=" + digest);
                }
				return false;
			}
		} catch (NoSuchAlgorithmException e) {
			// should not occur (see checkPrerequisites())
			throw new NestedRuntimeException("WS-Security prerequisite failed (UTF-8)", e) {
				private static final long serialVersionUID = 6957756357668509057L; };
		} catch (UnsupportedEncodingException e) {
            // should not occur (see checkPrerequisites())
            throw new NestedRuntimeException("WS-Security prerequisite failed (SHA-1)", e) {
                private static final long serialVersionUID = 7283774337683132087L; };
		}
	}

	// try to get username from JMS properties
	public static String getUsername(Message message) throws JMSException {
		// username
		String username = message.getStringProperty("SBUS_AUTH_USER");
		// fallback: use endpoint
		if (!StringUtils.hasText(username)) {
			username = message.getStringProperty("EAI_CallingApp");
			if (!StringUtils.hasText(username)) {
				username = message.getStringProperty("SBUS_Serviceoriginator");
			}
		}
		return username;
	}

	// base64(sha1(nonce + created + password))
	public static String encrypt(String nonce, String created, String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return encrypt(nonce + created + password);
	}

	// base64(sha1(plaintext))
	public static String encrypt(String plaintext) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance(SHA_1);
        md.update(plaintext.getBytes(UTF_8));
        byte[] raw = md.digest();
        return base64.encodeToString(raw);
	}

	// base64(utf8 represent of random.nextLong())
	public static String createNonce() throws UnsupportedEncodingException {
		Long nonce = random.nextLong();
		byte[] raw = nonce.toString().getBytes(UTF_8);
		return base64.encodeToString(raw);
	}

	// yyyy-MM-dd HH:mm:ss.SSS
	public static String createTimestamp() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date now = new Date();
		return dateFormat.format(now);
	}
}
