/*
 * Signs an XML file with an enveloped XAdES-BES signature taken from a PKCS#12 key store and
 * writes the signed document to a file. The input is parsed with namespaces, and a keying provider
 * is built from the store, using the one password for both the store and the key entry. A signer
 * from the BES profile then appends the signature to the root element, and the whole DOM is
 * serialised to pathOut/nameFileOut.
 */
package sri;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.production.XadesSigner;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.impl.FileSystemKeyStoreKeyingDataProvider;
import xades4j.providers.impl.KeyStoreKeyingDataProvider.SigningCertificateSelector;

public class XAdESBESSignature {
    // firma XAdES-BES enveloped del XML con el certificado PKCS#12, escrita en pathOut/nameFileOut
    public static void firmar(String xmlPath,String pathSignature,String passSignature,String pathOut,String nameFileOut) throws Exception{
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace-aware parsing lets the signature elements and the existing nodes be resolved
        // by namespace when the document is signed and later validated.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new File(xmlPath));
        // single() selects the store's one signing certificate, and the same passSignature unlocks
        // both the store and the entry.
        KeyingDataProvider kp = FileSystemKeyStoreKeyingDataProvider
                .builder("pkcs12",pathSignature,SigningCertificateSelector.single())
                .storePassword(() -> passSignature.toCharArray())
                .entryPassword((alias,cert) -> passSignature.toCharArray())
                .build();
        XadesSigner signer = new XadesBesSigningProfile(kp).newSigner();
        // An empty URI references the whole document, and the enveloped transform leaves the
        // signature out of its own digest, so it can sit inside the data it signs.
        DataObjectReference obj = new DataObjectReference("");
        obj.withTransform(new EnvelopedSignatureTransform());
        // The signature is added as a child of the root element.
        signer.sign(new SignedDataObjects(obj),doc.getDocumentElement());
        TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(doc),new StreamResult(new File(pathOut,nameFileOut)));
    }
}
