package au.com.priritra.bamboo.ui.controller.admin.license;

import au.com.priritra.bamboo.model.jcr.License;

/**
 * Backs the licence page. license is loaded by GlobalLicenseEditor from the license parameter,
 * and the new key binds through license.key.
 */
public class LicenseForm {

    private License license;

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }
}
