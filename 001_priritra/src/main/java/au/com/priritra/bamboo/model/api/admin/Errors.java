/*
 * Carries a list of ApiError entries under the errors property.
 */
package au.com.priritra.bamboo.model.api.admin;

import java.util.List;

/**
 * API object to wrap ApiError list.
 */
public class Errors {

    /**
     * Null until setErrors is called.
     */
    private List<ApiError> errors;

    public List<ApiError> getErrors() {
        return errors;
    }

    public void setErrors(List<ApiError> errors) {
        this.errors = errors;
    }

}
