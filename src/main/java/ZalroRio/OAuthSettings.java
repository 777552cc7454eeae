package ZalroRio;

import java.util.Hashtable;

/**
 * Holds OAuth, JWT, logging, firewall and proxy settings for one connection. Most string setters
 * turn null into a default, so those getters do not return null. Setters that store their value as
 * given are marked below.
 */
public class OAuthSettings {

  /**
   * Values for signMethod. setSignMethodName maps the names "HMAC-SHA1", "RSA-SHA1" and
   * "PLAINTEXT" to these.
   */
  public static final int SIGN_HMAC_SHA1 = 0;
  public static final int SIGN_RSA_SHA1 = 1;
  public static final int SIGN_PLAINTEXT = 2;

  /** Constant for an empty string. */
  public static final String EMPTY_STRING = "";

  /**
   * ALG_RSA_SHA256 is accepted as an alias. setJwtSignatureAlgorithm stores it as ALG_RS256.
   */
  public static final String ALG_RS256 = "RS256";
  public static final String ALG_RSA_SHA256 = "RSA-SHA256";

  // The OAuth access token endpoint.
  private String accessTokenUrl = EMPTY_STRING;

  // The OAuth request token endpoint.
  private String requestTokenUrl = EMPTY_STRING;

  // The OAuth user authorization endpoint.
  private String authorizeUrl = EMPTY_STRING;

  // The OAuth verifier token.
  private String verifier = EMPTY_STRING;

  // The version of OAuth being used.
  private String version = "1.0";

  // The user name to request tokens for.
  private String user = EMPTY_STRING;

  // The password to request tokens for.
  private String password = EMPTY_STRING;

  /// The scope for the permission request.
  private String scope = EMPTY_STRING;

  // The client_id to request tokens for.
  private String clientId = EMPTY_STRING;

  // The client_secret to request tokens for.
  private String clientSecret = EMPTY_STRING;


  // The URL that the OAuth server will redirect to after user authentication and authorization.
  private String callbackUrl = EMPTY_STRING;

  // The API token that is used to authorize and query a webservice.
  private String token = EMPTY_STRING;

  // The API token secret that is used to authorize and query a webservice.
  private String tokenSecret = EMPTY_STRING;

  /**
   * Read from the "oauth_use_jwt" key, with false passed as the fallback.
   */
  private boolean useJwt = false;

  private String jwtIssuer = EMPTY_STRING;

  private String jwtSubject = EMPTY_STRING;

  private String jwtAudience = EMPTY_STRING;

  // The OAuth JWT scope.
  private String jwtScope = EMPTY_STRING;

  // The OAuth JWT certificate store type.
  private int jwtCertStoreType = 0;

  // Name of JWT certificate store.
  private String jwtCertStore = EMPTY_STRING;

  private String jwtCertStorePassword = EMPTY_STRING;

  // The OAuth JWT certificate subject.
  private String jwtCertSubject = EMPTY_STRING;

  // The OAuth JWT signature algorithm.
  private String jwtSignatureAlgorithm = EMPTY_STRING;

  // The OAuth JWT validity time in seconds. Default: 3600 sec. (1 hour)
  private int jwtValidityTime = 3600;

  // The method used for signing OAuth messages.
  private int signMethod = SIGN_HMAC_SHA1;

  // The OAuth grant type.
  private String grantType = EMPTY_STRING;

  // The POST data to send in a request. The property may not be required for some APIs.
  private String postData = EMPTY_STRING;

  // Optional string that can be reused to sign a request.
  private String nonce = EMPTY_STRING;

  // Optional arbitrary prototype string value for passing messages.
  private String stateToken = EMPTY_STRING;

  /// The collection of parameters that can be sent to the access token url to request tokens.
  private Hashtable params = new Hashtable();

  /// The collection of headers that should be sent to the access token url.
  private Hashtable extraHeaders = new Hashtable();

  private String pendingState = EMPTY_STRING;

  // The message to return to the caller's browser upon receiving the callback from the server.
  private String authorizationSuccessMessage = "OAuth Get Authorization Successful!";
  // The message to return to the caller's browser upon receiving the callback from the server.
  private String authorizationFailureMessage = "OAuth Get Authorization Failed!";

  // Contains the other options related to the OAuth Control parameters,
  // which are possibly used in web services.
  private String otherOptions = EMPTY_STRING;
  
  // The refresh token is a unique identifier used by the application to get a new valid access token.
  private String refreshToken = EMPTY_STRING;

  // Returns the response code from last HTTP OAuth operation.
  private int responseCode = -1;


  // The name of the file to log OAuth Messages to.
  private String logFile = EMPTY_STRING;

  // The verbosity of the output written to LogFile property.
  private String verbosity = EMPTY_STRING;

  /**
   * Seconds. Only the ConnectionContext overload of fromSettings reads it, from "timeout", with
   * the same fallback of 120.
   */
  private int webServiceTimeout = 120;
  private String sslCert = EMPTY_STRING;

  private String firewallServer = EMPTY_STRING;
  private String firewallType = EMPTY_STRING;
  private String firewallUser = EMPTY_STRING;
  private String firewallPassword = EMPTY_STRING;
  private String firewallPort = EMPTY_STRING;
  private String proxyAuto = EMPTY_STRING;
  private String proxyAuthScheme = EMPTY_STRING;
  private String proxySslType = EMPTY_STRING;
  private String proxyServer = EMPTY_STRING;
  private String proxyUser = EMPTY_STRING;
  private String proxyPassword = EMPTY_STRING;
  private String proxyPort = EMPTY_STRING;
  private String recordToFile = EMPTY_STRING;

  /**
   * The command used to launch a browser.
   */
  private String launchBrowserCmd = EMPTY_STRING;

  /**
   * Stored as a primitive but exposed as Boolean. Passing null to the setter throws
   * NullPointerException on unboxing.
   */
  private boolean hideRequestFromLogFile = false;


  /**
   * A reference to a connection object.
   */
  private ConnectionContext connectionContext;

  /**
   * Not filled by either fromSettings overload. It stays null until setRequestBody is called.
   */
  private byte[] requestBody;


  /**
   * Initializes a new OAuthSettings instance.
   */
  public OAuthSettings() {
  }

  /**
   * Returns the Optional arbitrary prototype string value for passing messages between the redirect_uri and the client.
   */
  public String getStateToken() {
    return this.stateToken;
  }
  /**
   * Sets the Optional arbitrary prototype string value for passing messages between the redirect_uri and the client.
   */
  public void setStateToken(String stateToken) {
    // Stores null as given, unlike most setters here.
    this.stateToken = stateToken;
  }

  /**
   * Returns the endpoint url to get the access tokens.
   */
  public String getAccessTokenUrl() {
    return this.accessTokenUrl;
  }

  /**
   * Sets the endpoint url to get the access tokens.
   */
  public void setAccessTokenUrl(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.accessTokenUrl = value;
  }

  /**
   * Returns the endpoint to request tokens.
   */
  public String getRequestTokenUrl() {
    return this.requestTokenUrl;
  }

  /**
   * Sets the endpoint to request tokens.
   */
  public void setRequestTokenUrl(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.requestTokenUrl = value;
  }

  /**
   * Returns the endpoint to request user authorization.
   */
  public String getAuthorizeUrl() {
    return this.authorizeUrl;
  }

  /**
   * Sets the endpoint to request user authorization.
   */
  public void setAuthorizeUrl(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.authorizeUrl = value;
  }

  /**
   * The verifier from sites that protect their resources with OAuth's 1.0a.
   */
  public String getVerifier() {
    return this.verifier;
  }

  /**
   * The verifier from sites that protect their resources with OAuth's 1.0a.
   */
  public void setVerifier(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.verifier = value;
  }

  /**
   * The version of the OAuth.
   */
  public String getVersion() {
    return this.version;
  }

  /**
   * The version of the OAuth.
   */
  public void setVersion(String value) {
    // Null restores the default "1.0" rather than an empty string.
    if (value == null) {
      value = "1.0";
    }
    this.version = value;
  }

  /**
   * The user name to request tokens for.
   */
  public void setUser(String user) {
    if (user == null) {
      user = EMPTY_STRING;
    }
    this.user = user;
  }
  public String getUser() {
    return this.user;
  }

  /**
   * The password to request tokens for.
   */
  public void setPassword(String password) {
    if (password == null) {
      password = EMPTY_STRING;
    }
    this.password = password;
  }
  public String getPassword() {
    return this.password;
  }

  /**
   * The scope for a permission request.
   */
  public void setScope(String scope) {
    if (scope == null) {
      scope = EMPTY_STRING;
    }
    this.scope = scope;
  }
  public String getScope() {
    return this.scope;
  }

  /**
   * Returns the client ID to request tokens for.
   */
  public String getClientId() {
    return this.clientId;
  }

  /**
   * Sets the client ID to request tokens for.
   */
  public void setClientId(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.clientId = value;
  }

  /**
   * Returns the client secret to request tokens for.
   */
  public String getClientSecret() {
    return this.clientSecret;
  }

  /**
   * Sets the client secret to request tokens for.
   */
  public void setClientSecret(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.clientSecret = value;
  }

  /**
   * The CMD used to launch the Web browser.
   */
  public String getLaunchBrowserCmd() {
    return this.launchBrowserCmd;
  }

  /**
   * The CMD used to launch the Web browser.
   */
  public void setLaunchBrowserCmd(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.launchBrowserCmd = value;
  }

  /**
   * The URL used to authorize tokens.
   */
  public String getCallbackUrl() {
    return this.callbackUrl;
  }

  /**
   * The URL used to authorize tokens.
   */
  public void setCallbackUrl(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.callbackUrl = value;
  }

  /**
   * The ID representing an authorized app or account.
   */
  public String getToken() {
    return this.token;
  }

  /**
   * The ID representing an authorized app or account.
   */
  public void setToken(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.token = value;
  }

  /**
   * The token secret used to sign requests.
   */
  public String getTokenSecret() {
    return this.tokenSecret;
  }

  /**
   * The token secret used to sign requests.
   */
  public void setTokenSecret(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.tokenSecret = value;
  }

  /**
   * The method used to create the signature base string.
   */
  public int getSignMethod() {
    return this.signMethod;
  }
  /**
   * The method used to create the signature base string.
   */
  public void setSignMethod(int value) {
    this.signMethod = value;
  }

  /**
   * The method used to create the signature base string.
   */
  public void setSignMethodName(String value) {
    // Matching is case-insensitive, so "hmac-sha1" selects SIGN_HMAC_SHA1. Null, empty or
    // unrecognised names leave signMethod unchanged.
    if (value == null) {
      value = EMPTY_STRING;
    }
    if (!StringUtils.isEmpty(value)) {
      String method = value.toUpperCase();
      if ((method.equals("HMAC-SHA1"))) {
        this.signMethod = OAuthSettings.SIGN_HMAC_SHA1;
      }
      else if ((method.equals("RSA-SHA1"))) {
        this.signMethod = OAuthSettings.SIGN_RSA_SHA1;
      }
      else if ((method.equals("PLAINTEXT"))) {
        this.signMethod = OAuthSettings.SIGN_PLAINTEXT;
      }
    }
  }

  /**
   * The OAuth grant type used to request an access token.
   */
  public String getGrantType() {
    return this.grantType;
  }
  /**
   * The OAuth grant type used to request an access token.
   */
  public void setGrantType(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.grantType = value;
  }

  /**
   * The POST data to send in a request. The OAuthPostData property may not be required for some APIs.
   */
  public String getPostData() {
    return this.postData;
  }

  /**
   * The POST data to send in a request. The OAuthPostData property may not be required for some APIs.
   */
  public void setPostData(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.postData = value;    
  }

  /**
   * Optional string that can be reused to sign a request.
   */
  public String getNonce() {
    return this.nonce;
  }

  /**
   * Optional string that can be reused to sign a request.
   */
  public void setNonce(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.nonce = value;
  }

  /**
   * The collection of parameters that can be sent to the access token url to request tokens.
   */
  public Hashtable getParams() {
    // Returns the live table, so changes made by the caller change these settings directly.
    return this.params;
  }

  /**
   * The collection of parameters that can be sent to the access token url to request tokens.
   */
  public void setParams(Hashtable value) {
    // Null is replaced with a new empty table, so getParams never returns null.
    if (value == null) {
      value = new Hashtable();
    }
    this.params = value;
  }

  /**
   * The collection of headers that should be sent to the access token url.
   */
  public Hashtable getExtraHeaders() {
    // Returns the live table, as getParams does.
    return this.extraHeaders;
  }

  /**
   * The collection of headers that should be sent to the access token url.
   */
  public void setExtraHeaders(Hashtable value) {
    // Null is replaced with a new empty table, so getExtraHeaders never returns null.
    if (value == null) {
      value = new Hashtable();
    }
    this.extraHeaders = value;
  }

  public String getPendingState() {
    return this.pendingState;
  }

  public void setPendingState(String value) {
    if (value == null) {
      value = EMPTY_STRING;
    }
    this.pendingState = value;
  }

  public boolean isUseJwt() {
    return this.useJwt;
  }

  public void setUseJwt(boolean useJwt) {
    this.useJwt = useJwt;
  }

  public String getJwtIssuer() {
    return this.jwtIssuer;
  }

  public void setJwtIssuer(String jwtIssuer) {
    if (jwtIssuer == null) {
      jwtIssuer = EMPTY_STRING;
    }
    this.jwtIssuer = jwtIssuer;
  }

  public String getJwtSubject() {
    return this.jwtSubject;
  }

  public void setJwtSubject(String jwtSubject) {
    if (jwtSubject == null) {
      jwtSubject = EMPTY_STRING;
    }
    this.jwtSubject = jwtSubject;
  }

  public String getJwtAudience() {
    return this.jwtAudience;
  }

  public void setJwtAudience(String jwtAudience) {
    if (jwtAudience == null) {
      jwtAudience = EMPTY_STRING;
    }
    this.jwtAudience = jwtAudience;
  }

  public String getJwtScope() {
    return this.jwtScope;
  }

  public void setJwtScope(String jwtScope) {
    if (jwtScope == null) {
      jwtScope = EMPTY_STRING;
    }
    this.jwtScope = jwtScope;
  }

  public String getJwtSignatureAlgorithm() {
    return this.jwtSignatureAlgorithm;
  }

  public void setJwtSignatureAlgorithm(String jwtSignatureAlgorithm) {
    if (jwtSignatureAlgorithm == null) {
      jwtSignatureAlgorithm = EMPTY_STRING;
    }
    // Names are stored upper-cased. "rsa-sha256" becomes "RS256", "es256" becomes "ES256", and
    // null becomes an empty string.
    String alg = jwtSignatureAlgorithm.toUpperCase();
    if (alg.equals(ALG_RSA_SHA256)) {
      this.jwtSignatureAlgorithm = ALG_RS256; 
    }
    else {
      this.jwtSignatureAlgorithm = alg;
    }
  }

  public int getJwtValidityTime() {
    return this.jwtValidityTime;
  }

  public void setJwtValidityTime(int jwtValidityTime) {
    this.jwtValidityTime = jwtValidityTime;
  }

  public String getJwtCertStore() {
    return this.jwtCertStore;
  }

  public void setJwtCertStore(String jwtCertStore) {
    if (jwtCertStore == null) {
      jwtCertStore = EMPTY_STRING;
    }
    this.jwtCertStore = jwtCertStore;
  }

  public int getJwtCertStoreType() {
    return this.jwtCertStoreType;
  }

  public void setJwtCertStoreType(int jwtCertStoreType) {
    this.jwtCertStoreType = jwtCertStoreType;
  }

  /**
   * A null value leaves the current type unchanged. parseCertStoreType is still called with it
   * first. A non-null name that parses to -1 throws. Any other result is stored as the type.
   */
  public void setJwtCertStoreTypeName(String value) throws CacheException {
    int valueId = StringUtils.parseCertStoreType(value);
    if (value == null) {
    }
    else if (valueId == -1) {
      throw ExceptionFactory.create(
          "OAuthContextException",
          "The OAuthJWTCertType value '" + value + "' is invalid.");
    }
    else {
      setJwtCertStoreType(valueId);
    }
  }

  public String getJwtCertStorePassword() {
    return this.jwtCertStorePassword;
  }

  public void setJwtCertStorePassword(String jwtCertStorePassword) {
    if (jwtCertStorePassword == null) {
      jwtCertStorePassword = EMPTY_STRING;
    }
    this.jwtCertStorePassword = jwtCertStorePassword;
  }

  public String getJwtCertSubject() {
    return this.jwtCertSubject;
  }

  public void setJwtCertSubject(String jwtCertSubject) {
    if (jwtCertSubject == null) {
      jwtCertSubject = EMPTY_STRING;
    }
    this.jwtCertSubject = jwtCertSubject;
  }

  /**
   * The message to return to the caller's browser upon receiving the callback from the server.
   */
  public String getAuthorizationSuccessMessage() {
    return this.authorizationSuccessMessage;
  }
  
  /**
   * The message to return to the caller's browser upon receiving the callback from the server.
   */
  public void setAuthorizationSuccessMessage(String authorizationSuccessMessage) {
    // Stores null as given. This also applies to the failure message, other options, refresh
    // token, log file, verbosity, SSL cert, firewall, proxy and record-to-file setters.
    this.authorizationSuccessMessage = authorizationSuccessMessage;
  }
  
  /**
   * The message to return to the caller's browser upon receiving the callback from the server.
   */
  public String getAuthorizationFailureMessage() {
    return this.authorizationFailureMessage;
  }
  
  /**
   * The message to return to the caller's browser upon receiving the callback from the server.
   */
  public void setAuthorizationFailureMessage(String authorizationFailureMessage) {
    this.authorizationFailureMessage = authorizationFailureMessage;
  }
  
  /**
   * Contains the other options related to the OAuth Control parameters,
   * which are possibly used in web services.
   */
  public String getOtherOptions(){
  	return this.otherOptions;
  }
  
  /**
   * Contains the other options related to the OAuth Control parameters,
   * which are possibly used in web services.
   */
  public void setOtherOptions(String otherOptions){
  	this.otherOptions = otherOptions;
  }
  
  /**
   * The refresh token is a unique identifier used
   * by the application to get a new valid access token.
   */
  public String getRefreshToken(){
  	return this.refreshToken;
  }

  /**
   * The refresh token is a unique identifier used
   * by the application to get a new valid access token.
   */
  public void setRefreshToken(String refreshToken){
  	this.refreshToken = refreshToken;
  }

  /**
   * The HTTP response code of the last OAuth control operation.
   */
  public int getResponseCode(){
  	return this.responseCode;
  }
  
  /**
   * The HTTP response code of the last OAuth control operation.
   */
  public void setResponseCode(int responseCode){
	 this.responseCode = responseCode;  
  }
  
  /**
   * Returns the name of log file.
   */
  public String getLogFile() {
    return this.logFile;
  }

  /**
   * Sets the name of log file .
   */
  public void setLogFile(String value) {
    this.logFile = value;
  }

  /**
   * The verbosity of the log output.
   */
  public String getVerbosity() {
    return this.verbosity;
  }
  
  /**
   * The verbosity of the log output.
   */
  public void setVerbosity(String verbosity) {
    this.verbosity = verbosity;
  }

  public Boolean isHideRequestFromLogFile() {
    return hideRequestFromLogFile;
  }

  /**
   * A null argument throws NullPointerException when unboxed into the boolean field.
   */
  public void setHideRequestFromLogFile(Boolean value) {
    hideRequestFromLogFile = value;
  }

  /**
   * Returns the time in seconds to wait for a connection.
   */
  public int getWebServiceTimeout() {
    return this.webServiceTimeout;
  }

  /**
   * Sets the time in seconds to wait for a connection.
   */
  public void setWebServiceTimeout(int timeout) {
    this.webServiceTimeout = timeout;
  }

  public String getSslCert() {
    return this.sslCert;
  }

  public void setSslCert(String value) {
    this.sslCert = value;
  }

  public String getFirewallServer() {
    return this.firewallServer;
  }

  public void setFirewallServer(String value) {
    this.firewallServer = value;
  }

  public String getFirewallType() {
    return this.firewallType;
  }

  public void setFirewallType(String value) {
    this.firewallType = value;
  }

  public String getFirewallUser() {
    return this.firewallUser;
  }

  public void setFirewallUser(String value) {
    this.firewallUser = value;
  }

  public String getFirewallPassword() {
    return this.firewallPassword;
  }

  public void setFirewallPassword(String value) {
    this.firewallPassword = value;
  }

  public String getFirewallPort() {
    return this.firewallPort;
  }

  public void setFirewallPort(String value) {
    this.firewallPort = value;
  }

  public String getProxyAuto() {
    return this.proxyAuto;
  }

  public void setProxyAuto(String value) {
    this.proxyAuto = value;
  }

  public String getProxyAuthScheme() {
    return this.proxyAuthScheme;
  }

  public void setProxyAuthScheme(String value) {
    this.proxyAuthScheme = value;
  }

  public String getProxySslType() {
    return this.proxySslType;
  }

  public void setProxySslType(String value) {
    this.proxySslType = value;
  }

  public String getProxyServer() {
    return this.proxyServer;
  }

  public void setProxyServer(String value) {
    this.proxyServer = value;
  }

  public String getProxyUser() {
    return this.proxyUser;
  }

  public void setProxyUser(String value) {
    this.proxyUser = value;
  }

  public String getProxyPassword() {
    return this.proxyPassword;
  }
  
  public void setProxyPassword(String value) {
    this.proxyPassword = value;
  }

  public String getProxyPort() {
    return this.proxyPort;
  }

  public void setProxyPort(String value) {
    this.proxyPort = value;
  }

  public String getRecordToFile() {
    return this.recordToFile;
  }

  public void setRecordToFile(String value) {
    this.recordToFile = value;
  }

  /**
   * Builds settings from the context's keys. Absent keys fall back through each setter's null
   * handling. For example, a missing "version" gives "1.0", and a missing "sign_method" keeps
   * SIGN_HMAC_SHA1. An invalid "jwt_cert_store_type" throws and aborts the whole build.
   */
  public static OAuthSettings fromSettings(ConnectionContext settings) throws CacheException {
    OAuthSettings values = new OAuthSettings();
    values.setAccessTokenUrl(settings.getValue("access_token_url"));
    values.setVerifier(settings.getValue("verifier"));
    values.setVersion(settings.getValue("version"));
    values.setUser(settings.getValue("user"));
    values.setPassword(settings.getValue("password"));
    values.setScope(settings.getValue("scope"));
    values.setClientId(settings.getValue("client_id"));
    values.setClientSecret(settings.getValue("client_secret"));
    values.setLaunchBrowserCmd(settings.getValue("launch_browser_cmd"));
    values.setCallbackUrl(settings.getValue("callback_url"));
    values.setToken(settings.getValue("token"));
    values.setTokenSecret(settings.getValue("token_secret"));
    values.setSignMethodName(settings.getValue("sign_method"));
    values.setGrantType(settings.getValue("grant_type"));
    values.setPostData(settings.getValue("post_data"));
    // Params come from the context's properties whose names match the "param:*" pattern, not from
    // a single key.
    values.setParams(StringUtils.collectMatching(settings.getProperties(), "param:*"));
    values.setAuthorizeUrl(settings.getValue("authorize_url"));
    values.setRequestTokenUrl(settings.getValue("request_token_url"));
    values.setOtherOptions(settings.getValue("other_options"));
    values.setRefreshToken(settings.getValue("refresh_token"));
    values.setLogFile(settings.getValue("logfile"));
    values.setVerbosity(settings.getValue("verbosity"));
    values.setHideRequestFromLogFile(StringUtils.toBoolean(settings.getValue("hiderequestfromlogfile"), false));

    values.setUseJwt(StringUtils.toBoolean(settings.getValue("oauth_use_jwt"), false));
    values.setJwtIssuer(settings.getValue("jwt_issuer"));
    values.setJwtSubject(settings.getValue("jwt_subject"));
    values.setJwtAudience(settings.getValue("jwt_audience"));
    values.setJwtScope(settings.getValue("jwt_scope"));
    values.setJwtSignatureAlgorithm(settings.getValue("jwt_signature_algorithm"));
    values.setJwtCertStoreTypeName(settings.getValue("jwt_cert_store_type"));
    values.setJwtCertStore(settings.getValue("jwt_cert_store"));
    values.setJwtCertStorePassword(settings.getValue("jwt_cert_store_password"));
    values.setJwtCertSubject(settings.getValue("jwt_cert_subject"));
    // 3600 and 120 repeat the field defaults, so an absent value keeps the same result as a fresh
    // instance.
    values.setJwtValidityTime(StringUtils.toInt(settings.getValue("jwt_validity_time"), 3600));

    values.setWebServiceTimeout(StringUtils.toInt(settings.getValue("timeout"), 120));
    values.setSslCert(settings.getValue("SSLCert"));

    values.setFirewallServer(settings.getValue("firewall_server"));
    values.setFirewallType(settings.getValue("firewall_type"));
    values.setFirewallUser(settings.getValue("firewall_user"));
    values.setFirewallPassword(settings.getValue("firewall_password"));
    values.setFirewallPort(settings.getValue("firewall_port"));
    values.setProxyAuto(settings.getValue("proxy_auto"));
    values.setProxyAuthScheme(settings.getValue("proxy_authscheme"));
    values.setProxySslType(settings.getValue("proxy_ssltype"));
    values.setProxyServer(settings.getValue("proxy_server"));
    values.setProxyUser(settings.getValue("proxy_user"));
    values.setProxyPassword(settings.getValue("proxy_password"));
    values.setProxyPort(settings.getValue("proxy_port"));
    values.setRecordToFile(settings.getValue("recordtofile"));

    // Only this overload keeps the context. The ColumnInfo overload leaves getSettings() returning
    // null.
    values.setSettings(settings);
    return values;
  }

  /**
   * Reads the same keys as the ConnectionContext overload, except "timeout", so webServiceTimeout
   * stays 120. It does not store a context.
   */
  public static OAuthSettings fromSettings(ColumnInfo connection) throws CacheException {
    OAuthSettings settings = new OAuthSettings();
    settings.setAccessTokenUrl(connection.getValue("access_token_url"));
    settings.setVerifier(connection.getValue("verifier"));
    settings.setVersion(connection.getValue("version"));
    settings.setUser(connection.getValue("user"));
    settings.setPassword(connection.getValue("password"));
    settings.setScope(connection.getValue("scope"));
    settings.setClientId(connection.getValue("client_id"));
    settings.setClientSecret(connection.getValue("client_secret"));
    settings.setLaunchBrowserCmd(connection.getValue("launch_browser_cmd"));
    settings.setCallbackUrl(connection.getValue("callback_url"));
    settings.setToken(connection.getValue("token"));
    settings.setTokenSecret(connection.getValue("token_secret"));
    settings.setSignMethodName(connection.getValue("sign_method"));
    settings.setGrantType(connection.getValue("grant_type"));
    settings.setPostData(connection.getValue("post_data"));
    settings.setParams(StringUtils.collectMatching(connection, "param:*"));
    settings.setAuthorizeUrl(connection.getValue("authorize_url"));
    settings.setRequestTokenUrl(connection.getValue("request_token_url"));
    settings.setOtherOptions(connection.getValue("other_options"));
    settings.setRefreshToken(connection.getValue("refresh_token"));
    settings.setLogFile(connection.getValue("logfile"));
    settings.setVerbosity(connection.getValue("verbosity"));
    settings.setHideRequestFromLogFile(StringUtils.toBoolean(connection.getValue("hiderequestfromlogfile"), false));

    settings.setUseJwt(StringUtils.toBoolean(connection.getValue("oauth_use_jwt"), false));
    settings.setJwtIssuer(connection.getValue("jwt_issuer"));
    settings.setJwtSubject(connection.getValue("jwt_subject"));
    settings.setJwtAudience(connection.getValue("jwt_audience"));
    settings.setJwtScope(connection.getValue("jwt_scope"));
    settings.setJwtSignatureAlgorithm(connection.getValue("jwt_signature_algorithm"));
    settings.setJwtCertStoreTypeName(connection.getValue("jwt_cert_store_type"));
    settings.setJwtCertStore(connection.getValue("jwt_cert_store"));
    settings.setJwtCertStorePassword(connection.getValue("jwt_cert_store_password"));
    settings.setJwtCertSubject(connection.getValue("jwt_cert_subject"));
    settings.setJwtValidityTime(StringUtils.toInt(connection.getValue("jwt_validity_time"), 3600));

    settings.setSslCert(connection.getValue("SSLCert"));

    settings.setFirewallServer(connection.getValue("firewall_server"));
    settings.setFirewallType(connection.getValue("firewall_type"));
    settings.setFirewallUser(connection.getValue("firewall_user"));
    settings.setFirewallPassword(connection.getValue("firewall_password"));
    settings.setFirewallPort(connection.getValue("firewall_port"));
    settings.setProxyAuto(connection.getValue("proxy_auto"));
    settings.setProxyAuthScheme(connection.getValue("proxy_authscheme"));
    settings.setProxySslType(connection.getValue("proxy_ssltype"));
    settings.setProxyServer(connection.getValue("proxy_server"));
    settings.setProxyUser(connection.getValue("proxy_user"));
    settings.setProxyPassword(connection.getValue("proxy_password"));
    settings.setProxyPort(connection.getValue("proxy_port"));
    settings.setRecordToFile(connection.getValue("recordtofile"));

    return settings;
  }

  public byte[] getRequestBody() {
    return this.requestBody;
  }
  public void setRequestBody(byte[] body) {
    this.requestBody = body;
  }

  public ConnectionContext getSettings() {
    return this.connectionContext;
  }
  public void setSettings(ConnectionContext settings) {
    this.connectionContext = settings;
  }
}
