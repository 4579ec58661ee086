package com.ixvoza.mcf2.ws.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import javax.jms.JMSException;
import javax.jms.Message;

import net.elrelia.mcf2.model.MessagePropertyConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.message.token.UsernameToken;
import org.apache.ws.security.util.Base64;
import org.apache.ws.security.util.WSSecurityUtil;
import org.springframework.core.NestedRuntimeException;
import org.springframework.util.StringUtils;

/**
 * Various utility methods for WS-Security.
 */
public abstract class WsSecurityUtils {

	private static final Log log = LogFactory.getLog(WsSecurityUtils.class);

	private static final String UTF_8 = "UTF-8";

	private static final String SHA_1 = "SHA-1";

	/**
	 * The literal 'Z' holds only because createTimestampFormat fixes the zone to UTC. Signing and
	 * checking both go through that method, so they agree.
	 */
	private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/** how far a message's timestamp may lie from now, in ms; its nonce is remembered that long */
	private static final long MAX_TIMESTAMP_OFFSET = 5 * 60 * 1000L;

	/** nonces of accepted messages with their timestamps */
	private static final Map<String, Long> usedNonces = new HashMap<String, Long>();

	/**
	 * Checks for UTF-8 and SHA-1 support.
	 * 
	 * @throws IllegalStateException if prerequisites are not met
	 */
	public static void checkPrerequisites() {
		if (log.isDebugEnabled()) {
			log.debug("WS-Security: Prerequisites check");
		}
		try {
			// The non-ASCII characters make the UTF-8 encoding do real work. The bytes are
			// discarded; only the exception matters.
			String plaintext = "MCF-\u00a7$%-\u00d6\u00c4\u00dc\u00df";
			plaintext.getBytes(UTF_8);
			if (log.isDebugEnabled()) {
				log.debug("WS-Security: UTF-8 ok");
			}
		} catch (UnsupportedEncodingException ex) {
			log.error("WS-Security: Prerequisites check failed (UTF-8)", ex);
			throw new IllegalStateException(
					"WS-Security: Prerequisites check failed (UTF-8)", ex);
		}
		try {
			// Only the availability of the algorithm is checked, and the instance is discarded.
			MessageDigest.getInstance(SHA_1);
			if (log.isDebugEnabled()) {
				log.debug("WS-Security: SHA-1 ok");
			}
		} catch (NoSuchAlgorithmException ex) {
			log.error("WS-Security: Prerequisites check failed (SHA-1)", ex);
			throw new IllegalStateException(
			"WS-Security: Prerequisites check failed (SHA-1)", ex);

		}
	}

	/**
	 * Adds the authentication properties (user, timestamp, nonce, digest) to
	 * the message.
	 * 
	 * @param username
	 * @param password
	 * @param message
	 * @throws JMSException
	 * @throws NestedRuntimeException
	 */
	public static void signMessage(String username, String password,
			Message message) throws JMSException, NestedRuntimeException {
		try {
			// Nonce and timestamp are new on every call. Two messages signed with the same
			// password therefore get different digests and distinct nonces for the receiver's
			// replay check.
			String nonce = createNonce();
			String created = createTimestamp();
			String digest = doPasswordDigest(nonce, created, password);
			message.setStringProperty(MessagePropertyConstants.SBUS_AUTH_USER, username);
			message.setStringProperty(MessagePropertyConstants.SBUS_AUTH_TIMESTAMP, created);
			message.setStringProperty(MessagePropertyConstants.SBUS_AUTH_NONCE, nonce);
			message.setStringProperty(MessagePropertyConstants.SBUS_AUTH_DIGEST, digest);
		} catch (UnsupportedEncodingException ex) {
			// createNonce reports its failures as UnsupportedEncodingException, which is turned
			// into an unchecked exception here.
			throw new NestedRuntimeException("WS-Security prerequisite failed (SHA-1)", ex) {
				
				private static final long serialVersionUID = 7283774337683132087L;
			};
		}
	}

	/**
	 * Reads properties from the request and checks authentication. A message whose timestamp is more than five
	 * minutes off, or whose nonce was already accepted, is refused (replay).
	 * 
	 * @param password SBUS password
	 * @param message
	 * @return true if the authentication of the given message was successfull, else false
	 * @throws JMSException
	 * @throws NestedRuntimeException
	 */
	public static boolean checkSigning(String password,
			Message message) throws JMSException, NestedRuntimeException {
		String username = getUsername(message);
		// If none of the three username properties has text, the digest is not computed at all.
		if (!StringUtils.hasText(username)) {
			log.warn("authentication failed: no username or endpoint given");
			return false;
		}
		String nonce = message.getStringProperty(MessagePropertyConstants.SBUS_AUTH_NONCE);
		String created = message.getStringProperty(MessagePropertyConstants.SBUS_AUTH_TIMESTAMP);
		String digest = message.getStringProperty(MessagePropertyConstants.SBUS_AUTH_DIGEST);
		// If the digest cannot be computed, this throws an unchecked exception instead of
		// returning. The caller then sees the exception, not false.
		String localDigest = doPasswordDigest(nonce, created, password);
		// Order matters: the nonce is only remembered after the digest has matched. A message with
		// a wrong digest therefore never adds to or purges the nonce map.
		if (StringUtils.hasText(localDigest) && localDigest.equals(digest) && isFreshAndUnused(nonce, created)) {
			return true;
		} else {
			if (log.isDebugEnabled()) {
				log.warn("authentication failed: username=" + username
						+ ", created=" + created + ", nonce=" + nonce
						+ ", digest=" + digest);
			}
			return false;
		}
	}

	/**
	 * @param nonce
	 * @param created timestamp as written by {@link #createTimestamp()}
	 * @return true if created lies within five minutes of now and the nonce was not accepted before; the nonce is
	 *         then remembered
	 */
	private static boolean isFreshAndUnused(String nonce, String created) {
		long time;
		try {
			// A fresh format per call, because SimpleDateFormat is not thread-safe. A null or
			// unparsable timestamp lands in the catch and is refused.
			time = createTimestampFormat().parse(created).getTime();
		} catch (Exception ex) { // unreadable or missing
			log.warn("authentication failed: unreadable timestamp " + created);
			return false;
		}
		long now = System.currentTimeMillis();
		// The window is symmetric: up to 5 * 60 * 1000 = 300000 ms before or after the receiver's
		// clock, so five minutes of clock skew are tolerated.
		if (Math.abs(now - time) > MAX_TIMESTAMP_OFFSET) {
			log.warn("authentication failed: timestamp " + created + " is out of date");
			return false;
		}
		// One lock covers both the purge and the lookup, so two threads cannot both accept the
		// same nonce.
		synchronized (usedNonces) {
			// Entries are stored under the message's own timestamp. Once that is older than now
			// minus the window, a replay would already fail the timestamp check above, so
			// forgetting the nonce is harmless. The whole map is scanned on every check that gets
			// this far.
			for (Iterator<Long> it = usedNonces.values().iterator(); it.hasNext();) {
				if (it.next() < now - MAX_TIMESTAMP_OFFSET) {
					it.remove();
				}
			}
			// put returns the earlier timestamp if the nonce is known. The entry is then
			// overwritten, but the message is still refused.
			if (usedNonces.put(nonce, time) != null) {
				log.warn("authentication failed: nonce " + nonce + " was used before");
				return false;
			}
			return true;
		}
	}

	/**
	 * Tries to get authentication user name from SBUS_AUTH_USER. If not present
	 * will fallback to EAI_CallingApp. If even not present will fallback to
	 * SBUS_Serviceoriginator.
	 * 
	 * @param message
	 * @return case the above first Authentication user is found
	 * @throws JMSException
	 */
	public static String getUsername(Message message) throws JMSException {
		// Returns null when none of the three properties has text.
		String username = message.getStringProperty(MessagePropertyConstants.SBUS_AUTH_USER);
		if (!StringUtils.hasText(username)) {
			username = message.getStringProperty("EAI_CallingApp");
			if (!StringUtils.hasText(username)) {
				username = message.getStringProperty(MessagePropertyConstants.SERVICE_ORIGINATOR);
			}
		}
		return username;
	}

	/**
	 * Digest = base64(SHA-1(nonce+created+SBUSPassword))
	 * 
	 * @param nonce
	 * @param created
	 * @param password
	 * @return the digest according to: http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0.pdf
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	@Deprecated
	public static String encrypt(String nonce, String created, String password)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return UsernameToken.doPasswordDigest(nonce, created, password);
	}

	/**
	 * @param plaintext
	 * @return the base64 encoded SHA-1 hash of the given String
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	@Deprecated
	public static String encrypt(String plaintext)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance(SHA_1);
		md.update(plaintext.getBytes(UTF_8));
		byte[] raw = md.digest();
		return Base64.encode(raw);
	}

	/**
	 * Digest = base64(SHA-1(nonce+created+SBUSPassword))
	 * 
	 * @param nonce
	 * @param created
	 * @param password
	 * @return the digest according to: http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0.pdf
	 * @throws NestedRuntimeException if the digest cannot be computed
	 */
	public static String doPasswordDigest(final String nonce,
			final String created, final String password) {
		try {
			// Any failure, checked or not, is logged and rethrown unchecked.
			return UsernameToken.doPasswordDigest(nonce, created, password);
		} catch (Exception exp) {
			log.error( "WS-Security: doPasswordDigest failed", exp);
			throw new NestedRuntimeException("WS-Security: doPasswordDigest failed", exp) {
				private static final long serialVersionUID = 7283779337683132088L;
			};
		} 
	}

	/**
	 * @return 16 byte nonce, base64 encoded
	 * @throws UnsupportedEncodingException
	 */
	public static String createNonce() throws UnsupportedEncodingException {
		try {
			// nonce length in octets
			int nonceLen = 16;
			// 16 random bytes encode to 24 Base64 characters.
			byte[] nonceValue = WSSecurityUtil.generateNonce(nonceLen);
			return Base64.encode(nonceValue);
		} catch (Exception exp) {
			log.error( "WS-Security: createNonce failed", exp);
			throw new UnsupportedEncodingException( exp.getMessage());
		}
	}

	/**
	 * @return timestamp in the form: yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC
	 */
	public static String createTimestamp() {
		Date currentTime = new Date();
		return createTimestampFormat().format(currentTime);
	}

	/**
	 * @return the format in which {@link #createTimestamp()} writes and the freshness check reads timestamps
	 */
	private static SimpleDateFormat createTimestampFormat() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_PATTERN);
		// Without this, the JVM default zone would be used while the suffix still claims UTC.
		// Signer and checker in different zones would then disagree by hours.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat;
	}
}
