/*
 * Static checks run against raw servlet request parameters, each recording failures as global
 * errors with code errors.e38 on a Spring Errors object. checkWhitelist matches every value of one
 * parameter against one of three fixed expressions, compiled lazily into static Pattern caches by
 * setPattern. rejectIfInvalidChars scans every parameter except the named exceptions for the
 * characters in invalidChars, using getInvalidChars to build the list it reports.
 * checkForDuplicates compares a bound field value with a list of existing values. Field labels in
 * messages come from the request's message source, with an "admin." prefixed key as fallback.
 */
package au.com.priritra.bamboo.ui.controller.common;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.NoSuchMessageException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.support.RequestContext;

public class BambooValidationUtils {

      
    /**
     * Callers pass these constants themselves as validationExpr, because setPattern recognises an
     * expression by string equality. Each allows 1 to 10 characters, and since matches() is used
     * the whole value must fit, so "Smith" passes NAME_REG but "Smith2" does not.
     */
    public static final String NAME_REG        = "([a-zA-Z ]{1,10})";
    public static final String TITLE_REG       = "([a-zA-Z\\d _-]{1,10})";
    public static final String OFFICE_DEPART_DG_IM_REG = "([a-zA-Z\\d \",_-]{1,10})";

    /**
     * Characters rejectIfInvalidChars looks for; getInvalidChars reports them in this order.
     */
    private static char[] invalidChars = {'<', '>'};
    /**
     * Compiled once on first use by setPattern and reused by later calls.
     */
    private static Pattern prtnName                = null;
    private static Pattern prtnTitle               = null;
    private static Pattern ptrnOffice              = null;
    

    

    /**
     * Rejects once if any value of the parameter fails the expression. A parameter that is absent
     * yields an empty array, so nothing is rejected.
     */
    public static  void checkWhitelist (Errors err,
                                HttpServletRequest req,
                                String param,
                           String validationExpr) {

        Pattern activePattern = null;

        RequestContext reqContext = new RequestContext(req);

        String[] testValues     = null;
        boolean  reject         = false;

        Matcher  m_name         = null;

        activePattern = setPattern(validationExpr);

        testValues = (String[]) req.getParameterMap().get(param);
        if (testValues == null) {
            testValues = new String[0];
        }

        // One Matcher is created for the first value and reset for the rest; a single failing
        // value among several is enough to set reject.
        for (String value : testValues) {
            if (m_name == null) {
                m_name = activePattern.matcher(value);
            } else {
                m_name.reset(value);
            }

            if (!m_name.matches()) {
                reject = true;
            }
        }

        String nameField = null;
        if (reject) {
          // The label is looked up under the parameter name first and under "admin." plus the name
          // if that key has no message.
          try {
              nameField = reqContext.getMessage(param);
          } catch (NoSuchMessageException nsme) {
              nameField = reqContext.getMessage("admin." + param);
          }
            err.reject("errors.e38", new String[]{nameField}, "no message");
        }
    }

    
    /**
     * Maps one of the three constant expressions to its cached Pattern, compiling it on first
     * request. Any other string leaves activePattern null.
     */
    private static Pattern setPattern(String validationExpr){
        Pattern activePattern = null;
        if (validationExpr.equals(NAME_REG)){
            if (prtnName == null) {
                prtnName = Pattern.compile(NAME_REG);
            }
            activePattern = prtnName;
        } else if (validationExpr.equals(TITLE_REG)) {
            if (prtnTitle == null) {
                prtnTitle = Pattern.compile(TITLE_REG);
            }
            activePattern = prtnTitle;
        }else if (validationExpr.equals(OFFICE_DEPART_DG_IM_REG)) {
            if (ptrnOffice == null) {
                ptrnOffice = Pattern.compile(OFFICE_DEPART_DG_IM_REG);
            }
            activePattern = ptrnOffice;
        }
        return activePattern;
    }
    
     
    /**
     * Each parameter whose name is not in the exceptions has all its values scanned. The
     * RequestContext is built only when the first bad value is found.
     */
    public static void rejectIfInvalidChars(Errors errors, HttpServletRequest req, String... xssExpections) {
        // every parameter not listed in xssExpections is checked for invalid characters
        List<String> exceptions = Arrays.asList(xssExpections);
        RequestContext reqContext = null;
        Enumeration<?> paramNames = req.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String param = (String) paramNames.nextElement();
            if (exceptions.contains(param)) {
                continue;
            }
            String[] values = req.getParameterValues(param);
            if (values == null) {
                continue;
            }
            for (String value : values) {
                String found = getInvalidChars(value);
                if (found.length() > 0) {
                    if (reqContext == null) {
                        reqContext = new RequestContext(req);
                    }
                    // The label falls back from the parameter key to the "admin." key and finally
                    // to the raw parameter name, so this lookup never lacks a default.
                    String nameField = reqContext.getMessage(param,
                            reqContext.getMessage("admin." + param, param));
                    errors.reject("errors.e38", new String[]{nameField, found},
                            "Invalid characters (" + found + ") in " + nameField);
                    // Stops after the first bad value, so each parameter adds at most one error.
                    break;
                }
            }
        }
    }

    /**
     * Lists each invalid character present, space separated; for "a<b>" the loop builds "< > " and
     * trim gives "< >". Returns an empty string when none occur.
     */
    private static String getInvalidChars(String testme) {
        String invalidCharsOutput = "";
        for (char invalidChar : invalidChars) {
            if (StringUtils.contains(testme, invalidChar)) {
                invalidCharsOutput += invalidChar + " ";
            }
        }
        invalidCharsOutput = invalidCharsOutput.trim();
        return invalidCharsOutput;
    }

    /**
     * Passes "" as the only exception, so every parameter with a non-empty name is checked.
     */
    public static void rejectIfInvalidChars(Errors errors, HttpServletRequest req) {
        rejectIfInvalidChars(errors, req, "");
    }

    /**
     * Rejects the field once for each candidate equal to the submitted value's string form, so a
     * value that occurs twice in the list produces two errors. The field value must be non-null
     * because toString is called on it.
     */
    public static void checkForDuplicates(Errors errors, String fieldName, String messageCode, List<String> conflictCandidates, String[] i18nArgs, String defaultMessage) {
        //prohibit duplicate values
        Object submittedObject = errors.getFieldValue(fieldName);
        for (int idxExisting = 0; idxExisting < conflictCandidates.size(); idxExisting++) {
            Object existingObject = conflictCandidates.get(idxExisting);
            if (submittedObject.toString().equals(existingObject)) {
                errors.rejectValue(fieldName, messageCode,
                        i18nArgs,
                        defaultMessage);
            }
        }
    }
}
