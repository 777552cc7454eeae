/*
 * Exposes a proxy engine's settings and lifecycle through plain getters, setters and commands.
 * Each call that can fail with a checked DecodeException rethrows it wrapped in an unchecked
 * WrappedException. The class is also the engine's event listener, and it forwards log messages,
 * events and debug output to an optional LogSink. The constructor applies a fixed set of defaults
 * while the engine's initializing flag is raised.
 */
package ZalroRio;

public class ProxyConfig implements ProxyEventListener {

    /**
     * It is created in the constructor and used by every accessor below without a null check,
     * except close.
     */
    private ProxyEngine engine = null;
    /**
     * This may stay null; the three logging callbacks then do nothing.
     */
    private LogSink logger = null;

    public ProxyConfig() {
        this(null);
    }

    /**
     * The logger may be null, and it can also be supplied later through setLogger.
     */
    public ProxyConfig(LogSink logger) {
        this.logger = logger;

        try {
            // This object is handed to the engine twice, both as its owner and as the listener
            // that receives its log callbacks.
            engine = new ProxyEngine(this, this);
            // The initializing flag is raised while defaults are applied and lowered afterwards,
            // even if a setter throws part way.
            engine.initializing = true;
            engine.setActive(false);
            engine.setProxyHost("");
            engine.setProxyCharset("");
            engine.setProxyLocale("");
            engine.setProxyTimezone("");
            // Defaults: inactive, empty host, charset, locale and timezone, and a timeout of 60.
            engine.setProxyTimeout(60);

        } catch (DecodeException e) {
        }
        engine.initializing = false;
    }

    public void setLogger(LogSink logger) {
        this.logger = logger;
    }

    public String getProxyHost() {
        return engine.getProxyHost();
    }

    /**
     * The engine validates the host; a DecodeException it throws is rethrown as a
     * WrappedException. The other setters here follow the same pattern.
     */
    public void setProxyHost(String host) {
        try {
            engine.setProxyHost(host);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public void setProxyDomain(String domain) {
        try {
            engine.setProxyDomain(domain);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public boolean isProxyAuthEnabled() {
        return engine.isProxyAuthEnabled();
    }

    public void setProxyAuthEnabled(boolean proxyAuth) {
        try {
            engine.setProxyAuthEnabled(proxyAuth);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Passes null so the engine keeps no proxy authentication object.
     */
    public void clearProxyAuth() {
        try {
            engine.setProxyAuth((ProxyAuth)null);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Replaces any existing authentication object with a freshly constructed ProxyAuth.
     */
    public void resetProxyAuth() {
        try {
            engine.setProxyAuth(new ProxyAuth());
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public boolean isSecure() {
        // Security, type, user, password, port and realm live on the engine's separate proxy
        // settings object rather than on the engine itself.
        return engine.getProxySettings().isSecure();
    }

    public void setSecure(boolean secure) {
        try {
            engine.getProxySettings().setSecure(secure);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public int getProxyType() {
        return engine.getProxySettings().getType();
    }

    /**
     * Maps the numeric type to its name: 0 NONE, 1 TUNNEL, 2 SOCKS4, 3 SOCKS5. Any other value
     * surfaces as a WrappedException around a DecodeException naming that value.
     */
    public String getProxyTypeName() {
        try {
            int proxyType = getProxyType();
            switch(proxyType) {
                case 0 :     return "NONE";
                case 1 :     return "TUNNEL";
                case 2 :     return "SOCKS4";
                case 3 :     return "SOCKS5";
                default : throw new DecodeException("The Enum value '" + proxyType + "' is invalid.");
            }

        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public void setProxyType(int proxyType) {
        try {
            engine.getProxySettings().setType(proxyType);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * This is the inverse of getProxyTypeName, matching names without regard to case, so "socks5"
     * stores type 3. A null or unrecognised name ends in a WrappedException.
     */
    public void setProxyTypeName(String proxyType) {
        try {
            // Null is rejected before the comparisons, which would otherwise fail on a null
            // receiver.
            if (proxyType == null)
                throw new DecodeException("The Enum string value can't be null.");

            if (proxyType.equalsIgnoreCase("NONE")) {
                setProxyType(0);

            } else if (proxyType.equalsIgnoreCase("TUNNEL")) {
                setProxyType(1);

            } else if (proxyType.equalsIgnoreCase("SOCKS4")) {
                setProxyType(2);

            } else if (proxyType.equalsIgnoreCase("SOCKS5")) {
                setProxyType(3);

            } else {
                throw new DecodeException("The Enum string value '" + proxyType + "' is invalid.");
            }

        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public String getProxyUser() {
        return engine.getProxySettings().getUser();
    }

    public void setProxyUser(String user) {
        try {
            engine.getProxySettings().setUser(user);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public String getProxyPassword() {
        return engine.getProxySettings().getPassword();
    }

    public void setProxyPassword(String password) {
        try {
            engine.getProxySettings().setPassword(password);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public int getProxyPort() {
        return engine.getProxySettings().getPort();
    }

    public void setProxyPort(int port) {
        try {
            engine.getProxySettings().setPort(port);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public String getProxyRealm() {
        return engine.getProxySettings().getRealm();
    }

    public void setProxyRealm(String realm) {
        try {
            engine.getProxySettings().setRealm(realm);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * This is only read from the engine; this class offers no setter for it, and the constructor
     * sets the active flag through a separate call.
     */
    public boolean isProxyEnabled() {
        return engine.isProxyEnabled();
    }

    public String getProxyAgent() {
        return engine.getProxyAgent();
    }

    public String getProxyScheme() {
        return engine.getProxyScheme();
    }

    public void setProxyScheme(String scheme) {
        try {
            engine.setProxyScheme(scheme);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public String getProxyCharset() {
        return engine.getProxyCharset();
    }

    public void setProxyCharset(String charset) {
        try {
            engine.setProxyCharset(charset);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public String getProxyLocale() {
        return engine.getProxyLocale();
    }

    public void setProxyLocale(String locale) {
        try {
            engine.setProxyLocale(locale);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public String getProxyTimezone() {
        return engine.getProxyTimezone();
    }

    public void setProxyTimezone(String timeZone) {
        try {
            engine.setProxyTimezone(timeZone);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public int getProxyRetries() {
        return engine.getProxyRetries();
    }

    public void setProxyRetries(int proxyRetries) {
        try {
            engine.setProxyRetries(proxyRetries);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public int getProxyBufferSize() {
        return engine.getProxyBufferSize();
    }

    public void setProxyTimeout(int proxyTimeout) {
        try {
            engine.setProxyTimeout(proxyTimeout);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * The value is encoded by the engine; encoding failures are wrapped like setter failures.
     */
    public String encodeValue(String value) {
        try {
            return engine.encodeValue(value);
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * The lifecycle commands below go straight to the engine; this class adds no ordering checks
     * between connect, open, start, stop, flush, disconnect and close.
     */
    public void connect() {
        try {
            engine.connect();
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public void disconnect() {
        try {
            engine.disconnect();
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public void flush() {
        try {
            engine.flush();
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public void open() {
        try {
            engine.open();
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public void start() {
        try {
            engine.start();
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public void stop() {
        try {
            engine.stop();
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    public void close() {
        try {
            // Only close tolerates a missing engine, so calling it on a half-built instance does
            // not throw a NullPointerException.
            if (engine != null) {
                engine.close();
            }
        } catch (DecodeException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * This callback comes from the engine and is dropped silently while no logger is set.
     */
    public void logMessage(String name, int lvl, String s) {
        if (logger != null) {
            logger.logMessage(name, lvl, s);
        }
    }

    /**
     * Event callbacks from the engine are likewise forwarded only when a logger is present.
     */
    public void logEvent(int etype, String event) {
        if (logger != null) {
            logger.logEvent(etype, event);
        }
    }

    /**
     * Debug output follows the same rule and is ignored without a logger.
     */
    public void logDebug(int lvl, String s) {
        if (logger != null) {
            logger.logDebug(lvl, s);
        }
    }
}
