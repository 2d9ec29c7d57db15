package com.nortevik.client.jdbc.common;

import com.nortevik.client.hivecommon.BrandingPreferences;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the product licence. The licence file is looked for in the directory of the driver jar and
 * in the user's home directory. The product holds no key that a licence could be validated against,
 * so the check never passes: no file gives LICENSE_FILE_LOCATION_ERROR, an unreadable file
 * LICENSE_FILE_READ_ERROR, and a readable one LICENSE_VALIDATION_ERROR.
 */
public class ProductInfoHandler {

    /** Name of the licence file. */
    public static final String LICENSE_FILE_NAME = BrandingPreferences.defaultDriverName + "Driver.lic";

    /**
     * Validates the licence.
     *
     * @throws ErrorException whose message key is LICENSE_FILE_LOCATION_ERROR (param: the places
     *             looked in), LICENSE_FILE_READ_ERROR (params: the file, the reason) or
     *             LICENSE_VALIDATION_ERROR (param: the file)
     */
    public void validateLicense() throws ErrorException {
        List<File> places = getLicenseFileLocations();
        File licenseFile = null;
        for (File place : places) {
            if (place.isFile()) {
                licenseFile = place;
                break;
            }
        }
        if (null == licenseFile) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.LICENSE_FILE_LOCATION_ERROR.name(), places.toString());
        }
        try (InputStream in = Files.newInputStream(licenseFile.toPath())) {
            in.read();
        } catch (IOException | SecurityException e) {
            ErrorException error = DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.LICENSE_FILE_READ_ERROR.name(),
                    new String[] { licenseFile.getPath(), String.valueOf(e.getMessage()) });
            error.initCause(e);
            throw error;
        }
        throw DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.LICENSE_VALIDATION_ERROR.name(), licenseFile.getPath());
    }

    /**
     * @return the paths the licence file is looked for at, in order: beside the driver jar (or in the
     *         driver's class directory), then in the user's home directory
     */
    private static List<File> getLicenseFileLocations() {
        List<File> places = new ArrayList<File>();
        try {
            CodeSource source = ProductInfoHandler.class.getProtectionDomain().getCodeSource();
            if (null != source && null != source.getLocation()) {
                File code = new File(source.getLocation().toURI());
                places.add(new File(code.isFile() ? code.getParentFile() : code, LICENSE_FILE_NAME));
            }
        } catch (Exception e) {
            // the driver's location is unknown: only the home directory is looked in
        }
        String home = System.getProperty("user.home");
        if (null != home) {
            places.add(new File(home, LICENSE_FILE_NAME));
        }
        return places;
    }
}
