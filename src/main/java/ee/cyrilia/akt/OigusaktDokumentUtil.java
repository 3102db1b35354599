/*
 * Creates, loads and saves OigusaktDocument XMLBeans documents with one shared set of XML options.
 * Loading maps every accepted source namespace onto the single Juurakt namespace. Saving reverses
 * that: it reads the schema name from the last metaandmed, sets xsi:schemaLocation on the root,
 * and can wrap the stream so the written xmlns="Juurakt" bytes become that name. The two
 * leiaSkeemiNimi overloads read the same name from an XMLBeans document or a DOM Document. Each
 * option builder starts from a fresh common set, so option objects are never shared between calls.
 */
package ee.cyrilia.akt;

import edu.mit.ll.common.util.WildcardMatchMap;

import ee.cyrilia.juurakt.MetaandmedType;
import ee.cyrilia.juurakt.OigusaktDocument;
import ee.cyrilia.util.AsendavValjundVoog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class OigusaktDokumentUtil {

	public static OigusaktDocument looUusOigusaktDokument() {
		return OigusaktDocument.Factory.newInstance(getLoomiseXmlValikud());
	}
	
	public static OigusaktDocument laadiDokument(InputStream voog) {
		try {
			return OigusaktDocument.Factory.parse(voog, getLaadimiseXmlValikud());
		} catch (XmlException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * With skeemideAadress "base" and skeemiNimi "maarus.xsd", nimeruum becomes "maarus" and
	 * schemaLocation becomes "maarus base/maarus.xsd". With no schema name, the document is saved
	 * unchanged in the Juurakt namespace.
	 */
	public static void kirjutaVoogu(OigusaktDocument oigusaktDokument, OutputStream voog, String skeemideAadress, boolean kirjutaNimeruumYle, boolean sulgeValjundVoog) throws IOException {
		try {
			String nimeruum = leiaSkeemiNimi(oigusaktDokument);
			
			if (!StringUtils.isBlank(nimeruum)) {			
				nimeruum = nimeruum.trim();

				String skeemiAadress = skeemideAadress + "/" + nimeruum + ".xsd";

				XmlCursor cursor = oigusaktDokument.newCursor();
				// Moves from the document start to the root element, so the attribute is skipped
				// when there is no root.
				if (cursor.toFirstChild()) {
					cursor.setAttributeText(new QName("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation"),
							nimeruum + " " + skeemiAadress);
				}
				cursor.dispose();

				// The byte pattern depends on the write options saving Juurakt as the default
				// namespace declared at the root, so those options and this pattern must be
				// changed together.
				if (kirjutaNimeruumYle) {
					voog = new AsendavValjundVoog(voog,
						"xmlns=\"Juurakt\"".getBytes("UTF-8"),
						("xmlns=\"" + nimeruum + "\"").getBytes("UTF-8"), 
						true);
				}
			}
			
			oigusaktDokument.save(voog, getKirjutamiseXmlValikud());
		} finally {
			if (sulgeValjundVoog && voog != null) {
				voog.close();
			}
		}		
	}
	
	/**
	 * Only the last metaandmed counts, and the result is null when there is none or it has no
	 * skeemiNimi. For example, "Maarus.XSD" gives "Maarus". The value is not trimmed here.
	 */
	public static String leiaSkeemiNimi(OigusaktDocument oigusaktDokument) {
		int metaandmedArv = oigusaktDokument.getOigusakt().getMetaandmedArray().length;
		
		if (metaandmedArv > 0) {
			MetaandmedType metaandmed = oigusaktDokument.getOigusakt().getMetaandmedArray()[metaandmedArv - 1];
			if (metaandmed.getSkeemiNimi() != null) {
				String skeemiFailiNimi = metaandmed.getSkeemiNimi().getStringValue();
				return StringUtils.removeEndIgnoreCase(skeemiFailiNimi, ".xsd");
			}
		}

		return null;
	}

	/**
	 * Reads the metaandmed under the document element. The name is reset at each metaandmed, so the
	 * last metaandmed wins, and within it the last skeemiNimi.
	 */
	public static String leiaSkeemiNimi(Document dokument) {
		Node oigusaktSolm = dokument.getDocumentElement();
		String skeemiFailiNimi = null;
		for (Node oigusaktiAlam = oigusaktSolm.getFirstChild(); oigusaktiAlam != null; oigusaktiAlam = oigusaktiAlam.getNextSibling()) {
			// getNodeName includes any prefix, so only unprefixed element names match, in any
			// letter case.
			if (oigusaktiAlam.getNodeName().equalsIgnoreCase("metaandmed")) {
				skeemiFailiNimi = null;
				for (Node metaandmedAlam = oigusaktiAlam.getFirstChild(); metaandmedAlam != null; metaandmedAlam = metaandmedAlam.getNextSibling()) {
					if (metaandmedAlam.getNodeName().equalsIgnoreCase("skeemiNimi")) {
						// getTextContent joins all descendant text and does not trim it.
						skeemiFailiNimi = metaandmedAlam.getTextContent();
					}
				}
			}
		}

		if (skeemiFailiNimi == null)
			return null;
		
		return StringUtils.removeEndIgnoreCase(skeemiFailiNimi, ".xsd");
	}
	
	/**
	 * Keeps CDATA sections as bookmarks on load, and writes text as CDATA on save when its length
	 * and its count of escaped characters pass these two thresholds.
	 */
	private static XmlOptions leiaYhisedXmlValikud() {
		XmlOptions xmlValikud = new XmlOptions();
		xmlValikud.setUseCDataBookmarks();
		xmlValikud.setSaveCDataEntityCountThreshold(1);
		xmlValikud.setSaveCDataLengthThreshold(10);

		return xmlValikud;
	}
	
	private static XmlOptions getLoomiseXmlValikud() {
		XmlOptions xmlValikud = leiaYhisedXmlValikud();
		
		// Kirjutatakse välja ainult Juurakti nimeruum, see kirjutatakse ehk erinevalt (üle) hiljem välja, aga muud nimeruumid ei ole võimalikud
		Map<String, String> uusNimeruumid = new HashMap<String, String>();
		// The empty prefix makes Juurakt the default namespace of newly created documents.
		uusNimeruumid.put("Juurakt", "");
		xmlValikud.setSaveSuggestedPrefixes(uusNimeruumid); 
		return xmlValikud;
	}

	private static XmlOptions getLaadimiseXmlValikud() {
		// Every accepted source namespace, including none, loads as Juurakt. The patterns also
		// cover suffixed names such as maarus_1. Writing reverses this. Keys are found anywhere in
		// the namespace, so the empty namespace needs the anchored "^$".
		Map<String, String> nimeruumiAsendused = new WildcardMatchMap();
		nimeruumiAsendused.put("^$", "Juurakt");
		nimeruumiAsendused.put("juurakt(_.*)?", "Juurakt");
		nimeruumiAsendused.put("maarus(_.*)?", "Juurakt");
		nimeruumiAsendused.put("muutmismaarus(_.*)?", "Juurakt");
		nimeruumiAsendused.put("muutmisseadus(_.*)?", "Juurakt");
		nimeruumiAsendused.put("muutmisyksikakt(_.*)?", "Juurakt");
		nimeruumiAsendused.put("riigikoguotsus(_.*)?", "Juurakt");
		nimeruumiAsendused.put("tyviseadus(_.*)?", "Juurakt");
		nimeruumiAsendused.put("yksikakt(_.*)?", "Juurakt");
		nimeruumiAsendused.put("konteiner(_.*)?", "Juurakt");

		XmlOptions xmlValikud = leiaYhisedXmlValikud();
		xmlValikud.setLoadSubstituteNamespaces(nimeruumiAsendused);
		return xmlValikud;
	}

	private static XmlOptions getKirjutamiseXmlValikud() {
		XmlOptions xmlValikud = leiaYhisedXmlValikud();
		// Together these put a single default namespace declaration on the root, which is the
		// xmlns="Juurakt" text that kirjutaVoogu replaces.
		xmlValikud.setUseDefaultNamespace();
		xmlValikud.setSaveAggressiveNamespaces();
		
		return xmlValikud;
	}
	
}
