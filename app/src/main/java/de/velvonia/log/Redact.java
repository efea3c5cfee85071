package de.velvonia.log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.melbedor.cachemonitor.config.Server;

/**
 * Removes credentials from text before it is logged or shown.
 *
 * <p>
 * Masked with <code>***</code> are: the value of secret keys such as
 * <code>password</code>, <code>pwd</code>, <code>secret</code>,
 * <code>token</code>, <code>apikey</code> or <code>accessToken</code> in the
 * forms <code>key=value</code>, <code>key: value</code> and JSON
 * <code>"key":"value"</code>; the credentials of an
 * <code>Authorization</code> header and of <code>Bearer</code> tokens; the
 * password in <code>scheme://user:password@host</code> and in
 * <code>jdbc:oracle:thin:user/password@host</code>.
 * </p>
 *
 * <pre>
 * Redact.scrub("jdbc:sqlserver://db;user=sa;password=geheim"); // jdbc:sqlserver://db;user=sa;password=***
 * Redact.scrub("{\"apiKey\": \"sk-123\"}");                     // {"apiKey": "***"}
 * </pre>
 */
public final class Redact
{
	/** Replacement for a removed secret. */
	private static final String MASK = "***";

	/**
	 * Key names whose value is a secret: an optional prefix (accessToken, client_secret,
	 * keyStorePassword) before one of the secret words, nothing after it.
	 */
	private static final String SECRET_KEY = "[A-Za-z0-9_.-]*(?:password|passwd|pwd|secret(?:[_-]?key)?|token"
		+ "|api[_-]?key|access[_-]?key|account[_-]?key|private[_-]?key)|pass|sig";

	/** Key, separator (=, or : as in JSON), value (quoted or up to a delimiter). */
	private static final Pattern KEY_VALUE = Pattern.compile(
		"(?<![A-Za-z0-9_.-])(" + SECRET_KEY + ")([\"']?[ \\t]*[:=][ \\t]*)"
			+ "(\"(?:[^\"\\\\]|\\\\.)*\"|'[^']*'|[^\\s;&,\"'<>()\\[\\]{}]+)",
		Pattern.CASE_INSENSITIVE);

	/** Authorization header with optional scheme. */
	private static final Pattern AUTHORIZATION = Pattern.compile(
		"(?<![A-Za-z0-9_-])((?:proxy-)?authorization[\"']?[ \\t]*[:=][ \\t]*[\"']?)"
			+ "(?:(bearer|basic|digest|negotiate|token)[ \\t]+)?([^\\s\"',;]+)",
		Pattern.CASE_INSENSITIVE);

	/** Bearer token outside an Authorization header. */
	private static final Pattern BEARER = Pattern.compile("\\b(bearer)[ \\t]+[A-Za-z0-9._~+/=-]+", Pattern.CASE_INSENSITIVE);

	/** scheme://user:password@ */
	private static final Pattern URL_USER_INFO = Pattern.compile(
		"\\b([a-z][a-z0-9+.-]*://[^/\\s:@]*:)[^/\\s@]+@", Pattern.CASE_INSENSITIVE);

	/** jdbc:oracle:thin:user/password@ */
	private static final Pattern ORACLE_USER_INFO = Pattern.compile(
		"(jdbc:oracle:[a-z]+:[^/@\\s:]+/)[^@\\s]+@", Pattern.CASE_INSENSITIVE);

	/** Whether {@link #scrub(String)} removes anything. */
	private static volatile boolean _enabled = true;

	private Redact()
	{
	}

	/**
	 * Switch credential redaction of log output on or off (default on).
	 *
	 * @param enabled false makes {@link #scrub(String)} return its input unchanged
	 */
	public static void setEnabled(boolean enabled)
	{
		_enabled = enabled;
	}

	/**
	 * Mask passwords, tokens and keys in any text.
	 *
	 * @param text the text (may be null)
	 * @return the text with secrets replaced by <code>***</code>; null for null; the
	 *         text unchanged while redaction is disabled
	 */
	public static String scrub(String text)
	{
		if (text == null || !_enabled)
		{
			return text;
		}
		return mask(text);
	}

	/**
	 * Describe a connection for the log without its credentials.
	 *
	 * @param server the connection (may be null)
	 * @return <code>'name' (host:port)</code>, for JDBC connections
	 *         <code>'name' (masked jdbc url)</code>; "null" for null
	 */
	public static String server(Server server)
	{
		if (server == null)
		{
			return "null";
		}
		String target = server.isJDBCConnection() ? jdbcUrl(server.getJdbcUrl()) : server.getIP() + ":" + server.getPort();
		return "'" + server.getLogicalName() + "' (" + target + ")";
	}

	/**
	 * Mask the secret parameters (<code>password=</code>, <code>;password=...;</code>) and
	 * the password in <code>user:password@</code> of a JDBC URL. Unlike
	 * {@link #scrub(String)} this masks even while redaction is disabled.
	 *
	 * @param url the URL (may be null)
	 * @return the masked URL; null for null
	 */
	public static String jdbcUrl(String url)
	{
		return (url == null) ? null : mask(url);
	}

	/**
	 * Replace every occurrence of a known secret, then {@link #scrub(String)} the text.
	 *
	 * @param text   the text (may be null)
	 * @param secret the secret to remove (null or empty: the text is returned unchanged)
	 * @return the text without the secret
	 */
	public static String withoutSecret(String text, String secret)
	{
		if (text == null || secret == null || secret.isEmpty())
		{
			return text;
		}
		return scrub(text.replace(secret, MASK));
	}

	private static String mask(String text)
	{
		String result = AUTHORIZATION.matcher(text).replaceAll(m ->
			Matcher.quoteReplacement(m.group(1) + ((m.group(2) == null) ? "" : m.group(2) + " ") + MASK));
		result = BEARER.matcher(result).replaceAll("$1 " + MASK);
		result = URL_USER_INFO.matcher(result).replaceAll(m -> Matcher.quoteReplacement(m.group(1) + MASK + "@"));
		result = ORACLE_USER_INFO.matcher(result).replaceAll(m -> Matcher.quoteReplacement(m.group(1) + MASK + "@"));
		return KEY_VALUE.matcher(result).replaceAll(m ->
		{
			String value = m.group(3);
			char first = value.charAt(0);
			// A quoted value keeps its quotes, so JSON stays readable.
			String masked = (first == '"' || first == '\'') ? first + MASK + first : MASK;
			return Matcher.quoteReplacement(m.group(1) + m.group(2) + masked);
		});
	}
}
