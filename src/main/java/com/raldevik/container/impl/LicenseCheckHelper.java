/*
 * Reads the license document from a deployment unit's storage once, at construction, and records
 * results that the getters only read back: whether a license file was found, whether it is valid,
 * and an error text when it is not. The stored text is decrypted and compared with an expected
 * text built from a fixed prefix and the short product version.
 */
package com.raldevik.container.impl;

import com.raldevik.container.DeploymentUnit;
import com.raldevik.util.security.EncryptionEngine;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xmlaccess.DocumentInstance;

import org.w3c.dom.Element;

/**
 * Convenience class for license checking.
 */

public class LicenseCheckHelper
{
    private DeploymentUnit m_du;
    private boolean m_hasLicense, m_validLicense;
    private String m_licenseError;

    private static final String LICENSE_FILE = "license.xml";
    private static final String EXPECTED_PREFIX = "RaldeVik SMS ";

    public LicenseCheckHelper(DeploymentUnit du)
    {
        m_du = du;
        // All checks run here, so later changes to the stored license are not seen by this
        // instance.
        readLicenseFile();
    }

    public static String getExpectedLicenseText()
    {
        // Cutting at the second dot keeps only the first two version fields.
        int dot = "12.1.0.6.0_Mainline".indexOf('.');
        int secondDot = "12.1.0.6.0_Mainline".indexOf('.', dot + 1);
        // 12.1.0.6.0_Mainline => 12.1
        String shortVersion = "12.1.0.6.0_Mainline".substring(0, secondDot);

        return EXPECTED_PREFIX + shortVersion;
    }

    private String getLicenseLocation()
    {
        // Used only to fill the error messages with the location of the license file.
        return m_du.getStorage().getLocation("CURRENT." + LICENSE_FILE);
    }

    /**
     * This should be somewhere in com.raldevik.util.security...
     */
    private void readLicenseFile()
    {
        try
        {
            // Any exception while reading or decrypting is caught below and recorded as a
            // read-failure message.
            DocumentInstance licenseDoc = m_du.getStorage().getDocument(LICENSE_FILE);
            if (licenseDoc == null)
            {
                // A missing file leaves both the found and valid flags false.
                m_licenseError = Package.errors.getText("license-not-found", getLicenseLocation());
            }
            else
            {
                Element root = licenseDoc.getDOM().getDocumentElement();
                String licenseEncrypted = com.raldevik.util.xml.DOM.getTrimmedText(root);
                String licensePlaintext = com.raldevik.util.security.EncryptionEngine.decrypt(licenseEncrypted);
                // expected version = "RaldeVik SMS 12.1"
                String expectedPlaintext = getExpectedLicenseText();
                // Set before any content check, so a file that exists but fails to decrypt or
                // match still reports that a license file is present.
                m_hasLicense = true;
                // a null result or an unchanged text means the decryption did not succeed;
                // there is no other way to check for validity
                if ((licensePlaintext != null) && !licensePlaintext.equals(licenseEncrypted) &&
                    (licensePlaintext.startsWith(EXPECTED_PREFIX)))
                {
                    // The prefix matched but the full text differs, so the license is for another
                    // version; the message carries both the expected and the found text.
                    if (!licensePlaintext.equals(expectedPlaintext))
                        m_licenseError = Package.errors.getText("wrong-license-version", new Object[] {getLicenseLocation(), expectedPlaintext,
                                licensePlaintext});

                    else
                        m_validLicense = true;
                }
                else
                    m_licenseError = Package.errors.getText("invalid-license", new Object[] { getLicenseLocation(), expectedPlaintext });


            }
        }
        catch (Exception e)
        {
            // Set license error here
            m_licenseError = Package.errors.getText("read-license-failed", new Object[] { getLicenseLocation(), e.getMessage() });
        }
    }


    /**
     * True only when the decrypted text equals the expected text exactly.
     */
    public boolean isLicenseValid()
    {
        return m_validLicense;
    }

    public boolean hasLicenseFile()
    {
        return m_hasLicense;
    }

    public String getLicenseError()
    {
        return m_licenseError;
    }

}
