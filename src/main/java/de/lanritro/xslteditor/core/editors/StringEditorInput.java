package de.lanritro.xslteditor.core.editors;

import de.lanritro.common.CommonActivator;
import de.lanritro.common.Toolbox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.xml.sax.SAXException;

/**
 * Editor input whose content is held in memory as a string. The associated workspace file only provides name and
 * path.
 * 
 */
public class StringEditorInput implements IStorageEditorInput {

	/**
	 * Decoded editor content. It is null after the no-argument constructor.
	 */
	private String inputString;
	private String encoding;
	private IFile localFile;

	@SuppressWarnings("unused")
	public StringEditorInput() {
		inputString = null;
		localFile = null;
	}

	public StringEditorInput(InputStream is, IFile localFile) {
		inputString = getInputString(is);
		this.localFile = localFile;
	}

	public StringEditorInput(String inputString, IFile localFile) {
		this.inputString = inputString;
		this.localFile = localFile;
	}

	@Override
  public boolean exists() {
		// Reports only whether a workspace file is attached, not whether that file exists.
		if (getLocalFile() != null) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("rawtypes")
	@Override
  public Object getAdapter(Class adapter) {
		// Always null. The storage delegates here, so it adapts to nothing either.
		return null;
	}

	public String getContent() {
		return inputString;
	}

	/**
	 * Encoding found in the XML declaration of the editor content.
	 * 
	 * May be null if unknown
	 * 
	 * @return null or the encoding of the editor content and output
	 */
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
  public ImageDescriptor getImageDescriptor() {
		return null;
	}

	private String getInputString(InputStream is) {
		String input = null;
		try {
			byte[] bytes = Toolbox.streamToArray(is);
			// The bytes are first decoded as UTF-8, the encoding of XML without a declaration. That
			// result is kept if parsing fails or no encoding is declared.
			input = new String(bytes, StandardCharsets.UTF_8);
			InputStream bais = new ByteArrayInputStream(bytes);
			SAXReader r = new SAXReader();
			// the document is only parsed to detect its encoding, external entities are not needed
			try {
				r.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				r.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				r.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			} catch (SAXException e) {
				CommonActivator.logException(e);
			}
			// The document is parsed only to read the encoding named in its XML declaration, which
			// is null when none is named.
			org.dom4j.Document doc = r.read(bais);
			encoding = doc.getXMLEncoding();
			if (encoding != null) {
				// An unknown encoding name throws UnsupportedEncodingException, an IOException. It
				// is logged below, and the default-charset string is kept.
				input = new String(bytes, encoding);
			}
		} catch (DocumentException e) {
			CommonActivator.logException(e);
		} catch (IOException e) {
			CommonActivator.logException(e);
		}
		return input;
	}

	public IFile getLocalFile() {
		return localFile;
	}

	public void setLocalFile(IFile localFile) {
		this.localFile = localFile;
	}

	/**
	 * Requires an attached local file. The name is its full workspace path.
	 */
	@Override
  public String getName() {
		return this.getLocalFile().getFullPath().toString();
	}

	@Override
  public IPersistableElement getPersistable() {
		return null;
	}

	@Override
  public IStorage getStorage() {

		return new IStorage() {

			@SuppressWarnings("rawtypes")
			@Override
      public Object getAdapter(Class adapter) {
				return StringEditorInput.this.getAdapter(adapter);
			}

			@Override
      public InputStream getContents() throws CoreException {
				try {
					byte[] bArray;
					// A known encoding, read from the declaration or set explicitly, is used to
					// turn the content back into bytes.
					if (StringEditorInput.this.getEncoding() != null) {
						bArray = StringEditorInput.this.getContent().getBytes(StringEditorInput.this.getEncoding());
					} else {
						String xmlEncoding = null;
						try {

							// Otherwise the declaration is read from the current content, and the
							// result is cached for later calls. Without one, XML is UTF-8.
							org.dom4j.Document doc = DocumentHelper.parseText(StringEditorInput.this.getContent());
							xmlEncoding = doc.getXMLEncoding();
							StringEditorInput.this.setEncoding(xmlEncoding);
							bArray = StringEditorInput.this.getContent().getBytes(xmlEncoding == null ? "UTF-8" : xmlEncoding);
						} catch (DocumentException e) {
							// Content that cannot be parsed is written as UTF-8.
							bArray = StringEditorInput.this.getContent().getBytes(StandardCharsets.UTF_8);
						}
					}
					return new ByteArrayInputStream(bArray);
				} catch (UnsupportedEncodingException e) {
					// An unsupported encoding gives no contents.
					CommonActivator.logException(e);
					throw new CoreException(new Status(IStatus.ERROR, "de.lanritro.xslteditor.core", e.getMessage(), e)); //$NON-NLS-1$
				}
			}

			@Override
      public IPath getFullPath() {
				return StringEditorInput.this.getLocalFile().getFullPath();
			}

			@Override
      public String getName() {
				return StringEditorInput.this.getName();
			}

			@Override
      public boolean isReadOnly() {
				return false;
			}

		};
	}

	@Override
  public String getToolTipText() {
		return getName();
	}

	public void setContent(String content) {
		inputString = content;
	}
}
