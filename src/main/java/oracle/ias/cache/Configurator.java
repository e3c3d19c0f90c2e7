package oracle.ias.cache;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the settings of the cache from an XML file: a root element whose child elements are
 * named like the CacheAttributes fields, for example &lt;distribute&gt;true&lt;/distribute&gt;.
 */
public class Configurator {
  private CacheAttributes attrs_ = new CacheAttributes();

  /**
   * @param xmlFile the file name
   * @param resource true to look the file up on the class path, false in the file system
   */
  public Configurator(String xmlFile, boolean resource) throws CacheException {
    Properties p = new Properties();
    try (InputStream in = CacheAttributes.openConfig(xmlFile, resource)) {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
          .getDocumentElement();
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element) p.setProperty(n.getNodeName(), n.getTextContent().trim());
      }
    } catch (Exception e) {
      throw new InvalidArgumentException(CacheInternal.EXP_INVALARG + ": " + xmlFile + ": " + e, e);
    }
    attrs_.setProperties(p);
  }

  public CacheAttributes getCacheAttributes() {
    return attrs_;
  }
}
