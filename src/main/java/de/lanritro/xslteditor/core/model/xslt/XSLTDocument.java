/*
 * Holds a Doc as the content of an AbstractDocument, starting from an empty Doc and exposing it
 * through a typed getter and setter.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.common.document.AbstractDocument;

import org.eclipse.core.resources.IResource;

public class XSLTDocument extends AbstractDocument {

    public IResource resource;

    public XSLTDocument() {
        setDoc(Doc.createEmptyDoc());	
    }

    public void setDoc(Doc document) {
        super.setContent(document);
    }

    public Doc getDoc() {
        return (Doc) super.getContent();
    }

}
