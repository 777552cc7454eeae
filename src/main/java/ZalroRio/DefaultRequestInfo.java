package ZalroRio;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The RequestInfo that RequestContext.set stores for the current thread.
 */
public class DefaultRequestInfo implements RequestInfo {
  private final ServletContext servletContext;
  private final HttpServletRequest request;
  private final HttpServletResponse response;

  public DefaultRequestInfo(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
    this.servletContext = servletContext;
    this.request = request;
    this.response = response;
  }

  public ServletContext getServletContext() {
    return servletContext;
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpServletResponse getResponse() {
    return response;
  }
}
