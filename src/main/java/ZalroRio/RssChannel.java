package ZalroRio;

/**
 * An RSS channel.
 */
public class RssChannel extends XmlElement2 {

	/**
	 * Empty title and description. clone builds its copy through this constructor.
	 */
	public RssChannel() {
		this("", "");
	}

	/**
	 * initialize runs first so its generator and docs defaults exist before the given title and
	 * description are set.
	 */
	public RssChannel(String title, String description) {
		super("channel", "");
		initialize();
		initialized = true;
		setTitle(title);
		setDescription(description);
	}

	/**
	 * Every channel starts with these generator and docs values; subclasses overriding this should
	 * call super first to keep them.
	 */
	@Override
	public void initialize() {
		super.initialize();
		setGenerator("IP*Works! Version 8.0 RSS Component");
		setDocs("http://backend.userland.com/rss2");
	}

	/**
	 * The category to which this channel belongs.
	 */
	public String getCategory() throws RssException {
		return getValue("category");
	}

	/*
	 * The domain of this channel's category.
	 */
	public String getCategoryDomain() throws RssException {
		// The key addresses the domain attribute of the category element rather than a child
		// element.
		return getValue("category@domain");
	}

	/*
	 * The copyright notice used by this channel.
	 */
	public String getCopyright() throws RssException {
		return getValue("copyright");
	}

	/*
	 * The channel's description.
	 */
	public String getDescription() throws RssException {
		return getValue("description");
	}

	/*
	 * The channel's docs URL.
	 */
	public String getDocs() throws RssException {
		return getValue("docs");
	}

	/*
	 * The channel's generator.
	 */
	public String getGenerator() throws RssException {
		return getValue("generator");
	}

	/*
	 * The channel's image description.
	 */
	public String getImageDescription() throws RssException {
		// Image values sit under the "image" child; writeImage reads them back through these
		// getters.
		return getValue("image/description");
	}

	/*
	 * The channel's image height.
	 */
	public String getImageHeight() throws RssException {
		return getValue("image/height");
	}

	/*
	 * The channel's image link.
	 */
	public String getImageLink() throws RssException {
		return getValue("image/link");
	}

	/*
	 * The rss image title element.
	 */
	public String getImageTitle() throws RssException {
		return getValue("image/title");
	}

	/*
	 * The channel's image url.
	 */
	public String getImageUrl() throws RssException {
		return getValue("image/url");
	}

	/*
	 * The channel's image width.
	 */
	public String getImageWidth() throws RssException {
		return getValue("image/width");
	}

	/*
	 * The channel's language.
	 */
	public String getLanguage() throws RssException {
		return getValue("language");
	}

	/**
	 * The last build date for the channel.
	 */
	public String getLastBuildDate() throws RssException {
		return getValue("lastBuildDate");
	}

	/**
	 * The channel's link.
	 */
	public String getLink() throws RssException {
		return getValue("link");
	}

	/**
	 * The channel's managing editor.
	 */
	public String getManagingEditor() throws RssException {
		return getValue("managingEditor");
	}

	/**
	 * The publish date for this channel.
	 */
	public String getPubDate() throws RssException {
		return getValue("pubDate");
	}

	/**
	 * Which days this channel is skipped.
	 */
	public String getSkipDays() throws RssException {
		return getValue("skipDays");
	}

	/**
	 * Which hours this channel is skipped.
	 */
	public String getSkipHours() throws RssException {
		return getValue("skipHours");
	}

	/*
	 * The channel's text input description
	 */
	public String getTextInputDescription() throws RssException {
		// Text input values sit under "textInput", but writeTextInput emits the element as
		// lower-case "textinput".
		return getValue("textInput/description");
	}

	/**
	 * The channel's text input link.
	 */
	public String getTextInputLink() throws RssException {
		return getValue("textInput/link");
	}

	/**
	 * The channel's text input name.
	 */
	public String getTextInputName() throws RssException {
		return getValue("textInput/name");
	}

	/**
	 * The channel's text input title.
	 */
	public String getTextInputTitle() throws RssException {
		return getValue("textInput/title");
	}

	/**
	 * The channel's title.
	 */
	public String getTitle() throws RssException {
		return getValue("title");
	}

	/**
	 * The channel's time to live.
	 */
	public String getTtl() throws RssException {
		return getValue("ttl");
	}

	/**
	 * The channel's webmaster.
	 */
	public String getWebMaster() throws RssException {
		return getValue("webMaster");
	}

	/**
	 * The category to which this channel belongs.
	 */
	public void setCategory(String value) throws RssException {
		setValue("category", value);
	}

	/**
	 * Sets the domain of this channel's category.
	 */
	public void setCategoryDomain(String value) throws RssException {
		setValue("category@domain", value);
	}

	/**
	 * The copyright notice used by this channel.
	 */
	public void setCopyright(String value) throws RssException {
		setValue("copyright", value);
	}

	/**
	 * The channel's description.
	 */
	public void setDescription(String value) throws RssException {
		setValue("description", value);
	}

	/**
	 * The channel's docs URL.
	 */
	public void setDocs(String value) throws RssException {
		setValue("docs", value);
	}

	/**
	 * The channel's generator.
	 */
	public void setGenerator(String value) throws RssException {
		setValue("generator", value);
	}

	/**
	 * The channel's image description.
	 */
	public void setImageDescription(String value) throws RssException {
		setValue("image/description", value);
	}

	/**
	 * The channel's image height.
	 */
	public void setImageHeight(String value) throws RssException {
		setValue("image/height", value);
	}

	/**
	 * The channel's image link.
	 */
	public void setImageLink(String value) throws RssException {
		setValue("image/link", value);
	}

	/**
	 * The rss image title element.
	 */
	public void setImageTitle(String value) throws RssException {
		setValue("image/title", value);
	}

	/**
	 * The channel's image url.
	 */
	public void setImageUrl(String value) throws RssException {
		setValue("image/url", value);
	}

	/**
	 * The channel's image width.
	 */
	public void setImageWidth(String value) throws RssException {
		setValue("image/width", value);
	}

	/**
	 * The channel's language.
	 */
	public void setLanguage(String value) throws RssException {
		setValue("language", value);
	}

	/**
	 * The last build date for the channel.
	 */
	public void setLastBuildDate(String value) throws RssException {
		setValue("lastBuildDate", value);
	}

	/**
	 * The channel's link.
	 */
	public void setLink(String value) throws RssException {
		setValue("link", value);
	}

	/**
	 * The channel's managing editor.
	 */
	public void setManagingEditor(String value) throws RssException {
		setValue("managingEditor", value);
	}

	/**
	 * The publish date for this channel.
	 */
	public void setPubDate(String value) throws RssException {
		setValue("pubDate", value);
	}

	/*
	 * Which days this channel is skipped.
	 */
	public void setSkipDays(String value) throws RssException {
		setValue("skipDays", value);
	}

	/**
	 * Which hours this channel is skipped.
	 */
	public void setSkipHours(String value) throws RssException {
		setValue("skipHours", value);
	}

	/*
	 * The channel's title.
	 */
	public void setTitle(String value) throws RssException {
		setValue("title", value);
	}

	/**
	 * The channel's time to live.
	 */
	public void setTtl(String value) throws RssException {
		setValue("ttl", value);
	}

	/**
	 * The channel's webmaster.
	 */
	public void setWebMaster(String value) throws RssException {
		setValue("webMaster", value);
	}

	/**
	 * Nothing is written unless title, url and link are all non-empty. Description, height and
	 * width are optional. Each value is XML-escaped, and every line ends with CRLF.
	 */
	public void writeImage(StringBuffer sb) {
		if (getImageTitle().length() == 0 || getImageUrl().length() == 0 || getImageLink().length() == 0)
			return;
		sb.append("<image>\r\n<title>" + escapeXml(getImageTitle(), false) + "</title>\r\n");
		sb.append("<url>" + escapeXml(getImageUrl(), false) + "</url>\r\n");
		sb.append("<link>" + escapeXml(getImageLink(), false) + "</link>\r\n");

		if (getImageDescription().length() > 0) {
			sb.append("<description>" + escapeXml(getImageDescription(), false) + "</description>\r\n");
		}

		if (getImageHeight().length() > 0) {
			sb.append("<height>" + escapeXml(getImageHeight(), false) + "</height>\r\n");
		}

		if (getImageWidth().length() > 0) {
			sb.append("<width>" + escapeXml(getImageWidth(), false) + "</width>\r\n");
		}
		sb.append("</image>\r\n");
	}

	/**
	 * All four fields must be non-empty, otherwise no textinput element is written.
	 */
	public void writeTextInput(StringBuffer sb) {
		if (getTextInputDescription().length() == 0 || getTextInputLink().length() == 0
				|| getTextInputName().length() == 0 || getTextInputTitle().length() == 0)
			return;

		sb.append("<textinput>\r\n<description>" + escapeXml(getTextInputDescription(), false) + "</description>\r\n");
		sb.append("<link>" + escapeXml(getTextInputLink(), false) + "</link>\r\n");
		sb.append("<name>" + escapeXml(getTextInputName(), false) + "</name>\r\n");
		sb.append("<title>" + escapeXml(getTextInputTitle(), false) + "</title>\r\n</textinput>\r\n");
	}

	/**
	 * The copy starts from the no-argument constructor, so it carries the defaults before children
	 * are added. Any Cloneable child must be an XmlElement2, because of the cast.
	 */
	@Override
	public Object clone() {
		RssChannel result = new RssChannel();
		for (int i = 0; i < size(); i++) {
			Object curr = elementAt(i);
			if (curr instanceof Cloneable) {
				result.add(((XmlElement2) elementAt(i)).clone());
			} else {
				result.add(elementAt(i));
			}
		}
		return result;
	}

}
