/*
 * Builds HTML include tags for a comma-separated list of components. The type chooses between
 * script tags, stylesheet links or fixed markup.
 */
package ZalroRio;

public class ScriptIncluder {

	public static String buildIncludeTags(String component, String type) {
		String[] includes = component.split(",");
		String includeTags = "";
		int offset = -1;
		
		String YUIVersion = "2.8.0r4";

		for (int x = 0; x < includes.length; x++) {
			String include = includes[x];
			// offset stays -1, so this branch runs for every component; lowercasing type makes the
			// match ignore case.
			if (offset < 0) {
				type = type.toLowerCase();
				if (type.equals("javascript")) {
					// Example: component "/build/yahoo.js" with type javascript yields a script
					// tag whose src joins the YUI base, the version and that path.
					includeTags +=
						"<script type='text/javascript' src='https://yui.yahooapis.com/" + YUIVersion + include +
						"'></script>" + "\r\n";
				} else if (type.equals("css")) {
					includeTags +=
						"<link rel='stylesheet' type='text/css' href='https://yui.yahooapis.com/" + YUIVersion + include +
						"'/>" + "\r\n";
				} else if (type.equals("clearbody")) {
					// The component name is not used here or for jquery, so each component repeats
					// the same markup; "a,b" with jquery gives two identical script tags.
					includeTags += "<script>YAHOO.util.Event.onDOMReady(function()"
						+ "{  document.body.className = 'yui-skin-sam';});</script>"
						+ "<style type='text/css'>   body {    margin:0;    padding:0;  }  .yui-dt table { width:100%;}</style>";
				} else if (type.equals("jquery")) {
					includeTags += "<script type='text/javascript' src='https://ajax.googleapis.com/ajax/libs/jquery/1.4/jquery.min.js'></script>"
					;
				}
			}
		}
		return includeTags;
	}
}
