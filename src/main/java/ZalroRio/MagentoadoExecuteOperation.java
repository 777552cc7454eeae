package ZalroRio;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * magentoadoExecuteOperation: the OAuth 1.0a procedures, by the input operationName, with the
 * connection's consumer keys and Magento's token endpoints (OAuthPropertyCopier):
 * GetOAuthAuthorizationURL asks for a request token for CallbackUrl and outputs the URL the
 * user opens to authorize it, the token and its secret (token, secret_key); GetOAuthAccessToken
 * trades a request token (AuthToken, AuthKey) and the Verifier Magento gave for an access token
 * (OAuthAccessToken, OAuthAccessTokenSecret, OAuthRefreshToken, ExpiresIn: -1, they do not
 * expire). With AuthMode App and no verifier it gets one itself: it asks for a request token,
 * opens the authorization URL (launch_browser_cmd, else the desktop's browser) and waits on
 * CallbackUrl for Magento's redirect.
 */
public class MagentoadoExecuteOperation extends OperationBase implements ItemReference {
  public void execute(ConnectionContext context) throws CacheException {
    initialize(context);
    String operation = context.getInput("operationName");
    OAuthSettings settings = OAuthSettings.fromSettings(this.config);
    if (!StringUtils.isEmpty(context.getInput("CallbackUrl"))) {
      settings.setCallbackUrl(context.getInput("CallbackUrl"));
    }
    if ("GetOAuthAuthorizationURL".equalsIgnoreCase(operation)) {
      Hashtable<String, String> reply = OAuthSigner.getRequestToken(settings);
      context.setOutput("URL", OAuthSigner.getAuthorizationUrl(settings, reply.get("oauth_token")));
      context.setOutput("token", reply.get("oauth_token"));
      context.setOutput("secret_key", reply.get("oauth_token_secret"));
    } else if ("GetOAuthAccessToken".equalsIgnoreCase(operation)) {
      if ("App".equalsIgnoreCase(context.getInput("AuthMode")) && StringUtils.isEmpty(context.getInput("Verifier"))) {
        authorizeInBrowser(settings);
      } else {
        settings.setToken(context.getInput("AuthToken"));
        settings.setTokenSecret(context.getInput("AuthKey"));
        settings.setVerifier(context.getInput("Verifier"));
      }
      Hashtable<String, String> reply = OAuthSigner.getAccessToken(settings);
      context.setOutput("OAuthAccessToken", reply.get("oauth_token"));
      context.setOutput("OAuthAccessTokenSecret", reply.get("oauth_token_secret"));
      context.setOutput("OAuthRefreshToken", "");
      context.setOutput("ExpiresIn", "-1");
    } else {
      throw new CacheException("magentoadoExecuteOperation", "Unknown operation [" + operation + "].");
    }
    context.pushItem();
  }

  /** The desktop flow: the settings end up with the authorized request token and its verifier. */
  private static void authorizeInBrowser(OAuthSettings settings) throws CacheException {
    URI callback = URI.create(settings.getCallbackUrl());
    CompletableFuture<String> verifier = new CompletableFuture<String>();
    HttpServer server;
    try {
      server = HttpServer.create(new InetSocketAddress(callback.getHost(), callback.getPort()), 0);
    } catch (IOException ex) {
      throw new CacheException("magentoadoExecuteOperation", "Cannot listen on the callback URL " + callback + ": " + ex.getMessage());
    }
    server.createContext("/", exchange -> {
      String query = exchange.getRequestURI().getRawQuery();
      for (String pair : query == null ? new String[0] : query.split("&")) {
        if (pair.startsWith("oauth_verifier=")) {
          verifier.complete(URLDecoder.decode(pair.substring(15), StandardCharsets.UTF_8));
        }
      }
      byte[] page = "The application is authorized; you may close this window.".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, page.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(page);
      }
    });
    server.start();
    try {
      Hashtable<String, String> reply = OAuthSigner.getRequestToken(settings);
      String url = OAuthSigner.getAuthorizationUrl(settings, reply.get("oauth_token"));
      openBrowser(settings.getLaunchBrowserCmd(), url);
      settings.setVerifier(verifier.get(settings.getWebServiceTimeout(), TimeUnit.SECONDS));
    } catch (CacheException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CacheException("magentoadoExecuteOperation", "No authorization came back to " + callback + ": " + ErrorCodeException.messageOf(ex));
    } finally {
      server.stop(0);
    }
  }

  private static void openBrowser(String command, String url) throws Exception {
    if (!StringUtils.isEmpty(command)) {
      List<String> words = new ArrayList<String>(List.of(command.trim().split("\\s+")));
      words.add(url);
      new ProcessBuilder(words).inheritIO().start();
    } else if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
      java.awt.Desktop.getDesktop().browse(URI.create(url));
    } else {
      throw new CacheException("magentoadoExecuteOperation", "No browser can be opened here: open " + url
          + " yourself, or use AuthMode Web with GetOAuthAuthorizationURL.");
    }
  }
}
