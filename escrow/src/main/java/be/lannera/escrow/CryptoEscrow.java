/*
 * Packs a list of files into a ZIP container where every file entry is encrypted with AES-256-GCM
 * under one freshly generated key. It also writes a META-INF/encryption.xml entry that wraps that
 * key for each recipient certificate with RSA-OAEP, using SHA-512 and MGF1-SHA512, and holds one
 * EncryptedData element per file that points at its entry name. Callers register files and
 * recipients first, then call encrypt. getRecipients, getEncryptedFiles and decrypt read the same
 * XML back. decrypt looks for the EncryptedKey whose embedded certificate carries the caller's
 * public key, unwraps the AES key and decrypts every other entry into a directory. One
 * namespace-aware DocumentBuilder is shared by all these calls, and the progress listener is told
 * about each stage.
 */
package be.lannera.escrow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.CipherData;
import org.apache.xml.security.encryption.CipherReference;
import org.apache.xml.security.encryption.CipherValue;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.EncryptionMethod;
import org.apache.xml.security.encryption.Reference;
import org.apache.xml.security.encryption.ReferenceList;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.KeyName;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.utils.Base64;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sun.security.rsa.RSAPadding;

public class CryptoEscrow {

    /**
     * Files to encrypt, kept in insertion order. This order fixes both the ZIP entry order and the
     * ED1..EDn ids that every EncryptedKey references, so the two numberings in encrypt must stay
     * in step. Duplicates are not rejected.
     */
    private final List<File> inputFiles;

    /**
     * Certificates that passed every check in addRecipient. Each one becomes exactly one
     * EncryptedKey element in encrypt.
     */
    private final List<X509Certificate> recipients;

    /**
     * Used by encrypt to create the descriptor document and by getMetaInfEncryptionDocument to
     * parse it back. Being namespace-aware is required for the getElementsByTagNameNS lookups.
     */
    private final DocumentBuilder documentBuilder;

    private final ProgressListener progressListener;

    static {
        // The XML security library must be initialised before any XMLCipher is used. The Bouncy
        // Castle provider is registered here so it runs once per class load rather than once per
        // instance.
        Init.init();
        Security.addProvider(new BouncyCastleProvider());
    }

    public CryptoEscrow(ProgressListener progressListener) {
        this.inputFiles = new LinkedList<>();
        this.recipients = new LinkedList<>();
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        try {
            // containers come from outside, so no external entities are resolved
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            this.documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Wraps the checked exception so the constructor does not have to declare it.
            throw new RuntimeException("DOM error: " + e.getMessage(), e);
        }
        this.progressListener = progressListener;
    }

    public CryptoEscrow() {
        this(new ProgressAdapter());
    }

    /**
     * Only the reference is stored. The file is opened during encrypt, so it must exist and be
     * readable then.
     */
    public void addFile(File inputFile) {
        this.inputFiles.add(inputFile);
    }

    public void addFiles(List<File> files) {
        this.inputFiles.addAll(files);
    }

    /**
     * Checks run in this order: KeyUsage present, keyEncipherment set, RSA modulus of at least
     * 2048 bits, and signature algorithm sha512WithRSAEncryption. The first failure throws
     * SecurityException and the certificate is not added. The raw extension is tested first so a
     * certificate with no KeyUsage fails with a clear message before the extension is parsed.
     */
    public void addRecipient(X509Certificate recipient) throws Exception {
        byte[] keyUsageExtensionValue = recipient.getExtensionValue(Extension.keyUsage.getId());
        if (null == keyUsageExtensionValue) {
            throw new SecurityException("missing KeyUsage extension");
        }
        X509CertificateHolder certificateHolder = new X509CertificateHolder(recipient.getEncoded());
        KeyUsage keyUsage = KeyUsage.fromExtensions(certificateHolder.getExtensions());
        if (!keyUsage.hasUsages(KeyUsage.keyEncipherment)) {
            throw new SecurityException("missing KeyEncipherment KeyUsage flag");
        }
        // A non-RSA public key makes this cast throw ClassCastException, so only RSA certificates
        // can be added. For example, a 2048-bit modulus passes the size test and a 1024-bit one is
        // rejected.
        RSAPublicKey rsaPublicKey = (RSAPublicKey) recipient.getPublicKey();
        int keySize = rsaPublicKey.getModulus().bitLength();
        if (keySize < 2048) {
            throw new SecurityException("insufficient key size: " + keySize);
        }
        AlgorithmIdentifier sigAlgOID = certificateHolder.getSignatureAlgorithm();
        if (!PKCSObjectIdentifiers.sha512WithRSAEncryption.equals(sigAlgOID.getAlgorithm())) {
            throw new SecurityException("incorrect signature algorithm");
        }
        // Reached only after every check has passed. Adding the same certificate twice gives it
        // two EncryptedKeys.
        this.recipients.add(recipient);
    }

    /**
     * Stops at the first rejected certificate, and any certificates before it remain added.
     */
    public void addRecipients(List<X509Certificate> inputRecipients) throws Exception {
        for (X509Certificate inputRecipient : inputRecipients) {
            addRecipient(inputRecipient);
        }
    }

    /**
     * Files are written first, each as a ZIP entry named after the file's base name. The XML
     * descriptor is written last. The AES key exists only in memory and leaves this method only in
     * RSA-wrapped form.
     */
    public void encrypt(File outputFile) throws Exception {
        this.progressListener.generatingKey();
        KeyGenerator aesKeyGenerator = KeyGenerator.getInstance("AES");
        SecureRandom secureRandom = SecureRandom.getInstanceStrong();
        secureRandom.setSeed(System.currentTimeMillis());
        // A 256-bit key, matching the aes256-gcm algorithm URI declared for each EncryptedData
        // below.
        aesKeyGenerator.init(256, secureRandom);
        SecretKey aesKey = aesKeyGenerator.generateKey();
        // One Cipher instance is re-initialised for each file with a fresh random IV, because GCM
        // must never encrypt twice under the same key and IV.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(outputFile));
        try {
            for (File inputFile : this.inputFiles) {
                this.progressListener.fileCrypto(inputFile);
                byte[] iv = new byte[12];
                secureRandom.setSeed(System.currentTimeMillis());
                secureRandom.nextBytes(iv);
                // 12-byte IV and 128-bit tag; decrypt assumes these exact sizes when it splits
                // each entry.
                GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
                cipher.init(Cipher.ENCRYPT_MODE, aesKey, gcmParameterSpec);
                CipherInputStream cipherInputStream = new CipherInputStream(new FileInputStream(inputFile), cipher);
                ZipEntry zipEntry = new ZipEntry(inputFile.getName());
                zipOutputStream.putNextEntry(zipEntry);
                // Writes the IV the cipher actually reports, so the stored prefix is exactly the
                // one used for encryption.
                if (cipher.getIV() != null) {
                    iv = cipher.getIV();
                }
                // each entry starts with its IV, followed by the ciphertext
                IOUtils.write(iv, zipOutputStream);
                // The GCM tag is appended after the ciphertext. A 100-byte file therefore becomes
                // a 12 + 100 + 16 = 128-byte entry.
                IOUtils.copy(cipherInputStream, zipOutputStream);
                cipherInputStream.close();
            }
            Document document = this.documentBuilder.newDocument();
            // The root element is in the OCF container namespace. The explicit xmlns attribute
            // makes the serialised output declare it as the default namespace.
            Element rootElement = document.createElementNS("urn:oasis:names:tc:opendocument:xmlns:container", "encryption");
            rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "urn:oasis:names:tc:opendocument:xmlns:container");
            document.appendChild(rootElement);
            int ekIdx = 1;
            for (X509Certificate recipient : this.recipients) {
                this.progressListener.recipientCrypto(recipient);
                String digestMethod = "http://www.w3.org/2001/04/xmlenc#sha512";
                // RSA-OAEP with a SHA-512 digest. Together with the MGF1-SHA512 URI and null OAEP
                // parameters (no label), these are the settings that the manual unpadding path in
                // decrypt reproduces.
                XMLCipher xmlCipher = XMLCipher.getInstance("http://www.w3.org/2009/xmlenc11#rsa-oaep", null, digestMethod);
                xmlCipher.init(XMLCipher.WRAP_MODE, recipient.getPublicKey());
                String mgfAlgorithm = "http://www.w3.org/2009/xmlenc11#mgf1sha512";
                byte[] oaepParams = null;
                EncryptedKey encryptedKey = xmlCipher.encryptKey(document, aesKey, mgfAlgorithm, oaepParams);
                // The carried name K matches the KeyName K placed in every EncryptedData, which
                // links each file to these keys.
                encryptedKey.setId("EK" + (ekIdx++));
                encryptedKey.setCarriedName("K");
                encryptedKey.setRecipient(recipient.getSubjectX500Principal().toString());
                // The full certificate is embedded so that getRecipients can list it and decrypt
                // can match it by public key.
                KeyInfo keyInfo = new KeyInfo(document);
                X509Data x509data = new X509Data(document);
                x509data.addCertificate(recipient);
                keyInfo.add(x509data);
                encryptedKey.setKeyInfo(keyInfo);
                ReferenceList referenceList = xmlCipher.createReferenceList(ReferenceList.DATA_REFERENCE);
                // A single AES key encrypts every file, so each EncryptedKey references all of
                // them. With three files, the references are #ED1, #ED2 and #ED3, which match the
                // ids assigned in the loop below.
                for (int idx = 1; idx <= this.inputFiles.size(); idx++) {
                    Reference reference = referenceList.newDataReference("#ED" + idx);
                    referenceList.add(reference);
                }
                encryptedKey.setReferenceList(referenceList);
                rootElement.appendChild(xmlCipher.martial(encryptedKey));
            }
            int edIdx = 1;
            for (File inputFile : this.inputFiles) {
                XMLCipher xmlCipher = XMLCipher.getInstance();
                // The reference URI is the file's base name, which is also its ZIP entry name, so
                // getEncryptedFiles returns entry names.
                EncryptedData encryptedData = xmlCipher.createEncryptedData(CipherData.REFERENCE_TYPE, inputFile.getName());
                KeyInfo keyInfo = new KeyInfo(document);
                KeyName keyName = new KeyName(document, "K");
                keyInfo.add(keyName);
                encryptedData.setKeyInfo(keyInfo);
                EncryptionMethod encryptionMethod = xmlCipher.createEncryptionMethod("http://www.w3.org/2009/xmlenc11#aes256-gcm");
                encryptedData.setEncryptionMethod(encryptionMethod);
                encryptedData.setId("ED" + (edIdx++));
                rootElement.appendChild(xmlCipher.martial(document, encryptedData));
            }
            // Written after all file entries. Readers here scan the whole archive for this name,
            // so its position does not matter to them.
            ZipEntry zipEntry = new ZipEntry("META-INF/encryption.xml");
            zipOutputStream.putNextEntry(zipEntry);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(new DOMSource(document), new StreamResult(zipOutputStream));
        } finally {
            // Closing writes the ZIP central directory. It runs even when a step fails, which
            // leaves a partial archive on disk.
            zipOutputStream.close();
        }
        // Reported only when every step succeeded.
        this.progressListener.finished();
    }

    /**
     * Returns the embedded certificates in document order. No private key is needed, so the cipher
     * is set up with a null key only to load the elements.
     */
    public List<X509Certificate> getRecipients(File zipInputFile) throws Exception {
        Document document = getMetaInfEncryptionDocument(zipInputFile);
        if (null == document) {
            throw new IllegalArgumentException("could not open the OCF container");
        }
        // The lookup uses the XML Encryption namespace, so an element in any other namespace is
        // ignored.
        NodeList encryptedKeyNodeList = document.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");
        List<X509Certificate> result = new LinkedList<>();
        for (int idx = 0; idx < encryptedKeyNodeList.getLength(); idx++) {
            Element encryptedKeyElement = (Element) encryptedKeyNodeList.item(idx);
            XMLCipher xmlCipher = XMLCipher.getInstance();
            xmlCipher.init(XMLCipher.UNWRAP_MODE, null);
            EncryptedKey encryptedKey = xmlCipher.loadEncryptedKey(encryptedKeyElement);
            KeyInfo keyInfo = encryptedKey.getKeyInfo();
            X509Certificate recipient = keyInfo.getX509Certificate();
            result.add(recipient);
        }
        return result;
    }

    /**
     * Returns the cipher reference URIs in document order, which are the entry names written by
     * encrypt.
     */
    public List<String> getEncryptedFiles(File zipInputFile) throws Exception {
        Document document = getMetaInfEncryptionDocument(zipInputFile);
        if (null == document) {
            throw new IllegalArgumentException("could not open the OCF container");
        }
        NodeList encryptedDataNodeList = document.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData");
        List<String> result = new LinkedList<>();
        for (int idx = 0; idx < encryptedDataNodeList.getLength(); idx++) {
            Element encryptedDataElement = (Element) encryptedDataNodeList.item(idx);
            XMLCipher xmlCipher = XMLCipher.getInstance();
            xmlCipher.init(XMLCipher.DECRYPT_MODE, null);
            EncryptedData encryptedData = xmlCipher.loadEncryptedData(document, encryptedDataElement);
            CipherData cipherData = encryptedData.getCipherData();
            CipherReference cipherReference = cipherData.getCipherReference();
            result.add(cipherReference.getURI());
        }
        return result;
    }

    /**
     * Scans entries one by one until it finds the descriptor. It returns null when the descriptor
     * is absent, and every caller turns that into an IllegalArgumentException. Parsing from the
     * stream positioned at that entry reads only that entry's data.
     */
    private Document getMetaInfEncryptionDocument(File zipInputFile) throws Exception {
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipInputFile));
        ZipEntry zipEntry;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            if (zipEntry.getName().equals("META-INF/encryption.xml")) {
                break;
            }
        }
        if (null == zipEntry) {
            zipInputStream.close();
            return null;
        }
        Document document;
        try {
            document = this.documentBuilder.parse(zipInputStream);
        } finally {
            zipInputStream.close();
        }
        return document;
    }

    /**
     * Uses the XML library's own key unwrapping rather than manual OAEP unpadding.
     */
    public void decrypt(File zipInputFile, PrivateKey privateKey, X509Certificate certificate, File outputDirectory) throws Exception {
        decrypt(zipInputFile, privateKey, certificate, outputDirectory, false);
    }

    /**
     * Works in two passes over the archive. The first pass parses the descriptor to recover the
     * AES key, and the second reopens the ZIP to decrypt the entries. With manualOAEPUnpadding
     * set, the key is recovered by raw RSA followed by explicit OAEP unpadding instead of the
     * library call.
     */
    public void decrypt(File zipInputFile, PrivateKey privateKey, X509Certificate certificate, File outputDirectory, boolean manualOAEPUnpadding) throws Exception {
        Document document = getMetaInfEncryptionDocument(zipInputFile);
        if (null == document) {
            throw new IllegalArgumentException("could not open the OCF container");
        }
        NodeList encryptedKeyNodeList = document.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");
        PublicKey publicKey = certificate.getPublicKey();
        Key key = null;
        for (int idx = 0; idx < encryptedKeyNodeList.getLength(); idx++) {
            Element encryptedKeyElement = (Element) encryptedKeyNodeList.item(idx);
            XMLCipher xmlCipher = XMLCipher.getInstance();
            xmlCipher.init(XMLCipher.UNWRAP_MODE, privateKey);
            EncryptedKey encryptedKey = xmlCipher.loadEncryptedKey(encryptedKeyElement);
            KeyInfo keyInfo = encryptedKey.getKeyInfo();
            X509Certificate recipient = keyInfo.getX509Certificate();
            PublicKey recipientPublicKey = recipient.getPublicKey();
            // Matching is by public key equality, not certificate equality. If several
            // EncryptedKeys match, the loop keeps going and the last one's key is used.
            if (recipientPublicKey.equals(publicKey)) {
                this.progressListener.recipientCrypto(recipient);
                if (!manualOAEPUnpadding) {
                    // The algorithm URI tells the library what kind of key to build from the
                    // unwrapped bytes.
                    key = xmlCipher.decryptKey(encryptedKey, "http://www.w3.org/2009/xmlenc11#aes256-gcm");
                } else {
                    CipherData cipherData = encryptedKey.getCipherData();
                    CipherValue cipherValue = cipherData.getCipherValue();
                    String encodedCipherValue = cipherValue.getValue();
                    byte[] cipherText = Base64.decode(encodedCipherValue);
                    // NoPadding returns the raw RSA result, which still contains the OAEP encoding
                    // that is removed below.
                    Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, privateKey);
                    byte[] paddedPlainText = cipher.doFinal(cipherText);
                    RSAPublicKey rsaPublicKey = (RSAPublicKey) certificate.getPublicKey();
                    int keyLength = rsaPublicKey.getModulus().bitLength();
                    // Raw RSA output can come back shorter than the modulus when its leading bytes
                    // are zero, so it is left-padded with zeros. For example, with a 2048-bit key,
                    // a 255-byte result is copied to offset 1 of a 256-byte buffer.
                    if (paddedPlainText.length < keyLength / 8) {
                        byte[] tmp = new byte[keyLength / 8];
                        System.arraycopy(paddedPlainText, 0, tmp, tmp.length - paddedPlainText.length, paddedPlainText.length);
                        System.out.println("Zero padding to " + (keyLength / 8));
                        paddedPlainText = tmp;
                    }
                    // These must mirror the encryption side: SHA-512 digest, MGF1 with SHA-512,
                    // and an empty label.
                    OAEPParameterSpec paramSpec = new OAEPParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, PSource.PSpecified.DEFAULT);
                    RSAPadding padding = RSAPadding.getInstance(RSAPadding.PAD_OAEP_MGF1, keyLength / 8, null, paramSpec);
                    // unpad checks the OAEP structure and fails if the bytes were not produced
                    // with these parameters under this key.
                    byte[] plainText = padding.unpad(paddedPlainText);
                    key = new SecretKeySpec(plainText, "AES");
                }
            }
        }
        // Thrown before any output file is created.
        if (null == key) {
            throw new SecurityException("no EncryptedKey element matches");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipInputFile));
        try {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.getName().equals("META-INF/encryption.xml")) {
                    // The descriptor is the only entry that is not encrypted content.
                    continue;
                }
                // only the base name is used, so entries cannot escape the output directory
                File outputFile = new File(outputDirectory, new File(zipEntry.getName()).getName());
                this.progressListener.fileCrypto(outputFile);
                byte[] iv = new byte[12];
                // Reads the 12-byte IV that encrypt wrote at the start of each entry. The rest of
                // the entry is ciphertext followed by the tag.
                IOUtils.read(zipInputStream, iv);
                GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
                // Re-initialised with each entry's own IV, using the same 128-bit tag length as
                // encrypt.
                cipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);
                // ZipInputStream reports end of stream at the end of the current entry, so this
                // stream sees only one entry. It is deliberately not closed, because closing it
                // would also close the ZIP stream the loop still needs.
                CipherInputStream cipherInputStream = new CipherInputStream(zipInputStream, cipher);
                try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    IOUtils.copy(cipherInputStream, outputStream);
                }
            }
        } finally {
            zipInputStream.close();
        }
        this.progressListener.finished();
    }

    /**
     * Probes the JCE policy by attempting a 256-bit AES encryption. Any exception, such as a
     * rejected key size, yields false.
     */
    public static boolean hasUnlimitedStrengthJurisdictionPolicy() {
        try {
            KeyGenerator aesKeyGenerator = KeyGenerator.getInstance("AES");
            aesKeyGenerator.init(256);
            SecretKey aesKey = aesKeyGenerator.generateKey();
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            // The ciphertext is discarded; only whether the call succeeds matters.
            cipher.doFinal("hello world".getBytes());
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
