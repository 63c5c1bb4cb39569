/*
 * Tests DevelopedSignature from start to end with a throwaway RSA key that keytool writes to a
 * temporary PKCS#12 store. Each test writes small XML inputs and passes their paths to main,
 * joined by "|". It then closes each Swing dialog that appears and records its message until
 * DevelopedSignature.marco is no longer displayable. Finally it checks which output files exist
 * and validates them with the JDK XML signature API against the store's public key.
 */
package sri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DevelopedSignatureTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File p12, out;
    /**
     * Dialog messages in the order they were first seen.
     */
    List<String> errores = new ArrayList<>();

    /**
     * Runs before each test, using keytool from the running JDK to make the alias "firma" with
     * password clave123. An exit code other than 0 fails the test here.
     */
    @Before public void certificado() throws Exception {
        p12 = new File(tmp.getRoot(), "cert.p12");
        out = tmp.newFolder("salida");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-storetype", "PKCS12",
                "-keystore", p12.getPath(), "-storepass", "clave123", "-keypass", "clave123", "-alias", "firma",
                "-keyalg", "RSA", "-dname", "CN=Prueba, C=EC").inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    private String xml(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // The root element's text is the file name, so each input has different content.
        Files.writeString(f.toPath(), "<factura id=\"comprobante\"><razonSocial>" + name + "</razonSocial></factura>");
        return f.getPath();
    }

    private void firmar(String pass, String xmls) throws Exception {
        DevelopedSignature.main(new String[] {p12.getPath(), pass, xmls, out.getPath(), "firmado.xml"});
        Set<Window> cerrados = new HashSet<>();
        // This loop ends only when the main frame stops being displayable, and the test timeout
        // limits how long it can wait.
        while (DevelopedSignature.marco.isDisplayable()) {
            for (Window w : Window.getWindows())
                // disposed again each turn: a dispose as the dialog opens can leave its show() waiting
                if (w instanceof JDialog && (w.isShowing() || cerrados.contains(w))) {
                    // HashSet.add returns false for a dialog already seen, so each dialog's
                    // message is recorded once even though it is disposed on every pass. The
                    // message is read from the dialog's first component, taken to be a
                    // JOptionPane.
                    if (cerrados.add(w))
                        errores.add(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage().toString());
                    // invokeAndWait runs dispose on the Swing event thread and returns when it has
                    // finished.
                    SwingUtilities.invokeAndWait(w::dispose);
                }
            Thread.sleep(50);
        }
    }

    private boolean valida(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(f);
        // The first ds:Signature is validated with the public key of the alias "firma".
        DOMValidateContext ctx = new DOMValidateContext(
                KeyStore.getInstance(p12, "clave123".toCharArray()).getCertificate("firma").getPublicKey(),
                doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        // The SignedProperties Id is registered as an ID so that the signature's reference to it
        // can be resolved, since no schema declares it.
        ctx.setIdAttributeNS((Element) doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties").item(0), null, "Id");
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
    }

    @Test(timeout = 60000) public void firmaCadaXmlYSigueTrasUnError() throws Exception {
        // The missing middle file should give exactly one error while the files before and after
        // it are still signed.
        firmar("clave123", xml("a.xml") + "|" + new File(tmp.getRoot(), "no-existe.xml") + "|" + xml("b.xml"));
        assertEquals(Set.of("a.xml", "b.xml"), Set.of(out.list()));
        assertEquals(1, errores.size());
        assertTrue(errores.get(0).contains("no-existe.xml"));
        assertTrue(valida(new File(out, "a.xml")));
        assertTrue(valida(new File(out, "b.xml")));
    }

    @Test(timeout = 60000) public void claveIncorrectaNoEscribeNada() throws Exception {
        // With a wrong password no output should be written and one error should be shown.
        firmar("mala", xml("a.xml"));
        assertEquals(0, out.list().length);
        assertEquals(1, errores.size());
    }
}
