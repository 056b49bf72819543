/*
 * Pairs one TouchBase with a map of TouchBaseResponse objects keyed by string, as a plain holder
 * with no persistence of its own.
 */
package au.com.priritra.bamboo.model.jcr;

import java.util.Map;

public class TouchBaseAndResponse {

    private TouchBase touchBase;
    private Map<String, TouchBaseResponse> responseMap;

    public void setTouchBase(TouchBase touchBase) {
        this.touchBase = touchBase;
    }

    public TouchBase getTouchBase() {
        return touchBase;
    }

    public void setResponseMap(Map<String, TouchBaseResponse> responseMap) {
        this.responseMap = responseMap;
    }

    public Map<String, TouchBaseResponse> getResponseMap() {
        return responseMap;
    }

}
