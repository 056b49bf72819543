package au.com.priritra.bamboo.api.controller;

import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.Errors;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for API controllers providing common functionality.
 */
public class BaseApiController {

	private static final String ERROR_CODE_MESG_SEPARATOR = "~";

	/**
	 * This method separates errorcode and error message
	 * 
	 * @param errorCodeMesgList
	 * @return
	 */
	public Errors getErrors(String errorCodeMesgList) {

		// Null or empty input returns null rather than an empty Errors.
		Errors errors = null;

		if (StringUtils.isNotEmpty(errorCodeMesgList)) {
			// For example, "E1~Missing~E4~Bad~" splits into four fields, because split drops the
			// trailing empty string. Every code must be followed by its message.
			String[] errorResponseArray = errorCodeMesgList.split(ERROR_CODE_MESG_SEPARATOR);
			List<ApiError> errorList = new ArrayList<ApiError>();
			errors = new Errors();

			for (int i = 0; i < errorResponseArray.length; i += 2) {
				ApiError apiError = new ApiError();
				apiError.setErrorCode(errorResponseArray[i]);
				apiError.setErrorMessage(errorResponseArray[i + 1]);
				errorList.add(apiError);
			}
			errors.setErrors(errorList);
		}

		return errors;
	}

	/**
	 * Returns error code + ~ + error message + ~
	 * 
	 * @param code
	 * @param mesg
	 * @return
	 */
	public String getError(String code, String mesg) {
		// For example, getError("E1", "Bad") gives "E1~Bad~". The message must not contain "~", or
		// getErrors pairs the fields wrongly.
		return code + ERROR_CODE_MESG_SEPARATOR + mesg + ERROR_CODE_MESG_SEPARATOR;
	}
}
