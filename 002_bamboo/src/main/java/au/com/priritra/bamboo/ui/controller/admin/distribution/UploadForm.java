/*
 * Holds what a Spring form binds for one distribution request: the uploaded app archive, the push
 * certificate file and the distribution settings, the first three each behind a plain getter and
 * setter pair.
 */
package au.com.priritra.bamboo.ui.controller.admin.distribution;

import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.IphoneDist;
import au.com.priritra.bamboo.model.jcr.Item;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class UploadForm {
        /**
         * The uploaded app archive; it may be null or carry an empty file name when nothing was
         * chosen, so callers check both before reading it.
         */
        private CommonsMultipartFile fileData;
        private CommonsMultipartFile certFile;
        /**
         * Bound through the custom editor the controller registers for the path "iphoneDist".
         */
        private IphoneDist iphoneDist;
        private Item iphoneDistItem;

        public void setFileData(CommonsMultipartFile fileData) {
            this.fileData = fileData;
        }

        public CommonsMultipartFile getFileData() {
            return fileData;
        }

        public void setIphoneDist(IphoneDist iphoneDist) {
            this.iphoneDist = iphoneDist;
        }

        public IphoneDist getIphoneDist() {
            return iphoneDist;
        }

        public void setCertFile(CommonsMultipartFile certFile) {
            this.certFile = certFile;
        }

        public CommonsMultipartFile getCertFile() {
            return certFile;
        }

        public BaseModel getIphoneDistItem() {
            return (BaseModel) (Object) iphoneDistItem;
        }
    }
