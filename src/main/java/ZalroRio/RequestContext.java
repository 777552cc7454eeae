package ZalroRio;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides access to the ServletContext, HttpServletRequest, and HttpServletResponse
 * of the request handled by the current thread.
 */
public final class RequestContext {

  /**
   * Each thread sees only its own value, which stays on that thread until clear() or set()
   * replaces it.
   */
  private static ContextHolder holder = new ContextHolder();

  /**
   * Clears the context of the current thread.
   */
  public static void clear() {
    holder.set(null);
  }

  /**
   * Sets context for this request.
   */
  public static void set(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
    holder.set(new DefaultRequestInfo(servletContext, request, response));
  }

  /**
   * Returns the context of the current thread.
   */
  public static RequestInfo current() {
    // Returns null before set() or after clear() on this thread.
    return (RequestInfo) holder.get();
  }

  private static class ContextHolder extends ThreadLocal {

    @Override
    public Object initialValue() {
      return null;
    }

  }

}
