package de.lanritro.xslteditor.core.model.schema;

import de.lanritro.common.CommonActivator;
import de.lanritro.xslteditor.core.PathHelper;
import de.lanritro.xslteditor.core.model.schema.xml.TypeContext;
import de.lanritro.xslteditor.core.model.schema.xml.XMLInstance;
import de.lanritro.xslteditor.core.model.schema.xsd.Helper;
import de.lanritro.xslteditor.core.model.xslt.DocumentScanner;

import java.net.URL;

/**
 * helper class for creating new context objects.
 *
 */
public class TypeContextFactory {

    /**
     * returns an type context for the given xslt document and it's schema specifier.
     *
     * @param documentLocation the location where the xslt document is located
     * @param schemaLocation the location the specifier points to
     *
     * @return <code>null</code> If something unexpected happens. otherwise a new <code>ITypeContext</code>
     */
    public static ITypeContext createContext(final URL documentLocation, final String schemaLocation) {
        // The kind is detected from the resolved schema location. XSLT and XML files are both read
        // as sample instances, and NON_XML or any unknown kind yields null.
        final URL schemaAbsolutePath = PathHelper.getAbsoluteURL(schemaLocation, documentLocation);
        switch (DocumentScanner.getDocumentType(schemaAbsolutePath)) {
            case XSLT:
            case XML:
                return createXMLContext(documentLocation, schemaLocation);
            case XSD:
                return createXSDContext(documentLocation, schemaLocation);
            case NON_XML:
            default:
                return null;
        }
    }

    /**
     * creates a new context of the type XML.
     *
     * @param documentLocation the location where the xslt document is located
     * @param schemaLocation the location the specifier points to
     *
     * @return <code>null</code> If something unexpected happens. otherwise a new <code>ITypeContext</code>
     */
    private static ITypeContext createXMLContext(final URL documentLocation, final String schemaLocation) {
        // Any failure while reading the instance is printed, logged and turned into a null result.
        try {
            final URL xmlPath = PathHelper.getAbsoluteURL(schemaLocation, documentLocation);
            final XMLInstance schema = XMLInstance.parse(xmlPath);
            // A null node makes this the root context.
            return new TypeContext(schema, null);
        } catch (final Exception e) {
            e.printStackTrace();
            CommonActivator.logException(e);
        }
        return null;
    }

    /**
     * creates a new context of the type XSD.
     *
     * @param url the location where the xslt document is located
     * @param schemaLocation the location the specifier points to
     *
     * @return a new <code>ITypeContext</code>
     */
    private static ITypeContext createXSDContext(final URL url, final String schemaLocation) {
        // There is no catch here, so exceptions from building the XSD helper reach the caller.
        final URL absoluteSchemaPath = PathHelper.getAbsoluteURL(schemaLocation, url);
        return new de.lanritro.xslteditor.core.model.schema.xsd.TypeContext(new Helper(absoluteSchemaPath), null);
    }
}
