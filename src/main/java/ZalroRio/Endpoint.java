/*
 * Mutable address made of host, path, port and query, each string held in its own TextValue. The
 * no-argument constructor resets to port 0 and path "/", with host and query cleared.
 */
package ZalroRio;

public class Endpoint implements Cloneable {

	private int port;
	private TextValue path = new TextValue();
	private TextValue host = new TextValue();
	private TextValue query = new TextValue();

	public Endpoint(String host, String path, int port, String query) {
		this.port = port;
		this.path.set(path);
		this.host.set(host);
		this.query.set(query);
	}

	public Endpoint() {
		reset();
	}

	public void reset() {
		port = 0;
		path.set("/");
		host.clear();
		query.clear();
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path.get();
	}

	public void setPort(int port) {
		this.port = port;
	}


	public void setPath(String path) {
		this.path.set(path);
	}

	public String getHost() {
		return host.get();
	}

	public void setHost(String host) {
		this.host.set(host);
	}

	public String getQuery() {
		return query.get();
	}

	public void setQuery(String query) {
		this.query.set(query);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Builds a fresh Endpoint from the current values instead of calling super.clone, so the
		// copy gets its own TextValue holders and changes to one do not reach the other.
		return new Endpoint(host.get(), path.get(), port, query.get());
	}

}
