package ZalroRio;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet context, request and response of the request a thread handles (RequestContext).
 */
public interface RequestInfo {
  ServletContext getServletContext();

  HttpServletRequest getRequest();

  HttpServletResponse getResponse();
}
