package unnamed;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads sing_animation.xml: the Animation elements the sing screen plays over its backgrounds,
 * each with Item children (item 0 fades a background in, item 1 fades it out).
 */
public final class AnimationParser {

	/**
	 * The stored FOLDER_APP/sing_animation.xml, parsed; empty when it is not there yet.
	 */
	public static Vector<Element> load() {
		String xml = FileUtils.readFromFolder(Constants.FOLDER_APP, "sing_animation.xml");
		if (Utils.isNullOrEmpty(xml))
			return new Vector<Element>();
		return parse(xml);
	}

	/**
	 * Every Animation element of the document; empty when the text is not such a document.
	 */
	public static Vector<Element> parse(String xml) {
		Vector<Element> animations = new Vector<Element>();
		try {
			Document doc = Utils.parseDocument(xml);
			// This finds Animation elements at any depth below the root, in document order.
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("Animation");
			for (int i = 0; i < nodes.getLength(); i++)
				animations.add((Element) nodes.item(i));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return animations;
	}
}
